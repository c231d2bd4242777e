/*
 * Loads one bid package's TenderData.xml into a dom4j Document held in a static field, exposes
 * parts of it as JSON and maps through a BidModel, and edits it in place for chapter trees,
 * evaluation-item links, main-PDF records, form rows, imports, totals and HTML fragments. The
 * constructor reads the file and calls initXmlToMemory. Most mutating methods change the Document
 * and then call xmlWriter, which writes the file back, rebuilds the BidModel and refreshes
 * lastUpdateTime in OutInformation.ini. Because the Document is static, every instance and every
 * static helper works on the tree loaded by the most recent constructor call until clearDocument
 * sets it to null. Row-editing methods such as submitFileRow, deleteFileRow, submitPriceDataTwo,
 * fileFinish and finshMergeForm change only memory and leave saving to the caller.
 */
package cn.com.garsator.utils;

import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.ca.tools.CAUtil;
import cn.com.garsator.constant.BidConstant;
import cn.com.garsator.model.BidModel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.DefaultElement;

/**
 * 解析Xml结构
 */
public class BidXMLUtil {
    /** 已编辑完成图片标识 */
    private final String COMPLETE_IMG = "css/images/Complete.png";

    /**
     * Shared by all instances and the static helpers; each constructor call replaces it, so an
     * instance created earlier then reads and edits the tree loaded last while still saving to its
     * own packageId path.
     */
    private static Document document;
    /**标段编号*/
    private String packageId;
    /**文件类型*/
    private String tenderType;
    /**内存存储*/
    private BidModel bidModel;
    /**投标文件类型*/
    private String tenderDataType;
    /**用来接收合计行，用于生成新的报价数据后再追加回去*/
    private Element hjElement ;
    /**
     * Set only through setCurrency; priceHjFinish copies it into SELECT_CHOICE_FOREIGN_CURRENCY of
     * the sheet's COMMONFIELD entries when it is not null.
     */
    private String currency ;
    /**
     * Written by volidateCount and read later by addRow to decide whether the last imported data
     * row is dropped; importData calls them in that order, so addRow on its own sees whatever the
     * last validation left.
     */
    private  Boolean existHbCol ;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * 构造函数
     * @param tenderType 文件类型：技格、商务
     * @param packageId 标段编号
     * @throws ClientException 解析异常
     */
    public BidXMLUtil(String tenderType, String packageId, String tenderDataType) throws ClientException {
        this.tenderType = tenderType;
        this.packageId = packageId;
        this.tenderDataType = tenderDataType;
        // The file path comes from packageId, tenderDataType and tenderType through
        // BidConstant.getBidPath; xmlWriter writes back to the same path, so these three fields
        // must stay as set here for saves to reach the file that was read.
        SAXReader reader = new SAXReader();
        try {
            document = reader.read(new File(BidConstant.getBidPath(packageId,tenderDataType, tenderType) + "TenderData.xml"));
        } catch (DocumentException e) {
            // A parse or read failure is logged and rethrown as ClientException carrying the
            // parser's message, so no instance is created.
            LogUtil.error(e);
            throw new ClientException(e.getMessage());
        }
        // The BidModel is built right away, so getBidModel returns a filled model as soon as
        // construction returns.
        initXmlToMemory();
    }

    /**
     * 获取DOM原JSON格式的内容
     * @param document DOM对象
     * @return 内容
     */
    private JSONObject initChaptersJson(Document document) throws ClientException {
        // Produces an object with CHAPTERS, one entry per direct child of the first
        // TENDER_CHAPTERS element anywhere in the document, each with its own zTree array from
        // initChapterInfo, plus the root's TENDER_DATA_TYPE.
        JSONObject chaptersJson = new JSONObject();
        JSONArray chaptersArr = new JSONArray();
        Element tenderChaptersEle = (Element) document.selectSingleNode("//TENDER_CHAPTERS");
        // A file without TENDER_CHAPTERS stops loading, so the constructor and every later refresh
        // fail with this message.
        if (tenderChaptersEle == null) {
            LogUtil.error("数据包中缺失TENDER_CHAPTERS节点");
            throw new ClientException("数据包中缺失TENDER_CHAPTERS节点");
        }
        List<Element> tenderChapters = tenderChaptersEle.elements();
        for (Element chapterEle : tenderChapters) {
            JSONObject chapterJson = new JSONObject();

            chapterJson.put("TENDER_TYPE", chapterEle.attributeValue("TENDER_TYPE"));
            chapterJson.put("NAME", chapterEle.attributeValue("NAME"));
            chapterJson.put("SEQ", chapterEle.attributeValue("SEQ"));
            chapterJson.put("zTree", initChapterInfo(chapterEle));
            chaptersArr.add(chapterJson);
        }
        chaptersJson.put("CHAPTERS", chaptersArr);
        chaptersJson.put("TENDER_DATA_TYPE", document.getRootElement().attributeValue("TENDER_DATA_TYPE"));
        return chaptersJson;
    }

    /**
     * 初始化结构树
     * @param chapterEle 章节元素
     * @return 关联树
     */
    public JSONArray initChapterInfo(Element chapterEle) {
        // Flattens a chapter into zTree nodes: D-type children become top-level directory nodes
        // with pId 0, each followed directly by its own children with pId set to the directory
        // UUID; any other child becomes a top-level leaf with pId 0. Only these two levels are
        // read, so deeper descendants are not listed.
        JSONArray zTreeArr = new JSONArray();

        for (Object obj : chapterEle.elements()) {
            Element ele = (Element) obj;

            // 添加树节点
            if ("D".equals(ele.attributeValue("NODE_TYPE"))) {
                String dirUuid = ele.attributeValue("UUID");

                JSONObject zTreeJson = new JSONObject();
                zTreeJson.put("nodeTypez", "D");
                zTreeJson.put("name", ele.attributeValue("NAME"));
                zTreeJson.put("pId", 0);
                zTreeJson.put("id", dirUuid);
                zTreeJson.put("open", "true");

                zTreeArr.add(zTreeJson);

                for (Object chaObj : ele.elements()) {
                    Element chaEle = (Element) chaObj;

                    JSONObject zTreeChaJson = new JSONObject();
                    zTreeChaJson.put("name", chaEle.attributeValue("NAME"));
                    zTreeChaJson.put("pId", dirUuid);
                    zTreeChaJson.put("id", chaEle.attributeValue("UUID"));
                    zTreeChaJson.put("seq", chaEle.attributeValue("SEQ"));
                    zTreeChaJson.put("nodeType", chaEle.attributeValue("NODE_TYPE"));
                    zTreeChaJson.put("sheetType", chaEle.attributeValue("SHEET_TYPE"));
                    zTreeChaJson.put("formType", chaEle.attributeValue("FORM_TYPE"));
                    zTreeChaJson.put("nodeType", chaEle.attributeValue("NODE_TYPE"));
                    zTreeChaJson.put("isAddRows", chaEle.attributeValue("IS_ADD_ROWS"));
                    // isComplete is put only when the attribute exists, so a node without
                    // IS_COMPLETE has no such key at all rather than a null value.
                    if(chaEle.attribute("IS_COMPLETE")!=null){
                        zTreeChaJson.put("isComplete", chaEle.attributeValue("IS_COMPLETE"));
                    }

                    // Only IS_COMPLETE equal to "1" shows the completed icon; any other value or a
                    // missing attribute leaves the node without an icon key.
                    if("1".equals(zTreeChaJson.get("isComplete"))){
                        zTreeChaJson.put("icon", COMPLETE_IMG);
                    }else{
                        zTreeChaJson.remove("icon");
                    };
                    zTreeArr.add(zTreeChaJson);
                }
            } else {

                // Children of a chapter that are not directories are still listed, as root leaves,
                // so the tree shows every direct child.
                JSONObject zTreeChaJson = new JSONObject();
                zTreeChaJson.put("name", ele.attributeValue("NAME"));
                zTreeChaJson.put("pId", 0);
                zTreeChaJson.put("id", ele.attributeValue("UUID"));
                zTreeChaJson.put("seq", ele.attributeValue("SEQ"));
                zTreeChaJson.put("nodeType", ele.attributeValue("NODE_TYPE"));
                zTreeChaJson.put("sheetType", ele.attributeValue("SHEET_TYPE"));
                zTreeChaJson.put("formType", ele.attributeValue("FORM_TYPE"));
                zTreeChaJson.put("nodeType", ele.attributeValue("NODE_TYPE"));
                zTreeChaJson.put("isAddRows", ele.attributeValue("IS_ADD_ROWS"));
                if(ele.attribute("IS_COMPLETE")!=null){
                    zTreeChaJson.put("isComplete", ele.attributeValue("IS_COMPLETE"));
                }
                if("1".equals(zTreeChaJson.get("isComplete"))){
                    zTreeChaJson.put("icon", COMPLETE_IMG);
                }else{
                    zTreeChaJson.remove("icon");
                };

                zTreeArr.add(zTreeChaJson);
            }
        }

        return zTreeArr;
    }

    /**
     * 初始化XML内容到内存
     * @throws ClientException 解析XML异常
     */
    public void initXmlToMemory() throws ClientException {

        // A new BidModel replaces the old one on every call, so anything getTitleData stored on
        // the previous model is gone after any xmlWriter call.
        bidModel = new BidModel(packageId);

        //基础数据
        //<TENDER_DATA>
        bidModel.setBidInfoData(getAttributeMap(document.getRootElement().attributes()));

        //MainPdfList
        //<MainPdfDatas>
        List<Element> mainPdfNodes = document.selectNodes("//MAIN_PDF");
        // Entries are keyed by UUID, so two MAIN_PDF elements with the same UUID leave only the
        // attributes of the later one.
        if (mainPdfNodes != null) {
            Map<String, Map<String, String>> mainPdfDatas = new HashMap();
            for (Element mainPdfNode : mainPdfNodes) {
                mainPdfDatas.put(mainPdfNode.attributeValue("UUID"),
                        getAttributeMap(mainPdfNode.attributes()));
            }
            bidModel.setMainPdfDatas(mainPdfDatas);
        }

        //树型结构
        //<CHAPTERS>
        bidModel.setTenderChapters(initChaptersJson(document));

        //条款关联
        //<evaItemDatas>
        List<Element> evaItemList = document.selectNodes("//EVA_ITEM_LIST/EVA_ITEM");

        //获取所有节点 evaItemMap
        List<Map<String, String>> evaItemMap = new ArrayList<>();
        // Synthetic root with id -1; every top-level evaluation item points to it through pId.
        Map<String, String> clauseMap = new HashMap<>();
        clauseMap.put("id", "-1");
        clauseMap.put("name", "评标条款");
        clauseMap.put("open", "true");
        evaItemMap.add(clauseMap);
        // Each EVA_ITEM becomes a zTree node with id equal to its SEQ; the parent is SEQ without
        // its last dot segment, e.g. SEQ 2.3.1 gets pId 2.3 and SEQ 2 gets pId -1. Every item is
        // expected to carry SEQ.
        for (Element element : evaItemList) {
            //构造节点
            Map<String, String> attributeMap = getAttributeMap(element.attributes());
            String seq = attributeMap.get("SEQ");
            attributeMap.put("id", seq);


            //判断是否关联节点
            if ("1".equals(attributeMap.get("ISLEAF")) && document.selectSingleNode(
                    "//MARK_EVA_ITEM_MODEL[@EVA_CODE='" + attributeMap.get("CODE") + "']")!=null) {
                // A leaf gets the completed icon once any MARK_EVA_ITEM_MODEL anywhere references
                // its CODE, that is once it has been linked to a page.
                attributeMap.put("icon", COMPLETE_IMG);
            }

            //确定父节点
            if (seq.split("\\.").length > 1) {
                attributeMap.put("pId", seq.substring(0, seq.lastIndexOf(".")));
            } else {
                attributeMap.put("pId", "-1");
            }

            attributeMap.put("name", attributeMap.get("NAME"));
            attributeMap.put("open", "true");
            evaItemMap.add(attributeMap);

        }

        // Second pass: a non-leaf node that no later node names as parent also gets the completed
        // icon. The search only looks forward, so children must follow their parent in document
        // order; the synthetic root at index 0 has no ISLEAF and is handled like any other
        // non-leaf.
        for(int i = 0;i < evaItemMap.size();i++){
            Boolean ifrooot = false;
            if(!"1".equals(evaItemMap.get(i).get("ISLEAF"))){
                if(i != evaItemMap.size()-1){
                    for(int j = i+1;j<evaItemMap.size();j++){
                        if(evaItemMap.get(i).get("id").equals(evaItemMap.get(j).get("pId"))){
                            ifrooot = true;
                            break;
                        }
                    }
                    if(!ifrooot){
                        evaItemMap.get(i).put("icon", COMPLETE_IMG);
                    }
                }else{
                    // The last node in the list has nothing after it, so if it is not a leaf it is
                    // always marked.
                    evaItemMap.get(i).put("icon", COMPLETE_IMG);
                }

            }
        }

        // Stored as a JSON string of the node list rather than as a structure.
        bidModel.setEvaItemData(JSON.toJSONString(evaItemMap));

    }


    /**
     * 刷新XML到内存
     * @throws ClientException 解析XML异常
     */
    public void refreshXmlToMemory() throws ClientException{
        // Rebuilds from the Document already in memory; the file is not read again.
        initXmlToMemory();
    }


    /**
     * pdf签章完成
     * @throws ClientException
     */
    public void pdfSealFinish(String pdfUuid) throws ClientException {
        // Expects a MAIN_PDF with this UUID; it is marked signed and its FILE_SIZE is recomputed
        // from the file on disk.
        Element element = (Element) document.selectSingleNode("//MAIN_PDF[@UUID='" + pdfUuid + "']");
        element.addAttribute("IS_SIGNED", "1");
        // 获取文件大小
        String fileName = element.attributeValue("FILE_NAME");
        // The subfolder is chosen by the CHA node's NODE_TYPE through getPdfDirById; an unknown
        // type or missing node gives an empty folder name.
        String pdfDir = getPdfDirById(pdfUuid);
        File file = new File(BidConstant.getBidPath(packageId,tenderDataType, tenderType) + pdfDir+"/" + fileName);
        if(file.exists()) {
            // The size is in kilobytes as a float, e.g. 2048 bytes gives "2.0KB"; FILE_SIZE must
            // already exist and is only changed when the file is present.
            element.attribute("FILE_SIZE").setValue(file.length() / 1024f + "KB");
        }
        // Saving also rebuilds the BidModel and refreshes the ini time.
        xmlWriter();
    }

    /**
     * 获取条款相关数据
     * @param indexPage 页码(非必须)
     * @param evaCode 评标条款编号
     * @return 数据
     */
    public List<Map<String, String>> getClauseNode(String indexPage, String evaCode){
        // Returns attribute maps of the marks for one evaluation code; with indexPage the query
        // also restricts to that page and to this instance's tenderType, without it every page and
        // every tender type is returned.
        List<Map<String, String>> listDate = new ArrayList<>();
        List<Element> elementList = document.getRootElement().selectNodes(
                "MARK_EVA_ITEM_MODEL_LIST/MARK_EVA_ITEM_MODEL[@EVA_CODE='" + evaCode + "']" + (indexPage != null ?
                        "[@PAGE_NUMBER='" + indexPage + "' and @TENDER_TYPE='" + tenderType + "']" : ""));
        for (Element element : elementList) {
            listDate.add(getAttributeMap(element.attributes()));
        }
        return listDate;
    }

    /**
     * 添加标记节点
     * @param tenderType 投标类型
     * @param indexPage 所在页码
     * @param evaCode 评标条款编号
     */
    public void addClauseNode(String tenderType, String indexPage, String evaCode) throws ClientException {
        // MARK_EVA_ITEM_MODEL_LIST is created under the root on first use; each call then appends
        // a new mark with zero coordinates, even when the same code and page are already marked.
        Element element = (Element) document.getRootElement().selectSingleNode("MARK_EVA_ITEM_MODEL_LIST");
        if(element == null){
            element = document.getRootElement().addElement("MARK_EVA_ITEM_MODEL_LIST");
        }
        Element childElement = element.addElement("MARK_EVA_ITEM_MODEL");
        childElement.addAttribute("CODE", "");
        childElement.addAttribute("EVA_CODE", evaCode);
        childElement.addAttribute("PAGE_NUMBER", indexPage);
        childElement.addAttribute("PointX", "0");
        childElement.addAttribute("PointY", "0");
        childElement.addAttribute("TENDER_TYPE", tenderType);
        // IS_DARK_PDF_EVA mirrors the evaluation item's IS_EVA_DARK flag through isDarkPdfEva, "0"
        // when the item is not found.
        childElement.addAttribute("IS_DARK_PDF_EVA", isDarkPdfEva(evaCode)?"1":"0");
        xmlWriter();
    }

    /**
     * 删除标记节点
     * @param indexPage 所在页码
     * @param evaCode 评标条款编号
     */
    public void delClauseNode(String indexPage, String evaCode,String tendType) throws ClientException {
        // Removes only the first mark matching code, page and tender type; when one is removed the
        // whole evaluation list goes back to not complete, so relationFinish has to be run again.
        Element element = (Element) document.getRootElement().selectSingleNode(
                "MARK_EVA_ITEM_MODEL_LIST/MARK_EVA_ITEM_MODEL[@EVA_CODE='" + evaCode + "']" +
                        "[@PAGE_NUMBER='" + indexPage+ "'][@TENDER_TYPE='" + tendType + "']");
        // Nothing changes and nothing is written when no mark matches.
        if (element != null) {
            element.getParent().remove(element);
            ((Element)document.selectSingleNode("//EVA_ITEM_LIST")).addAttribute("IS_COMPLETE", "0");
            xmlWriter();
        }
    }

    /**
     * Removes every mark of one tender type and resets EVA_ITEM_LIST completion when that list
     * exists; it writes even when nothing was removed.
     */
    public void delClauseNode(String tenderType) throws ClientException {
        List<Element> elementList = document.getRootElement().selectNodes(
                "MARK_EVA_ITEM_MODEL_LIST/MARK_EVA_ITEM_MODEL[@TENDER_TYPE='" + tenderType + "']");
        for (Element element : elementList) {
            element.getParent().remove(element);
        }
        Element element = (Element)document.selectSingleNode("//EVA_ITEM_LIST");
        if(element!=null){
            element.addAttribute("IS_COMPLETE", "0");
        }
        xmlWriter();
    }

    /**
     * 条款关联完成
     * @throws ClientException
     */
    public void relationFinish() throws ClientException {
        // 验证是否关联完成
        List<Element> evaItemList = document.selectNodes("//EVA_ITEM_LIST/EVA_ITEM[@ISLEAF='1']");
        // Every leaf evaluation item needs at least one mark; the first unlinked leaf in document
        // order stops the method with its NAME in the message, and the document is left unchanged.
        for (Element element : evaItemList) {
            if (document.getRootElement().selectSingleNode("MARK_EVA_ITEM_MODEL_LIST/MARK_EVA_ITEM_MODEL[@EVA_CODE='"
                    + element.attributeValue("CODE") + "']") == null) {
                throw new ClientException(
                        "条款[" + element.attributeValue("NAME") + "]没有设置关联，请先进行关联！");
            }
        }

        ((Element)document.selectSingleNode("//EVA_ITEM_LIST")).addAttribute("IS_COMPLETE", "1");


        // Reached only after all leaves passed; IS_COMPLETE 1 on EVA_ITEM_LIST is what
        // checkEvaItem and getClauseStatus read.
        xmlWriter();
    }

    /**
     * 获取投标文件的表格个数
     * @return 投标表格间间个数
     */
    public int getTableListCount(){
        // Counts A-type CHA nodes under this instance's tender type; checkPdfSeal uses a positive
        // count to require that the main PDF was merged.
        List<Element> nodeConfigList = document.selectNodes(
        "//TENDER_CHAPTERS/TENDER_CHAPTER[@TENDER_TYPE='"
                + tenderType + "']/DIR/CHA[@NODE_TYPE='" + "A" + "']");
        // selectNodes gives an empty list when nothing matches, so the count is 0 in that case.
        return nodeConfigList == null ? 0 : nodeConfigList.size();
    }

    /**
     * 合并表单验证
     * @throws ClientException 合并表单异常
     */
    public void checkMergeForm() throws ClientException {
        // Fails on the first A-type form whose IS_COMPLETE is missing or "0"; any other value
        // passes.
        List<Element> nodeConfigList = document.selectNodes("//TENDER_CHAPTERS/TENDER_CHAPTER[@TENDER_TYPE='"
                + tenderType + "']/DIR/CHA[@NODE_TYPE='" + "A" + "']");
        for (Element element : nodeConfigList) {
            String isComplete = element.attributeValue("IS_COMPLETE");
            if (isComplete == null || "0".equalsIgnoreCase(isComplete)) {
                throw new ClientException("请完成[" + element.attributeValue("NAME") + "]表单编制");
            }
        }
    }

