package stubs.activex;

/*
 * STAND-IN for BJCA's signing control (CLSID {1A5F8EA9-5A10-47EF-81E7-DF7AD23955BC}), hosted through SWT OLE by
 * ca/tools/BJCASignUtil and reached through jacob by BJCAService, on the software token.
 *   Pdf_Get_Stamp() -> Base64 of the device's seal picture
 *   FileSealByCoordinate(inB64, outB64, page, x, y, mode) -> 0, or an error code (GetLastError gives the text)
 *   FileBatchSealByCoordinate(inB64, outB64, startPage, endPage, imagePage, x, y, mode) -> 0, or an error code
 *   GetLastError() -> text of the last error
 * File paths arrive as Base64 of their UTF-8 bytes; pages are 1-based; x, y are the seal centre in PDF points.
 * The input and output may be the same file. Plus the certificate functions of TokenControl.
 */

import stubs.device.SoftToken;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class BjcaSignCtrl extends TokenControl {

    private static final String[] NAMES = {"Pdf_Get_Stamp", "FileSealByCoordinate", "FileBatchSealByCoordinate",
            "GetLastError"};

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
            case "GetLastError":
                return lastError;
            case "Pdf_Get_Stamp":
                token();
                ok();
                return Base64.getEncoder().encodeToString(SoftToken.sealImage());
            case "FileSealByCoordinate": {
                List<float[]> stamps = new ArrayList<>();
                stamps.add(new float[]{num(args, 2), real(args, 3), real(args, 4)});
                return seal(str(args, 0), str(args, 1), stamps);
            }
            case "FileBatchSealByCoordinate": {
                List<float[]> stamps = new ArrayList<>();
                for (int p = num(args, 2); p <= num(args, 3); p++) {
                    stamps.add(new float[]{p, real(args, 5), real(args, 6)});
                }
                return seal(str(args, 0), str(args, 1), stamps);
            }
            default:
                throw new ComError(0x80020006, "Unknown name: " + name);
        }
    }

    private int seal(String inB64, String outB64, List<float[]> stamps) {
        String in;
        String out;
        try {
            in = new String(Base64.getDecoder().decode(inB64), StandardCharsets.UTF_8);
            out = new String(Base64.getDecoder().decode(outB64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return fail(3001, "文件路径编码错误");
        }
        byte[] doc;
        try {
            doc = PdfStamps.read(in);
        } catch (Exception e) {
            return fail(3002, "打开文档失败：" + in);
        }
        if (stamps.isEmpty()) {
            return fail(3003, "页码错误");
        }
        try {
            SoftToken.get();
        } catch (RuntimeException e) {
            return fail(ERR_NO_DEVICE, "未检测到证书设备");
        }
        try {
            PdfStamps.write(out, PdfStamps.sealAndSign(doc, stamps, SoftToken.sealImage(), PdfStamps.SEAL_SIZE, null));
        } catch (Exception e) {
            return fail(3004, "签章失败：" + (e.getMessage() == null ? e.toString() : e.getMessage()));
        }
        ok();
        return 0;
    }
}
