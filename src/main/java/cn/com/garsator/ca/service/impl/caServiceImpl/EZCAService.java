/*
 * Drives the EZCA medium through a native EZCABase instance and the user id it reports, both
 * loaded together on first use by getSignCert. Every device call returns a response string that
 * data parses: code 0 yields its data, and anything else becomes a ClientException. The
 * constructor also verifies the PIN for that user. Certificate fields are parsed by the device
 * from the signing certificate, and random keys and padding come from CFCAService. File encryption
 * and digests go through EZCABase itself.
 */
package cn.com.garsator.ca.service.impl.caServiceImpl;

import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.LogUtil;
import cn.com.garsator.utils.PasswordErrorException;
import cn.com.zaldatec.jni.EZCABase;

import java.nio.charset.StandardCharsets;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * 中安CA（EZCA）实现，设备接口为EZCABase
 */
public class EZCAService implements ICAService {

	/** 介质返回码：密码错误 */
	private static final int CODE_PIN_ERROR = 2;
	/** 文件加密算法：DESede/ECB */
	private static final int FILE_ALG = 0;

	/**
	 * eb and uid are set together, so a non-null eb means uid holds the chosen user.
	 */
	private EZCABase eb = null;
	private String uid = null;

	public EZCAService(boolean isNeedCa, String caPassword) throws Exception {
		if (!isNeedCa) {
			return;
		}
		getSignCert();
		EZCABase.JNIResponse rev = eb.getJNIResponse(eb.verifyPIN(uid, caPassword));
		if (rev.getCode() != 0) {
			LogUtil.error("EZCA验证介质密码失败:" + rev.getCode() + ";" + rev.getErrMsg());
			if (rev.getCode() == CODE_PIN_ERROR) {
				throw new PasswordErrorException("CA密码错误");
			}
			throw new ClientException(rev.getErrMsg());
		}
	}

	@Override
	public String getCaType() {
		return "EZCA";
	}

	/**
	 * 加载驱动并读取介质中的用户，存在多个用户时使用第一个
	 */
	@Override
	public void getSignCert() throws Exception {
		if (eb != null) {
			return;
		}
		EZCABase base;
		EZCABase.JNIResponse rev;
		try {
			base = new EZCABase();
			rev = base.getJNIResponse(base.getUserList());
		} catch (Throwable e) {
			LogUtil.error("加载EZCA驱动失败", e);
			throw new ClientException("确认CA是否插入或检查驱动是否安装");
		}
		// An empty user list is handled the same as a missing medium.
		if (rev.getCode() != 0 || rev.getData() == null || "".equals(rev.getData())) {
			LogUtil.error("EZCA获取用户列表失败:" + rev.getCode() + ";" + rev.getErrMsg());
			throw new ClientException("确认CA是否插入或检查驱动是否安装");
		}
		// User ids are separated by "&&&"; for example "u1&&&u2" yields two ids, and u1 is used.
		String[] uidlist = rev.getData().split("&&&");
		if (uidlist.length > 1) {
			LogUtil.info("CA存在多个用户，默认使用第一个");
		}
		this.uid = uidlist[0];
		this.eb = base;
	}

	private String data(String result, String message) throws Exception {
		EZCABase.JNIResponse rev = eb.getJNIResponse(result);
		if (rev.getCode() != 0) {
			LogUtil.error(message + ":" + rev.getCode() + ";" + rev.getErrMsg());
			throw new ClientException(message + "," + rev.getErrMsg());
		}
		return rev.getData();
	}

	@Override
	public String getSignCertInfo() throws Exception {
		getSignCert();
		return data(eb.getUserCert(uid, 0), "获取签名证书失败");
	}

	@Override
	public String getSignCertIssuedName() throws Exception {
		String cert = getSignCertInfo();
		String subject = data(eb.parsingCert(cert, 0), "解析证书失败");
		// Falls back to the whole subject string when it has no CN.
		for (Rdn rdn : new LdapName(subject).getRdns()) {
			if ("CN".equalsIgnoreCase(rdn.getType())) {
				return rdn.getValue().toString();
			}
		}
		return subject;
	}

	@Override
	public String getSignCertDN() throws Exception {
		String name = getSignCertIssuedName();
		// Reads the signing certificate twice, once here and once inside getSignCertIssuedName.
		return name + "@" + data(eb.parsingCert(getSignCertInfo(), 1), "解析证书失败");
	}

	@Override
	public String generateSymKey() throws Exception {
		return new CFCAService().generateSymKey();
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

	/**
	 * 用加密证书加密对称密钥
	 */
	@Override
	public String encryptSymmetricSecret(String passwordKey) throws Exception {
		if (passwordKey == null || "".equals(passwordKey)) {
			throw new ClientException("密码串不能为空");
		}
		getSignCert();
		String encCert = data(eb.getUserCert(uid, 1), "获取加密证书失败");
		return data(eb.encryptData(encCert, passwordKey), "加密对称密钥失败");
	}

	@Override
	public String decryptSymmetricSecret(String strSymKey) throws Exception {
		getSignCert();
		return data(eb.decryptData(uid, strSymKey), "解密对称密钥失败");
	}

	@Override
	public boolean encryptFile(String fileInPath, String fileOutPath, String symmetricSecret) throws Exception {
		getSignCert();
		return eb.javaEncryptFile(symmetricSecret, fileInPath, fileOutPath, FILE_ALG);
	}

	@Override
	public boolean decryptFile(String fileInPath, String fileOutPath, String strSymKey) throws Exception {
		getSignCert();
		try {
			// Unlike encryptFile, a thrown error here is logged and reported as false.
			return eb.javaDecryptFile(strSymKey, fileInPath, fileOutPath, FILE_ALG);
		} catch (Exception e) {
			LogUtil.error("EZCA解密文件失败", e);
			return false;
		}
	}

	/**
	 * 文件MD5摘要（大写十六进制）
	 */
	@Override
	public String getSignAbstract(String fileInPath) throws Exception {
		// Static and needs no device, so it works even before getSignCert has run.
		return EZCABase.DigestFile(fileInPath);
	}

	@Override
	public String getDataSignResult(String fileSourceData) throws Exception {
		getSignCert();
		return data(eb.signData(uid, fileSourceData), "获取签名结果失败");
	}

	/**
	 * 原始字节按单字节字符传给介质签名
	 */
	@Override
	public String getPkCS1SignResult(byte[] fileSourceData) throws Exception {
		getSignCert();
		// ISO-8859-1 maps each byte to one char of the same value, for example 0xFF to U+00FF, so
		// no byte is lost or merged as UTF-8 decoding could.
		return data(eb.signData(uid, new String(fileSourceData, StandardCharsets.ISO_8859_1)), "获取签名结果失败");
	}

	@Override
	public String getSealImageBase64() throws Exception {
		getSignCert();
		return data(eb.getSealPic(uid, ""), "获取签章图片失败");
	}

	/**
	 * 证书有效期截止时间，格式yyyyMMddHHmmss
	 */
	@Override
	public String getCaDeadline() throws Exception {
		String cert = getSignCertInfo();
		return data(eb.parsingCert(cert, 3), "解析证书失败");
	}

	@Override
	public void releaseSession() throws Exception {
		if (eb != null) {
			// eb is kept after logout, so later calls reuse the same instance and uid without
			// verifying the PIN again.
			eb.logOut(uid);
		}
	}
}
