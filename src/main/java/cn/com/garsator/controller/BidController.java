/*
 * Controller behind the bid-form page: it loads one tender type's XML data through BidXMLUtil,
 * lets the page link PDF pages to evaluation clauses, import or edit form rows, seal and confirm
 * main PDFs, manage attachments, and finally encrypt every selected type into .etnd files. The
 * shared state is packageId, tenderDataType (the family code "2", "3", "4" or "5"), tenderType
 * (the single type currently loaded) and the bidXMLUtil/data pair built from them. Operations that
 * must reach every type of the family save tenderType, act on the current type, reload each other
 * type from getTenderTypes in turn and repeat the action, then reload the saved type. Slow work
 * (encryption, merging, import, export, restore) runs inside ThreadUtil subclasses started with
 * start(); these report back by passing a callback expression string to setCallJsMethod, so the
 * caller returns before the work ends.
 */
package cn.com.garsator.controller;

import cn.com.garsator.MainApp;
import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.ca.service.impl.pdfServiceImpl.PDFService;
import cn.com.garsator.ca.tools.CAUtil;
import cn.com.garsator.constant.BidConstant;
import cn.com.garsator.model.BidModel;
import cn.com.garsator.model.GlobalQrModel;
import cn.com.garsator.utils.AesFileUtils;
import cn.com.garsator.utils.AlertUtil;
import cn.com.garsator.utils.BidXMLUtil;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.ConstantUtil;
import cn.com.garsator.utils.ConvertUpMoneyUtil;
import cn.com.garsator.utils.DateUtil;
import cn.com.garsator.utils.ExcelPoiUtil;
import cn.com.garsator.utils.FileUtil;
import cn.com.garsator.utils.JSInteractiveUtil;
import cn.com.garsator.utils.LogUtil;
import cn.com.garsator.utils.PasswordErrorException;
import cn.com.garsator.utils.ResourceFileUtil;
import cn.com.garsator.utils.ThreadUtil;
import cn.com.garsator.utils.ZipFileUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * pdf表单页面的controller
 */
public class BidController {
    /**
     * Viewer for the PDF currently shown; openPdf replaces it and closeBidPdf closes and nulls it,
     * while loadPdf and refreshCurrPage use it without a null check, so openPdf must have
     * succeeded first.
     */
    private PDFController pdfController;
    /**
     * Access object for the XML of the type in tenderType; loadTenderDataXml, initPdf and
     * setBidType build a new one, and the multi-type loops point it at other types for a while
     * before restoring it.
     */
    private BidXMLUtil bidXMLUtil;
    /**
     * Model snapshot taken from bidXMLUtil.getBidModel(); methods that change the XML reread it,
     * and the file-generation methods build output names from its bid info map.
     */
    private BidModel data;
    /**
     * Package identifier used as a directory segment in every path this class builds under the
     * tenderee and qualification roots.
     */
    private String packageId;
    /**
     * Code of the currently loaded type, such as "SW", "JS", "JG", "DB", "ZGYS", "ZB", "ONE" or
     * "TWO"; loadTenderDataXml overwrites it, so any call that loads another type changes it too.
     */
    private String tenderType;
    /**
     * When "1", getTenderTypes adds "DB" to the type list of families "3", "4" and "5".
     */
    private String isDb;
    /**
     * Family code that getTenderTypes switches on: "3" gives SW/JS/JG(+DB), "2" gives ZGYS, "4"
     * gives ZB(+DB), "5" gives ONE/TWO(+DB).
     */
    private String tenderDataType;

    /**
     * 文件类型
     */
    private String fileType;

    /**
     * 构造方法
     *
     * @param packageId
     * @param tenderType
     */
    public BidController(String packageId, String tenderType) {
        // tenderDataType and isDb stay null with this constructor, so BidXMLUtil is built with a
        // null family and getTenderTypes would throw if a multi-type operation were called.
        this.packageId = packageId;
        loadTenderDataXml(tenderType);
    }

    /**
     * 获取二维码公用参数
     *
     * @throws ClientException
     */
    public String getQrCommonParams() throws ClientException {
        // Starts as "" so the caller gets an empty string both when loading fails and when the
        // model has nothing to return.
        String params = "";
        try {
            // Any failure is shown to the user and turned into "" rather than propagated, although
            // the signature declares ClientException.
            params = GlobalQrModel.getQrCommonParams();
        } catch (Exception e) {
            AlertUtil.alert(e.getMessage());
            return "";
        }
        return params;
    }

    /**
     * 二维码-回传签名结果
     *
     * @throws ClientException
     */
    public void putSignResult(String signResult) throws ClientException {
        // Failures are only alerted; the caller gets no signal that the sign result was not
        // stored.
        try {
            GlobalQrModel.putSignResult(signResult);
        } catch (Exception e) {
            AlertUtil.alert(e.getMessage());
        }
    }

    /**
     * 构造方法
     *
     * @param packageId
     */
    public BidController(String packageId, String tenderType, String tenderDataType, String fileType) {
        // Full constructor: the fields are set before loadTenderDataXml because that call passes
        // packageId and tenderDataType into BidXMLUtil.
        this.packageId = packageId;
        this.tenderDataType = tenderDataType;
        this.tenderType = tenderType;
        this.fileType = fileType;
        // Must run before the next line, which reads IS_DB from the model this call loads; if
        // loading fails, data is still null and the next line throws NullPointerException.
        loadTenderDataXml(tenderType);
        // Unlike the five-argument constructor, isDb here comes from the IS_DB entry of the loaded
        // bid info rather than from the caller.
        this.isDb = data.getBidInfoData().get("IS_DB");
    }

    /**
     * isDb is supplied directly by the caller, and fileType stays null; the last parameter is not
     * read in this body.
     */
    public BidController(String packageId, String tenderType, String tenderDataType, String isDb, String isOpenTender) {
        this.packageId = packageId;
        this.tenderDataType = tenderDataType;
        this.tenderType = tenderType;
        this.isDb = isDb;
        loadTenderDataXml(tenderType);
    }

    /**
     * 构造方法
     *
     */
    public BidController(String packageId) {
        // tenderType has not been assigned yet at this point, so this loads with a null type.
        this.packageId = packageId;
        loadTenderDataXml(this.tenderType);
    }

    /**
     * 加载招标数据
     */
    public void loadTenderDataXml(String bidType) {
        // tenderType is set before BidXMLUtil is built, so if the constructor throws, tenderType
        // already names the new type while bidXMLUtil and data still hold the previous type's
        // objects.
        try {
            this.tenderType = bidType;
            // A new BidXMLUtil rereads the XML of the given type, which is how the multi-type
            // loops switch the whole controller to another type.
            bidXMLUtil = new BidXMLUtil(bidType, this.packageId, this.tenderDataType);
            data = bidXMLUtil.getBidModel();
        } catch (Exception e) {
            // Errors are printed and alerted, never rethrown, so callers cannot tell whether the
            // reload happened.
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
        }
    }

    /**
     * pdf初始化页面
     *
     */
    public void initPdf(String bidType) {
        // Does the same work as loadTenderDataXml; callers use it to re-read the XML after a
        // change on disk, such as after a merge or a PDF deletion.
        try {
            this.tenderType = bidType;
            bidXMLUtil = new BidXMLUtil(bidType, this.packageId, this.tenderDataType);
            data = bidXMLUtil.getBidModel();
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
        }
    }

