/*
 * Drives a Windows OLE signing control through SWT automation to seal a PDF or remove its last
 * signature. initClient builds the display and control site and stores them in static fields,
 * which openLocalFile, getLastErrDesc and both operations use, so it must run first. Each control
 * method is looked up by name, called with by-reference string arguments, and followed by a read
 * of the control's last error text. pdfSeal and deleteSign end by closing the file and disposing
 * the display.
 */
package cn.com.garsator.ca.service.impl.pdfServiceImpl;

import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.ca.service.IPDFService;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.LogUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleControlSite;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class CFPDFService implements IPDFService {
    /**
     * These static fields are shared by every instance, and each initClient call replaces them.
     */
    static OleControlSite clientSite;
    static OleAutomation auto;
    static Display display = null;

    public CFPDFService() {
    }

    /**
     * Creates the display, a fill-layout shell and an OLE frame, then the control site for the
     * fixed class ID, activates the control in place and wraps it for automation. A failure in the
     * OLE part disposes the display and is rethrown as a ClientException with the same message.
     */
    public void initClient() throws ClientException {
        display = new Display();
        Shell shell = new Shell(display);
        shell.setLayout(new FillLayout());
        try {
            OleFrame frame = new OleFrame(shell, SWT.NONE);
            clientSite = new OleControlSite(frame, SWT.NONE,
                    "{6F60FE31-F827-4295-8AC4-775EF7478A6A}");
            clientSite.doVerb(OLE.OLEIVERB_INPLACEACTIVATE);
            auto = new OleAutomation(clientSite);
        } catch (Exception e) {
            LogUtil.error(e.getMessage());
            closeDisplay();
            throw new ClientException(e.getMessage());
        }
    }

    /**
     * The null check makes every call after the first do nothing, which deleteSign relies on when
     * it closes in the body and again in finally.
     */
    public void closeDisplay() {
        if (display != null) {
            display.dispose();
            display = null;
        }
    }

    /**
     * Wraps a string as a by-reference BSTR. The string is allocated as a BSTR, its handle is
     * copied into a 4-byte global block, and the Variant points at that block with the BSTR and
     * BYREF flags.
     */
    private static Variant getStringByRef(String str) {
        char[] data = (str + '\0').toCharArray();
        int ptr = COM.SysAllocString(data);
        // 64: zero-initialized fixed memory
        int ptr2 = OS.GlobalAlloc(64, 4);
        COM.MoveMemory(ptr2, new long[]{ptr}, 4);
        return new Variant(ptr2, (short) (COM.VT_BSTR | COM.VT_BYREF));
    }

    /**
     * Every call into the control is followed by this, so the control's last error text reaches
     * the log; pdfSeal and deleteSign inspect the returned text.
     */
    public String getLastErrDesc() {
        // Builds its own automation object on the shared client site instead of reusing the static
        // auto field, so initClient must have run.
        OleAutomation auto = new OleAutomation(clientSite);
        // getIDsOfNames
        String[] names = new String[]{"GetLastErrorDesc"};
        int[] rgdispid = auto.getIDsOfNames(names);
        int dispIdMember = rgdispid[0];
        // invoke
        Variant pVarResult = auto.invoke(dispIdMember);
        LogUtil.error("GetLastErrorDesc result is :" + pVarResult.getString());
        return pVarResult.getString();
    }

    /**
     * Passes the path by reference to OpenLocalFile; the error text is logged here but not
     * checked.
     */
    public void openLocalFile(String fileName) {
        String[] names = null;
        int[] rgdispid = null;
        int dispIdMember = 0;
        Variant[] rgvarg = null;
        Variant pVarResult = null;
        // getIDsOfNames
        names = new String[]{"OpenLocalFile"};
        rgdispid = auto.getIDsOfNames(names);
        dispIdMember = rgdispid[0];
        // invoke
        rgvarg = new Variant[1];
        rgvarg[0] = getStringByRef(fileName);
        pVarResult = auto.invoke(dispIdMember, rgvarg);
        LogUtil.info("OpenLocalFile is :" + pVarResult);
        getLastErrDesc();
    }

    @Override
    public void pdfSeal(ICAService caService, String filePath, int[] pageIndex, float ratioWidth, float ratioHeight, float x, float y) throws Exception {
        // Each seal opens a fresh control session. The CSP list and the file open happen before
        // the try, so exceptions there are not wrapped.
        initClient();
        int[] rgdispid = null;
        int dispIdMember = 0;
        Variant[] rgvarg = null;
        Variant pVarResult = null;
        // getIDsOfNames
        rgdispid = auto.getIDsOfNames(new String[]{"SetSM2CSPList"});
        dispIdMember = rgdispid[0];
        rgvarg = new Variant[1];
        rgvarg[0] = getStringByRef("CFCA FOR UKEY CSP v1.1.0");
        pVarResult = auto.invoke(dispIdMember, rgvarg);
        LogUtil.info("SetSM2CSPList result is :" + pVarResult);
        getLastErrDesc();
        //打开文件
        openLocalFile(filePath); // 文件路径

        try {
            // With more than one page, each page gets a signature position at the same x and y
            // before signing. A single page skips this and is signed only by SignFile_Image.
            if (pageIndex.length > 1) {
                //设置批量签名位置
                for (int i : pageIndex) {
                    rgdispid = auto.getIDsOfNames(new String[]{"AddsignaturePosition"});
                    dispIdMember = rgdispid[0];
                    rgvarg = new Variant[3];
                    // Numbers go in as text: page 4 becomes "4", and a float x of 120 becomes
                    // "120.0".
                    rgvarg[0] = getStringByRef(String.valueOf(i));
                    rgvarg[1] = getStringByRef(String.valueOf(x));
                    rgvarg[2] = getStringByRef(String.valueOf(y));
                    pVarResult = auto.invoke(dispIdMember, rgvarg);
                    LogUtil.info("SignFile_KeyImage result is :" + pVarResult);
                    String errMsg = getLastErrDesc();
                    if (StringUtils.isNotEmpty(errMsg)) {
                        throw new ClientException(errMsg);
                    }
                }
            }

            //选择证书
            rgdispid = auto.getIDsOfNames(new String[]{"SelectSignCert"});
            dispIdMember = rgdispid[0];
            rgvarg = new Variant[4];
            rgvarg[0] = getStringByRef("");
            rgvarg[1] = getStringByRef("CFCA");
            rgvarg[2] = getStringByRef("");
            rgvarg[3] = getStringByRef("");
            pVarResult = auto.invoke(dispIdMember, rgvarg);
            LogUtil.info("SelectSignCert result is :" + pVarResult);
            getLastErrDesc();
            //单个签名
            rgdispid = auto.getIDsOfNames(new String[]{"SignFile_Image"});
            dispIdMember = rgdispid[0];
            rgvarg = new Variant[4];
            // Passes pageIndex[0] and the seal image from caService. Only this call's error text
            // and the position errors above stop the seal.
            rgvarg[0] = getStringByRef(String.valueOf(pageIndex[0]));
            rgvarg[1] = getStringByRef(String.valueOf(x));
            rgvarg[2] = getStringByRef(String.valueOf(y));
            rgvarg[3] = getStringByRef(caService.getSealImageBase64());// 签章数据
            pVarResult = auto.invoke(dispIdMember, rgvarg);
            LogUtil.info("SignFile_Image result is :" + pVarResult);
            String errMsg = getLastErrDesc();
            if (StringUtils.isNotEmpty(errMsg)) {
                throw new ClientException(errMsg);
            }
            // 关闭文档
            rgdispid = auto.getIDsOfNames(new String[]{"CloseFile"});
            dispIdMember = rgdispid[0];
            pVarResult = auto.invoke(dispIdMember);
            LogUtil.info("CloseFile result is :" + pVarResult);
            getLastErrDesc();

            closeDisplay();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error(e.getMessage());
            closeDisplay();
            throw new ClientException(e.getMessage());
        }
    }


    @Override
    public void appPdfTable(String filePath, List<Map<String, Object>> data) throws Exception {

    }

    @Override
    public void pdfSealByKeyword(String password, String pdfPath, String keyVal, float ratioWidth) throws Exception {

    }

    @Override
    public void deleteSign(String pdfPath) throws ClientException {
        initClient();
        try {
            openLocalFile(pdfPath); // 文件路径
            String errMssage = null;
            String[] names = null;
            int[] rgdispid = null;
            int dispIdMember = 0;
            Variant pVarResult = null;
            // 删除签名
            names = new String[]{"RemoveLastSignature"};
            rgdispid = auto.getIDsOfNames(names);
            dispIdMember = rgdispid[0];
            // invoke不带参数的方法
            pVarResult = auto.invoke(dispIdMember);
            LogUtil.info("RemoveLastSignature result is :" + pVarResult);
            errMssage = getLastErrDesc();
            // 关闭文档
            names = new String[]{"CloseFile"};
            rgdispid = auto.getIDsOfNames(names);
            dispIdMember = rgdispid[0];
            // invoke不带参数的方法
            pVarResult = auto.invoke(dispIdMember);
            LogUtil.info("CloseFile result is :" + pVarResult);
            getLastErrDesc();
            closeDisplay();
            // Only an error text containing 找不到元素 becomes a failure; any other error text from the
            // removal is logged and then ignored.
            if (StringUtils.isNotEmpty(errMssage) && errMssage.indexOf("找不到元素") != -1) {
                throw new ClientException("找不到印章");
            }
        } finally {
            closeDisplay();
        }
    }

    @Override
    public void deleteSign(String pdfPath, String password) throws Exception {

    }

    @Override
    public void deleteMultiSign(String pdfPath, String password) throws Exception {

    }
}
