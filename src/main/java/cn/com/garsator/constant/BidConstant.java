/*
 * Holds the fixed directory layout, file names and type codes of the bid client, and builds
 * file-system paths from them. Every working directory hangs off WORK_PATH, which is derived once
 * at class initialisation from FileUtil.getAbsolutePath(); a static block then loads sysCode and
 * the version-check URL from configuration. The path helpers chain together: getBidXmlPath builds
 * on getBidEmailPath, and getDefaultXmlPath and getSeqDir start from getBidPackeagePath.
 * getBidPath picks the qualification or tenderee root from the data type code before appending a
 * per-tender-type folder.
 */
package cn.com.garsator.constant;

import cn.com.garsator.utils.FileUtil;
import cn.com.garsator.utils.LogUtil;
import cn.com.garsator.utils.ResourceFileUtil;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * 系统变量定义
 *
 */
public class BidConstant {
	/**系统工作目录*/
	public static final  String WORK_PATH = FileUtil.getAbsolutePath()
			+ "working/";
	
	/** 临时文件存放目录*/
	public static final  String TENDEREE_FILE_PATH = WORK_PATH +"TendereeFile/";
	/** 临时文件存放目录*/
	public static final  String QUALIFICATIONS_FILE_PATH = WORK_PATH +"QualificationsFile/";
	
	/** 标书解密存放临时文件目录*/
	public static final  String TEMP_FILE_Path = WORK_PATH+"TempFile/";
	
	/** 标书存放临时文件目录*/
	public static final  String TEMP_ZIP_FILE_Path = WORK_PATH+"TempZipFile/";
	
	/** Pdf下载保存临时文件目录*/
	public static final  String PDF_CACHE_Path = WORK_PATH+"TempPdfCache/";
	
	/** Pdf文件签名生成目录*/
	public static final  String PDF_SIGN_Path = WORK_PATH+"TempPdfCache/Sign";
	
	/** Etnd文档存放目录*/
	public static final  String TEMP_ETND_Path = WORK_PATH+"TempEtnds/";
	
	/**测试CRC32的路径*/
	public static final String TESTCRC32_FILE_PATH = WORK_PATH+"TempFile/TestCRC32/";
	
	/**测试解压文件存放路径*/
	public static final String TEST_UNZIP_FILE_PATH = WORK_PATH+"TestUnzip/"; 
	
	/**测试主文件解压存放路径*/
	public static final String TEMP_MAIN_FILE_PATH = WORK_PATH+"TempMainFile/";
	
	/**日志保存路径*/
	public static final String LOG_FILE_PATH = FileUtil.getAbsolutePath()+"logs/";
	
	/** 上传日志文件名称 */
	public static final String LOG_FILE_NAME = "logs.zip";
	
	/**版本更新控制文件的地址*/
	public static String CheckClientVersionUrl = null;
	
	/**java里面图片的路径*/
	public static final String IMAGE_PATH = FileUtil.getAbsolutePath()+"Image";
	
	/**图片文件夹名称*/
	public static final String IMAGE = "Image";
	
	/** 标书数据文件*/
	public static final String TENDER_DATA_FILE = "TenderData.xml";
	
	/** 发标ini 文件 */
	public static final String OUT_INFORMATION_FILE="OutInformation.ini";
	
	/**
	 * Folder names appended by getBidPath for tender types SW, JS and JG respectively.
	 */
	public static final String BUSINESS_FOLDER="BusinessFiles";
	public static final String TECHNOLOGY_FOLDER="TechnologyFiles";
	public static final String PRICE_FOLDER="PriceFiles";
	/** 项目基本属性 ATTACH_FILES节点标识--- 附件文件夹 */
	public static final String ATTACH_FILES_FOLDER="AttachFiles";
	/** 开标一览表专用文件夹 */
	public static final String BRIGHTMOONFILES_FOLDER="BrightMoonFiles";
	
	//ONE_TWO
	public static final String FIRST_MAIL_FOLDER = "FirstMailFiles";
	/**
	 * Appended by getBidPath for tender type TWO, as FIRST_MAIL_FOLDER is for ONE.
	 */
	public static final String SECOND_MAIL_FOLDER = "SecondMailFiles";
	//DB
	public static final String TARGET_FILES = "TargetFiles";
	//ZB
	public static final String WHOLE_FOLDER = "WholeFiles";
	
