/*
 * Talks to a local HTTP service on the loopback port to drive the key device. Each request is a
 * form-encoded "label=..." POST, and the reply is a JSON object whose "retCode" of "0" means
 * success. The constructor can log in and cache the signing certificate; otherwise getSignCert
 * fetches it on first use, and certificate() parses that cached Base64 into an X509Certificate for
 * the name, serial and expiry methods. Random keys and password padding come from a throwaway
 * CFCAService, while file encryption and digests run locally without the device.
 */
package cn.com.garsator.ca.service.impl.caServiceImpl;

import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.DesUtil;
import cn.com.garsator.utils.FileUtil;
import cn.com.garsator.utils.LogUtil;
import cn.com.garsator.utils.PasswordErrorException;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

/**
 * 安徽CA（AHCA）实现，通过本机UKEY服务（二级POST协议，见test.TestAHCA）访问设备
 */
public class AHCAService implements ICAService {

	private static final String AHCA_URL = "http://127.0.0.1:51559/mongoose";
	/** 服务返回码：口令错误 */
	private static final String RET_PIN_ERROR = "2";

	/**
	 * Kept even when isNeedCa is false, because decryptSymmetricSecret sends it again with every
	 * decryption request.
	 */
	private String caPassword;
	/**
	 * Base64 signing certificate, null until login returns certdata or getSignCert fetches it;
	 * every certificate-based method reads it through getSignCertInfo.
	 */
	private String signCert = null;

	public AHCAService(boolean isNeedCa, String caPassword) throws Exception {
		this.caPassword = caPassword;
		if (!isNeedCa) {
			return;
		}
		// 证书登录
		JSONObject json = post("label=SOF_Auth&Srcdata=" + generateSymKey() + "&Pwd=" + enc(caPassword) + "&AuthType=P1");
		if (!"0".equals(json.getString("retCode"))) {
			LogUtil.error("安徽CA登录失败:" + json.getString("retCode") + ";" + json.getString("retMsg"));
			// Only retCode "2" is reported as a wrong password; any other non-zero code is treated
			// as a missing key or driver.
			if (RET_PIN_ERROR.equals(json.getString("retCode"))) {
				throw new PasswordErrorException("CA密码错误");
			}
			throw new ClientException("确认CA是否插入或检查驱动是否安装");
		}
		this.signCert = json.getString("certdata");
	}