    /**
     * 合并表单数据
     * @return 表单对象
     */
    public List<Map<String, Object>> getMergeForm() {
        // For each A-type chapter of this tender type, takes the SF with the same UUID and builds
        // a map with the SF element, its visible title COLs, the positions of merge columns and
        // the row contents as display strings.
        List<Map<String, Object>> dataList = new ArrayList<>();

        List<Element> sheetFormList = document.selectNodes(
                "//TENDER_CHAPTERS/TENDER_CHAPTER[@TENDER_TYPE='" + tenderType + "']/DIR/CHA[@NODE_TYPE='A']");
        List<Element> elementList = new ArrayList<>();
        for (Element ele : sheetFormList ) {
            elementList.add((Element) document.selectSingleNode(
                    "//SFS/SF[@UUID='" + ele.attributeValue("UUID") + "']"));
        }
        // These three collections are created once and shared by every form in the loop, so a
        // COL_CODE found hidden or as money in an earlier form is treated the same way in later
        // forms.
        List<String> hidList = new ArrayList<>();/*隐藏列的编码*/
        List<String> mnList = new ArrayList<>();/*金额列的编码*/
        Map<String,String> mnMap = new HashMap<>();/*金额列的单位*/
        for (Element element : elementList) {
            Map<String, Object> mapTemp = new HashMap<>();
            // 存储表单节点
            mapTemp.put("SFHeaderEle", element);

            // 获取标题
            List<Element> titleData = new ArrayList<>();
            List<Element> titleXMLList = element.selectNodes("COLS/COL");
            // count is the position among all COLs, hidden ones included, and mergeList holds
            // those positions for merge columns.
            int count = 0;
            List<Integer> mergeList = new ArrayList<>();
            for (Element titleCol : titleXMLList) {
                if ("1".equals(titleCol.attributeValue("HIDDEN_FIELD"))) {
                    hidList.add(titleCol.attributeValue("COL_CODE"));
                } else {
                    if("MN".equals(titleCol.attributeValue("COL_TYPE")) || "RT".equals(titleCol.attributeValue("COL_TYPE"))){
                        mnList.add(titleCol.attributeValue("COL_CODE"));
                        mnMap.put(titleCol.attributeValue("COL_CODE"),titleCol.attributeValue("UNIT"));
                    }
                    titleData.add(titleCol);
                }
                if ("1".equals(titleCol.attributeValue("IS_MERGE"))) {
                    mergeList.add(count);
                }
                count++;
            }
            mapTemp.put("titleData", titleData);
            mapTemp.put("mergeList", mergeList);

            // 获取内容
            List<List<String>> contentRowTemp = new ArrayList<>();
            List<Element> contentRowXMLList = element.selectNodes("ROWS/ROW");
            int i=0;
            // i is the row index and j counts every COL of the row including hidden ones, so j
            // lines up with the count used for mergeList.
            for (Element row : contentRowXMLList) {
                List<String> contentList = new ArrayList<>();
                List<Element> contentXMLList = row.selectNodes("COL");
                int j=0;
                for (Element col: contentXMLList) {
                    //合并列在第一行之后，不在该数组中取值了
                    if(!hidList.contains(col.attributeValue("COL_CODE")) && (!mergeList.contains(j) ||i==0)) {
                        // Money and rate columns get a suffix from the title's UNIT: "1" adds 万元,
                        // "2" adds %, anything else including a missing unit adds 元; e.g. VALUE
                        // 12.5 with UNIT 1 shows "12.5 万元".
                        if(mnList.contains(col.attributeValue("COL_CODE"))){
                            if("1".equals(mnMap.get(col.attributeValue("COL_CODE")))){
                                contentList.add((col.attributeValue("VALUE"))+" 万元");
                            } else if ("2".equals(mnMap.get(col.attributeValue("COL_CODE")))){
                                contentList.add((col.attributeValue("VALUE"))+" %");
                            }else {
                                contentList.add((col.attributeValue("VALUE"))+" 元");
                            }
                        } else {
                            contentList.add(col.attributeValue("VALUE"));
                        }
                    }
                    j++;
                }
                contentRowTemp.add(contentList);
                i++;
            }
            mapTemp.put("contentData", contentRowTemp);

            dataList.add(mapTemp);
        }
        return dataList;
    }

    /**
     * 合并表单结束
     * @throws ClientException
     */
    public void finshMergeForm(String pdfUuid) throws ClientException {
        // Same lookup and size refresh as pdfSealFinish but sets IS_MERGE, and nothing is saved
        // here; the caller must call xmlWriter for the change to reach disk.
        Element element = (Element) document.selectSingleNode("//MAIN_PDF[@UUID='" + pdfUuid + "']");
        element.addAttribute("IS_MERGE", "1");
        // 获取文件大小
        String fileName = element.attributeValue("FILE_NAME");
        String pdfDir = getPdfDirById(pdfUuid);
        File file = new File(BidConstant.getBidPath(packageId,tenderDataType, tenderType) + pdfDir+"/" + fileName);
        if(file.exists()) {
            element.attribute("FILE_SIZE").setValue(file.length() / 1024f + "KB");
        }
    }

    /**
     * 主文件电子签章保存（包含合并数据）
     * @throws ClientException
     */
    public void pdfSealSave(String pdfUuid) throws ClientException {
        // Marks the MAIN_PDF signed, refreshes FILE_SIZE and then puts the chapter's IS_COMPLETE
        // back to 0 before saving; a CHA with the same UUID must exist.
        Element element = (Element) document.selectSingleNode("//MAIN_PDF[@UUID='" + pdfUuid + "']");
        element.addAttribute("IS_SIGNED", "1");
        // 获取文件大小
        String fileName = element.attributeValue("FILE_NAME");
        String pdfDir = getPdfDirById(pdfUuid);
        File file = new File(BidConstant.getBidPath(packageId,tenderDataType, tenderType) + pdfDir+"/" + fileName);
        if(file.exists()) {
            element.attribute("FILE_SIZE").setValue(file.length() / 1024f + "KB");
        }

        //修改章节图标颜色状态
        Element elementPdfNode = (Element) document.selectSingleNode("//CHA[@UUID='" + pdfUuid + "']");
        // Creating or overwriting the attribute ends with IS_COMPLETE 0 in both cases.
        String complete = "IS_COMPLETE";
        if(elementPdfNode.attribute(complete) == null){
            elementPdfNode.addAttribute(complete, "0");
        }else{
            elementPdfNode.attribute(complete).setValue("0");
        }
        xmlWriter();
    }

    /**
     * 删除主PDF文件节点
     * @throws ClientException
     */
    public void delMainPdfNode(String pdfUuid) throws ClientException {
        // Removal goes through the root element, which is where addMainPdfNode creates MAIN_PDF
        // nodes.
        if(document.selectSingleNode("//MAIN_PDF[@UUID='" + pdfUuid + "']")!=null) {
            document.getRootElement().remove(document.selectSingleNode("//MAIN_PDF[@UUID='" + pdfUuid + "']"));
        }
        // Removing a PDF also resets evaluation completion, so the clause links have to be
        // confirmed again.
        Element evaEle = (Element)document.selectSingleNode("//EVA_ITEM_LIST");
        if(evaEle!=null){
            evaEle.addAttribute("IS_COMPLETE", "0");
        }
        // The CHA with this UUID must exist; its IS_COMPLETE becomes 0 so the chapter shows as
        // unfinished.
        Element element = (Element)document.selectSingleNode("//CHA[@UUID='" + pdfUuid + "']");
        if(element.attribute("IS_COMPLETE")==null){
            element.addAttribute("IS_COMPLETE", "0");
        }else{
            element.attribute("IS_COMPLETE").setValue("0");
        }

        xmlWriter();
    }

    /**
     * 新增主PDF文件节点
     * @param pdfUuid pdf   UUID
     * @param fileName  文件名称
     * @param fileSize  文件大小
     * @param isDarkPdf 是否是明标
     * @throws ClientException
     */
    public void addMainPdfNode(String pdfUuid, String fileName, String fileSize, boolean isDarkPdf) throws ClientException {
        // Appends a new MAIN_PDF under the root without replacing one with the same UUID, so a
        // second call adds a second element and lookups by UUID keep finding the first.
        Element element = document.getRootElement().addElement("MAIN_PDF");
        element.addAttribute("UUID", pdfUuid);
        // NODE_TYPE is copied from the chapter CHA with the same UUID, empty when none exists.
        element.addAttribute("NODE_TYPE",getPdfTypeById(pdfUuid));
        element.addAttribute("FILE_NAME", fileName);
        element.addAttribute("FILE_SIZE", fileSize);
        element.addAttribute("IS_DARK_PDF", isDarkPdf?"1":"0");
        element.addAttribute("IS_SIGNED", "0");
        element.addAttribute("UPLOAD_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        element.addAttribute("IS_MERGE", "0");
        xmlWriter();
    }

    /**
     * 主文件电子签章验证:是否合并表单、是否上传PDF文件
     * @throws ClientException 签章验证异常
     */
    public void checkPdfSeal(String pdfUuid) throws ClientException {
        // 获取主PDF文件节点对象
        Element element = (Element) document.selectSingleNode("//MAIN_PDF[@UUID='" + pdfUuid + "']");
        // 判断是否存在主PDF文件
        if (element != null) {
            // 判断是否合并表单
            if (getTableListCount() > 0) {
                // Merging is demanded only when the package has A-type forms and the PDF is a
                // B-type main file; a missing IS_MERGE counts as not merged.
                if (element.attributeValue("IS_MERGE") == null || !"1".equals(element.attributeValue("IS_MERGE"))) {
                	if("B".equals(element.attributeValue("NODE_TYPE"))){
                		throw new ClientException("请先对主文件PDF进行合并表单！");
                	}
                }
            }
        } else {
            // A missing MAIN_PDF always fails, whether or not forms exist.
            throw new ClientException("请先上传PDF文件！");
        }
    }

    /**
     * 主文件电子签章验证
     * @throws ClientException 签章验证异常
     */
    public void checkMainPdf(String pdfUuid) throws ClientException {
        // The form-completion check runs first, so an unfinished form is reported before any PDF
        // problem.
        checkMergeForm();

        // 获取主PDF文件节点对象
        Element element = (Element) document.selectSingleNode("//MAIN_PDF[@UUID='" + pdfUuid + "']");
        // 判断是否存在主PDF文件
        if (element != null) {
            // 判断是否已电子签章
            if (element.attributeValue("IS_SIGNED") == null  || !"1".equals(element.attributeValue("IS_SIGNED"))){
                // An unsigned file still passes when IS_DARK_PDF is "1" or when whetherNeedCA
                // reports that no CA is needed.
                if(!"1".equals(element.attributeValue("IS_DARK_PDF"))){
                    if(whetherNeedCA()){// 判断是否签章
                        throw new ClientException("请对主文件PDF进行签章！");
                    }
                }

            }
        } else {
            throw new ClientException("请先上传PDF文件！");
        }
    }

    /**
     * 投标检测验证
     * @throws ClientException 投标检测异常
     */
    public void checkBidCheck() throws ClientException {
        // Every CHA under this tender type's chapter must have IS_COMPLETE exactly "1"; the first
        // failure names the chapter, prefixed by the type's display name from BidConstant.
        String bidTypeCN = BidConstant.getBidTypeCN(tenderType)+"文件";
        List<Element> chaList = document.selectNodes("//TENDER_CHAPTERS/TENDER_CHAPTER[@TENDER_TYPE='" + tenderType + "']/DIR/CHA");
        for(Element element : chaList){
            String isCompleted = element.attributeValue("IS_COMPLETE");
            if(!"1".equals(isCompleted)){
                throw new ClientException(bidTypeCN+"["+element.attributeValue("NAME")+"]"+"未编制完成，请保存后再生成");
            }
        }
    }

    /**
     * 评标条款验证
     * @throws ClientException 投标检测异常
     */
    public void checkEvaItem() throws ClientException {
        // Skipped when the root's IS_RELATE_EVA is "2"; otherwise, if evaluation items exist,
        // EVA_ITEM_LIST must carry IS_COMPLETE "1", which relationFinish sets.
        Map tenderDataMap = this.getBidModel().getBidInfoData();
        //不需要关联则返回
        if("2".equals(tenderDataMap.get("IS_RELATE_EVA"))){
            return;
        }
        //如果有条款关联页面，则进行校验
        List<Element> evaItemList = document.selectNodes("//EVA_ITEM_LIST/EVA_ITEM");
        if(evaItemList.size()>0) {
            Element element = (Element)document.selectSingleNode("//EVA_ITEM_LIST");
            //如果未完成确定
            if(element!=null){
                if(!"1".equals(element.attributeValue("IS_COMPLETE"))) {
                    throw new ClientException("[条款关联]未编制完成，请保存后再生成");
                }
            }
        }
    }


    /**
     * 构造属性MAP
     * @param attributeList 属性列表
     * @return 属性MAP
     */
    private Map<String, String> getAttributeMap(List<Attribute> attributeList) {
        // Builds a fresh name-to-value map; a HashMap is used, so attribute order is not kept.
        Map<String, String> attributeMap = new HashMap<>();
        for (Attribute attribute : attributeList) {
            attributeMap.put(attribute.getName(), attribute.getValue());
        }
        return attributeMap;
    }

    /**
     * 更新修改时间
     * @throws ClientException 更新异常
     */
    public void updateProperties() throws ClientException {

        // Minute precision; only the lastUpdateTime key is changed.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        String tmpPath = BidConstant.getBidPath(packageId, tenderDataType, tenderType);
        // The ini file sits one level above the folder of the bid path: e.g. a/b/c/ is cut to
        // a/b/c and then to a/b, giving a/b/OutInformation.ini.
        String iniPath = tmpPath.substring(0,tmpPath.lastIndexOf("/"));
        iniPath = iniPath.substring(0,iniPath.lastIndexOf("/")) + "/OutInformation.ini";

        //更新时间
        Properties ps = new Properties();
        BufferedReader br = null;
        BufferedWriter bw = null;
        try {
            br = new BufferedReader(new FileReader(iniPath));
            ps.load(br);
            // The time is written only when the key already exists; a file without lastUpdateTime
            // is left as it was.
            if (ps.getProperty("lastUpdateTime") != null) {
                ps.setProperty("lastUpdateTime", formatter.format(new Date()));
                // The writer is opened after loading has finished; store rewrites the whole file
                // from the loaded properties, so original comments and key order are not kept.
                bw = new BufferedWriter(new FileWriter(iniPath));
                ps.store(bw, "更新修改时间");
            }
        } catch (IOException e) {
            LogUtil.error(e);
            // A missing ini file or any read or write error makes the caller's save fail after
            // TenderData.xml was already written.
            throw new ClientException("更新修改时间失败");
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                LogUtil.error(e);
                throw new ClientException(e.getMessage());
            }
        }

    }

    /**
     * 持久化数据到磁盘
     * @throws ClientException 持久化异常
     */
    public void xmlWriter() throws ClientException {
        XMLWriter xmlWriter = null;
        try {
            // Pretty-printed UTF-8 with two-space indentation, replacing TenderData.xml of this
            // instance's path with the whole Document.
            OutputFormat outputFormat = OutputFormat.createPrettyPrint();
            outputFormat.setEncoding("UTF-8");
            outputFormat.setIndent(true);
            outputFormat.setIndent("  ");
            outputFormat.setNewlines(true);
            xmlWriter = new XMLWriter(new FileOutputStream(
                    new File(BidConstant.getBidPath(packageId,tenderDataType, tenderType) + "TenderData.xml")), outputFormat);
            xmlWriter.write(document);
            xmlWriter.flush();
        } catch (IOException e) {
            LogUtil.error(e);
            LogUtil.error(e);
            // A write failure stops the method before the BidModel refresh and the ini update.
            throw new ClientException(e.getMessage());
        } finally {
            if (xmlWriter != null) {
                try {
                    xmlWriter.close();
                } catch (IOException e) {
                    LogUtil.error(e);
                    throw new ClientException(e.getMessage());
                }
            }
        }
        // 从新刷新到内存
        initXmlToMemory();
        // 更新投标文件修改时间
        updateProperties();
    }

    /**
     * 标记文件编辑完成
     * @param uuId uuid
     * @param i 状态
     * @throws ClientException XML解析异常
     */
    public void fileFinish(String uuId,String i) throws ClientException {

        // With status "1" the sheet's rows are validated first, so a missing required value throws
        // and leaves IS_COMPLETE unchanged; any other status skips validation.
        if("1".equals(i)){
            checkFinish(uuId);
        }

        //修改章节图标颜色状态

        Element element = (Element)document.selectSingleNode("//CHA[@UUID='" + uuId + "']");
        // The CHA with this UUID must exist.
        if(element.attribute("IS_COMPLETE")==null){
            element.addAttribute("IS_COMPLETE", i);
        }else{
            element.attribute("IS_COMPLETE").setValue(i);
        }

        // After marking complete, the sheet's total-row values are copied into COMMONFIELD
        // entries; nothing is saved here.
        if("1".equals(i)){
            priceHjFinish(uuId);
        }
    }

    /**
     * For every COMMONFIELD bound to this sheet, walks the cells of the TYPE 1 rows from the
     * second cell on and copies each non-empty VALUE; each copy overwrites the previous one, so
     * the last non-empty value wins, e.g. a total row [合计:, 100, , 250] gives VALUE 250.
     */
    private void priceHjFinish(String uuId) {
        String cur = getCurrency();
        // This path is relative to the document node, so it only matches when the root element is
        // TENDER_DATA.
        List<Element> elementList = document.selectNodes("TENDER_DATA/COMMONFIELDS/COMMONFIELD[@SHEET_UUID='" + uuId + "']");
        if (elementList.size() > 0) {
            for(int m = 0 ; m < elementList.size();m++) {
                Element element = elementList.get(m);
                //取合计行中的值
                List<Element> rowCols = document.selectNodes("//SFS/SF[@UUID='" + uuId + "']/ROWS/ROW[@TYPE='1']/COL");
                for (int i = 1; i < rowCols.size(); i++) {
                    if (rowCols.get(i).attributeValue("VALUE") != null  &&  !"".equals( rowCols.get(i).attributeValue("VALUE"))) {
                        if (element.attribute("VALUE") != null) {
                            element.attribute("VALUE").setValue(rowCols.get(i).attributeValue("VALUE"));
                        } else {
                            element.addAttribute("VALUE", rowCols.get(i).attributeValue("VALUE"));
                        }
                    }
                }
                // With no currency set, SELECT_CHOICE_FOREIGN_CURRENCY keeps its old value.
                if(cur!=null) {
                    if (element.attribute("SELECT_CHOICE_FOREIGN_CURRENCY") != null) {
                        element.attribute("SELECT_CHOICE_FOREIGN_CURRENCY").setValue(cur);
                    } else {
                        element.addAttribute("SELECT_CHOICE_FOREIGN_CURRENCY", cur);
                    }
                    }
                }

            }

    }

    /**
     * 新增修改全部验证
     * @param uuId
     * @throws ClientException
     */
    public void checkFinish(String uuId) throws ClientException {
        // Checks required cells of every non-total row by matching cells to titles: titleFlag is
        // the title sought, and after each match the inner loop restarts at j=-1 to rescan the row
        // for the next title, while tdFlag stops once every title matched. E.g. titles [a,b],
        // cells [b,a]: j=1 matches a, restart, j=0 matches b, tdFlag 2 stops. A title with no cell
        // in the row ends the scan.
        List<Element> content = document.selectNodes("//SFS/SF[@UUID='" + uuId + "']/COLS/COL");
        List<Element> dataList = document.selectNodes("//SFS/SF[@UUID='" + uuId + "']/ROWS/ROW");
        for(int i = 0;i<dataList.size();i++){
            if(!"1".equals(dataList.get(i).attributeValue("TYPE"))){
                // With multi-level headers the title list is rebuilt through getColsByRows, which
                // yields one title per data cell of the whole sheet in row order.
                if(getMaxHeadLevelNum(uuId)>0){
                    content = getColsByRows(uuId);
                }
                List<Element> colList = dataList.get(i).elements();
                int titleFlag = 0;
                int tdFlag = 0;
                for (int j = 0; j < colList.size(); j++) {
                    if (colList.get(j).attributeValue("COL_CODE").equals(content.get(titleFlag).attributeValue("COL_CODE"))) {
                        //必填项验证，合并第一行之外的必填项不验
                        if ("1".equals(content.get(titleFlag).attributeValue("IS_MUST")) && !"1".equals(content.get(titleFlag).attributeValue("IS_MERGE")) && "".equals(colList.get(j).attributeValue("VALUE"))) {
                            // The row number is i + 1, where i counts total rows as well.
                            throw new ClientException( "第[" + (i + 1) + "]行[" + content.get(titleFlag).attributeValue("COL_NAME") +"]列为必填,值不能为空.");
                        }
                        titleFlag = titleFlag < content.size() - 1 ? (titleFlag + 1) : 0;
                        tdFlag++;
                        if (tdFlag == content.size()) {
                            break;
                        }
                        j = -1;
                    }
                }

            }
        }
    }


    /**
     * 获取表格的title和table内容
     * 修改时用
     * @param uuId
     *            表单的uuid
     * @throws ClientException
     */
    public void getTitleData(String uuId) throws ClientException {
        // 获取表头信息
        List<Element> titleList = document.selectNodes("//SFS/SF[@UUID='" + uuId + "']/COLS/COL");
        // The four BidModel collections are reset before filling, so each call reflects only the
        // given sheet.
        bidModel.setTitleData(new ArrayList<>());
        bidModel.setRowType(new ArrayList<>());
        bidModel.setDataList(new LinkedHashMap<>());
        bidModel.setFormContentData(new ArrayList<>());
        for (Element element : titleList) {
            bidModel.getTitleData().add(getAttributeMap(element.attributes()));
        }
        // 获取数据列表
        List<Element> dataList = document.selectNodes("//SFS/SF[@UUID='" + uuId + "']/ROWS/ROW");
        List<Map<String, String>> list = null;

        Map<String, List<Map<String, String>>> mp = null;
        // dataList is keyed by SEQ_CODE; a repeated SEQ_CODE keeps the first position in order but
        // the cells of the last such row.
        for (Element element : dataList) {
            //获取行类型(0-正常数据,1-合计行)
            String type = element.attributeValue("TYPE");
            bidModel.getRowType().add(type);

            String seqCode = element.attributeValue("SEQ_CODE");
            //存储每行数据
            List<Element> rowCols = element.elements();
            list = new ArrayList<Map<String, String>>();
            for (Element col : rowCols) {
                list.add(getAttributeMap(col.attributes()));
            }
            bidModel.getDataList().put(seqCode, list);
        }


        // 获取内容信息
        List<Element> content = document.selectNodes("//SFS/SF[@UUID='" + uuId + "']/ROWS/ROW/COL");
        List<Map<String, String>> contentList = new ArrayList<Map<String, String>>();
        // Content is grouped by title: for each title in order, every cell of the sheet with that
        // COL_CODE, so 2 titles and 3 rows give a1,a2,a3,b1,b2,b3. Each title must carry COL_CODE.
        for(int i = 0;i < bidModel.getTitleData().size();i++){
            for(int j = 0; j <content.size();j++){
                if(bidModel.getTitleData().get(i).get("COL_CODE").equals(content.get(j).attributeValue("COL_CODE"))){
                    contentList.add(getAttributeMap(content.get(j).attributes()));
                }
            }
        }
        bidModel.setFormContentData(contentList);
    }

    /**
     * 查询表单的列头列表
     * @param uuId 表单uuid
     * @return
     */
    public List<Map<String,String>> getTitleList(String uuId){
        // Same title attribute maps as getTitleData but returned without touching the BidModel.
        List<Map<String,String>> list = new ArrayList<>();
        List<Element> titleList = document.selectNodes("//SFS/SF[@UUID='" + uuId + "']/COLS/COL");
        for(Element element : titleList){
            list.add(getAttributeMap(element.attributes()));
        }
        return list;
    }

