package cn.com.garsator.ca.service;

/**
 * CA证书服务接口，每种CA类型一个实现
 */
public interface ICAService {

	/** CA类型，与CAUtil中的常量一致 */
	String getCaType();

	/** 获取签名证书 */
	void getSignCert() throws Exception;

	/** 签名证书（Base64编码） */
	String getSignCertInfo() throws Exception;

	/** 证书持有者名称 */
	String getSignCertIssuedName() throws Exception;

	/** 证书主题 */
	String getSignCertDN() throws Exception;

	/** 生成对称密钥 */
	String generateSymKey() throws Exception;

	/** 加密口令 */
	String generateEncryptKey(String key) throws Exception;

	/** 解密口令 */
	String getDecryptStr(String strSymKey) throws Exception;

	/** 用证书加密对称密钥 */
	String encryptSymmetricSecret(String passwordKey) throws Exception;

	/** 用证书解密对称密钥 */
	String decryptSymmetricSecret(String strSymKey) throws Exception;

	/** 对称加密文件 */
	boolean encryptFile(String fileInPath, String fileOutPath, String symmetricSecret) throws Exception;

	/** 对称解密文件 */
	boolean decryptFile(String fileInPath, String fileOutPath, String strSymKey) throws Exception;

	/** 文件摘要签名 */
	String getSignAbstract(String fileInPath) throws Exception;

	/** 数据签名 */
	String getDataSignResult(String fileSourceData) throws Exception;

	/** PKCS1签名 */
	String getPkCS1SignResult(byte[] fileSourceData) throws Exception;

	/** 印章图片（Base64） */
	String getSealImageBase64() throws Exception;

	/** 证书有效期 */
	String getCaDeadline() throws Exception;

	/** 释放会话 */
	void releaseSession() throws Exception;
}
