/*
 * Exports keyed row data to a single-sheet .xls workbook, and reads the first sheet of an .xls
 * file back into rows of column-indexed strings. On export, column formulas in the title maps are
 * first rewritten into cell-letter templates. initTableHeader then picks a flat header row or a
 * nested, merged header, depending on BidXMLUtil.getMaxHeadLevelNum(uuid). initTableBody appends
 * one row per dataList entry below whatever header rows exist. The header step fills the szlist,
 * merlist and ddmap collections that the body step reads, so the header must be built first.
 */
package cn.com.garsator.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.DVConstraint;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.dom4j.tree.DefaultElement;

public class ExcelPoiUtil {

	/**
	 * 
	 * 描述：导出excel文件
	 *
	 * @param path --存放文件路径
	 * @param fileName -- 文件名称
	 * @param title -- 标题
	 * @param dataList -- 数据内容（key值和标题相同）
	 * @param uuid 工程子项编号
	 * @throws IOException
	 * @throws ClientException
	 *
	 */
	public static void ExportExcel(String path, String fileName,List<Map<String, String>> title,Map<String, List<Map<String, String>>> dataList,String uuid) throws IOException, ClientException {
		FileOutputStream outputStream = null;
		HSSFWorkbook workBook = null;
		try {

			/** 初始化公式 **/
			Map<String, String> titleMarkMap = new HashMap<String, String>(title.size());
			// Maps each placeholder "${COL_CODE}" to the column letter of that title's 1-based
			// position; for example, the third title with COL_CODE X maps "${X}" to "C".
			for (int i = 1; i <= title.size(); i++) {
				titleMarkMap.put("${"+title.get(i - 1).get("COL_CODE")+"}", ExcelPoiUtil.getNumberToLetter(i));
			}
			Pattern pattern = Pattern.compile("\\$\\{(.*?)\\}");
			// Rewrites GS in the caller's own title maps. With codes P at index 0 and Q at index
			// 1, GS "${P}+${Q}" becomes "SUM(AROW+BROW)", and initTableBody later swaps ROW for
			// the Excel row number.
			title.stream().filter(titleCol -> StringUtils.isNotEmpty(titleCol.get("GS"))).forEach(titleCol -> {
				Matcher matcher = pattern.matcher(titleCol.get("GS"));
				StringBuffer formulaSb = new StringBuffer();
				while (matcher.find()) {
					// matcher.group() is the whole "${...}" token, which is the key form stored in
					// titleMarkMap; appendReplacement treats "$" and "\" in a replacement
					// specially, but column letters contain neither.
					matcher.appendReplacement(formulaSb, titleMarkMap.get(matcher.group()) + "ROW");
				}
				matcher.appendTail(formulaSb);
				titleCol.put("GS", "SUM("+formulaSb+")");
			});

			workBook = new HSSFWorkbook();
			HSSFCellStyle style = initSheetStyle(workBook);
			HSSFSheet sheet = workBook.createSheet(fileName);
			// These three collections start empty and are filled by initTableHeader, then read by
			// initTableBody: szlist holds COL_CODE values, merlist holds column indexes, and ddmap
			// holds dropdown options keyed by column index.
			Map<Integer, String[]> ddmap = new HashMap<Integer, String[]>();
			List<String> szlist = new ArrayList<String>(); // 数字
			List<Integer> merlist = new ArrayList<Integer>(); // 纵向合并列
			// 头部
			initTableHeader(sheet, title, style , szlist , merlist , ddmap, dataList , uuid);
			// 数据
			initTableBody(sheet, title, style , szlist , merlist , ddmap, dataList);
			// path is the full output file path; fileName only names the sheet.
			outputStream = new FileOutputStream(new File(path));
			workBook.write(outputStream);
		} catch (IOException e) {
			// A write failure is printed and rethrown as ClientException with the same message.
			e.printStackTrace();
			throw new ClientException(e.getMessage());
		}finally{
			// The workbook is closed before the stream; if either close throws, that IOException
			// leaves the method instead of a ClientException.
			if(workBook != null){
				workBook.close();
			}
			if(outputStream != null){
				outputStream.close();
			}
		}

	}
	/**
	 * 
	 * 描述：导入excel文件
	 *
	 * @param file -- 文件
	 * @return List<Map<Integer, String>> 返回导入的列表信息
	 * @throws ClientException 
	 *
	 */
	public static List<Map<Integer, String>> ImportExcel(File file) throws ClientException{
		// Returned empty only when readExcel finds no rows; read failures throw instead.
		List<Map<Integer, String>> resList = new ArrayList<Map<Integer,String>>();
		FileInputStream inputStream = null;
		HSSFWorkbook workBook = null;
		try {

			inputStream = new FileInputStream(file);
			workBook = new HSSFWorkbook(inputStream);
			// Only the first sheet is read; any others are ignored.
			HSSFSheet sheet = workBook.getSheetAt(0);
			resList = readExcel(sheet);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first; both
			// end as ClientException.
			e.printStackTrace();
			throw new ClientException(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new ClientException(e.getMessage());
		}finally{
			// Close failures are only printed, so a successful read still returns its rows.
			try {
				if(inputStream != null){
					inputStream.close();
				}
				if(workBook != null){
					workBook.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return resList;
	}
	/**
	 * 
	 * 描述：读取文件流
	 *
	 * @param sheet
	 * @return
	 *
	 */
	private static List<Map<Integer, String>> readExcel(HSSFSheet sheet) {
		List<Map<Integer, String>> list = new ArrayList<Map<Integer,String>>();
		HSSFRow row = null;
		// Column bounds for every row come from the first existing row, so cells right of its last
		// cell are never read, and shorter rows yield "" for missing cells.
		HSSFRow firstRow = sheet.getRow(sheet.getFirstRowNum());
		HSSFCell cell = null;
		String value = "";
		// Rows absent from the sheet are skipped rather than returned as empty maps, so list
		// positions need not match sheet row numbers.
		for (int i = sheet.getFirstRowNum(); i <= sheet.getLastRowNum(); i++) {
			row = sheet.getRow(i);
			if (row != null) {
				Map<Integer, String> map = new HashMap<Integer, String>();
				// Keys restart at 0 for each row even when the first row does not begin at column
				// A; getLastCellNum is one past the last cell, hence j < rather than <=.
				int n = 0;
				for (int j = firstRow.getFirstCellNum(); j < firstRow.getLastCellNum(); j++) {
					cell = row.getCell(j);
					if (cell == null) {
						// 如果为空把它设置为+""
						value = "";
					} else {
						switch (cell.getCellTypeEnum()) {

						case STRING:
							value = cell.getStringCellValue();
							break;
						case _NONE:
							value = "";
							break;
						case BOOLEAN:
							value = (cell.getBooleanCellValue() + "");
							break;
						case NUMERIC:
							// 防止出现科学计数法
							value = subZeroAndDot((new BigDecimal(cell.getNumericCellValue() + "")).toPlainString());
							break;
						case FORMULA:
							// 解决EXCEL公式出现的坑
								// Reads the cached numeric result first and falls back to the
								// string result when the formula yields text.
								try {
									value = subZeroAndDot((new BigDecimal(cell.getNumericCellValue() + "")).toPlainString());
								} catch (IllegalStateException e) {
									// The text result also passes through subZeroAndDot, so text
									// such as "v1.50" becomes "v1.5".
									value = subZeroAndDot(String.valueOf(cell.getRichStringCellValue()));
								}
							break;
						default:
							// Blank, error and any other cell types fall back to the cell's
							// toString text.
							value = cell.toString();
						}
					}
					map.put(n, value);
					n++;
				}
				list.add(map);
			}
		}
		return list;
	}
	/**
	 * 去掉excel重复数字0
	 * 
	 * @param s
	 * @return
	 */
	public static String subZeroAndDot(String s) {
		// Only strings with a dot after the first character are changed: "1.500" → "1.5", and
		// "100.0" → "100." → "100", while "100" and ".50" stay as they are. The lazy "0+?"
		// anchored at the end still removes the whole trailing run of zeros; a null argument
		// throws NullPointerException.
		if (s.indexOf(".") > 0) {
			// 去掉多余的0
			s = s.replaceAll("0+?$", "");
			// 如最后一位是.则去掉
			s = s.replaceAll("[.]$", "");
		}
		return s;
	}
	/**
	 * 
	 * 描述：设置样式
	 *
	 * @param workBook
	 * @return
	 *
	 */
	private static HSSFCellStyle initSheetStyle(HSSFWorkbook workBook) {
		// One style is created per workbook and shared by every written cell, so the workbook's
		// style table does not grow with the row count.
		HSSFCellStyle style = workBook.createCellStyle();
		style.setAlignment(HorizontalAlignment.LEFT);
		style.setVerticalAlignment(VerticalAlignment.CENTER);
		HSSFFont font = workBook.createFont();
		font.setFontHeightInPoints((short) 12);
		font.setFontName("微软雅黑");
		font.setBold(false);
		style.setFont(font);
		return style;
	}
	/***
	 * 创建表格主体内容
	 * @param sheet 
	 * @param title 表头
	 * @param style excel样式
	 * @param szlist 数字列表(从0开始 其中小数 传入类型为String 并且在复杂表头情况和COL_CODE关联)
	 * @param merlist 需要合并的列表(从0开始)纵向合并,即将值相同的行合并成一个单元格
	 * @param ddmap 下拉列表(从0开始) 该map的key值即为字段的索引
	 * @param dataList 需要导出的内容
	 */
	public static void initTableBody(HSSFSheet sheet, List<Map<String, String>> title,
			HSSFCellStyle style , List<String> szlist , List<Integer> merlist , Map<Integer, String[]> ddmap, Map<String, List<Map<String, String>>> dataList) {
		sheet.getWorkbook().createDataFormat().getFormat("0.000000"); //注册6位小数格式
		// getLastRowNum is the 0-based index of the last header row, so data starts just below it:
		// at row 1 after a flat header.
		int headRowNum = sheet.getLastRowNum();
		// With no data rows, the sheet keeps only its header and no dropdowns are added.
		if (dataList.size() > 0) {
			int i = 0;
			// Rows follow dataList's iteration order; each value list is one row of entries
			// carrying COL_CODE and VALUE.
			for (List<Map<String, String>> listMap : dataList.values()) {
				i++;
				HSSFRow row = sheet.createRow(headRowNum + i);
					// The loop is bounded by this row's entry count but indexes title by j, so
					// title needs at least as many entries as each row.
					for (int j = 0; j < listMap.size(); j++) {
						// In merged columns only the first data row gets a cell; later rows leave
						// it out, so the merged region made with the header shows that single
						// value.
						if(i==1 || !merlist.contains(j)) {
							HSSFCell cell = row.createCell(j);
							// Each branch below writes, as text, the entry whose COL_CODE matches
							// title j, and a title formula, if present, replaces that value; with
							// duplicate codes the last match wins.
							if(szlist.contains(listMap.get(j).get("COL_CODE")) && !"".equals(listMap.get(j).get("VALUE"))) {
								// 判断是否为数字
								try {
									Integer.valueOf(listMap.get(j).get("VALUE"));
									for (int k = 0; k < listMap.size(); k++) {
										if(title.get(j).get("COL_CODE").equals(listMap.get(k).get("COL_CODE"))) {
											cell.setCellValue(listMap.get(k).get("VALUE"));
											if(StringUtils.isNotEmpty(title.get(j).get("GS"))) {
												// For example, a header on row 0 and i = 1 give
												// headRowNum + i + 1 = 2, the 1-based Excel row, so
												// "SUM(AROW+BROW)" becomes "SUM(A2+B2)".
												cell.setCellFormula(title.get(j).get("GS").replace("ROW",String.valueOf(headRowNum + i + 1)));//按公式交换数字
											}
										}
									}
								}catch(NumberFormatException e) {
									for (int k = 0; k < listMap.size(); k++) {
										if(title.get(j).get("COL_CODE").equals(listMap.get(k).get("COL_CODE"))) {
											cell.setCellValue(listMap.get(k).get("VALUE"));
											if(StringUtils.isNotEmpty(title.get(j).get("GS"))) {
												cell.setCellFormula(title.get(j).get("GS").replace("ROW",String.valueOf(headRowNum + i + 1)));//按公式交换数字
											}
										}
									}
								}										
							}else {
								for (int k = 0; k < listMap.size(); k++) {
									if(title.get(j).get("COL_CODE").equals(listMap.get(k).get("COL_CODE"))) {
										cell.setCellValue(listMap.get(k).get("VALUE"));
										if(StringUtils.isNotEmpty(title.get(j).get("GS"))) {
											cell.setCellFormula(title.get(j).get("GS").replace("ROW",String.valueOf(headRowNum + i + 1)));//按公式交换数字
										}
									}
								}
							}
							cell.setCellStyle(style);																						
						}
					}
			}

			for (int m = 0; m < title.size(); m++) {
				/***  设置下拉框内容 **/
				if(ddmap.get(m) != null){
					// The range is rows 1 through the number of data rows in column m; with 3 data
					// rows that is Excel rows 2 to 4.
					CellRangeAddressList regions = new CellRangeAddressList(1, dataList.values().size(), m, m);
					DVConstraint constraint = DVConstraint.createExplicitListConstraint(ddmap.get(m));
					HSSFDataValidation dataValidation = new HSSFDataValidation(regions,constraint);
					dataValidation.createErrorBox("输入值不合法", "请输入下拉列表中的值,或手动选择下拉表内的值!"); //提示信息
					dataValidation.setShowPromptBox(true);
					sheet.addValidationData(dataValidation);
				}
			}

		}
	}
	/**
	 * 返回属性值
	 */
	public static int getAttrIntValue(List<DefaultElement> list,int i,String attr) {
		// Parses attribute attr of the i-th element as an int; a missing attribute gives a
		// NullPointerException, and non-numeric text gives a NumberFormatException.
		return Integer.valueOf(list.get(i).attribute(attr).getValue());
	}
	public static int getAttrIntValue(DefaultElement element,String attr) {
		// attributeValue yields null for an absent attribute, which Integer.valueOf rejects with
		// NumberFormatException.
		return Integer.valueOf(element.attributeValue(attr));
	}
	//处理嵌套关系		
	public static void handleNestingCell(HSSFSheet sheet,String uuid,DefaultElement element,int parentCellRowIndex,int parentCellColIndex) {
		// Places the children of one header element on the row below the parent, left to right
		// across the parent's columns, then recurses into each child; parentCellRowIndex and
		// parentCellColIndex are the parent's last row and last column.
		String colCode = element.attribute("COL_CODE").getValue(); 

		List<DefaultElement> childCols = BidXMLUtil.getChildColsByCode(uuid, colCode);

		// No children means this element is a leaf column, and nothing more is drawn beneath it.
		if(childCols.size()==0) {				
			return;
		}

		//创建下一层级的单元格
		HSSFRow hssfRow = sheet.getRow(parentCellRowIndex+1);
		// Sibling subtrees write into the same rows, so an existing row is reused; createRow on
		// that index would replace the row and its cells.
		if(hssfRow==null) hssfRow = sheet.createRow(parentCellRowIndex+1);
		//自身偏移量
		int parentColsSpan = Integer.valueOf(element.attributeValue("COL_SPAN"));
		//遍历所有子元素进行递归
		for(int i=0;i<childCols.size();i++) {
			//下一层当前单元格索引
			int nextColIndex = parentCellColIndex-parentColsSpan+1;
			HSSFCell hssfCell = hssfRow.createCell(nextColIndex);
			hssfCell.setCellValue(childCols.get(i).attributeValue("COL_NAME"));
			//合并区域值
			int lastRow = parentCellRowIndex+getAttrIntValue(childCols,i,"ROW_SPAN");
			int lastCol = parentCellColIndex-parentColsSpan+getAttrIntValue(childCols,i,"COL_SPAN");
			//合并情况处理
			if(getAttrIntValue(childCols,i,"COL_SPAN")==1&&getAttrIntValue(childCols,i,"ROW_SPAN")==1) {
				handleNestingCell(sheet,uuid,childCols.get(i),lastRow,lastCol);
			}else {
				//合并当前单元格
				CellRangeAddress rangeAddress = new CellRangeAddress(parentCellRowIndex+1, lastRow, nextColIndex, lastCol);///start行 end行 start列 end列
				sheet.addMergedRegion(rangeAddress);
				//递归处理嵌套关系
				handleNestingCell(sheet,uuid,childCols.get(i),lastRow,lastCol);
			}
			//递归处理后，将偏移量设置为最后子单元格索引
			parentCellColIndex+=Integer.valueOf(childCols.get(i).attributeValue("COL_SPAN"));
		}
	}


	/***
	 * 无嵌套时的表头解析处理
	 * @param sheet 
	 * @param title 表头
	 * @param style excel样式
	 * @param szlist 数字列表(从0开始 其中小数 传入类型为String 并且在复杂表头情况和COL_CODE关联)
	 * @param merlist 需要合并的列表(从0开始)纵向合并,即将值相同的行合并成一个单元格
	 * @param ddmap 下拉列表(从0开始) 该map的key值即为字段的索引
	 * @param dataList 需要导出的内容
	 */
	public static void resolveSimpleTableHeader(HSSFSheet sheet, List<Map<String, String>> title,
			HSSFCellStyle style , List<String> szlist , List<Integer> merlist , Map<Integer, String[]> ddmap, Map<String, List<Map<String, String>>> dataList,String uuid) {
		// A flat header puts every title in row 0 in title order, so column index equals title
		// index, which is the index ddmap and merlist use.
		HSSFRow row0 = sheet.createRow(0);
		for (int i = 0; i < title.size(); i++) {
			// 设置头部第一层属性
			HSSFCell cell0 = row0.createCell(i);
			cell0.setCellValue(title.get(i).get("COL_NAME")); // 单元格内容
			cell0.setCellStyle(style);
			if ("DD".equals(title.get(i).get("COL_TYPE"))) {
				// 下拉框
				if(title.get(i).get("OPTIONS") != null && title.get(i).get("OPTIONS").length() > 1) {
					// OPTIONS drops its first character and splits on "#", so "#Yes#No" → ["Yes",
					// "No"]; a value of length 1 or less yields no dropdown.
					ddmap.put(i, title.get(i).get("OPTIONS").substring(1).split("#"));
				}
			}else if("MN".equals(title.get(i).get("COL_TYPE")) || "RT".equals(title.get(i).get("COL_TYPE")) || "PT".equals(title.get(i).get("COL_TYPE"))) {
				// Numeric columns are recorded by COL_CODE, which initTableBody compares with each
				// data entry's COL_CODE.
				szlist.add(title.get(i).get("COL_CODE")); //数字
			}
			if("1".equals(title.get(i).get("IS_MERGE"))) {
				merlist.add(i); //需要纵向合并的列表
				// 设置合并的范围
				CellRangeAddress rangeAddress = new CellRangeAddress(1, dataList.size(), i, i);///start行 end行 start列 end列
				sheet.addMergedRegion(rangeAddress);
			}
		}
	}
	/***
	 * 复杂嵌套表头的处理
	 * @param sheet 
	 * @param title 表头
	 * @param style excel样式
	 * @param szlist 数字列表(从0开始 其中小数 传入类型为String 并且在复杂表头情况和COL_CODE关联)
	 * @param merlist 需要合并的列表(从0开始)纵向合并,即将值相同的行合并成一个单元格
	 * @param ddmap 下拉列表(从0开始) 该map的key值即为字段的索引
	 * @param dataList 需要导出的内容
	 */
	@SuppressWarnings("unused")
	public static void resolveComplexTableHeader(HSSFSheet sheet, List<Map<String, String>> title,
			HSSFCellStyle style , List<String> szlist , List<Integer> merlist , Map<Integer, String[]> ddmap, Map<String, List<Map<String, String>>> dataList,String uuid,List<DefaultElement> level0List) {

		// Top-level columns go in row 0 from column 0 rightwards, with nextCellColIndex advancing
		// by each one's COL_SPAN. This path leaves szlist, merlist and ddmap untouched, so the
		// body adds no numeric, merge or dropdown handling under a nested header.
		int nextCellRowIndex = 0;
		int nextCellColIndex = 0;
		//起始行
		HSSFRow row0 = sheet.createRow(0);
		for (int i = 0; i < level0List.size(); i++) {
			// 设置头部第一层属性
			HSSFCell cell0 = row0.createCell(nextCellColIndex);
			cell0.setCellStyle(style);
			cell0.setCellValue(level0List.get(i).attributeValue("COL_NAME"));

			if(getAttrIntValue(level0List,i,"ROW_SPAN")!=1||getAttrIntValue(level0List,i,"COL_SPAN")!=1) {
				//结束行
				int lastRow = getAttrIntValue(level0List,i,"ROW_SPAN")-1;
				//结束列
				int lastCol = nextCellColIndex+getAttrIntValue(level0List,i,"COL_SPAN")-1;
				//合并当前单元格
				CellRangeAddress rangeAddress = new CellRangeAddress(nextCellRowIndex, lastRow, nextCellColIndex, lastCol);///start行 end行 start列 end列
				//更新列索引
				nextCellColIndex+=getAttrIntValue(level0List,i,"COL_SPAN"); 

				sheet.addMergedRegion(rangeAddress);

				//递归处理嵌套关系
				handleNestingCell(sheet,uuid,level0List.get(i),lastRow,lastCol);
			} else {
				//单个单元格也占一列
				nextCellColIndex++;
			}

		}
	}
	/***
	 * 创建表头内容
	 * @param sheet 
	 * @param title 表头
	 * @param style excel样式
	 * @param szlist 数字列表(从0开始 其中小数 传入类型为String 并且在复杂表头情况和COL_CODE关联)
	 * @param merlist 需要合并的列表(从0开始)纵向合并,即将值相同的行合并成一个单元格
	 * @param ddmap 下拉列表(从0开始) 该map的key值即为字段的索引
	 * @param dataList 需要导出的内容
	 */
	public static void initTableHeader(HSSFSheet sheet, List<Map<String, String>> title,
			HSSFCellStyle style , List<String> szlist , List<Integer> merlist , Map<Integer, String[]> ddmap, Map<String, List<Map<String, String>>> dataList,String uuid) {

		// A positive maximum head level selects the nested layout built from the level-0 elements;
		// otherwise the flat header is built from title.
		int maxHeadLevel = BidXMLUtil.getMaxHeadLevelNum(uuid);

		List<DefaultElement> level0List = BidXMLUtil.getLevelColsByUuid(uuid, 0);

		if(maxHeadLevel>0) {
			resolveComplexTableHeader(sheet, title, style , szlist , merlist , ddmap, dataList,uuid,level0List);
		}else {
			resolveSimpleTableHeader(sheet, title, style , szlist , merlist , ddmap, dataList,uuid);
		}
	}
	
	public static void initTableHeaderBak(HSSFSheet sheet, List<Map<String, String>> title,
			HSSFCellStyle style , List<Integer> szlist , List<Integer> merlist , Map<Integer, String[]> ddmap, Map<String, List<Map<String, String>>> dataList,String uuid) {
		
		// Writes one styled, empty cell per title in row maxHeadLevel, and records dropdowns,
		// numeric columns and merges as the flat path does, except that numeric columns are
		// recorded by index instead of COL_CODE.
		int maxHeadLevel = BidXMLUtil.getMaxHeadLevelNum(uuid);
		
		BidXMLUtil.getLevelColsByUuid(uuid, 0);
		
		HSSFRow row0 = sheet.createRow(maxHeadLevel);
		for (int i = 0; i < title.size(); i++) {
			// 设置头部第一层属性
			HSSFCell cell0 = row0.createCell(i);
			cell0.setCellStyle(style);
			if ("DD".equals(title.get(i).get("COL_TYPE"))) {
				// 下拉框
				if(title.get(i).get("OPTIONS") != null && title.get(i).get("OPTIONS").length() > 1) {
					ddmap.put(i, title.get(i).get("OPTIONS").substring(1).split("#"));
				}
			}else if("MN".equals(title.get(i).get("COL_TYPE")) || "RT".equals(title.get(i).get("COL_TYPE")) || "PT".equals(title.get(i).get("COL_TYPE"))) {
				szlist.add(i); //数字
			}
			if("1".equals(title.get(i).get("IS_MERGE"))) {
				merlist.add(i); //需要纵向合并的列表
				// 设置合并的范围
				CellRangeAddress rangeAddress = new CellRangeAddress(1, dataList.size(), i, i);///start行 end行 start列 end列
				sheet.addMergedRegion(rangeAddress);
			}
		}
	}

	public void test1() {

	}

	/**
	 * 根据数字返回大写字母
	 * 如: 1-A 2-B 3-C 27-AA 28-AB
	 * @param num 数字,必须大于0
	 * @return
	 */
	private static String getNumberToLetter(int num) {
		// Bijective base 26: 1 → A, 26 → Z, 27 → AA; a non-positive input returns null.
		if (num <= 0) {
			return null;
		}
		String letter = "";//结果
		// Trace for 28: num 27 gives 'B' and then num 1; the second pass decrements it to 0 and
		// gives 'A', making "AB". Without that extra decrement on later passes, 27 would give "BA"
		// instead of "AA".
		num--;
		do {
			if (letter.length() > 0) {
				num--;
			}
			letter = ((char) ((num % 26) + 'A')) + letter;
			// num / 26 is already integer division, so Math.floor does not change the result.
			num = (int)Math.floor(num / 26);
		} while (num > 0);
		return letter;
	}

}
