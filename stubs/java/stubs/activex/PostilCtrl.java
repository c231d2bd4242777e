package stubs.activex;

/*
 * STAND-IN for the "postil" (whiteboard) seal controls: SXCA's AIP control
 * (CLSID FF1FE7A0-0578-4FEE-A34E-FB21B277D561, jacob, SXCAPDFService) and AHCA's HWPostil control
 * (ProgID HWPOSTIL.HWPostilCtrl.1, SWT OLE, AHCASignUtil). Same call protocol:
 *   Login(user, …) -> 0;  LoadFile(path) / LoadFileEx(path, "pdf", 0, 0) -> 1;  SetValue(name, value) -> 1
 *   (SET_CERT_LOGIN checks the device PIN; an empty PIN is the control's own PIN prompt, which this stand-in
 *   answers with the token's configured PIN);  AddQifengSeal(0, position, "", source) -> 1, or -281 when an
 *   AUTO_ADD keyword is not on the named pages;  SaveTo(path, "pdf", "1") -> 1 writes the sealed and
 *   token-signed PDF;  CloseDoc(0) -> 1.  Failures return 0 or a negative code and set the last error.
 * Positions: "page0,x,0,y,…" (one page), "start0,x,1,5,y,o1,o2,…" (start page plus the pages at those
 * offsets) or "AUTO_ADD:p0,p1,0,0,size,keyword)|(…" (pages p0..p1); pages 0-based, x in 1/86 pt from the
 * left edge, y in 1/66 pt from the top edge (the callers' own conversion).
 */

import stubs.device.SoftToken;

import java.util.ArrayList;
import java.util.List;

public class PostilCtrl extends ComControl {

    public static final int KEYWORD_NOT_FOUND = -281;

    private static final String[] NAMES = {"Login", "LoadFile", "LoadFileEx", "SetValue", "AddQifengSeal",
            "SaveTo", "CloseDoc"};

    private boolean loggedIn;
    private byte[] doc;
    private final List<float[]> stamps = new ArrayList<>();

    @Override
    protected String[] names() {
        return NAMES;
    }

    @Override
    protected Object call(String name, Object[] args) throws Exception {
        switch (name) {
            case "Login":
                loggedIn = true;
                ok();
                return 0;
            case "LoadFile":
            case "LoadFileEx":
                if (!loggedIn) {
                    return fail(-1, "未登录");
                }
                try {
                    doc = PdfStamps.read(str(args, 0));
                } catch (Exception e) {
                    doc = null;
                    return fail(0, "打开文档失败：" + str(args, 0));
                }
                stamps.clear();
                ok();
                return 1;
            case "SetValue":
                if ("SET_CERT_LOGIN".equalsIgnoreCase(str(args, 0))) {
                    try {
                        SoftToken.get();
                    } catch (RuntimeException e) {
                        return fail(0, "未检测到证书设备");
                    }
                    String pin = str(args, 1);
                    if (!pin.isEmpty() && !SoftToken.checkPin(pin)) {
                        return fail(0, "口令错误");
                    }
                }
                ok();
                return 1;
            case "AddQifengSeal":
                return addSeal(str(args, 1));
            case "SaveTo":
                if (doc == null) {
                    return fail(0, "没有打开的文档");
                }
                try {
                    byte[] out = stamps.isEmpty() ? doc
                            : PdfStamps.sealAndSign(doc, stamps, SoftToken.sealImage(), PdfStamps.SEAL_SIZE, null);
                    PdfStamps.write(str(args, 0), out);
                } catch (Exception e) {
                    return fail(0, "保存文档失败：" + (e.getMessage() == null ? e.toString() : e.getMessage()));
                }
                ok();
                return 1;
            case "CloseDoc":
                doc = null;
                stamps.clear();
                ok();
                return 1;
            default:
                throw new ComError(0x80020006, "Unknown name: " + name);
        }
    }

    private int addSeal(String position) throws Exception {
        if (doc == null) {
            return fail(-1, "没有打开的文档");
        }
        int pages = PdfStamps.pages(doc);
        if (position.startsWith("AUTO_ADD:")) {
            String[] f = position.substring(9).split(",", 6);
            if (f.length < 6) {
                return fail(-1, "位置参数错误：" + position);
            }
            int end = f[5].indexOf(")|(");
            String keyword = end < 0 ? f[5] : f[5].substring(0, end);
            float[] at = PdfStamps.findKeyword(doc, keyword, Integer.parseInt(f[0].trim()) + 1,
                    Integer.parseInt(f[1].trim()) + 1);
            if (at == null) {
                return fail(KEYWORD_NOT_FOUND, "未找到关键字：" + keyword);
            }
            stamps.add(at);
            ok();
            return 1;
        }
        String[] f = position.split(",");
        List<Integer> onPages = new ArrayList<>();
        float x;
        float y;
        try {
            int first = Integer.parseInt(f[0].trim()) + 1;
            x = Float.parseFloat(f[1].trim());
            onPages.add(first);
            if ("1".equals(f[2].trim())) {
                y = Float.parseFloat(f[4].trim());
                for (int i = 5; i < f.length; i++) {
                    onPages.add(first + Integer.parseInt(f[i].trim()));
                }
            } else {
                y = Float.parseFloat(f[3].trim());
            }
        } catch (RuntimeException e) {
            return fail(-1, "位置参数错误：" + position);
        }
        for (int p : onPages) {
            if (p < 1 || p > pages) {
                return fail(-2, "页码超出范围：" + p);
            }
        }
        for (int p : onPages) {
            float top = PdfStamps.pageSize(doc, p).getTop();
            stamps.add(new float[]{p, x / 86f, top - y / 66f});
        }
        ok();
        return 1;
    }
}
