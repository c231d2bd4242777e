/*
 * Runs the native toolkit end to end through fastjson requests. Each helper builds a request with
 * a numeric type, sends it with ALDEREL_Client_SDK, and reads code and data from the reply. The
 * constructor runs a self-check that signs "123" and verifies the signature with the certificate.
 * main then fetches the certificate and one detail item, does an envelope encrypt/decrypt round
 * trip, signs data two ways, and fetches the seal picture. sealImageBase64 caches the picture
 * after its first fetch.
 */
package test;

import com.alibaba.fastjson.JSONObject;
import com.alderel.safeengine.javasafeengine;
import com.alderel.scsk.secKitAPIs;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;

public class SecKitAPIsTest {
	private static javasafeengine mySE = null;
	secKitAPIs secKitAPIs = null;
	/**
	 * PIN sent as "pin" in the signing and decryption requests; assigned in the constructor.
	 */
	private static String shcaPwd = "";
	private String cert = null;
	private String sealImageBase64 = null;
	
	public SecKitAPIsTest() {
		secKitAPIs = new secKitAPIs();
		mySE = javasafeengine.getInstance();
		shcaPwd = "12345678";//客户输入的密码
		try {
			// The device is queried during construction; any exception is printed and construction
			// still completes.
			String oRetHex = testCaInit();
			System.out.println("testCaInit result:" + oRetHex);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	public String getCert(int usage, int asymid) {
		// Returned unchanged when the reply code is nonzero, so failure shows up as an empty
		// string rather than null.
		String sCertB64 = "";
		JSONObject reqJson = new JSONObject();
		reqJson.put("type", 200);
		reqJson.put("usage", usage);
		reqJson.put("asymid", asymid);
		String sRes = secKitAPIs.ALDEREL_Client_SDK(reqJson.toString());
		JSONObject jsonRes = JSONObject.parseObject(sRes);
		int resCode = jsonRes.getIntValue(secKitAPIs.K_SCSK_JSON_KEY_RET);
		if (0 == resCode) {
			sCertB64 = jsonRes.getString(secKitAPIs.K_SCSK_JSON_KEY_STR);
		}
		return sCertB64;
	}
	
	/**
	 * 获取签名证书信息
	 * @return
	 * @throws Exception
	 */
	public String getSignCertInfo() throws Exception {
		if (this.cert != null) {
			return this.cert;
		}else {
			// Nothing in this class assigns cert, so this branch queries the device on every call.
			return getCert(2, 1);
		}
	}
	
	/**
	 * 获取证书主体通用名称
	 * @return
	 * @throws Exception
	 */
	public String getSignCertIssuedName() throws Exception {
		String certB64 = getCert(2, 1);//根据自己的情况，决定需要使用哪种证书，用于加密或签名
		// The base64 certificate is decoded to bytes, and the engine is asked for detail item 17;
		// a null result is reported as a failure.
		String certCN = javasafeengine.getDetailFromCert(17, javasafeengine.b64tohex(certB64));
		if(certCN!=null) {
			System.out.println("info:" + certCN);
		}else{
			System.err.println("get certCN failture.");
		}
		return certCN;
	}
	
	
	/**
	 * 密码信封加密
	 * @return
	 * @throws Exception
	 */

	public String encryptSymmetricSecret(String passwordKey) throws Exception {
		String gCert = null;
		if (this.cert != null) {
			gCert = this.cert;
		} else {
			gCert = getSignCertInfo();
		}
		//对密码进行RSA密钥信封编码
		byte[] bEnc = mySE.encodeRSAEnveloperByALDERELStandard(passwordKey.getBytes(), javasafeengine.b64tohex(gCert));
		if (bEnc == null || bEnc.length == 0) {
			System.err.println("密码信封加密失败.bEnc:" + Arrays.toString(bEnc));
			throw new Exception("密码信封加密失败");
		}
		//使用Base64编码数字信封
		return Base64.getEncoder().encodeToString(bEnc);
	}

	/**
	 * 解密密码信封
	 * @param strSymKey
	 * @return
	 * @throws Exception
	 */
	public String decryptSymmetricSecret(String strSymKey) throws Exception {
		JSONObject reqJson = new JSONObject();
		reqJson.put("type", 314);
		reqJson.put("usage", 2);
		reqJson.put("asymid", 1);
		reqJson.put("pin", shcaPwd);// 用户验证密码
		// The base64 envelope produced by encryptSymmetricSecret is passed in as raw.
		reqJson.put("raw", strSymKey);
		reqJson.put("algID", 6);// 对称算法ID
		String sRes = secKitAPIs.ALDEREL_Client_SDK(reqJson.toString());
		JSONObject jsonRes = JSONObject.parseObject(sRes);
		int resCode = jsonRes.getIntValue(secKitAPIs.K_SCSK_JSON_KEY_RET);//"code"
		String decryptStr = null;
		if (0 == resCode) {
			String sDecB64 = jsonRes.getString(secKitAPIs.K_SCSK_JSON_KEY_STR);//"data"
			// Decrypted payload is base64 text; it is decoded to bytes and turned into a String
			// with the platform default charset.
			decryptStr = new String(javasafeengine.b64tohex(sDecB64));
		}else{
			System.out.println("decode enveloper error.Code:" + resCode);
		}
		// null when the device reported a nonzero code.
		return decryptStr;
	}
	
	/***
	 * 对数据进行签名
	 * @param fileSourceData
	 * @return
	 * @throws Exception
	 */
	public String getDataSignResult(String fileSourceData) throws Exception {
		JSONObject reqJson = new JSONObject();
		reqJson.put("type", 300);
		reqJson.put("usage", 2);
		reqJson.put("asymid", 1);
		reqJson.put("pin", shcaPwd);// 用户验证密码
		// The text is sent as raw exactly as given, without further encoding.
		reqJson.put("raw", fileSourceData);
		reqJson.put("signMethodID", 65538);// 签名的算法ID
		String sRes = secKitAPIs.ALDEREL_Client_SDK(reqJson.toString());
		JSONObject jsonRes = JSONObject.parseObject(sRes);
		int resCode = jsonRes.getIntValue(secKitAPIs.K_SCSK_JSON_KEY_RET);
		String sSignDataB64 = null;
		if (0 == resCode) {
			sSignDataB64 = jsonRes.getString(secKitAPIs.K_SCSK_JSON_KEY_STR);
		}else{
			System.out.println("get signature error.Code:" + resCode);
		}
		return sSignDataB64;
	}
	
	/**
	 * 	对原文数据进行PKCS1 填充并签名
	 * @param fileSourceData
	 * @return
	 * @throws Exception
	 */
	public String getPkCS1SignResult(byte[] fileSourceData) throws Exception {
		// Bytes are base64-encoded before sending; otherwise the request matches getDataSignResult
		// apart from the added wrapperType.
		String fileSourceDataBase64 = Base64.getEncoder().encodeToString(fileSourceData);
		
		JSONObject reqJson = new JSONObject();
		reqJson.put("type", 300);
		reqJson.put("usage", 2);
		reqJson.put("asymid", 1);
		reqJson.put("pin", shcaPwd);// 用户验证密码
		reqJson.put("raw", fileSourceDataBase64);
		reqJson.put("wrapperType", 1);// 签名算法填充类型
		reqJson.put("signMethodID", 65538);// 签名的算法ID
		String sRes = secKitAPIs.ALDEREL_Client_SDK(reqJson.toString());
		JSONObject jsonRes = JSONObject.parseObject(sRes);
		int resCode = jsonRes.getIntValue(secKitAPIs.K_SCSK_JSON_KEY_RET);
		String sSignDataB64 = null;
		if (0 == resCode) {
			sSignDataB64 = jsonRes.getString(secKitAPIs.K_SCSK_JSON_KEY_STR);
		}else{
			System.out.println("get signature error.Code:" + resCode);
		}
		return sSignDataB64;
	}
	

	/**
	 * 获取印章图片
	 * @return sealImageBase64
	 */
	public String getSealImageBase64() throws Exception{
		if(this.sealImageBase64!=null) {
			return this.sealImageBase64;
		}
		// If getSealPicture throws, the cache stays null and the next call tries again.
		this.sealImageBase64 = secKitAPIs.getSealPicture(1);
		return this.sealImageBase64;
	}

	/**
	 * 获取证书信息，对产生签名数据进行验签
	 * @return
	 * @throws Exception
	 */
	private String testCaInit() throws Exception {
		// Stays -1 when signing fails, and Integer.toHexString(-1) gives "ffffffff"; a
		// verification result of 0 gives "0".
		int retCode = -1;
		String cert = getCert(2, 1);
		if(cert!=null){
			String fileSourceData = "123";
			String sSignDataB64 = getDataSignResult(fileSourceData);
			if(sSignDataB64!=null){
				byte[] bCert = javasafeengine.b64tohex(cert);
				byte[] bSign = javasafeengine.b64tohex(sSignDataB64);
				// Verifies the returned signature over the bytes of "123" with the certificate,
				// using SHA1WithRSA.
				retCode = javasafeengine.verifySignWithCert(bCert, fileSourceData.getBytes(), bSign, "SHA1WithRSA");
			}
		}
		return Integer.toHexString(retCode);
	}
	
	
	/** 
	 * @param itemNo 证书项编号
	 * @return
	 * @throws Exception 
	 */
	public String getCertDetail(int itemNo) throws Exception {
		// The certificate text and the item number are sent together; the item's value comes back
		// in data, or null on a nonzero code.
		String cert = getSignCertInfo();
		JSONObject reqJson = new JSONObject();
		reqJson.put("type", 206);
		reqJson.put("cert", cert);
		reqJson.put("itemNo", itemNo);
		String sRes = secKitAPIs.ALDEREL_Client_SDK(reqJson.toString());
		JSONObject jsonRes = JSONObject.parseObject(sRes);
		int resCode = jsonRes.getIntValue(secKitAPIs.K_SCSK_JSON_KEY_RET);
		if (0 == resCode) {
			System.out.println(String.format("get cert detail result is[%s]",jsonRes.getString(secKitAPIs.K_SCSK_JSON_KEY_STR)));
			return jsonRes.getString(secKitAPIs.K_SCSK_JSON_KEY_STR);
		}else {
			System.err.println("testParseCertItemNo error.Code:" + resCode);
		}
		return null;
	}
	
	public static void main(String[] args) throws IOException {

		// Construction has already contacted the device through testCaInit.
		SecKitAPIsTest secKitAPIsTest = new SecKitAPIsTest();
		try {
			String cert = secKitAPIsTest.getSignCertInfo();
			System.out.println("证书："+cert);
			
			//依据证书和选项值获取信息
			String certDetail = secKitAPIsTest.getCertDetail(0x42);
			System.out.println("证书策略："+certDetail);
			
			/* 获取证书信息 */
			String o = "";
			o = secKitAPIsTest.getSignCertInfo();
			
			/* 获取证书持有人CN部分 */
			o = secKitAPIsTest.getSignCertIssuedName();
			if (o == null) {
				System.out.println("sSignCert is null.");
			} else {
				System.out.println("sSignCert=" + o);
			}

			/* 密码加密 */

			String enc = secKitAPIsTest.encryptSymmetricSecret("123");
			System.out.println(enc);

			/* 密码解密 */
			String dec = secKitAPIsTest.decryptSymmetricSecret(enc);
			System.out.println("dec=" + dec);

			/* 数据签名 */
			// 第一步，设置Base64要签名的数据
			o = secKitAPIsTest.getDataSignResult("kMD7iAhc8xmob1HxcREzBiCNzgA=");
			if (o == null) {
				System.out.println("getDataSignResult is null.");
			} else {
				System.out.println("getDataSignResult=" + o);
			}

			// PKCS签名
			o = secKitAPIsTest.getPkCS1SignResult("kMD7iAhc8xmob1HxcREzBiCNzgA=".getBytes());
			if (o == null) {
				System.out.println("getPkCS1SignResult is null.");
			} else {
				System.out.println("getPkCS1SignResult=" + o);
			}

			o = secKitAPIsTest.getSealImageBase64();
			if (o == null) {
				System.out.println("getSealImageBase64 is null.");
			} else {
				System.out.println("getSealImageBase64=" + o);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
