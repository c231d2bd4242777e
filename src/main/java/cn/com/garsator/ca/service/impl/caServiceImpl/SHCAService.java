/*
 * Wraps a hardware key device driver and a signing engine library to provide certificates,
 * signatures, digital envelopes, symmetric file encryption and seal images behind the ICAService
 * interface. The constructor must run first: it fills the static driver handle, engine and PIN
 * that every later call reads, and it checks that the device answers. Most device operations go
 * the same way: build a JSON request with a numeric "type", pass it to ALDEREL_Client_SDK, then
 * read "code" (0 means success) and "data" from the JSON reply. Envelope encryption uses the
 * cached certificate, while decryption and signing send the stored PIN to the device.
 */
package cn.com.garsator.ca.service.impl.caServiceImpl;

import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.LogUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alderel.safeengine.javasafeengine;
import com.alderel.scsk.secKitAPIs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import org.apache.commons.io.IOUtils;

public class SHCAService  implements ICAService {

    /**
     * The driver handle, engine and PIN are static, so every instance shares them; a later
     * constructor call or releaseSession changes them for all instances.
     */
    private static javasafeengine mySE = null;
    private static secKitAPIs mySecKitAPIs = null;
    private static String shcaPwd = "";
    /**
     * Cached Base64 certificate and seal image for this instance only; both are null until first
     * fetched.
     */
    private String cert = null;
    private String sealImageBase64 = null;
    private static String OID = "1.2.156.112570.1.9.29";

    /**
     * Steps run in order: create the driver, get the engine, store the PIN, probe certificate item
     * 66 (null means the driver or device did not answer), cache the certificate, and run the
     * signing self-check only when isNeedCa is true. A ClientException is rethrown with its own
     * message, while any other exception is replaced by the driver-version message.
     */
    public SHCAService(boolean isNeedCa, String caPassword) throws ClientException {
        try {
            try {
                mySecKitAPIs = new secKitAPIs();
            } catch (Exception e) {
                throw new ClientException("获取上海CA驱动失败,请使用4.0.0.0及以上的版本");
            }
            mySE = javasafeengine.getInstance();
            shcaPwd = caPassword;
            String oid = getCertDetail(66);
            if (oid == null){
                throw new ClientException("请检查上海CA驱动和私钥设备");
            }
            if (this.cert == null) {
                this.cert = getSignCertInfo();
            }
            if (!isNeedCa) return;
            String oRetHex = testCaInit(); //CA初始化
            // The self-check result is only printed; a failed verification does not stop
            // construction.
            System.out.println("testCaInit result:" + oRetHex);
        } catch (ClientException e) {
            LogUtil.error(e);
            throw new ClientException(e.getMessage());
        } catch (Exception e) {
            LogUtil.error(e);
            throw new ClientException("获取上海CA驱动失败,请使用4.0.0.0及以上的版本");
        }
    }

    public SHCAService() {
    }

    @Override
    public String getCaType() {
        return "ALDEREL";
    }

    @Override
    public void getSignCert() throws Exception {

    }

    /**
     * 获取证书Base64
     */
    public String getCert(int usage, int asymid) {
        String sCertB64 = "";
        JSONObject reqJson = new JSONObject();
        reqJson.put("type", 200);
        reqJson.put("usage", usage);
        reqJson.put("asymid", asymid);
        String sRes = mySecKitAPIs.ALDEREL_Client_SDK(reqJson.toString());
        JSONObject jsonRes = JSONObject.parseObject(sRes);
        if (0 == jsonRes.getIntValue("code")) {
            sCertB64 = jsonRes.getString("data");
        }

        return sCertB64;
    }

    /**
     * 获得证书
     */
    @Override
    public String getSignCertInfo() throws Exception {
        // Returns the cached certificate when there is one. Otherwise it reads usage 2, asymid 1
        // from the device without storing it.
        if (this.cert != null) return this.cert;
        return getCert(2, 1);
    }

