package stubs.activex;

/*
 * STAND-IN: the Windows registry of COM classes, for the ActiveX controls the project names by ProgID or CLSID.
 * ActiveXComponent (jacob) and OleControlSite (SWT) create their control here; an unknown id is "not registered".
 */

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

public final class ComRegistry {

    private static final Map<String, Supplier<ComControl>> CLASSES = new HashMap<>();

    static {
        // 河北CA WebPDF签章控件（HBPDFUtil, HBCAService）
        register("WebPDF.WebPDFCtrl", WebPdfCtrl::new);
        // 山西CA：AIP签章白板和SXCA证书控件（SXCAPDFService）
        register("FF1FE7A0-0578-4FEE-A34E-FB21B277D561", PostilCtrl::new);
        register("6FA144DC-ADDC-75EE-B5D5-7F5519F93C36", SxcaSignCtrl::new);
        // CFCA PDF签章控件（CFPDFService, CFCASignUtil）
        register("6F60FE31-F827-4295-8AC4-775EF7478A6A", CfcaPdfCtrl::new);
        // 安徽CA HWPostil签章控件（AHCASignUtil）
        register("HWPOSTIL.HWPostilCtrl.1", PostilCtrl::new);
        // 北京CA签章控件（BJCASignUtil, BJCAService）
        register("1A5F8EA9-5A10-47EF-81E7-DF7AD23955BC", BjcaSignCtrl::new);
        // iWebPDF阅读器（GFAPDFSignUtil）
        register("iWebPDF.PDFReader", WebPdfReaderCtrl::new);
        // 山西CA VCTK证书控件和电子印章控件（SXCASignUtil）
        register("B0EF56AD-D711-412D-BE74-A751595F3633", SxcaVctkCtrl::new);
        register("3F1A0364-AD32-4E2F-B550-14B878E2ECB1", SxcaSealCtrl::new);
    }

    private ComRegistry() {
    }

    public static synchronized void register(String id, Supplier<ComControl> factory) {
        CLASSES.put(key(id), factory);
    }

    /** A new control for "ProgID", "{CLSID}", "CLSID:…" or "clsid:{…}"; null when nothing is registered. */
    public static synchronized ComControl create(String id) {
        Supplier<ComControl> f = id == null ? null : CLASSES.get(key(id));
        return f == null ? null : f.get();
    }

    private static String key(String id) {
        String k = id.trim();
        if (k.toLowerCase(Locale.ROOT).startsWith("clsid:")) {
            k = k.substring(6);
        }
        if (k.startsWith("{") && k.endsWith("}")) {
            k = k.substring(1, k.length() - 1);
        }
        return k.toUpperCase(Locale.ROOT);
    }
}
