package stubs.device;

/*
 * STAND-IN for the 上海CA (ALDEREL) native driver scskJni, Java side. The stand-in library
 * stubs/native/scskJni.c implements com.alderel.scsk.secKitAPIs.priSCSK_C_CI(String) by calling
 * ScskJni.call(String) below, which answers the JSON request on the software token (SoftToken).
 * Reply: {"code": 0, "data": ...} on success; code -1 = request failed, -2 = wrong PIN,
 * -3 = no device (no token). Request types (from SHCAService, com/alderel/scsk/secKitAPIs and
 * test/SecKitAPIsTest):
 *   200 {usage, asymid}                  -> data: the certificate, one-line Base64 DER
 *   206 {cert, itemNo}                   -> data: one certificate item (see javasafeengine)
 *   300 {usage, asymid, pin, raw, signMethodID 65538 (SHA1withRSA), wrapperType?}
 *                                        -> data: Base64 PKCS#1 signature of raw (raw is the text
 *                                           itself, or Base64 of the data when wrapperType is 1)
 *   314 {usage, asymid, pin, raw, algID} -> data: Base64 of the content of the envelope raw
 *                                           (Base64 CMS EnvelopedData, javasafeengine)
 *   801 {idx}                            -> data: the seal record idx (1, the only one), Base64
 *   703 {sealData}                       -> data: JSON text {stampName, sealPic} of a seal record
 *   803 {}                               -> data: JSON text {keyList: [{data: {stampName, sealPic}}]}
 * The token holds one key pair and one seal, so usage and asymid choose nothing.
 */

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alderel.safeengine.javasafeengine;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class ScskJni {

    private ScskJni() {
    }

    public static String call(String reqJson) {
        JSONObject res = new JSONObject();
        try {
            JSONObject req = JSONObject.parseObject(reqJson);
            res.put("data", answer(req));
            res.put("code", 0);
        } catch (Failure f) {
            res.put("code", f.code);
            res.put("msg", f.getMessage());
        } catch (Exception e) {
            res.put("code", -1);
            res.put("msg", String.valueOf(e.getMessage()));
        }
        return res.toJSONString();
    }

    private static Object answer(JSONObject req) throws Exception {
        int type = req.getIntValue("type");
        switch (type) {
            case 200:
                return token().certBase64();
            case 206: {
                String v = javasafeengine.getDetailFromCert(req.getIntValue("itemNo"),
                        javasafeengine.b64tohex(String.valueOf(req.getString("cert"))));
                if (v == null) {
                    throw new Failure(-1, "cannot read item " + req.getIntValue("itemNo") + " of the certificate");
                }
                return v;
            }
            case 300: {
                SoftToken t = login(req.getString("pin"));
                String raw = req.getString("raw");
                byte[] data = req.getIntValue("wrapperType") == 1 ? Base64.getDecoder().decode(raw)
                        : raw.getBytes(StandardCharsets.UTF_8);
                if (req.getIntValue("signMethodID") != 65538) {
                    throw new Failure(-1, "unsupported signMethodID " + req.getIntValue("signMethodID"));
                }
                return Base64.getEncoder().encodeToString(t.sign(data, "SHA1withRSA"));
            }
            case 314: {
                SoftToken t = login(req.getString("pin"));
                CMSEnvelopedData env = new CMSEnvelopedData(Base64.getMimeDecoder().decode(req.getString("raw")));
                RecipientInformation ri = env.getRecipientInfos().getRecipients().iterator().next();
                byte[] content = ri.getContent(new JceKeyTransEnvelopedRecipient(t.key())
                        .setProvider(new BouncyCastleProvider()));
                return Base64.getEncoder().encodeToString(content);
            }
            case 801: {
                if (req.getIntValue("idx") != 1) {
                    throw new Failure(-1, "no seal " + req.getIntValue("idx"));
                }
                return Base64.getEncoder().encodeToString(seal().toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            case 703: {
                Object sd = req.get("sealData");
                JSONObject seal = sd instanceof JSONObject ? (JSONObject) sd
                        : JSONObject.parseObject(new String(Base64.getMimeDecoder().decode(String.valueOf(sd)),
                        StandardCharsets.UTF_8));
                JSONObject out = new JSONObject();
                out.put("stampName", seal.getString("stampName"));
                out.put("sealPic", seal.getString("sealPic"));
                return out.toJSONString();
            }
            case 803: {
                JSONObject key = new JSONObject();
                key.put("data", seal());
                JSONArray list = new JSONArray();
                list.add(key);
                JSONObject out = new JSONObject();
                out.put("keyList", list);
                return out.toJSONString();
            }
            default:
                throw new Failure(-1, "unsupported request type " + type);
        }
    }

    private static JSONObject seal() throws Failure {
        SoftToken t = token();
        JSONObject seal = new JSONObject();
        seal.put("stampName", t.holder());
        seal.put("sealPic", Base64.getEncoder().encodeToString(SoftToken.sealImage()));
        return seal;
    }

    private static SoftToken token() throws Failure {
        try {
            return SoftToken.get();
        } catch (IllegalStateException e) {
            throw new Failure(-3, e.getMessage());
        }
    }

    private static SoftToken login(String pin) throws Failure {
        SoftToken t = token();
        if (!SoftToken.checkPin(pin)) {
            throw new Failure(-2, "PIN error");
        }
        return t;
    }

    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
