package cn.com.garsator.ca.service.impl.caServiceImpl;

import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.utils.DesUtil;
import cn.com.garsator.utils.LogUtil;

import java.util.Base64;

/**
 * Used when no device is present. The certificate, signing and key-wrapping methods return null,
 * while key padding, file encryption and base64 decoding still do real work.
 */
public class NoCAService implements ICAService{

	/**
	 * 获取CA类型
	 * @return
	 * @throws Exception
	 */
	@Override
	public String getCaType() {
		return "NOCA";
	}

	/**
	 * 获取签名证书
	 * @throws Exception
	 */
	@Override
	public void getSignCert() throws Exception {

	}

	/**
	 * 获取签名证书的base64
	 * @return
	 * @throws Exception
	 */
	@Override
	public String getSignCertInfo() throws Exception {
		return null;
	}

	/**
	 * 获取签名证书中的公司名称
	 * @return
	 * @throws Exception
	 */
	@Override
	public String getSignCertIssuedName() throws Exception {
		return null;
	}

	/**
	 * 获取签名证书中的DN
	 * @return
	 * @throws Exception
	 */
	@Override
	public String getSignCertDN() throws Exception {
		return null;
	}

	/**
	 * 生成对称密钥密文
	 * @return
	 * @throws Exception
	 */
	@Override
	public String generateSymKey() throws Exception {
		return null;
	}

	/**
	 * 生成对称密钥
	 * @param key
	 * @return
	 * @throws Exception
	 */
	@Override
	public String generateEncryptKey(String key) throws Exception {
		// Same 24-character padding as in NETCAService, but with "0" as the marker after the first
		// copy. For example, "abcde" gives "ABCDE0ABCDEABCDEABCDEABC". An empty key divides by
		// zero. Unlike NETCAService, keys of 24 or more are returned with their case unchanged.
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
						returnValue.append(key).append("0");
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
						returnValue.append(key).append("0");
					}else {
						returnValue.append(key);
					}
				}
				returnValue.append(key.substring(0, 24 % keyLength));
				return returnValue.toString().toUpperCase().substring(0, returnValue.length() - 1);
			}
		} else {
			/**
			 * 密码长度不小于24直接返回
			 */
			return key;
		}
	}

	/**
	 * 获取对称密钥明文
	 *
	 * @param strSymKey 对称密钥加密串
	 * @return 密钥明文
	 * @throws Exception
	 */
	@Override
	public String getDecryptStr(String strSymKey) throws Exception {
		byte[] b = null;

		String result = null;
		// Null input returns null. A decode failure is logged and also returns null, so callers
		// never get an exception from here.
		if (strSymKey != null) {

			// The MIME decoder skips line breaks and other characters outside the base64 alphabet.
			Base64.Decoder decoder = Base64.getMimeDecoder();

			try {
				// base64编码的字符串进行解码
				b = decoder.decode(strSymKey);
				result = new String(b, "utf-8");
			} catch (Exception e) {
				LogUtil.error("getDecryptStr error", e);
			}
		}
		return result;
	}

	/**
	 * 非对称密钥加密对称密钥
	 * @param passwordKey
	 * @return
	 * @throws Exception
	 */
	@Override
	public String encryptSymmetricSecret(String passwordKey) throws Exception {
		return null;
	}

	/**
	 * 解密对称密钥密文
	 * @param strSymKey
	 * @return
	 * @throws Exception
	 */
	@Override
	public String decryptSymmetricSecret(String strSymKey) throws Exception {
		return null;
	}

	/**
	 * 文件的加密
	 * @param fileInPath 加密前文件
	 * @param fileOutPath 加密后文件
	 * @param SymmetricSecret 对称密钥
	 * @return
	 * @throws Exception
	 */
	@Override
	public boolean encryptFile(String fileInPath, String fileOutPath, String SymmetricSecret) throws Exception {
		// The output path comes before the input path here, the reverse of decryptZip below.
		return DesUtil.encryptZip(SymmetricSecret,fileOutPath,fileInPath);
	}

	/**
	 * 文件的解密
	 * @param fileInPath 解密前文件
	 * @param fileOutPath 解密后文件
	 * @param strSymKey 对称密钥
	 * @return
	 * @throws Exception
	 */
	@Override
	public boolean decryptFile(String fileInPath, String fileOutPath, String strSymKey) throws Exception {
		return DesUtil.decryptZip(strSymKey,fileInPath,fileOutPath);
	}

	/**
	 * 获取文件内容的摘要
	 * @param fileInPath
	 * @return
	 * @throws Exception
	 */
	@Override
	public String getSignAbstract(String fileInPath) throws Exception {
		return null;
	}

	/**
	 * 获取数据签名的结果
	 * @param fileSourceData
	 * @return
	 * @throws Exception
	 */
	@Override
	public String getDataSignResult(String fileSourceData) throws Exception {
		return null;
	}

	@Override
	public String getPkCS1SignResult(byte[] fileSourceData) throws Exception {
		return null;
	}

	/**
	 * 获取印章图片的Base64
	 * @return
	 * @throws Exception
	 */
	@Override
	public String getSealImageBase64() throws Exception {
		return null;
	}

	/**
	 * 获取CA有效期
	 * @return
	 * @throws Exception
	 */
	@Override
	public String getCaDeadline() throws Exception {
		return null;
	}

	/**
	 * 释放资源
	 */
	@Override
	public void releaseSession() throws Exception {

	}
}