    /**
     * 获取PDF路径
     *
     * @param tenderType
     * @param pdfUuid
     * @return
     */
    public String getPdfPath(final String tenderType, final String pdfUuid) {
        // 刷新xml
        loadTenderDataXml(tenderType);
        // Calling loadTenderDataXml above also switches the controller's tenderType to the
        // argument, so this method is not read-only.
        File file = null;
        // The subdirectory of the PDF comes from the XML entry for pdfUuid; the search directory
        // is the type's bid path plus that subdirectory plus "/".
        String pdfDir = BidXMLUtil.getPdfDirById(pdfUuid);
        file = new File(BidConstant.getBidPath(this.packageId, this.tenderDataType, tenderType) + pdfDir + "/");
        // Returns the first entry in listFiles order whose name ends in ".pdf" or ".PDF"; a
        // missing directory or no match gives null. listFiles is called anew on every test.
        for (int i = 0; file.exists() && file.listFiles() != null && i < file.listFiles().length; i++) {
            if (file.listFiles()[i].getName().endsWith(".pdf") || file.listFiles()[i].getName().endsWith(".PDF")){
                return file.listFiles()[i].getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * 打开PDF
     *
     * @param pageIndex
     */
    public String openPdf(String pageIndex, String pdfUuid) throws IOException {
        // 关闭原来打开的pdf
        if (pdfController != null) {
            // The previous viewer is closed before the lookup, so even when no PDF is found the
            // old one is already closed.
            pdfController.closePdf();
        }
        // 获取PDF路径
        String pdfPath = getPdfPath(tenderType, pdfUuid);
        // No PDF file in the directory means no new viewer is created and the page gets null.
        if (StringUtils.isEmpty(pdfPath)) {
            return null;
        }

        // The sixth argument 0 sits where sealMainPdf passes its signFlag (0 or 1), so this opens
        // the viewer in the same mode as a first seal.
        pdfController = new PDFController(MainApp.stage, pdfPath, packageId, tenderType, tenderDataType, 0, pdfUuid);
        // The viewer is both created with and told to open pdfUuid, after which it becomes the
        // controller's current pdfController.
        pdfController.openPdf(pageIndex,pdfUuid);
        return pdfPath;
    }

    /**
     * 关闭pdf表单页
     *
     * @throws IOException
     */
    public void closeBidPdf() throws IOException {
        // Nulling after closing lets a second call do nothing and lets openPdf skip its own close.
        if (pdfController != null) {
            pdfController.closePdf();
            pdfController = null;
        }
    }

    /**
     * 定位pdf到某一页
     *
     * @param pageIndex
     */
    public void loadPdf(int pageIndex) {
        // Requires a viewer opened by openPdf; otherwise pdfController is null and this throws.
        pdfController.loadPdf(pageIndex);
    }

    /**
     * 建立页条关系
     *
     * @param indexPage
     * @param evaCode
     * @return
     */
    public boolean addRelationNode(String indexPage, String evaCode, String pdfId) {
        // Links a page of the current PDF to a clause and writes the same link into every other
        // type of the family, returning false after an alert on any rejection or error.
        try {
            // 同页是否同一条款
            if (bidXMLUtil.getClauseNode(indexPage, evaCode).size() > 0) {
                // A clause already linked on this page is rejected, so a page/clause pair is
                // stored at most once per type.
                AlertUtil.alert("\u8be5\u6761\u6b3e\u5df2\u5728\u672c\u9875\u5173\u8054\u8fc7\uff0c\u4e0d\u80fd\u518d\u6b21\u8fdb\u884c\u5173\u8054");
                return false;
            }
            // 暗标与非暗标不能交叉关联
            if (!"3".equals(tenderDataType) && (BidXMLUtil.isDarkPdf(pdfId) ^ BidXMLUtil.isDarkPdfEva(evaCode))) {

                // Reached only outside family "3" when exactly one of the PDF and the clause is
                // dark (the XOR above); e.g. a dark clause with a normal PDF enters here and takes
                // this branch, a normal clause with a dark PDF takes the else.
                if (BidXMLUtil.isDarkPdfEva(evaCode)) {
                    AlertUtil.alert("\u6697\u6807\u6761\u6b3e\u8bf7\u7528\u6697\u6807\u7c7b\u578b\u7684PDF\u8fdb\u884c\u5173\u8054!");
                    return false;
                } else {
                    AlertUtil.alert("\u975e\u6697\u6807\u6761\u6b3e\u8bf7\u7528\u975e\u6697\u6807PDF\u8fdb\u884c\u5173\u8054!");
                    return false;
                }
            }
            // The current type is saved because loadTenderDataXml inside the loop overwrites
            // tenderType.
            String bidTypeTemp = tenderType;
            // The saved type is passed as the first argument both here and inside the loop, so
            // every type's XML records which type the link was made from.
            bidXMLUtil.addClauseNode(bidTypeTemp, indexPage, evaCode);

            String[] tenderTypes = getTenderTypes(tenderDataType);
            // The loop variable shadows the field, so the comparison uses the type from the list
            // while the field keeps changing through loadTenderDataXml.
            for (String tenderType : tenderTypes) {
                if (!tenderType.equals(bidTypeTemp)) {
                    loadTenderDataXml(tenderType);
                    bidXMLUtil.addClauseNode(bidTypeTemp, indexPage, evaCode);
                }
            }
            // Restores the original type; without it the controller would be left on the last type
            // of the list.
            loadTenderDataXml(bidTypeTemp);
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * 根据客户端获取该客户端的招标类型
     * @param tenderDataType
     * @return
     */
    private String[] getTenderTypes(String tenderDataType) throws ClientException{
        // Maps the family code to the type codes that multi-type operations walk; e.g. family "3"
        // with isDb "1" gives SW, JS, JG, DB, and family "5" with isDb other than "1" gives ONE,
        // TWO.
        String[] tenderTypes = null;
        // A null tenderDataType makes this String switch throw NullPointerException rather than
        // reach the default branch.
        switch (tenderDataType) {
            case "3":
                String isDb = getIsDb();
                if ("1".equals(isDb)) {
                    tenderTypes = new String[] { "SW", "JS", "JG", "DB" };
                } else {
                    tenderTypes = new String[] { "SW", "JS", "JG" };
                }
                break;
            case "2":
                tenderTypes = new String[] { "ZGYS" };
                break;
            case "4":
                if ("1".equals(getIsDb())) {
                    tenderTypes = new String[] { "ZB", "DB" };
                } else {
                    tenderTypes = new String[] { "ZB" };
                }
                break;
            case "5":
                if ("1".equals(getIsDb())) {
                    tenderTypes = new String[] { "ONE", "TWO", "DB" };
                } else {
                    tenderTypes = new String[] { "ONE", "TWO" };
                }
                break;
            default:
                // Any other family code throws, which aborts the calling operation inside its try
                // block with an alert.
                throw new ClientException("\u5ba2\u6237\u7aef\u4e0d\u652f\u6301\u5f53\u524d\u7684\u62db\u6807\u7c7b\u578b");
        }
        return tenderTypes;
    }

    /**
     * 查询已关联的条款
     *
     * @param evaCode
     * @return
     */
    public List<Map<String, String>> getRelation(String evaCode) {
        // Passing null for the page lets BidXMLUtil search with only the clause code.
        return bidXMLUtil.getClauseNode(null, evaCode);
    }

    /**
     * 删除已关联条款
     *
     * @param indexPage
     * @param evaCode
     */
    public void deleteRelation(String indexPage, String evaCode, String tendType) {
        // Removes the link on the current type first, then on every other type of the family, then
        // reloads the original type.
        try {
            String bidTypeTemp = tenderType;
            // tendType is forwarded unchanged to every type, so each type's XML is matched on the
            // same type argument.
            bidXMLUtil.delClauseNode(indexPage, evaCode, tendType);

            String[] bidTypes = getTenderTypes(tenderDataType);
            for (String tenderType : bidTypes) {
                if (!tenderType.equals(bidTypeTemp)) {
                    loadTenderDataXml(tenderType);
                    bidXMLUtil.delClauseNode(indexPage, evaCode, tendType);
                }
            }
            // Restores the controller to the type it had on entry; on an exception this line is
            // skipped and the controller may stay on another type.
            loadTenderDataXml(bidTypeTemp);
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
        }
    }

    /**
     * 确认关联
     */
    public void finishRelation() {
        // Marks linking as finished in every type of the family, using the same save, loop and
        // restore pattern as addRelationNode.
        try {
            String bidTypeTemp = tenderType;
            bidXMLUtil.relationFinish();
            String[] bidTypes = getTenderTypes(tenderDataType);
            for (String tenderType : bidTypes) {
                if (!tenderType.equals(bidTypeTemp)) {
                    loadTenderDataXml(tenderType);
                    bidXMLUtil.relationFinish();
                }
            }
            loadTenderDataXml(bidTypeTemp);
            // The success alert is shown only after all types were updated and the original type
            // reloaded.
            AlertUtil.alert("\u786e\u8ba4\u6210\u529f");
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
        }
    }

    /**
     * 点击生成招标文件（加密打包）之前的检核
     *
     * @param bidTypes
     * @return
     */
    public Boolean checkBidCheck(String bidTypes) {
        // Each comma-separated type is loaded and checked in order, so the controller is left on
        // the last listed type, and checkEvaItem runs only on that last type; e.g. "SW,JS" checks
        // both but calls checkEvaItem on JS.
        try {
            //检核评标项
            String[] bidTypesArr = bidTypes.split(",");
            for (String tenderType : bidTypesArr) {
                loadTenderDataXml(tenderType);
                bidXMLUtil.checkBidCheck();
            }
            bidXMLUtil.checkEvaItem();
        } catch (ClientException e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
            return false;
        }
        return true;
    }

    public void calculationEvaPrice(String bidType) {
        // Works on whatever type bidXMLUtil currently holds; the bidType argument is passed
        // through.
        bidXMLUtil.calculationEvaPrice(bidType);
    }

    /**
     * 创建请空临时文件
     */
    public void createBaseDir() throws ClientException {
        // 判断临时文件夹
        File tempDir = new File(BidConstant.TEMP_FILE_Path);
        // Creates the three temporary directories when missing, then empties the zip and etnd
        // ones; TEMP_FILE_Path is created but not emptied here.
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        File tempZipDir = new File(BidConstant.TEMP_ZIP_FILE_Path);
        if (!tempZipDir.exists()) {
            tempZipDir.mkdirs();
        }
        File tempEtndDir = new File(BidConstant.TEMP_ETND_Path);
        if (!tempEtndDir.exists()) {
            tempEtndDir.mkdirs();
        }
        // Clearing these ensures the later copy from TEMP_ETND_Path to the output folder contains
        // only files produced by the current run.
        FileUtil.delAllFile(tempZipDir.getAbsolutePath(), false);
        FileUtil.delAllFile(tempEtndDir.getAbsolutePath(), false);
    }

    /**
     * 生成加密的招标文件
     *
     * @param bidTypes
     * @param caPassword 签名证书密码
     */

    public void generateBidFile(String bidTypes, String caPassword, String mailerPassword) throws ClientException {
        //加载签名证书
        ICAService ca = null;
        try {
            // The CA service is opened with the password before anything else; a wrong password or
            // missing device shows an alert and stops before any folder is chosen.
            ca = CAUtil.initCAService(true, caPassword);
        } catch (Exception e) {
            AlertUtil.alert(e.getMessage());
            return;
        }

        // Output name is PROJECT_CODE followed by PACKAGE_SEQ in parentheses, then filtered by
        // getPathFilter into a name usable on disk.
        final String xmlName = data.getBidInfoData().get("PROJECT_CODE") + "(" + data.getBidInfoData().get("PACKAGE_SEQ") + ")";
        final String fileName = FileUtil.getPathFilter(xmlName, false);
        // 选择导出路径
        final String outPath = AlertUtil.folderChooser(MainApp.stage);

        // A cancelled folder dialog returns null and ends the method without touching temporary
        // files.
        if (outPath == null) {
            return;
        }
        File selectDir = new File(outPath);
        selectDir.list();

        // When the property "isContainAdvert" is "1", the thread is built with false and
        // encryption errors are reported through the callback instead of being thrown.
        final Boolean haveAdvert = "1".equals(ResourceFileUtil.getPropertyValue("isContainAdvert"));

        //清空临时文件
        FileUtil.deleteFileAll(new File(BidConstant.TEMP_FILE_Path));
        final File tempZipDir = new File(BidConstant.TEMP_ZIP_FILE_Path);
        final File tempEtndDir = new File(BidConstant.TEMP_ETND_Path);
        // Runs after TEMP_FILE_Path was deleted, so the temp tree is recreated and the zip and
        // etnd directories start empty.
        createBaseDir();
        final ICAService tempCaService = ca;
        // The CA service, file name and output folder are captured in finals so the background
        // thread sees the values from this call.
        final ThreadUtil thread = new ThreadUtil(!haveAdvert) {
            @Override
            protected Void call() throws Exception {
                // Sum of the sizes of all .etnd files produced in this run, checked against
                // tenderMaxLimit after the loop.
                Long fileSumSize = 0L;//计算总文件大小
                // One timestamp is taken for the whole run, so all types from one call share it in
                // their file names.
                String curTime = FileUtil.getCurTime();
                for (String tenderType : bidTypes.split(",")) {
                    // 判断投标目录的xml文件是否有附件或主pdf文件路径是否在文件中存在

                    String baseFilePath = BidConstant.getBidPath(packageId, tenderDataType, tenderType);
                    // Throws ClientException when the root directory, TenderData.xml or a main PDF
                    // is missing, ending the thread before this type is encrypted.
                    checkBidDirStructure(baseFilePath);

                    // E.g. a filtered name N, timestamp T and type SW give N + "_" + T + "_" + the
                    // text getBidTypeCN returns for SW + ".etnd".
                    String etndFileName = fileName + "_" + curTime + "_" + BidConstant.getBidTypeCN(tenderType) + ".etnd";

                    //加密结果文件 用于生成历史记录
                    String tempEtndOutFilePath = BidConstant.TEMP_ETND_Path + etndFileName;
                    String fileDecryptPassword = null;
                    Map<String, String> srcZipFileDigestMap = new HashMap<>();
                    try {
                        // The .etnd is written to the temp etnd directory first; encrypt returns
                        // the decryption password and fills srcZipFileDigestMap with digests of
                        // the zipped sources.
                        fileDecryptPassword = CAUtil.encrypt(baseFilePath, tempEtndOutFilePath, tenderType,
                                data.getBidInfoData(), caPassword, mailerPassword, srcZipFileDigestMap);
                        // Decrypting the fresh file with the returned password and the digest map
                        // verifies the output before it counts toward the run.
                        CAUtil.decryptEtndFile(tempCaService, tempEtndOutFilePath, fileDecryptPassword, srcZipFileDigestMap);
                    } catch (Exception e) {
                        // A failure on any type clears both temp directories, so .etnd files of
                        // types that already succeeded in this run are discarded too.
                        FileUtil.delAllFile(tempZipDir.getAbsolutePath(), false);
                        FileUtil.delAllFile(tempEtndDir.getAbsolutePath(), false);
                        // Without the advert setting the exception is rethrown to ThreadUtil; with
                        // it the page is told through the callback and the remaining types are
                        // skipped.
                        if (!haveAdvert) {
                            throw e;
                        }
                        setCallJsMethod("generateBidFileCallNew(\"" + e.getMessage() + "\",false)");
                        return null;
                    }

                    // 获取加密后的etnd文件大小
                    fileSumSize += new File(tempEtndOutFilePath).length();

                    // 每生成一个投标文件清空一次临时文件夹
                    FileUtil.delAllFile(BidConstant.TEMP_FILE_Path, false);
                    // ----------记录历史的xml附件---------------
                    String historyXml = "";
                    // History goes to the qualification root for family "2" and to the tenderee
                    // root for all others, one HistoryData.xml per package.
                    if ("2".equals(tenderDataType)) {
                        historyXml = BidConstant.QUALIFICATIONS_FILE_PATH + packageId
                                + "/HistoryData.xml";
                    } else {
                        historyXml = BidConstant.TENDEREE_FILE_PATH + packageId
                                + "/HistoryData.xml";
                    }
                    // The entry records the path the .etnd will have in the chosen folder,
                    // although the file is still in the temp directory and is copied there only
                    // after the size check.
                    BidXMLUtil.createHistoryXml(tenderType, historyXml, outPath + File.separator + etndFileName);
                }
                // 总大小不能超过上限
                int tenderMaxLimit = Integer.parseInt(ResourceFileUtil.getPropertyValue("tenderMaxLimit"));
                if (fileSumSize > 1024 * 1024 * tenderMaxLimit) {
                    // On exceeding the limit the temp files and all .etnd files are removed, so
                    // nothing reaches the output folder.
                    FileUtil.delAllFile(BidConstant.TEMP_FILE_Path, false);
                    FileUtil.delAllFile(tempEtndDir.getAbsolutePath(), false);
                    throw new ClientException("\u7f16\u5236\u7684\u603b\u6587\u4ef6\u4e0d\u80fd\u5927\u4e8e" + tenderMaxLimit + "M,\u8bf7\u91cd\u65b0\u7f16\u5236");
                }
                // 校验完毕后 将文件拷贝到指定文件夹
                FileUtil.copyDirAllFiles(BidConstant.TEMP_ETND_Path, outPath);
                setCallJsMethod("generateBidFileCall()");
                return null;
            }
        };
        thread.start();
    }

    /**
     * 生成加密的招标文件
     *
     * @param bidTypes
     * @param caPassword 签名证书密码
     */

    public void generateBidFileYQQ(String bidTypes, String caPassword, String mailerPassword, String certStr, String signCertDN) throws ClientException {
        //加载签名证书
        ICAService ca = null;
        try {

            // Unlike generateBidFile, the CA service is initialised from certStr rather than from
            // caPassword.
            ca = CAUtil.initCAService(true, certStr);
        } catch (Exception e) {
            AlertUtil.alert(e.getMessage());
            return;
        }

        // Output name is PROJECT_CODE with PACKAGE_SEQ in parentheses, filtered for disk use, the
        // same as in generateBidFile.
        final String xmlName = data.getBidInfoData().get("PROJECT_CODE") + "(" + data.getBidInfoData().get("PACKAGE_SEQ") + ")";
        final String fileName = FileUtil.getPathFilter(xmlName, false);
        // 选择导出路径
        final String outPath = AlertUtil.folderChooser(MainApp.stage);

        // Cancelling the folder dialog ends the method before any temporary file is touched.
        if (outPath == null) {
            return;
        }
        File selectDir = new File(outPath);
        selectDir.list();

        // When "isContainAdvert" is "1", encryption errors go to the callback instead of being
        // thrown, and the thread is built with false.
        final Boolean haveAdvert = "1".equals(ResourceFileUtil.getPropertyValue("isContainAdvert"));

        //清空临时文件
        FileUtil.deleteFileAll(new File(BidConstant.TEMP_FILE_Path));
        final File tempZipDir = new File(BidConstant.TEMP_ZIP_FILE_Path);
        final File tempEtndDir = new File(BidConstant.TEMP_ETND_Path);
        // Recreates the temp tree deleted just before and empties the zip and etnd directories.
        createBaseDir();
        final ICAService tempCaService = ca;
        // The thread body matches generateBidFile except that encryption uses encryptYQQ with
        // certStr and signCertDN.
        final ThreadUtil thread = new ThreadUtil(!haveAdvert) {
            @Override
            protected Void call() throws Exception {
                Long fileSumSize = 0L;//计算总文件大小
                // One timestamp shared by every type of this run.
                String curTime = FileUtil.getCurTime();
                for (String tenderType : bidTypes.split(",")) {
                    // 判断投标目录的xml文件是否有附件或主pdf文件路径是否在文件中存在

                    String baseFilePath = BidConstant.getBidPath(packageId, tenderDataType, tenderType);
                    // Aborts the thread with a ClientException when the directory, TenderData.xml
                    // or a main PDF does not match.
                    checkBidDirStructure(baseFilePath);

                    String etndFileName = fileName + "_" + curTime + "_" + BidConstant.getBidTypeCN(tenderType) + ".etnd";

                    //加密结果文件 用于生成历史记录
                    String tempEtndOutFilePath = BidConstant.TEMP_ETND_Path + etndFileName;
                    String fileDecryptPassword = null;
                    Map<String, String> srcZipFileDigestMap = new HashMap<>();
                    try {
                        // encryptYQQ also receives certStr and signCertDN, and like encrypt
                        // returns the decryption password and fills the digest map.
                        fileDecryptPassword = CAUtil.encryptYQQ(baseFilePath, tempEtndOutFilePath, tenderType,
                                data.getBidInfoData(), caPassword, mailerPassword, certStr, signCertDN, srcZipFileDigestMap);
                        // Decrypting the fresh file with the returned password and digest map
                        // verifies the output before it is counted.
                        CAUtil.decryptEtndFile(tempCaService, tempEtndOutFilePath, fileDecryptPassword, srcZipFileDigestMap);
                    } catch (Exception e) {
                        // Any failure clears both temp directories, dropping .etnd files already
                        // made in this run.
                        FileUtil.delAllFile(tempZipDir.getAbsolutePath(), false);
                        FileUtil.delAllFile(tempEtndDir.getAbsolutePath(), false);
                        // Rethrown without the advert setting; otherwise reported through the
                        // callback, and the remaining types are skipped.
                        if (!haveAdvert) {
                            throw e;
                        }
                        setCallJsMethod("generateBidFileCallNew(\"" + e.getMessage() + "\",false)");
                        return null;
                    }

                    // 获取加密后的etnd文件大小
                    fileSumSize += new File(tempEtndOutFilePath).length();

                    // 每生成一个投标文件清空一次临时文件夹
                    FileUtil.delAllFile(BidConstant.TEMP_FILE_Path, false);
                    // ----------记录历史的xml附件---------------
                    String historyXml = "";
                    // Family "2" keeps history under the qualification root; every other family
                    // uses the tenderee root.
                    if ("2".equals(tenderDataType)) {
                        historyXml = BidConstant.QUALIFICATIONS_FILE_PATH + packageId
                                + "/HistoryData.xml";
                    } else {
                        historyXml = BidConstant.TENDEREE_FILE_PATH + packageId
                                + "/HistoryData.xml";
                    }
                    // Records the final destination path before the copy at the end of the run.
                    BidXMLUtil.createHistoryXml(tenderType, historyXml, outPath + File.separator + etndFileName);
                }
                // 总大小不能超过上限
                int tenderMaxLimit = Integer.parseInt(ResourceFileUtil.getPropertyValue("tenderMaxLimit"));
                // Exceeding the limit deletes the temp and etnd files and throws, so the output
                // folder receives nothing.
                if (fileSumSize > 1024 * 1024 * tenderMaxLimit) {
                    FileUtil.delAllFile(BidConstant.TEMP_FILE_Path, false);
                    FileUtil.delAllFile(tempEtndDir.getAbsolutePath(), false);
                    throw new ClientException("\u7f16\u5236\u7684\u603b\u6587\u4ef6\u4e0d\u80fd\u5927\u4e8e" + tenderMaxLimit + "M,\u8bf7\u91cd\u65b0\u7f16\u5236");
                }
                // 校验完毕后 将文件拷贝到指定文件夹
                FileUtil.copyDirAllFiles(BidConstant.TEMP_ETND_Path, outPath);
                setCallJsMethod("generateBidFileCall()");
                return null;
            }
        };
        thread.start();
    }

    /**
     * 导入主PDF文件
     *
     */
    public boolean uploadMainPdf(String pdfUuid) {

        // The chooser runs on the calling thread; a cancelled dialog returns null and the method
        // returns false.
        final String filePath = AlertUtil.fileChooser(MainApp.stage, "*.pdf");
        try {
            if (filePath == null) {
                return false;
            }
            File file = new File(filePath);
            // Size limit in megabytes; e.g. pdfMaxLimit 20 rejects files over 20,971,520 bytes.
            int pdfMaxLimit = Integer.parseInt(ResourceFileUtil.getPropertyValue("pdfMaxLimit"));
            if (file.length() > 1024 * 1024 * pdfMaxLimit) {
                AlertUtil.alert("\u8bf7\u9009\u62e9\u5c0f\u4e8e " + pdfMaxLimit + "M\u7684PDF\uff01");
                return false;
            }
            // Checks the detected file type, not the extension, so a renamed non-PDF is rejected.
            if (!"pdf".equals(FileUtil.getFileType(file.getAbsolutePath()))) {
                AlertUtil.alert("\u8bf7\u52ff\u5c06\u5176\u5b83\u6587\u4ef6\u4fee\u6539\u4e3aPDF");
                return false;
            }
            // Both branches copy the same way and differ only in the isDarkPdf flag passed to
            // addMainPdfNode.
            boolean isDarkPdf = BidXMLUtil.isDarkPdf(pdfUuid);
            String pdfDir = BidXMLUtil.getPdfDirById(pdfUuid);
            if (isDarkPdf) {
                FileUtil.copyFile(filePath, BidConstant.getBidPath(packageId, tenderDataType, tenderType) + pdfDir + "/" + new File(filePath).getName(), false);
                // The size is stored as kilobytes with a fraction; e.g. 1536 bytes becomes 1536 /
                // 1024f = 1.5, stored as "1.5KB".
                bidXMLUtil.addMainPdfNode(pdfUuid, file.getName(), file.length() / 1024f + "KB", isDarkPdf);
                // Reloads the model so the page sees the new main-PDF node.
                data = bidXMLUtil.getBidModel();
            } else {
                // 拷贝文件到目标目录
                FileUtil.copyFile(filePath, BidConstant.getBidPath(packageId, tenderDataType, tenderType) + pdfDir + "/" + new File(filePath).getName(), false);
                bidXMLUtil.addMainPdfNode(pdfUuid, file.getName(), file.length() / 1024f + "KB", isDarkPdf);
                data = bidXMLUtil.getBidModel();
            }
        } catch (Exception e) {
            // Unlike most methods here, errors are logged through LogUtil rather than printed,
            // then alerted.
            LogUtil.error(e);
            AlertUtil.alert(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * "zh_CN" is kept only when reading the property throws; if the property lookup returns null
     * without throwing, null is returned.
     */
    public String getlanguage() {
        String language = "zh_CN";
        try {
            // 获取配置中的 LANGUAGE_CODE 值，获取失败时取默认值 zh_CN
            language = ResourceFileUtil.getPropertyValue("LANGUAGE_CODE");
        } catch (Exception e) {
            LogUtil.error("\u65e0\u6cd5\u83b7\u53d6LANGUAGE_CODE.");
        }
        return language;
    }

    /**
     * 合并表单
     *
     */
    public void mergeForm(String pdfUuid) {
        // The task merges the form tables into the main PDF and refreshes the page; it runs in the
        // background.
        final ThreadUtil thread = new ThreadUtil(true) {
            // This initialiser runs when the anonymous object is created, on the calling thread,
            // before start().
            String pdfDir = BidXMLUtil.getPdfDirById(pdfUuid);
            @Override
            protected Void call() throws Exception {
                String pdfPath = null;
                // Picks the first .pdf or .PDF file in the directory; with no match pdfPath stays
                // null and is passed on as null.
                for (File file : new File(BidConstant.getBidPath(packageId, tenderDataType, tenderType) + pdfDir).listFiles()) {
                    if (file.getName().endsWith(".pdf")||file.getName().endsWith(".PDF")){
                        pdfPath = file.getAbsolutePath();
                        break;
                    }
                }
                // The merge runs only after checkMergeForm passes; a ClientException ends the task
                // before the PDF is touched.
                bidXMLUtil.checkMergeForm();
                // Appends the form tables from getMergeForm into the PDF file in place.
                new PDFService().appPdfTable(pdfPath, bidXMLUtil.getMergeForm());
                bidXMLUtil.finshMergeForm(pdfUuid);
                // The merge state set by finshMergeForm is written to disk before initPdf rereads
                // the XML, so the reload sees it.
                bidXMLUtil.xmlWriter();
                initPdf(tenderType);
                AlertUtil.alert("\u8868\u5355\u5408\u5e76\u6210\u529f");
                // The pdfUuid is embedded in single quotes inside the callback expression.
                setCallJsMethod("initMainPdfDiv('"+pdfUuid+"')");
                return null;
            }
        };
        thread.start();
    }

    /**
     * 投标文件确认后表类个数
     */
    public int getTableListCount() {
        return bidXMLUtil.getTableListCount();
    }

    /**
     * 主PDF盖章
     *
     * @param signFlag 0盖章，1覆章
     */
    public void sealMainPdf(int signFlag, final String pdfUuid) {
        // Opens the seal window for the first PDF in the directory of pdfUuid, after the check
        // passes; only ClientException is caught here.
        try {
            // 保存信息前检核
            bidXMLUtil.checkPdfSeal(pdfUuid);
            Stage stage = new Stage();
            File pdfFile = null;
            String pdfDir = BidXMLUtil.getPdfDirById(pdfUuid);
            pdfFile = new File(BidConstant.getBidPath(packageId, tenderDataType, tenderType) + pdfDir);
            // Only the first file ending in .pdf/.PDF is used because of the break after the
            // window opens.
            for (File file : pdfFile.listFiles()) {
                if (file.getName().endsWith(".pdf")||file.getName().endsWith(".PDF")) {
                    // signFlag 0 is a first seal: the page count is stored first; 1 skips this and
                    // goes straight to the window.
                    if (signFlag == 0) {
                        int pdfPages = new PDFService().getPdfPages(file.getAbsolutePath());
                        // A page count of 0 is treated as an unreadable PDF and stops the seal
                        // with an alert.
                        if (pdfPages == 0) {
                            throw new ClientException("PDF\u6587\u4ef6\u5f02\u5e38\uff0c\u8bf7\u5220\u9664pdf\u6587\u4ef6\u5e76\u91cd\u8bd5\uff01");
                        }
                        // The count is saved through a new BidXMLUtil for the same type, not
                        // through the controller's bidXMLUtil.
                        new BidXMLUtil(tenderType, packageId, tenderDataType).savePdfPages(pdfUuid, pdfPages);
                    }

                    // A separate Stage and PDFController are created, so the seal window does not
                    // replace pdfController.
                    new MainApp("/html/pdfSeal.html", new PDFController(stage, file.getAbsolutePath(), packageId, tenderType, tenderDataType, signFlag, pdfUuid), stage);
                    break;
                }
            }
        } catch (ClientException e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
        }
    }

    /**
     * 主pdf盖章页面保存
     *
     * @param uuid
     */
    public void pdfSealSave(String uuid) {
        try {
            // Errors are printed only; the page receives no alert or return value.
            bidXMLUtil.pdfSealSave(uuid);
        } catch (ClientException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除主PDF文件
     *
     * @param uuId
     * @throws IOException
     */
    public boolean deleteMainPdf(String uuId) throws IOException {
        // 关闭PDF
        if (pdfController != null) {
            // The viewer is closed so its file can be deleted, but pdfController keeps pointing at
            // it.
            pdfController.closePdf();
        }
        try {
            // When no directory is found for the id, the code looks up nodes of type "B" for the
            // current type and takes index 0 as the id and index 1 as the directory, only when
            // exactly two values are returned.
            String pdfDir = BidXMLUtil.getPdfDirById(uuId);
            if (StringUtils.isEmpty(pdfDir)) {
                List<String> pdfDirList = BidXMLUtil.getPdfDirByNodeType("B", tenderType);
                if (pdfDirList != null && pdfDirList.size() == 2) {
                    pdfDir = pdfDirList.get(1);
                    uuId = pdfDirList.get(0);
                }
            }
            // 删除PDF目录下的文件
            FileUtil.delAllFile(BidConstant.getBidPath(packageId, tenderDataType, tenderType) + pdfDir, false);

            // 删除主PDF下关联的条款 如果有多个投标文件 则同步删除
            String bidTypeTemp = tenderType;
            // Clause links made from this type are removed here and, in the loop, from every other
            // type of the family; the main-PDF node itself is removed only from the current type.
            bidXMLUtil.delClauseNode(bidTypeTemp);
            bidXMLUtil.delMainPdfNode(uuId);
            String[] bidTypes = getTenderTypes(tenderDataType);
            for (String tenderType : bidTypes) {
                if (!tenderType.equals(bidTypeTemp)) {
                    // 删除条款关系
                    loadTenderDataXml(tenderType);
                    // The saved type, not the loop type, is passed, so each other type drops the
                    // links that came from the current type.
                    bidXMLUtil.delClauseNode(bidTypeTemp);
                }
            }
            // 重新加载初始化tenderType
            initPdf(bidTypeTemp);
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * 删除主PDF节点
     *
     * @param uuId
     */
    public void delMainPdfNode(String uuId) {
        // Failure is only printed; the caller gets no signal.
        try {
            bidXMLUtil.delMainPdfNode(uuId);
        } catch (ClientException e) {
            e.printStackTrace();
        }
    }

    /**
     * 查看主PDF
     *
     * @param pdfId
     */
    public void viewMainPdf(String pdfId) {
        // Opens each .pdf/.PDF file in the directory through the Windows explorer command; more
        // than one match opens each of them.
        String pdfDirPath = null;
        String pdfDir = BidXMLUtil.getPdfDirById(pdfId);
        pdfDirPath = BidConstant.getBidPath(packageId, tenderDataType, tenderType) + pdfDir;

        try {
            // listFiles returns null when the directory does not exist, and iterating null throws
            // NullPointerException, which this IOException handler does not catch.
            for (File file : new File(pdfDirPath).listFiles()) {
                if (file.getName().endsWith(".pdf")||file.getName().endsWith(".PDF")) {
                    Runtime.getRuntime().exec("explorer /open, " + file.getPath());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
        }
    }

    /**
     * 下载主PDF
     *
     * @param pdfId
     */
    public void downMainPdf(String pdfId) {
        // A save dialog is shown for every file in the directory, not only PDFs; cancelling one
        // skips just that file.
        String pdfDirPath = null;
        String pdfDir = BidXMLUtil.getPdfDirById(pdfId);
        pdfDirPath = BidConstant.getBidPath(packageId, tenderDataType, tenderType) + pdfDir;

        for (File file : new File(pdfDirPath).listFiles()) {
            String outPath = AlertUtil.fileSave(new Stage(), file.getName(), false, ".pdf");
            if (outPath != null) {
                try {
                    // Copies the file with true as the last argument, unlike the other copies in
                    // this class, which pass false.
                    FileUtil.copyFile(file.getPath(), outPath, true);
                    AlertUtil.alert("\u4e0b\u8f7d\u6210\u529f");
                } catch (Exception e) {
                    e.printStackTrace();
                    AlertUtil.alert(e.getMessage());
                }
            }
        }
    }

    /**
     * 表单的确认
     *
     * @param uuid
     */
    public boolean finishMainPdf(String uuid) {
        // The form is marked with status "1" and written only after checkMainPdf passes; otherwise
        // the error is alerted and false returned.
        try {
            // 投标确认前校验
            bidXMLUtil.checkMainPdf(uuid);
            // 投标确认
            bidXMLUtil.fileFinish(uuid, "1");
            bidXMLUtil.xmlWriter();
            AlertUtil.alert("\u786e\u8ba4\u6210\u529f");
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * 校验价格格式
     *
     * @param price
     * @return
     */
    public Boolean volidatePrice(String price) {
        // 过滤出小数点前后的内容
        if (price.indexOf(".") != -1) {
            // Splits at the dot: the integer part must have 1 to 13 characters and the fraction 1
            // to 6; e.g. "123.45" passes, "1.2.3" gives three parts and fails, and ".5" has an
            // empty integer part and fails.
            String[] strArr = price.split("\\.");
            // split drops trailing empty strings, so "12." yields a single element and is rejected
            // here.
            if (strArr.length != 2) {
                return false;
            }
            if (strArr[0].length() > 13 || strArr[0].length() < 1) {
                return false;
            }
            // 如果小数点后的长度大于6位则返回 false
            if (strArr[1].length() > 6 || strArr[1].length() < 1) {
                return false;
            }
        } else {
            // 如果整数长度大于13位 则返回false
            if (price.length() > 13 || price.length() < 1) {
                // Without a dot only the length 1 to 13 is checked; an empty string fails. Only
                // lengths are checked, so for example "abc" returns true.
                return false;
            }
        }
        return true;
    }

    /**
     * 设备机械价格控制
     *
     * @param uuId
     * @return
     */
    public String getTsControlPrice(String uuId) {
        // Returned as given by BidXMLUtil for the uuId.
        return bidXMLUtil.getTsControlPrice(uuId);
    }

    /**
     * 返标价格
     *
     * @param uuId
     * @param jsonStr
     * @return
     */

    public Boolean checkKbAFrom(String uuId, String jsonStr) {
        // No try block: a runtime exception from BidXMLUtil reaches the caller.
        return bidXMLUtil.checkKbAFrom(uuId, jsonStr);
    }

    /**
     * 保设备机械_A
     *
     * @param uuId
     * @param jsonStr
     * @return
     */
    public String submitPriceData(String uuId, String jsonStr) {
        // Returns the message only when it equals the fixed literal compared below; in that case
        // the form is marked "1" and written.
        String returnStr = "";
        try {
            String message = bidXMLUtil.submitPriceData(uuId, jsonStr);
            if ("\u4fdd\u5b58\u6210\u529f".equals(message)) {
                returnStr = message;
                bidXMLUtil.fileFinish(uuId, "1");
                bidXMLUtil.xmlWriter();
            }
            // The model is reread and the message alerted whatever the message was, so a refused
            // save still refreshes the page data.
            data = bidXMLUtil.getBidModel();
            AlertUtil.alert(message);
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
        }
        return returnStr;
    }

    /**
     * check设备_B价格
     *
     * @param uuId
     * @param jsonArrStr
     * @return
     */
    public Boolean checkPriceFromB(String uuId, String jsonArrStr) {
        // Both checks must pass; the first ClientException is alerted and yields false.
        try {
            bidXMLUtil.checkMergeCol(uuId, jsonArrStr);
            bidXMLUtil.checkFinish(uuId);
        } catch (ClientException e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * 设备机械价格_二
     */
    public String submitPriceDataTwo(String uuId, String jsonArrStr) {
        // Same flow as submitPriceData but through submitPriceDataTwo for multi-row JSON data.
        String returnStr = "";
        try {
            String message = bidXMLUtil.submitPriceDataTwo(uuId, jsonArrStr);
            // Status "1" and the XML write happen only for the fixed literal message; other
            // messages are just alerted.
            if ("\u4fdd\u5b58\u6210\u529f".equals(message)) {
                returnStr = message;
                bidXMLUtil.fileFinish(uuId, "1");
                bidXMLUtil.xmlWriter();
            }
            data = bidXMLUtil.getBidModel();
            AlertUtil.alert(message);
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
        }
        return returnStr;
    }

    /**
     * 投标附件
     *
     * @param tenderDataType
     * @param packageId
     * @param uuid
     */
    public void choiceBidFile(String tenderDataType, String packageId, final String uuid) {
        // The file chooser runs on the calling thread before the task starts; here the
        // tenderDataType parameter holds a type code such as "SW" or "ZGYS", and it shadows the
        // field.
        try {
            String path = AlertUtil.fileChooser(MainApp.stage, null);
            ThreadUtil thread = new ThreadUtil(true) {
                // Stays empty on success, so the alert after a successful copy shows an empty
                // message.
                String message = "";

                @Override
                protected Void call() throws Exception {
                    // A cancelled chooser gives null, which skips the copy and the alert but still
                    // reaches the callback.
                    if (null != path && !"".equals(path)) {

                        File newFile = new File(path);
                        // The type code is passed to queryUploadFile, which combines it with the
                        // controller's family field to find the attachment folder.
                        List<String> existingFiles = queryUploadFile(tenderDataType);
                        // Names are compared exactly; a file with the same name already attached
                        // is refused and only the message is set.
                        if (existingFiles.contains(newFile.getName())) {
                            message = "\u9644\u4ef6\u7684\u6587\u4ef6\u540d\u5df2\u5b58\u5728,\u5982\u679c\u60a8\u4e00\u5b9a\u8981\u4e0a\u4f20\u7684\u8bdd,\u8bf7\u5bf9\u9644\u4ef6\u7684\u6587\u4ef6\u540d\u7a0d\u505a\u4fee\u6539.";
                        } else {
                            String toFilePath = "";
                            // Each type maps to its own AttachFiles folder under the package root,
                            // ZGYS under the qualification root and all others under the tenderee
                            // root.
                            switch (tenderDataType) {
                                case "SW":
                                    toFilePath = BidConstant.TENDEREE_FILE_PATH + packageId + "/" + "BusinessFiles"
                                            + "/" + "AttachFiles" + "/" + newFile.getName();
                                    break;
                                case "JS":
                                    toFilePath = BidConstant.TENDEREE_FILE_PATH + packageId + "/" + "TechnologyFiles"
                                            + "/" + "AttachFiles" + "/" + newFile.getName();
                                    break;
                                case "JG":
                                    toFilePath = BidConstant.TENDEREE_FILE_PATH + packageId + "/" + "PriceFiles" + "/"
                                            + "AttachFiles" + "/" + newFile.getName();
                                    break;
                                case "DB":
                                    toFilePath = BidConstant.TENDEREE_FILE_PATH + packageId + "/" + "TargetFiles" + "/"
                                            + "AttachFiles" + "/" + newFile.getName();
                                    break;
                                case "ZGYS":
                                    toFilePath = BidConstant.QUALIFICATIONS_FILE_PATH + packageId + "/"
                                            + "QualificationsFiles" + "/" + "AttachFiles" + "/" + newFile.getName();
                                    break;
                                case "ZB":
                                    toFilePath = BidConstant.TENDEREE_FILE_PATH + packageId + "/" + "WholeFiles" + "/"
                                            + "AttachFiles" + "/" + newFile.getName();
                                    break;
                                case "ONE":
                                    toFilePath = BidConstant.TENDEREE_FILE_PATH + packageId + "/" + "FirstMailFiles"
                                            + "/" + "AttachFiles" + "/" + newFile.getName();
                                    break;
                                case "TWO":
                                    toFilePath = BidConstant.TENDEREE_FILE_PATH + packageId + "/" + "SecondMailFiles"
                                            + "/" + "AttachFiles" + "/" + newFile.getName();
                                    break;

                                default:
                                    break;
                            }
                            // 拷贝文件
                            File parFile = new File(toFilePath).getParentFile();
                            // Creates the attachment folder on first upload.
                            if (!parFile.exists()) {
                                parFile.mkdirs();
                            }
                            FileUtil.copyFile(path, toFilePath, false);
                            // Status "0" marks the form as changed and unconfirmed after an
                            // attachment is added.
                            bidXMLUtil.fileFinish(uuid, "0");
                            bidXMLUtil.xmlWriter();
                        }
                        AlertUtil.alert(message);
                    }
                    // Runs on every path through the task, including a cancelled chooser and a
                    // duplicate name.
                    setCallJsMethod("uplodeFileCallBack()");
                    return null;
                }
            };
            thread.start();
            // Runs right after start(), without waiting for the task, so it may see the folder
            // before the copy finishes.
            bidXMLUtil.updateProperties();
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
        }
    }

    /**
     * The folder depends on the family field and the type parameter together; e.g. family "3" with
     * "JG" gives the PriceFiles/AttachFiles folder, while a pair that matches no case leaves path
     * "" and FileUtil.getFileNames gets an empty path.
     */
    public List<String> queryUploadFile(String tenderType) {
        String path = "";
        // Family "2" uses the qualification folder whatever tenderType is.
        if ("2".equals(tenderDataType)) {
            path = BidConstant.QUALIFICATIONS_FILE_PATH + packageId + "/" + "QualificationsFiles" + "/"
                    + "AttachFiles";
        }
        if ("4".equals(tenderDataType)) {
            switch (tenderType) {
                case "ZB":
                    path = BidConstant.TENDEREE_FILE_PATH + packageId + "/" + "WholeFiles" + "/" + "AttachFiles";
                    break;
                case "DB":
                    path = BidConstant.TENDEREE_FILE_PATH + packageId + "/" + "TargetFiles" + "/" + "AttachFiles";
                    break;
            }
        }
        if ("3".equals(tenderDataType)) {
            switch (tenderType) {
                case "SW":
                    path = BidConstant.TENDEREE_FILE_PATH + packageId + "/" + "BusinessFiles" + "/" + "AttachFiles";
                    break;
                case "JS":
                    path = BidConstant.TENDEREE_FILE_PATH + packageId + "/" + "TechnologyFiles" + "/" + "AttachFiles";
                    break;
                case "JG":
                    path = BidConstant.TENDEREE_FILE_PATH + packageId + "/" + "PriceFiles" + "/" + "AttachFiles";
                    break;
                case "DB":
                    path = BidConstant.TENDEREE_FILE_PATH + packageId + "/" + "TargetFiles" + "/" + "AttachFiles";
                    break;
            }
        }

        if ("5".equals(tenderDataType)) {
            switch (tenderType) {
                case "ONE":
                    path = BidConstant.TENDEREE_FILE_PATH + packageId + "/" + "FirstMailFiles" + "/" + "AttachFiles";
                    break;
                case "TWO":
                    path = BidConstant.TENDEREE_FILE_PATH + packageId + "/" + "SecondMailFiles" + "/" + "AttachFiles";
                    break;
            }
        }
        return FileUtil.getFileNames(path);
    }

    /**
     * Maps a type code to its AttachFiles folder independent of the family; an unknown code is
     * logged and "" returned.
     */
    public String getPath(String tenderType) {
        String path = "";
        switch (tenderType) {
            case "ZGYS":
                path = BidConstant.QUALIFICATIONS_FILE_PATH + packageId + "/" + "QualificationsFiles" + "/"
                        + "AttachFiles";
                break;
            case "SW":
                path = BidConstant.TENDEREE_FILE_PATH + packageId + "/" + "BusinessFiles" + "/" + "AttachFiles";
                break;
            case "JS":
                path = BidConstant.TENDEREE_FILE_PATH + packageId + "/" + "TechnologyFiles" + "/" + "AttachFiles";
                break;
            case "JG":
                path = BidConstant.TENDEREE_FILE_PATH + packageId + "/" + "PriceFiles" + "/" + "AttachFiles";
                break;
            case "DB":
                path = BidConstant.TENDEREE_FILE_PATH + packageId + "/" + "TargetFiles" + "/" + "AttachFiles";
                break;
            case "ZB":
                path = BidConstant.TENDEREE_FILE_PATH + packageId + "/" + "WholeFiles" + "/" + "AttachFiles";
                break;
            case "ONE":
                path = BidConstant.TENDEREE_FILE_PATH + packageId + "/" + "FirstMailFiles" + "/" + "AttachFiles";
                break;
            case "TWO":
                path = BidConstant.TENDEREE_FILE_PATH + packageId + "/" + "SecondMailFiles" + "/" + "AttachFiles";
                break;
            default:
                LogUtil.error("\u5f53\u524d\u6295\u6807\u6587\u4ef6\u7c7b\u578b\u672a\u652f\u6301\uff1a" + tenderType);
                break;
        }
        return path;
    }

    public void deleteUploadFile(String tenderType, String fileName, String uuid) {

        // The folder path ends with "/" so fileName is resolved inside it.
        String baseDir = getPath(tenderType) + "/";
        File f = new File(baseDir + fileName);
        // Names that resolve outside the attachment folder, e.g. "../TenderData.xml", are ignored
        // without any alert.
        if (!isInsideDir(baseDir, f)) {
            return;
        }
        // The success alert follows whatever delete() returns.
        f.delete();
        AlertUtil.alert("\u5220\u9664\u6210\u529f");
        try {
            // The status is reset to "0" after a removal, like after an upload, and written to
            // disk.
            bidXMLUtil.updateProperties();
            bidXMLUtil.fileFinish(uuid, "0");
            bidXMLUtil.xmlWriter();
        } catch (ClientException e) {
            e.printStackTrace();
        }
    }

    /**
     * Here the tenderDataType parameter is used as a type code for getPath.
     */
    public void saveAsUploadFile(String tenderDataType, String fileName) {
        try {
            String baseDir = getPath(tenderDataType) + "/";
            String path = baseDir + fileName;
            // The same containment check as deleteUploadFile; an outside path returns silently.
            if (!isInsideDir(baseDir, new File(path))) {
                return;
            }
            // The dialog proposes the file's own name with the "*.xls" filter whatever the
            // attachment's type is.
            String savePath = AlertUtil.fileSave(MainApp.stage, new File(path).getName(), false, "*.xls");
            if (savePath == null) {
                return;
            }
            FileUtil.copyFile(path, savePath, false);

        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
        }

    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved before the prefix test.
     */
    private boolean isInsideDir(String baseDir, File file) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            // Appending the separator makes "/a/b/" fail to match "/a/bc/x", which a plain prefix
            // test on "/a/b" would accept.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A canonicalisation error counts as outside, so callers skip the file.
            LogUtil.error(e);
            return false;
        }
    }

    /**
     * 人民币转换大写
     *
     * @param num
     * @return
     */
    public String price2RMB(String num) {
        // Any conversion error is logged and "" returned.
        String result = "";
        try {
            result = ConvertUpMoneyUtil.toChinese(num);
        } catch (Exception e) {
            LogUtil.error(e);
        }
        return result;
    }

    /**
     * 设备机械_D 保存货币信息的设置
     *
     * @param uuid
     */
    public void finishBidFile(String uuid, String currency) {
        // Stores the currency, marks the form "1" and writes the XML, in that order.
        try {
            bidXMLUtil.setCurrency(currency);
            bidXMLUtil.fileFinish(uuid, "1");
            bidXMLUtil.xmlWriter();
            AlertUtil.alert("\u786e\u8ba4\u6210\u529f");
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
        }
    }

    /**
     * 修改表单的状态
     *
     * @param uuid
     * @param ofTrue
     */
    public void finishForm(String uuid, String ofTrue) {
        // ofTrue is written as the form status unchanged, so the caller decides between "0" and
        // "1".
        try {
            bidXMLUtil.fileFinish(uuid, ofTrue);
            bidXMLUtil.xmlWriter();
        } catch (ClientException e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
        }
    }

    /**
     * 获取表单标题信息
     *
     */
    public void setTitleData(String uuId) {
        // The return value of getTitleData is discarded; only the model reread on the next line
        // reaches the page through data.
        try {
            bidXMLUtil.getTitleData(uuId);
            data = bidXMLUtil.getBidModel();
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
        }
    }

    /**
     * 选择的PDF是否是暗标
     *
     * @param uuid
     * @return
     */
    public boolean isDarkPdf(String uuid) {
        // Any error is reported as a non-dark PDF.
        try {
            return BidXMLUtil.isDarkPdf(uuid);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * 功能描述:价格_二新增的方法
     *
     */
    public void editSubQuotation(String uuId) {
        // Called after every row change in this class before the status reset.
        try {
            bidXMLUtil.editSubQuotation(uuId);
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
        }
    }

    /**
     * 功能描述:选择并导入excel
     *
     */
    public String choiceFile(final String tenderDataType, final String uuId, final String pathType,final Boolean delPdf) {
        // With pathType "0" only the chooser runs and its path is returned ("" when cancelled);
        // any other value is treated as the file to import, started in the background while null
        // is returned at once.
        try {
            String path;
            if (!"0".equals(pathType)) {
                path = pathType;
                // A null pathType also takes this branch and fails this test, so null is returned
                // without an import.
                if (null != path) {
                    final String path1 = path;
                    ThreadUtil thread = new ThreadUtil(true) {
                        @Override
                        protected Void call() throws Exception {
                            File dile = new File(path1);
                            // The Excel file is parsed into rows and handed to importData, which
                            // returns a message string.
                            String message = bidXMLUtil.importData(uuId, ExcelPoiUtil.ImportExcel(dile));
                            // Only the fixed literal message triggers the follow-up steps; any
                            // other message is just shown.
                            if ("\u5bfc\u5165\u6210\u529f".equals(message)) {

                                editSubQuotation(uuId);
                                bidXMLUtil.fileFinish(uuId, "0");
                                // delPdf is a Boolean, so a null value throws NullPointerException
                                // when unboxed here.
                                if(delPdf){
                                    // deleteMainPdf removes the PDF files and clause links of the
                                    // current type and reloads it through initPdf; the else branch
                                    // writes the XML instead.
                                    deleteMainPdf(uuId);// 导入成功后删除主PDF
                                }else{
                                    bidXMLUtil.xmlWriter();
                                }
                            }
                            setCallJsMethod("newCallback()");
                            AlertUtil.alert(message);
                            return null;
                        }
                    };
                    thread.start();
                }
                return null;
            } else { // 如果是未导入数据的情况
                path = AlertUtil.fileChooser(MainApp.stage, tenderDataType);
                if (null == path) {
                    return "";
                }
            }
            return path;
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
            return null;
        }
    }

    /**
     * 功能描述:导出excel 表单
     *
     */
    public void exportExcel(final String uuid) {
        // The chapter name gives both the temporary .xls name and the name proposed in the save
        // dialog.
        final String fileName = bidXMLUtil.getChapterChaName(uuid);
        final String path = BidConstant.TEMP_FILE_Path + fileName + ".xls";
        final String savePath = AlertUtil.fileSave(MainApp.stage, new File(path).getName(), false, "*.xls");
        // A cancelled dialog skips the export entirely.
        if (savePath != null) {
            ThreadUtil thread = new ThreadUtil(true) {

                @Override
                protected Void call() throws Exception {
                    // These two reads sit outside the inner try, so their exceptions are not
                    // alerted by this method.
                    List<Map<String, String>> titleDataList = bidXMLUtil.getTitleList(uuid);
                    Map<String, List<Map<String, String>>> dataMap = bidXMLUtil.getDataMap(uuid);
                    try {
                        for (int i = titleDataList.size() - 1; i >= 0; i--) {
                            // Any title with BE_ACCOUNT "1" removes the "99999" entry from the
                            // data; removing it more than once has no further effect.
                            if ("1".equals(titleDataList.get(i).get("BE_ACCOUNT"))) {
                                dataMap.remove("99999");
                            }
                        }
                        ExcelPoiUtil.ExportExcel(path, fileName, titleDataList, dataMap, uuid);
                        // The file is built in the temp folder, copied to the chosen path, then
                        // the whole temp folder is emptied.
                        FileUtil.copyFile(path, savePath, false);
                        // 删除path里的所有文件
                        FileUtil.delAllFile(BidConstant.TEMP_FILE_Path, false);
                        // 确定成功
                        AlertUtil.alert("\u5bfc\u51fa\u6210\u529f");
                    } catch (Exception e) {
                        e.printStackTrace();
                        AlertUtil.alert(e.getMessage());
                    }
                    return null;
                }
            };
            thread.start();
        }

    }

    /**
     * 功能描述:删除时判断一下是否已删过 或有关联的套打数据
     *
     */
    public Boolean ifDelete(String index, String uuid) {
        // Only "0" means the row may be deleted; any other value, including null, gives false.
        String isbring = bidXMLUtil.ifDelete(index, uuid);
        if ("0".equals(isbring)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 功能描述: 删除一行
     *
     */
    public Boolean deleteOneRow(String index, String uuid) {
        // Success is recognised by the fixed literal message; only then the form is updated,
        // marked "0" and written.
        String message = "";
        try {
            message = bidXMLUtil.deleteFileRow(index, uuid);
            if ("\u5220\u9664\u6210\u529f".equals(message)) {

                editSubQuotation(uuid);
                bidXMLUtil.fileFinish(uuid, "0");
                bidXMLUtil.xmlWriter();
                // The model is reread here and again inside setTitleData, which also calls
                // getTitleData for the form.
                data = bidXMLUtil.getBidModel();
                setTitleData(uuid);

                AlertUtil.alert(message);
                return true;
            } else {
                AlertUtil.alert(message);
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
            return false;
        }
    }

    /**
     * 功能描述:获取当前行的最大编号
     *
     * @throws ClientException
     */
    public String getMaxSequence(String uuid, String selectSeq, Boolean ifSon) throws ClientException {
        // Passes the three arguments straight to BidXMLUtil and lets its ClientException through.
        return bidXMLUtil.getMaxSequence(uuid, selectSeq, ifSon);
    }

    public String selectMaxSonSeq(String uuid, String selectSeq) {
        // No exception handling; a runtime error reaches the caller.
        return bidXMLUtil.selectMaxSonSeq(uuid, selectSeq);
    }

    /**
     * 功能描述:保存时触发
     *
     */
    public String submitOneRow(String index, String uuid, String jsonStr, String type) {
        // Returns the message only when it equals one of the two fixed literals; otherwise "".
        String returnStr = "";
        try {
            String message = bidXMLUtil.submitFileRow(index, uuid, jsonStr, type);
            if ("\u6dfb\u52a0\u6210\u529f".equals(message) || "\u4fee\u6539\u6210\u529f".equals(message)) {
                returnStr = message;
                editSubQuotation(uuid);
                bidXMLUtil.fileFinish(uuid, "0");
            }
            // Unlike submitPriceData, the XML is written even when the message is not one of the
            // success literals.
            bidXMLUtil.xmlWriter();
            setTitleData(uuid);
            data = bidXMLUtil.getBidModel();
            AlertUtil.alert(message);
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
        }
        return returnStr;
    }

    /**
     * 功能描述: 返回
     *
     */
    public void backAppMain() {
        try {
            // The static document state of BidXMLUtil is cleared before the main page is built.
            BidXMLUtil.clearDocument();
            new MainApp("/html/main.html", new MainController(), MainApp.stage);
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
        }

    }

    // 获取数据对象
    public BidModel getData() {
        // Returns the last snapshot; it is stale until one of the refreshing methods runs again.
        return data;
    }

    /**
     * 转化为key集合
     */
    public List<String> mapToKeyList(Map<String, List<Map<String, String>>> map) {
        // Keys come in the iteration order of the map passed in.
        List<String> list = new ArrayList<String>();
        for (String key : map.keySet()) {
            list.add(key);
        }
        return list;
    }

    /**
     * Description: 属性转换为属性值
     *
     * @param attributeList
     * @return Map<String,String>
     */
    private Map<String, String> getAttributeMap(List<Attribute> attributeList) {
        // Each attribute's name becomes a key and its value the value.
        Map<String, String> attributeMap = new HashMap<String, String>();
        for (Attribute attribute : attributeList) {
            attributeMap.put(attribute.getName(), attribute.getValue());
        }
        return attributeMap;
    }

    /**
     * 文件备份恢复功能
     */
    // 文件备份加密
    public void backupFile() {
        // The family check comes first, so family "2" always backs up the qualification folder;
        // otherwise the type chooses the folder, with getBidPath for types outside SW/JS/JG/DB.
        String fileName = packageId + "_";
        String path = "";
        if ("2".equals(tenderDataType)) {
            fileName = fileName + "\u8d44\u683c\u7533\u8bf7\u6587\u4ef6";
            path = BidConstant.QUALIFICATIONS_FILE_PATH + packageId + "/" + "QualificationsFiles";
        } else if ("SW".equals(tenderType)) {
            fileName = fileName + "\u5546\u52a1\u6587\u4ef6";
            path = BidConstant.TENDEREE_FILE_PATH + packageId + "/" + "BusinessFiles";
        } else if ("JS".equals(tenderType)) {
            fileName = fileName + "\u6280\u672f\u6587\u4ef6";
            path = BidConstant.TENDEREE_FILE_PATH + packageId + "/" + "TechnologyFiles";
        } else if ("JG".equals(tenderType)) {
            fileName = fileName + "\u4ef7\u683c\u6587\u4ef6";
            path = BidConstant.TENDEREE_FILE_PATH + packageId + "/" + "PriceFiles";
        } else if ("DB".equals(tenderType)) {
            fileName = fileName + "\u5b9a\u6807\u6587\u4ef6";
            path = BidConstant.TENDEREE_FILE_PATH + packageId + "/" + "TargetFiles";
        } else {
            fileName = fileName + BidConstant.getBidTypeCN(tenderType);
            path = BidConstant.getBidPath(packageId, tenderDataType, tenderType);
        }
        // A cancelled dialog ends the method without creating any file.
        String outPath = AlertUtil.fileSave(MainApp.stage, fileName + ".bkuptd", false, "*.bkuptd");
        if (outPath != null) {
            // The zip is staged in the temp folder under the same base name with ".ZIP";
            // deleteOnExit removes it when the JVM exits if the cleanup below does not run.
            File temp = new File(BidConstant.TEMP_FILE_Path + "/" + fileName + ".ZIP");
            temp.deleteOnExit();
            try {
                // Zips the chosen folder, then encrypts the zip into the chosen output file.
                ZipFileUtil.toZip(path, temp.getAbsolutePath(), true);
                AesFileUtils.encrypt(temp.getPath(), outPath, "BACKUP_KEY_PLACEHOLDER");
                // 删除path里的所有文件
                FileUtil.delAllFile(BidConstant.TEMP_FILE_Path, false);
                AlertUtil.alert("\u6587\u4ef6\u5907\u4efd\u6210\u529f");
                return;
            } catch (Exception e) {
                e.printStackTrace();
                AlertUtil.alert("\u5907\u4efd\u5931\u8d25" + e.getMessage());
                return;
            }
        }
    }

    /**
     * The chooser runs on the calling thread; the decrypt and unzip run in the background.
     */
    public void restoreFile() throws IOException {
        String selectPath = AlertUtil.fileChooser(MainApp.stage, "*.bkuptd");
        if (selectPath != null) {
            ThreadUtil thread = new ThreadUtil(true) {

                @Override
                protected Void call() throws Exception {
                    if (selectPath != null) {
                        // 恢复目标路径
                        String path = "";
                        // Family "2" restores into the qualification folder; every other family
                        // starts from the package root and adds the type folder below.
                        if ("2".equals(tenderDataType)) {
                            path = BidConstant.QUALIFICATIONS_FILE_PATH + packageId + "/" + "QualificationsFiles"
                                    + "/";
                        } else {
                            path = BidConstant.TENDEREE_FILE_PATH + packageId + "/";
                        }
                        String fileName = "";
                        Boolean b = null;
                        try {
                            // The temp folder is emptied first so that after decryption it holds
                            // only the restored archive.
                            FileUtil.delAllFile(BidConstant.TEMP_FILE_Path, false);
                            b = AesFileUtils.decrypt(selectPath, BidConstant.TEMP_FILE_Path, "BACKUP_KEY_PLACEHOLDER");
                        } catch (ClientException e) {
                            e.printStackTrace();
                            AlertUtil.alert(e.getMessage());
                            return null;
                        }
                        // A false result stops the restore before anything in the target is
                        // deleted.
                        if (!b) {
                            AlertUtil.alert("\u6587\u4ef6\u89e3\u5bc6\u5931\u8d25");
                            return null;
                        }
                        // The restored archive is expected to be the first entry of the temp
                        // folder; an empty folder makes fileStr[0] throw
                        // ArrayIndexOutOfBoundsException.
                        String[] fileStr = new File(BidConstant.TEMP_FILE_Path).list();
                        if ("2".equals(tenderDataType)) {
                            fileName = fileName + "\u8d44\u683c\u7533\u8bf7\u6587\u4ef6";
                        } else if ("SW".equals(tenderType)) {
                            fileName = fileName + "\u5546\u52a1\u6587\u4ef6";
                            path = path + "BusinessFiles/";
                        } else if ("JS".equals(tenderType)) {
                            fileName = fileName + "\u6280\u672f\u6587\u4ef6";
                            path = path + "TechnologyFiles/";
                        } else if ("JG".equals(tenderType)) {
                            fileName = fileName + "\u4ef7\u683c\u6587\u4ef6";
                            path = path + "PriceFiles/";
                        } else if ("DB".equals(tenderType)) {
                            fileName = fileName + "\u5b9a\u6807\u6587\u4ef6";
                            path = path + "TargetFiles/";
                        } else {
                            fileName = fileName + BidConstant.getBidTypeCN(tenderType);
                            // Types outside SW/JS/JG/DB replace the base path with getBidPath
                            // rather than appending to it.
                            path = BidConstant.getBidPath(packageId, tenderDataType, tenderType);
                        }
                        // 判断文件是否正确
                        if (!(fileStr[0].indexOf(fileName) != -1)) {
                            String message = "\u60a8\u9009\u62e9\u6062\u590d\u7684" + fileName + "\u4e0d\u6b63\u786e,\u8bf7\u68c0\u67e5!";
                            AlertUtil.alert(message);
                            return null;
                        }
                        try {
                            // 删除原文件
                            FileUtil.delAllFile(path, false);
                            ZipFileUtil.unZipFile(BidConstant.TEMP_FILE_Path + "/" + fileStr[0], path);
                            FileUtil.delAllFile(BidConstant.TEMP_FILE_Path, false);
                        } catch (ClientException e) {
                            e.printStackTrace();
                            AlertUtil.alert(e.getMessage());
                            return null;
                        }
                        // The callback is sent only after a successful unzip.
                        setCallJsMethod("clickTitleDom()");
                    }
                    return null;
                }
            };
            thread.start();
        }
    }

    /**
     * 提交历史文件
     */
    public List<Map<String, String>> findHistoryList() {
        // An unreadable or missing history file yields an empty list.
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        SAXReader reader = new SAXReader();
        Document document = null;
        try {
            if ("2".equals(tenderDataType)) {
                document = reader.read(new File(
                        BidConstant.QUALIFICATIONS_FILE_PATH + packageId + "/HistoryData.xml"));
            } else {
                document = reader
                        .read(new File(BidConstant.TENDEREE_FILE_PATH + packageId + "/HistoryData.xml"));
            }
        } catch (DocumentException e) {
            e.printStackTrace();
            return list;
        }
        List<Element> dataList;
        // Only entries whose FILE_TYPE equals the current type are kept.
        dataList = document.selectNodes("//HISTORY_DATA[@FILE_TYPE='" + tenderType + "']");
        if (dataList.size() > 0) {
            // Walks backwards so the last entry in the document comes first in the list.
            for (int i = dataList.size() - 1; i >= 0; i--) {
                Map<String, String> attributeMap = getAttributeMap(dataList.get(i).attributes());
                list.add(attributeMap);
            }
        }

        return list;
    }

    /**
     * Opens an explorer window with the file selected, or alerts when the path does not exist.
     */
    public void openHisDir(String path) {
        try {
            if (new File(path).exists()) {
                Runtime.getRuntime().exec("explorer /select, " + path);
            } else {
                AlertUtil.alert(path + "\u4e0d\u5b58\u5728");
            }
        } catch (IOException e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
        }
    }

    /**
     * 校验CA并获取签名证书颁发者名称
     *
     * @return
     */
    public String checkCaAndGetName(String caPassword) throws Exception {
        // Returns the issuer name of the signing certificate, or "" after an alert; the session is
        // released in finally on every path where the service was created.
        String name = "";
        ICAService caService = null;
        try {
            caService = CAUtil.initCAService(true, caPassword);
            name = caService.getSignCertIssuedName();
        } catch (PasswordErrorException e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
            return name;
        } catch (ClientException e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
            return name;
        } catch (Exception e) {
            e.printStackTrace();
            // Any other exception is alerted with a fixed message instead of its own text.
            AlertUtil.alert("\u8bf7\u68c0\u67e5\u9a71\u52a8\u548cCA\u5bc6\u7801");
            return name;
        } finally {
            if (caService != null) {
                caService.releaseSession();
            }
        }
        return name;
    }

    /**
     * 设备机械开标一览表获取投标人
     */
    public String GetTenderName() throws Exception {
        // Initialises the CA service without a password; failure is only logged and "" returned.
        String name = "";
        ICAService caService = null;
        try {
            caService = CAUtil.initCAService(false, "");
            name = caService.getSignCertIssuedName();
        } catch (Exception e) {
            LogUtil.error("\u5f00\u6807\u4e00\u89c8\u8868\u83b7\u53d6CA\u6295\u6807\u4eba\u540d\u79f0\u5931\u8d25");
            return name;
        } finally {
            if (caService != null) {
                caService.releaseSession();
            }
        }
        return name;
    }

    /**
     * 下载密码
     *
     * @param fileName
     */
    public Boolean downPassword(String fileName, String caPassword) {
        // 自定义密码时各分册共用一个密码信封，否则信封名带分册类型（同CAUtil.encrypt）
        final String path = !"1".equals(ResourceFileUtil.getPropertyValue("isCustomPassword")) ? fileName.substring(0, fileName.lastIndexOf(".")) + ".txt"
                : fileName.substring(0, fileName.lastIndexOf(".")).substring(0,
                fileName.substring(0, fileName.lastIndexOf(".")).lastIndexOf("_")) + ".txt";
        // 选择导出路径
        final String outPath = AlertUtil.fileSave(new Stage(), new File(path).getName(), false, ".txt");

        // path, built above, depends on "isCustomPassword": otherwise the .etnd extension is
        // swapped for ".txt" (e.g. "A_B_C.etnd" gives "A_B_C.txt"); when it is "1", the part after
        // the last "_" is also dropped ("A_B_C.etnd" gives "A_B.txt").
        if (outPath != null) {
            try {
                FileUtil.copyFile(path, outPath, false);
                AlertUtil.alert("\u4e0b\u8f7d\u6210\u529f");

            } catch (Exception e) {
                e.printStackTrace();
                AlertUtil.alert(e.getMessage());
            }
            // true means the dialog was confirmed, even if the copy failed and showed an alert.
            return true;
        }
        return false;
    }

    /**
     * 设置投标文件类型
     *
     * @param tenderType
     */
    public void setBidType(String tenderType) {
        // Same as loadTenderDataXml except that a ClientException is logged rather than alerted,
        // and other exceptions are not caught.
        this.tenderType = tenderType;
        try {
            bidXMLUtil = new BidXMLUtil(tenderType, packageId, this.tenderDataType);
            data = bidXMLUtil.getBidModel();
        } catch (ClientException e) {
            LogUtil.error(e);
        }
    }

    /**
     * 校验条款是否合法
     *
     * @return
     */
    public String getClauseStatus() {
        // The family code is passed so BidXMLUtil can judge clause status for that family.
        return bidXMLUtil.getClauseStatus(tenderDataType);
    }

    public String getTenderDataType() {
        // Plain getter for the family code set in the constructors.
        return tenderDataType;
    }

    public List<String> getColCodeList(String uuId) {
        // Passes the uuId through unchanged and returns BidXMLUtil's list.
        return bidXMLUtil.getColCodeList(uuId);
    }

    /**
     * 表单的备注
     *
     * @param uuid
     */
    public String getFormRemark(String uuid) {
        // On error the alert uses a fixed message and null is returned.
        try {
            return bidXMLUtil.getFormRemark(uuid);
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.alert("\u83b7\u53d6\u8868\u5355\u5907\u6ce8\u5f02\u5e38");
            return null;
        }
    }

    /**
     * Shows a modal confirmation and blocks until closed; only OK returns true.
     */
    public boolean confirm(String contentText) {

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("\u63d0\u793a");
        alert.setContentText(contentText);

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            return true;
        }
        // Any other outcome, including closing the dialog, unlocks the page through
        // JSInteractiveUtil before returning false.
        JSInteractiveUtil.unLock();
        return false;
    }

    /**
     * 方法功能：保存投合并列的状态、投标人、是否选中、选中的投标人代码名称
     */
    public void saveHbCol(String uuid, String col, String value) {
        // A ClientException is printed only, so the page is not told the save failed.
        try {
            bidXMLUtil.saveHbCol(uuid, col, value);
        } catch (ClientException e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断是否需要CA签名
     *
     * @return
     */
    public boolean whetherNeedCA() {
        // Any error is alerted and treated as not needing CA.
        try {
            return BidXMLUtil.whetherNeedCA();
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.alert("\u83b7\u53d6-IS_NEED_CA-\u6807\u7b7e\u6570\u636e\u5f02\u5e38");
            return false;
        }
    }

    /**
     * 方法功能：根据当前投标人标识，统计合计列总金额
     */
    public String findHjPrices(String codes, String titleCol) {
        // null after an alert when summing fails.
        try {
            return bidXMLUtil.findHjPrices(codes, titleCol);
        } catch (ClientException e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
            return null;
        }
    }

    public String isControlPrice(String uuid) {
        // Delegates with no handling; any exception reaches the caller.
        return bidXMLUtil.isControlPrice(uuid);
    }

    public List<List<String>> findControlPriceList(String uuid) {
        // Returns BidXMLUtil's nested list for the uuid.
        return bidXMLUtil.findControlPriceList(uuid);
    }

    public String getTitle() {
        // Returns BidXMLUtil's title as is.
        return bidXMLUtil.getTitle();
    }

    public Map<String, String> getPackageMap() {
        // Returns BidXMLUtil's package map as is.
        return bidXMLUtil.getPackageMap();
    }

    public List<List<String>> getBzSelect(String uuid) {
        // Returns BidXMLUtil's list for the uuid.
        return bidXMLUtil.getBzSelect(uuid);
    }

    public String getSelectBz(String uuid) {
        // Returns BidXMLUtil's value for the uuid.
        return bidXMLUtil.getSelectBz(uuid);
    }

    public String getIsBringForSeq(String uuid, String seq) {
        // Returns BidXMLUtil's value for the uuid and sequence.
        return bidXMLUtil.getIsBringForSeq(uuid, seq);
    }

    /**
     *
     * 方法功能：进行同一标段下的投标人比较
     *
     */
    public Boolean checkRepeatColnum(String uuid) {
        // Delegates the comparison to BidXMLUtil.
        return bidXMLUtil.checkRepeatColnum(uuid);
    }

    public void appendData(final String uuid, final String theadId, final String tbodyId, final String colgroup, final int localTableWid) {
        // The current BidXMLUtil is captured so the task keeps using it even if the controller
        // loads another type before the task runs.
        final BidXMLUtil bx = bidXMLUtil;
        ThreadUtil thread = new ThreadUtil(true) {
            @Override
            protected Void call() throws Exception {
                Map<String, String> map = bx.appendData(uuid, theadId, tbodyId, localTableWid);
                // Line breaks in the data rows become "<br>" so the HTML fits into one quoted
                // argument of the callback.
                map.put("dataTrHtml", map.get("dataTrHtml").replaceAll("\n", "<br>"));
                // The call string passes seven double-quoted arguments; the colHtml and
                // titleTrHtml values each get a trailing space before their closing quote.
                setCallJsMethod("loadFormDatas(\"" + map.get("colHtml") + " \",\"" + map.get("titleTrHtml")
                        + " \",\"" + map.get("dataTrHtml") + "\",\"" + map.get("hbHtml") + "\",\"" + theadId + "\",\"" + tbodyId
                        + "\",\"" + colgroup + "\"     )");
                return null;
            }
        };
        thread.start();
    }

    /**
     * 方法功能：获取签名证书信息 参数：@param password @throws Exception CA密码 返回：String
     */
    public String getCASignCert(String password) throws Exception {
        // Returns the signing certificate info, or null after an alert when the CA cannot be
        // opened.
        String res = null;
        ICAService service = null;
        try {
            service = CAUtil.initCAService(true, password);
            res = service.getSignCertInfo();
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
            return res;
        } finally {
            System.out.println(service + ",56789" + service == null);
            // The session is released on every path where the service was created.
            if (service != null) {
                service.releaseSession();
            }
        }
        return res;
    }

    /**
     *
     * 方法功能：打开历史记录文件时获取数据并进行页面渲染
     */
    public Map<String, Map<String, String>> getHistoryFile() {
        // Family "2" reads the qualification history file, all other families the tenderee one.
        String historyXml;
        if ("2".equals(tenderDataType)) {
            historyXml = BidConstant.QUALIFICATIONS_FILE_PATH + packageId + "/HistoryData.xml";
        } else {
            historyXml = BidConstant.TENDEREE_FILE_PATH + packageId + "/HistoryData.xml";
        }
        try {
            // A ClientException is alerted and null returned.
            return bidXMLUtil.getHistoryFile(historyXml);
        } catch (ClientException e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
            return null;
        }
    }

    public String generalComplexTableHtml(String uuid) {
        String tableHtml = "";
        // The deepest header level sizes both the header rows and the body rows.
        int maxHeadLevel = BidXMLUtil.getMaxHeadLevelNum(uuid);
        String titleTrHtml = BidXMLUtil.initTitleTrHtml(uuid, maxHeadLevel);
        String bodyTrHtml = BidXMLUtil.initBodyTrHtml(uuid, maxHeadLevel);

        // Header rows are placed before body rows inside one table element.
        tableHtml = tableHtml + "<table class='upload-table' cellpadding='1' "
                + "cellspacing='1' border='1px' style=' solid #e9e9e9;'>" + titleTrHtml + bodyTrHtml + "</table>";
        return tableHtml;
    }

    public JSONObject getChaptersJson() {
        // Read from the cached model, so it reflects the last reload.
        return data.getTenderChapters();
    }

    public boolean isFlexTableHeader(final String uuid) {
        // A header depth above 0 means the table has nested headers.
        return BidXMLUtil.getMaxHeadLevelNum(uuid) > 0;
    }

    /**
     * 同步加载页面，刷新指定页
     *
     * @param page
     */
    public void refreshCurrPage(int page) {
        // Requires a viewer opened by openPdf.
        pdfController.refreshCurrPage(page);
    }

    /**
     * 获取CA证书截止时间，截止时间前一个月与当前时间的比较结果
     *
     * @param caPassword
     * @return
     */
    public Map<String, String> getCADeadTime(String caPassword) {
        // Returns null when the CA cannot be opened; otherwise a map with "compareResult" and
        // "caDeadlineTime".
        ICAService caService = null;
        try {
            caService = CAUtil.initCAService(true, caPassword);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (caService != null) {
            SimpleDateFormat format = null;
            SimpleDateFormat formatString = null;
            String caType = ResourceFileUtil.getPropertyValue("caType");
            formatString = new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5 HH\u65f6mm\u5206ss\u79d2");
            String datePatter = "";
            // The deadline string format depends on "caType": CFCA uses dashes, AHCFCA slashes,
            // and BJCA and any other value use digits only.
            if ("CFCA".equals(caType)) {
                datePatter = "yyyy-MM-dd HH:mm:ss";
            } else if ("BJCA".equals(caType)) {
                datePatter = "yyyyMMddHHmmss";
            } else if ("AHCFCA".equals(caType)) {
                datePatter = "yyyy/MM/dd HH:mm:ss";
            } else {
                datePatter = "yyyyMMddHHmmss";
            }
            format = new SimpleDateFormat(datePatter);
            Date caDeadlineTime = null;
            String caDeadline = "";
            int flag = -1;
            Map<String, String> resultMap = new HashMap<>(16);
            try {
                caDeadline = caService.getCaDeadline();
                if (caDeadline != null) {
                    caDeadlineTime = format.parse(caDeadline);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(caDeadlineTime);
                    // The notice point is one month before the deadline; Calendar adjusts the day
                    // when the earlier month is shorter.
                    calendar.add(Calendar.MONTH, -1);// 得到前一个月
                    Date noticeTime = calendar.getTime();
                    // The notice time is formatted back with the same pattern and compared by
                    // DateUtil.compDate; the result is stored as a string.
                    flag = DateUtil.compDate(format.format(noticeTime), datePatter);
                    resultMap.put("compareResult", Integer.toString(flag));
                    // The deadline is shown in the fixed display pattern, not the CA's own.
                    resultMap.put("caDeadlineTime", formatString.format(caDeadlineTime));
                } else {// 获取不到CA过期时间
                    // A null deadline keeps flag at -1 and gives an empty time string.
                    resultMap.put("compareResult", Integer.toString(flag));
                    resultMap.put("caDeadlineTime", "");
                }
            } catch (ParseException e) {
                // A parse or other error leaves the map empty, since both puts come after the
                // parse.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultMap;
        }
        return null;
    }

    /**
     * 根据投标类型生成加密招标文件
     *
     * @param bidTypes
     * @throws ClientException
     */
    public void generateBidFileQr(String bidTypes, String caPassword, String mailerPassword) throws ClientException {
        // 加载签名证书
        ICAService ca = null;
        try {
            // Opening the CA with the password comes first; a failure alerts and returns before
            // the folder dialog.
            ca = CAUtil.initCAService(true, caPassword);
        } catch (Exception e) {
            AlertUtil.alert(e.getMessage());
            return;
        }

        // Here the name uses BID_CODE and includes the timestamp, and the .etnd files are written
        // straight into the chosen folder.
        final String xmlName = data.getBidInfoData().get("BID_CODE") + "(" + data.getBidInfoData().get("PACKAGE_SEQ") + ")_" + FileUtil.getCurTime();
        final String fileName = FileUtil.getPathFilter(xmlName, false);
        // 选择导出路径
        final String outPath = AlertUtil.folderChooser(MainApp.stage);

        if (outPath == null) {
            return;
        }
        // 记录生成前目录中已有的文件，校验失败时只删除新生成的文件
        File selectDir = new File(outPath);
        // The names already in the folder are recorded so that a failed check removes only entries
        // created by this run.
        String[] oldArr = selectDir.list();

        final ICAService tempCaService = ca;
        // Built with true, and errors are always rethrown; this variant has no advert path and no
        // total size limit.
        final ThreadUtil thread = new ThreadUtil(true) {

            @Override
            protected Void call() throws Exception {
                for (String bidType : bidTypes.split(",")) {
                    // 判断投标目录的xml文件是否有附件或主pdf文件路径是否在文件中存在
                    String filePath = BidConstant.getBidPath(packageId, tenderDataType, bidType);
                    checkBidDirStructure(filePath);
                    // E.g. name N and type JS give outPath + separator + N + "_" + the text
                    // getBidTypeCN returns for JS + ".etnd".
                    String etndFilePath = outPath + File.separator + fileName + "_" + BidConstant.getBidTypeCN(bidType) + ".etnd";

                    //加密文件，拿到解密密码
                    String mailPassword = null;
                    Map<String, String> srcZipFileDigestMap = new HashMap<>();
                    try {
                        mailPassword = CAUtil.encrypt(filePath, etndFilePath, bidType,
                                data.getBidInfoData(), caPassword, mailerPassword, srcZipFileDigestMap);

                        // The same round-trip decryption with the digest map as in
                        // generateBidFile.
                        CAUtil.decryptEtndFile(tempCaService, etndFilePath, mailPassword, srcZipFileDigestMap);
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw e;
                    }

                    // ----------校验----------
                    try {
                        // A second check decrypts the file again; with "isCustomPassword" equal to
                        // "1" the user's password is used, otherwise the one returned by encrypt.
                        CAUtil.decrypt(etndFilePath, "2", "1".equals(ResourceFileUtil.getPropertyValue("isCustomPassword")) ? mailerPassword : mailPassword, "1");
                    } catch (ClientException e) {
                        // Every folder entry not present before the run is deleted, so files of
                        // types that already passed are removed as well.
                        String[] newArr = selectDir.list();
                        for (String s2 : newArr) {
                            if (!Arrays.asList(oldArr).contains(s2)) {
                                FileUtil.delAllFile(selectDir.getAbsolutePath() + "/" + s2, true);
                            }
                        }
                        // 解密 失败 清除生成的新文件
                        FileUtil.delAllFile(etndFilePath, false);
                        FileUtil.delAllFile(ConstantUtil.TEMP_FILE_Path, false);
                        throw e;
                    }
                    // ----------校验end----------
                    // 每生成一个投标文件清空一次临时文件夹
                    FileUtil.delAllFile(ConstantUtil.TEMP_FILE_Path, false);

                    // ----------记录历史的xml附件---------------
                    String historyXml = "";
                    if ("2".equals(tenderDataType)) {
                        historyXml = BidConstant.QUALIFICATIONS_FILE_PATH + packageId
                                + "/HistoryData.xml";
                    } else {
                        historyXml = BidConstant.TENDEREE_FILE_PATH + packageId
                                + "/HistoryData.xml";
                    }
                    // History records the file already in its final folder, since this variant
                    // writes there directly.
                    BidXMLUtil.createHistoryXml(bidType, historyXml, etndFilePath);
                }
                setCallJsMethod("generateBidFileCall()");
                return null;
            }
        };
        thread.start();
    }

    /**
     * 获取默认的邮箱／邀请码
     *
     * @return
     */
    public String getDefaultMailerPassword() {
        // 根据客户端不同，获取邮箱的路径
        String filePath;
        // The choice depends on the type code "ZGYS", not on the family code as elsewhere in this
        // class.
        if("ZGYS".equals(tenderType)){
            filePath = BidConstant.QUALIFICATIONS_FILE_PATH + packageId + "/OutInformation.ini";
        }else{
            filePath = BidConstant.TENDEREE_FILE_PATH + packageId + "/OutInformation.ini";
        }

        // 获取默认邮箱密码
        return ResourceFileUtil.getValueByKey(filePath, "mailerPassword");
    }

    /**
     * 根据原始秘钥（原始邀请码）生成加密秘钥
     * @param key 原始秘钥（即默认邮箱密码）
     * @return
     */
    public String generateEncryptKey(String key) {
        // Keys shorter than 24 characters are repeated up to 24 with a "%" after the first copy;
        // e.g. "abcd" builds "abcd%" plus five more copies (25 characters), is upper-cased and cut
        // to 24: "ABCD%ABCDABCDABCDABCDABC".
        if (key.length() < 24) {
            int keyLength = key.length();
            // An empty key makes this modulo by zero throw ArithmeticException.
            if (24 % keyLength == 0) {
                StringBuilder returnValue = new StringBuilder();
                int countList = 24 / keyLength;
                for (int i = 0; i < countList; i++) {
                    if (i == 0) {
                        returnValue.append(key).append("%");
                    }else {
                        returnValue.append(key);
                    }
                }
                // The last character is dropped because the "%" made the string one longer than
                // 24.
                return returnValue.toString().toUpperCase().substring(0,returnValue.length()-1);
            } else {
                StringBuilder returnValue = new StringBuilder();
                int countList = 24 / keyLength;
                for (int i = 0; i < countList; i++) {
                    if (i == 0) {
                        returnValue.append(key).append("%");
                    }else {
                        returnValue.append(key);
                    }
                }
                // For lengths that do not divide 24 the remainder is filled from the key's start;
                // e.g. "abcde" gives "abcde%" + three copies + "abcd" = 25 characters, cut to
                // "ABCDE%ABCDEABCDEABCDEABC".
                returnValue.append(key.substring(0, 24 % keyLength));
                return returnValue.toString().toUpperCase().substring(0,returnValue.length()-1);
            }
        } else {
            // Keys of 24 or more characters are only upper-cased and keep their length.
            return key.toString().toUpperCase();
        }
    }

    /**
     * 更新默认的邮箱密码／邀请码
     *
     * @return
     */
    public String updateDefaultMailerPassword(String defaultMailerPassword) {
        // 根据客户端不同，获取邮箱的路径
        String filePath;
        // Chooses the ini file the same way as getDefaultMailerPassword, so both read and write
        // the same key.
        if("ZGYS".equals(tenderType)){
            filePath = BidConstant.QUALIFICATIONS_FILE_PATH + packageId + "/OutInformation.ini";
        }else{
            filePath = BidConstant.TENDEREE_FILE_PATH + packageId + "/OutInformation.ini";
        }


        // Returns whatever ResourceFileUtil reports for the update.
        return ResourceFileUtil.updateValueByKey(filePath, "mailerPassword", defaultMailerPassword);
    }

    public String getTenderChapterName() {
        // Serialised with fastjson, so the page receives a JSON array of names.
        List<String> tenderChapterName = BidXMLUtil.getTenderChapterName();
        return JSON.toJSONString(tenderChapterName);
    }

    /**
     * 检查目录结构，文件是否齐全
     *
     * @param bidRootFilePath
     */
    private void checkBidDirStructure(String bidRootFilePath) throws ClientException {
        // 检查目录是否存在
        File bidRootFile = new File(bidRootFilePath);
        // Names are appended directly to bidRootFilePath, so the path must end with a separator,
        // as getBidPath results are used here.
        if (!bidRootFile.exists()) {
            throw new ClientException("\u6295\u6807\u6587\u4ef6\u6839\u76ee\u5f55\u4e0d\u5b58\u5728");
        }

        // 检查投标xml 文件是否存在
        File xmlFile = new File(bidRootFilePath + "TenderData.xml");
        if (!xmlFile.exists()) {
            throw new ClientException("TenderData.xml\u4e0d\u5b58\u5728");
        }

        // A DocumentException is only printed, so an unreadable TenderData.xml does not stop file
        // generation.
        SAXReader reader = new SAXReader();
        Document document = null;
        List<Element> mainPdfNodes = null;
        try {
            document = reader.read(xmlFile.getAbsoluteFile());
            // Every MAIN_PDF node anywhere in the document is checked, whatever its depth.
            mainPdfNodes = document.selectNodes("//MAIN_PDF");
            // 检查xml中的主pdf在目录中是否有重复或缺失
            if (!checkMainPdfExists(bidRootFilePath, mainPdfNodes)) {
                throw new ClientException("\u76ee\u5f55\u4e2d\u4e3bPDF\u6587\u4ef6\u5f02\u5e38");
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查xml中的主pdf在目录中是否有重复或缺失
     *
     * @param bidRootFilePath
     */
    private boolean checkMainPdfExists(String bidRootFilePath, List<Element> mainPdfNodes) throws ClientException {
        // Returns false at the first node that fails either test, after logging which path failed.
        for (Element element : mainPdfNodes) {
            String pdfId = element.attributeValue("UUID");
            String pdfDir = BidXMLUtil.getPdfDirById(pdfId);
            String pdfDirPath = bidRootFilePath + pdfDir;
            // The file named by FILE_NAME must exist in the directory found for the node's UUID.
            if (!new File(pdfDirPath + File.separator + element.attributeValue("FILE_NAME")).exists()) {
                LogUtil.error("\u6295\u6807\u6587\u4ef6\u76ee\u5f55\u4e2d\u4e3bpdf\u6587\u4ef6\u7f3a\u5931\uff1a" + bidRootFilePath + pdfDir + File.separator
                        + element.attributeValue("FILE_NAME"));
                return false;
            }
            // 主pdf所在目录中只能有一个文件
            if (new File(pdfDirPath).list().length != 1) {
                LogUtil.error("\u6295\u6807\u6587\u4ef6\u76ee\u5f55\u4e2d\u4e3bpdf\u6587\u4ef6\u4e0d\u552f\u4e00\uff1a" + bidRootFilePath + pdfDir);
                return false;
            }
        }
        return true;
    }

    /**
     * 获取主pdf的信息数组 用于页条关联显示
     *
     * @return
     */
    public String getPdfInfos() throws ClientException {
        try {
            // The info object is turned into a JSON string for the page.
            return BidXMLUtil.getPdfInfos().toJSONString();
        } catch (ClientException e) {
            // A new ClientException with the same message replaces the original.
            throw new ClientException(e.getMessage());
        }
    }

    public String getIsDb() {
        // Read by getTenderTypes; "1" adds the DB type.
        return isDb;
    }

    public void qrlogin(String jsonStr) throws ClientException {
        // Forwards the JSON string to GlobalQrModel; its ClientException is passed on.
        GlobalQrModel.qrlogin(jsonStr);
    }

    public void qrEncrypt(String jsonStr) throws ClientException {
        // Forwards the JSON string to GlobalQrModel; its ClientException is passed on.
        GlobalQrModel.qrEncrypt(jsonStr);
    }
}
