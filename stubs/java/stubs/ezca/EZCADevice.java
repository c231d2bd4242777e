package stubs.ezca;

/*
 * STAND-IN for the EZCA (zaldatec) USB key drivers behind cn.com.zaldatec.jni.EZCABase: the JNI library
 * EZCABaseJNI (stubs/native/EZCABaseJNI.c forwards its 12 native methods to the static methods of the same name
 * here) and the PDF seal library EZCASealLibClr loaded with JNA (stubs/native/EZCASealLibClr.c calls back into
 * getSealPicNative/sealPdfNative/sealPdfAsNative/getPDFVersionNative through the JNI invocation API).
 * Everything works on the software token stubs.device.SoftToken. Every answer is the JSON EZCABase.JNIResponse
 * reads: {"code": 0 on success, "errMsg": ..., "data": ...; several values joined with "&&&"}.
 * Error codes: 1 no device, 2 wrong PIN, 3 not logged in (verifyPIN first), 4 bad argument / failed.
 * The user ID (subjectID) of the key is its certificate holder's CN. Text to sign is taken byte for byte when
 * every character is below 256 (a C char buffer), else as UTF-8.
 */

import com.sun.jna.Native;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import stubs.device.SoftToken;
import stubs.seal.PdfSealer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;

public final class EZCADevice {

    private static final float SEAL_SIZE = 120f;
    private static boolean loggedIn;

    private EZCADevice() {
    }

    // ---------------- EZCABaseJNI ----------------

    public static String getVersion() {
        return ok("EZCABaseJNI stand-in 1.0");
    }

    public static String getUserList() {
        SoftToken t = token();
        return t == null ? noDevice() : ok(t.holder());
    }

    public static synchronized String verifyPIN(String uid, String pwd) {
        SoftToken t = token();
        if (t == null) {
            return noDevice();
        }
        if (!t.holder().equals(uid)) {
            return err(4, "用户不存在: " + uid);
        }
        loggedIn = SoftToken.checkPin(pwd);
        return loggedIn ? ok("") : err(2, "介质密码错误");
    }

    /** certType 0 signing, 1 encryption certificate (the token has one certificate for both). */
    public static String getUserCert(String uid, int certType) {
        SoftToken t = token();
        if (t == null) {
            return noDevice();
        }
        if (!t.holder().equals(uid) || (certType != 0 && certType != 1)) {
            return err(4, "参数错误");
        }
        return ok(t.certBase64());
    }

    /** PKCS#1 SHA1withRSA signature, Base64. */
    public static String signData(String uid, String indata) {
        String e = checkLogin(uid);
        if (e != null) {
            return e;
        }
        return ok(Base64.getEncoder().encodeToString(token().sign(bytes(indata), "SHA1withRSA")));
    }