    /**
     * 获取章节名称
     * @param uuId uuid
     * @return 章节名称
     */
    public String getChapterChaName(String uuId){
        // Searches every chapter, not only this tender type; the CHA must exist.
        Element chaEle =  (Element)document.selectSingleNode("//TENDER_CHAPTERS/TENDER_CHAPTER/DIR/CHA[@UUID='" + uuId + "']");
        return chaEle.attributeValue("NAME");
    }




    /**
     *查询报表内容
     * @param uuId uuid
     */
    public Map<String, List<Map<String, String>>> getDataMap(String uuId){

        // 获取数据列表
        Map<String, List<Map<String, String>>> map = new LinkedHashMap();
        List<Map<String, String>> list = null;

        // Same per-row structure as getTitleData's dataList but returned instead of stored; order
        // follows the document and a repeated SEQ_CODE overwrites the earlier row's cells.
        List<Element> dataList = document.selectNodes("//SFS/SF[@UUID='" + uuId + "']/ROWS/ROW");
        for (Element element : dataList) {
            String seqCode = element.attributeValue("SEQ_CODE");
            //存储每行数据
            List<Element> rowCols = element.elements();
            list = new ArrayList<Map<String, String>>();
            for (Element col : rowCols) {
                list.add(getAttributeMap(col.attributes()));
            }
            map.put(seqCode, list);
        }
        return map;
    }

    /**@description
     *      点击保存时，通过列名进行比较，将对应列表的值进行保存（对应相对应的Rows）
     **/
    public Boolean  checkKbAFrom(String uuId,String jsonStr){
        // Validates the colList array of jsonStr against the sheet's titles and the first row's
        // CONTROL_PRICE; on failure the message is shown through AlertUtil and false is returned.
        // Nothing is written.
        String message = "";
        List<Element> elementTitles = null;

        JSONObject jsonObject = JSON.parseObject(jsonStr);
        JSONArray jsonArray = JSON.parseArray(jsonObject.getString("colList"));

        // With header levels the titles are taken in the order of the posted columns, so each
        // checked title has a posted value.
        if(getMaxHeadLevelNum(uuId)>0){
            elementTitles = getColsByRows(uuId,jsonArray);
        }else{
            elementTitles = document.selectNodes("//SFS/SF[@UUID='" + uuId + "']/COLS/COL");
        }

        // Only the sheet's first ROW supplies CONTROL_PRICE, and the sheet must have at least one
        // row.
        Element elementRaw = (Element) document.selectSingleNode("//SFS/SF[@UUID='" + uuId + "']/ROWS/ROW");
        //验证校验是否通过
        message = checkFields(elementTitles, jsonArray, elementRaw.attributeValue("CONTROL_PRICE"));
        if("".equals(message)){
            return true;
        }else{
            AlertUtil.alert( message);
            return false;
        }
    }

    /**
     * Maps each posted column to its title COL by COL_CODE, keeping the posted order.
     */
    public List<Element> getColsByRows(String uuId,JSONArray jsonArray) {
        List colsList = new ArrayList();
        for(int i = 0 ;i < jsonArray.size();i++){
            Map tempMap = (Map)jsonArray.get(i);
            Element elementRaw = (Element) document.selectSingleNode("//SFS/SF[@UUID='" + uuId + "']/COLS/COL[@COL_CODE='"+tempMap.get("COL_CODE") + "']");
            colsList.add(elementRaw);
        }
        return colsList;
    }

    /**
     * One title per data cell across all rows in document order, so 3 rows of 4 cells give 12
     * entries repeating the 4 titles.
     */
    public List<Element> getColsByRows(String uuId) {
        List colsList = new ArrayList();
        List<Element> elementRaws = document.selectNodes("//SFS/SF[@UUID='" + uuId + "']/ROWS/ROW/COL");
        for(Element e:elementRaws){
            Element elementCol = (Element)document.selectSingleNode("//SFS/SF[@UUID='" + uuId + "']/COLS/COL[@COL_CODE='"+e.attributeValue("COL_CODE") + "']");
            colsList.add( elementCol );
        }
        return colsList ;
    }

    /**
     * 保存表单数据
     * @param uuId 表单uuid
     * @param jsonStr 数据jsonStr
     * @throws ClientException 保存异常
     */
    public String submitPriceData(String uuId,String jsonStr) throws ClientException {
        // Copies posted values into every data cell of the sheet, matching by the cell's COL_CODE;
        // elementTitles.get(i) is read with the cell index i, so both lists are expected to have
        // one entry per cell, as the getColsByRows branch gives.
        String message = "";
        List<Element> colList = document.selectNodes("//SFS/SF[@UUID='" + uuId
                + "']/ROWS/ROW/COL");
        List<Element> elementTitles = new ArrayList<>();
        if(getMaxHeadLevelNum(uuId)>0){
            elementTitles = getColsByRows(uuId);
        }else{
            elementTitles = document.selectNodes("//SFS/SF[@UUID='" + uuId + "']/COLS/COL");
        }

        JSONObject jsonObject = JSON.parseObject(jsonStr);
        JSONArray jsonArray = JSON.parseArray(jsonObject.getString("colList"));
        //如果为空，则校验通过
        if ("".equals(message)) {
            for (int i = 0; i < colList.size(); i++) {
                //隐藏列不保存了
                if(!"1".equals(elementTitles.get(i).attributeValue("HIDDEN_FIELD"))){
                    //获取值
                    String value = getStrValueforColAtJsonArr(colList.get(i).attributeValue("COL_CODE"),"VALUE",jsonArray);

                    // RETRUN_QUTO_WAY is read for every cell but only used for cells that carry a
                    // QUTO_WAY attribute.
                    String returnQutoWay = getStrValueforColAtJsonArr(colList.get(i).attributeValue("COL_CODE"),"RETRUN_QUTO_WAY",jsonArray);//如果实质性响应证明下拉框不能为空
                    if("1".equals( elementTitles.get(i).attributeValue("IS_JOIN"))){

                    }

                    //获取元素
                    if (colList.get(i).attribute("VALUE") != null) {
                        //修改
                        colList.get(i).attribute("VALUE").setValue(value);
                    } else {
                        //新增
                        colList.get(i).addAttribute("VALUE", value);
                    }
                    // Cells with QUTO_WAY need a non-empty posted RETRUN_QUTO_WAY; the method
                    // returns the message at the first such cell, leaving cells already updated in
                    // memory but not written to disk.
                    if (colList.get(i).attribute("QUTO_WAY") != null) {
                        if(returnQutoWay==null||"".equals(returnQutoWay)){
                            return  "["+elementTitles.get(i).attributeValue("COL_NAME")+"]下拉框不能为空";
                        }else {
                            //修改
                            if (colList.get(i).attribute("RETRUN_QUTO_WAY") != null) {
                                colList.get(i).attribute("RETRUN_QUTO_WAY").setValue(returnQutoWay);
                            } else {
                                //新增
                                colList.get(i).addAttribute("RETRUN_QUTO_WAY", returnQutoWay );
                            }
                        }
                    }

                }
            }
            // Saving also rebuilds the BidModel and refreshes the ini time.
            xmlWriter();
           message = "保存成功";
        }
        return message ;
    }


