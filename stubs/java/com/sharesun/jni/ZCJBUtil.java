package com.sharesun.jni;

/*
 * STAND-IN for com.sharesun.jni.ZCJBUtil, the AHCFCA (Anhui CFCA) USB key and PDF seal driver. Written from its
 * call sites (pdfServiceImpl/AHCFPDFService, caServiceImpl/AHCFCAService); every call works on the software token
 * stubs.device.SoftToken. Calls answer null/false on failure and leave getErrorCode()/getErrorMsg():
 * 0 success, 1 no device, 2 wrong PIN, 3 not initialised, 4 operation failed.
 */

import stubs.device.SoftToken;
import stubs.seal.PdfSealer;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;

public class ZCJBUtil {

    private static final float SEAL_SIZE = 120f;

    private SoftToken token;
    private boolean login;
    private int errorCode;
    private String errorMsg = "";

    /** Opens the key and logs in with the PIN. */
    public boolean init(String password) {
        try {
            token = SoftToken.get();
        } catch (RuntimeException e) {
            return fail(1, "未检测到USBKEY: " + e.getMessage());
        }
        login = SoftToken.checkPin(password);
        if (!login) {
            return fail(2, "USBKEY口令错误");
        }
        return ok();
    }

    /** Opens the key without a PIN (certificate reading only). */
    public boolean open() {
        try {
            token = SoftToken.get();
            return ok();
        } catch (RuntimeException e) {
            return fail(1, "未检测到USBKEY: " + e.getMessage());
        }
    }

    /**
     * Seals the PDF in place: the key's seal picture centred at (x, y) (PDF points) on each page (1-based), and the
     * document signed with the key.
     */
    public boolean sealPdf(String password, String pdfPath, String sealName, int[] pages, float x, float y) {
        if (!ready(true)) {
            return false;
        }
        if (!SoftToken.checkPin(password)) {
            return fail(2, "USBKEY口令错误");
        }
        try {
            PdfSealer.seal(token, SoftToken.sealImage(), pdfPath, pdfPath, pages, x, y, SEAL_SIZE);
            return ok();
        } catch (Exception e) {
            return fail(4, "盖章失败: " + e.getMessage());
        }
    }

    /** The signing certificate, Base64 DER. */
    public String getSignCert() {
        if (!ready(false)) {
            return null;
        }
        ok();
        return token.certBase64();
    }

    /** 1 subject CN, 2 subject DN, 3 serial number (hex), 4 not-after (yyyy/MM/dd HH:mm:ss), 5 issuer DN. */
    public String getCertInfo(int type) {
        if (!ready(false)) {
            return null;
        }
        X509Certificate c = token.cert();
        ok();
        switch (type) {
            case 1:
                return token.holder();
            case 2:
                return c.getSubjectX500Principal().getName();
            case 3:
                return c.getSerialNumber().toString(16).toUpperCase();
            case 4:
                return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(c.getNotAfter());
            case 5:
                return c.getIssuerX500Principal().getName();
            default:
                fail(4, "不支持的证书信息类型: " + type);
                return null;
        }
    }

    /** Envelope-encrypts UTF-8 text to the key's certificate; Base64. */
    public String encryptData(String plain) {
        if (!ready(false)) {
            return null;
        }
        try {
            String r = Base64.getEncoder().encodeToString(token.encrypt(plain.getBytes(StandardCharsets.UTF_8)));
            ok();
            return r;
        } catch (RuntimeException e) {
            fail(4, "加密失败");
            return null;
        }
    }

    /** Opens an envelope made by encryptData with the key's private key. */
    public String decryptData(String envelope) {
        if (!ready(true)) {
            return null;
        }
        try {
            String r = new String(token.decrypt(Base64.getDecoder().decode(envelope.trim())), StandardCharsets.UTF_8);
            ok();
            return r;
        } catch (RuntimeException e) {
            fail(4, "解密失败");
            return null;
        }
    }

    /** SHA1withRSA (PKCS#1) signature of the data, Base64. */
    public String signData(byte[] data) {
        if (!ready(true)) {
            return null;
        }
        ok();
        return Base64.getEncoder().encodeToString(token.sign(data, "SHA1withRSA"));
    }

    /** The key's seal picture, Base64 PNG. */
    public String getSealImage() {
        if (!ready(false)) {
            return null;
        }
        ok();
        return Base64.getEncoder().encodeToString(SoftToken.sealImage());
    }

    public void release() {
        token = null;
        login = false;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    private boolean ready(boolean needLogin) {
        if (token == null) {
            return fail(3, "USBKEY未初始化");
        }
        if (needLogin && !login) {
            return fail(3, "USBKEY未登录");
        }
        return true;
    }

    private boolean ok() {
        errorCode = 0;
        errorMsg = "";
        return true;
    }

    private boolean fail(int code, String msg) {
        errorCode = code;
        errorMsg = msg;
        return false;
    }
}
