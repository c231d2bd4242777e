/*
 * Seals a PDF through BJCASignUtil and works only on a copy in the temporary directory. The copy
 * is both the input and the output of the helper, so it is signed in place. A result of 0 lets the
 * signed copy overwrite the source; any other value is thrown as the failure code.
 */
package cn.com.garsator.ca.service.impl.pdfServiceImpl;

import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.ca.service.IPDFService;
import cn.com.garsator.ca.tools.BJCASignUtil;
import cn.com.garsator.constant.BidConstant;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.FileUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

public class BJPDFService implements IPDFService {
    @Override
    public void pdfSeal(ICAService caService, String filePath, int[] pageIndex, float ratioWidth, float ratioHeight, float x, float y) throws Exception {
        String fileName = new File(filePath).getName();
        String outTempPdfPath = BidConstant.TEMP_FILE_Path + fileName;
        FileUtil.copyFile(filePath, outTempPdfPath, true);
        BJCASignUtil bs = new BJCASignUtil();
        int result;
        // A single entry signs that one page, passed as given. Otherwise the first and last
        // entries bound a page range: for {2,3,7}, pages 2 through 7 are signed and the middle
        // entry is not read.
        if (pageIndex != null && pageIndex.length == 1) {
            result = bs.pdfSign(BidConstant.TEMP_FILE_Path + fileName, outTempPdfPath, pageIndex[0], x, y);
        } else {
            result = bs.pdfBatchSign(BidConstant.TEMP_FILE_Path + fileName, outTempPdfPath, pageIndex[0], pageIndex[pageIndex.length - 1], x, y);
        }
        // 控件返回0为成功，否则为错误码，源文件不动
        if (result != 0) {
            throw new ClientException("签章失败:" + result);
        }
        FileUtil.copyFile(outTempPdfPath, filePath, true);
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
