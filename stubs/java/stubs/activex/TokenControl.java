package stubs.activex;

/*
 * STAND-IN: the certificate functions that the WebPDF and BJCA controls expose besides sealing, done on the
 * software token (stubs.device.SoftToken). Method names (the controls' own):
 *   GetSignCert()                      -> one-line Base64 DER of the signing certificate
 *   GetCertInfo(certB64, item)         -> CN | DN | SN (serial, hex) | NotAfter (yyyyMMddHHmmss) | Issuer (CN)
 *   Login(pin) / Logout()              -> 0 on success, else an error code (last error text set)
 *   SignData(b64)                      -> Base64 SHA1withRSA signature of the bytes (needs Login)
 *   EncryptEnvelope(text)              -> Base64 envelope of the text to the certificate
 *   DecryptEnvelope(b64)               -> the text (needs Login)
 *   EncryptFile(in, out, key) / DecryptFile(in, out, key) -> 0 on success, else an error code
 */

import stubs.device.SoftToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;

public abstract class TokenControl extends ComControl {

    public static final int ERR_NO_DEVICE = 1001;
    public static final int ERR_PIN = 1002;
    public static final int ERR_NOT_LOGIN = 1003;
    public static final int ERR_DECRYPT = 1004;
    public static final int ERR_FILE = 1005;

    protected static final String[] TOKEN_NAMES = {"GetSignCert", "GetCertInfo", "Login", "Logout", "SignData",
            "EncryptEnvelope", "DecryptEnvelope", "EncryptFile", "DecryptFile"};

    private boolean loggedIn;

    protected boolean isTokenCall(String name) {
        for (String n : TOKEN_NAMES) {
            if (n.equals(name)) {
                return true;
            }
        }
        return false;
    }

    protected SoftToken token() {
        try {
            return SoftToken.get();
        } catch (RuntimeException e) {
            fail(ERR_NO_DEVICE, "未检测到证书设备");
            throw new ComError(ERR_NO_DEVICE, lastError, e);
        }
    }

    private SoftToken loggedInToken() {
        SoftToken t = token();
        if (!loggedIn) {
            fail(ERR_NOT_LOGIN, "请先登录证书");
            throw new ComError(ERR_NOT_LOGIN, lastError);
        }
        return t;
    }

    protected Object tokenCall(String name, Object[] args) throws Exception {
        switch (name) {
            case "GetSignCert":
                ok();
                return token().certBase64();
            case "GetCertInfo":
                ok();
                return certInfo(str(args, 0), str(args, 1));
            case "Login":
                token();
                if (!SoftToken.checkPin(str(args, 0))) {
                    loggedIn = false;
                    return fail(ERR_PIN, "口令错误");
                }
                loggedIn = true;
                ok();
                return 0;
            case "Logout":
                loggedIn = false;
                ok();
                return 0;
            case "SignData":
                SoftToken st = loggedInToken();
                ok();
                return Base64.getEncoder().encodeToString(st.sign(Base64.getDecoder().decode(str(args, 0)),
                        "SHA1withRSA"));
            case "EncryptEnvelope":
                ok();
                return Base64.getEncoder().encodeToString(token().encrypt(str(args, 0).getBytes(StandardCharsets.UTF_8)));
            case "DecryptEnvelope":
                SoftToken dt = loggedInToken();
                try {
                    String text = new String(dt.decrypt(Base64.getDecoder().decode(str(args, 0))), StandardCharsets.UTF_8);
                    ok();
                    return text;
                } catch (RuntimeException e) {
                    fail(ERR_DECRYPT, "数字信封解密失败");
                    throw new ComError(ERR_DECRYPT, lastError, e);
                }
            case "EncryptFile":
            case "DecryptFile":
                try {
                    byte[] in = Files.readAllBytes(new File(str(args, 0)).toPath());
                    byte[] out = SoftToken.aes("EncryptFile".equals(name), str(args, 2), in);
                    File of = new File(str(args, 1));
                    if (of.getAbsoluteFile().getParentFile() != null) {
                        of.getAbsoluteFile().getParentFile().mkdirs();
                    }
                    Files.write(of.toPath(), out);
                    ok();
                    return 0;
                } catch (Exception e) {
                    return fail(ERR_FILE, ("EncryptFile".equals(name) ? "文件加密失败：" : "文件解密失败：")
                            + (e.getMessage() == null ? e.toString() : e.getMessage()));
                }
            default:
                throw new ComError(0x80020006, "Unknown name: " + name);
        }
    }

    private String certInfo(String certB64, String item) throws Exception {
        X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certB64.trim())));
        switch (item.toUpperCase()) {
            case "CN":
                return SoftToken.rdn(c.getSubjectX500Principal().getName(), "CN");
            case "DN":
                return c.getSubjectX500Principal().getName();
            case "SN":
                return c.getSerialNumber().toString(16).toUpperCase();
            case "NOTAFTER":
                return new SimpleDateFormat("yyyyMMddHHmmss").format(c.getNotAfter());
            case "ISSUER":
                return SoftToken.rdn(c.getIssuerX500Principal().getName(), "CN");
            default:
                fail(-1, "不支持的证书项：" + item);
                throw new ComError(-1, lastError);
        }
    }
}
