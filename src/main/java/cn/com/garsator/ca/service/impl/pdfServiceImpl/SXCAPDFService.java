/*
 * Stamps PDF pages through two COM components reached via JACOB: a signing component that is
 * queried and logged out, and a document component that logs in, loads a PDF, checks the
 * certificate password, adds a seal per page, sets the save filter and saves. The two components
 * and their dispatch handles are held in static fields shared by all instances and calls. pdfSeal
 * works on a copy in the temp directory: it stamps at absolute coordinates through
 * sealPdfAbsolute, logs out and releases the COM thread, then copies the result back over the
 * source. sealPdfKeyword places seals by keyword, and the delete, table and keyword-by-ratio
 * methods do nothing.
 */
package cn.com.garsator.ca.service.impl.pdfServiceImpl;

import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.ca.service.IPDFService;
import cn.com.garsator.constant.BidConstant;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.FileUtil;
import cn.com.garsator.utils.LogUtil;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.File;
import java.util.List;
import java.util.Map;

public class SXCAPDFService implements IPDFService {
    /**
     * Both components are created once when the class loads, so a failure to instantiate them
     * surfaces at class initialisation rather than on first use.
     */
    private static ActiveXComponent AIP = new ActiveXComponent(
            "CLSID:FF1FE7A0-0578-4FEE-A34E-FB21B277D561");
    private static Dispatch AIPDISPATCH = AIP.getObject();
    private static ActiveXComponent SXCASIGN = new ActiveXComponent(
            "CLSID:6FA144DC-ADDC-75EE-B5D5-7F5519F93C36");
    private static Dispatch SXCASIGNDISPATCH = SXCASIGN.getObject();

    /**
     * Recreates a component only when it is null or its native pointer is 0, but always re-fetches
     * both dispatch handles, so the static handles stay in step with the current components.
     */
    public void init() {
        AIP = (AIP == null || AIP.m_pDispatch == 0) ? new ActiveXComponent(
                "CLSID:FF1FE7A0-0578-4FEE-A34E-FB21B277D561") : AIP;
        SXCASIGN = (SXCASIGN == null || SXCASIGN.m_pDispatch == 0) ? new ActiveXComponent(
                "CLSID:6FA144DC-ADDC-75EE-B5D5-7F5519F93C36") : SXCASIGN;
        SXCASIGNDISPATCH = SXCASIGN.getObject();
        AIPDISPATCH = AIP.getObject();
    }

    /**
     * Unlike sealPdfAbsolute, this does not call init first, so it relies on the dispatch handles
     * already being valid.
     */
    public void sealPdfKeyword(String password, String originPdf, String signedPdf, String keyword, int[] pageNum, float x, float y) throws ClientException {
        // 证书个数
        Dispatch.call(SXCASIGNDISPATCH, "SXCA_GetCertCount");
        /* 初始化白板 */
        // 无界面登陆
        Variant nologinEx = Dispatch.call(AIPDISPATCH, "Login",
                new Object[]{"", 1, 65535, "", ""});
        // Login signals success with 0, while the later calls to the document component signal
        // success with 1.
        if (nologinEx.getInt() != 0)
            throw new ClientException("初始化SXCA失败");

        /* 加载pdf文档 */
        Variant loadFileEx = Dispatch.call(AIPDISPATCH, "LoadFileEx",
                new Object[]{originPdf, "pdf", 0, 0});
        // Any failed step throws ClientException at once, so the later steps, including the save,
        // never run on a half-prepared document.
        if (loadFileEx.getInt() != 1)
            throw new ClientException("加载pdf文档失败");

        /* 验证密码 */
        Variant certVery = Dispatch.call(AIPDISPATCH, "SetValue",
                new Object[]{"SET_CERT_LOGIN", password});
        // The password goes to the document component as the certificate login value, and anything
        // other than 1 is reported as a wrong CA password.
        if (certVery.getInt() != 1)
            throw new ClientException("验证CA密码错误");

        /* 加盖骑逢缝章 */
        for (int i = 0; i < pageNum.length; i++) {
            // The placement string is built from the zero-based page and the keyword; for example,
            // page 3 with keyword "abc" gives "AUTO_ADD:2,2,0,0,138,abc)|(0,".
            Variant addSeal = Dispatch.call(AIPDISPATCH, "AddQifengSeal",
                    new Object[]{0, "AUTO_ADD:" + (pageNum[i] - 1) + "," + (pageNum[i] - 1) + ",0,0,138," + keyword + ")|(0,", "",
                            "AUTO_ADD_SEAL_FROM_PATH"});
            // A return code of -281 is accepted alongside 1, so that result does not abort the
            // loop.
            if(addSeal.getInt() != 1  && addSeal.getInt() != -281)
                throw new ClientException("添加骑缝章错误");
        }
        /* 文件保存过滤 */
        Variant saveFilter = Dispatch.call(AIPDISPATCH, "SetValue",
                new Object[]{"SET_SAVEFILE_FILTER", "PDF文件(*.pdf)|*.pdf||"});
        if (saveFilter.getInt() != 1)
            throw new ClientException("文件保存过滤失败");

        /* 保存pdf文档 */
        Variant saveTo = Dispatch
                .call(AIPDISPATCH, "SaveTo", new Object[]{signedPdf, "pdf", "1"});
        if (saveTo.getInt() != 1)
            throw new ClientException("保存pdf文档失败");
    }

