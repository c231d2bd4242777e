package cn.com.mxca;

/*
 * STAND-IN for the MXCA (MingXin CA) USB key SDK. The first commit names no SDK for MXCA; this class carries
 * exactly the calls caServiceImpl/MingXinCAService makes, and does the work on the software token
 * stubs.device.SoftToken. Codes: 0 success, 1 no device, 2 wrong PIN, 3 not logged in, 4 operation failed;
 * the reason of the last failure is in getLastError().
 * Seals: the key holds one seal, listed by getSealList() as JSON [{imgdata, signsn, imgext}], where imgdata is a
 * 65-character header (hex SHA-256 of the picture and ':') followed by the picture in Base64 keyed with the
 * seal's serial number signsn (cn.com.garsator.ca.tools.twcxca.Base64.of(signsn), the client's decoder).
 */

import cn.com.garsator.ca.tools.twcxca.Base64;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import stubs.device.SoftToken;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

public class MXCAKit {

    public static final int OK = 0;
    public static final int NO_DEVICE = 1;
    public static final int PIN_ERROR = 2;
    public static final int NOT_LOGIN = 3;
    public static final int FAILED = 4;

    private SoftToken token;
    private boolean login;
    private String lastError = "";

    public int openDevice() {
        try {
            token = SoftToken.get();
            return ok();
        } catch (RuntimeException e) {
            return err(NO_DEVICE, "未检测到CA设备: " + e.getMessage());
        }
    }

    public int login(String pin) {
        if (token == null) {
            return err(NO_DEVICE, "设备未打开");
        }
        login = SoftToken.checkPin(pin);
        return login ? ok() : err(PIN_ERROR, "PIN码错误");
    }

    /** The signing certificate, Base64 DER; null on failure. */
    public String getSignCert() {
        if (token == null) {
            err(NO_DEVICE, "设备未打开");
            return null;
        }
        return token.certBase64();
    }

    /** 0 subject CN, 1 subject DN, 2 serial number (hex), 3 not-after (yyyyMMddHHmmss), 4 issuer DN. */
    public String getCertInfo(int item) {
        if (token == null) {
            err(NO_DEVICE, "设备未打开");
            return null;
        }
        X509Certificate c = token.cert();
        switch (item) {
            case 0:
                return token.holder();
            case 1:
                return c.getSubjectX500Principal().getName();
            case 2:
                return c.getSerialNumber().toString(16).toUpperCase();
            case 3:
                return new SimpleDateFormat("yyyyMMddHHmmss").format(c.getNotAfter());
            case 4:
                return c.getIssuerX500Principal().getName();
            default:
                err(FAILED, "不支持的证书项: " + item);
                return null;
        }
    }

    /** Envelope-encrypts UTF-8 text to the key's certificate; Base64, null on failure. */
    public String encryptEnvelope(String plain) {
        if (token == null) {
            err(NO_DEVICE, "设备未打开");
            return null;
        }
        try {
            return java.util.Base64.getEncoder().encodeToString(token.encrypt(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            err(FAILED, "数字信封加密失败");
            return null;
        }
    }

    /** Opens an envelope with the key's private key (after login); null on failure. */
    public String decryptEnvelope(String envelope) {
        if (!loggedIn()) {
            return null;
        }
        try {
            return new String(token.decrypt(java.util.Base64.getDecoder().decode(envelope.trim())), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            err(FAILED, "数字信封解密失败");
            return null;
        }
    }

    /** SHA1withRSA (PKCS#1) signature of the data, Base64 (after login); null on failure. */
    public String signPKCS1(byte[] data) {
        if (!loggedIn()) {
            return null;
        }
        return java.util.Base64.getEncoder().encodeToString(token.sign(data, "SHA1withRSA"));
    }

    /** The seals on the key as a JSON array text of {imgdata, signsn, imgext}; null on failure. */
    public String getSealList() {
        if (token == null) {
            err(NO_DEVICE, "设备未打开");
            return null;
        }
        try {
            byte[] img = SoftToken.sealImage();
            String signsn = token.cert().getSerialNumber().toString(16).toUpperCase() + "01";
            StringBuilder header = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(img)) {
                header.append(String.format("%02x", b));
            }
            header.append(':');
            JSONObject seal = new JSONObject();
            seal.put("imgdata", header + Base64.of(signsn).encode(img));
            seal.put("signsn", signsn);
            seal.put("imgext", "png");
            JSONArray list = new JSONArray();
            list.add(seal);
            return list.toJSONString();
        } catch (Exception e) {
            err(FAILED, "读取印章失败");
            return null;
        }
    }

    public void close() {
        login = false;
        token = null;
    }

    public String getLastError() {
        return lastError;
    }

    private boolean loggedIn() {
        if (token == null) {
            err(NO_DEVICE, "设备未打开");
            return false;
        }
        if (!login) {
            err(NOT_LOGIN, "未登录");
            return false;
        }
        return true;
    }

    private int ok() {
        lastError = "";
        return OK;
    }

    private int err(int code, String msg) {
        lastError = msg;
        return code;
    }
}
