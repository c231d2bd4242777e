/*
 * Seals a PDF page by page through the EZCABase JNI helper, using the first certificate user the
 * helper lists. Each page is sealed from the previous step's output into a new temporary file
 * named after that page. The previous temporary file is then deleted, and the last one is copied
 * over the source.
 */
package cn.com.garsator.ca.service.impl.pdfServiceImpl;

import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.ca.service.IPDFService;
import cn.com.garsator.constant.BidConstant;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.FileUtil;
import cn.com.garsator.utils.LogUtil;
import cn.com.zaldatec.jni.EZCABase;

import java.io.File;
import java.util.List;
import java.util.Map;

public class EZPDFService implements IPDFService {


    @Override
    public void pdfSeal(ICAService caService, String filePath, int[] pageIndex, float ratioWidth, float ratioHeight, float x, float y) throws Exception {
        EZCABase eb = new EZCABase();
        //获取用户列表，也就是获取已安装的证书信息
        EZCABase.JNIResponse rev = eb.getJNIResponse(eb.getUserList());
        // User IDs come back joined by &&&; when there are several, the first is used and a note
        // is logged.
        String[] uidlist = rev.getData().split("&&&");
        if (uidlist.length > 1) {
            LogUtil.info("CA存在多个用户，默认使用第一个");
        }
        //获取用户ID
        String uid = uidlist[0];
        String fileName = new File(filePath).getName();
        //获取文件名称，左侧
        String baseName = fileName.substring(0, fileName.lastIndexOf("."));
        System.out.println();
        String originPath = filePath;
        // Example for pageIndex {2,5} and report.pdf: step 0 seals page index 1 from the source
        // into report2.pdf. Step 1 seals index 4 from report2.pdf into report5.pdf and deletes
        // report2.pdf. report5.pdf then overwrites the source.
        for (int i = 0; i < pageIndex.length; i++) {
            if (i > 0) {
                originPath = BidConstant.TEMP_FILE_Path + baseName + pageIndex[i - 1] + ".pdf";
            }
            //对PDF逐页签章，输出到临时目录
            rev = eb.getJNIResponse(
                    eb.sealPdfAs(uid, "", originPath, pageIndex[i] - 1, x, y, 0, "", BidConstant.TEMP_FILE_Path + baseName + pageIndex[i] + ".pdf"));
            // A non-zero code stops the loop before the source file is touched.
            if (rev.getCode() != 0) {
                LogUtil.error("签章失败:" + rev.getCode() + ";" + rev.getErrMsg());
                throw new ClientException("签章失败:" + rev.getErrMsg());
            }
            //签章完成，删除上一页的临时文件（源文件留到最后覆盖）
            if (i > 0) {
                new File(originPath).delete();
            }
        }
        //将临时目录下的文件覆盖源文件
        FileUtil.copyFile(BidConstant.TEMP_FILE_Path + baseName + pageIndex[pageIndex.length - 1] + ".pdf", filePath, true);
    }

    @Override
    public void appPdfTable(String filePath, List<Map<String, Object>> data) throws Exception {

    }

    @Override
    public void pdfSealByKeyword(String password, String pdfPath, String keyVal, float ratioWidth) throws Exception {

    }

    @Override
    public void deleteSign(String pdfPath) throws ClientException {

    }


    @Override
    public void deleteSign(String pdfPath, String password) throws Exception {

    }

    @Override
    public void deleteMultiSign(String pdfPath, String password) throws Exception {

    }
}
