/*
 * Implements the CA service contract on top of a USB key reached through NetcaPKI. The constructor
 * keeps the key password and, only when a CA is required, checks that password and that the
 * certificate fetched with argument 2 carries an extension whose first "@@"-separated part equals
 * the configured netCaProject property. Signature queries, signing and private-key decryption use
 * that certificate or the stored password, while encryptSymmetricSecret encrypts with the
 * certificate fetched with argument 1. File encryption is delegated to DesUtil, and plain-string
 * decoding is delegated to CFCAService.
 */
package cn.com.garsator.ca.service.impl.caServiceImpl;

import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.DesUtil;
import cn.com.garsator.utils.FileUtil;
import cn.com.garsator.utils.ResourceFileUtil;
import cn.com.wzt.kpi.NetcaPKI;

import java.util.Base64;

import net.netca.pki.Certificate;
import net.netca.pki.PkiException;

import org.apache.commons.lang3.StringUtils;

public class NETCAService implements ICAService {

	/**
	 * Kept even when isNeedCa is false, so signing and decryption later use a password the
	 * constructor never checked.
	 */
	private String caPassword;

	/**
	 * 初始化操作
	 *
	 * @throws Exception
	 */
	public NETCAService(boolean isNeedCa, String caPassword) throws Exception {
		this.caPassword = caPassword;

		// Skips every key check, but later methods still go to the key.
		if (!isNeedCa) {
			return;
		}

		try {
			if (!NetcaPKI.verifyUserPwd(caPassword)) {
				throw new ClientException("CA密码错误");
			}
			String propertyValue = null;
			Certificate x509Certificate = NetcaPKI.getX509Certificate(2);
			String extensionValue = NetcaPKI.getExtensionValue(x509Certificate, "1.3.6.1.4.1.18760.41.1");
			if (!StringUtils.isNotBlank(extensionValue)) {
				throw new ClientException("非该项目办理的Ukey证书");
			}

			propertyValue = ResourceFileUtil.getPropertyValue("netCaProject");
			// Only the part before the first "@@" is compared; for example, "P1@@abc" is compared
			// as "P1".
			if (!propertyValue.equals(extensionValue.split("@@")[0])) {
				throw new ClientException("非该项目办理的Ukey证书");
			}
		} catch (ClientException e){
			throw new ClientException(e.getMessage());
		}catch (Throwable e) {
			throw new ClientException("请确保网证通CA是否插入或检查驱动是否安装");
		}
	}

	/**
	 * 获取CA类型
	 *
	 * @return
	 * @throws Exception
	 */
	@Override
	public String getCaType() {
		return "NETCA";
	}

	/**
	 * 获取签名证书
	 *
	 * @throws Exception
	 */
	@Override
	public void getSignCert() throws Exception {

	}

	/**
	 * 获取签名证书的base64
	 *
	 * @return
	 * @throws Exception
	 */
	@Override
	public String getSignCertInfo() throws Exception {
		// Removes line breaks, hyphens and the BEGIN/END labels from the PEM text, leaving only
		// the Base64 body on one line.
		return NetcaPKI.getX509Certificate(2).pemEncode().replace("\r\n", "").replace("-", "").replace("BEGIN CERTIFICATE", "").replace("END CERTIFICATE", "");
	}

	/**
	 * 获取签名证书中的公司名称
	 *
	 * @return
	 * @throws Exception
	 */
	@Override
	public String getSignCertIssuedName() throws Exception {
		return NetcaPKI.getX509Certificate(2).getSubjectO();
	}

	/**
	 * 获取签名证书中的DN
	 *
	 * @return
	 * @throws Exception
	 */
	@Override
	public String getSignCertDN() throws Exception {
		Certificate certificate = NetcaPKI.getX509Certificate(2);
		// Returns the subject organization, "@" and the serial number, not the full subject DN.
		return certificate.getSubjectO() + "@" + certificate.getSerialNumber();
	}

	/**
	 * 生成对称密钥密文
	 *
	 * @return
	 * @throws Exception
	 */
	@Override
	public String generateSymKey() throws PkiException {
		return NetcaPKI.getSecureKey();
	}