    /**
     * 获取证书颁发者CN
     */
    @Override
    public String getSignCertIssuedName() throws Exception {
        // Always reads the certificate from the device, ignoring the cache, and decodes it from
        // Base64 to bytes before asking the engine for detail item 17; a null result is printed to
        // stderr and returned as is.
        String certB64 = getCert(2, 1);
        String certCN = javasafeengine.getDetailFromCert(17, javasafeengine.b64tohex(certB64));
        if ((certCN != null)) {// 获取成功
            System.out.println("info:" + certCN);
        } else {
            System.err.println("get certCN failture.");
        }
        return certCN;
    }

    /**
     * 获取证书DN
     */
    @Override
    public String getSignCertDN() throws Exception {
        String certB64 = getCert(2, 1);
        String serialNumber = javasafeengine.getDetailFromCert(2, javasafeengine.b64tohex(certB64));

        // Result takes the form "<item 17>@<item 2 in upper case>". The issuer part comes from a
        // second device read made by getSignCertIssuedName.
        return getSignCertIssuedName() + "@" + serialNumber.toUpperCase();
    }

    @Override
    public String generateSymKey() throws Exception {
        // Builds a 24-character key from the 36 characters 0-9 and A-Z, each picked with
        // SecureRandom.
        int length = 24;
        String str = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        SecureRandom random = null;
        try {
            random = new SecureRandom();
        } catch (Exception e) {
            LogUtil.error(e);
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(str.length());
            builder.append(str.charAt(number));
        }
        return builder.toString();
    }

    /**
     * 将密钥补齐为24位并转为大写
     */
    @Override
    public String generateEncryptKey(String key) throws Exception {
        // Pads a key shorter than 24 characters to exactly 24: the key, a '%', further copies of
        // the key, then a leading slice of it, upper-cased, with the last character cut. With
        // "abcd" (24 % 4 == 0) the builder holds "abcd%" plus 5 copies, 25 characters, giving
        // "ABCD%ABCDABCDABCDABCDABC". With "abcde", 4 copies and '%' make 21 characters, plus
        // "abcd" makes 25, giving "ABCDE%ABCDEABCDEABCDEABC". An empty key throws
        // ArithmeticException at the modulo.
        if (key.length() < 24) {
            int keyLength = key.length();
            //判断key是否为24的除数
            if (24 % keyLength == 0) {
                StringBuilder returnValue = new StringBuilder();
                int countList = (24 / keyLength) ;
                for (int i = 0; i < countList; i++) {
                    if (i == 0) {
                        returnValue.append(key).append("%");
                    } else {
                        returnValue.append(key);
                    }
                }
                return returnValue.toString().toUpperCase().substring(0, returnValue.length() - 1);
            } else {
                //如果不是，则取其模，后面补位
                StringBuilder returnValue = new StringBuilder();
                int countList = (24 / keyLength);
                for (int i = 0; i < countList; i++) {
                    if (i == 0) {
                        returnValue.append(key).append("%");
                    } else {
                        returnValue.append(key);
                    }
                }
                returnValue.append(key.substring(0,(24 % keyLength)));
                return returnValue.toString().toUpperCase().substring(0, returnValue.length() - 1);
            }

        }
        // A key of 24 or more characters is only upper-cased, not cut.
        return key.toUpperCase();
    }

    @Override
    public String getDecryptStr(String strSymKey) throws Exception {
        // Keeps the first 8 characters; a shorter string throws StringIndexOutOfBoundsException.
        return strSymKey.substring(0, 8);
    }

