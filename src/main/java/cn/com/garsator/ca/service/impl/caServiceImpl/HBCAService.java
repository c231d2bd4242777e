/*
 * Wraps a COM control reached through Jacob. The private constructor creates it by ProgID and
 * reads the signing certificate at once, failing if it is empty, and the chained constructors add
 * an optional Login with the CA password. Every control method goes through call, which turns a
 * ComFailException into a ClientException carrying the control's own error text, fetched by the
 * configurable errMethod. The ProgID, error method, name and seal method are parameters so
 * BJCAService can reuse all of it. Passwords are padded with a SHA-256 derived fill rather than
 * CFCAService's repetition.
 */
package cn.com.garsator.ca.service.impl.caServiceImpl;

import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.LogUtil;
import cn.com.garsator.utils.PasswordErrorException;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 河北CA：通过WebPDF控件（WebPDF.WebPDFCtrl，与HBPDFUtil同一控件）使用证书。
 * 控件调用失败时抛出异常，错误信息由GetErrMsg取得。北京CA的控件同此用法（BJCAService）。
 */
public class HBCAService implements ICAService {

    private static final String PROG_ID = "WebPDF.WebPDFCtrl";

    private ActiveXComponent webPdfObj;
    /**
     * Dispatch handle taken from webPdfObj; every control call is made on it.
     */
    private Dispatch disp;
    // 控件的取错误信息方法、CA名称、取印章图片方法
    private final String errMethod;
    private final String caName;
    private final String sealMethod;
    // 签名证书（Base64）
    private String cert = null;

    /**
     * 打开控件并读取证书；isNeedCa为true时校验CA密码，密码错误抛出PasswordErrorException
     */
    public HBCAService(boolean isNeedCa, String caPassword) throws ClientException {
        this(PROG_ID, "GetErrMsg", "河北CA", "GetSealPicB64", isNeedCa, caPassword);
    }

    protected HBCAService(String progId, String errMethod, String caName, String sealMethod, boolean isNeedCa,
                          String caPassword) throws ClientException {
        this(progId, errMethod, caName, sealMethod);
        if (!isNeedCa) {
            return;
        }
        // Any nonzero Login result is reported as a wrong password, while a COM failure during
        // Login becomes a ClientException through call.
        int result = call("Login", caPassword).getInt();
        if (result != 0) {
            LogUtil.error(caName + "登录失败:" + result + ":" + Dispatch.call(disp, errMethod).getString());
            throw new PasswordErrorException("CA密码错误");
        }
    }

    /**
     * 不校验密码（签章时由控件使用证书）
     */
    public HBCAService() throws ClientException {
        this(PROG_ID, "GetErrMsg", "河北CA", "GetSealPicB64");
    }

    /**
     * Shared by all constructors: it throws ClientException if the control cannot be created or
     * returns no certificate, so every instance holds a non-empty cert.
     */
    private HBCAService(String progId, String errMethod, String caName, String sealMethod) throws ClientException {
        this.errMethod = errMethod;
        this.caName = caName;
        this.sealMethod = sealMethod;
        try {
            webPdfObj = new ActiveXComponent(progId);
            disp = webPdfObj.getObject();
            cert = Dispatch.call(disp, "GetSignCert").getString();
        } catch (ComFailException e) {
            LogUtil.error(e);
            throw new ClientException("确认CA是否插入或检查驱动是否安装");
        }
        if (cert == null || cert.length() == 0) {
            throw new ClientException("确认CA是否插入或检查驱动是否安装");
        }
    }

    /**
     * 调用控件方法，失败时以控件的错误信息抛出
     */
    private com.jacob.com.Variant call(String name, Object... args) throws ClientException {
        try {
            return Dispatch.call(disp, name, args);
        } catch (ComFailException e) {
            // The error text is read from the same control that just failed; if it is empty, the
            // COM exception's message is used instead.
            String errMsg = Dispatch.call(disp, errMethod).getString();
            LogUtil.error(caName + "控件" + name + "失败:" + e.getHResult() + ":" + errMsg);
            throw new ClientException(errMsg == null || errMsg.length() == 0 ? e.getMessage() : errMsg);
        }
    }

    @Override
    public String getCaType() {
        return "HBCA";
    }

    /**
     * Nothing to do, since the constructor has already loaded cert.
     */
    @Override
    public void getSignCert() throws Exception {

    }

    /**
     * 签名证书Base64（单行）
     */
    @Override
    public String getSignCertInfo() throws Exception {
        return cert;
    }

    /**
     * 证书持有者名称
     */
    @Override
    public String getSignCertIssuedName() throws Exception {
        // The certificate is passed back to the control, which extracts the requested field.
        return call("GetCertInfo", cert, "CN").getString();
    }

