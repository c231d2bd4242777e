/*
 * Implements ICAService on top of an ISigner from the signer library, created in the constructor
 * and used by most methods afterwards. When isNeedCa is true, construction requires a present USB
 * key and a successful login, and each failure becomes a ClientException. Certificate, key-seed,
 * raw encryption, file encryption and signing calls delegate to the signer, and binary results are
 * returned as standard Base64. The seal image comes from SealService using the signing
 * certificate, with a fallback to an ActiveX seal reader whose XML reply is cut down to its
 * SealPicture content. Several interface methods are empty or return null.
 */
package cn.com.garsator.ca.service.impl.caServiceImpl;

import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.LogUtil;

import com.itrus.base.service.SealService;
import com.itrus.client.ISigner;
import com.itrus.client.impl.SignerImpl;
import com.itrus.exception.CAException;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.security.SecureRandom;
import java.util.Base64;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 天威诚信CA实现
 */
public class TWCXCAService implements ICAService {
    /**
     * Set only after login succeeds; stays null when isNeedCa is false or construction fails.
     */
    private String password = null;
    /**
     * The 36-character alphabet of lowercase letters and digits that generateSymKey draws from.
     */
    private static final String strRan = "abcdefghijklmnopqrstuvwxyz1234567890";
    private ISigner signer = null;

    /**
     * The key-presence check runs before login, so a missing key is reported before the password
     * is tried; with isNeedCa false neither step runs, and later signer calls proceed without a
     * login here.
     */
    public TWCXCAService(boolean isNeedCa, String caPassword) throws ClientException {
        this.signer = new SignerImpl();
        if (isNeedCa) {
            try {
                //检查USB Key是否存在
                boolean ieExit = this.signer.isUsbKeyExist();
                if (!ieExit) {
                    throw new ClientException("确保天威诚信CA是否插入或检查驱动是否安装");
                }
                //true表示登陆成功，false登陆失败
                boolean loginRet = this.signer.login(caPassword);
                if (!loginRet) {
                    throw new ClientException("CA密码错误");
                }
                this.password = caPassword;
            } catch (CAException e) {
                // Signer errors are logged, then rethrown as ClientException carrying only the
                // message.
                LogUtil.error("Error Message" + e.getMessage());
                throw new ClientException(e.getMessage());
            }
        }
    }

