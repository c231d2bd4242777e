package stubs.activex;

/*
 * STAND-IN for SXCA's electronic seal control "DMAkESEALV61" (CLSID 3F1A0364-AD32-4E2F-B550-14B878E2ECB1),
 * reached through jacob by test/SXCA_Test/SXCASignUtil (SXCAService), on the software token:
 *   LoadSeal() -> 0 when the key (and its seal) is present, else -1
 *   GetPreviewImg(n) -> the n-th (1-based) seal picture of the key, Base64 PNG ("" if there is none)
 */

import stubs.device.SoftToken;

import java.util.Base64;

public class SxcaSealCtrl extends ComControl {

    private static final String[] NAMES = {"LoadSeal", "GetPreviewImg"};

    private byte[] seal;

    @Override
    protected String[] names() {
        return NAMES;
    }

    @Override
    protected Object call(String name, Object[] args) throws Exception {
        switch (name) {
            case "LoadSeal":
                try {
                    SoftToken.get();
                } catch (RuntimeException e) {
                    seal = null;
                    return fail(-1, "未检测到印章设备");
                }
                seal = SoftToken.sealImage();
                ok();
                return 0;
            case "GetPreviewImg":
                if (seal == null) {
                    fail(-2, "印章未加载");
                    return "";
                }
                if (num(args, 0) != 1) {
                    fail(-3, "印章不存在: " + num(args, 0));
                    return "";
                }
                ok();
                return Base64.getEncoder().encodeToString(seal);
            default:
                throw new ComError(0x80020006, "Unknown name: " + name);
        }
    }
}