    /**
     * 持有者名称@证书序列号
     */
    @Override
    public String getSignCertDN() throws Exception {
        return getSignCertIssuedName() + "@" + call("GetCertInfo", cert, "SN").getString();
    }

    /**
     * 24位随机密钥（数字和大写字母）
     */
    @Override
    public String generateSymKey() throws Exception {
        String str = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            // Uses only digits and capitals, never "%", so getDecryptStr returns such a key
            // unchanged.
            builder.append(str.charAt(random.nextInt(str.length())));
        }
        return builder.toString();
    }

    /**
     * 口令补齐为24位：口令 + "%" + 由口令摘要得到的补位（补位中没有"%"），getDecryptStr可还原
     */
    @Override
    public String generateEncryptKey(String key) throws Exception {
        StringBuilder returnValue = new StringBuilder(key).append("%");
        // Example: "abc" becomes "abc%" plus the first 20 characters of the upper-case SHA-256 hex
        // of "abc". A 23-character key gets only the "%", and longer keys end up longer than 24.
        String fill = DigestUtils.sha256Hex(key.getBytes(StandardCharsets.UTF_8)).toUpperCase();
        if (returnValue.length() < 24) {
            returnValue.append(fill, 0, 24 - returnValue.length());
        }
        return returnValue.toString();
    }

    /**
     * generateEncryptKey的逆运算；generateSymKey生成的密钥原样返回
     */
    @Override
    public String getDecryptStr(String strSymKey) throws Exception {
        int index = strSymKey.lastIndexOf('%');
        // The hex fill never contains "%", so the last "%" is the one appended after the key, even
        // when the key itself contains "%".
        return index < 0 ? strSymKey : strSymKey.substring(0, index);
    }

    /**
     * 用签名证书做数字信封加密
     */
    @Override
    public String encryptSymmetricSecret(String passwordKey) throws Exception {
        if (null == passwordKey || "".equals(passwordKey)) {
            throw new ClientException("密码串不能为空");
        }
        return call("EncryptEnvelope", passwordKey).getString();
    }

    /**
     * 数字信封解密（需先校验CA密码）
     */
    @Override
    public String decryptSymmetricSecret(String strSymKey) throws Exception {
        return call("DecryptEnvelope", strSymKey).getString();
    }

    @Override
    public boolean encryptFile(String fileInPath, String fileOutPath, String symmetricSecret) throws Exception {
        // The control returns 0 on success; any other value is logged with its error text and
        // reported as false instead of thrown.
        int result = call("EncryptFile", fileInPath, fileOutPath, symmetricSecret).getInt();
        if (result != 0) {
            LogUtil.error(caName + "文件加密失败:" + Dispatch.call(disp, errMethod).getString());
        }
        return result == 0;
    }

    @Override
    public boolean decryptFile(String fileInPath, String fileOutPath, String strSymKey) throws Exception {
        int result = call("DecryptFile", fileInPath, fileOutPath, strSymKey).getInt();
        if (result != 0) {
            LogUtil.error(caName + "文件解密失败:" + Dispatch.call(disp, errMethod).getString());
        }
        return result == 0;
    }

    /**
     * 文件SHA1摘要（十六进制）
     */
    @Override
    public String getSignAbstract(String fileInPath) throws Exception {
        try (InputStream in = new FileInputStream(fileInPath)) {
            // Streams the file rather than loading it whole, and returns 40 lowercase hex
            // characters.
            return DigestUtils.sha1Hex(in);
        }
    }

    /**
     * 数据签名（SHA1withRSA），返回Base64
     */
    @Override
    public String getDataSignResult(String fileSourceData) throws Exception {
        return getPkCS1SignResult(fileSourceData.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * PKCS#1签名（SHA1withRSA），返回Base64
     */
    @Override
    public String getPkCS1SignResult(byte[] fileSourceData) throws Exception {
        // The control receives the data as Base64 text.
        return call("SignData", Base64.getEncoder().encodeToString(fileSourceData)).getString();
    }

    @Override
    public String getSealImageBase64() throws Exception {
        // The seal method name differs per CA: GetSealPicB64 here, and the name passed by
        // BJCAService there.
        return call(sealMethod).getString();
    }

    /**
     * 证书截止时间，格式yyyyMMddHHmmss
     */
    @Override
    public String getCaDeadline() throws Exception {
        return call("GetCertInfo", cert, "NotAfter").getString();
    }

    @Override
    public void releaseSession() throws Exception {
        // Goes through call, so a failed logout throws ClientException.
        call("Logout");
    }
}