	/** 联合投标主文件压缩包的PDF文件夹 */
	public static final String MAIN_PDF_FILE_FOLDER = "MainPdfFile";
	/** 联合投标主文件压缩包的暗码PDF文件夹 */
	public static final String MAIN_DARK_PDF_FILE_FOLDER = "MainDarkPdf";
	/** 联合投标主文件压缩包的信任协议PDF文件夹 */
	public static final String TENDER_AGREEMENT_PDF_FOLEDER = "TenderAgreementPdf";
	/** 联合投标主文件压缩包的资格申请 */
	public static final String QUALIFICATIONS_FOLDER = "QualificationsFiles";

	/**
	 * Unlike OUT_INFORMATION_FILE, this name carries a leading slash, so appending it to a
	 * directory path inserts the separator itself.
	 */
	public static final String INI_INFO = "/OutInformation.ini";
	/**标书解密存放临时文件目录*/
	public static final  String TEMP_DECRYPT_FILE_PATH = WORK_PATH+"TempTestDecrypt/";
	
	/****************************************招标文件类型(远程调用传输)*************************************************/
	/** 商技*/
	public static final String TENDER_DATA_ZGYS_SJ = "1";
	/** 资格预审*/
	public static final String TENDER_DATA_ZGYS = "2";
	/** 商技价*/
	public static final String TENDER_DATA_SJJ = "3";
	/** 整本*/
	public static final String TENDER_DATA_ZB = "4";
	/** 商信法*/
	public static final String TENDER_DATA_SXF = "5";
	/** 商技价点*/
	public static final String TENDER_DATA_SJJD = "6";
	/**其他-暂无*/
	public static final String OTHER_TYPE = "9";
	
	/**************************************** 标书类型  *************************************************/
	/*** 商务*/
	public static final String TENDER_SW = "SW";
	/*** 技术*/
	public static final String TENDER_JS= "JS";
	/*** 价格*/
	public static final String TENDER_JG = "JG";
	/*** 整本*/
	public static final String TENDER_ZB = "ZB";
	/*** 资格预审*/
	public static final String TENDER_ZGYS = "ZGYS";
	/*** 第一信封*/
	public static final String TENDER_ONE = "ONE";
	/*** 第二信封*/
	public static final String TENDER_TWO = "TWO";
	/*** 定标*/
	public static final String TENDER_DB = "DB";
	
	/****************************************ETND 结点类型*************************************************/
	/** ETND 节点类型  --表单 */
	public static final String NODE_FORM = "A";
	/** ETND 节点类型  --PDF文件 */
	public static final String NODE_PDF = "B";
	/** ETND 节点类型  --附件*/
	public static final String NODE_ATTACH = "C";
	/** ETND 节点类型  --目录*/
	public static final String NODE_DIR = "D";
	/** ETND 节点类型  --无类型*/
	public static final String NODE_CLEAR = "F";
	/** ETND 节点类型  --暗码校验文件*/
	public static final String NODE_DARK_PDF = "E";
	/** ETND 节点类型  --信任协议校验文件*/
	public static final String NODE_AGREEMENT_PDF = "G";
	
	/****************************************招标文件类型代码*************************************************/
	/*** 开标一览表*/
	public static final String SHEET_PLAN = "10";
	/*** 技术参数表*/
	public static final String SHEET_SECHMA = "20";
	/*** 工程预算表*/
	public static final String SHEET_PROJECT = "30";
	/*** 分项报价清单*/
	public static final String SHEET_QUOTE = "40";
	/*** 开标摇珠表*/
	public static final String SHEET_OPENING_LIST = "50";
	/*** 商务分项报价表*/
	public static final String SHEET_ITEMIZED_QUOTATION = "60";
	/*** 技术分项报价表*/
	public static final String SHEET_JS_ITEMIZED = "70";
	/*** 商务服务承诺表*/
	public static final String SHEET_SW_ITEMIZED = "80";
	/*** 技术响应表*/
	public static final String SHEET_JS_RESPONSE= "90";
	/*** 完整分项报价表（温州房修)*/
	public static final String SHEET_WZ_ITEMIZED_QUOTATION = "100";
	
	/****************************************XML中<Tag>类型*************************************************/
	/*** 生成表单*/
	public static final String FORM_TYPE_A = "A";
	
	/*** 生成表单*/
	public static final String FROM_TYPE_B = "B";

	/**非法字符正则*/
	public static final String ILLEGAL_TEXT_REG = "[ _`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]|\n|\r|\t";
    public static final String REGEX_DOUBLE_QUOTATION = "\"";
    /**
     * As a String.replaceAll replacement the backslashes are themselves escaped, so each match of
     * REGEX_DOUBLE_QUOTATION becomes a backslash followed by a double quote.
     */
    public static final String REPLACEMENT_DOUBLE_QUOTATION = "\\\\\"";

