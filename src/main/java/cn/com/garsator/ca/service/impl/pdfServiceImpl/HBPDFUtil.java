/*
 * Drives a COM control, created from the ProgID WebPDF.WebPDFCtrl through JACOB, to stamp seals,
 * seal by keyword, add page seals, read seal images as Base64 and delete seals in PDF files. The
 * constructor creates the control once and keeps its Dispatch, and every method sends named calls
 * through that one Dispatch, so all calls on an instance share the control's open-document state.
 * File operations follow the order SetPluginMode, open, act, Close. On failure the control's own
 * error code and message are read back and thrown as a WebPdfException in place of the caught
 * exception.
 */
package cn.com.garsator.ca.service.impl.pdfServiceImpl;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.tecshield.webpdf.WebPdfException;

public class HBPDFUtil {


    /**
     * Held for the life of the instance; construction fails if the ProgID cannot be instantiated.
     */
    ActiveXComponent webPdfCtrl;

    /**
     * Used by every call, including the error queries in each catch block, so those queries report
     * the control's last error.
     */
    Dispatch disp;

    public HBPDFUtil() {
        webPdfCtrl = new ActiveXComponent("WebPDF.WebPDFCtrl");
        disp = webPdfCtrl.getObject();
    }


    /**
     * Works on whatever document the control already holds: it neither opens nor closes a file.
     */
    public void InsertSeal_Pack(String src, boolean IsAddKeyWord, int pageNum, long x, long y) throws WebPdfException {
        try {
            Dispatch.call(disp, "SetPluginMode", new Object[]{Boolean.valueOf(true)});

            Dispatch.call(disp, "InsertSeal_Pack", new Object[]{src, Boolean.valueOf(IsAddKeyWord), Integer.valueOf(pageNum), Long.valueOf(x), Long.valueOf(y)});


        } catch (Exception e) {

            // If GetErrCode or GetErrMsg itself fails, that exception escapes instead of a
            // WebPdfException.
            throw new WebPdfException(Dispatch.call(this.disp, "GetErrCode").toInt(), Dispatch.call(this.disp, "GetErrMsg").getString());
        }
    }


    public void SealKeyWord(String localFile, String src, int sealType) throws Exception {
        try {
            Dispatch.call(disp, "SetPluginMode", new Object[]{Boolean.valueOf(true)});

            Dispatch.call(disp, "OpenLocalFile", new Object[]{localFile});

            Dispatch.call(disp, "SealKeyWord", new Object[]{src, Integer.valueOf(sealType)});

            // Close runs only after the earlier calls succeed; the catch path does not call it.
            Dispatch.call(disp, "Close");

        } catch (Exception e) {

            throw new WebPdfException(Dispatch.call(this.disp, "GetErrCode").toInt(), Dispatch.call(this.disp, "GetErrMsg").getString());
        }
    }


    /**
     * Same sequence as the three-argument overload, but SealKeyWord is called without a seal type.
     */
    public void SealKeyWord(String localFile, String src) throws Exception {
        try {
            Dispatch.call(disp, "SetPluginMode", new Object[]{Boolean.valueOf(true)});

            Dispatch.call(disp, "OpenLocalFile", new Object[]{localFile});

            Dispatch.call(disp, "SealKeyWord", new Object[]{src});

            Dispatch.call(disp, "Close");

        } catch (Exception e) {

            throw new WebPdfException(Dispatch.call(this.disp, "GetErrCode").toInt(), Dispatch.call(this.disp, "GetErrMsg").getString());
        }
    }


    public void InsertPageSeal_Pack(String localFile, long lx, long ly, int beginPage, int endPage) throws Exception {
        try {
            Dispatch.call(disp, "SetPluginMode", new Object[]{Boolean.valueOf(true)});

            // Open takes no arguments here; the file path goes to InsertPageSeal_Pack instead,
            // along with the page range beginPage to endPage.
            Dispatch.call(disp, "Open");

            // 第四个参数固定传0
            Dispatch.call(disp, "InsertPageSeal_Pack", new Object[]{localFile, Long.valueOf(lx), Long.valueOf(ly), Integer.valueOf(0), Integer.valueOf(beginPage), Integer.valueOf(endPage)});

            Dispatch.call(disp, "Close");

        } catch (Exception e2) {

            throw new WebPdfException(Dispatch.call(this.disp, "GetErrCode").toInt(), Dispatch.call(this.disp, "GetErrMsg").getString());
        }
    }


    /**
     * Reads the control's seal image without setting plugin mode or opening a file, so it returns
     * whatever the control holds from earlier calls.
     */
    public String GetSealPicB64() throws Exception {
        String result = "";
        try {
            result = Dispatch.call(disp, "GetSealPicB64").getString();

            return result;

        } catch (Exception e) {

            throw new WebPdfException(Dispatch.call(this.disp, "GetErrCode").toInt(), Dispatch.call(this.disp, "GetErrMsg").getString());
        }

    }


    public String GetAllSealPicB64() throws Exception {
        String result = "";
        try {
            result = Dispatch.call(disp, "GetAllSealPicB64").getString();

            return result;

        } catch (Exception e) {

            throw new WebPdfException(Dispatch.call(this.disp, "GetErrCode").toInt(), Dispatch.call(this.disp, "GetErrMsg").getString());
        }
    }


    public void Delete(String localFile) throws Exception {
        try {
            Dispatch.call(disp, "SetPluginMode", new Object[]{Boolean.valueOf(true)});


            Dispatch.call(disp, "OpenLocalFile", new Object[]{localFile});

            Dispatch.call(disp, "Delete");

            Dispatch.call(disp, "Close");

        } catch (Exception e) {
            // 错误码为92时等待后重试删除，其它错误关闭文件后抛出
            while (true) {
                System.out.println("err:=" + e.getMessage());
                // Error code 92 causes a 500 ms wait and a new Delete plus Close on the file that
                // is already open; the loop repeats while the code stays 92, and ends on a
                // successful retry or on any other code.
                if (Dispatch.call(this.disp, "GetErrCode").toInt() != 92) {
                    // The exception is built before Close so that its code and message describe
                    // the failed call, not the Close.
                    WebPdfException ex = new WebPdfException(Dispatch.call(this.disp, "GetErrCode").toInt(), Dispatch.call(this.disp, "GetErrMsg").getString());
                    Dispatch.call(disp, "Close");
                    throw ex;
                }
                Thread.sleep(500L);
                try {
                    Dispatch.call(disp, "Delete");

                    Dispatch.call(disp, "Close");
                    return;
                } catch (Exception e2) {
                    // 重新检查错误码
                }
            }
        }
    }


}
