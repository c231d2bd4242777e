/*
 * Implements ICAService for a QR-code login flow whose state lives in the process-wide
 * GlobalQrModel: certificates, legal name, serial number, token, transaction codes, temp file path
 * and seal image are read from it, not from a device. A 24-character random key is created once
 * per process and shared through the static randomKey. generateEncryptKey turns a password into
 * hex that getDecryptStr converts back to its first 8 characters. The symmetric secret is cached
 * per instance and AES-encoded with the encryption certificate. PKCS#1 signing is handed to a page
 * script through ThreadUtil, and its result is taken from GlobalQrModel.
 */
package cn.com.garsator.ca.service.impl.caServiceImpl;

import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.model.GlobalQrModel;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.DesUtil;
import cn.com.garsator.utils.ThreadUtil;

import com.gxcx.sercretkey.util.EnAndDeSecretUtil;

import java.util.Base64;

/**
 * 通用CA实现
 */
public class ZZHLCommonService implements ICAService {
    /**
     * 解密密码
     */
    private String passwordKey = null;
    /**
     * 密码密钥
     */
    public static String randomKey = null;

    /**
     * Both arguments are ignored; nothing is checked at construction.
     */
    public ZZHLCommonService(boolean isNeedCa, String caPassword) throws Exception {
    }

    public ZZHLCommonService(){}

    /**
     * 获取CA类型
     *
     * @return
     */
    public String getCaType() {
        return "ZZHL";
    }

    /**
     * 获取签名证书
     *
     * @throws Exception
     */
    public void getSignCert() throws Exception {

    }

    /**
     * 获取签名证书base64加密
     *
     * @return
     * @throws Exception
     */
    public String getSignCertInfo() throws Exception {

        return GlobalQrModel.getGlobalQrModel().getPubCert();
    }

    public String getSignCertIssuedName() throws Exception {
        return "";
    }

    public String getSignCertDN() throws Exception {
        // Joins legal name and certificate serial number with "@".
        return GlobalQrModel.getGlobalQrModel().getLegalName()+"@"+GlobalQrModel.getGlobalQrModel().getCertSn();
    }

    public String generateSymKey() throws Exception {
        // randomKey is static, so the first call in the process fixes the key and every instance
        // returns it afterwards.
        if (this.randomKey == null) {
            this.randomKey = DesUtil.getRandomStr(24);
        }
        return this.randomKey;
    }


    /**
     * 密钥生成算法
     *
     * @param passwordKey 初始化密钥
     * @return
     */
    public String generateEncryptKey(String passwordKey) {
        String keyValues = "0123456789abcdefghijklmnopqrstuvwxyz";
        String defaultKey = "1#84%nL&gW7IhbpRF2mdEQskXuCvJyOaTz@*";
        String lastDefaultKey = "1QJ#a2Rmb4uTs&kn";
        // Characters are lowercased only for lookup; the original password stays unchanged at the
        // front of the result.
        char[] keyArray = passwordKey.toLowerCase().toCharArray();
        StringBuilder mappedKey = new StringBuilder();

        for (char keyTemp : keyArray) {
            // A character's index in keyValues (digits at 0-9, a-z at 10-35) selects the character
            // at the same index of defaultKey, e.g. "a" picks index 10; any other character raises
            // ClientException.
            int keyIndex = keyValues.indexOf(keyTemp);
            if (keyIndex < 0) {
                throw new ClientException("密码只能由字母和数字组成");
            }
            mappedKey.append(defaultKey.substring(keyIndex, keyIndex + 1));
        }

        // Password, mapped copy and the 16-character lastDefaultKey are joined, so an 8-character
        // password gives 32 characters.
        passwordKey = passwordKey + mappedKey + lastDefaultKey;

        StringBuilder strResult = new StringBuilder();
        for (int i = 0; i < passwordKey.length(); i++) {
            int ch = passwordKey.charAt(i);
            // For letters, digits and the key symbols each character becomes two hex digits, so
            // those 32 characters yield 64 uppercase digits.
            strResult.append(Integer.toHexString(ch));
        }
        return strResult.toString().toUpperCase();
    }

    /**
     * @param symmetricSecret 最终密码结果
     */
    public String getDecryptStr(String symmetricSecret) throws Exception {
        // Reads hex pairs into bytes, ignoring an odd trailing digit, and decodes them as GBK. The
        // first 8 decoded characters are the password itself when it had 8 characters; fewer than
        // 8 decoded characters make substring throw.
        byte[] bytes = new byte[symmetricSecret.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (0xff & Integer.parseInt(symmetricSecret.substring(i * 2, i * 2 + 2), 16));
        }
        symmetricSecret = new String(bytes, "GBK");
        return symmetricSecret.substring(0, 8);
    }

