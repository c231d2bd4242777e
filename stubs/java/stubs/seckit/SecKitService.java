package stubs.seckit;

/*
 * STAND-IN for the 上海CA (ALDEREL) local security service on ws://127.0.0.1:18454/ that
 * cn/com/sh/ctrl/secKitAPIs talks to. Written from that caller. Every request is one JSON text frame with
 * "key" (the command); every reply is {"ret": 0 on success, else the device's error code, "str": the result
 * or the error text}. The device work is done by the scskJni stand-in on the software token
 * (stubs.device.ScskJni, error codes -1 failed, -2 wrong PIN, -3 no device).
 *   getToken                -> str: a fresh 16-byte session token (Base64), kept for this connection
 *   getVer                  -> str: the service version
 *   getCert  {usage, asymid, ...}          -> str: the certificate, one-line Base64 DER
 *   getSeal  {usage, asymid, itemNo}       -> str: seal record itemNo (1, the only one), Base64 JSON
 *   signData {val: SM4-CBC(token, zero IV) of the request JSON, Base64}
 *            inner request {pin, signMethodID 65538 (SHA1withRSA), val: Base64 data, ...}
 *                                          -> str: Base64 PKCS#1 signature of the data
 *   decEnv   {val: as signData}  inner {pin, val: Base64 CMS EnvelopedData, ...}
 *                                          -> str: Base64 of the envelope's content
 * Start: java -cp <class path> stubs.seckit.SecKitService   (tests: SecKitService.start() / stop()).
 */

import com.alderel.safeengine.javasafeengine;
import com.alibaba.fastjson.JSONObject;
import org.java_websocket.WebSocket;
import stubs.device.ScskJni;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public final class SecKitService {

    public static final int PORT = 18454;
    public static final String VERSION = "SecKitService stand-in 1.0";

    private static LoopbackWsService server;

    private SecKitService() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("secKit service stand-in on ws://127.0.0.1:" + PORT + "/");
    }

    /** Starts the service on 127.0.0.1:18454 (once; later calls do nothing). */
    public static synchronized void start() throws IOException {
        if (server == null) {
            LoopbackWsService s = new LoopbackWsService(PORT, new SecKitService()::answer);
            s.begin();
            server = s;
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.end();
            server = null;
        }
    }

    private String answer(WebSocket conn, String text) {
        JSONObject req;
        try {
            req = JSONObject.parseObject(text);
        } catch (RuntimeException e) {
            return reply(-1, "request is not JSON");
        }
        String key = req.getString("key");
        try {
            switch (String.valueOf(key)) {
                case "getToken": {
                    byte[] token = new byte[16];
                    new SecureRandom().nextBytes(token);
                    conn.setAttachment(token);
                    return reply(0, javasafeengine.hex2b64(token));
                }
                case "getVer":
                    return reply(0, VERSION);
                case "getCert":
                    return device(req, 200);
                case "getSeal":
                    req.put("idx", req.getIntValue("itemNo"));
                    return device(req, 801);
                case "signData":
                case "decEnv": {
                    byte[] token = conn.getAttachment();
                    if (token == null) {
                        return reply(-1, "no session token");
                    }
                    byte[] plain = javasafeengine.getInstance().doSymDecrypt(1025,
                            javasafeengine.b64tohex(req.getString("val")), token, 1);
                    JSONObject inner = JSONObject.parseObject(new String(plain, StandardCharsets.UTF_8));
                    if (!key.equals(inner.getString("key"))) {
                        return reply(-1, "request key mismatch");
                    }
                    inner.put("raw", inner.getString("val"));
                    if ("signData".equals(key)) {
                        inner.put("wrapperType", 1);
                        return device(inner, 300);
                    }
                    return device(inner, 314);
                }
                default:
                    return reply(-1, "unknown key " + key);
            }
        } catch (RuntimeException e) {
            return reply(-1, "request failed: " + e.getMessage());
        }
    }

    /** One request to the device (scskJni stand-in), its {"code","data"} reply mapped to {"ret","str"}. */
    private static String device(JSONObject req, int type) {
        req.put("type", type);
        JSONObject res = JSONObject.parseObject(ScskJni.call(req.toJSONString()));
        int code = res.getIntValue("code");
        return reply(code, code == 0 ? res.getString("data") : res.getString("msg"));
    }

    private static String reply(int ret, String str) {
        JSONObject res = new JSONObject();
        res.put("ret", ret);
        res.put("str", str);
        return res.toJSONString();
    }
}