	/**
	 * 发送请求到本机UKEY服务，返回结果JSON
	 */
	private JSONObject post(String param) throws ClientException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(AHCA_URL).openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.connect();
			try (OutputStream out = connection.getOutputStream()) {
				// The trailing "&" closes the last parameter, and the whole request is sent as one
				// UTF-8 body.
				out.write((param + "&").getBytes(StandardCharsets.UTF_8));
			}
			String result;
			try (InputStream in = connection.getInputStream()) {
				result = IOUtils.toString(in, StandardCharsets.UTF_8).trim();
			}
			return JSONObject.parseObject(result);
		} catch (IOException e) {
			LogUtil.error("访问安徽CA服务失败", e);
			throw new ClientException("确认CA是否插入或检查驱动是否安装");
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * 参数值按application/x-www-form-urlencoded编码
	 */
	private static String enc(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * Like post, but any retCode other than "0" becomes a ClientException made of the given
	 * message, a comma and the service's retMsg.
	 */
	private JSONObject call(String param, String message) throws ClientException {
		JSONObject json = post(param);
		if (!"0".equals(json.getString("retCode"))) {
			LogUtil.error(message + ":" + json.getString("retCode") + ";" + json.getString("retMsg"));
			throw new ClientException(message + "," + json.getString("retMsg"));
		}
		return json;
	}

	private X509Certificate certificate() throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(getSignCertInfo())));
	}

	private String subjectItem(String type) throws Exception {
		// getRdns lists the RDNs from the right end of the subject string, so if a type occurs
		// twice the rightmost one wins; no match yields an empty string.
		for (Rdn rdn : new LdapName(certificate().getSubjectX500Principal().getName()).getRdns()) {
			if (type.equalsIgnoreCase(rdn.getType())) {
				return rdn.getValue().toString();
			}
		}
		return "";
	}

	@Override
	public String getCaType() {
		return "AHCA";
	}

	@Override
	public void getSignCert() throws Exception {
		if (this.signCert == null) {
			this.signCert = call("label=SOF_GetCertInfoA&certType=1", "获取签名证书失败").getString("certinfo");
		}
	}

	@Override
	public String getSignCertInfo() throws Exception {
		getSignCert();
		return this.signCert;
	}

	@Override
	public String getSignCertIssuedName() throws Exception {
		return subjectItem("CN");
	}

	@Override
	public String getSignCertDN() throws Exception {
		// The serial is printed as upper-case hex, so a serial of 255 gives the CN followed by
		// "@FF".
		return subjectItem("CN") + "@" + certificate().getSerialNumber().toString(16).toUpperCase();
	}

	@Override
	public String generateSymKey() throws Exception {
		// The no-argument CFCAService opens no device, so these helpers work whether or not a key
		// is present.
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

	/**
	 * 用加密证书加密对称密钥
	 */
	@Override
	public String encryptSymmetricSecret(String passwordKey) throws Exception {
		if (passwordKey == null || "".equals(passwordKey)) {
			throw new ClientException("密码串不能为空");
		}
		// The encryption certificate (certType=0) is read again on every call, and both it and the
		// secret are URL-encoded because PEM and Base64 text contain "+", "/" and "=".
		String encCert = call("label=SOF_GetCertInfoA&certType=0", "获取加密证书失败").getString("certinfo");
		return call("label=SOF_Encrpyt&srcdata=" + enc(passwordKey) + "&certpem=" + enc(encCert), "加密对称密钥失败")
				.getString("encData");
	}

	@Override
	public String decryptSymmetricSecret(String strSymKey) throws Exception {
		return call("label=SOF_DecryptEx&Passwd=" + enc(caPassword) + "&EncData=" + enc(strSymKey), "解密对称密钥失败")
				.getString("DecData");
	}

	@Override
	public boolean encryptFile(String fileInPath, String fileOutPath, String symmetricSecret) throws Exception {
		// encryptZip takes the output path before the input path, the reverse of decryptZip below.
		return DesUtil.encryptZip(symmetricSecret, fileOutPath, fileInPath);
	}

	@Override
	public boolean decryptFile(String fileInPath, String fileOutPath, String strSymKey) throws Exception {
		return DesUtil.decryptZip(strSymKey, fileInPath, fileOutPath);
	}

	@Override
	public String getSignAbstract(String fileInPath) throws Exception {
		// The whole file is read into memory and hashed with SHA-1, giving 40 lowercase hex
		// characters; no device call is made.
		return DigestUtils.sha1Hex(FileUtil.filetoByteArray(fileInPath));
	}

	@Override
	public String getDataSignResult(String fileSourceData) throws Exception {
		return call("label=SOF_SignAfterLogin&AuthType=P1&Src=" + enc(fileSourceData), "获取签名结果失败").getString("authdata");
	}

	@Override
	public String getPkCS1SignResult(byte[] fileSourceData) throws Exception {
		// Raw bytes are Base64-encoded first, then URL-encoded because Base64 can contain "+", "/"
		// and "=".
		return call("label=SOF_SignData&InData=" + enc(Base64.getEncoder().encodeToString(fileSourceData)), "获取签名结果失败")
				.getString("authdata");
	}

	@Override
	public String getSealImageBase64() throws Exception {
		return call("label=SOF_GetSealPic", "获取签章图片失败").getString("sealdata");
	}

	/**
	 * 证书有效期截止时间，格式yyyyMMddHHmmss
	 */
	@Override
	public String getCaDeadline() throws Exception {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(certificate().getNotAfter());
	}

	@Override
	public void releaseSession() throws Exception {
		// The response is not checked, so a failed logout passes silently.
		post("label=SOF_Logout");
	}
}