	/**eTND保存文件名称*/
	public static final String ETND_SMAIL_FILE = "smailEtnd";

	public static final String ETND_LARGE_FILE = "largeEtnd";
	/**系统标识**/
	public static String SYS_CODE = null;

	static{
		// SYS_CODE is read first because the version URL below is built from it; if either lookup
		// throws, the error is only logged and the fields keep whatever was assigned before the
		// failure, null if the first lookup failed.
		try {
			SYS_CODE = ResourceFileUtil.getPropertyValue("sysCode");
			CheckClientVersionUrl = ResourceFileUtil.getPropertyValue("clientVerControlUrl");
			// The query parameter is added only when a URL was configured, so an empty or missing
			// setting is left as read; for example, base URL u with sysCode S becomes u?sysCode=S.
			if(StringUtils.isNotEmpty(CheckClientVersionUrl)){
				CheckClientVersionUrl = CheckClientVersionUrl + "?sysCode="+SYS_CODE;
			}
		}catch (Exception e){
			LogUtil.error("获取clientVerControlUrl和sysCode配置出错");
		}
	}
	/**
	 * 匹配是否含有非法字符
	 * @param str
	 * @return   含有返回true  反之
	 */
	public static boolean isIllegalStr(String str) {
		String regEx= ILLEGAL_TEXT_REG; 
		// The pattern is compiled on every call; find() reports true as soon as any single
		// character from the set, or a newline, carriage return or tab, appears anywhere in str.
		Pattern p = Pattern.compile(regEx); 
		Matcher m = p.matcher(str);
		return m.find();
	}
	
	/**
	 * 根据标书文件类型返回不同路径
	 * @param packageId
	 * @param bidFileType
	 * @return
	 */
	public static String getBidPackeagePath(String packageId ,String bidFileType){
		// Only the exact string "qual" selects the qualifications root; any other value, including
		// null, falls through to the tenderee root.
		if("qual".equals(bidFileType)){
			return  BidConstant.QUALIFICATIONS_FILE_PATH + "/" + packageId;
		}else{
			return BidConstant.TENDEREE_FILE_PATH + "/" + packageId;
		}
	}
	
	
	/**
	 * 获得标囊解压后的邮箱目录路径
	 * @param packageId 标的包编号
	 * @param selectEmail 当前选择邮箱
	 * @param tenderDataType 
	 * @return
	 */
	public static  String getBidEmailPath(String packageId ,String selectEmail,String tenderDataType){
		String tmpPath = "";
		// Chooses the root by the data-type code "2" (TENDER_DATA_ZGYS), not by "qual"; the result
		// is root + packageId + "/" + selectEmail, with no trailing slash.
		if(TENDER_DATA_ZGYS.equals(tenderDataType)){
			tmpPath = QUALIFICATIONS_FILE_PATH;
		}else{
			tmpPath = TENDEREE_FILE_PATH;
		}
		return  tmpPath + packageId + "/" + selectEmail;
	}
	
	/**
	 * 获得标囊解压后邮箱目录下的 TenderData.xml 路径
	 * @param packageId 标的包编号
	 * @param selectEmail 当前选择邮箱
	 * @param tenderDataType 
	 * @return
	 */
	public static  String getBidXmlPath(String packageId ,String selectEmail,String tenderDataType){
		return 	getBidEmailPath(packageId ,selectEmail,tenderDataType)+"/"+ TENDER_DATA_FILE;
	}
	
