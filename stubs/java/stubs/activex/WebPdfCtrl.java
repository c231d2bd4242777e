package stubs.activex;

/*
 * STAND-IN for the HBCA WebPDF signing control (ProgID WebPDF.WebPDFCtrl), reached through jacob by
 * HBPDFUtil and HBCAService. Failing calls throw (jacob turns that into ComFailException) and leave
 * GetErrCode/GetErrMsg set. Seals and signs with the software token; files are changed in place. Seal positions
 * are in PDF points with y counted from the page's top edge (HBPDFService hands pdfHeight - y).
 * Besides the sealing methods it has the certificate functions of TokenControl.
 */

import stubs.device.SoftToken;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class WebPdfCtrl extends TokenControl {

    public static final int ERR_OPEN = 2001;
    public static final int ERR_SEAL = 2002;
    public static final int ERR_KEYWORD = 2003;
    public static final int ERR_NO_SEAL = 2004;

    private static final String[] NAMES = {"SetPluginMode", "OpenLocalFile", "Open", "Close", "InsertSeal_Pack",
            "InsertPageSeal_Pack", "SealKeyWord", "GetSealPicB64", "GetAllSealPicB64", "Delete", "GetErrCode",
            "GetErrMsg"};

    private boolean pluginMode;
    private String openPath;
    private byte[] openDoc;

    @Override
    protected String[] names() {
        String[] all = new String[NAMES.length + TOKEN_NAMES.length];
        System.arraycopy(NAMES, 0, all, 0, NAMES.length);
        System.arraycopy(TOKEN_NAMES, 0, all, NAMES.length, TOKEN_NAMES.length);
        return all;
    }

    @Override
    protected Object call(String name, Object[] args) throws Exception {
        if (isTokenCall(name)) {
            return tokenCall(name, args);
        }
        switch (name) {
            case "GetErrCode":
                return lastCode;
            case "GetErrMsg":
                return lastError;
            case "SetPluginMode":
                pluginMode = num(args, 0) != 0;
                ok();
                return pluginMode;
            case "Open":
                ok();
                return true;
            case "OpenLocalFile":
                openPath = str(args, 0);
                openDoc = load(openPath);
                ok();
                return true;
            case "Close":
                openPath = null;
                openDoc = null;
                ok();
                return true;
            case "InsertSeal_Pack": {
                String path = str(args, 0);
                byte[] doc = load(path);
                List<float[]> stamps = new ArrayList<>();
                stamps.add(new float[]{num(args, 2), real(args, 3), PdfStamps.fromTop(doc, num(args, 2), real(args, 4))});
                PdfStamps.write(path, seal(doc, stamps));
                ok();
                return true;
            }
            case "InsertPageSeal_Pack": {
                String path = str(args, 0);
                byte[] doc = load(path);
                List<float[]> stamps = new ArrayList<>();
                for (int p = num(args, 4); p <= num(args, 5); p++) {
                    stamps.add(new float[]{p, real(args, 1), PdfStamps.fromTop(doc, p, real(args, 2))});
                }
                PdfStamps.write(path, seal(doc, stamps));
                ok();
                return true;
            }
            case "SealKeyWord": {
                requireOpen();
                String keyword = str(args, 0);
                float[] at = PdfStamps.findKeyword(openDoc, keyword, 1, Integer.MAX_VALUE);
                if (at == null) {
                    fail(ERR_KEYWORD, "未找到关键字：" + keyword);
                    throw new ComError(ERR_KEYWORD, lastError);
                }
                List<float[]> stamps = new ArrayList<>();
                stamps.add(at);
                openDoc = seal(openDoc, stamps);
                PdfStamps.write(openPath, openDoc);
                ok();
                return true;
            }
            case "GetSealPicB64":
            case "GetAllSealPicB64":
                token();
                ok();
                return Base64.getEncoder().encodeToString(SoftToken.sealImage());
            case "Delete": {
                requireOpen();
                byte[] previous = PdfStamps.removeLastSignature(openDoc);
                if (previous == null) {
                    fail(ERR_NO_SEAL, "文档中没有签章");
                    throw new ComError(ERR_NO_SEAL, lastError);
                }
                openDoc = previous;
                PdfStamps.write(openPath, openDoc);
                ok();
                return true;
            }
            default:
                throw new ComError(0x80020006, "Unknown name: " + name);
        }
    }

    private void requireOpen() {
        if (openDoc == null) {
            fail(ERR_OPEN, "没有打开的文档");
            throw new ComError(ERR_OPEN, lastError);
        }
    }

    private byte[] load(String path) {
        try {
            return PdfStamps.read(path);
        } catch (Exception e) {
            fail(ERR_OPEN, "打开文档失败：" + path);
            throw new ComError(ERR_OPEN, lastError, e);
        }
    }

    private byte[] seal(byte[] doc, List<float[]> stamps) {
        token();
        try {
            return PdfStamps.sealAndSign(doc, stamps, SoftToken.sealImage(), PdfStamps.SEAL_SIZE, null);
        } catch (Exception e) {
            fail(ERR_SEAL, "签章失败：" + (e.getMessage() == null ? e.toString() : e.getMessage()));
            throw new ComError(ERR_SEAL, lastError, e);
        }
    }
}
