/*
 * Wraps a native ZCJBUtil handle, which is either initialised with the PIN in the constructor or
 * opened without a PIN on first use through getSignCert. Each device method returns null on
 * failure, and check turns that into a ClientException carrying the handle's error text. Random
 * keys and password padding are delegated to CFCAService, and file encryption and SHA-1 digests
 * run locally. releaseSession frees the handle, so the next call reopens it.
 */
package cn.com.garsator.ca.service.impl.caServiceImpl;

import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.DesUtil;
import cn.com.garsator.utils.FileUtil;
import cn.com.garsator.utils.LogUtil;
import cn.com.garsator.utils.PasswordErrorException;

import com.sharesun.jni.ZCJBUtil;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 安徽CFCA（AHCFCA）实现，设备接口为ZCJBUtil
 */
public class AHCFCAService implements ICAService {

	/**
	 * Null means there is no device handle; it is set only after init or open succeeds.
	 */
	private ZCJBUtil zcjbUtil = null;

	public AHCFCAService(boolean isNeedCa, String caPassword) throws Exception {
		if (!isNeedCa) {
			return;
		}
		ZCJBUtil util = new ZCJBUtil();
		if (!util.init(caPassword)) {
			LogUtil.error("安徽CFCA初始化失败:" + util.getErrorCode() + ";" + util.getErrorMsg());
			// The failed handle is released before throwing so no device session stays open; error
			// code 2 marks a wrong PIN, and anything else a missing key or driver.
			util.release();
			if (util.getErrorCode() == 2) {
				throw new PasswordErrorException("CA密码错误");
			}
			throw new ClientException("确认CA是否插入或检查驱动是否安装");
		}
		zcjbUtil = util;
	}

	@Override
	public String getCaType() {
		return "AHCFCA";
	}

	/**
	 * 打开设备（不校验PIN码）
	 */
	@Override
	public void getSignCert() throws Exception {
		if (zcjbUtil != null) {
			return;
		}
		ZCJBUtil util = new ZCJBUtil();
		if (!util.open()) {
			LogUtil.error("安徽CFCA打开设备失败:" + util.getErrorMsg());
			throw new ClientException("确认CA是否插入或检查驱动是否安装");
		}
		zcjbUtil = util;
	}

	/**
	 * Every device method goes through here, so the handle is opened on demand if the constructor
	 * skipped login.
	 */
	private ZCJBUtil util() throws Exception {
		getSignCert();
		return zcjbUtil;
	}

	/**
	 * Relies on zcjbUtil being set, which holds whenever the result came from util().
	 */
	private String check(String result, String message) throws ClientException {
		if (result == null) {
			LogUtil.error(message + ":" + zcjbUtil.getErrorCode() + ";" + zcjbUtil.getErrorMsg());
			throw new ClientException(message + "," + zcjbUtil.getErrorMsg());
		}
		return result;
	}

	@Override
	public String getSignCertInfo() throws Exception {
		return check(util().getSignCert(), "获取证书失败");
	}

	@Override
	public String getSignCertIssuedName() throws Exception {
		return check(util().getCertInfo(1), "获取证书信息失败");
	}

	@Override
	public String getSignCertDN() throws Exception {
		// The part after "@" comes from getCertInfo(3), while the part before it is the same value
		// getSignCertIssuedName returns.
		return check(util().getCertInfo(1), "获取证书信息失败") + "@" + check(util().getCertInfo(3), "获取证书信息失败");
	}

	@Override
	public String generateSymKey() throws Exception {
		return new CFCAService().generateSymKey();
	}

	/**
	 * 将口令补齐为24位：口令、"%"、口令重复，截取24位；不少于24位的原样返回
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
		return check(util().encryptData(passwordKey), "加密对称密钥失败");
	}

	@Override
	public String decryptSymmetricSecret(String strSymKey) throws Exception {
		return check(util().decryptData(strSymKey), "解密对称密钥失败");
	}

	@Override
	public boolean encryptFile(String fileInPath, String fileOutPath, String symmetricSecret) throws Exception {
		return DesUtil.encryptZip(symmetricSecret, fileOutPath, fileInPath);
	}

	@Override
	public boolean decryptFile(String fileInPath, String fileOutPath, String strSymKey) throws Exception {
		return DesUtil.decryptZip(strSymKey, fileInPath, fileOutPath);
	}

	@Override
	public String getSignAbstract(String fileInPath) throws Exception {
		return DigestUtils.sha1Hex(FileUtil.filetoByteArray(fileInPath));
	}

	@Override
	public String getDataSignResult(String fileSourceData) throws Exception {
		// Text is signed as its UTF-8 bytes, the same device call as getPkCS1SignResult.
		return check(util().signData(fileSourceData.getBytes(StandardCharsets.UTF_8)), "获取签名结果失败");
	}

	@Override
	public String getPkCS1SignResult(byte[] fileSourceData) throws Exception {
		return check(util().signData(fileSourceData), "获取签名结果失败");
	}

	@Override
	public String getSealImageBase64() throws Exception {
		return check(util().getSealImage(), "获取签章图片失败");
	}

	/**
	 * 证书有效期截止时间，格式yyyy/MM/dd HH:mm:ss
	 */
	@Override
	public String getCaDeadline() throws Exception {
		return check(util().getCertInfo(4), "获取证书信息失败");
	}

	@Override
	public void releaseSession() throws Exception {
		if (zcjbUtil != null) {
			zcjbUtil.release();
			// Clearing the field makes a later call reopen the device through getSignCert, this
			// time without checking the PIN.
			zcjbUtil = null;
		}
	}
}