	/**
	 * 获取对称密钥
	 *
	 * @param key
	 * @return
	 */
	@Override
	public String generateEncryptKey(String key) throws Exception {
		// Shorter keys are repeated to 25 characters, with "%" after the first copy, then
		// uppercased and cut to 24. For "abcde", "abcde%" plus three more copies is 21 characters,
		// plus "abcd" is 25, and the result is "ABCDE%ABCDEABCDEABCDEABC". An empty key throws
		// ArithmeticException at 24 % 0.
		if (key.length() < 24) {
			/**
			 * 密码长度不够24的，补齐满足24位
			 */
			int keyLength = key.length();
			if(24 % keyLength == 0){
				StringBuilder returnValue = new StringBuilder();
				int countList = 24 / keyLength;
				for (int i = 0; i < countList; i++) {
					if(i == 0){
						returnValue.append(key).append("%");
					}else {
						returnValue.append(key);
					}
				}
				return returnValue.toString().toUpperCase().substring(0, returnValue.length() - 1);
			}else{
				StringBuilder returnValue = new StringBuilder();
				int countList = 24 / keyLength;
				for (int i = 0; i < countList; i++) {
					if(i == 0){
						returnValue.append(key).append("%");
					}else {
						returnValue.append(key);
					}
				}
				returnValue.append(key.substring(0, 24 % keyLength));
				return returnValue.toString().toUpperCase().substring(0, returnValue.length() - 1);
			}
		} else {
			/**
			 * 密码长度不小于24的转大写后返回
			 */
			return key.toUpperCase();
		}
	}

	@Override
	public String getDecryptStr(String symmetricSecret) throws Exception {
		// Builds a new CFCAService on each call.
		CFCAService cfcaService = new CFCAService();
		return cfcaService.getDecryptStr(symmetricSecret);
	}

	/**
	 * 非对称密钥加密对称密钥
	 *
	 * @param passwordKey
	 * @return
	 * @throws Exception
	 */
	@Override
	public String encryptSymmetricSecret(String passwordKey) throws Exception {
		// Uses the certificate fetched with argument 1, not the signing certificate used
		// elsewhere.
		return NetcaPKI.encryptPubKey(passwordKey, NetcaPKI.getX509Certificate(1));
	}

	/**
	 * 解密对称密钥密文
	 *
	 * @param strSymKey
	 * @return
	 * @throws Exception
	 */
	@Override
	public String decryptSymmetricSecret(String strSymKey) throws Exception {
		return NetcaPKI.decryptPriKey(strSymKey, caPassword);
	}

	/**
	 * 文件的加密
	 *
	 * @param fileInPath     加密前文件
	 * @param fileOutPath    加密后文件
	 * @param SymmetricSecret 对称密钥
	 * @return
	 * @throws Exception
	 */
	@Override
	public boolean encryptFile(String fileInPath, String fileOutPath, String SymmetricSecret) throws Exception {
		// DesUtil.encryptZip takes the output path before the input path, while decryptZip takes
		// input then output.
		return DesUtil.encryptZip(SymmetricSecret, fileOutPath, fileInPath);
	}

	/**
	 * 文件的解密
	 *
	 * @param fileInPath  解密前文件
	 * @param fileOutPath 解密后文件
	 * @param strSymKey   对称密钥
	 * @return
	 * @throws Exception
	 */
	@Override
	public boolean decryptFile(String fileInPath, String fileOutPath, String strSymKey) throws Exception {
		return DesUtil.decryptZip(strSymKey, fileInPath, fileOutPath);
	}

	/**
	 * 获取文件内容的摘要
	 *
	 * @param fileInPath
	 * @return
	 * @throws Exception
	 */
	@Override
	public String getSignAbstract(String fileInPath) throws Exception {
		// The hex digest bytes are turned into a String with the platform default charset.
		return new String(NetcaPKI.hashDataHex(FileUtil.filetoByteArray(fileInPath)));
	}

	/**
	 * 获取数据签名的结果
	 *
	 * @param fileSourceData
	 * @return
	 * @throws Exception
	 */
	@Override
	public String getDataSignResult(String fileSourceData) throws Exception {
		// The string is first converted with convertByte, whereas getPkCS1SignResult signs the
		// given bytes unchanged.
		return NetcaPKI.signData(NetcaPKI.convertByte(fileSourceData), caPassword);
	}

	@Override
	public String getPkCS1SignResult(byte[] fileSourceData) throws Exception {
		return NetcaPKI.signData(fileSourceData, caPassword);
	}

	/**
	 * 获取印章图片的Base64
	 *
	 * @return
	 * @throws Exception
	 */
	@Override
	public String getSealImageBase64() throws Exception {
		return new String(Base64.getEncoder().encode(NetcaPKI.getSignPicture()));
	}

	/**
	 * 获取CA有效期，当前返回null
	 * @return
	 * @throws Exception
	 */
	@Override
	public String getCaDeadline() throws Exception {
		// Always returns null.
		return null;
	}

	/**
	 * 释放资源
	 */
	@Override
	public void releaseSession() {

	}
}