    /** PKCS#7 (CMS) detached signature, Base64; alg 0 RSA (SM2 is not on this key). */
    public static String signDataByP7(String uid, String indata, int alg) {
        String e = checkLogin(uid);
        if (e != null) {
            return e;
        }
        if (alg != 0) {
            return err(4, "不支持的算法: " + alg);
        }
        try {
            SoftToken t = token();
            CMSSignedDataGenerator g = new CMSSignedDataGenerator();
            g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder("SHA1withRSA").build(t.key()), t.cert()));
            g.addCertificates(new JcaCertStore(Collections.singletonList(t.cert())));
            byte[] p7 = g.generate(new CMSProcessableByteArray(bytes(indata)), false).getEncoded();
            return ok(Base64.getEncoder().encodeToString(p7));
        } catch (Exception ex) {
            return err(4, "签名失败: " + ex.getMessage());
        }
    }

    /** RSA PKCS#1 encryption of UTF-8 text to the given certificate, Base64. */
    public static String encryptData(String certB64, String inData) {
        try {
            X509Certificate c = cert(certB64);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, c.getPublicKey());
            return ok(Base64.getEncoder().encodeToString(cipher.doFinal(inData.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception ex) {
            return err(4, "加密失败: " + ex.getMessage());
        }
    }

    public static String decryptData(String uid, String inData) {
        String e = checkLogin(uid);
        if (e != null) {
            return e;
        }
        try {
            return ok(new String(token().decrypt(Base64.getDecoder().decode(inData.trim())), StandardCharsets.UTF_8));
        } catch (RuntimeException ex) {
            return err(4, "解密失败");
        }
    }

    /** type: DESede/ECB 0, AES/ECB 1, DESede/CBC 2, AES/CBC 3 (key text as bytes, PKCS5 padding). */
    public static String encryptFile(String key, String filePath, String outFilePath, int type) {
        return cryptFile(Cipher.ENCRYPT_MODE, key, filePath, outFilePath, type);
    }

    public static String decryptFile(String key, String filePath, String outFilePath, int type) {
        return cryptFile(Cipher.DECRYPT_MODE, key, filePath, outFilePath, type);
    }

    /** type: 0 subject DN, 1 serial number (hex), 2 not-before, 3 not-after (yyyyMMddHHmmss), 4 issuer DN. */
    public static String parsingCert(String certB64, int type) {
        try {
            X509Certificate c = cert(certB64);
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
            switch (type) {
                case 0:
                    return ok(c.getSubjectX500Principal().getName());
                case 1:
                    return ok(c.getSerialNumber().toString(16).toUpperCase());
                case 2:
                    return ok(f.format(c.getNotBefore()));
                case 3:
                    return ok(f.format(c.getNotAfter()));
                case 4:
                    return ok(c.getIssuerX500Principal().getName());
                default:
                    return err(4, "不支持的解析类型: " + type);
            }
        } catch (Exception ex) {
            return err(4, "证书解析失败: " + ex.getMessage());
        }
    }

    public static synchronized String logOut(String uid) {
        loggedIn = false;
        return ok("");
    }

    // ---------------- EZCASealLibClr (strings as bytes in JNA's string encoding) ----------------

    public static byte[] getPDFVersionNative() {
        return out(ok("EZCASealLibClr stand-in 1.0"));
    }

    public static byte[] getSealPicNative(byte[] subjectID, byte[] pwd) {
        SoftToken t = token();
        if (t == null) {
            return out(noDevice());
        }
        if (!t.holder().equals(in(subjectID))) {
            return out(err(4, "用户不存在: " + in(subjectID)));
        }
        return out(ok(Base64.getEncoder().encodeToString(SoftToken.sealImage())));
    }

    public static byte[] sealPdfNative(byte[] subjectID, byte[] pwd, byte[] fileFullPath, int pageNum, float left,
                                       float top, int doTsStp, byte[] timeStampUrl) {
        return out(seal(in(subjectID), in(pwd), in(fileFullPath), pageNum, left, top, in(fileFullPath)));
    }

    public static byte[] sealPdfAsNative(byte[] userCN, byte[] pwd, byte[] fileFullPath, int pageNum, float left,
                                         float top, int doTsStp, byte[] timeStampUrl, byte[] asFilepath) {
        return out(seal(in(userCN), in(pwd), in(fileFullPath), pageNum, left, top, in(asFilepath)));
    }

    /**
     * pageNum is 0-based; (left, top) the seal centre in PDF points, top counted down from the page's top edge (as
     * EZPDFService hands pdfHeight - y). An empty pwd uses the verifyPIN login.
     */
    private static String seal(String uid, String pwd, String src, int pageNum, float left, float top, String dest) {
        SoftToken t = token();
        if (t == null) {
            return noDevice();
        }
        if (!t.holder().equals(uid)) {
            return err(4, "用户不存在: " + uid);
        }
        if (pwd == null || pwd.isEmpty()) {
            if (!loggedIn) {
                return err(3, "未登录，请先验证介质密码");
            }
        } else if (!SoftToken.checkPin(pwd)) {
            return err(2, "介质密码错误");
        }
        try {
            com.itextpdf.text.pdf.PdfReader r = new com.itextpdf.text.pdf.PdfReader(src);
            float height = r.getPageSizeWithRotation(pageNum + 1).getHeight();
            r.close();
            PdfSealer.seal(t, SoftToken.sealImage(), src, dest, new int[]{pageNum + 1}, left, height - top, SEAL_SIZE);
            return ok(dest);
        } catch (Exception ex) {
            return err(4, "签章失败: " + ex.getMessage());
        }
    }

    // ---------------- helpers ----------------

    private static SoftToken token() {
        try {
            return SoftToken.get();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String checkLogin(String uid) {
        SoftToken t = token();
        if (t == null) {
            return noDevice();
        }
        if (!t.holder().equals(uid)) {
            return err(4, "用户不存在: " + uid);
        }
        if (!loggedIn) {
            return err(3, "未登录，请先验证介质密码");
        }
        return null;
    }

    private static byte[] bytes(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0xff) {
                return text.getBytes(StandardCharsets.UTF_8);
            }
        }
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static X509Certificate cert(String certB64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certB64.replaceAll("\\s", ""))));
    }

    private static String cryptFile(int mode, String key, String filePath, String outFilePath, int type) {
        String alg;
        byte[] iv = null;
        switch (type) {
            case 0:
                alg = "DESede/ECB";
                break;
            case 1:
                alg = "AES/ECB";
                break;
            case 2:
                alg = "DESede/CBC";
                iv = "ezca0803".getBytes(StandardCharsets.UTF_8);
                break;
            case 3:
                alg = "AES/CBC";
                iv = "ezca0803ezca0803".getBytes(StandardCharsets.UTF_8);
                break;
            default:
                return err(4, "Invalid algorithm type");
        }
        try (InputStream fin = new FileInputStream(filePath); OutputStream fout = new FileOutputStream(outFilePath)) {
            Cipher cipher = Cipher.getInstance(alg + "/PKCS5Padding");
            SecretKeySpec k = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), alg.substring(0, alg.indexOf('/')));
            if (iv == null) {
                cipher.init(mode, k);
            } else {
                cipher.init(mode, k, new IvParameterSpec(iv));
            }
            byte[] buffer = new byte[65536];
            int len;
            while ((len = fin.read(buffer)) > 0) {
                byte[] o = cipher.update(buffer, 0, len);
                if (o != null) {
                    fout.write(o);
                }
            }
            fout.write(cipher.doFinal());
            return ok(outFilePath);
        } catch (Exception ex) {
            return err(4, (mode == Cipher.ENCRYPT_MODE ? "加密" : "解密") + "文件失败: " + ex.getMessage());
        }
    }

    private static Charset jnaCharset() {
        return Charset.forName(Native.getDefaultStringEncoding());
    }

    private static String in(byte[] b) {
        return b == null ? null : new String(b, jnaCharset());
    }

    private static byte[] out(String s) {
        return s.getBytes(jnaCharset());
    }

    private static String ok(String data) {
        return json(0, "", data);
    }

    private static String noDevice() {
        return err(1, "未检测到介质");
    }

    private static String err(int code, String msg) {
        return json(code, msg, "");
    }

    private static String json(int code, String msg, String data) {
        com.alibaba.fastjson.JSONObject o = new com.alibaba.fastjson.JSONObject(true);
        o.put("code", code);
        o.put("errMsg", msg);
        o.put("data", data);
        return o.toJSONString();
    }
}
