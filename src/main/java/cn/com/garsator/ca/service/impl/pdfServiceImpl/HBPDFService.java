/*
 * Seals PDFs, seals by keyword and deletes seals through the helper returned by getInstance. Every
 * operation copies the file into the temporary directory, lets the helper change that copy, and
 * copies it back over the original only when the helper call returns without an exception. Helper
 * errors become ClientExceptions carrying the helper's message. In the sealing methods, a COM
 * failure is reported as a request to install the latest signing control.
 */
package cn.com.garsator.ca.service.impl.pdfServiceImpl;

import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.ca.service.IPDFService;
import cn.com.garsator.constant.BidConstant;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.FileUtil;
import cn.com.garsator.utils.LogUtil;

import com.jacob.com.ComFailException;
import com.tecshield.webpdf.WebPdfException;
import com.tecshield.webpdf.WebPdfUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

public class HBPDFService implements IPDFService {

    @Override
    public void pdfSeal(ICAService caService, String filePath, int[] pageIndex, float ratioWidth, float ratioHeight, float x, float y) throws Exception {
        String fileName = new File(filePath).getName();
        FileUtil.copyFile(filePath, BidConstant.TEMP_FILE_Path + fileName, false);
        try {
            // One page goes to InsertSeal_Pack with that page number; several pages go to
            // InsertPageSeal_Pack as the range from the first to the last entry. The long cast
            // cuts coordinates to whole numbers, so 120.7 becomes 120.
            if (pageIndex.length == 1) {
                getInstance().InsertSeal_Pack(BidConstant.TEMP_FILE_Path + fileName, true, pageIndex[0], (long) x, (long) y);
            } else {
                getInstance().InsertPageSeal_Pack(BidConstant.TEMP_FILE_Path + fileName, (long) x, (long) y, pageIndex[0], pageIndex[pageIndex.length - 1]);
            }

        } catch (WebPdfException e) {
            e.printStackTrace();
            LogUtil.error(e.getErrCode() + ":" + e.getErrMsg());
            throw new ClientException(e.getErrMsg());
        } catch (ComFailException e) {
            throw new ClientException("请安装最新版签章控件");
        }

        //将临时目录下的文件覆盖源文件
        FileUtil.copyFile(BidConstant.TEMP_FILE_Path + fileName, filePath, true);
    }

    @Override
    public void appPdfTable(String filePath, List<Map<String, Object>> data) throws Exception {

    }

    /**
     * 根据关键字签章
     *
     * @param pdfPath
     * @throws ClientException
     */
    @Override
    public void pdfSealByKeyword(String password, String pdfPath, String keyVal, float ratioWidth) throws Exception {
        String fileName = new File(pdfPath).getName();
        FileUtil.copyFile(pdfPath, BidConstant.TEMP_FILE_Path + fileName, false);
        try {
            // If the helper fails here, the copy-back below is skipped, so the original stays as
            // it was.
            getInstance().SealKeyWord(BidConstant.TEMP_FILE_Path + fileName, keyVal, 1);
        } catch (WebPdfException e) {
            throw new ClientException(e.getErrMsg());
        } catch (ComFailException e) {
            throw new ClientException("请安装最新版签章控件");
        }
        //将临时目录下的文件覆盖源文件
        FileUtil.copyFile(BidConstant.TEMP_FILE_Path + fileName, pdfPath, true);
    }

    @Override
    public void deleteSign(String pdfPath) throws ClientException {
        String fileName = new File(pdfPath).getName();
        FileUtil.copyFile(pdfPath, BidConstant.TEMP_FILE_Path + fileName, false);
        try {
            getInstance().Delete(BidConstant.TEMP_FILE_Path + fileName);
        } catch (WebPdfException e) {
            throw new ClientException(e.getErrMsg());
        } catch (Exception e) {
            throw new ClientException("PDF已无签章或控件未安装");
        }
        //将临时目录下的文件覆盖源文件
        FileUtil.copyFile(BidConstant.TEMP_FILE_Path + fileName, pdfPath, true);
    }

    @Override
    public void deleteSign(String pdfPath, String password) throws Exception {

    }

    @Override
    public void deleteMultiSign(String pdfPath, String password) throws Exception {

    }


    private static class SingletonWebPdf {
        private static final WebPdfUtil instance = new WebPdfUtil();
    }

    /**
     * Returns a new HBPDFUtil on every call, so no helper object is kept between operations.
     */
    public static HBPDFUtil getInstance() {
        return new HBPDFUtil();
    }

    /**
     * Standalone run that seals page 21 of a fixed local file at 100, 100; only WebPdfException is
     * caught.
     */
    public static void main(String[] args) {
        try {
            HBPDFService.getInstance().InsertSeal_Pack("E:\\testPdf\\[Android开发从入门到精通].林一.扫描版_signa2 - hb.pdf", true, 21, 100, 100);
        } catch (WebPdfException e) {
            e.printStackTrace();
        }
    }
}
