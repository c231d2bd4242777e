/*
 * Drives the CFCA key through a CryptoKit session that is created on first use and kept in one
 * field until releaseSession clears it. The two-argument constructor opens the session and checks
 * the PIN. The no-argument one opens nothing and serves the random-key and padding helpers that
 * the other CA services call. Signing and envelope methods reach the kit through kit(); they map
 * device exceptions to ClientException but pass kit()'s own ClientException through unchanged.
 */
package cn.com.garsator.ca.service.impl.caServiceImpl;

import cfca.EBidding.CryptoKit;
import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.DesUtil;
import cn.com.garsator.utils.FileUtil;
import cn.com.garsator.utils.LogUtil;
import cn.com.garsator.utils.PasswordErrorException;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 中金金融CA（CFCA）实现，设备接口为CryptoKit
 */
public class CFCAService implements ICAService {

	/**
	 * CSP name filter passed to selectSignCert; the other three filters are left empty.
	 */
	private static final String CSP_NAME_LIST = "CFCA FOR UKEY CSP v1.1.0";

	private CryptoKit cryptoKit = null;

	/**
	 * 仅用于口令换算（getDecryptStr等），不打开设备
	 */
	public CFCAService() {
	}

	/**
	 * 初始化：创建会话、选择签名证书，需要CA时校验PIN码
	 */
	public CFCAService(boolean isNeedCa, String caPassword) throws Exception {
		if (!isNeedCa) {
			return;
		}
		// Opens the session first, so cryptoKit is non-null in both error branches below.
		getSignCert();
		boolean pinOk;
		try {
			pinOk = cryptoKit.validatePin(caPassword);
		} catch (Exception e) {
			LogUtil.error("CFCA验证PIN码失败:" + cryptoKit.getLastErrorDesc(), e);
			// A thrown exception is reported as a device problem and the session stays open; only
			// a false result counts as a wrong PIN.
			throw new ClientException("确认CA是否插入或检查驱动是否安装");
		}
		if (!pinOk) {
			LogUtil.error("CFCA验证PIN码失败:" + cryptoKit.getLastErrorDesc());
			releaseSession();
			throw new PasswordErrorException("CA密码错误");
		}
	}

	@Override
	public String getCaType() {
		return "CFCA";
	}

	/**
	 * 创建会话并选择签名证书
	 */
	@Override
	public void getSignCert() throws Exception {
		if (cryptoKit != null) {
			return;
		}
		CryptoKit kit = new CryptoKit();
		try {
			kit.createSession();
			kit.selectSignCert("", "", "", CSP_NAME_LIST);
		} catch (Exception e) {
			LogUtil.error("CFCA初始化失败:" + kit.getLastErrorDesc(), e);
			throw new ClientException("确认CA是否插入或检查驱动是否安装");
		}
		// Assigned only after both steps succeed, so a failed attempt leaves the field null and
		// the next call retries.
		cryptoKit = kit;
	}

	private CryptoKit kit() throws Exception {
		getSignCert();
		return cryptoKit;
	}

	@Override
	public String getSignCertInfo() throws Exception {
		return kit().getSignCertInfo("CertContent");
	}

	@Override
	public String getSignCertIssuedName() throws Exception {
		return kit().getSignCertInfo("SubjectCN");
	}

	@Override
	public String getSignCertDN() throws Exception {
		return kit().getSignCertInfo("SubjectCN") + "@" + kit().getSignCertInfo("SerialNumber");
	}

