/*
 * Seals a PDF through the ZCJBUtil native helper, using the password given at construction. The
 * source is first copied into the temporary directory, and the helper initialises and then seals
 * that copy at the given pages and position. Only when both steps succeed is the copy written back
 * over the source.
 */
package cn.com.garsator.ca.service.impl.pdfServiceImpl;

import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.ca.service.IPDFService;
import cn.com.garsator.constant.BidConstant;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.FileUtil;

import com.sharesun.jni.ZCJBUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

public class AHCFPDFService implements IPDFService {
    /**
     * A new helper replaces this field on every pdfSeal call, so it holds only the latest seal's
     * state; getErrorMsg is read from it after a failure.
     */
    private ZCJBUtil zcjbUtil;
    String password = null;
    public AHCFPDFService(String password){
        this.password = password;
    }

    @Override
    public void pdfSeal(ICAService caService, String filePath, int[] pageIndex, float ratioWidth, float ratioHeight,float x,float y) throws Exception {
        String fileName = new File(filePath).getName();
        String outTempPdfPath = BidConstant.TEMP_FILE_Path+fileName;
        //复制原文件至临时目录
        FileUtil.copyFile(filePath,outTempPdfPath, true);

        // init must succeed before sealPdf runs. When init returns false, the short-circuit ||
        // skips sealing, and the error text then comes from the failed init.
        zcjbUtil = new ZCJBUtil();
        // A failed init or seal leaves the source as it was and ends in an error.
        if(!zcjbUtil.init(password) || !zcjbUtil.sealPdf(password,outTempPdfPath,null, pageIndex,x,y)){
            throw new ClientException("签章失败:" + zcjbUtil.getErrorMsg());
        }
        //将临时目录下的文件覆盖源文件
        FileUtil.copyFile(outTempPdfPath,filePath, true);
    }

    @Override
    public void appPdfTable(String filePath, List<Map<String, Object>> data) throws Exception {

    }

    @Override
    public void pdfSealByKeyword(String password, String pdfPath, String keyVal, float ratioWidth) throws Exception {

    }

    @Override
    public void deleteSign(String pdfPath) {

    }

    @Override
    public void deleteSign(String pdfPath, String password) throws Exception {

    }

    @Override
    public void deleteMultiSign(String pdfPath, String password) throws Exception {

    }
}