    /**
     * Manual entry point: builds a service with key check and login for a fixed password and
     * prints any failure.
     */
    public static void main(String[] args) {
        try {
            TWCXCAService test = new TWCXCAService(true, "12345678");
            String enStr = "Py+nsmGUaMsfZBJ0BF+zFIjV7yzuwoZTm44TBxv3qy50Lxyo1+pggl855aNhBBSBr78Qdp3XtPmu9m+tYQJ6r5zoL/MM91YbjXtkKrosqDmZS/5du6N9jivdMQ4EXq1+dHqPfDv2bJ1QizBQ63Q0JVYMpOqaKUf3G+vZsrT7aT+32cGKa0N6Kt18xwpgQ1iI91MJCr8pYLeKbwfjJHnLppL6HXMORH4Y1ae6OtUORaD0ErE5T039qRqt/Q/cmaCh7JhRqj26sot15HX5+5RD2d6kawE+90SCwDy4RqnqD9eyaEGsiQXCaQSBfTI4j7/dVDs9FbLbSexy5jQ0E/oqBw==";
            enStr = "SFONfImf7clrpRgn4+24FKwojArJHDEyy+dEq465fAf3voB5YNDob1KWCCRUWRSPNnS1+jAoCw+3lh9BhiqK5mEXDvLooSsYIZk9lisurptcxGYNbg83JuSiGH7grzFrgHKMBgivpK6IzOUjxemwYYnuFfnUIScPJJfNIXiiimXm61D1BT8WjzyeYiSx10Ig5ouenatvxSoGhRJH2vzcfpS7su7J0kBIITJAU0tS0ssXqhWJQTxDAJcejv+TSBp6tSG7aTDYcKdOsnIWywr/gSlOaKPAyH1voLgbBQ16eg2Q4s8a1lp2LpS/P0ap4lowPaHKp//QydcFN7WOB4HxGw==";
        } catch (ClientException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getCaType() {
        return "TWCXCA";
    }

    public void getSignCert() throws Exception {
    }

    public String getSignCertInfo() throws Exception {
        // Encodes the bytes returned by getEncoded on the signer's signing certificate.
        return Base64.getEncoder().encodeToString(this.signer.getSignCert().getEncoded());
    }

    public String getSignCertIssuedName() throws Exception {
        return this.signer.getSignCertCN();
    }

    public String getSignCertDN() throws Exception {
        return null;
    }

    public String generateSymKey() throws Exception {
        // With start and end both 0 and an explicit char array, RandomStringUtils picks from the
        // whole array, so the seed input is 8 characters from strRan drawn with SecureRandom; the
        // signer turns it into the returned key.
        return this.signer.getSymmKeySeed(RandomStringUtils.random(8, 0, 0, false, false, strRan.toCharArray(), new SecureRandom()));
    }

    public String generateEncryptKey(String passwordKey) throws Exception {
        // Returns Base64(key+key), a dash, then Base64(key), using the platform default charset;
        // for "ab" the result is "YWJhYg==-YWI=".
        return Base64.getEncoder().encodeToString((passwordKey + passwordKey).getBytes()) + "-" + Base64.getEncoder().encodeToString(passwordKey.getBytes());
    }

    /**
     * @param strSymKey 取最后12位进行Base64解码
     * @return
     * @throws Exception
     */
    public String getDecryptStr(String strSymKey) throws Exception {
        int len = strSymKey.length();
        // Keys shorter than 12 characters raise ClientException naming the length.
        if (len < 12) {
            throw new ClientException("秘钥长度错误,length=" + len);
        }

        // Only the last 12 characters are decoded; for an 8-byte passwordKey the tail produced by
        // generateEncryptKey is exactly its Base64, e.g. "12345678" gives "MTIzNDU2Nzg=", so this
        // returns the original key.
        strSymKey = strSymKey.substring(len - 12, len);
        return new String(Base64.getDecoder().decode(strSymKey));
    }

    public String encryptSymmetricSecret(String passwordKey) throws Exception {
        // UTF-8 bytes are encrypted raw by the signer and then Base64-encoded;
        // decryptSymmetricSecret reverses the same three steps.
        return Base64.getEncoder().encodeToString(this.signer.encryptRaw(passwordKey.getBytes("UTF8")));
    }

    public String decryptSymmetricSecret(String strSymKey) throws Exception {
        return new String(this.signer.decryptRaw(Base64.getDecoder().decode(strSymKey)), "utf8");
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
        return this.signer.encryptFile(fileInPath, fileOutPath, strSymKey);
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
        return this.signer.decryptFile(fileInPath, fileOutPath, strSymKey);
    }

    public String getSignAbstract(String fileInPath) throws Exception {
        return null;
    }

    public String getDataSignResult(String fileSourceData) throws Exception {
        // Newline characters are stripped so the signed message comes back as one line; other
        // whitespace is kept.
        return this.signer.signMessage(fileSourceData).replaceAll("\n", "");
    }

    public String getPkCS1SignResult(byte[] fileSourceData) throws Exception {
        // Raw signature bytes from the signer, Base64-encoded.
        return Base64.getEncoder().encodeToString(this.signer.signMessageRaw(fileSourceData));
    }

    /**
     * 获取用户电子签章对象
     * <p/>
     * 使用签名证书获取印章图片
     *
     * @return
     */
    public String getSealImageBase64() throws Exception {
        try {
            return Base64.getEncoder().encodeToString(SealService.getSealBytes(this.signer.getSignCert()));
        } catch (Exception e) {
            LogUtil.error("使用新TWCX获取印章-获取印章失败-将使用百城获取印章");
            try {
                // Fallback path: the component is created by its ProgID, GetSeals returns a
                // string, and the session is released before the string is parsed.
                ActiveXComponent session = new ActiveXComponent("BCPSealProviderLib.PSealReader");
                Variant variant = Dispatch.call(session, "GetSeals");
                String sealStr = variant.getString();
                session.safeRelease();
                LogUtil.info(sealStr);
                if (StringUtils.isNotEmpty(sealStr)) {
                    // Returns the text between the tags; 13 is the length of "<SealPicture>".
                    // Without the tags indexOf yields -1, substring throws, and the inner catch
                    // leads to the ClientException below.
                    return sealStr.substring(sealStr.indexOf("<SealPicture>") + 13, sealStr.indexOf("</SealPicture>") );
                } else {
                    LogUtil.error("使用百城获取印章-获取印章失败");
                }
            } catch (Exception e1) {
                // Logs the message of the first failure before the generic error text.
                LogUtil.error(e.getMessage());
                LogUtil.error("使用旧TWCX获取印章-获取印章失败");
            }
            // Reached when both sources fail, including when the fallback returns an empty string.
            throw new ClientException("获取印章失败");
        }
    }

    public String getCaDeadline() throws Exception {
        return null;
    }

    public void releaseSession() throws Exception {
    }
}
