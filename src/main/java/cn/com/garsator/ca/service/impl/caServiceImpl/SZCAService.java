/*
 * Adapts the SzcaOCXUtil control to the ICAService interface, mostly passing each call through to
 * one utility method. The constructor opens the device only when asked: it reads signing
 * certificate 1 with the password, checks the password with init, and then stores both along with
 * a certificate detail. The symmetric key travels as the key repeated four times in MIME Base64,
 * and getDecryptStr reverses that to recover the first 8 characters. Envelopes use encryption
 * certificate 2, while decryption, file encryption and signing pass key index 1 or the
 * constructor's settings to the utility.
 */
package cn.com.garsator.ca.service.impl.caServiceImpl;

import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.LogUtil;

import com.szca.ocx.SzcaOCXUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class SZCAService implements ICAService {
    private String password;
    private String cert;
    /**
     * Static and overwritten by each constructor run with certificate detail 3, so every instance
     * sees the last value.
     */
    public static String cert_oid = "1.2.840.113549.1.1.11";

    /**
     * With isNeedCa false nothing is read, and password and cert stay null until getSignCertInfo
     * runs.
     */
    public SZCAService(boolean isNeedCa, String caPassword) throws Exception {
        if (isNeedCa) {
            String signCert = SzcaOCXUtil.getCertificate(caPassword, 1);
            LogUtil.info("szca-init结束,获取证书结束:" + signCert);
            if (StringUtils.isEmpty(signCert)) throw new ClientException("请确保深圳CA是否插入或检查驱动是否安装");
            LogUtil.info("szca准备init");
            if (!SzcaOCXUtil.init(caPassword)) throw new ClientException("CA密码错误");
            LogUtil.info("szca-验证密码成功");
            this.password = caPassword;
            this.cert = signCert;
            cert_oid = SzcaOCXUtil.getCertDetail(this.cert, 3);

        }

    }

    @Override
    public String getCaType() {
        return "SZCA";
    }

    @Override
    public void getSignCert() throws Exception {

    }

    @Override
    public String getSignCertInfo() throws Exception {
        if (this.cert == null) {
            // Reads the certificate lazily with the stored password, which is null when the
            // constructor skipped setup.
            this.cert = SzcaOCXUtil.getCertificate(password, 1);
        }
        System.out.println("签名证书为:" + this.cert);
        return this.cert;
    }

    /**
     * 获取颁发者
     */
    @Override
    public String getSignCertIssuedName() throws Exception {
        // Reads detail 13 from this.cert as it stands, without the lazy load done by
        // getSignCertInfo.
        return SzcaOCXUtil.getCertDetail(this.cert, 13);
    }

    @Override
    public String getSignCertDN() throws Exception {
        return null;
    }

    @Override
    public String generateSymKey() throws Exception {
        return SzcaOCXUtil.genRandomKey();
    }


    @Override
    public String generateEncryptKey(String passwordKey) throws Exception {
        // Repeats the key four times, then encodes its UTF-8 bytes as MIME Base64 split into
        // 76-character lines with '\n'. For "12345678" that is 32 bytes and 44 characters, with no
        // line break.
        passwordKey = passwordKey + passwordKey + passwordKey + passwordKey;
        byte[] b = null;
        String s = null;
        try {
            b = passwordKey.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (b != null) {
            s = Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(b);
        }
        return s;
    }

    @Override
    public String getDecryptStr(String strSymKey) throws Exception {
        byte[] b = null;
        String result = null;
        if (strSymKey != null) {
            // The MIME decoder skips the '\n' separators that generateEncryptKey inserts. Decoding
            // its output and keeping 8 characters gives back the first 8 characters of the
            // original key, so "12345678" returns "12345678".
            Base64.Decoder decoder = Base64.getMimeDecoder();
            try {
                b = decoder.decode(strSymKey);
                result = new String(b, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A null or undecodable input leaves result null, so this line throws
        // NullPointerException.
        return result.substring(0, 8);
    }

    @Override
    public String encryptSymmetricSecret(String passwordKey) throws Exception {
        // The envelope uses certificate 2 read with an empty password, not the signing certificate
        // cached in this.cert.
        String encryptCert = SzcaOCXUtil.getCertificate("", 2);
        return SzcaOCXUtil.encryptPubKey(passwordKey, encryptCert, 1);
    }

    @Override
    public String decryptSymmetricSecret(String strSymKey) throws Exception {
        return SzcaOCXUtil.decryptPriKey(strSymKey, 1);
    }

    @Override
    public boolean encryptFile(String fileInPath, String fileOutPath, String strSymKey) throws Exception {
        LogUtil.info("加密文件,原文件:" + fileInPath + ";输出文件:" + fileOutPath);
        return SzcaOCXUtil.encryptFile(fileInPath, fileOutPath, strSymKey, 1);
    }

    /**
     * 深圳CA-解密文件
     */
    @Override
    public boolean decryptFile(String fileInPath, String fileOutPath, String strSymKey) throws Exception {
        LogUtil.info("解密文件,原文件:" + fileInPath + ";输出文件:" + fileOutPath);
        // A missing input file is only logged; the decrypt call still runs and its result is
        // returned.
        if (!new File(fileInPath).exists()) {
            LogUtil.error("解密失败:" + fileInPath + "不存在");
        }
        return SzcaOCXUtil.decryptFile(fileInPath, fileOutPath, strSymKey, 1);
    }

    public static void main(String[] args) throws Exception {
        new SZCAService(true, "123456");
    }

    @Override
    public String getSignAbstract(String fileInPath) throws Exception {
        return null;
    }

    /**
     * 深圳CA签名
     */
    @Override
    public String getDataSignResult(String fileSourceData) throws Exception {
        String res = SzcaOCXUtil.signData(fileSourceData, 3, 0);
        if (StringUtils.isEmpty(res)) {
            LogUtil.error("SZCA签名取消---");
            // An empty signature is treated as a cancelled signing and raised with an empty
            // message.
            throw new Exception("");
        }
        return res;
    }

    @Override
    public String getPkCS1SignResult(byte[] fileSourceData) throws Exception {
        return SzcaOCXUtil.signP1(Base64.getEncoder().encodeToString(fileSourceData));
    }

    @Override
    public String getSealImageBase64() throws Exception {
        String data = SzcaOCXUtil.getSignPicture();
        // The picture data has one of two layouts: with "|||" the text after the first separator
        // is returned, otherwise the text after the first "@@@". "a|||b" gives "b". Data with
        // neither separator throws ArrayIndexOutOfBoundsException.
        if (null != data && data.length() > 0) {

            String SEAL_SPLIT = "|||";
            String SIGNLE_SEAL_SPLIT = "@@@";
            if (data.contains(SEAL_SPLIT)) {
                // 分隔符含正则元字符，需按字面量拆分
                return data.split(Pattern.quote(SEAL_SPLIT))[1];
            }
            return data.split(SIGNLE_SEAL_SPLIT)[1];
        } else {
            throw new ClientException("没有获取到印章图片，请检查是否插好usbkey");
        }


    }

    @Override
    public String getCaDeadline() throws Exception {
        return null;
    }

    @Override
    public void releaseSession() throws Exception {

    }

}
