/*
 * Adapts SXCASignUtil to ICAService. getSignCert loads the control once, confirms a key is present
 * and caches the control; util() routes every other method through that lazy load. Certificate
 * details are parsed locally rather than read from the control: certificate() decodes the Base64
 * signing certificate into an X509Certificate on each call, and the CN, serial number and expiry
 * come from it. Null or empty control results become a ClientException with a user-facing message.
 * With isNeedCa true, the constructor loads the control and verifies the PIN before returning.
 */
package cn.com.garsator.ca.service.impl.caServiceImpl;

import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.FileUtil;
import cn.com.garsator.utils.LogUtil;
import cn.com.garsator.utils.PasswordErrorException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

import test.SXCA_Test.SXCASignUtil;

/**
 * 山西CA（SXCA）实现，设备接口为SXCASignUtil
 */
public class SXCAService implements ICAService {

	/** 签名证书 */
	private static final String CERT_TYPE_SIGN = "1";
	/** 不带原文的签名 */
	private static final int DETACH_SIGN = 0;

	/**
	 * Null until a key has been found. releaseSession leaves it set, so the loaded control is
	 * reused for the life of this object.
	 */
	private SXCASignUtil sxcaSignUtil = null;

	public SXCAService(boolean isNeedCa, String caPassword) throws Exception {
		if (!isNeedCa) {
			return;
		}
		getSignCert();
		// A rejected PIN throws PasswordErrorException; the control stays cached in the field.
		if (!sxcaSignUtil.verifyPinCode(caPassword)) {
			LogUtil.error("山西CA验证口令失败");
			throw new PasswordErrorException("CA密码错误");
		}
	}

	@Override
	public String getCaType() {
		return "SXCA";
	}

	/**
	 * 加载控件并检查KEY是否插入
	 */
	@Override
	public void getSignCert() throws Exception {
		if (sxcaSignUtil != null) {
			return;
		}
		SXCASignUtil util;
		// Throwable is caught so that errors raised while loading the control, not only
		// exceptions, surface as the generic insert-CA ClientException. A ClientException is
		// rethrown as is to keep its message. The field is assigned only after keyReady passes, so
		// a failed attempt is retried on the next call.
		try {
			util = new SXCASignUtil();
			if (!util.keyReady()) {
				throw new ClientException("确认CA是否插入或检查驱动是否安装");
			}
		} catch (ClientException e) {
			throw e;
		} catch (Throwable e) {
			LogUtil.error("加载山西CA控件失败", e);
			throw new ClientException("确认CA是否插入或检查驱动是否安装");
		}
		sxcaSignUtil = util;
	}

	private SXCASignUtil util() throws Exception {
		getSignCert();
		return sxcaSignUtil;
	}

	private X509Certificate certificate() throws Exception {
		// Re-reads the certificate from the control on every call and decodes its string as
		// standard Base64 before parsing.
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(getSignCertInfo())));
	}

	@Override
	public String getSignCertInfo() throws Exception {
		String cert = util().getCertificate(CERT_TYPE_SIGN);
		if (cert == null || "".equals(cert)) {
			throw new ClientException("获取签名证书失败");
		}
		return cert;
	}

	@Override
	public String getSignCertIssuedName() throws Exception {
		// Despite the method name, this returns the CN of the subject, not of the issuer. When
		// several CN attributes exist, the first in LdapName's RDN order wins; with none, the
		// result is an empty string.
		for (Rdn rdn : new LdapName(certificate().getSubjectX500Principal().getName()).getRdns()) {
			if ("CN".equalsIgnoreCase(rdn.getType())) {
				return rdn.getValue().toString();
			}
		}
		return "";
	}

	@Override
	public String getSignCertDN() throws Exception {
		// The serial is printed in uppercase hex without leading zeros, so a serial of 255 gives
		// "CN@FF".
		return getSignCertIssuedName() + "@" + certificate().getSerialNumber().toString(16).toUpperCase();
	}

	@Override
	public String generateSymKey() throws Exception {
		return util().genRandomKey();
	}

	/**
	 * 将口令补齐为24位（3DES密钥长度）：口令、"%"、口令重复，截取24位；不少于24位的原样返回
	 */
	@Override
	public String generateEncryptKey(String key) throws Exception {
		return new CFCAService().generateEncryptKey(key);
	}

	/**
	 * generateEncryptKey的逆运算：取回补齐前的口令
	 */
	@Override
	public String getDecryptStr(String strSymKey) throws Exception {
		return new CFCAService().getDecryptStr(strSymKey);
	}

	@Override
	public String encryptSymmetricSecret(String passwordKey) throws Exception {
		if (passwordKey == null || "".equals(passwordKey)) {
			throw new ClientException("密码串不能为空");
		}
		String result = util().encryptPubKey(passwordKey);
		if (result == null || "".equals(result)) {
			throw new ClientException("山西CA数字信封加密失败");
		}
		return result;
	}

	@Override
	public String decryptSymmetricSecret(String strSymKey) throws Exception {
		String result = util().decryptPriKey(strSymKey);
		if (result == null || "".equals(result)) {
			throw new ClientException("山西CA数字信封解密失败,请确认插入的是编制文件的CA");
		}
		return result;
	}

	@Override
	public boolean encryptFile(String fileInPath, String fileOutPath, String symmetricSecret) throws Exception {
		return util().encryptFile(fileInPath, fileOutPath, symmetricSecret);
	}

	@Override
	public boolean decryptFile(String fileInPath, String fileOutPath, String strSymKey) throws Exception {
		return util().decryptFile(fileInPath, fileOutPath, strSymKey);
	}

	@Override
	public String getSignAbstract(String fileInPath) throws Exception {
		return DigestUtils.sha1Hex(FileUtil.filetoByteArray(fileInPath));
	}

	/**
	 * PKCS#7不带原文签名（Base64）
	 */
	@Override
	public String getDataSignResult(String fileSourceData) throws Exception {
		// DETACH_SIGN makes the control return a PKCS#7 without the original data. An empty result
		// is reported to the user as a likely wrong password.
		String result = util().signData(fileSourceData, DETACH_SIGN);
		if (result == null || "".equals(result)) {
			throw new ClientException("获取签名结果失败,请检查密码是否正确");
		}
		return result;
	}

	/**
	 * 取PKCS#7不带原文签名中的签名值（原始字节按单字节字符传给控件）
	 */
	@Override
	public String getPkCS1SignResult(byte[] fileSourceData) throws Exception {
		// ISO-8859-1 maps each byte 0–255 to one char of the same value, so the bytes reach the
		// control unchanged. Only the first signer's raw signature value is returned, re-encoded
		// as Base64; a signature with no signer makes next() throw NoSuchElementException.
		String p7 = getDataSignResult(new String(fileSourceData, StandardCharsets.ISO_8859_1));
		SignerInformation signer = new CMSSignedData(Base64.getDecoder().decode(p7)).getSignerInfos().getSigners()
				.iterator().next();
		return Base64.getEncoder().encodeToString(signer.getSignature());
	}

	@Override
	public String getSealImageBase64() throws Exception {
		String result = util().getSignPicture();
		if (result == null || "".equals(result)) {
			throw new ClientException("获取签章图片失败");
		}
		return result;
	}

	/**
	 * 证书有效期截止时间，格式yyyyMMddHHmmss
	 */
	@Override
	public String getCaDeadline() throws Exception {
		// SimpleDateFormat renders notAfter in the JVM's default time zone.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(certificate().getNotAfter());
	}

	/**
	 * Empty here: the cached control stays loaded and nothing is closed.
	 */
	@Override
	public void releaseSession() throws Exception {
	}
}