    /**
     * 上海CA密码信封加密
     */
    @Override
    public String encryptSymmetricSecret(String passwordKey) throws Exception {
        if (null == passwordKey || "".equals(passwordKey)) {
            throw new ClientException("密码串不能为空");
        }


        // Falls back to a device read when no certificate is cached. The passphrase is turned into
        // bytes with the platform default charset.
        String gCert = null;
        if (this.cert != null) {
            gCert = this.cert;
        } else {
            gCert = getSignCertInfo();
        }
        byte[] bEnc = mySE.encodeRSAEnveloperByALDERELStandard(passwordKey.getBytes(),
                javasafeengine.b64tohex(gCert));
        // A null or empty envelope is treated as failure and raised as ClientException.
        if (bEnc == null || bEnc.length == 0) { // 加密失败！
            System.err.println("密码信封加密失败.bEnc:" + Arrays.toString(bEnc));
            throw new ClientException("密码信封加密失败");
        }

        return Base64.getEncoder().encodeToString(bEnc);
    }

    @Override
    public String decryptSymmetricSecret(String strSymKey) throws Exception {
        JSONObject reqJson = new JSONObject();
        reqJson.put("type", 314);
        reqJson.put("usage", 2);
        reqJson.put("asymid", 1);
        reqJson.put("pin", shcaPwd);
        reqJson.put("raw", strSymKey);
        reqJson.put("algID", 6);
        String sRes = mySecKitAPIs.ALDEREL_Client_SDK(reqJson.toString());
        JSONObject jsonRes = JSONObject.parseObject(sRes);
        int resCode = jsonRes.getIntValue("code");
        String decryptStr = null;
        if (resCode == 0) {
            String sDecB64 = jsonRes.getString("data");
            decryptStr = new String(javasafeengine.b64tohex(sDecB64));
        } else {
            System.out.println("decode enveloper error.Code:" + resCode);
        }
        return decryptStr;
    }

    /**
     * 上海CA文件解密
     */
    @Override
    public boolean decryptFile(String fileInPath, String fileOutPath, String strSymKey) throws Exception {
        LogUtil.info("解密中---");
        LogUtil.info("fileInPath:" + fileInPath);
        LogUtil.info("fileOutPath:" + fileOutPath);
        Base64.getEncoder().encode(strSymKey.getBytes());
        boolean result = false;
        FileInputStream input = null;
        FileOutputStream ouput = null;
        // The whole input file goes into one buffer sized from File.length(), which is 0 when the
        // file is missing; the FileInputStream then throws FileNotFoundException, which is an
        // IOException and so returns false.
        File infile = new File(fileInPath);
        Long filelength = infile.length();
        byte[] infileData = new byte[filelength.intValue()];
        try {
            input = new FileInputStream(infile);
            ouput = new FileOutputStream(new File(fileOutPath));
            input.read(infileData);
            // 应该先把base64解码然后才能用来解密。此处需要注意
            byte[] decryptFileData = mySE.doSymDecrypt(6, Base64.getDecoder().decode(infileData), strSymKey.getBytes(), 0);
            ouput.write(decryptFileData);
            result = true;
            LogUtil.info("解密结束");
        } catch (IOException e) {
            LogUtil.errorException(e);
            // Both streams are closed in finally, on the failure path as well as on success.
            return result;
        } finally {
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(ouput);
        }
        return result;
    }

    /**
     * 上海CA文件加密
     */
    @Override
    public boolean encryptFile(String fileInPath, String fileOutPath, String strSymKey) {
        boolean result = false;
        FileInputStream input = null;
        FileOutputStream ouput = null;
        Base64.getEncoder().encode(strSymKey.getBytes());
        File infile = new File(fileInPath);
        Long filelength = infile.length();
        byte[] infileData = new byte[filelength.intValue()];
        try {
            input = new FileInputStream(infile);
            ouput = new FileOutputStream(new File(fileOutPath));
            input.read(infileData);
            byte[] encryptFileData = mySE.doSymEncrypt(6, infileData, strSymKey.getBytes(), 0);
            //base64编码
            byte[] encBase64FileData = Base64.getEncoder().encode(encryptFileData);
            ouput.write(encBase64FileData);
            result = true;
            LogUtil.info("加密结束");
        } catch (IOException e) {
            LogUtil.errorException(e);
            return result;
        } finally {
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(ouput);
        }
        return result;
    }

