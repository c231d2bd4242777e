package stubs.activex;

/*
 * STAND-IN for SXCA's certificate control (CLSID 6FA144DC-ADDC-75EE-B5D5-7F5519F93C36), reached through
 * jacob by SXCAPDFService (and test/SXCA_Test/SXCASignUtil), on the software token:
 *   SXCA_GetCertCount() / SXCA_GetKeyCount() -> number of certificates / keys present (1 or 0)
 *   SXCA_Login(pin) -> "success", else the error text;  SXCA_LogOut() -> 0
 *   SXCA_GetCert(type, "") -> one-line Base64 DER of the certificate ("" without a device)
 *   SXCA_EncryptEnvelopData(text) -> Base64 envelope to the certificate
 *   SXCA_DecryptEnvelopData(b64) -> the text (after SXCA_Login), else "" and the last error set
 */

import stubs.device.SoftToken;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SxcaSignCtrl extends ComControl {

    private static final String[] NAMES = {"SXCA_GetCertCount", "SXCA_GetKeyCount", "SXCA_Login", "SXCA_LogOut",
            "SXCA_GetCert", "SXCA_EncryptEnvelopData", "SXCA_DecryptEnvelopData"};

    private boolean loggedIn;

    @Override
    protected String[] names() {
        return NAMES;
    }

    private SoftToken device() {
        try {
            return SoftToken.get();
        } catch (RuntimeException e) {
            fail(-1, "未检测到证书设备");
            return null;
        }
    }

    @Override
    protected Object call(String name, Object[] args) throws Exception {
        switch (name) {
            case "SXCA_GetCertCount":
            case "SXCA_GetKeyCount":
                if (device() == null) {
                    return 0;
                }
                ok();
                return 1;
            case "SXCA_Login":
                if (device() == null) {
                    return lastError;
                }
                loggedIn = SoftToken.checkPin(str(args, 0));
                if (!loggedIn) {
                    fail(-2, "口令错误");
                    return lastError;
                }
                ok();
                return "success";
            case "SXCA_LogOut":
                loggedIn = false;
                ok();
                return 0;
            case "SXCA_GetCert": {
                SoftToken t = device();
                if (t == null) {
                    return "";
                }
                ok();
                return t.certBase64();
            }
            case "SXCA_EncryptEnvelopData": {
                SoftToken t = device();
                if (t == null) {
                    return "";
                }
                ok();
                return Base64.getEncoder().encodeToString(t.encrypt(str(args, 0).getBytes(StandardCharsets.UTF_8)));
            }
            case "SXCA_DecryptEnvelopData": {
                SoftToken t = device();
                if (t == null) {
                    return "";
                }
                if (!loggedIn) {
                    fail(-3, "请先登录证书");
                    return "";
                }
                try {
                    String text = new String(t.decrypt(Base64.getDecoder().decode(str(args, 0))), StandardCharsets.UTF_8);
                    ok();
                    return text;
                } catch (RuntimeException e) {
                    fail(-4, "数字信封解密失败");
                    return "";
                }
            }
            default:
                throw new ComError(0x80020006, "Unknown name: " + name);
        }
    }
}