    /**
     * pdf 盖章
     */
    @Override
    public void pdfSeal(ICAService caService, String filePath, int[] pageIndex, float ratioWidth, float ratioHeight, float x, float y)
            throws ClientException {
        // 坐标换算，超出范围时取默认值
        x = 86*x;
        // Caller coordinates are scaled into the component's units, with y measured from 800
        // downward; for example, x=100, y=700 gives x=8600, y=6600.
        y = 66*(800 - y);
        // Values outside the allowed range fall back to 25000; for example, x=600 scales to 51600
        // and becomes 25000, and y=900 scales to -6600 and also becomes 25000.
        x = (x < 0 || x > 45000) ? 25000 : x;
        y = (y < 0 || y > 50000) ? 25000 : y;
        String fileName = new File(filePath).getName();
        String outTempPdfPath = BidConstant.TEMP_FILE_Path + fileName;
        // The copy goes to the temp directory under the same file name, so two concurrent seals of
        // files with the same name share one temp path.
        FileUtil.copyFile(filePath, outTempPdfPath, false);
        try {
            // The untouched source is loaded and the stamped output is written over the temp copy,
            // which is later copied back over the source.
            sealPdfAbsolute("", filePath, outTempPdfPath, pageIndex, x, y);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ClientException(e.getMessage());
        }

        // Logout and COM release failures are only logged, so a successful stamp is still copied
        // back.
        try {
            Dispatch.call(SXCASIGNDISPATCH, "SXCA_LogOut");
            if (ComThread.haveSTA) {
                ComThread.Release();
            }
        } catch (Exception e) {
            LogUtil.error("释放失败");
        }

        //拷贝并覆盖到原文件路径
        FileUtil.copyFile(outTempPdfPath, filePath, true);
    }

    @Override
    public void deleteSign(String pdfPath)
            throws ClientException {
    }

    @Override
    public void deleteSign(String pdfPath, String password)
            throws Exception {
    }

    @Override
    public void deleteMultiSign(String pdfPath, String password)
            throws ClientException {
    }

    @Override
    public void appPdfTable(String filePath, List<Map<String, Object>> data) throws Exception {
    }

    @Override
    public void pdfSealByKeyword(String password, String pdfPath, String keyVal, float ratioWidth) throws Exception {
    }

    //绝对位置盖章
    public void sealPdfAbsolute(String password, String originPdf, String signedPdf, int[] pageNum, float x, float y) throws ClientException {
        // Refreshing the components before each run lets a call proceed after a handle has been
        // cleared.
        init();
        // 证书个数
        Dispatch.call(SXCASIGNDISPATCH, "SXCA_GetCertCount");
        /* 初始化白板 */
        // 无界面登陆
        Variant nologinEx = Dispatch.call(AIPDISPATCH, "Login",
                new Object[]{"", 1, 65535, "", ""});
        if (nologinEx.getInt() != 0)
            throw new ClientException("初始化SXCA失败");
        /* 加载pdf文档 */
        Variant loadFileEx = Dispatch.call(AIPDISPATCH, "LoadFileEx",
                new Object[]{originPdf, "pdf", 0, 0});
        if (loadFileEx.getInt() != 1)
            throw new ClientException("加载pdf文档失败");

        /* 验证密码 */
        Variant certVery = Dispatch.call(AIPDISPATCH, "SetValue",
                new Object[]{"SET_CERT_LOGIN", password});
        if (certVery.getInt() != 1)
            throw new ClientException("验证CA密码错误");

        /* 加盖骑逢缝章 */
        for (int i = 0; i < pageNum.length; i++) {
            // Each seal gets a position string of zero-based page, x, 0, y, 50, 1; for example,
            // page 3 at x=8600, y=6600 gives "2,8600.0,0,6600.0,50,1" because the floats are
            // concatenated with their decimal part.
            String position = (pageNum[i] - 1) + "," + x + ",0," + y + ",50,1";
            Variant addSeal = Dispatch.call(AIPDISPATCH, "AddQifengSeal",
                    new Object[]{0, position, "",
                            "AUTO_ADD_SEAL_FROM_PATH"});
            // Only 1 is accepted here, so any other result, including -281, aborts before saving.
            if(addSeal.getInt() != 1)
                throw new ClientException("添加骑缝章错误");
        }

        /* 文件保存过滤 */
        Variant saveFilter = Dispatch.call(AIPDISPATCH, "SetValue",
                new Object[]{"SET_SAVEFILE_FILTER", "PDF文件(*.pdf)|*.pdf||"});
        if (saveFilter.getInt() != 1)
            throw new ClientException("文件保存过滤失败");

        /* 保存pdf文档 */
        Variant saveTo = Dispatch
                .call(AIPDISPATCH, "SaveTo", new Object[]{signedPdf, "pdf", "1"});
        if (saveTo.getInt() != 1)
            throw new ClientException("保存pdf文档失败");
    }
}