    private void doTestSymmetricEncryption() throws Exception {
        byte[] bSymkey = "A1111111+A1111111A111111".getBytes();
        String sSymkey = Base64.getEncoder().encodeToString(bSymkey);
        byte[] sTest = "123".getBytes();
        LogUtil.info("sSymkey:" + sSymkey);
        LogUtil.info("bSymkey:" + Arrays.toString(bSymkey));
        byte[] bEnc = mySE.doSymEncrypt(6, sTest, bSymkey, 0);
        LogUtil.info("EncData:" + Base64.getEncoder().encodeToString(bEnc));

        // 对称加密方法返回的是二进制
    }

    // 获取数字摘要
    @Override
    public String getSignAbstract(String fileInPath) throws Exception {
        // Always returns null; no digest is computed.
        return null;
    }

    /**
     * 生成签名
     */
    @Override
    public String getDataSignResult(String fileSourceData) throws Exception {
        // Request type 300 signs the given string as sent in "raw" with signMethodID 65538 and the
        // stored PIN. A non-zero code throws ClientException, with a message that points to a
        // wrong PIN.
        JSONObject reqJson = new JSONObject();
        reqJson.put("type", 300);
        reqJson.put("usage", 2);
        reqJson.put("asymid", 1);
        reqJson.put("pin", shcaPwd);
        reqJson.put("raw", fileSourceData);
        reqJson.put("signMethodID", 65538);
        String sRes = mySecKitAPIs.ALDEREL_Client_SDK(reqJson.toString());
        JSONObject jsonRes = JSONObject.parseObject(sRes);
        int resCode = jsonRes.getIntValue("code");
        if (resCode == 0) {
            return jsonRes.getString("data");
        } else {
            System.out.println("get signature error.Code:" + resCode);
            throw new ClientException("获取签名结果失败,请检查密码是否正确");
        }

    }

    // 证书初始化，做签名自检
    private String testCaInit() throws Exception {
        // Returns the result as hex text, so the -1 set here shows as "ffffffff" when no signature
        // can be checked.
        int retCode = -1;
        String cert = getCert(2, 1);
        if (cert == null) {
            return Integer.toHexString(retCode);
        }
        // 用私钥签，公钥验签 自检方式
        String fileSourceData = "123";
        String sSignDataB64;

        sSignDataB64 = getDataSignResult(fileSourceData);
        if (sSignDataB64 == null) {
            return Integer.toHexString(retCode);
        }

        // 用证书做签名结果验证
        byte[] bCert = javasafeengine.b64tohex(cert);
        byte[] bSign = javasafeengine.b64tohex(sSignDataB64);

        retCode = javasafeengine.verifySignWithCert(bCert, fileSourceData.getBytes(), bSign, "SHA1WithRSA");
        return Integer.toHexString(retCode);

    }

    /**
     * PKCS#1签名
     */
    @Override
    public String getPkCS1SignResult(byte[] fileSourceData) throws Exception {
        try {
            // Same request as getDataSignResult but with the bytes Base64-encoded first and
            // wrapperType 1 added. Every failure, including the ClientException thrown inside, is
            // logged and replaced by one ClientException.
            String fileSourceDataBase64 = Base64.getEncoder().encodeToString(fileSourceData);
            JSONObject reqJson = new JSONObject();
            reqJson.put("type", 300);
            reqJson.put("usage", 2);
            reqJson.put("asymid", 1);
            reqJson.put("pin", shcaPwd);
            reqJson.put("raw", fileSourceDataBase64);
            reqJson.put("wrapperType", 1);
            reqJson.put("signMethodID", 65538);
            String sRes = mySecKitAPIs.ALDEREL_Client_SDK(reqJson.toString());
            JSONObject jsonRes = JSONObject.parseObject(sRes);
            int resCode = jsonRes.getIntValue("code");
            String sSignDataB64 = null;
            if (resCode == 0) {
                sSignDataB64 = jsonRes.getString("data");
            } else {
                System.out.println("get signature error.Code:" + resCode);
                throw new ClientException("获取签名结果失败,请检查密码是否正确");
            }
            return sSignDataB64;
        } catch (Exception e) {
            LogUtil.error("签名失败", e);
            throw new ClientException("获取签名结果失败,请检查密码是否正确");
        }
    }

