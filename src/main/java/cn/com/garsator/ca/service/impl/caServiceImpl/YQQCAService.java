/*
 * Implements ICAService without any device access. The constructor's caPassword is kept and served
 * back as the signing certificate. encryptSymmetricSecret stores its argument and returns it
 * unchanged, and decryptSymmetricSecret returns that stored value whatever key it is given, so the
 * two must be called on the same instance in that order. Files are encrypted and decrypted through
 * DesUtil zip routines, and generateEncryptKey stretches a key to 24 characters. Signing, seal and
 * deadline methods return null.
 */
package cn.com.garsator.ca.service.impl.caServiceImpl;

import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.utils.DesUtil;

/**
 * yqq 摇签器
 */
public class YQQCAService implements ICAService {
    /**
     * 解密密码
     */
    private String passwordKey = null;
    /**
     * 密码密钥
     */
    public static String randomKey = null;
    

    /**
     * 数字证书(密钥)
     */
    private String signCert = null;


    /**
     * isNeedCa is ignored; the password string is what getSignCertInfo later returns.
     */
    public YQQCAService(boolean isNeedCa, String caPassword) throws Exception {
        this.signCert = caPassword;
    }

    /**
     * 获取CA类型
     *
     * @return
     */
    public String getCaType() {
        return "YQQCA";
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
        return this.signCert;
    }

    public String getSignCertIssuedName() throws Exception {
        return null;
    }

    public String getSignCertDN() throws Exception {
        return null;
    }

    public String generateSymKey() throws Exception {
        return null;

    }


    public  String generateEncryptKey(String key) throws Exception {
        // Keys of 24 or more characters are only uppercased. A shorter key is repeated up to 24
        // characters with a "%" after the first copy, and then the last character is dropped, so
        // ASCII input yields 24 characters. An empty key fails with ArithmeticException from 24 %
        // 0.
        int keyLength=key.length();
        if(keyLength<24){
            int listLength=24%keyLength;
            if(listLength==0){
                StringBuilder returnValue=new StringBuilder();
                int  countList = 24 / keyLength;
                for (int i = 0; i < countList; i++) {
                    if(i==0) {
                        returnValue.append(key).append("%");
                    } else{
                        returnValue.append(key);
                    }
                }
                // For "abcdefgh" (8): three copies give "abcdefgh%abcdefghabcdefgh" (25
                // characters), returned as "ABCDEFGH%ABCDEFGHABCDEFG".
                return returnValue.toString().toUpperCase().substring(0,returnValue.length()-1);
            } else{
                StringBuilder returnValue=new StringBuilder();
                int  countList = 24 / keyLength;
                for (int i = 0; i < countList; i++) {
                    if(i==0) {
                        returnValue.append(key).append("%");
                    } else{
                        returnValue.append(key);
                    }
                }
                // For "abcde" (5): four copies plus "abcd" give 25 characters, returned as
                // "ABCDE%ABCDEABCDEABCDEABC".
                returnValue.append(key.substring(0,24%keyLength));
                return returnValue.toString().toUpperCase().substring(0,returnValue.length()-1);
            }
        } else{
            return key.toUpperCase();
        }
    }

    /**
     * 解密随机密码
     * @param strSymKey 加密后的秘钥
     * @return
     * @throws Exception
     */
    public String getDecryptStr(String strSymKey) throws Exception {
        return null;
    }

    public String encryptSymmetricSecret(String passwordKey) throws Exception {
        this.passwordKey = passwordKey;
        return passwordKey;
    }

    public String decryptSymmetricSecret(String strSymKey) throws Exception {
        // Returns the value cached by encryptSymmetricSecret, or null before that call; strSymKey
        // is not used.
        return this.passwordKey;
    }

    /**
     * 压缩加密文件
     *
     * @param fileInPath
     * @param fileOutPath
     * @param strSymKey
     * @return
     * @throws Exception
     */
    public boolean encryptFile(String fileInPath, String fileOutPath, String strSymKey) throws Exception {
        // DesUtil.encryptZip takes the key, the output path and the input path, in that order.
        return DesUtil.encryptZip(strSymKey, fileOutPath, fileInPath);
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
        // DesUtil.decryptZip takes the key, the input path and the output path, which is a
        // different order from encryptZip.
        return DesUtil.decryptZip(strSymKey, fileInPath, fileOutPath);
    }

    public String getSignAbstract(String fileInPath) throws Exception {
        return null;
    }

    public String getDataSignResult(String fileSourceData) throws Exception {
        return null;
    }

    public String getPkCS1SignResult(byte[] fileSourceData) throws Exception {
        return null;
    }

    /**
     * 获取用户电子签章对象
     *
     * @return
     */
    public String getSealImageBase64() throws Exception {
        return null;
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
