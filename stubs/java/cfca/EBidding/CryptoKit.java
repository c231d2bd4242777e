package cfca.EBidding;

/*
 * STAND-IN for the CFCA e-bidding CryptoKit (cfca.EBidding.CryptoKit), the SDK of the CFCA USB key
 * (CSP "CFCA FOR UKEY CSP v1.1.0"). Written from its call sites (demo/CryptokitTest, caServiceImpl/CFCAService);
 * every call works on the software token stubs.device.SoftToken. A failing call throws and leaves its reason in
 * getLastErrorDesc(); validatePin answers false on a wrong PIN.
 */

import stubs.device.SoftToken;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;

public class CryptoKit {

    private SoftToken token;
    private boolean session;
    private boolean certSelected;
    private boolean pinValidated;
    private String lastError = "";

    public void createSession() throws Exception {
        try {
            token = SoftToken.get();
            session = true;
            lastError = "";
        } catch (RuntimeException e) {
            throw fail("未找到USBKEY设备: " + e.getMessage());
        }
    }

    public void releaseSession() throws Exception {
        session = false;
        certSelected = false;
        pinValidated = false;
    }

    /**
     * Chooses the signing certificate of the key; each non-empty filter must be contained in the certificate's
     * issuer DN, serial number (hex) or subject DN. The CSP list names the key's CSP.
     */
    public boolean selectSignCert(String issuerFilter, String snFilter, String subjectFilter, String cspNameList)
            throws Exception {
        needSession();
        X509Certificate c = token.cert();
        boolean match = contains(c.getIssuerX500Principal().getName(), issuerFilter)
                && contains(c.getSerialNumber().toString(16), snFilter)
                && contains(c.getSubjectX500Principal().getName(), subjectFilter);
        if (!match) {
            throw fail("未找到符合条件的证书");
        }
        certSelected = true;
        return true;
    }

    /** SubjectDN, SubjectCN, IssuerDN, SerialNumber (hex), NotBefore/NotAfter (yyyy-MM-dd HH:mm:ss), CertContent (Base64 DER). */
    public String getSignCertInfo(String infoType) throws Exception {
        needCert();
        X509Certificate c = token.cert();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        switch (infoType) {
            case "SubjectDN":
                return c.getSubjectX500Principal().getName();
            case "SubjectCN":
                return token.holder();
            case "IssuerDN":
                return c.getIssuerX500Principal().getName();
            case "SerialNumber":
                return c.getSerialNumber().toString(16).toUpperCase();
            case "NotBefore":
                return f.format(c.getNotBefore());
            case "NotAfter":
                return f.format(c.getNotAfter());
            case "CertContent":
                return token.certBase64();
            default:
                throw fail("不支持的证书信息类型: " + infoType);
        }
    }

    public boolean validatePin(String pin) throws Exception {
        needCert();
        pinValidated = SoftToken.checkPin(pin);
        lastError = pinValidated ? "" : "PIN码错误";
        return pinValidated;
    }

    /** Envelope-encrypts text (UTF-8) to the selected certificate; Base64 result. */
    public String envelopeEncryptMessage(String plainText) throws Exception {
        needCert();
        try {
            return Base64.getEncoder().encodeToString(token.encrypt(plainText.getBytes(StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            throw fail("数字信封加密失败");
        }
    }

    /** Opens an envelope made by envelopeEncryptMessage with the key's private key (PIN validated first). */
    public String envelopeDecryptMessage(String envelope) throws Exception {
        needPin();
        try {
            return new String(token.decrypt(Base64.getDecoder().decode(envelope.trim())), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            throw fail("数字信封解密失败");
        }
    }

    /** PKCS#1 signature of the data with the given hash (SHA-1, SHA-256); Base64 result. */
    public String signMessagePKCS1(byte[] source, String hashAlg) throws Exception {
        needPin();
        String alg = hashAlg.replace("-", "").toUpperCase() + "withRSA";
        try {
            return Base64.getEncoder().encodeToString(token.sign(source, alg));
        } catch (RuntimeException e) {
            throw fail("签名失败: " + hashAlg);
        }
    }

    /** The seal picture stored on the key, Base64 PNG. */
    public String getSealImage() throws Exception {
        needCert();
        return Base64.getEncoder().encodeToString(SoftToken.sealImage());
    }

    public String getLastErrorDesc() {
        return lastError;
    }

    private static boolean contains(String value, String filter) {
        return filter == null || filter.isEmpty() || value.toUpperCase().contains(filter.toUpperCase());
    }

    private void needSession() throws Exception {
        if (!session) {
            throw fail("会话未创建");
        }
    }

    private void needCert() throws Exception {
        needSession();
        if (!certSelected) {
            throw fail("未选择证书");
        }
    }

    private void needPin() throws Exception {
        needCert();
        if (!pinValidated) {
            throw fail("未验证PIN码");
        }
    }

    private Exception fail(String msg) {
        lastError = msg;
        return new Exception(msg);
    }
}
