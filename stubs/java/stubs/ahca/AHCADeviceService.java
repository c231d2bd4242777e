package stubs.ahca;

/*
 * STAND-IN for the AHCA (Anhui CA) local device service, the HTTP "mongoose" service on
 * http://127.0.0.1:51559/mongoose that the AHCA USB key driver runs. Written from its callers (test/TestAHCA,
 * caServiceImpl/AHCAService); every answer is computed on the software token stubs.device.SoftToken.
 *
 * Request: POST, body "label=<call>&name=value&...&" (application/x-www-form-urlencoded: names and values
 * URL-decoded, so "+", "%" or "&" in a value comes URL-encoded). Reply: one line of JSON with retCode ("0" success,
 * "1" no device, "2" wrong PIN, "3" not logged in, "4" failed / bad request) and retMsg, plus:
 *   SOF_Auth          Pwd, Srcdata, AuthType(P1)  -> logs in; authdata (signature of Srcdata), certdata, keysn
 *   SOF_GetCertInfoA  certType (0 encryption, 1 signing certificate) -> certinfo (Base64 DER)
 *   SOF_SignAfterLogin AuthType(P1), Src            -> authdata (SHA1withRSA of the UTF-8 text, Base64)
 *   SOF_SignData      InData (Base64 bytes)          -> authdata (SHA1withRSA of the bytes, Base64)
 *   SOF_Encrpyt       srcdata, certpem               -> encData (RSA PKCS#1 to certpem's key, Base64)
 *   SOF_DecryptEx     Passwd, EncData                -> DecData
 *   SOF_GetSealPic                                   -> sealdata (seal picture, Base64 PNG)
 *   SOF_Logout                                       -> logs out
 * The same server also answers the signature verification paths /svsapi/api/verifyAuth[P1] (AHCASignVerifyService).
 *
 * Start: java -cp <class path> stubs.ahca.AHCADeviceService   (tests: AHCADeviceService.start() / stop()).
 */

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import stubs.device.SoftToken;

import javax.crypto.Cipher;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class AHCADeviceService {

    public static final int PORT = 51559;
    public static final String PATH = "/mongoose";

    private static HttpServer server;
    private static boolean loggedIn;

    private AHCADeviceService() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("AHCA device service stand-in on http://127.0.0.1:" + PORT + PATH);
    }

    /** Starts the service on 127.0.0.1:51559 (once; later calls do nothing). */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        s.createContext(PATH, AHCADeviceService::handle);
        for (String svs : AHCASignVerifyService.PATHS) {
            s.createContext(svs, AHCASignVerifyService::handle);
        }
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        loggedIn = false;
    }

    private static void handle(HttpExchange ex) throws IOException {
        JSONObject reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = answer(parse(body));
        } catch (RuntimeException e) {
            reply = error("4", "请求处理失败: " + e.getMessage());
        }
        byte[] out = (JSONObject.toJSONString(reply, SerializerFeature.BrowserCompatible) + "\r\n")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static Map<String, String> parse(String body) {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static synchronized JSONObject answer(Map<String, String> p) {
        String label = p.get("label");
        if (label == null) {
            return error("4", "缺少label");
        }
        SoftToken token;
        try {
            token = SoftToken.get();
        } catch (RuntimeException e) {
            return error("1", "未检测到UKEY");
        }
        JSONObject r = new JSONObject();
        switch (label) {
            case "SOF_Auth": {
                if (!SoftToken.checkPin(p.get("Pwd"))) {
                    loggedIn = false;
                    return error("2", "UKEY口令错误");
                }
                loggedIn = true;
                r.put("authdata", sign(token, text(p, "Srcdata")));
                r.put("certdata", token.certBase64());
                r.put("keysn", keySn(token));
                break;
            }
            case "SOF_GetCertInfoA":
                r.put("certinfo", token.certBase64());
                break;
            case "SOF_SignAfterLogin":
                if (!loggedIn) {
                    return error("3", "UKEY未登录");
                }
                r.put("authdata", sign(token, text(p, "Src")));
                break;
            case "SOF_SignData":
                if (!loggedIn) {
                    return error("3", "UKEY未登录");
                }
                r.put("authdata", sign(token, Base64.getDecoder().decode(p.getOrDefault("InData", ""))));
                break;
            case "SOF_Encrpyt":
                try {
                    X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(certBytes(p.getOrDefault("certpem", ""))));
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, c.getPublicKey());
                    r.put("encData", Base64.getEncoder().encodeToString(cipher.doFinal(text(p, "srcdata"))));
                } catch (Exception e) {
                    return error("4", "加密失败: " + e.getMessage());
                }
                break;
            case "SOF_DecryptEx":
                if (!SoftToken.checkPin(p.get("Passwd"))) {
                    return error("2", "UKEY口令错误");
                }
                try {
                    r.put("DecData", new String(token.decrypt(Base64.getDecoder().decode(p.getOrDefault("EncData", ""))),
                            StandardCharsets.UTF_8));
                } catch (RuntimeException e) {
                    return error("4", "解密失败");
                }
                break;
            case "SOF_GetSealPic":
                r.put("sealdata", Base64.getEncoder().encodeToString(SoftToken.sealImage()));
                break;
            case "SOF_Logout":
                loggedIn = false;
                break;
            default:
                return error("4", "不支持的label: " + label);
        }
        r.put("retCode", "0");
        r.put("retMsg", "");
        return r;
    }

    private static byte[] text(Map<String, String> p, String name) {
        return p.getOrDefault(name, "").getBytes(StandardCharsets.UTF_8);
    }

    private static String sign(SoftToken token, byte[] data) {
        return Base64.getEncoder().encodeToString(token.sign(data, "SHA1withRSA"));
    }

    private static byte[] certBytes(String certpem) {
        String b64 = certpem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return Base64.getDecoder().decode(b64);
    }

    private static String keySn(SoftToken token) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(token.cert().getEncoded());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                sb.append(String.format("%02X", d[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(String code, String msg) {
        JSONObject r = new JSONObject();
        r.put("retCode", code);
        r.put("retMsg", msg);
        return r;
    }
}