	/** 获取子文件夹 的 配置文件信息**/
	public static String getDefaultXmlPath(String packageId ,String bidFileType){
		// Looks for a subdirectory inside the package folder and uses its name as the mailbox;
		// when several exist the last one returned by listFiles wins, and listFiles gives no
		// guaranteed order.
		String tmpPath = getBidPackeagePath(packageId ,bidFileType);
		try {
			// 首先子级的目录
			File f = new File(tmpPath);
			// listFiles returns null when the folder is missing or unreadable; the for loop then
			// throws a NullPointerException, which the catch only prints, leaving tmpPath as it
			// was set before.
			File[] fs = f.listFiles();
			for(File tf:fs){
				if(tf.isDirectory()){
					tmpPath = tf.getName();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// "qual" is translated to the data-type code TENDER_DATA_ZGYS so getBidEmailPath picks the
		// qualifications root; any other bidFileType is passed on unchanged as the data-type code.
		return  getBidXmlPath(packageId,tmpPath,"qual".equals(bidFileType)?TENDER_DATA_ZGYS:bidFileType);
	}
	
	/** 申请信息文件路径**/
	public static String getBidOutiniPath(String packageId ,String bidFileType){
		// Same root choice as getBidPackeagePath, ending with OutInformation.ini inside the
		// package folder.
		return	("qual".equals(bidFileType)?QUALIFICATIONS_FILE_PATH:TENDEREE_FILE_PATH)  + "/" + packageId + "/" + OUT_INFORMATION_FILE;
	}
	
	/**
	 * 获得序号的目录路径  使用"/"连接
	 * @param seq
	 * @param packageId 标的包编号
	 */
	public static  String getSeqDir(String seq,String packageId ,String bidFileType){
		String dir = getBidPackeagePath(packageId ,bidFileType);
		String tmpPath = "/"+seq;
		// Each pass strips the last dot-separated part and prepends the shorter prefix, so seq
		// "1.2.3" gives tmpPath "/1.2.3", then "/1.2/1.2.3", then "/1/1.2/1.2.3"; a seq with no
		// dot yields just "/" + seq.
		while(seq.lastIndexOf(".")!=-1){
			seq = seq.substring(0, seq.lastIndexOf("."));
			tmpPath = "/"+seq + tmpPath;
		}
		dir += tmpPath;
		return dir;
	}
	
	/** 根据数据类型和标书类型获取标书目录路径*/
	public static  String getBidPath(String packageId ,String tenderDataType,String tenderType){
		// Missing arguments are only logged; execution continues, and a null packageId is
		// concatenated as the text "null".
		if(tenderType==null ||tenderDataType==null || packageId == null){
			LogUtil.error("Error 缺少必要参数 packageId:"+packageId+"; tenderDataType:"+tenderDataType+"; tenderType:"+tenderType);
		}
		String bidPath = "";
		if(TENDER_DATA_ZGYS.equals(tenderDataType)){
			bidPath += QUALIFICATIONS_FILE_PATH;
		}else{
			bidPath += TENDEREE_FILE_PATH;
		}
		bidPath += packageId+"/"; // 标的包目录
		// Each tender type code maps to one fixed folder; an unrecognised or null tenderType
		// appends no folder, leaving only the package directory.
		if(TENDER_SW.equals(tenderType)){
			bidPath = bidPath+BidConstant.BUSINESS_FOLDER;
		}else if(TENDER_JS.equals(tenderType)){
			bidPath = bidPath+BidConstant.TECHNOLOGY_FOLDER;
		}else if(TENDER_JG.equals(tenderType)){
			bidPath = bidPath+BidConstant.PRICE_FOLDER;
		}else if(TENDER_ZGYS.equals(tenderType)){
			bidPath = bidPath+BidConstant.QUALIFICATIONS_FOLDER;
		}else if(TENDER_ZB.equals(tenderType)){
			bidPath = bidPath+BidConstant.WHOLE_FOLDER;
		}else if(TENDER_ONE.equals(tenderType)){
			bidPath = bidPath+BidConstant.FIRST_MAIL_FOLDER;
		}else if(TENDER_TWO.equals(tenderType)){
			bidPath = bidPath+BidConstant.SECOND_MAIL_FOLDER;
		}else if(TENDER_DB.equals(tenderType)){
			bidPath = bidPath+BidConstant.TARGET_FILES;
		}
		// The returned path always ends with a slash, so callers can append file names directly.
		return bidPath+"/";
	}
	
	/**
	 * 文件路径根据 标类型  转换成 中文
	 * @param tenderType
	 * @return
	 */
	public static String getBidTypeCN(String tenderType){
		// Mirrors the folder mapping of getBidPath but also covers DB; any code not listed,
		// including null, yields the generic label.
		if(TENDER_SW.equals(tenderType)){ 	//   BusinessFiles  
			return  "商务";
		}else if(TENDER_JS.equals(tenderType)){ 	//   TechnologyFiles
			return  "技术";
		}else if(TENDER_JG.equals(tenderType)){	//   PriceFiles
			return  "价格";
		}else if(TENDER_DB.equals(tenderType)){
			return "定标";
		}else if(TENDER_ZGYS.equals(tenderType)){ 	//  QualificationsFiles
			return "资格申请";
		}else if(TENDER_ZB.equals(tenderType)){ 	//  WholeFiles
			return "整本文件";
		}else if(TENDER_ONE.equals(tenderType)){
			return "第一信封";
		}else if(TENDER_TWO.equals(tenderType)){
			return "第二信封";
		}else{
			return "其他";
		}
	
	}
	 
}
