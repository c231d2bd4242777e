package stubs.ahca;

/*
 * STAND-IN for the AHCA signature verification server (SVS) that test/TestAHCA.verifyLogin posts to:
 * <server>/svsapi/api/verifyAuthP1 (signType P1) and <server>/svsapi/api/verifyAuth (any other signType).
 * Written from that caller; served by AHCADeviceService on its own port (TestAHCA: -Dahca.svsUrl=http://127.0.0.1:51559).
 *
 * Request: POST JSON {"data": "<JSON text {signData, strCert, strData}>"}: signData Base64 signature,
 * strCert Base64 DER (or PEM) certificate, strData the signed text.
 * Reply: JSON {"data": "<JSON text {respCode, detailRespMsg}>"}, respCode "00" when the certificate is within its
 * validity and signData verifies over the UTF-8 bytes of strData with its public key, else "01" with the reason.
 * Both paths get the signature the device's SOF_Auth produces, a raw PKCS#1 SHA1withRSA signature, and verify it so.
 */

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

final class AHCASignVerifyService {

    static final String[] PATHS = {"/svsapi/api/verifyAuth", "/svsapi/api/verifyAuthP1"};

    private AHCASignVerifyService() {
    }

    static void handle(HttpExchange ex) throws IOException {
        JSONObject resp = new JSONObject();
        try {
            JSONObject req = JSONObject.parseObject(JSONObject.parseObject(
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("data"));
            String cert = req.getString("strCert").replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(cert)));
            c.checkValidity();
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(c.getPublicKey());
            s.update(req.getString("strData").getBytes(StandardCharsets.UTF_8));
            boolean ok;
            try {
                ok = s.verify(Base64.getDecoder().decode(req.getString("signData")));
            } catch (java.security.SignatureException e) {
                ok = false;
            }
            resp.put("respCode", ok ? "00" : "01");
            resp.put("detailRespMsg", ok ? "验证成功" : "签名验证失败");
        } catch (Exception e) {
            resp.put("respCode", "01");
            resp.put("detailRespMsg", "请求无效: " + e);
        }
        JSONObject reply = new JSONObject();
        reply.put("data", resp.toJSONString());
        byte[] out = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