    /**
     * 使用加密证书加密对称密码
     *
     * @param passwordKey
     * @return
     * @throws Exception
     */
    public String encryptSymmetricSecret(String passwordKey) throws Exception {
        String encCert = GlobalQrModel.getGlobalQrModel().getEncPubCert();
        this.passwordKey = passwordKey;
        // The plain secret is cached for decryptSymmetricSecret and getDataSignResult before it is
        // encoded with the encryption certificate.
        String encryptText = EnAndDeSecretUtil.aesEncode(encCert, passwordKey);
        System.out.println("encryptText:" + encryptText);
        return encryptText;
    }

    public String decryptSymmetricSecret(String strSymKey) throws Exception {
        // Returns the cached plain secret; strSymKey is not used.
        return this.passwordKey;
    }

    /**
     * 压缩加密文件
     *
     * @param fileInPath
     * @param fileOutPath
     * @param symmetricSecret
     * @return
     * @throws Exception
     */
    public boolean encryptFile(String fileInPath, String fileOutPath, String symmetricSecret) throws Exception {
        return DesUtil.encryptZip(symmetricSecret, fileOutPath, fileInPath);
    }

    /**
     * 解密压缩文件
     *
     * @param fileInPath
     * @param fileOutPath
     * @param strSymKey
     * @return
     * @throws Exception
     */
    public boolean decryptFile(String fileInPath, String fileOutPath, String strSymKey) throws Exception {
        return DesUtil.decryptZip(strSymKey, fileInPath, fileOutPath);
    }

    /**
     * 无摘要
     *
     * @param fileInPath
     * @return
     * @throws Exception
     */
    public String getSignAbstract(String fileInPath) throws Exception {
        return "";
    }

    /**
     * 使用加密证书加密已保存的对称密码
     *
     * @param fileSourceData
     * @return
     * @throws Exception
     */
    public String getDataSignResult(String fileSourceData) throws Exception {
        String encCert = GlobalQrModel.getGlobalQrModel().getEncPubCert();
        // Ignores fileSourceData and re-encodes the secret cached by the last
        // encryptSymmetricSecret on this instance.
        return EnAndDeSecretUtil.aesEncode(encCert, passwordKey);
    }

    /**
     * @param fileSourceData 散列值
     * @return
     * @throws Exception
     */
    public String getPkCS1SignResult(byte[] fileSourceData) throws Exception {
        GlobalQrModel loginedQrModel = GlobalQrModel.getGlobalQrModel();
        String token = loginedQrModel.getAccessToken();
        // Fixed codes passed to the page script as they are.
        String userType = "02";
        String personalTransactionCode = loginedQrModel.getPersonalTransactionCode();
        String unifiedTransactionCode = loginedQrModel.getUnifiedTransactionCode();
        String sealImageType = "00";
        String sealBelong = "02";
        String hashCode = Base64.getEncoder().encodeToString(fileSourceData);
        String sealImage = GlobalQrModel.chooseQrSealImg();
        String tempFilePath = loginedQrModel.getTempFilePath();
        //ps:路径中的反斜杠需要转为斜杠
        String filePath = tempFilePath.replaceAll("\\\\", "/");
        String signFieldName = loginedQrModel.getSignFieldName();

        ThreadUtil thread = new ThreadUtil(true) {
            @Override
            protected Void call() throws Exception {
                // Every argument goes through escapeJs so that a quote or line break in a value
                // cannot end its single-quoted literal; call() only sets the script text, using
                // the locals captured above.
                this.setCallJsMethod("pdfSignQr('" + escapeJs(token) + "','" + escapeJs(userType) + "','" + escapeJs(personalTransactionCode) + "','" + escapeJs(unifiedTransactionCode) + "','" + escapeJs(sealImageType) + "','" + escapeJs(sealBelong) + "','" + escapeJs(hashCode) + "','" + escapeJs(sealImage) + "','" + escapeJs(filePath) + "','" + escapeJs(signFieldName) + "')");
                return null;
            }
        };

        thread.start();
        try{
            // After the thread starts, the result comes from GlobalQrModel.takeSignResult; any
            // exception there, whatever its cause, is reported as a cancellation.
            return GlobalQrModel.takeSignResult();
        } catch(Exception e){
            throw new ClientException("签章取消");
        }

    }

    /**
     * 转义JS单引号字符串中的特殊字符
     */
    private static String escapeJs(String value) {
        if (value == null) {
            // A null value stays null, and string concatenation in the caller writes it as the
            // text null.
            return null;
        }
        // Backslashes are doubled first; doing that after the quote step would also double the
        // backslash just added before each quote.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
    }

    /**
     * 获取用户电子签章对象
     *
     * @return
     */
    public String getSealImageBase64() throws Exception {
        // Uses the same image source as the sealImage argument sent during signing.
        return GlobalQrModel.chooseQrSealImg();
    }

    /**
     * 获取证书有效期结束时间
     *
     * @return
     * @throws Exception
     */
    public String getCaDeadline() throws Exception {
        return null;
    }

    public void releaseSession() throws Exception {
        return;
    }

}