    /**
     * Validates only posted entries that match a merge title by COL_CODE: required merge columns
     * must be non-empty, and non-empty values go through isNumericAndMatch. The first failure is
     * thrown.
     */
    public void checkMergeCol(String uuId, String jsonArrStr) throws ClientException {
        JSONArray jsonArray = JSON.parseArray(jsonArrStr);
        List<Element> titleList = document.selectNodes("//SFS/SF[@UUID='" + uuId + "']/COLS/COL");
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            for (Element element : titleList) {
                if ("1".equals(element.attributeValue("IS_MERGE")) && element.attributeValue("COL_CODE").equals(jsonObject.getString("COL_CODE"))) {
                    // 是否为必填项验证
                    if ("1".equals(element.attributeValue("IS_MUST")) && "".equals(jsonObject.getString("VALUE"))) {
                        throw new ClientException("[" + element.attributeValue("COL_NAME") + "]不能为空");
                    }
                    // 格式验证
                    if (!"".equals(jsonObject.getString("VALUE"))) {
                        String colType = element.attributeValue("COL_TYPE");
                        if ("MN".equals(colType)) {
                            String unit = element.attributeValue("UNIT");
                            if (StringUtils.isEmpty(unit)) {
                                unit = element.attributeValue("CURRENCY_UNIT");
                            }
                            // e.g. MN with UNIT 1 becomes MN1, which allows up to 10 integer and 6
                            // decimal digits; CURRENCY_UNIT is used only when UNIT is empty.
                            colType = colType + unit;
                        }
                        String message = isNumericAndMatch(jsonObject.getString("VALUE"), colType, element.attributeValue("COL_NAME") , element.attributeValue("IS_JOIN"));
                        if (!"".equals(message)) {
                            throw new ClientException(message);
                        }
                    }
                }
            }
        }
    }
    /**
     * 保存表单数据
     *
     * @param uuId    表单uuid
     * @param jsonArrStr 数据jsonStr
     */
    public String submitPriceDataTwo(String uuId, String jsonArrStr) {
        // Writes each posted VALUE into every cell with the same COL_CODE in every row; those
        // cells must already have a VALUE attribute. Nothing is saved and the message is always
        // 保存成功.
        String message = "";
        JSONArray jsonArray = JSON.parseArray(jsonArrStr);
        List<Element> rowList = document.selectNodes("//SFS/SF[@UUID='" + uuId + "']/ROWS/ROW");
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            for (Element element : rowList) {
                for (Object e : element.elements()) {
                    Element el = (Element) e;
                    if (el.attributeValue("COL_CODE").equals(jsonObject.getString("COL_CODE"))) {
                        //修改
                        el.attribute("VALUE").setValue(jsonObject.getString("VALUE"));
                    }
                }
            }
        }
        message = "保存成功";
        return message;
    }

    /**
     * Sums values whose key starts with seq as plain text, so seq 1 also picks 10 and 1.2; null or
     * empty values count as 0, e.g. {1:5, 1.1:2, 2:9} with seq 1 gives 7.0.
     */
    private Double getGroupTotalPrice(String seq, Map seqPriceMap) {
        Iterator iterator = seqPriceMap.entrySet().iterator();
        Double groupTotalPrice = 0.0;
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String seqkey = (String) entry.getKey();
            if (seqkey.startsWith(seq)) {
                String tempPrice = String.valueOf(seqPriceMap.get(seqkey) == null ? "0" : seqPriceMap.get(seqkey));
                groupTotalPrice = groupTotalPrice + Double.parseDouble(tempPrice != null && !"".equals(tempPrice) ? tempPrice : "0");
            }
        }
        return groupTotalPrice;
    }

    /**
     * seqCols and priceCols are parallel lists by row; only the first cell whose sequence VALUE
     * equals seq is updated.
     */
    private void updateGroupTotalPrice(String seq, List<Element> seqCols, List<Element> priceCols, String price) {
        for (int i = 0; i < seqCols.size(); i++) {
            if (seq.equals(seqCols.get(i).attributeValue("VALUE"))) {
                priceCols.get(i).attribute("VALUE").setValue(price);
                break;
            }
        }
    }

    /**
     * Walks keys in sorted order and keeps a key only when the next key does not start with it
     * plus a dot; the last key is always kept. E.g. 1, 1.1, 1.2, 2 give leaves 1.1, 1.2 and 2.
     * Keys sort as text, so 10 comes before 2.
     */
    private Map getLeafMap(TreeMap<String, String> map) {
        Map leafMap = new HashMap();
        Iterator iterator = map.entrySet().iterator();
        List leafList = new ArrayList(map.keySet());
        for (int i = 0; i < leafList.size(); i++) {
            if (i + 1 < leafList.size()) {
                String leaf = (String) leafList.get(i);
                String nextLeaf = (String) leafList.get(i + 1);
                if (!nextLeaf.startsWith(leaf + ".")) {
                    leafMap.put(leaf, map.get(leaf));
                }
            }

        }
        //最后一个序号后面没有子行
        if (!map.isEmpty()) {
            leafMap.put(map.lastKey(), map.lastEntry().getValue());
        }

        return leafMap;
    }

    /**
     * removeAll on keySet removes those entries from bigMap itself, so the caller's map loses the
     * keys of smallMap; the result then holds the remaining entries.
     */
    private Map getSeqPriceParentMap(Map bigMap, Map smallMap) {
        Set<String> bigMapKey = bigMap.keySet();
        Set<String> smallMapKey = smallMap.keySet();
        bigMapKey.removeAll(smallMapKey);
        Map<String, Object> result = new HashMap<>();
        for (String key : bigMapKey) {
            result.put(key, bigMap.get(key));
        }
        return result;
    }

    /**
     * 修改报价表单 ，自动添加合计费用
     *
     * @param uuId
     * @throws ClientException
     */
    public void editSubQuotation(String uuId) throws ClientException {
        // The totalling mode comes from the first COL whose BE_ACCOUNT is not "0": "2" sums by
        // sequence groups, "1" sums the column; COLs without BE_ACCOUNT are not selected, and no
        // match changes nothing. Nothing is saved here.
        Element formEle = (Element) document.selectSingleNode("//SFS/SF[@UUID='" + uuId + "']");
        List<Element> colList = document.selectNodes("//SFS/SF[@UUID='" + uuId + "']"+"/COLS/COL[@BE_ACCOUNT !='0']");
        if (colList == null || colList.size() == 0) return;
       if ("2".equals(colList.get(0).attributeValue("BE_ACCOUNT"))) {
           //计算表单的合计
           editGroupColSheetForm(uuId, colList);
       } else if ("1".equals(colList.get(0).attributeValue("BE_ACCOUNT"))) {
           editTotalColSheetForm(uuId);
       }
    }

    private void editGroupColSheetForm(String uuId,List<Element> colList) throws ClientException {
        // seqCols holds the itemSeq cell of each row; priceCols, fetched per totalled column, must
        // line up with it index by index.
        List<Element> seqCols = document.selectNodes("//SFS/SF[@UUID='" + uuId + "']" + "/ROWS/ROW/COL[@COL_CODE='itemSeq']");
        for (Element element : colList) {
            List<Element> priceCols = document.selectNodes("//SFS/SF[@UUID='" + uuId + "']" + "/ROWS/ROW/COL[@COL_CODE='" + element.attributeValue("COL_CODE")+ "']");
            //获取这一列的序号权值
            TreeMap<String, String> seqPriceMap = new TreeMap<>();
            // The last row enters the map as 0, because that row is where calTotalPrice writes the
            // total and its old sum must not feed the new one.
            for (int i = 0; i < seqCols.size(); i++) {
                String price = priceCols.get(i).attributeValue("VALUE");
                price = price != null && !"".equals(price) ? price : "";
                if (i == seqCols.size() - 1) {
                    seqPriceMap.put(seqCols.get(i).attributeValue("VALUE"), "0");
                } else {
                    seqPriceMap.put(seqCols.get(i).attributeValue("VALUE"), price);
                }
            }
            //计算合计
            calTotalPrice(priceCols, getLeafMap(seqPriceMap));
        }
    }

    /**
     * Writes 合计: into the last cell and then overwrites it with the sum of the leaf values, e.g.
     * leaves 1.1=3.5 and 2=4 give "7.5"; a non-numeric value makes the BigDecimal constructor
     * throw NumberFormatException.
     */
    private void calTotalPrice(List<Element> priceCols, Map seqPriceLeafMap) throws ClientException {
        Element totalPriceEle = priceCols.get(priceCols.size() - 1);
        if (null == totalPriceEle.attribute("VALUE")) {
            //新增
            totalPriceEle.addAttribute("VALUE","合计:");
        } else {
            //修改
            totalPriceEle.attribute("VALUE").setValue("合计:");
        }
        BigDecimal total = new BigDecimal(0);
        Iterator iterator = seqPriceLeafMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Object tempVal = ((Map.Entry) iterator.next()).getValue();
            if (tempVal != null && !"".equals(tempVal)) {
                total = total.add(new BigDecimal((String) tempVal));
            }
        }
        if (null == totalPriceEle.attribute("VALUE")) {
            //新增
            totalPriceEle.addAttribute("VALUE", total.toString());
        } else {
            //修改
            totalPriceEle.attribute("VALUE").setValue(total.toString());
        }
    }

    /**
     * For each BE_ACCOUNT=1 column position m, sums that column over top-level rows met before a
     * total row and writes the sum into the total row, whose first cell gets 合计:. E.g. rows 1=10,
     * 1_1=4, 2=5 then total gives 15. Cells are addressed by title position, so each row must hold
     * one COL per title in title order.
     */
    private void editTotalColSheetForm(String uuId) {
        List<Element> dataList = document.selectNodes("//SFS/SF[@UUID='" + uuId + "']" +  "/ROWS/ROW");
        //获取表头
        List<Element> colList = document.selectNodes("//SFS/SF[@UUID='" + uuId + "']"+ "/COLS/COL");
        //判断有几个是合计的
        List<Integer> mlist = new ArrayList<>();
        for(int i = 0;i < colList.size();i++){
            if("1".equals(colList.get(i).attributeValue("BE_ACCOUNT"))){
                mlist.add(i);
            }
        }
        for (Integer integer : mlist) {
            int m = integer;
            BigDecimal money = BigDecimal.valueOf(0);
            for (Element element : dataList) {
                if ("1".equals(element.attributeValue("TYPE"))){
                    //如果是合计列
                    List<Element> typeList = document.selectNodes("//SFS/SF[@UUID='" + uuId + "']"+"/ROWS/ROW[@TYPE='1']"+"/COL");
                    if(null==typeList.get(0).attribute("VALUE")){
                        typeList.get(0).addAttribute("VALUE","合计:");
                    }else{
                        typeList.get(0).attribute("VALUE").setValue("合计:");
                    }
                    String moneyStr = money.toString();
                    if(null==typeList.get(m).attribute("VALUE")){
                        typeList.get(m).addAttribute("VALUE",moneyStr);
                    }else{
                        typeList.get(m).attribute("VALUE").setValue(moneyStr);
                    }
                }else {
                    List<Element> colElement = element.elements();
                    // Only SEQ_CODEs without an underscore are summed, so child rows never count
                    // twice.
                    if(element.attributeValue("SEQ_CODE").indexOf("_")==-1){
                        if(null != colElement.get(m).attribute("VALUE") && !"".equals(colElement.get(m).attribute("VALUE"))
                                &&null!=colElement.get(m).attribute("VALUE").getValue() && !"".equals(colElement.get(m).attribute("VALUE").getValue())){
                            money = money.add(new BigDecimal(colElement.get(m).attribute("VALUE").getValue()));
                        }
                    }

                }
            }
        }
    }

    /**
     * 导入表格的验证
     * 验证列数和行数
     * @param uuid 表格的uuid
     * @param dataList  读取的Excel
     */
    public String importData(String uuid,List<Map<Integer,String>> dataList) throws ClientException {
        // Import pipeline: row count, then sequence order for normal sheets or control prices for
        // SHEET_TYPE 50, then per-cell checks, then addRow; the first non-empty message stops it.
        // dataList index 0 is the header row, data starts at 1, and each map is keyed by column
        // position.
        String message ="";
        message = volidateCount(uuid,dataList);
        if(!"".equals(message)){
            return message;
        }
        Element cfElement = (Element) document.selectSingleNode("//CHA[@UUID='"
                + uuid + "']");
        String type = cfElement.attributeValue("SHEET_TYPE");
        if(!"50".equals(type)){
            message = checkImportSeq(dataList);

        }else{
            message = checkImportControlPrice(uuid, dataList);
        }
        if(!"".equals(message)){
            return message;
        }
        message = checkImpot(dataList,uuid);
        if(!"".equals(message)){
            return message;
        }
        message = addRow(uuid,dataList);
        return message;
    }


    /**
     * Compares adjacent sequence codes from data row 1 on, split at underscores; the first pair
     * that decides the order (k=1) ends the scan, so later pairs are not examined.
     */
    public String checkImportSeq(List<Map<Integer,String>> dataList){
        String message ="";
        int i = 1;
        String one="",two="";
        Boolean checkOrder = true;

        try {
            // Fewer than two data rows are not checked.
            if(dataList.size()>2){
                //循环比较每两行的顺序是否正确
                for ( ;i<dataList.size()-1;i++){
                    int k = 0;
                    one = dataList.get(i).get(0);
                    String[] oneArr = one.split("_");
                    two = dataList.get(i+1).get(0);
                    String[] twoArr = two.split("_");

                    // Only the first code is format-checked on its own; every later code is
                    // checked as the second of its pair.
                    if(i==1){
                        message = checkArr(one,oneArr,i);
                        if(!"".equals(message)){
                            return message;
                        }
                    }

                    message = checkArr(two,twoArr,(i+1));
                    if(!"".equals(message)){
                        return message;
                    }


                    // Next code is shallower, e.g. 1_2_3 then 2: parts are compared left to right;
                    // a larger part means in order, a smaller part marks out of order, and equal
                    // parts throughout, e.g. 1_2 then 1, also mark out of order.
                    if(oneArr.length>twoArr.length){
                        //两行相比：level少的，第一集不同时，必须要大
                        for(int m = 0;m< twoArr.length;m++){
                            if(Integer.valueOf(twoArr[m])>Integer.valueOf(oneArr[m])){
                                k=1;
                                break;
                            }else if(Integer.valueOf(twoArr[m])<Integer.valueOf(oneArr[m])){
                                checkOrder = false;
                                k=1;
                                break;
                            }else if(m==twoArr.length-1){
                                checkOrder = false;
                            }
                        }
                    }else if(oneArr.length==twoArr.length){
                        //序号长度一样的时候，直接比较
                        try {
                            // Same depth: underscores are removed and the digits compared as one
                            // integer, e.g. 1_9 against 2_1 compares 19 with 21 and is in order.
                            if(Integer.valueOf(one.replaceAll("_","")) >= Integer.valueOf(two.replaceAll("_",""))){
                                checkOrder = false;
                                k=1;
                            }
                        }catch (Exception e){
                            // Codes with dots make the integer parse fail, so the comparison falls
                            // back to dot-stripped numbers when the second is longer, or to text
                            // order otherwise.
                            if(two.length()>one.length()){
                                if(Integer.valueOf(one.replaceAll("\\.","")) >= Integer.valueOf(two.replaceAll("\\.",""))){
                                    checkOrder = false;
                                    k=1;
                                }
                            }else{
                                if(one.replaceAll("\\.","").compareTo(two.replaceAll("\\.","")) >=0){
                                    checkOrder = false;
                                    k=1;
                                }

                            }
                        }

                    }else {
                        //都不是儿子，那么就必须是第二个的第一节比第一个的最后一节+1
                        if(!(one+"_1").equals(two)){
                            // A deeper next code must be exactly the first child of the previous
                            // one, e.g. 3 then 3_1; 3 then 3_2 is rejected at once. Messages add 2
                            // to i because dataList index i+1 is the sheet row i+2 when the header
                            // is row 1.
                            message = "第["+(i+2)+"]行序号["+ two + "]位置不正确!";
                            return message;
                        }
                    }

                    if(k==1){
                        break;
                    }
                }

                // checkOrder may have been set false by a pair that did not end the scan, so the
                // reported codes are those of the last pair examined.
                if (!checkOrder){
                    message = "第["+(i+2)+"]行序号位置不正确!\n(序号为[ " + one +"]的行数据应该在序号为[ " + two +"]的行数据后面.)";
                    return message;
                }

            }
        }catch (NumberFormatException e){
            // A non-numeric part during the comparison reports the second code of the current
            // pair.
            LogUtil.error(e);
            message = "第["+(i+2)+"]行序号["+two + "]格式不正确!";
        }
        return message;
    }

    /**
     * Only empty or "0" parts produce a message, e.g. 1__2 or 0_1; i is the dataList index and is
     * shown plus one as the sheet row.
     */
    private String checkArr(String one,String[] oneArr,int i){
        String message = "";
        for ( String arr : oneArr){
            try {
                Integer.valueOf(arr);
            }catch (NumberFormatException e){

            }
            if("".equals(arr)||"0".equals(arr) ){

                message = "第["+(i+1)+"]行序号[" + one + "]格式不正确!";
                break;
            }
        }
        return message ;
    }


    /**
     * 导入时验证行数是否正确
     * 不能增加行的表单校验行数
     * @param uuid
     * @param dataList
     * @return
     */
    public String volidateCount(String uuid,List<Map<Integer,String>> dataList){
        // Only sheets whose CHA has IS_ADD_ROWS other than "1" get a count check: the number of
        // existing ROWs must equal the imported data rows, header excluded. In every branch
        // existHbCol is set for addRow.
        String message = "";
        List<Element> elementRows = document.selectNodes("//SFS/SF[@UUID='" + uuid + "']/ROWS");
        Element cfElement = (Element) document.selectSingleNode("//CHA[@UUID='"
                + uuid + "']");
        Boolean ifAdd = "1".equals(cfElement.attributeValue("IS_ADD_ROWS"));
        if(!ifAdd){
            //如果不能增加行  则校验行数
            existHbCol = false;
            // existHbCol becomes true when the sheet already has a TYPE 1 total row.
            for(int e =0;e<elementRows.get(0).elements().size();e++){
                if("1".equals(((Element)elementRows.get(0).elements().get(e)).attributeValue("TYPE"))){
                    existHbCol = true;
                    break;
                }
            }

            if(!existHbCol){
                if(dataList.size()-1 != elementRows.get(0).elements().size()){
                    message =   "该表单不能新增或删除行信息,请保持原来行数,原行数为: "+(elementRows.get(0).elements().size())+"!";
                    return message;
                }
            }else{
                //有合计项
                if(dataList.size()-1 != elementRows.get(0).elements().size() ){
                    // With a total row the message reports the row count without it, e.g. 5 rows
                    // including the total report 4.
                    message = "该表单不能新增或删除行信息,请保持原来行数,原行数为: " + (elementRows.get(0).elements().size() - 1) +"!";
                    return message;
                }
            }
        }else{
            //可增加行时,合计行仅在无合计列时随表导出(见BidController.exportExcel)
            existHbCol = document.selectSingleNode("//SFS/SF[@UUID='" + uuid + "']/ROWS/ROW[@SEQ_CODE='99999']") != null
                    && document.selectSingleNode("//SFS/SF[@UUID='" + uuid + "']/COLS/COL[@BE_ACCOUNT='1']") == null;
        }
        return message ;
    }

    /**
     * 导入Excel更改表Document
     * @param uuid  表单的UUID
     * @param dataList  导入的data
     * 新增，修改，删除
     */
    public String addRow(String uuid, List<Map<Integer,String>> dataList) throws ClientException {
        // Two import modes: SHEET_TYPE 50 sheets keep their rows and overwrite cell values in
        // place; other sheets have all rows removed and rebuilt from the data, with the old rows
        // put back if a check fails.
        String message = "";
        System.out.println("time0:"+System.currentTimeMillis());
        //获取所有标题列
        List<Element> titleList = document.selectNodes("//SFS/SF[@UUID='" + uuid + "']/COLS/COL");
        List<Element> elementRows = document.selectNodes("//SFS/SF[@UUID='" + uuid + "']/ROWS");
        Element cfElement = (Element) document.selectSingleNode("//CHA[@UUID='"
                + uuid + "']");
        Boolean ifAdd = "1".equals(cfElement.attributeValue("IS_ADD_ROWS"));//是否可以更改行个数
        Boolean isKb = "50".equals(cfElement.attributeValue("SHEET_TYPE"));//是否是勘表
        System.out.println("time1:"+System.currentTimeMillis());
        if(isKb){
            // Sheet row m takes data row m+1; j walks the imported columns, which hold each merge
            // column only once.
            for (int m =0;m<elementRows.get(0).elements().size();m++){
                List<Element> rowList = ((Element) elementRows.get(0).elements().get(m)).elements();

                int j = 0;//被赋值的标签
                //判断有无合并列,存在序号值放后面
                int mergeCount = 0;
                //遍历数据信息，存入到XML中

                for (int n = 0; n < rowList.size(); n++) {

                    // The first merge column of each row is written into that row only; further
                    // merge columns are written, on the first row pass, into every TYPE 0 row, and
                    // j advances in both cases.
                    if("1".equals(titleList.get(n).attributeValue("IS_MERGE"))){
                        if(mergeCount++==0){
                            rowList.get(n).attribute("VALUE").setValue(dataList.get(m+1).get(j));
                            j++;
                        }else {
                            if(m==0){
                                //第一行才赋值
                                List<Element> mergeList = document.selectNodes("//SFS/SF[@UUID='" + uuid + "']/ROWS/ROW[@TYPE='0']/COL[@COL_CODE='"+titleList.get(n).attributeValue("COL_CODE")+"']");
                                for(Element element:mergeList){
                                    element.addAttribute("VALUE",dataList.get(m+1).get(j));//对所有的合并列赋值
                                }
                            }
                            j++;
                        }
                    }else {
                        // Columns with a GS formula are recomputed from the imported row through
                        // importAutoCalculate instead of taking the imported value.
                        if(StringUtils.isEmpty(titleList.get(n).attributeValue("GS"))){
                            rowList.get(n).attribute("VALUE").setValue(dataList.get(m+1).get(j));
                        }else {
                            rowList.get(n).attribute("VALUE").setValue(importAutoCalculate(dataList.get(m+1),titleList,n));
                        }
                        j++;
                    }

                }
            }

        }else {
            //导入不成功时恢复原有的行
            List<Element> oldRows = new ArrayList<>(elementRows.get(0).elements());
            // removeRow detaches every row, keeps the total row in hjElement and returns the
            // first-cell values of IS_BRING rows, which must all reappear in the import.
            List<String> noDeleteSeqs = removeRow(uuid);
            // 遍历行取出数据
            int dataRowCount = dataList.size();
            // When volidateCount set existHbCol, the last data row is the total row and is not
            // imported as data.
            if(existHbCol){
                dataRowCount--;
            }
            // Each data row becomes a TYPE 0 row with SEQ_CODE from column 0 and one COL per title
            // in title order, so data column j feeds title j.
            for (int i = 1; i < dataRowCount; i++) {
                Element newRow = DocumentHelper.createElement("ROW");
                newRow.addAttribute("TYPE","0");
                newRow.addAttribute("IS_BRING","0");
                // A sequence matching a provided row marks the new row IS_BRING 1 and is taken off
                // the pending list, so a repeated sequence is marked only once.
                if(noDeleteSeqs.contains(dataList.get(i).get(0))){
                    newRow.addAttribute("IS_BRING","1");
                    noDeleteSeqs.remove(dataList.get(i).get(0));
                }else if(!ifAdd){
                    //若是不能增加行，所有行必须都是报价
                    message = "序号为["+dataList.get(i).get(0)+"]不是招标提供值,不能新增,请修改成原值再导入!";
                    // setContent puts the saved rows back, undoing the removal before returning.
                    elementRows.get(0).setContent(oldRows);
                    hjElement = null;
                    return message;
                }

                newRow.addAttribute("SEQ_CODE", dataList.get(i).get(0));
                // 初始化添加每一行
                for (int j = 0; j < titleList.size(); j++) {
                    // 添加数据节点
                    Element newCol = DocumentHelper.createElement("COL");
                    newCol.addAttribute("COL_CODE", titleList.get(j).attributeValue("COL_CODE"));
                    if(StringUtils.isEmpty(titleList.get(j).attributeValue("GS"))){
                        newCol.addAttribute("VALUE", dataList.get(i).get(j));
                    } else {
                        newCol.addAttribute("VALUE", importAutoCalculate(dataList.get(i),titleList,j));
                    }
                    newRow.add(newCol);
                }
                elementRows.get(0).add(newRow);
            }
            //招标提供的行未全部导入时不能删除
            if(noDeleteSeqs.size()>0 && hjElement==null ){
                // Missing provided rows are rejected only when the sheet had no total row; with a
                // total row the import goes on.
                message = "序号为["+noDeleteSeqs.get(0)+"]是招标提供值,不能删除,请补全后再导入!";
                elementRows.get(0).setContent(oldRows);
                hjElement = null;
                return message;
            }
            System.out.println("time1.1:"+System.currentTimeMillis());
            // Parent totals are recomputed before the saved total row is appended back at the end.
            updateParentPrice(uuid);
            if(hjElement!=null){//之前保存的合计列添加到生成的新列表后面
                elementRows.get(0).add(hjElement);
                hjElement = null;
            }
        }
        System.out.println("time2:"+System.currentTimeMillis());

        // Rows reach disk only when every check passed.
        xmlWriter();

        message="导入成功";
        System.out.println("time3:"+System.currentTimeMillis());
        return message;
    }


    /**
     * 更新父行中参与合计列的值
     * @param uuid 表单uuid
     * @throws ClientException
     */
    public void updateParentPrice(String uuid) throws ClientException {
        // For each BE_ACCOUNT=1 column, rows with descendants are first set to 0, then each leaf's
        // value is added to every ancestor whose SEQ_CODE plus underscore prefixes the leaf's.
        // E.g. rows 1, 1_1, 1_1_1=2, 1_2=4: 1 and 1_1 are zeroed, 1_1_1 adds 2 to both, 1_2 adds 4
        // to 1, giving 1=6 and 1_1=2.
        ExecTime execTime = new ExecTime();
        execTime.start();
        List<Element> rowList = document.selectNodes("//SFS/SF[@UUID='"+uuid+"']/ROWS/ROW");//所有数据行
        List<Element> titleList = document.selectNodes("//SFS/SF[@UUID='"+uuid+"']/COLS/COL");//所有表头
        List<Integer> accountList = new LinkedList<>();//判断是把参与合计的列找出来
        System.out.println("time2.1:"+System.currentTimeMillis());
        for(int j=0;j<titleList.size();j++){
            if("1".equals(titleList.get(j).attributeValue("BE_ACCOUNT"))){
                accountList.add(j);//存参与合计的列位置
            }
        }
        System.out.println("time2.2:"+System.currentTimeMillis());
        for(int m=0;m<accountList.size();m++){//循环所有参与合计的列
            for(Element row:rowList){//有子行的行先清零，再由末级行合计
                // Cells are addressed by title position, so every row must hold its COLs in title
                // order and already carry VALUE.
                if(ifContainSon(uuid,row.attributeValue("SEQ_CODE"))){
                    ((Element) row.elements().get(accountList.get(m))).attribute("VALUE").setValue("0");
                }
            }
            for(int i=0;i<rowList.size();i++){//循环所有行
                String seq = rowList.get(i).attributeValue("SEQ_CODE");
                List iscontain = document.selectNodes("//SFS/SF[@UUID='" + uuid + "']/ROWS/ROW[@SEQ_CODE ='" + seq + "']");
                if (iscontain.size() == 0) {
                    ((Element) rowList.get(i).elements().get(accountList.get(m))).attribute("VALUE").setValue("0");
                }else if(!ifContainSon(uuid,seq)){//末级行计入它的各级父行
                    for (int j=0;j<rowList.size();j++) {
                        // Only codes containing an underscore can have ancestors; top-level leaves
                        // keep their own value.
                        if(rowList.get(i).attributeValue("SEQ_CODE").lastIndexOf("_")!=-1){//父亲
                            if(rowList.get(i).attributeValue("SEQ_CODE").startsWith(rowList.get(j).attributeValue("SEQ_CODE")+"_")){//判断第j行是不是这一行的父辈
                                Element parentCol = (Element)rowList.get(j).elements().get(accountList.get(m));
                                Element leafCol = (Element)rowList.get(i).elements().get(accountList.get(m));
                                try {
                                    // addDecimalValues treats empty text as 0, so a blank parent
                                    // or leaf does not stop the sum; non-numeric text is reported
                                    // as a formula error.
                                    parentCol.attribute("VALUE").setValue(addDecimalValues(parentCol.attributeValue("VALUE"), leafCol.attributeValue("VALUE")));
                                } catch (NumberFormatException e) {
                                    LogUtil.error(e);
                                    throw new ClientException("公式计算异常");
                                }
                            }
                        }
                    }
                }
            }
        }
        execTime.end();
        System.out.println("更新表单耗时："+execTime);
    }

    /**
     * e.g. "1.50" and "2.5" give "4"; trailing zeros are stripped and no exponent notation is
     * produced.
     */
    private static String addDecimalValues(String first, String second) {
        BigDecimal a = StringUtils.isEmpty(first) ? BigDecimal.ZERO : new BigDecimal(first.trim());
        BigDecimal b = StringUtils.isEmpty(second) ? BigDecimal.ZERO : new BigDecimal(second.trim());
        return a.add(b).stripTrailingZeros().toPlainString();
    }


    /**
     * 是否有儿子们
     * 改：不一定就是儿子，也可能是孙子
     * @param uuid
     * @param seq
     * @return
     */
    public Boolean ifContainSon(String uuid,String seq){
        // Any row whose SEQ_CODE starts with seq plus an underscore counts, grandchildren
        // included; the test is textual, so seq 1 does not match 10_1.
        Boolean result = false ;
        List<Element> rowList = document.selectNodes("//SFS/SF[@UUID='"+uuid+"']/ROWS/ROW");
        for(Element row:rowList){
            if (row.attributeValue("SEQ_CODE").startsWith(seq+"_")){
                result =true;
                break;
            }
        }
        return result ;
    }
    /**
     * 根据公式导入自动计算
     */
    private String importAutoCalculate(Map<Integer, String> map, List<Element> titleList, int j) throws ClientException {
        // Replaces each ${COL_CODE} in the column's GS formula with the imported value at that
        // column's position, converting units when needed, then evaluates with
        // Calculator.conversion; empty inputs count as 0.
        String result = "0";
        String gs = titleList.get(j).attributeValue("GS");
        String unitRe = titleList.get(j).attributeValue("UNIT");
        if(StringUtils.isEmpty(unitRe)){
            unitRe = titleList.get(j).attributeValue("CURRENCY_UNIT");
        }
        for (int i = 0; i < titleList.size(); i++) {
            if (gs.indexOf("${" + titleList.get(i).attributeValue("COL_CODE") + "}")!=-1) {
                String priceTmp = StringUtils.isEmpty(map.get(i))?"0":map.get(i);
                String unitBe = titleList.get(i).attributeValue("UNIT");
                if(StringUtils.isEmpty(unitBe)){
                    unitBe = titleList.get(i).attributeValue("CURRENCY_UNIT");
                }
                // Source in unit 1 and result in unit 0 multiplies by 10000; the reverse divides
                // with 6 decimals, e.g. 1.5 becomes 15000 and 15000 becomes 1.5.
                if("1".equals(unitBe) && "0".equals(unitRe)){
                    priceTmp = new BigDecimal(priceTmp).multiply(new BigDecimal(10000)).stripTrailingZeros().toPlainString();
                }else if ("0".equals(unitBe) && "1".equals(unitRe)) {
                    priceTmp = new BigDecimal(priceTmp).divide(new BigDecimal(10000),6,BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
                }
                gs = gs.replace("${" + titleList.get(i).attributeValue("COL_CODE") + "}",priceTmp);
            }
        }
        try {
            BigDecimal bg = BigDecimal.valueOf(Calculator.conversion(gs));
            // The result is rounded half up to 4 decimals, or 6 when the result column's unit is
            // 1, e.g. 2/3 gives 0.6667 or 0.666667.
            int ys = 4;
            if("1".equals(unitRe)){
                ys = 6;
            }
            result = bg.setScale(ys,BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
        } catch (RuntimeException e) {
            LogUtil.error(e);
            throw new ClientException("公式计算异常");
        }
        return result;
    }

    /**
     * 删除表单的所有数据行
     * @param uuid 表单uuid
     * @return 勾选行的序号值
     */
    public List<String> removeRow(String uuid) throws ClientException {
        // Detaches every ROW of the sheet; the last TYPE 1 row met is kept in hjElement so addRow
        // can append it again, and the list returned holds the first-cell VALUE of each IS_BRING
        // row.
        List<String> strList = new ArrayList<>();
        List<Element> elementTitles = document.selectNodes("//SFS/SF[@UUID='" + uuid + "']/ROWS/ROW");
        for(int i =0;i<elementTitles.size();i++){
            //删除空值这种情况不考虑
            if(elementTitles.get(i)!=null){
                if("1".equals(elementTitles.get(i).attributeValue("TYPE"))){
                    //如果是合计列
                    hjElement = elementTitles.get(i);
                }
                    //取出需要勾选的数据，用于判断
                if("1".equals(elementTitles.get(i).attributeValue("IS_BRING")) && elementTitles.get(i).elements().size()>0){
                    strList.add(((Element)elementTitles.get(i).elements().get(0)).attributeValue("VALUE"));
                }
                elementTitles.get(i).getParent().remove(elementTitles.get(i));
            }

        }
        return strList;
    }


    /***
     * 获取勾选项的值
     * @param uuid
     * @return
     * @throws ClientException
     */
    public List<String> selectNoDeleteSeq( String uuid) throws ClientException {
        // Same IS_BRING collection as removeRow, without removing anything.
        List<String> strList = new ArrayList<>();
        List<Element> elementTitles = document.selectNodes("//SFS/SF[@UUID='" + uuid + "']/ROWS/ROW");
        for(int i =0;i<elementTitles.size();i++){
            //删除空值这种情况不考虑
            if(elementTitles.get(i)!=null) {
                //取出需要勾选的数据，用于判断
                if("1".equals(elementTitles.get(i).attributeValue("IS_BRING")) && elementTitles.get(i).elements().size()>0){
                    strList.add(((Element)elementTitles.get(i).elements().get(0)).attributeValue("VALUE"));
                }
            }

        }
        return strList;
    }

    /**
     * 获取所有序列号值，用于排序计算
     * @param elementTitles 序号列
     * @return
     */
    public TreeSet<String> getSeqSet(List<Element> elementTitles){
        //获取所有的序号值，放于TreeSet（各节按数值排序，"10"在"9"之后）
        TreeSet seqSet = new TreeSet<String>(java.util.Comparator.comparing((String s) -> Pattern.compile("\\d+").matcher(s).replaceAll(m -> String.format("%10s", m.group()))));
        // Each digit run is left-padded with spaces to width 10 before comparing, so 9.2 sorts
        // before 10.1; the set keeps each sequence once.
        for(Element ele : elementTitles){
            seqSet.add(ele.attributeValue("VALUE"));
        }
        return seqSet ;
    }

    /**
     * 增加一行获取生成的序列号值
     * @param uuid
     * @param selectSeq
     * @param ifSon
     * @return
     */
    public String getMaxSequence(String uuid, String selectSeq, Boolean ifSon)throws ClientException {
        // With ifSon, returns one past the last existing child of selectSeq, or selectSeq.1 when
        // it has none; otherwise one past the last code of the same depth. E.g. with 1, 1.1, 1.2,
        // 2: a child of 1 gives 1.3 and a sibling of 1 gives 3.
        if("".equals(selectSeq)){
            throw new ClientException("生成序列号错误");
        }
        //获取所有第一行列信息
        List<Element> elementTitles = document.selectNodes("//SFS/SF[@UUID='" + uuid + "']/ROWS/ROW[@ TYPE='0']/COL[@COL_CODE='itemSeq']");
        String addSeq = "";
        if(elementTitles==null){
            addSeq = "1";
            return addSeq;
        }
        TreeSet<String> seqSet= getSeqSet(elementTitles);
        List<String> allSeqList = new ArrayList(seqSet);

        if(ifSon){
            //生成儿子节点，找真正的大儿子
            Object tempSeqObj = seqSet.higher(selectSeq);
            // When selectSeq is the highest code, its first child .1 is returned.
            if(tempSeqObj==null){
                return selectSeq+".1";
            }
            String nextSeq = (String)tempSeqObj;
            // The next code in order counts as a descendant only if it starts with selectSeq; its
            // depth decides which level counts as children.
            if(nextSeq.startsWith(selectSeq)){
                List seqSonList = new ArrayList();
                int nextSeqSize = nextSeq.split("\\.").length;
                for(String tempSeq:allSeqList){
                    if(tempSeq.startsWith(selectSeq + ".") && tempSeq.split("\\.").length==nextSeqSize){
                        seqSonList.add(tempSeq);
                    }
                }
                //最后一个
                addSeq = getNextSeql((String)seqSonList.get(seqSonList.size()-1));
            }else{
                addSeq =selectSeq+".1";
            }
        }else{
            //生成兄弟行
            List seqSonList = new ArrayList();
            int nextSeqSize = selectSeq.split("\\.").length;
            for(String tempSeq:allSeqList){
                // Sibling mode considers every code of the same depth in the whole sheet, not only
                // codes under the same parent.
                if(!tempSeq.startsWith(selectSeq + ".") && tempSeq.split("\\.").length==nextSeqSize){
                    seqSonList.add(tempSeq);
                }
            }
            //最后一个
            addSeq = getNextSeql((String)seqSonList.get(seqSonList.size()-1));
        }
        return  addSeq;
    }

    /**
     * 获取下一个值
     * @param seq
     * @return
     */
    private String getNextSeql(String seq){
        //找出最后一个值
        String tailValue = seq.substring(seq.lastIndexOf(".")+1);
        //整体强制换成string，避免错误
        String headValue = seq.substring(0, seq.lastIndexOf(".")+1);

        //最后一个值 +1 拼接
        return headValue+(Integer.parseInt(tailValue)+1);
    }

    /**
     * 获取选择行下最大的儿子的序列号，用做新行的序列号的参考值
     * @param uuid
     * @param selectSeq
     * @return
     */
    public String selectMaxSonSeq(String uuid, String selectSeq) {
        // Returns the last non-total row in document order whose SEQ_CODE starts with selectSeq
        // plus a dot, or selectSeq itself when none does; deeper descendants count too, e.g. rows
        // 2.1 and 2.1.1 give 2.1.1.
        List<Element> elementTitles = document.selectNodes("//SFS/SF[@UUID='" + uuid + "']/ROWS/ROW");
        int count = 0;
        String newSeq = selectSeq ;
        for(int i=0;i<elementTitles.size();i++){
            String type = elementTitles.get(i).attributeValue("TYPE");
            if(!"1".equals(type)){
                //不是合计行时
                String seq = elementTitles.get(i).attributeValue("SEQ_CODE");
                if(seq.startsWith(selectSeq + ".")){
                    newSeq = seq;
                }
            }
        }
        return  newSeq;
    }


    /**
     * 新增一行调用的方法
     * @param jsonObject
     * @param rowSeqCode
     * @return
     */
    public  Element getNewRowEle(JSONObject jsonObject,int rowSeqCode) {
        // Builds a detached TYPE 0 ROW with SEQ_CODE from seqCode and one COL per posted column in
        // posted order.
        JSONArray jsonArray = JSON.parseArray(jsonObject.getString("colList"));
        Element newRow = DocumentHelper.createElement("ROW");
        newRow.addAttribute("TYPE", "0");
        newRow.addAttribute("IS_BRING", "0");
        newRow.addAttribute("SEQ_CODE", jsonObject.getString("seqCode"));
        // 初始化添加每一行
        for (int j = 0; j < jsonArray.size(); j++) {
            JSONObject jsono = (JSONObject) jsonArray.get(j);
            // 添加数据节点
            Element newCol = DocumentHelper.createElement("COL");
            newCol.addAttribute("COL_CODE", jsono.getString("COL_CODE"));
            newCol.addAttribute("VALUE", jsono.getString("VALUE"));
            newRow.add(newCol);
        }
        return newRow ;
    }

    /**
     * 判断当前数据是否是插入序列的最后一个
     *
     * @param dataRows  所有的行数据
     * @param i         循环的当前i
     * @param iNext     循环的下一个i
     * @param tempIndex 根据当前的seq生成的seq
     * @return
     */
    public boolean isInsertPosition(List<Element> dataRows, int i, int iNext, String tempIndex) {
        // Compares the first cell VALUE of two rows: true when row i is under tempIndex as a text
        // prefix and row iNext is not, so row i ends that block.
        Element itemSeqEle = (Element) (dataRows.get(i).elements().get(0));
        Element nextItemSeqEle =(Element) (dataRows.get(iNext).elements().get(0));
        String itemSeq = itemSeqEle.attributeValue("VALUE") ;
        String nextItemSeq =  nextItemSeqEle.attributeValue("VALUE") ;
        return itemSeq.startsWith(tempIndex) && !nextItemSeq.startsWith(tempIndex);
    }

    /**
     * 增加一行
     * @param index 当前序列号
     * @param uuid 表单uuid
     * @param jsonStr 数据
     * @param type 类型
     * @throws ClientException 增加行异常
     */
    public String submitFileRow(String index,String uuid,String jsonStr,String type)throws ClientException {
        // Posted values are validated by checkFields first; type "1" inserts a new row, any other
        // type edits the row whose SEQ_CODE equals index. Both paths recompute parent totals but
        // do not save.
        String message = "";
        List<Element> elementRows = document.selectNodes("//SFS/SF[@UUID='" + uuid + "']/ROWS");
        List<Element> dataRows = document.selectNodes("//SFS/SF[@UUID='" + uuid + "']/ROWS/ROW");
        List<Element> titleList = document.selectNodes("//SFS/SF[@UUID='"
                + uuid + "']/COLS/COL");
        JSONObject jsonObject = JSON.parseObject(jsonStr);
        JSONArray jsonArray = JSON.parseArray(jsonObject.getString("colList"));
        /*校验是否继续保存*/
        message = checkFields(titleList, jsonArray, null);
        if("".equals(message)){
            if ("1".equals(type)) {
                //新增元素到表单


                String preSeqCode = getPreSeqCode(index);
                // getPreSeqCode gives the previous sibling, or the parent for a .1 code, and
                // getIndexBySeqCode turns it into a position among itemSeq cells; the new row goes
                // right after that row, e.g. index 2.3 places it after row 2.2.
                int preIndex = getIndexBySeqCode(preSeqCode,uuid);
                //再添加一行
                Element newRow = getNewRowEle(jsonObject,preIndex+1);


                Element root = document.getRootElement();
                Element sdsEle = root.element("SFS");
                List<Element> sfEles = sdsEle.elements("SF");
                for(int m = 0;m<sfEles.size();m++){
                    //定位到要操作的那个表格
                    if(uuid.equals(sfEles.get(m).attributeValue("UUID"))){

                        List<Element> rowEle = sfEles.get(m).element("ROWS").elements("ROW");
                        // The SF's live ROW list is changed, so the position counts every ROW; it
                        // equals the itemSeq position only when each row has an itemSeq cell.
                        rowEle.add(preIndex+1,newRow);
                    }
                }
                message ="添加成功";
            } else {

                /*修改*/
                message = checkControlPrice(uuid,jsonStr);
                if(!"".equals(message)){
                    return message;
                }
                Map<String,String> map = new HashMap<>();
                for (int j = 0; j < jsonArray.size(); j++) {
                    JSONObject jsonm = (JSONObject) jsonArray.get(j);
                    map.put(jsonm.getString("COL_CODE"),jsonm.getString("VALUE"));
                    // A posted merge column updates that column in every TYPE 0 row, since the
                    // merge value is shared by all rows.
                    Element mergeTitle = (Element) document.selectSingleNode("//SFS/SF[@UUID='" + uuid + "']/COLS/COL[@COL_CODE='"+jsonm.getString("COL_CODE")+"' and @IS_MERGE='1' ]");
                    if(mergeTitle != null){
                        //存在合并字段  更改Element
                        List<Element> mergeRowList = document.selectNodes("//SFS/SF[@UUID='" + uuid + "']/ROWS/ROW[@TYPE='0']/COL[@COL_CODE='"+jsonm.getString("COL_CODE")+"']");
                        mergeRowList.forEach(merElement -> {
                            merElement.addAttribute("VALUE",jsonm.getString("VALUE"));
                        });
                    }
                }
                for (int i = 0; i < dataRows.size(); i++) {
                    /*获取那一行的数据信息，并赋值*/
                    if (index.equals(dataRows.get(i).attributeValue("SEQ_CODE"))) {
                        List<Element> colElement = dataRows.get(i).elements();
                        for (int j = 0; j < colElement.size(); j++) {
                            //获取元素

                            if (colElement.get(j).attribute("VALUE") != null) {
                                // Existing VALUEs change only for posted codes; a cell without
                                // VALUE receives whatever the map holds for its code.
                                if(map.get(colElement.get(j).attributeValue("COL_CODE"))!=null){
                                    //修改
                                    colElement.get(j).attribute("VALUE").setValue(map.get(colElement.get(j).attributeValue("COL_CODE")));
                                }
                            } else {
                                //新增
                                colElement.get(j).addAttribute("VALUE",map.get(colElement.get(j).attributeValue("COL_CODE")));
                            }
                        }
                    }
                }
                message="修改成功";
            }
            // Runs after both insert and edit, so ancestors always reflect the changed row.
            updateParentPrice(uuid);
        }
        return message;

    }


    /**
     * 获取上一个序列号
     * @param seqCode
     * @return
     * @throws ClientException
     */
    public String getPreSeqCode(String seqCode) throws ClientException {
        // e.g. 2.3 gives 2.2, 2.1 gives 2, and a code without a dot such as 3 gives 2.
        if(seqCode==null||"".equals(seqCode)){
            throw new ClientException("序列号不能为空");
        }
        String lastNum = seqCode.substring(seqCode.lastIndexOf(".")+1,seqCode.length());
        if("1".equals(lastNum)){
            return seqCode.substring(0,seqCode.lastIndexOf("."));
        }else{
            return seqCode.substring(0,seqCode.lastIndexOf(".")+1)+(Integer.valueOf(lastNum)-1);
        }
    }

    /**
     * 根据序列号获取行号
     * @param seqCode
     * @param uuid
     * @return
     * @throws ClientException
     */
    public int getIndexBySeqCode(String seqCode,String uuid)throws ClientException{
        // Position among the sheet's itemSeq cells in document order; no match throws.
        List<Element> seqList = document.selectNodes("//SFS/SF[@UUID='"+uuid+"']/ROWS/ROW/COL[@COL_CODE='itemSeq']");
        for (int i = 0;i< seqList.size();i++){
            if(seqCode.equals(seqList.get(i).attributeValue("VALUE"))){
                return i;
            }
        }
        throw new ClientException("找不到该序列号.");
    }

    //校验控制价
    private String checkControlPrice(String uuid, String jsonStr) {
        // Applies only to sheets whose SF has TYPE 1 and to the TYPE 0 row with the posted
        // seqCode; for each posted column whose cell has a CONTROL_PRICE, MN and RT values may not
        // exceed it and PT values may not fall below it, e.g. control 100 and value 120 in an MN
        // column fail.
        JSONObject jsonObject = JSON.parseObject(jsonStr);
        String seq = jsonObject.getString("seqCode");
        JSONArray jsonArray = jsonObject.getJSONArray("colList");
        List<Element> colList = document.selectNodes("//SFS/SF[@UUID='" + uuid + "' and @TYPE='1']/ROWS/ROW[@TYPE='0' and @SEQ_CODE='" + seq + "']/COL");
        if(colList.size()<1){
            return "";
        }
        List<Element> titleList = document.selectNodes("//SFS/SF[@UUID='" + uuid + "' and @TYPE='1']/COLS/COL");
        for(int i=0;i<jsonArray.size();i++){
            JSONObject jo = (JSONObject) jsonArray.get(i);
            String col = jo.getString("COL_CODE");
            String val = jo.getString("VALUE");
            for(int j =0;j< colList.size();j++){
                Element colElement = colList.get(j);
                if(col.equals(colElement.attributeValue("COL_CODE"))){
                    if(colElement.attribute("CONTROL_PRICE")!=null && !"".equals(colElement.attributeValue("CONTROL_PRICE"))){
                        Double dif =0d;
                        try{
                            dif = new Double(val) - new Double(colElement.attributeValue("CONTROL_PRICE"));
                        }catch ( NumberFormatException e){
                            LogUtil.error(e);
                            return val+"为非法数字";
                        }
                        // titleList is read at the cell position j, so the row's cells must follow
                        // title order.
                        String colType = titleList.get(j).attributeValue("COL_TYPE");
                        if("MN".equals(colType) || "RT".equals(colType)){
                            if(dif > 0){
                                return "["+titleList.get(j).attributeValue("COL_NAME")+"]的值不能超过控制价["+colElement.attributeValue("CONTROL_PRICE")+"]";
                            }
                        }else if("PT".equals(colType)){
                            if(dif < 0){
                                return "["+titleList.get(j).attributeValue("COL_NAME")+"]的值不能小于控制价["+colElement.attributeValue("CONTROL_PRICE")+"]";
                            }
                        }
                    }
                }
            }

        }
        return "";
    }
    //校验控制价
    private String checkImportControlPrice(String uuid,List<Map<Integer,String>> dataList) {
        // Same rule for imports: sheet row m is compared with data row m+1, and k advances only
        // for non-merge titles so data column k lines up with the k-th non-merge cell.
        List<Element> rowList = document.selectNodes("//SFS/SF[@UUID='" + uuid + "' and @TYPE='1']/ROWS/ROW[@TYPE='0']");
        if(rowList.size()<1){
            return "";
        }
        List<Element> titleList = document.selectNodes("//SFS/SF[@UUID='" + uuid + "' and @TYPE='1']/COLS/COL");
        for(int m=0;m<rowList.size();m++){
            List<Element> colList = rowList.get(m).elements();
            int k=0;//加入合并列跳过处理
            for (int n = 0; n < colList.size(); n++) {
                Element title = titleList.get(n);
                if (!"1".equals(title.attributeValue("IS_MERGE"))) {
                    if(!(colList.get(n).attribute("CONTROL_PRICE")==null || "".equals(colList.get(n).attributeValue("CONTROL_PRICE")))){
                        Double dif =0d;
                        try{
                            dif = new Double(dataList.get(m+1).get(k)) - new Double(colList.get(n).attributeValue("CONTROL_PRICE"));
                        }catch ( NumberFormatException e){
                            LogUtil.error(e);
                            // m+2 is the sheet row when the header counts as row 1.
                            return "第"+(m+2)+"行["+title.attributeValue("COL_NAME")+"]请填写数字!";
                        }
                        String colType = title.attributeValue("COL_TYPE");
                        if("MN".equals(colType) || "RT".equals(colType)){
                            if(dif > 0){
                                return "第"+(m+2)+"行["+title.attributeValue("COL_NAME")+"]的值不能超过控制价["+colList.get(n).attributeValue("CONTROL_PRICE")+"]";
                            }
                        }else if("PT".equals(colType)){
                            if(dif < 0){
                                return "第"+(m+2)+"行["+title.attributeValue("COL_NAME")+"]的值不能小于控制价["+colList.get(n).attributeValue("CONTROL_PRICE")+"]";
                            }
                        }
                    }
                    k++;
                }
            }
        }
        return "";
    }

   
    /**
     * 增加表格行的验证方法
     * @param titleList
     * @param ary
     * @return
     */
    public String checkFields(List<Element> titleList,List<String> ary){
        // Positional variant: ary.get(i) is the value for title i. Hidden columns are skipped, and
        // the first empty required value or format error is returned; every title must carry
        // IS_MUST and COL_TYPE.
        String message = "";
        for(int i=0;i<titleList.size();i++){
            String isMust = titleList.get(i).attribute("IS_MUST").getValue();
            String colType = titleList.get(i).attribute("COL_TYPE").getValue();
            String hiddenFilid = "";
            if(null!=titleList.get(i).attribute("HIDDEN_FIELD")){
                hiddenFilid = titleList.get(i).attribute("HIDDEN_FIELD").getValue();
            }
            if(!"1".equals(hiddenFilid)){
                 // 必填项验证
                 if ("1".equals(isMust) && "".equals(ary.get(i))) {
                    message = "[" + titleList.get(i).attributeValue("COL_NAME") + "]不能为空";
                    return message;
                } else if (!"".equals(ary.get(i))) {
                    if ("MN".equals(colType)) {
                        String unit = titleList.get(i).attributeValue("UNIT");
                        if(StringUtils.isEmpty(unit)){
                            unit = titleList.get(i).attributeValue("CURRENCY_UNIT");
                        }
                        // e.g. MN with UNIT 0 becomes MN0, limited to 15 integer and 2 decimal
                        // digits.
                        colType = colType + unit;
                    }
                    // 格式验证
                    message = isNumericAndMatch(ary.get(i), colType, titleList.get(i).attributeValue("COL_NAME") , titleList.get(i).attributeValue("IS_JOIN"));
                    if (!"".equals(message)) {
                        return message;
                    }
                }
               
            }
        }
        return message;
    }

    /**
     * 表格行修改时的验证方法
     * @param titleList
     * @param array
     * @param controlPrice  合并的表格不校验控制价
     * @return
     */
    public String checkFields(List<Element> titleList,JSONArray array,String controlPrice){
        // Looks values up by COL_CODE in the posted array, skipping hidden and merge columns; when
        // controlPrice is given, IS_JOIN columns are also checked against it after the format
        // check.
        String message = "";
        for(int i=0;i<titleList.size();i++){
            String isMust = titleList.get(i).attribute("IS_MUST").getValue();
            String colType = titleList.get(i).attribute("COL_TYPE").getValue();
            String hiddenFilid = "";
            if(null!=titleList.get(i).attribute("HIDDEN_FIELD")){
                hiddenFilid = titleList.get(i).attribute("HIDDEN_FIELD").getValue();
            }
            // 跳过隐藏列和合并列
            if (!"1".equals(hiddenFilid) && !"1".equals(titleList.get(i).attributeValue("IS_MERGE"))) {
                // 校验当前列数据是否符合格式
                String value = getStrValueforColAtJsonArr(titleList.get(i).attributeValue("COL_CODE"), "VALUE", array);
                // 是否为必填项验证
                if ("1".equals(isMust) && "".equals(value)) {
                    message = "[" + titleList.get(i).attributeValue("COL_NAME") + "]不能为空";
                    return message;
                } else if (!"".equals(value)) {
                    if ("MN".equals(colType)) {
                        String unit = titleList.get(i).attributeValue("UNIT");
                        if(StringUtils.isEmpty(unit)){
                            unit = titleList.get(i).attributeValue("CURRENCY_UNIT");
                        }
                        colType = colType + unit;
                    }
                    // 格式验证
                    message = isNumericAndMatch(value, colType, titleList.get(i).attributeValue("COL_NAME") , titleList.get(i).attributeValue("IS_JOIN"));
                    if (!"".equals(message)) {
                        return message;
                    }
                    // IS_JOIN must exist on the title when controlPrice is given.
                    if(controlPrice!=null && "1".equals(titleList.get(i).attribute("IS_JOIN").getValue())){
                        //控制价
                        message = checkKbControlPrice(titleList.get(i).attributeValue("COL_NAME"),colType,value,controlPrice);
                        if(!"".equals(message)){
                            return message;
                        }
                    }
                }
            }
        }
        return message;
    }

    /**
     * colType has already been widened, so any MN variant matches startsWith; MN and RT may not
     * exceed the control price, PT may not fall below it, other types pass. E.g. PT 95 against 100
     * gives dif -5 and fails.
     */
    public  String checkKbControlPrice(String colName,String colType,String value,String controlPrice){
        Double dif =0d;
        try{
            dif = new Double(value) - new Double(controlPrice);
        }catch ( NumberFormatException e){
            LogUtil.error(e);
            return value+"为非法数字";
        }
        if(colType.startsWith("MN") || "RT".equals(colType)){
            if(dif > 0){
                return "["+colName+"]的值不能超过控制价["+controlPrice+"]";
            }
        }else if("PT".equals(colType)){
            if(dif < 0){
                return "["+colName+"]的值不能小于控制价["+controlPrice+"]";
            }
        }
        return "";
    }
    //通过col获取jsonArr中相对应的值
    public  String getStrValueforColAtJsonArr(String col,String to,JSONArray arr){
        // Returns the named field of the first entry whose COL_CODE matches, or null when the
        // array is null or nothing matches.
        String value = null;
        if(arr!=null){
            for(int i =0;i<arr.size();i++){
                JSONObject jo = (JSONObject) arr.get(i);
                if(col.equals(jo.getString("COL_CODE"))){
                    return jo.getString(to);
                }
            }
        }
     return value;
    }

    /**
     * 按列类型校验值的格式
     *
     * @param s 字符串
     * @return 错误信息，校验通过时为空串
     */
    private String isNumericAndMatch(String s, String colType, String colName,String isJoin) {
        // TE text over 2000 characters fails first; MN0, MN1, RT, PT and NO must parse as a double
        // and then match their pattern. An MN type whose unit did not resolve to 0 or 1, and other
        // types, get no further check.
        if("TE".equals(colType)){
            if(s!=null && s.length()>2000){
                return "["+colName+"]的值["+s+"]格式不正确,请输入长度不超过2000的字符,支持汉字,大小写字母,数字,标点符号";
            }
        }
        String message = "";
        String[] array = {"MN0", "MN1", "RT", "PT", "NO"};
        if (Arrays.asList(array).contains(colType)) {
            try {
                new Double(s);
            } catch (Exception e) {
                message = "[" + colName + "]的值[" + s + "]格式不正确,请输入合法数字";
                return message;
            }
        }
        String regExp = "";
        // Accepts 0, 0 with one or two decimals, or 1 to 15 integer digits without a leading zero,
        // optionally with one or two decimals; e.g. 12.345 and 012 fail.
        if ("MN0".equals(colType) ) {
            // 价格只能精确到分,且不能大于18位
            regExp = "(0|^0\\.\\d{0,1}[0-9]$)|(^[1-9]\\d{0,14}\\.\\d{0,1}[0-9]$)|(^[1-9]\\d{0,14})";
            Pattern p = Pattern.compile(regExp);
            if (p.matcher(s).matches()){
            } else {
                message = "[" + colName + "]的值[" + s + "]格式不正确,请输入小于18位的数字,并且整数位最多15位,小数位最多2位";
            }
        } else if ("MN1".equals(colType)) {
            // 整数位最多10位,小数位最多6位
            regExp = "(0|^0\\.\\d{0,5}[0-9]$)|(^[1-9]\\d{0,9}\\.\\d{0,5}[0-9]$)|(^[1-9]\\d{0,9})";
            Pattern p = Pattern.compile(regExp);
            if (p.matcher(s).matches()){
            } else {
                message = "[" + colName + "]的值[" + s + "]格式不正确,请输入小于17位的数字,并且整数位最多10位,小数位最多6位";
            }
        } else if ("RT".equals(colType)||"PT".equals(colType)) {
            // 百分比只能在0-100.00以内,且整数位不超过三位
            if (("0").equals(isJoin)) {
                // Columns with IS_JOIN "0" are not capped at 100 and allow up to 13 integer and 6
                // decimal digits.
                regExp = "(0|^0\\.\\d{0,5}[0-9]$)|(^[1-9]\\d{0,12}\\.\\d{0,5}[0-9]$)|(^[1-9]\\d{0,12})";
                Pattern p = Pattern.compile(regExp);
                if (p.matcher(s).matches()){
                } else {
                    message = "[" + colName + "]的值[" + s + "]格式不正确,请输入小于20位的数字,并且整数位最多13位,小数位最多6位";
                }
            } else {  // RT/PT  小数位最多2位
                // Otherwise 100, 100.0, 100.00, or 0 to 99 with up to two decimals; e.g. 99.5
                // passes while 100.5 and 05 fail.
                regExp = "(100|100.0|100.00|^([1-9]{1}[0-9]{0,1}|0)(\\.\\d{1,2}){0,1}$)";
                Pattern p = Pattern.compile(regExp);
                if (p.matcher(s).matches()) {

                } else {
                    message = "[" + colName + "]的值[" + s + "]格式不正确,请输入0-100内数字,并且小数位最多2位";
                }
            }
        } else if("NO".equals(colType)){
            // 其余数字类型验证
            regExp ="(0|^0\\.\\d{0,5}[0-9]$)|(^[1-9]\\d{0,12}\\.\\d{0,5}[0-9]$)|(^[1-9]\\d{0,12})";
            Pattern p = Pattern.compile(regExp);
            if (p.matcher(s).matches()){
            } else {
                message = "[" + colName + "]的值[" + s + "]格式不正确,请输入小于20位的数字,并且整数位最多13位,小数位最多6位";
            }
        }
        return message;
    }

    /**
     * Checks each imported cell against its title, walking titles with j and data columns with
     * dataj; the first merge column of each row and GS formula columns only advance dataj and are
     * not validated here.
     */
    public String checkImpot(List<Map<Integer,String>> excelData,String uuid){
        String  message = "";
        Element sf = (Element) document.selectSingleNode("//SFS/SF[@UUID='" + uuid + "']");
        List<Element> titleList = document.selectNodes("//SFS/SF[@UUID='" + uuid + "']/COLS/COL");
        List<Element> rowList = document.selectNodes("//SFS/SF[@UUID='" + uuid + "']/ROWS/ROW");
        //data是从第一行开始读取
        for(int i = 1;i<excelData.size();i++){
            //导入数据中的列位置
            int dataj = 0;
            //判断有无合并列,存在序号值放后面

            int mergeCount = 0;
            for(int j = 0;j<titleList.size();j++){
                String isMerge = titleList.get(j).attribute("IS_MERGE")==null?"0":titleList.get(j).attribute("IS_MERGE").getValue();
                if("1".equals(isMerge) && mergeCount++ ==0){
                //此列存在合并时
                    dataj++;
                } else if(!StringUtils.isEmpty(titleList.get(j).attributeValue("GS"))){
                    dataj++;
                } else{
                    // 判断当前列是否允许编辑
                    String isMust = titleList.get(j).attribute("IS_MUST").getValue();
                    String canEdit = titleList.get(j).attributeValue("CAN_EDIT");
                    String colType = titleList.get(j).attribute("COL_TYPE").getValue();
                    // Read-only columns (CAN_EDIT 0) must keep their exported value: on fixed-row
                    // sheets against sheet row i-1 at the title position, on growable sheets only
                    // for existing IS_BRING TYPE 0 rows, compared with the cell at data position
                    // dataj.
                    if("0".equals(canEdit)){
                        //如果不能增删，原行的值与导入的值应保持一致
                        if("0".equals(sf.attributeValue("IS_ADD_ROWS"))){
                            String dataVal = ((Element)rowList.get(i-1).elements().get(j)).attributeValue("VALUE");
                            if(!excelData.get(i).get(dataj).equals(dataVal) && (!"1".equals(isMerge) || i<=1)){
                                message =    "第"+(i+1)+"行,列名称为["+titleList.get(j).attributeValue("COL_NAME")+"]的值必须保持与导出的时候一致,原来的值为: "+dataVal+",请修改";
                                break;
                            }
                        }else if(j > 0 && i <= rowList.size()){//导入的新行没有原行可比
                            Element e = rowList.get(i-1);
                            //如果导入的报价跟报价的不一致
                            if("0".equals(e.attributeValue("TYPE"))){
                                if("1".equals(e.attributeValue("IS_BRING"))){
                                    if(!excelData.get(i).get(dataj).equals( ((Element)e.elements().get(dataj)).attributeValue("VALUE"))){
                                        message =  "第"+(i+1)+"行,列名称为["+titleList.get(j).attributeValue("COL_NAME")+"]的值必须保持与导出的时候一致,原来的值为: "+((Element)e.elements().get(dataj)).attributeValue("VALUE")+",请修改";
                                        break;
                                    }
                                }
                            }
                            if(!"".equals(message)){
                                break;
                            }
                        }
                    }
                    // OPTIONS must exist on every checked title; its first character is dropped
                    // and the rest split on #, e.g. #A#B gives A and B.
                    String options = titleList.get(j).attribute("OPTIONS").getValue();
                    String selectAry[] = null;
                    if(!"".equals(options)&& null!=options){
                        selectAry = options.substring(1,options.length()).split("#");
                    }
                    // 必填项验证
                    if ("1".equals(isMust) && "".equals(excelData.get(i).get(dataj)) && (i > rowList.size() || !"1".equals(rowList.get(i-1).attributeValue("TYPE")))) {
                            // An empty required cell is allowed only on a row that maps to an
                            // existing total row.
                            message = "第[" + (i+1)+ "]行[" + titleList.get(j).attributeValue("COL_NAME")+ "]不能为空";
                            break;
                    } else if (!"".equals(excelData.get(i).get(dataj))) {
                        // 格式验证
                        if("DD".equals(colType)){
                            // DD columns must match one option exactly; the message lists them
                            // all, e.g. [A][B].
                            if( !Arrays.asList(selectAry).contains(excelData.get(i).get(dataj))){
                                String str = "";
                                for(int k =0;k<selectAry.length;k++){
                                    str += "["+selectAry[k]+"]";
                                }
                                message = "第[" + (i+1) +"]行["+titleList.get(j).attributeValue("COL_NAME")+"]的值[" + excelData.get(i).get(dataj) + "]格式不正确!(正确的值为:"+str+"中的一个值)";
                                break;
                            }
                        }else{
                            if ("MN".equals(colType)) {
                                String unit = titleList.get(j).attributeValue("UNIT");
                                if (StringUtils.isEmpty(unit)) {
                                    unit = titleList.get(j).attributeValue("CURRENCY_UNIT");
                                }
                                colType = colType + unit;
                            }
                            message = isNumericAndMatch(excelData.get(i).get(dataj), colType, titleList.get(j).attributeValue("COL_NAME") , titleList.get(j).attributeValue("IS_JOIN"));

                            if (!"".equals(message)) {
                                // The row number is put in front of isNumericAndMatch's message.
                                message = "第["+(i+1)+"]行"+message;
                                break;
                            }
                        }
                    }

                    dataj++;
                }

            }
            if(!"".equals(message)){
                return message;
            }
        }
        return message ;
    }

    /**
     * 获取BID对象
     * @return BID对象
     */
    public BidModel getBidModel() {
        return bidModel;
    }

    /**
     * 根据ID获取PDF页数
     */
    public String getPdfPages(String pdfUuid) throws ClientException {
        // 获取主PDF文件节点对象
        Element element = (Element) document.selectSingleNode("//MAIN_PDF[@UUID='" + pdfUuid + "']");
        // Returns null while the MAIN_PDF has no PAGE_NUMBER; the MAIN_PDF itself must exist.
        return element.attributeValue("PAGE_NUMBER");
    }

    /**
     * 根据ID保存PDF页数
     */
    public void savePdfPages(String pdfUuid,int pdfPages) throws ClientException {
        // 获取主PDF文件节点对象
        Element element = (Element) document.selectSingleNode("//MAIN_PDF[@UUID='" + pdfUuid + "']");
        // Creates or overwrites PAGE_NUMBER, then saves.
        if(element.attribute("PAGE_NUMBER")==null){
            element.addAttribute("PAGE_NUMBER", String.valueOf(pdfPages));
        }else{
            element.attribute("PAGE_NUMBER").setValue(String.valueOf(pdfPages));
        }
        xmlWriter();
    }

    /**
     * 标记文件为消费的，存储了启动历史
     */
    public static void createHistoryXml(String tenderType,String filePath,String outPath) throws ClientException {
        // Appends one HISTORY_DATA entry to the history file at filePath, starting a
        // HISTORY_DATA_LIST document when the file is absent; PASS_KEY is a random UUID and
        // FTP_FILE_ID stays empty until updateHistoryFile sets it. Works on a local Document, not
        // the shared one.
        Element root = null;
        //定义解析文件
        Document document = null;
        //定义写出的流
        XMLWriter writer = null;
        try {
            if(new File(filePath).exists()){
                // 创建SAXReader的对象reader
                SAXReader saxReader = new SAXReader();
                // 通过saxReader对象的read方法加载xml文件,生成dom4j.document对象
                document = saxReader.read(new File(filePath));
                // 通过document对象获取根节点
                root = document.getRootElement();
            }else{
                // 添加<HISTORY_DATA_LIST>根节点
                document = DocumentHelper.createDocument();
                root = document.addElement("HISTORY_DATA_LIST");
            }

            // 添加子节点
            Element historyData = root.addElement("HISTORY_DATA");
            // 为节点赋值
            historyData.addAttribute("PASS_KEY", UUID.randomUUID().toString());
            historyData.addAttribute("FILE_TYPE", tenderType);
            historyData.addAttribute("FILE_PATH", outPath);
            historyData.addAttribute("FILE_NAME", new File(outPath).getName());
            Date currentTime = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateStr = formatter.format(currentTime);
            historyData.addAttribute("CREATE_TIME", dateStr);
            historyData.addAttribute("FTP_FILE_ID", "");

            if(!new File(filePath).exists()){
                new File(filePath).createNewFile();
            }
            // 输出到xml格式的文档
            writer = new XMLWriter(new FileOutputStream(new File(filePath)), OutputFormat.createPrettyPrint());
            writer.setEscapeText(false);
            // 写入数据
            writer.write(document);
        }catch (Exception e){
            // Any failure, parsing included, is logged and rethrown as ClientException with its
            // message.
            LogUtil.error(e);
            throw new ClientException(e.getMessage());
        }finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    LogUtil.error(e);
                    throw new ClientException(e.getMessage());
                }
            }
        }
    }
    /**
     * 查询表签的备注信息
     * @param uuid uuid
     * @return 备注信息
     */
    public String getFormRemark(String uuid){
        // 获取数据列表
        List<Element> elementList = document.selectNodes("//SFS/SF[@UUID='" + uuid + "']/DATA");
        // Takes REMARK from the first COL of the sheet's first DATA element and turns &lt; and
        // &gt; back into angle brackets; DATA, COL and REMARK must all exist.
        return elementList.get(0).element("COL").attribute("REMARK").getValue()
                .replaceAll("&lt;","<").replaceAll("&gt;",">");
    }
    /**
     * 查询评标条款的关联信息
     * @param tenderDataType
     * @return
     */
    public String getClauseStatus(String tenderDataType){
        // Returns 不需要关联 when the package's isRelateEva is "2"; otherwise a no-items text that
        // depends on tenderDataType "5", replaced by the completion state when evaluation items
        // and EVA_ITEM_LIST exist.
        String message = "";
        if("2".equals(getPackageMap().get("isRelateEva"))){
            message = "不需要关联";
        }else {
            if("5".equals(tenderDataType)){
                message = "没有资格审查条款,不需要关联";
            }else {
                message = "没有评标条款,不需要关联";
            }
            List<Element> evaItemList = document.selectNodes("//EVA_ITEM_LIST/EVA_ITEM");
            Element element = (Element) document.selectSingleNode("//EVA_ITEM_LIST");
            if(evaItemList.size()>0 && element!=null)
            {
                message = "1".equals(element.attributeValue("IS_COMPLETE"))?"已确认完成":"未确认完成";
            }
        }
        return message;
    }

    /**
     * 获取表单所有列的colCode编码
     * @param uuId sf的编码
     * @return 所有列的colCode属性
     */
    public List<String> getColCodeList(String uuId){
        // Visible column codes for the sheet, in header order or in per-cell order for multi-level
        // headers; on A-type CHA nodes with FORM_TYPE B every merge column is left out. The CHA
        // with this UUID must exist.
        List<String> colCodeList = new ArrayList<>();
        List<Element> list = new ArrayList<>();
        if(getMaxHeadLevelNum(uuId)>0){
            list = getColsByRows(uuId);
        }else{
            // The double slash also finds COLS nested deeper inside the SF.
            list = document.selectNodes("//SFS/SF[@UUID='" + uuId + "']" + "//COLS/COL");
        }
        Element cfElement = (Element) document.selectSingleNode("//CHA[@UUID='"+ uuId + "']");
        // A one-element array lets the lambda change the count.
        int[] merCount={0};
        list.forEach(element ->{
            if("1".equals(element.attributeValue("IS_MERGE")) && "A".equals(cfElement.attributeValue("NODE_TYPE")) && "B".equals(cfElement.attributeValue("FORM_TYPE"))){
                //计算行中的合并列，不取第一次出现的
                merCount[0]++;
            }else {
                if (!"1".equals(element.attributeValue("HIDDEN_FIELD"))) {
                    colCodeList.add(element.attributeValue("COL_CODE"));
                }
            }
        } );
        return colCodeList ;
    }

    /**
     * @param codes 报价条件
     * @param titleCol 报价的列
     * 取货币单位的金额
     * @return
     * @throws ClientException
     */

    public String findHjPrices(String codes,String titleCol) throws ClientException {
        // Strips ${ and } from a formula of SHEET_UUID.COL_CODE references, replaces each with its
        // COMMONFIELD VALUE converted to the title's unit, and evaluates it with
        // Calculator.conversion. If the title column names a CURRENCY that no COMMONFIELD
        // selected, the result is "0".
        String result = "0" ;
        codes = codes.replaceAll("\\$\\{", "").replaceAll("}", "");
        Element elementTitle =(Element)document.selectSingleNode("//SFS/SF[@TYPE='1']/COLS/COL[@COL_CODE='"+titleCol+"']");

        String unitKb = elementTitle.attributeValue("UNIT");
        if(StringUtils.isEmpty(unitKb)){
            unitKb = elementTitle.attributeValue("CURRENCY_UNIT");
        }
        String  currency = elementTitle.attributeValue("CURRENCY");
        // Path relative to the document node, so the root must be TENDER_DATA; no entries give
        // "0".
        List<Element> elList = document.selectNodes("TENDER_DATA/COMMONFIELDS/COMMONFIELD");
        if (elList.size() == 0) {
            return "0";
        }
        Boolean amountDw = false; //是否是取分组的项目单位
        if(currency!=null&& !"".equals(currency)){
            amountDw = true;//取人民币或选择的币种的成本项
        }
            for (int i = 0; i < elList.size(); i++) {
                if(amountDw && currency.equals(elList.get(i).attributeValue("SELECT_CHOICE_FOREIGN_CURRENCY"))){
                    //取人民币或选择的币种的成本项
                    amountDw = false;
                }
                // Each COMMONFIELD must point to an existing title COL, whose unit decides the
                // conversion.
                Element fxElement = (Element) document.selectSingleNode("//SFS/SF[@UUID='" + elList.get(i).attributeValue("SHEET_UUID") + "']/COLS/COL[@COL_CODE='" + elList.get(i).attributeValue("COL_CODE") + "'] ");
                String unitFx = fxElement.attributeValue("UNIT");
                if(StringUtils.isEmpty(unitFx)){
                    unitFx = fxElement.attributeValue("CURRENCY_UNIT");
                }
                String priceTmp = elList.get(i).attributeValue("VALUE");
                priceTmp = (priceTmp != null && !"".equals(priceTmp)) ? priceTmp : "0";
                //判断万元值
                if ("1".equals(unitFx) && "0".equals(unitKb)) {
                    priceTmp = new BigDecimal(priceTmp).multiply(new BigDecimal(10000)).stripTrailingZeros().toPlainString();
                } else if ("0".equals(unitFx) && "1".equals(unitKb)) {
                    priceTmp = new BigDecimal(priceTmp).divide(new BigDecimal(10000), 6, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
                }

                // References are replaced in COMMONFIELD order, e.g. s1.total with VALUE 5 turns
                // s1.total*2 into 5*2.
                codes = codes.replaceAll(elList.get(i).attributeValue("SHEET_UUID")+"."+elList.get(i).attributeValue("COL_CODE"), priceTmp);
            }
        if(amountDw){
            return result;
        }else{
            try {
                result = BigDecimal.valueOf(Calculator.conversion(codes)).stripTrailingZeros().toPlainString();
            } catch (RuntimeException e) {
                LogUtil.error(e);
                throw new ClientException("公式计算异常");
            }
        }
        return result ;
    }

      /**
       * @param codes 报价条件
       * @param titleCol 报价的列
       * 取货币单位的金额
       * @return
       */
    public String findHjPrice(String codes,String titleCol){
        // Single-reference variant: splits the stripped code at dots into sheet and column, finds
        // the COMMONFIELD, restricted to the title's CURRENCY unless it is empty, and returns its
        // VALUE converted to the title's unit. A code without a dot, or a missing or empty entry,
        // gives "0".
        String result = "0" ;
        codes = codes.replaceAll("\\$\\{", "").replaceAll("}", "");
        String[] code = codes.split("\\.");
        if(code.length>1){
            Element elementTitle =(Element)document.selectSingleNode("//SFS/SF[@TYPE='1']/COLS/COL[@COL_CODE='"+titleCol+"']");

            String elementStr ="TENDER_DATA/COMMONFIELDS/COMMONFIELD[@SHEET_UUID='"+code[0]+"' and @COL_CODE='"+code[1]+"'";
            if("".equals(elementTitle.attributeValue("CURRENCY"))){//本币
                elementStr += "]";
            }else {//其他外币
                elementStr += " and @SELECT_CHOICE_FOREIGN_CURRENCY='" + elementTitle.attributeValue("CURRENCY") + "']";
            }
            Element element =(Element) document.selectSingleNode(elementStr);

            if(element!=null && element.attributeValue("VALUE")!=null && !"".equals(element.attributeValue("VALUE"))){
                result = element.attributeValue("VALUE");
                    Element fxElement = (Element)document.selectSingleNode("//SFS/SF[@UUID='"+code[0]+"']/COLS/COL[@COL_CODE='"+code[1]+"'] ");
                        String unitFx = fxElement.attributeValue("UNIT");
                        if(StringUtils.isEmpty(unitFx)){
                            unitFx = fxElement.attributeValue("CURRENCY_UNIT");
                        }
                        String unitKb = elementTitle.attributeValue("UNIT");
                        if(StringUtils.isEmpty(unitKb)){
                            unitKb = elementTitle.attributeValue("CURRENCY_UNIT");
                        }
                        // e.g. VALUE 2 in unit 1 read into a unit-0 title becomes 20000; the
                        // reverse divides with 6 decimals.
                        if( "1".equals(unitFx)&&"0".equals(unitKb)){
                            result = new BigDecimal(result).multiply(new BigDecimal(10000)).stripTrailingZeros().toPlainString();
                        }else if ("0".equals(unitFx) &&"1".equals(unitKb)){
                            result = new BigDecimal(result).divide(new BigDecimal(10000),6,BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
                        }
            }
        }
        return result ;
    }


    /**
     * 报价创建废标项工具方法
     * @param uuid
     * @param col
     * @param value
     * @throws ClientException
     * 将值写入表单所有行中该列
     */
    public void saveHbCol(String uuid,String col,String value) throws ClientException {
        // Sets VALUE of every cell with the given COL_CODE in all rows, total rows included, then
        // saves; those cells must already carry VALUE.
        List<Element> dataRows = document.selectNodes("//SFS/SF[@UUID='" + uuid + "']/ROWS/ROW");
        //每行
        dataRows.forEach(element -> {
            //每列
            List<Element> colList = element.elements();
            colList.forEach(colElement -> {
                if(col.equals(colElement.attributeValue("COL_CODE"))){
                    colElement.attribute("VALUE").setValue(value);
                }
            });
        });
        xmlWriter();
    }
    /**
     * 判断是否存在控制价
     */
    public String isControlPrice(String uuid){
        // "1" as soon as any cell of the sheet has a non-empty CONTROL_PRICE, otherwise "0".
        List<Element> dataRows = document.selectNodes("//SFS/SF[@UUID='" + uuid + "']/ROWS/ROW");
        for(int i = 0;i<dataRows.size();i++){
            for(int j=0;j<dataRows.get(i).elements().size();j++){
                Element e = (Element) dataRows.get(i).elements().get(j);
                if(e.attribute("CONTROL_PRICE")!=null){
                    if(e.attributeValue("CONTROL_PRICE")!=null&&!"".equals(e.attributeValue("CONTROL_PRICE"))) {
                        return "1";
                    }
                }
            }
        }
        return "0";
    }
    /**
     * Row 0 holds the names of columns whose BUSINESS_PROPERTY is 1 or 2; each later list holds,
     * per TYPE 0 row in cell order, those columns' CONTROL_PRICE, or VALUE when no control price
     * is set.
     */
    public List<List<String>> findControlPriceList(String uuid){
        List<List<String>> twolist = new ArrayList<>();
        twolist.add(new ArrayList<>());
        List<String> colStrList = new ArrayList<String>();
        List<Element> dataRows = document.selectNodes("//SFS/SF[@UUID='" + uuid + "']/ROWS/ROW");
        List<Element> titleList = document.selectNodes("//SFS/SF[@UUID='" + uuid + "']/COLS/COL");
        for(int i=0;i<titleList.size();i++) {
            if("1".equals(titleList.get(i).attributeValue("BUSINESS_PROPERTY")) || "2".equals(titleList.get(i).attributeValue("BUSINESS_PROPERTY"))){
                colStrList.add(titleList.get(i).attributeValue("COL_CODE"));
                twolist.get(0).add(titleList.get(i).attributeValue("COL_NAME"));
            }
        }
        for(int j =0;j<dataRows.size();j++){
            if("0".equals(dataRows.get(j).attributeValue("TYPE"))){
                List<Element> colList = dataRows.get(j).elements();
                List<String> list = new ArrayList<>();
                for(int m =0;m<colList.size();m++) {
                    Element col = colList.get(m);
                    if(colStrList.contains(col.attributeValue("COL_CODE"))){
                        if(col.attribute("CONTROL_PRICE")!=null && !"".equals(col.attributeValue("CONTROL_PRICE"))){
                            list.add(col.attributeValue("CONTROL_PRICE"));
                        }else {
                            //无控制价时取值
                            list.add(col.attributeValue("VALUE"));
                        }
                    }
                }
                twolist.add(list);
            }
        }
        return twolist ;

    }


    /**
     * 获取标段名
     * @return 标段名
     */
    public String getTitle() {
        // e.g. code A01 and name X give "A01 X"; a missing attribute prints as null.
        Element element = document.getRootElement();
        return element.attributeValue("PACKAGE_CODE") + " " + element.attributeValue("PACKAGE_NAME");
    }
    /**
     * 获取标段信息
     * @return 标段信息
     */
    public Map<String,String> getPackageMap() {
        Element element = document.getRootElement();
        Map<String,String> map = new HashMap<>();
        map.put("packageCode",element.attributeValue("PACKAGE_CODE"));
        map.put("packageName",element.attributeValue("PACKAGE_NAME"));
        map.put("bidName",element.attributeValue("PROJECT_NAME"));
        map.put("title",map.get("packageCode") + " " + map.get("packageName"));
        map.put("isRelateEva",element.attributeValue("IS_RELATE_EVA"));
        return map;
    }

    /**
     * 获取币别的选择值
     * @param uuid sheetUuid
     * @return 值
     */
    public List<List<String>> getBzSelect(String uuid){
        // FOREIGN_CURRENCY is read as comma-separated pairs split at a colon, e.g. "A:x,B:y" gives
        // [[A,x],[B,y]]; every pair needs a colon.
        List<List<String>> lists = new ArrayList<>();
        Element sfElement = (Element)document.selectSingleNode("//SFS/SF[@UUID='"+uuid+"']");
        String fc = sfElement.attributeValue("FOREIGN_CURRENCY");
        if (fc != null && !"".equals(fc)){
            String []arr = fc.split(",");
            for (String s : arr){
                List<String> list = new ArrayList<>();
                String []ar = s.split(":");
                list.add(ar[0]);
                list.add(ar[1]);
                lists.add(list)  ;
            }
        }
        return lists ;
    }
    /**
     * @param uuId sheetuuid
     * @return 值
     */
    public String getSelectBz(String uuId){
        // Uses the first COMMONFIELD bound to the sheet; null when there is none or it has no
        // selection.
        String result = null;
        List<Element> elementList = document.selectNodes("TENDER_DATA/COMMONFIELDS/COMMONFIELD[@SHEET_UUID='"+uuId+"']");
        if(elementList.size()>0 && elementList.get(0).attribute("SELECT_CHOICE_FOREIGN_CURRENCY")!=null){
            result = elementList.get(0).attributeValue("SELECT_CHOICE_FOREIGN_CURRENCY");
        }
        return result ;
    }
    /**
     * 获取是否是勾选的右键操作
     * @param uuid sheetuuid
     * @return 值
     */
    public String getIsBringForSeq(String uuid,String seq){
        // The row with this SEQ_CODE must exist.
        Element element = (Element)document.selectSingleNode("//SFS/SF[@UUID='"+uuid+"']/ROWS/ROW[@SEQ_CODE='"+seq+"']");
        return element.attributeValue("IS_BRING");
    }

    /**
     * 删除行前判断：行已删过，或本行、子行中有招标提供的行（IS_BRING为1）时不能删除
     * @param index 行序号SEQ_CODE
     * @param uuid 表单uuid
     * @return "0"可以删除，"1"不能删除
     */
    public String ifDelete(String index,String uuid){
        Element element = (Element)document.selectSingleNode("//SFS/SF[@UUID='"+uuid+"']/ROWS/ROW[@SEQ_CODE='"+index+"']");
        if(element == null){
            return "1";
        }
        List<Element> rowList = document.selectNodes("//SFS/SF[@UUID='"+uuid+"']/ROWS/ROW");
        for(Element row:rowList){
            // isRowOrSon covers the row and descendants coded with a dot or underscore, e.g. index
            // 2 covers 2, 2.1 and 2_3 but not 20.
            if(isRowOrSon(row.attributeValue("SEQ_CODE"),index) && "1".equals(row.attributeValue("IS_BRING"))){
                return "1";
            }
        }
        return "0";
    }

    /**
     * 删除一行及其子行，并更新父行的合计值（由调用方写回xml）
     * @param index 行序号SEQ_CODE
     * @param uuid 表单uuid
     * @return 删除成功时为"删除成功"
     * @throws ClientException
     */
    public String deleteFileRow(String index,String uuid) throws ClientException {
        Element element = (Element)document.selectSingleNode("//SFS/SF[@UUID='"+uuid+"']/ROWS/ROW[@SEQ_CODE='"+index+"']");
        if(element == null){
            return "序号为["+index+"]的行不存在或已删除";
        }
        if(!"0".equals(ifDelete(index,uuid))){
            return "序号为["+index+"]是招标提供值,不能删除";
        }
        List<Element> rowList = document.selectNodes("//SFS/SF[@UUID='"+uuid+"']/ROWS/ROW");
        for(Element row:rowList){
            // Rows are removed from a list fetched before the loop, so removing one does not skip
            // the next.
            if(isRowOrSon(row.attributeValue("SEQ_CODE"),index)){
                row.getParent().remove(row);
            }
        }
        // Ancestors are recomputed from the remaining leaves.
        updateParentPrice(uuid);
        return "删除成功";
    }

    /**
     * 是否是该行或其子孙行（序号以 index. 或 index_ 开头）
     */
    private boolean isRowOrSon(String seq,String index){
        return seq != null && (seq.equals(index) || seq.startsWith(index+".") || seq.startsWith(index+"_"));
    }

    /**
     * 验证列名是否重复
     * @param uuid
     * @return
     */
    public Boolean checkRepeatColnum(String uuid){
        // Compares COL_CODEs pairwise, up to n(n-1)/2 comparisons for n titles; the first
        // duplicate shows an alert naming the sheet and column and returns true.
        List<Element> titleList = document.selectNodes("//SFS/SF[@UUID='" + uuid + "']/COLS/COL");
        if(titleList.size()>1){
            for(int i=0;i<titleList.size()-1;i++){
                for( int j = i+1;j<titleList.size();j++){
                    if(titleList.get(i).attributeValue("COL_CODE").equals(titleList.get(j).attributeValue("COL_CODE"))){
                        Element element  = (Element)document.selectSingleNode("//SFS/SF[@UUID='" + uuid + "']");
                        AlertUtil.alert("表单["+element.attributeValue("NAME")+"]的列名["+titleList.get(i).attributeValue("COL_NAME")+"]重复,请联系项目经理.");
                        return true;
                    }
                }
            }
            return false;
        }
        return false ;
    }


    /**
     * @description 生成dataTr相关结构的html片段
     * @   return   html片段
     **/
    private StringBuilder generateDataTrHtml(String type, String isBring, String bgcDiv, String theadId, String tbodyId, String seq, List<Element> titleList, int merCount, List<Element> rowColsList, List<String> mergeColList,
                                             Double sumWidth, int localTableWid, int dataSize,List<Integer> hidList, int m) {
        // Renders one tbody row: a non-null TYPE other than "0" becomes an hjCol row printing
        // every cell raw, while other rows print visible non-merge cells inside width-sized divs,
        // IS_BRING rows coloured and given trEditData.
        StringBuilder dataTrHtml=new StringBuilder();//每行的HTML样式
        String colValue;//每列的value值
        Element element = null;
        //判断是否是合计行
        if(!"0".equals(type)&&type!=null){
            //如果不是0的正常数据，但是只要有值，就是合计行，考虑到以后会不同的合计行
            dataTrHtml.append("<tr for='notSelected' class='hjCol'>");
            for(int n =0;n<rowColsList.size();n++){
                colValue="";
                element = rowColsList.get(n);
                if(element.attributeValue("VALUE")!=null){
                    colValue = element.attributeValue("VALUE");
                }
                dataTrHtml.append("<td>"+colValue+"</td>");

            }

            dataTrHtml.append("</tr>");
        }else{
            //正常
            if("1".equals(isBring)){
                //如果是勾选项
                bgcDiv = "color: #316AC5";
                dataTrHtml.append("<tr seq='"+seq+"' isBring='"+isBring+"' class='trEditData' theadId='"+theadId +"' tbodyId='"+tbodyId+"' >");
            }else{
                dataTrHtml.append("<tr seq='"+seq+"' isBring='"+isBring+"' theadId='"+theadId +"' tbodyId='"+tbodyId+"' >");
            }
            merCount= 0;//每次重新赋值，是一个内循环，需要在外层设置为0
            for (int n =0; n < rowColsList.size(); n++) {//在做表格数据的生成
                if(!hidList.contains(n)){
                    if("1".equals(titleList.get(n).attributeValue("IS_MERGE"))){//是一个循环体
                        merCount++;
                    }else{
                        colValue ="";//这个要再每次结束
                        //判断这个值要不要编辑

                        element = rowColsList.get(n);
                        if(element.attributeValue("VALUE")!=null){
                            colValue = element.attributeValue("VALUE");
                        }

                        //每次要在放上
                        Double divWid = new Double(titleList.get(n).attributeValue("CELL_WIDTH"));
                        // When the columns are narrower overall than the container they are
                        // stretched: e.g. CELL_WIDTH 100, sum 400 and container 800 give
                        // 100*800/400-30 = 170; any result under 100 is raised to 100.
                        if(sumWidth< localTableWid){
                            divWid = (divWid* localTableWid/sumWidth)-30;/*TODO  算百分比*/
                        }
                        divWid = divWid>100?divWid:100;//设置表格的最小的长度



                        //是否合并
                        if("1".equals(titleList.get(n).attributeValue("IS_MERGE"))) {
                            if(m==0){
                                dataTrHtml.append("<td rowspan = '"+dataSize+"' class = 'ismerge'>" +
                                        "<div class='ltdDiv' style='width:"+divWid+"px;"+bgcDiv+"'>"+colValue+"</div></td>");
                            }
                        }else if("1".equals(titleList.get(n).attributeValue("IS_JOIN")) && "1".equals(titleList.get(n).attributeValue("IS_MUST"))){
                            // Cells that are both IS_JOIN and IS_MUST also carry a hidden input
                            // marked col='ltdInput' holding the same value.
                            dataTrHtml.append("<td><div class='ltdDiv' style='width:"+divWid+"px;"+bgcDiv+"'>"+colValue+"<input type='hidden' col='ltdInput' value='"+colValue +"'/></div></td>");
                        }else{
                            dataTrHtml.append("<td><div class='ltdDiv' style='width:"+divWid+"px;"+bgcDiv+"'>"+colValue+"</div></td>");
                        }


                    }
                }
            }
            dataTrHtml.append("</tr>");
        }

        return dataTrHtml;
    }


    /**
     * 获取保单列的值
     * @param uuid sheet
     * @param theadId 序号
     * @param tbodyId 序号
     * @return 列
     * 拼Table的title和table值HTML
     */
    public Map<String,String> appendData(String uuid, String theadId, String tbodyId, int localTableWid) throws Exception {
        // Builds HTML parts for one sheet: colHtml with a col per visible non-merge title,
        // titleTrHtml from initTitleTrHtml, dataTrHtml from generateDataTrHtml per row, and hbHtml
        // with one text input per merge column.
        Map<String,String> map = new HashMap<>();

        String colHtml = "";//每个table拥有的colgroup
        String titleTrHtml = "";//每个table拥有的第一行TitleTrHtml
        StringBuilder dataTrsHtml = new StringBuilder("");//每个table除去第一行titleTrHtml以外剩下的所有的html
        String hbHtml = "";//每个table拥有的第一行的TitleHtml
        String colValue ="";//每列的value值
        Element element=null;

        int maxHeadLevel = getMaxHeadLevelNum(uuid);
        List<Element> titleList = document.selectNodes("//SFS/SF[@UUID='"+uuid+"']/COLS/COL");
        List<Element> rowsList = document.selectNodes("//SFS/SF[@UUID='"+uuid+"']/ROWS/ROW");
        Double sumWidth = 0.0 ;
        Double localWidth =0.0;


        //判断有几个合并项
        List<Integer> hidList = new ArrayList<Integer>();//隐藏列数
        int merCount = 0;//是否有两个及以上的合并

        for(int i = 0;i<titleList.size();i++){
            element = titleList.get(i);
            if("1".equals(element.attributeValue("HIDDEN_FIELD"))){
                hidList.add(i);
            }else if("1".equals(element.attributeValue("IS_MERGE"))){
                colValue ="";
                if(merCount>0){
                    hbHtml = hbHtml+  "<br><br>";
                }
                hbHtml = hbHtml+ "<span>"+element.attributeValue("COL_NAME")+"</span>";
                if("1".equals(element.attributeValue("IS_MUST"))){
                    hbHtml = hbHtml+ "<font color='red'>&nbsp;*&nbsp;</font>";
                }
                // A merge value comes from the first row's cell at the same title position,
                // falling back to TEM_VALUE when VALUE is empty; the sheet must have a row.
                Element hbElement=(Element) rowsList.get(0).elements().get(i);

                //获取合并列第一行的值
                if(!"".equals(hbElement.attributeValue("VALUE"))){
                    colValue = hbElement.attributeValue("VALUE");
                }
                //如果原来文件为空，则取TEM_VALUE
                else if( hbElement.attribute("TEM_VALUE") !=null && !"".equals(hbElement.attributeValue("TEM_VALUE"))){
                    colValue = hbElement.attributeValue("TEM_VALUE");
                }

                /*第一列为空时取证书颁发名称*/
                if(i==0 && StringUtils.isBlank(colValue)){
                    ICAService caService =null;
                    try {
                        // A CA session is opened only for this case and released in finally; any
                        // CA failure is logged and leaves the value empty.
                        caService =CAUtil.initCAService(false,"");
                        caService.getSignCert();
                        colValue=caService.getSignCertIssuedName();
                        if(colValue==null){
                            colValue ="";
                        }
                    } catch (Exception e) {
                        LogUtil.error(e);
                    }finally {
                        if(caService != null ){
                            caService.releaseSession();
                        }
                    }
                }


                if("0".equals(element.attributeValue("CAN_EDIT"))){
                    hbHtml = hbHtml+  "<input type='text' readOnly='true' style='background:#EDEDED' name='hbTd' col='"+element.attributeValue("COL_CODE")+"' " +"value='"+colValue+"'>&nbsp;<i title='请输入长度不超过2000的字符,支持汉字,大小写字母,数字,标点符号' class='help-icon'>?</i>";
                }else{
                    hbHtml = hbHtml+  "<input type='text' name='hbTd' col='"+element.attributeValue("COL_CODE")+"' " +"value='"+colValue+"'>&nbsp;<i title='请输入长度不超过2000的字符,支持汉字,大小写字母,数字,标点符号' class='help-icon'>?</i>";
                }

                merCount++;
            }else{
                // sumWidth totals the widths of visible non-merge columns, which
                // generateDataTrHtml uses to scale cells.
                colHtml += "<col width='"+element.attributeValue("CELL_WIDTH")+"'>";
                localWidth = new Double(element.attributeValue("CELL_WIDTH"));
                sumWidth = sumWidth+localWidth;
            }
        }


        //拼接表格第一行的table
        titleTrHtml = initTitleTrHtml(uuid, maxHeadLevel);



        //获取行数据 获取数据的序列值
        List<String> mergeColList = new ArrayList<>();//整表合并的表格
        for(int i = 0;i<titleList.size();i++){
            if("1".equals(titleList.get(i).attributeValue("IS_MERGE"))){
                //如果合并列
                mergeColList.add(titleList.get(i).attributeValue("COL_CODE"));
            }
        }


        int dataSize =rowsList.size();
        for(int m =0;m<dataSize;m++){
            String bgcDiv = "";//表格文字颜色
            String type = rowsList.get(m).attributeValue("TYPE");
            String isBring = rowsList.get(m).attributeValue("IS_BRING");
            String seq = rowsList.get(m).attributeValue("SEQ_CODE");
            List<Element> rowColsList = rowsList.get(m).elements();
            StringBuilder dataTrHtml = generateDataTrHtml(type, isBring, bgcDiv, theadId, tbodyId, seq, titleList, merCount, rowColsList, mergeColList, sumWidth, localTableWid, dataSize,hidList,m);
            dataTrsHtml.append(dataTrHtml);
        }

        // Each double quote gets a backslash in front, e.g. width="5" becomes width=\"5\".
        titleTrHtml = titleTrHtml.replaceAll("\"","\\\\\"");
        String dataTrHtmlsStr = dataTrsHtml.toString().replaceAll("\"","\\\\\"");


        map.put("colHtml",colHtml);
        map.put("titleTrHtml",titleTrHtml);
        map.put("dataTrHtml",dataTrHtmlsStr);
        map.put("hbHtml",hbHtml);


        return map ;
    }


    /**
     * 查询历史是否有投标文件
     * @param historyXml
     * @return
     */
    public Map<String, Map<String,String>> getHistoryFile(String historyXml) throws ClientException {
        // Reads a separate history XML and picks, per FILE_TYPE (only type 4 when tenderDataType
        // is 20, otherwise each listed type), the entry with the latest CREATE_TIME. Returns null
        // when the file does not exist; types without an entry are absent from the map.
        Map<String, Map<String,String>> map = new HashMap<>();
        //定义写出的流
        XMLWriter writer = null;
        try {
            if(!new File(historyXml).exists()){
                return null;
            }
            // 创建SAXReader的对象reader
            SAXReader saxReader = new SAXReader();
            // 通过saxReader对象的read方法加载xml文件,生成dom4j.document对象
            Document document = saxReader.read(new File(historyXml));
            if("20".equals(tenderDataType)){
                //如果是保证金
                String s = "4";
                // selectNodes sorts by CREATE_TIME ascending, and the yyyy-MM-dd HH:mm:ss text
                // written by createHistoryXml sorts in time order, so after reversing, index 0 is
                // the newest.
                List<Element> list = document.selectNodes("//HISTORY_DATA_LIST/HISTORY_DATA[@FILE_TYPE='" + s + "']", "@CREATE_TIME");
                if(list.size()>0){
                    //如果有消费文件
                    Collections.reverse(list);
                    Element element = list.get(0);
                    Map<String,String> fileInfo = new HashMap<>();
                    fileInfo.put("fileId",element.attributeValue("PASS_KEY"));
                    fileInfo.put("fileName",element.attributeValue("FILE_NAME"));
                    fileInfo.put("filePath",element.attributeValue("FILE_PATH"));
                    fileInfo.put("fileFtpId",element.attributeValue("FTP_FILE_ID"));
                    map.put(s,fileInfo);
                }
            }else{
                String[] strArr = new String[]{"SW","JS","JG","DB","ZB","ONE","TWO","ZGYS"};
                for(String s : strArr){
                    List<Element> list = document.selectNodes("//HISTORY_DATA_LIST/HISTORY_DATA[@FILE_TYPE='" + s + "']", "@CREATE_TIME");
                    if(list.size()>0){
                        //如果有消费文件
                        Collections.reverse(list);
                        Element element = list.get(0);
                        Map<String,String> fileInfo = new HashMap<>();
                        fileInfo.put("fileId",element.attributeValue("PASS_KEY"));
                        fileInfo.put("fileName",element.attributeValue("FILE_NAME"));
                        fileInfo.put("filePath",element.attributeValue("FILE_PATH"));
                        fileInfo.put("fileFtpId",element.attributeValue("FTP_FILE_ID"));
                        map.put(s,fileInfo);
                    }
                }
            }

        }catch (Exception e){
            LogUtil.error(e);
            throw new ClientException(e.getMessage());
        }finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    LogUtil.error(e);
                    throw new ClientException(e.getMessage());
                }
            }
        }
        return  map ;
    }

    /**
     * 更新历史文件的FTP_FILE_ID
     * @param historyXml
     */
    public void updateHistoryFile(String url,String fileId,String historyXml) throws ClientException {
        //定义写出的流
        XMLWriter writer = null;
        // Finds the entry by PASS_KEY, stores url in its FTP_FILE_ID and rewrites the file; a
        // missing file or entry changes nothing.
        try {

            if(new File(historyXml).exists()){
                // 创建SAXReader的对象reader
                SAXReader saxReader = new SAXReader();
                // 通过saxReader对象的read方法加载xml文件,生成dom4j.document对象
                Document document = saxReader.read(new File(historyXml));
                Element element = (Element) document.selectSingleNode("//HISTORY_DATA_LIST/HISTORY_DATA[@PASS_KEY='" + fileId + "']");
                if(element!=null){
                    element.attribute("FTP_FILE_ID").setValue(url);
                    // 输出到xml格式的文档
                    writer = new XMLWriter(new FileOutputStream(new File(historyXml)), OutputFormat.createPrettyPrint());
                    writer.setEscapeText(false);
                    // 写入数据
                    writer.write(document);
                }
            }
        } catch (Exception e) {
            LogUtil.error(e);
            throw new ClientException(e.getMessage());
        }finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    LogUtil.error(e);
                    throw new ClientException(e.getMessage());
                }
            }
        }

    }

    /**
     * 获取表格报价的控制价提示
     * @param uuId uuid
     * @return 控制价
     */
    public String getTsControlPrice(String uuId){
        // Builds a hint from the first row's CONTROL_PRICE and the first IS_JOIN column: % for RT
        // or PT, 万元 for MN with unit 1, 元 for other MN units, nothing for other types; e.g. 500
        // with an MN unit-0 column gives 控制价为 500元. Empty when there is no control price.
        String result = "";
        Element row =(Element) document.selectSingleNode("//SFS/SF[@UUID='" + uuId + "']/ROWS/ROW");
        String controlPrice = row.attributeValue("CONTROL_PRICE");
        if(StringUtils.isNotEmpty(controlPrice)){
            result += "控制价为 " + controlPrice;
            Element bjCol = (Element)document.selectSingleNode("//SFS/SF[@UUID='" + uuId + "']/COLS/COL[@IS_JOIN='1']");
            if(bjCol!=null){
                String colType = bjCol.attributeValue("COL_TYPE");
                if("RT".equals(colType) || "PT".equals(colType)){//控制价是百分比
                    result += "%";
                }else if("MN".equals(colType)){//金额按单位显示
                    String tmpUnit = bjCol.attributeValue("UNIT");
                    if(StringUtils.isEmpty(tmpUnit)){
                        tmpUnit = bjCol.attributeValue("CURRENCY_UNIT");
                    }
                    if("1".equals(tmpUnit)){//单位为万元
                        result += "万元";
                    }else{
                        result += "元" ;
                    }
                }
            }
        }
        return result;
    }

   
    /**
     * Highest LEVEL_NUM among the sheet's titles, or -1 when no title has a LEVEL_NUM comparing as
     * at least 0; the callers in this class switch to per-cell title lists when it is above 0.
     */
    public static int getMaxHeadLevelNum(String uuid){
        int result = -1;
        List<Integer> levelNums = new ArrayList<>();
        List<Element> titleList = document.selectNodes("//SFS/SF[@UUID='"+uuid+"']/COLS/COL[@LEVEL_NUM>=0]");
        if(titleList.size()>0){
            for(Element e : titleList){
                String levelnum = e.attribute("LEVEL_NUM").getValue();
                levelNums.add(Integer.valueOf(levelnum));
            }
            result = Collections.max(levelNums);
        }
        return result ;
    }


    //根据表单uuid和level_num获取到该层的所有列
    public static List getLevelColsByUuid(String uuid,int level){
        return document.selectNodes("//SFS/SF[@UUID='" + uuid+ "']/COLS/COL[@LEVEL_NUM="+ level +"]");
    }
    public static List getChildColsByCode(String uuid,String colCode){
        return document.selectNodes("//SFS/SF[@UUID='" + uuid+ "']/COLS/COL[@PARENT_CODE='"+ colCode +"']");
    }

    /**
     * -1 gives one header row of the non-merge titles; otherwise one tr per level from 0 to the
     * maximum, each th carrying ROW_SPAN and COL_SPAN so multi-level headers line up, a red star
     * unless IS_MUST is "0", and a 计算 button when the column's data cell has RELATE_FROM_CODE.
     */
    public static String initTitleTrHtml(String uuid,int maxHeadLevel){
        String titleTrHtml = "";
        if(maxHeadLevel == -1){
            List<Element> partlevel = document.selectNodes("//SFS/SF[@UUID='" + uuid+ "']/COLS/COL");
            titleTrHtml += "<tr>";
            for (Element element : partlevel) {
                if("1".equals(element.attributeValue("IS_MERGE"))){
                    continue;
                }
                String tmpUnit = element.attributeValue("UNIT");
                if(StringUtils.isEmpty(tmpUnit)){
                    tmpUnit = element.attributeValue("CURRENCY_UNIT");
                }
                titleTrHtml += "<th isEdit='"+element.attributeValue("CAN_EDIT")+"' isNotNull='"+element.attributeValue("IS_MUST")+"' options='"+element.attributeValue("OPTIONS")+"'" +
                        " coltype='"+element.attributeValue("COL_TYPE")+"' unit='"+tmpUnit+"' isJoin='"+element.attributeValue("IS_JOIN")+"' " +
                        "colCode='"+element.attributeValue("COL_CODE")+"' gs='"+element.attributeValue("GS")+"'>"+element.attributeValue("COL_NAME") +"</th>";
            }
            titleTrHtml += "</tr>";
        }else{
            for(int i = 0 ; i<=maxHeadLevel;i++){
                List<Element> partlevel = document.selectNodes("//SFS/SF[@UUID='" + uuid+ "']/COLS/COL[@LEVEL_NUM="+ i +"]");
                titleTrHtml += "<tr>";
                for (Element element : partlevel) {
                    Double divWid = new Double(element.attributeValue("CELL_WIDTH"));
                    // Header cells are at least 100 wide.
                    divWid = divWid>100?divWid:100;//设置表格的最小的长度
                    String isMust = "0".equals(element.attributeValue("IS_MUST"))?"":"<font color='red'>*</font>";//必填标识
                    String tmpUnit = element.attributeValue("UNIT");
                    if(StringUtils.isEmpty(tmpUnit)){
                        tmpUnit = element.attributeValue("CURRENCY_UNIT");
                    }
                    String gsButton = "";
                    // Only the first data cell with this COL_CODE is inspected for
                    // RELATE_FROM_CODE.
                    DefaultElement rowEle = (DefaultElement)document.selectSingleNode("//SFS/SF[@UUID='" + uuid+ "']/ROWS/ROW/COL[@COL_CODE='"+ element.attributeValue("COL_CODE") +"']");
                   if(rowEle!=null){
                       if(null!=rowEle.attributeValue("RELATE_FROM_CODE") && !"".equals(rowEle.attributeValue("RELATE_FROM_CODE"))){
                           gsButton = " <button class='btn btn-blue' id='gsjsBj' for='"+rowEle.attributeValue("RELATE_FROM_CODE")+"' conCode='"+ element.attributeValue("COL_CODE")+"' >计算</button>";
                       }
                   }
                    titleTrHtml += "<th width='"+divWid+"px' isEdit='"+element.attributeValue("CAN_EDIT")+"' isNotNull='"
                            +element.attributeValue("IS_MUST")+"' options='"+element.attributeValue("OPTIONS")+"'" +
                            " coltype='"+element.attributeValue("COL_TYPE")+"' unit='"+tmpUnit+"' isJoin='"+element.attributeValue("IS_JOIN")+"' " +
                            "colCode='"+element.attributeValue("COL_CODE")+"' gs='"+element.attributeValue("GS")+"' rowspan='"+
                            element.attributeValue("ROW_SPAN")+"' colspan='"+element.attributeValue("COL_SPAN")+"'>"+element.attributeValue("COL_NAME") +isMust+gsButton+"</th>";
                }
                titleTrHtml += "</tr>";
            }
        }
        return titleTrHtml;
    }

    /**
     * Builds a single tr with one input per data cell of the whole sheet, all rows flattened into
     * that row; CAN_EDIT is read from the data cell and GS from the matching title.
     */
    public static String initBodyTrHtml(String uuid,int maxHeadLevel){
        String bodyHtml = "";
        List<Element> colsData = document.selectNodes("//SFS/SF[@UUID='" + uuid+ "']/ROWS/ROW/COL");
        bodyHtml += "<tr>";
        for(Element e: colsData){
            String isEdit = "0".equals(e.attributeValue("CAN_EDIT"))?"readOnly='true' style='background:#EDEDED' ":"";
            String isMust = "0".equals(e.attributeValue("IS_MUST"))?"":"<font color='red'>*</font>";//必填标识
            String isGS = "";
            DefaultElement headEle= (DefaultElement)document.selectSingleNode("//SFS/SF[@UUID='" + uuid+ "']/COLS/COL[@COL_CODE='"+ e.attributeValue("COL_CODE") +"']");
            if(headEle!=null){
                if(null!=headEle.attributeValue("GS") && !"".equals(headEle.attributeValue("GS"))){
                    isGS=" gs='"+headEle.attributeValue("GS")+"' ";
                }
            }
            bodyHtml += "<td> <div><input type='text' placeholder='' name='priceNameInput' colCode='"+e.attributeValue("COL_CODE")+"' value='" +convertNull(e,"VALUE") + "' "+isEdit +isGS+" " +" style='width:100.0px;color: #316AC5' /></div></td>";

        }
        bodyHtml += "</tr>";
        return bodyHtml;
    }


    /**
     * Returns VALUE's text, or an empty string when the named attribute is absent.
     */
    public static Object convertNull(Element e,String attr){
        return  e.attributeValue(attr)==null?"":e.attributeValue("VALUE");
    }


    /**
     * 获取所有章节的文件类型
     * @return
     */
    public static List<String> getTenderChapterName(){
        // One entry per TENDER_CHAPTER, in document order, duplicates kept.
        List<Element> dirList = document.selectNodes("//TENDER_CHAPTERS/TENDER_CHAPTER");
        List<String> tenderChapterNames = new ArrayList<>();
        if(dirList!=null){
            for(int i = 0;i<dirList.size();i++){
                tenderChapterNames.add(dirList.get(i).attributeValue("TENDER_TYPE"));
            }
        }
        return tenderChapterNames;
    }


    /**
     * substring has the form COL_SHEET and is split at underscores into a column code and a
     * SHEET_ID; that column's values over all TYPE 0 rows are summed as doubles and the reference
     * replaced by the sum, e.g. price_S1 over rows 10 and 15 becomes 25.0.
     */
    private String replaceEvaByPrice(String substring, String evaPriceExp, Document priceDoc, Boolean isFirstCurrency, String evaPriceExpOrignal) {
        Double totalValue = 0.00;
        // An empty running expression starts from the original formula, so the first reference is
        // replaced in the original and later ones in the partly replaced result.
        if("".equals( evaPriceExp )){
             evaPriceExp = evaPriceExpOrignal;
        }
        String[] evaColumnInfo = substring.split("_");
        List<Element> list = priceDoc.selectNodes("//SFS/SF[@SHEET_ID='" + evaColumnInfo[1] + "']/ROWS/ROW[@TYPE='0']");
        for (int i = 0; i < list.size(); i++) {
            Element nodeRow = (Element) list.get(i).selectSingleNode("COL[@COL_CODE='" + evaColumnInfo[0] + "']");
            Element nodeCol = (Element) priceDoc.selectSingleNode("//SFS/SF[@SHEET_ID='" + evaColumnInfo[1] + "']/COLS/COL[@COL_CODE='" + evaColumnInfo[0] + "']");
            String evaPrice = nodeRow.attributeValue("VALUE");
            if(StringUtils.isNotBlank(evaPrice)){
                totalValue += Double.parseDouble(evaPrice);
            }
           // isFirstCurrency is a parameter copy, so only the first matching row of each call
           // writes EVA_CURRENCY (CNY when CURRENCY is blank) and EVA_UNIT, and the next call
           // starts from the caller's value again.
           if(!isFirstCurrency && ("MN".equals(nodeCol.attributeValue("COL_TYPE")) || "MO".equals(nodeCol.attributeValue("COL_TYPE"))|| "RT".equals(nodeCol.attributeValue("COL_TYPE")))){
                //第一次取值，并且是金额，则表示该币种是评标价的币种
               if(!StringUtils.isNotBlank(nodeCol.attributeValue("CURRENCY"))){
                   priceDoc.getRootElement().addAttribute("EVA_CURRENCY","CNY");
               }else {
                   priceDoc.getRootElement().addAttribute("EVA_CURRENCY", nodeCol.attributeValue("CURRENCY"));
               }
               priceDoc.getRootElement().addAttribute("EVA_UNIT",nodeCol.attributeValue("UNIT"));
                 isFirstCurrency = true;
           }
        }
        return evaPriceExp.replace(substring, Double.toString(totalValue));
    }



    /**
     * Replaces every braced reference in turn, strips ${ and }, evaluates with
     * Calculator.conversion and stores the result on the root as EVA_PRICE_VALUE.
     */
    private void calculateEvaForm(Matcher matcher, String evaPriceExpOrignal, Document priceDoc) {
        Boolean isFirstCurrency = false;
        String evaPriceExp = "";
        while (matcher.find()) {
            // 取出花括号内的列标识
            String evaItemCol = matcher.group().substring(1, matcher.group().length() - 1);
            evaPriceExp = replaceEvaByPrice(evaItemCol, evaPriceExp, priceDoc, isFirstCurrency, evaPriceExpOrignal);
        }
        evaPriceExp  = evaPriceExp.replaceAll("\\$\\{", "").replaceAll("}","");
        double result = Calculator.conversion(evaPriceExp);
        priceDoc.getRootElement().addAttribute("EVA_PRICE_VALUE", Double.toString(result));
    }

    /**
     * Writes the given document to the tenderTypes path; IO errors are only logged and the ini
     * time is not touched. initXmlToMemory then rebuilds from the shared document, not from the
     * one just written.
     */
    private void saveEvaValue(Document document,String tenderTypes) throws ClientException {
        XMLWriter xmlWriter = null;
        try {
            OutputFormat outputFormat = OutputFormat.createPrettyPrint();
            outputFormat.setEncoding("UTF-8");
            outputFormat.setIndent(true);
            outputFormat.setIndent("  ");
            outputFormat.setNewlines(true);
            xmlWriter = new XMLWriter(new FileOutputStream(
                    new File(BidConstant.getBidPath(packageId,tenderDataType, tenderTypes) + "TenderData.xml")), outputFormat);
            xmlWriter.write(document);
            xmlWriter.flush();
        } catch (IOException e) {
            LogUtil.error(e);
        } finally {
            if (xmlWriter != null) {
                try {
                    xmlWriter.close();
                } catch (IOException e) {
                    LogUtil.error(e);
                }
            }
        }
        // 从新刷新到内存
        initXmlToMemory();

    }



    public void calculationEvaPrice(String bidTypes){
        // The loop variable shadows the field tenderType, so each path uses the type from the
        // list.
        for (String tenderType : bidTypes.split(",")){
            // Only JG, ZB and TWO are processed; each reads its own TenderData.xml, is skipped
            // when EVA_PRICE_EXP is blank, and failures are logged per type without stopping the
            // others.
            if("JG".equals(tenderType) || "ZB".equals(tenderType) || "TWO".equals(tenderType)){
                SAXReader reader = new SAXReader();
                try {
                    Document priceDoc = reader.read(new File(BidConstant.getBidPath(packageId,tenderDataType, tenderType) + "TenderData.xml"));
                    String eva_price_exp = priceDoc.getRootElement().attributeValue("EVA_PRICE_EXP");
                   if(StringUtils.isBlank(eva_price_exp)){
                       continue;
                   }
                    String regex = "\\{([^}]*)\\}";
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(eva_price_exp);
                    if(matcher.groupCount() == 0){
                        LogUtil.error("评标价公式设置错误:"+eva_price_exp);
                        continue;
                    };
                    calculateEvaForm(matcher,eva_price_exp,priceDoc);
                    saveEvaValue(priceDoc,tenderType);
                } catch (Exception e) {
                    LogUtil.error("计算评标价错误");
                    LogUtil.error(e);
                }
            }
        }
    }


    /**
     * 判断是否是明标PDF节点
     * @param pdfUuid 文件UUID
     * @return true-是 false否
     */
    public static boolean isDarkPdf(String pdfUuid){
        // True for an E-type CHA; a missing node is logged and gives false.
        Element pdfEle = (Element) document.selectSingleNode("//TENDER_CHAPTERS/TENDER_CHAPTER/DIR/CHA[@UUID='" + pdfUuid + "']");
        if(pdfEle==null){
            LogUtil.error("找不到PDf节点："+pdfUuid);
            return false;
        }else{
           return "E".equals(pdfEle.attributeValue("NODE_TYPE"));
        }
    }

    /**
     * 根据ID获取PDF所在目录
     * @param pdfUuid   uuid
     * @return
     */
    public static String getPdfDirById(String pdfUuid){
        // Maps B, E and G to their folder names; other types or a missing node give an empty
        // string.
        Element pdfEle = (Element) document.selectSingleNode("//TENDER_CHAPTERS/TENDER_CHAPTER/DIR/CHA[@UUID='" + pdfUuid + "']");
        if(pdfEle==null){
            LogUtil.error("找不到PDf节点："+pdfUuid);
            return "";
        }else{
            if("B".equals(pdfEle.attributeValue("NODE_TYPE"))){
                return "MainPdfFile";
            }else if("E".equals(pdfEle.attributeValue("NODE_TYPE"))){
                return "MainDarkPdf";
            }else if("G".equals(pdfEle.attributeValue("NODE_TYPE"))){
                return "TenderAgreementPdf";
            }else{
                LogUtil.error("无法判断pdf类型:"+pdfUuid);
                return "";
            }
        }
    }



    /**
     * 根据文件交互pdf的类型,获取该类型对于的文件夹
     * @param nodeType
     * @param tenderType
     * @return
     */
    public static List<String> getPdfDirByNodeType(String nodeType,String tenderType){
        // Returns [UUID, folder] for the first CHA of that NODE_TYPE in the tender type's chapter,
        // or a one-element [""] list when none exists; an unknown type gives [UUID, ""].
        Element pdfEle = (Element) document.selectSingleNode(
                "//TENDER_CHAPTERS/TENDER_CHAPTER[@TENDER_TYPE='" + tenderType + "']/DIR/CHA[@NODE_TYPE='" + nodeType + "']");
        List<String> list = new ArrayList<>();
        if(pdfEle==null){
            LogUtil.error("找不到PDf节点类型："+nodeType);
            list.add("");
            return list;
        }else{
            String uuid = pdfEle.attributeValue("UUID");
            list.add(uuid);
            if("B".equals(pdfEle.attributeValue("NODE_TYPE"))){
                list.add("MainPdfFile");
                return list;
            }else if("E".equals(pdfEle.attributeValue("NODE_TYPE"))){
                list.add("MainDarkPdf");
                return list;
            }else if("G".equals(pdfEle.attributeValue("NODE_TYPE"))){
                list.add("TenderAgreementPdf");
                return list;
            }else{
                LogUtil.error("无法判断pdf类型:"+nodeType);
                list.add("");
                return list;
            }
        }
    }

    /**
     * 根据ID获取文件类型
     * @param pdfUuid   uuid
     * @return
     */
    public static String getPdfTypeById(String pdfUuid){
        // Empty string when no CHA has this UUID.
        Element pdfEle = (Element) document.selectSingleNode("//TENDER_CHAPTERS/TENDER_CHAPTER/DIR/CHA[@UUID='" + pdfUuid + "']");
        if(pdfEle==null){
            LogUtil.error("找不到PDf节点："+pdfUuid);
            return "";
        }else{
            return pdfEle.attributeValue("NODE_TYPE");
        }
    }

    /**
     * 判断评标条款节点是否在明标pdf里
     * @param evaCode 评标条款节点编号
     * @return true-是 false否
     */
    public static boolean isDarkPdfEva(String evaCode){
        // True when the item's IS_EVA_DARK is "1"; a missing item is logged and gives false.
        Element pdfEle = (Element) document.selectSingleNode("//EVA_ITEM_LIST/EVA_ITEM[@CODE='" + evaCode + "']");
        if(pdfEle==null){
            LogUtil.error("找不到PDf节点："+evaCode);
            return false;
        }else{
            return "1".equals(pdfEle.attributeValue("IS_EVA_DARK"));
        }
    }

    /**
     * 判断是否是主文件PDF节点
     * @return
     */
    public static boolean isPdfCha(String pdfUuid){
        // True for B, E or G nodes; a missing node is logged and gives false.
        Element pdfEle = (Element) document.selectSingleNode("//TENDER_CHAPTERS/TENDER_CHAPTER/DIR/CHA[@UUID='" + pdfUuid + "']");
        if(pdfEle==null){
            LogUtil.error("找不到PDf节点："+pdfUuid);
            return false;
        }else{
            return "E".equals(pdfEle.attributeValue("NODE_TYPE")) ||
                    "B".equals(pdfEle.attributeValue("NODE_TYPE")) ||
                    "G".equals(pdfEle.attributeValue("NODE_TYPE"));
        }
    }


    /**
     * 获取各章节的PDF节点信息
     * @return
     * @throws ClientException
     */
    public static JSONObject getPdfInfos() throws ClientException {
        // Maps each chapter's TENDER_TYPE to its main PDF UUID: a single B or E node is recorded
        // whichever it is; with two, the B UUID is recorded and the E node's details go under
        // AnotherDarkPdf, or AnotherDarkPdf2 when that key is taken. No B or E node throws, and
        // three or more add nothing.
        JSONObject json = new JSONObject();
        List<Element> chapterList = document.selectNodes("//TENDER_CHAPTERS/TENDER_CHAPTER[@TENDER_TYPE]");
        for(Element chapterEle : chapterList) {
            String tenderType = chapterEle.attributeValue("TENDER_TYPE");
            String isDarkPdf = chapterEle.attributeValue("IS_DARK_PDF");
            List<Element> pdfEles = chapterEle.selectNodes("DIR/CHA[@NODE_TYPE='B' or @NODE_TYPE='E']");
            if(pdfEles==null || pdfEles.size()==0){
                throw new ClientException("章节下缺少PDF节点");
            }else if(pdfEles.size()==1){
                //只有主文件没有明标
                json.put(tenderType, pdfEles.get(0).attributeValue("UUID"));
            }else if(pdfEles.size()==2){
                for(Element tempPdfEle : pdfEles){
                    if("E".equals(tempPdfEle.attributeValue("NODE_TYPE"))){
                        JSONObject darkPdfMap = new JSONObject();
                        darkPdfMap.put("UUID",tempPdfEle.attributeValue("UUID"));
                        darkPdfMap.put("NODE_TYPE",tempPdfEle.attributeValue("NODE_TYPE"));
                        darkPdfMap.put("NAME",tempPdfEle.attributeValue("NAME"));
                        darkPdfMap.put("TENDER_TYPE",chapterEle.attributeValue("TENDER_TYPE"));
                        darkPdfMap.put("DARK_NAME",chapterEle.attributeValue("NAME"));
                        //区分出是技术标明标还是商务标明标
                        if(json.containsKey("AnotherDarkPdf")){
                            json.put("AnotherDarkPdf2", darkPdfMap);
                        }else {
                            json.put("AnotherDarkPdf", darkPdfMap);
                        }
                    }else if("B".equals(tempPdfEle.attributeValue("NODE_TYPE"))){
                        json.put(tenderType, tempPdfEle.attributeValue("UUID"));
                    }
                }
            }
        }

        return json;
    }


    /**
     * 判断投标文件是否需要CA签章
     */
    public static boolean whetherNeedCA(){
        // A missing or empty IS_NEED_CA, or no loaded document, means CA is required; only a
        // non-empty value other than "1" turns it off.
        if(document!=null){
            Element element = document.getRootElement();
            String value=element.attributeValue("IS_NEED_CA");
            return "1".equals(value)||StringUtils.isEmpty(value);
        }
        return true;
    }

    /**
     * 离开投标窗口时清除招标文件，主窗口按未打开项目判断是否需要CA
     */
    public static void clearDocument(){
        // Until a constructor loads a file again, whetherNeedCA reports true and the other static
        // helpers have no document to read.
        document = null;
    }

    /**
     * Loads one package with fixed arguments and computes evaluation prices for ZB.
     */
    public static void main(String args[]){
        try {
            BidXMLUtil util = new BidXMLUtil("ZB","1307249603669659650","4");
            util.calculationEvaPrice("ZB");
        } catch (ClientException e) {
            e.printStackTrace();
        }
    }


}