	/**
	 * 随机生成24位对称密钥
	 */
	@Override
	public String generateSymKey() throws Exception {
		String str = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		SecureRandom random = new SecureRandom();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < 24; i++) {
			// Draws from 36 symbols and never produces "%", so getDecryptStr returns such a key
			// unchanged.
			builder.append(str.charAt(random.nextInt(str.length())));
		}
		return builder.toString();
	}

	/**
	 * 将口令补齐为24位：口令、"%"、口令重复，截取24位；不少于24位的原样返回
	 */
	@Override
	public String generateEncryptKey(String key) throws Exception {
		// Example with "abc": 24/3 = 8 copies, the first followed by "%", give 25 characters, and
		// since 24%3 is 0 nothing more is added. With "abcde", 4 copies give 21 and the remainder
		// 4 adds "abcd" for 25. An empty key makes 24 / keyLength throw ArithmeticException.
		if (key.length() < 24) {
			int keyLength = key.length();
			StringBuilder returnValue = new StringBuilder();
			int countList = 24 / keyLength;
			for (int i = 0; i < countList; i++) {
				if (i == 0) {
					returnValue.append(key).append("%");
				} else {
					returnValue.append(key);
				}
			}
			if (24 % keyLength != 0) {
				returnValue.append(key.substring(0, 24 % keyLength));
			}
			// The extra "%" after the first copy makes the builder always reach 25 characters (24
			// from the copies and remainder, plus one), so this trim always leaves exactly 24.
			return returnValue.toString().substring(0, returnValue.length() - 1);
		}
		return key;
	}

	/**
	 * generateEncryptKey的逆运算：取回补齐前的口令
	 */
	@Override
	public String getDecryptStr(String symmetricSecret) throws Exception {
		// Tries each "%" from position 1 to 23 as the end of a candidate key. A candidate is
		// accepted only if padding it rebuilds the whole input, so a "%" that belongs to the key
		// itself does not cut it short.
		for (int len = 1; len < 24 && len < symmetricSecret.length(); len++) {
			if (symmetricSecret.charAt(len) == '%') {
				String key = symmetricSecret.substring(0, len);
				if (generateEncryptKey(key).equals(symmetricSecret)) {
					return key;
				}
			}
		}
		// No candidate matched, so the input is taken as an unpadded key.
		return symmetricSecret;
	}

	/**
	 * 用签名证书数字信封加密对称密钥
	 */
	@Override
	public String encryptSymmetricSecret(String passwordKey) throws Exception {
		if (passwordKey == null || "".equals(passwordKey)) {
			throw new ClientException("密码串不能为空");
		}
		return kit().envelopeEncryptMessage(passwordKey);
	}

	@Override
	public String decryptSymmetricSecret(String strSymKey) throws Exception {
		try {
			return kit().envelopeDecryptMessage(strSymKey);
		} catch (ClientException e) {
			// Rethrown as is so kit()'s device message is kept; in the generic branch kit() has
			// succeeded, so cryptoKit is non-null there.
			throw e;
		} catch (Exception e) {
			LogUtil.error("CFCA解密对称密钥失败:" + cryptoKit.getLastErrorDesc(), e);
			throw new ClientException("解密失败:" + cryptoKit.getLastErrorDesc());
		}
	}

	@Override
	public boolean encryptFile(String fileInPath, String fileOutPath, String symmetricSecret) throws Exception {
		return DesUtil.encryptZip(symmetricSecret, fileOutPath, fileInPath);
	}

	@Override
	public boolean decryptFile(String fileInPath, String fileOutPath, String strSymKey) throws Exception {
		return DesUtil.decryptZip(strSymKey, fileInPath, fileOutPath);
	}

	/**
	 * 文件SHA-1摘要（十六进制）
	 */
	@Override
	public String getSignAbstract(String fileInPath) throws Exception {
		return DigestUtils.sha1Hex(FileUtil.filetoByteArray(fileInPath));
	}

	@Override
	public String getDataSignResult(String fileSourceData) throws Exception {
		try {
			// Text is signed as UTF-8 bytes with SHA-1, the same path as getPkCS1SignResult.
			return kit().signMessagePKCS1(fileSourceData.getBytes(StandardCharsets.UTF_8), "SHA-1");
		} catch (ClientException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.error("CFCA签名失败:" + cryptoKit.getLastErrorDesc(), e);
			throw new ClientException("获取签名结果失败,请检查密码是否正确");
		}
	}

	@Override
	public String getPkCS1SignResult(byte[] fileSourceData) throws Exception {
		try {
			return kit().signMessagePKCS1(fileSourceData, "SHA-1");
		} catch (ClientException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.error("CFCA签名失败:" + cryptoKit.getLastErrorDesc(), e);
			throw new ClientException("获取签名结果失败,请检查密码是否正确");
		}
	}

	@Override
	public String getSealImageBase64() throws Exception {
		return kit().getSealImage();
	}

	/**
	 * 证书有效期截止时间，格式yyyy-MM-dd HH:mm:ss
	 */
	@Override
	public String getCaDeadline() throws Exception {
		return kit().getSignCertInfo("NotAfter");
	}

	@Override
	public void releaseSession() throws Exception {
		if (cryptoKit != null) {
			// Setting the field to null lets getSignCert start a fresh session on the next call,
			// without a PIN check.
			cryptoKit.releaseSession();
			cryptoKit = null;
		}
	}
}