    // 获取指定密钥对的印章图片
    @Override
    public String getSealImageBase64() throws Exception {

        // Caches the picture for key 1 after the first call; a null result is not cached, so the
        // device is asked again next time.
        if (this.sealImageBase64 != null) return this.sealImageBase64;

        this.sealImageBase64 = mySecKitAPIs.getSealPicture(1);
        return this.sealImageBase64;
    }

    @Override
    public String getCaDeadline() throws Exception {
        return null;
    }

    @Override
    public void releaseSession() throws Exception {
        // Clears the shared PIN and closes the shared driver service. Both are static, so this
        // affects every instance, and device calls after it depend on the driver being usable
        // again.
        shcaPwd = "";
        mySecKitAPIs.closeService();
    }

    // 解析输入证书的具体某个信息
    public String getCertDetail(int itemNo) throws Exception {
        // Sends the current certificate with an item number as request type 206 and returns that
        // item's text, or null on a non-zero code. The constructor uses item 66 as its device
        // check.
        String cert = getSignCertInfo();
        JSONObject reqJson = new JSONObject();
        reqJson.put("type", 206);
        reqJson.put("cert", cert);
        reqJson.put("itemNo", itemNo);
        String sRes = mySecKitAPIs.ALDEREL_Client_SDK(reqJson.toString());
        JSONObject jsonRes = JSONObject.parseObject(sRes);
        int resCode = jsonRes.getIntValue("code");
        if (resCode == 0) {
            System.out.println(String.format("get cert detail result is[%s]", jsonRes.getString("data")));
            return jsonRes.getString("data");
        } else {
            System.err.println("testParseCertItemNo error.Code:" + resCode);
        }
        return null;

    }

    /**
     * 获取印章信息
     */
    public JSONArray getImagesJson() throws ClientException {

        // Request type 803 returns "data" as a JSON string holding "keyList"; each entry's
        // data.stampName and data.sealPic become "signname" and "sealImg". A non-zero code gives
        // an empty array, while a parse error or missing field becomes ClientException.
        JSONArray jsonArray = new JSONArray();

        try {
            String data = "";
            JSONObject reqJson = new JSONObject();
            reqJson.put("type", 803);
            String sRes = mySecKitAPIs.ALDEREL_Client_SDK(reqJson.toString());
            JSONObject jsonRes = JSONObject.parseObject(sRes);

            if (0 == jsonRes.getIntValue("code")) {
                data = jsonRes.getString("data");
                JSONObject response = JSONObject.parseObject(data);
                JSONArray keyList = response.getJSONArray("keyList");
                for (int i = 0; i < keyList.size(); i++) {
                    JSONObject keyObject = new JSONObject();
                    keyObject.put("signname", keyList.getJSONObject(i).getJSONObject("data").getString("stampName"));
                    keyObject.put("sealImg", keyList.getJSONObject(i).getJSONObject("data").getString("sealPic"));
                    jsonArray.add(keyObject);
                }

            }
        } catch (Exception e) {
            LogUtil.error(e);
            throw new ClientException("获取签章数据失败");
        }
        return jsonArray;
    }

    public static void main(String[] args) {

        try {
            // Demo run: opens the device with a PIN, runs the self-check and prints one signature.
            SHCAService shca = new SHCAService(true, "12345678");
            System.out.println(shca.getDataSignResult("XacMe3e5zgOzC3e6xCiHWNzBtb4="));

        } catch (ClientException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
