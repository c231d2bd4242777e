package stubs.activex;

/*
 * STAND-IN for CFCA's PDF signature control (CLSID {6F60FE31-F827-4295-8AC4-775EF7478A6A}), reached through SWT
 * OLE by CFPDFService and ca/tools/CFCASignUtil. Arguments arrive as strings. Every method returns 0 on success or
 * an error code, and GetLastErrorDesc gives the text of the last error ("" after a success). Signing seals the
 * opened file in place with the software token: the positions added by AddsignaturePosition get the seal picture,
 * the page and place given to SignFile_Image / SignFile_KeyImage get the visible signature. Positions are PDF points
 * with y counted from the page's top edge (CFPDFService hands pdfHeight - y).
 * RemoveLastSignature on a document without a signature fails with "找不到元素".
 */

import stubs.device.SoftToken;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class CfcaPdfCtrl extends ComControl {

    private static final String[] NAMES = {"SetSM2CSPList", "OpenLocalFile", "GetLastErrorDesc",
            "AddsignaturePosition", "SelectSignCert", "SignFile_Image", "SignFile_KeyImage", "GetFilePath",
            "GetSignatureCount", "RemoveLastSignature", "CloseFile"};

    private String cspList = "";
    private String openPath;
    private byte[] doc;
    private final List<float[]> positions = new ArrayList<>();

    @Override
    protected String[] names() {
        return NAMES;
    }

    @Override
    protected Object call(String name, Object[] args) throws Exception {
        switch (name) {
            case "GetLastErrorDesc":
                return lastError;
            case "SetSM2CSPList":
                cspList = str(args, 0);
                ok();
                return 0;
            case "OpenLocalFile":
                try {
                    doc = PdfStamps.read(str(args, 0));
                    openPath = str(args, 0);
                } catch (Exception e) {
                    doc = null;
                    openPath = null;
                    return fail(1, "打开文件失败：" + str(args, 0));
                }
                positions.clear();
                ok();
                return 0;
            case "AddsignaturePosition":
                if (doc == null) {
                    return fail(2, "没有打开的文件");
                }
                positions.add(new float[]{num(args, 0), real(args, 1), PdfStamps.fromTop(doc, num(args, 0), real(args, 2))});
                ok();
                return 0;
            case "SelectSignCert":
                try {
                    SoftToken.get();
                } catch (RuntimeException e) {
                    return fail(3, "未找到证书，请插入UKEY（" + cspList + "）");
                }
                ok();
                return 0;
            case "SignFile_Image":
            case "SignFile_KeyImage": {
                if (doc == null) {
                    return fail(2, "没有打开的文件");
                }
                byte[] image;
                try {
                    SoftToken.get();
                    image = "SignFile_Image".equals(name) ? Base64.getDecoder().decode(str(args, 3).trim())
                            : SoftToken.sealImage();
                } catch (RuntimeException e) {
                    return fail(4, "签章图片或证书无效");
                }
                float[] at = {num(args, 0), real(args, 1), PdfStamps.fromTop(doc, num(args, 0), real(args, 2))};
                List<float[]> stamps = new ArrayList<>();
                for (float[] p : positions) {
                    if (p[0] != at[0] || p[1] != at[1] || p[2] != at[2]) {
                        stamps.add(p);
                    }
                }
                stamps.add(at);
                try {
                    doc = PdfStamps.sealAndSign(doc, stamps, image, PdfStamps.SEAL_SIZE, null);
                    PdfStamps.write(openPath, doc);
                } catch (Exception e) {
                    return fail(5, "签名失败：" + (e.getMessage() == null ? e.toString() : e.getMessage()));
                }
                positions.clear();
                ok();
                return 0;
            }
            case "GetFilePath":
                ok();
                return openPath == null ? "" : openPath;
            case "GetSignatureCount":
                ok();
                return doc == null ? 0 : PdfStamps.signatures(doc).size();
            case "RemoveLastSignature": {
                if (doc == null) {
                    return fail(2, "没有打开的文件");
                }
                byte[] previous = PdfStamps.removeLastSignature(doc);
                if (previous == null) {
                    return fail(6, "找不到元素：文档中没有签名");
                }
                doc = previous;
                PdfStamps.write(openPath, doc);
                ok();
                return 0;
            }
            case "CloseFile":
                doc = null;
                openPath = null;
                positions.clear();
                ok();
                return 0;
            default:
                throw new ComError(0x80020006, "Unknown name: " + name);
        }
    }
}
