/*
 * Wraps one MXCAKit device handle behind the ICAService methods. The handle is opened lazily by
 * getSignCert, either directly or through kit(), and cached in mxcaKit until releaseSession closes
 * it and clears the field. Kit calls that signal failure by returning null go through check, which
 * logs the kit's last error and turns it into a ClientException. Symmetric-key helpers delegate to
 * a new CFCAService and file encryption to DesUtil, while the seal image is decoded from the kit's
 * JSON seal list with the keyed Base64. When isNeedCa is true, the constructor opens the device
 * and logs in before any other call.
 */
package cn.com.garsator.ca.service.impl.caServiceImpl;

import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.ca.tools.twcxca.Base64;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.DesUtil;
import cn.com.garsator.utils.FileUtil;
import cn.com.garsator.utils.LogUtil;
import cn.com.garsator.utils.PasswordErrorException;
import cn.com.mxca.MXCAKit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 明信CA（MXCA）实现
 */
public class MingXinCAService implements ICAService {

	/**
	 * Null until the device opens successfully; releaseSession resets it to null, so the next use
	 * reopens the device.
	 */
	private MXCAKit mxcaKit = null;

	/**
	 * 只打开设备不登录，用于读取印章列表
	 */
	public MingXinCAService() {
	}

	public MingXinCAService(boolean isNeedCa, String caPassword) throws Exception {
		if (!isNeedCa) {
			return;
		}
		getSignCert();
		// Login happens right after opening, and a failed login closes the device again through
		// releaseSession so no open handle is left behind. A PIN_ERROR result becomes
		// PasswordErrorException; any other non-OK result becomes a ClientException.
		int ret = mxcaKit.login(caPassword);
		if (ret == MXCAKit.PIN_ERROR) {
			LogUtil.error("明信CA登录失败:" + mxcaKit.getLastError());
			releaseSession();
			throw new PasswordErrorException("CA密码错误");
		} else if (ret != MXCAKit.OK) {
			LogUtil.error("明信CA登录失败:" + mxcaKit.getLastError());
			releaseSession();
			throw new ClientException("确认CA是否插入或检查驱动是否安装");
		}
	}

	@Override
	public String getCaType() {
		return "MXCA";
	}

	/**
	 * 打开设备
	 */
	@Override
	public void getSignCert() throws Exception {
		// Repeat calls reuse the open handle. The field is assigned only after openDevice returns
		// OK, so a failed open leaves it null and the next call tries again.
		if (mxcaKit != null) {
			return;
		}
		MXCAKit kit = new MXCAKit();
		if (kit.openDevice() != MXCAKit.OK) {
			LogUtil.error("明信CA打开设备失败:" + kit.getLastError());
			throw new ClientException("确认CA是否插入或检查驱动是否安装");
		}
		mxcaKit = kit;
	}

	private MXCAKit kit() throws Exception {
		getSignCert();
		return mxcaKit;
	}

	/**
	 * A null kit result means failure. mxcaKit is non-null here because every caller evaluates
	 * kit() as part of the argument before check runs.
	 */
	private String check(String result, String message) throws ClientException {
		if (result == null) {
			LogUtil.error(message + ":" + mxcaKit.getLastError());
			throw new ClientException(message + "," + mxcaKit.getLastError());
		}
		return result;
	}

	@Override
	public String getSignCertInfo() throws Exception {
		return check(kit().getSignCert(), "获取证书失败");
	}

	@Override
	public String getSignCertIssuedName() throws Exception {
		return check(kit().getCertInfo(0), "获取证书信息失败");
	}

	@Override
	public String getSignCertDN() throws Exception {
		// Built as certificate info item 0, then "@", then item 2. Each part is checked
		// separately, so a null in either one fails the whole call.
		return check(kit().getCertInfo(0), "获取证书信息失败") + "@" + check(kit().getCertInfo(2), "获取证书信息失败");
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
		return check(kit().encryptEnvelope(passwordKey), "加密对称密钥失败");
	}

	@Override
	public String decryptSymmetricSecret(String strSymKey) throws Exception {
		return check(kit().decryptEnvelope(strSymKey), "解密对称密钥失败");
	}

	@Override
	public boolean encryptFile(String fileInPath, String fileOutPath, String symmetricSecret) throws Exception {
		// DesUtil.encryptZip takes the output path before the input path, while decryptZip below
		// takes the input path first.
		return DesUtil.encryptZip(symmetricSecret, fileOutPath, fileInPath);
	}

	@Override
	public boolean decryptFile(String fileInPath, String fileOutPath, String strSymKey) throws Exception {
		return DesUtil.decryptZip(strSymKey, fileInPath, fileOutPath);
	}

	@Override
	public String getSignAbstract(String fileInPath) throws Exception {
		// SHA-1 of the whole file, read fully into memory, returned as 40 lowercase hex
		// characters.
		return DigestUtils.sha1Hex(FileUtil.filetoByteArray(fileInPath));
	}

	@Override
	public String getDataSignResult(String fileSourceData) throws Exception {
		// The text is signed as its UTF-8 bytes, so it reaches signPKCS1 the same way
		// getPkCS1SignResult would given those bytes.
		return check(kit().signPKCS1(fileSourceData.getBytes(StandardCharsets.UTF_8)), "获取签名结果失败");
	}

	@Override
	public String getPkCS1SignResult(byte[] fileSourceData) throws Exception {
		return check(kit().signPKCS1(fileSourceData), "获取签名结果失败");
	}

	/**
	 * 第一个印章的图片（标准Base64），解码方式同PDFController
	 */
	@Override
	public String getSealImageBase64() throws Exception {
		JSONArray images = getImagesJson();
		if (images.size() == 0) {
			throw new ClientException("插入的CA没有签章图片,请更换");
		}
		JSONObject json = images.getJSONObject(0);
		// Only the first seal is used. The first 65 characters of imgdata are dropped; the rest is
		// decoded with the alphabet keyed by that seal's signsn and re-encoded as standard Base64.
		String imgdata = json.getString("imgdata").substring(65);
		return Base64.of().encode(Base64.of(json.getString("signsn")).decode(imgdata));
	}

	/**
	 * 证书有效期截止时间，格式yyyyMMddHHmmss
	 */
	@Override
	public String getCaDeadline() throws Exception {
		return check(kit().getCertInfo(3), "获取证书信息失败");
	}

	@Override
	public void releaseSession() throws Exception {
		// Calling this twice, or before the device was ever opened, has no effect because of the
		// null check; afterwards the next kit() call opens the device again.
		if (mxcaKit != null) {
			mxcaKit.close();
			mxcaKit = null;
		}
	}

	/**
	 * 获取印章信息，每个印章为{imgdata, signsn, imgext}
	 */
	public JSONArray getImagesJson() throws ClientException {
		// A ClientException from check is rethrown unchanged so its device error text reaches the
		// caller. Any other failure, such as unparsable JSON, is logged and replaced with a
		// generic ClientException.
		try {
			String sealList = check(kit().getSealList(), "获取签章数据失败");
			return JSONArray.parseArray(sealList);
		} catch (ClientException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.error(e);
			throw new ClientException("获取签章数据失败");
		}
	}
}
