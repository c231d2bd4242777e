/*
 * Seals a PDF through AHCASignUtil after converting the caller's coordinates into the helper's
 * units. The source is copied into the temporary directory, the helper is given both the source
 * path and that copy, and the copy is then written back over the source. A failure shows an alert
 * and ends in a ClientException, so the final copy-back does not run.
 */
package cn.com.garsator.ca.service.impl.pdfServiceImpl;

import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.ca.service.IPDFService;
import cn.com.garsator.ca.tools.AHCASignUtil;
import cn.com.garsator.constant.BidConstant;
import cn.com.garsator.utils.AlertUtil;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.FileUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

public class AHPDFService implements IPDFService {

    @Override
    public void pdfSeal(ICAService caService, String filePath, int[] pageIndex, float ratioWidth, float ratioHeight,float x,float y) throws ClientException {
        // y is flipped against a base of 800, then x is scaled by 86 and y by 66, and out-of-range
        // results fall back to 25000. Example: x=100 and y=300 give y=500, then x=8600 and
        // y=33000, and both are kept; y=900 gives -100, then -6600, which becomes 25000.
        y = 800 - y;
        x *= 86;
        y *= 66;
        x = x < 0 || x > 45000 ? 25000 : x;
        y = y < 0 || y > 50000 ? 25000 : y;
        String fileName = new File(filePath).getName();
        FileUtil.copyFile(filePath,BidConstant.TEMP_FILE_Path + fileName, false);
        AHCASignUtil signUtil = new AHCASignUtil();
        // With exactly one entry, that page is signed after conversion to zero-based (page 3 is
        // passed as 2). Otherwise the first and last entries are passed unchanged as a range.
        if(pageIndex != null && pageIndex.length == 1){
            try {
                signUtil.pdfSign(filePath, BidConstant.TEMP_FILE_Path+fileName,pageIndex[0]-1, x, y);
            }catch (Exception e){
                AlertUtil.alert("签章失败！");
                throw new ClientException("签章失败！",e);
            }
        }else{
            try {
                signUtil.pdfBatchSign(filePath,BidConstant.TEMP_FILE_Path + fileName, pageIndex[0],pageIndex[pageIndex.length-1], x, y);
            } catch (Exception e) {
                AlertUtil.alert(e.getMessage());
                throw new ClientException(e.getMessage());
            }
        }
        //将临时目录下的文件覆盖源文件
        FileUtil.copyFile(BidConstant.TEMP_FILE_Path+fileName, filePath, true);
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
