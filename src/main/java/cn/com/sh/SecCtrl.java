/*
 * Wraps a local security service as static methods. Each public method builds a JSON request of
 * the form {"F": function number, "P": {params}}, sends it through call, and turns the JSON reply
 * into a result. Free-text string params are URL-encoded as UTF-8, and text that comes back in "V"
 * is URL-decoded, with getVersion the one exception. call opens a new SecCtrlClient to the fixed
 * url for every request and closes it afterwards, so requests share no connection and can come in
 * any order. Replies follow three patterns: throw unless "R" is "T", return 0 or 1 from "R", or
 * return the decoded "V" and throw when it is empty.
 */
package cn.com.sh;

import cn.com.sh.ctrl.exception.SecCtrlException;
import cn.com.sh.ctrl.socket.SecCtrlClient;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import net.sf.json.JSONObject;

public class SecCtrl {

	/**
	 * The values repeat across groups; for example 0x03 is both ALGID_SM2 and ALGID_3DES_ECB. An
	 * alg int therefore only has meaning alongside the request it is sent with, and each method
	 * forwards it as a bare number with no check.
	 */
	public final static int ALGID_AUTO = 0x00;
	public final static int ALGID_RSA1024 = 0x01;
	public final static int ALGID_RSA2048 = 0x02;
	public final static int ALGID_SM2 = 0x03;
	public final static int ALGID_HASH_SHA1 = 0x01;
	public final static int ALGID_HASH_SHA256 = 0x02;
	public final static int ALGID_HASH_SHA512 = 0x03;
	public final static int ALGID_HASH_MD5 = 0x04;
	public final static int ALGID_HASH_MD4 = 0x05;
	public final static int ALGID_HASH_SM3 = 0x06;
	public final static int ALGID_3DES_ECB = 0x03;
	public final static int ALGID_3DES_CBC = 0x04;
	public final static int ALGID_AES_128_ECB = 0x05;
	public final static int ALGID_AES_128_CBC = 0x06;
	public final static int ALGID_AES_192_ECB = 0x07;
	public final static int ALGID_AES_192_CBC = 0x08;
	/**
	 * Plain ints with no validation here; a method that takes a type passes it into the request
	 * unchanged.
	 */
	public final static int ENCRYPT_TYPE = 0x01;
	public final static int SIGN_TYPE = 0x02;
	/**
	 * These are consecutive selectors from 1 to 23. Nothing in this class rejects a number outside
	 * that range; the service alone decides what an unknown type yields.
	 */
	public final static int X509_CERT_VERSION = 1;
	public final static int X509_CERT_SERIAL = 2;
	public final static int X509_CERT_SIGNALG = 3;
	public final static int X509_CERT_ISSUER_C = 4;
	public final static int X509_CERT_ISSUER_O = 5;
	public final static int X509_CERT_ISSUER_OU = 6;
	public final static int X509_CERT_ISSUER_S = 7;
	public final static int X509_CERT_ISSUER_CN = 8;
	public final static int X509_CERT_ISSUER_L = 9;
	public final static int X509_CERT_ISSUER_E = 10;
	public final static int X509_CERT_NOTBEFORE = 11;
	public final static int X509_CERT_NOTAFTER = 12;
	public final static int X509_CERT_SUBJECT_C = 13;
	public final static int X509_CERT_SUBJECT_O = 14;
	public final static int X509_CERT_SUBJECT_OU = 15;
	public final static int X509_CERT_SUBJECT_S = 16;
	public final static int X509_CERT_SUBJECT_CN = 17;
	public final static int X509_CERT_SUBJECT_L = 18;
	public final static int X509_CERT_SUBJECT_E = 19;
	public final static int X509_CERT_ISSUER_DN = 20;
	public final static int X509_CERT_SUBJECT_DN = 21;
	public final static int X509_CERT_DER_PUBKEY = 22;
	public final static int X509_CERT_EXT_CRLDISTRIBUTIONPO = 23;
	/**
	 * call reads this on every request, so every method talks to this one loopback endpoint. The
	 * field is not final, but nothing here reassigns it.
	 */
	private static String url = "ws://127.0.0.1:9002/";

	/**
	 * Function 1 carries no "P" object. A "T" reply returns "V" as is, and any other "R" throws.
	 * The JSON parsing runs outside call, so a reply that is not JSON, or that lacks the key,
	 * surfaces as a json-lib runtime exception rather than SecCtrlException.
	 */
	public static String getVersion() throws SecCtrlException {
		JSONObject requestObj = new JSONObject();
		requestObj.put("F", 1);
		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("result is null");
		}

		// Unlike every other method that reads "V", this one does not URL-decode the value before
		// returning it.
		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("R");
		if ("T".equals(r)) {
			return responseObj.getString("V");
		}
		throw new SecCtrlException("result is failed");
	}

	/**
	 * Function 2 sends Prov and Path URL-encoded and Alg as a number. For example, a path
	 * C:\Program Files goes out as C%3A%5CProgram+Files. A null prov or path makes URLEncoder
	 * throw NullPointerException before anything is sent. Any reply other than "T" throws, so
	 * returning normally means success.
	 */
	public static void setProv(String prov, int alg, String path) throws SecCtrlException {
		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("F", 2);
			JSONObject paramObj = new JSONObject();
			paramObj.put("Prov", URLEncoder.encode(prov, "UTF-8"));
			paramObj.put("Alg", alg);
			paramObj.put("Path", URLEncoder.encode(path, "UTF-8"));
			requestObj.put("P", paramObj);
		} catch (UnsupportedEncodingException e) {
			throw new SecCtrlException(e);
		}

		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("R");
		if (!"T".equals(r)) {
			throw new SecCtrlException("result is failed");
		}
	}

	/**
	 * Function 3 reports failure as a return value: 0 when "R" is "T" and 1 for any other "R".
	 * Only a null reply throws. Callers must therefore check the int, unlike with setProv.
	 */
	public static int setParam(String name, String data) throws SecCtrlException {
		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("F", 3);
			JSONObject paramObj = new JSONObject();
			paramObj.put("Name", URLEncoder.encode(name, "UTF-8"));
			paramObj.put("Data", URLEncoder.encode(data, "UTF-8"));
			requestObj.put("P", paramObj);
		} catch (UnsupportedEncodingException e) {
			throw new SecCtrlException(e);
		}

		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("R");
		if ("T".equals(r)) {
			return 0;
		}
		return 1;
	}

	/**
	 * Function 4 judges success only by "V": an empty string throws with the name in the message,
	 * and anything else is decoded. "R" is never read. UnsupportedEncodingException is declared
	 * because the decode runs outside the try block.
	 */
	public static String getParam(String name) throws SecCtrlException, UnsupportedEncodingException {
		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("F", 4);
			JSONObject paramObj = new JSONObject();
			paramObj.put("Name", URLEncoder.encode(name, "UTF-8"));
			requestObj.put("P", paramObj);
		} catch (UnsupportedEncodingException e) {
			throw new SecCtrlException(e);
		}

		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		// The variable named r holds "V" here, not "R".
		String r = responseObj.getString("V");
		if ("".equals(r)) {
			throw new SecCtrlException("getParam is failed, param is \uff1a" + name);
		}
		// URLDecoder reverses the service's encoding. For example, "a+b%2Bc" decodes to "a b+c",
		// because a literal plus must arrive as %2B to survive.
		return URLDecoder.decode(r, "UTF-8");
	}

	/**
	 * Function 6 sends no params and returns the decoded "V". An empty "V" is the only failure
	 * signal this method checks.
	 */
	public static String genKeyPair() throws SecCtrlException, UnsupportedEncodingException {
		JSONObject requestObj = new JSONObject();
		requestObj.put("F", 6);
		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("V");
		if ("".equals(r)) {
			throw new SecCtrlException("getGenKeyPair is failed");
		}
		return URLDecoder.decode(r, "UTF-8");
	}

	/**
	 * Function 7 sends the DN URL-encoded and Alg as a number, then returns the decoded "V".
	 */
	public static String makeP10(String dn, int alg) throws SecCtrlException, UnsupportedEncodingException {
		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("F", 7);
			JSONObject paramObj = new JSONObject();
			paramObj.put("DN", URLEncoder.encode(dn, "UTF-8"));
			paramObj.put("Alg", alg);
			requestObj.put("P", paramObj);
		} catch (UnsupportedEncodingException e) {
			throw new SecCtrlException(e);
		}

		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("makeP12 result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("V");
		if ("".equals(r)) {
			throw new SecCtrlException("makeP12 is failed");
		}
		return URLDecoder.decode(r, "UTF-8");
	}

	/**
	 * Function 8 URL-encodes all three strings, so a null in any of them throws
	 * NullPointerException before the request. It returns 0 when "R" is "T" and 1 otherwise.
	 */
	public static int saveCert(String signCert, String encCert, String encKey) throws SecCtrlException {
		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("F", 8);
			JSONObject paramObj = new JSONObject();
			paramObj.put("SignCert", URLEncoder.encode(signCert, "UTF-8"));
			paramObj.put("EncCert", URLEncoder.encode(encCert, "UTF-8"));
			paramObj.put("EncKey", URLEncoder.encode(encKey, "UTF-8"));
			requestObj.put("P", paramObj);
		} catch (UnsupportedEncodingException e) {
			throw new SecCtrlException(e);
		}

		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("saveCert result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("R");
		if ("T".equals(r)) {
			return 0;
		}
		return 1;
	}

	/**
	 * Function 9 returns 0 on "T" and throws on any other "R", so in practice it never returns
	 * anything but 0.
	 */
	public static int saveCertChain(String certChain) throws SecCtrlException {
		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("F", 9);
			JSONObject paramObj = new JSONObject();
			paramObj.put("CertChain", URLEncoder.encode(certChain, "UTF-8"));
			requestObj.put("P", paramObj);
		} catch (UnsupportedEncodingException e) {
			throw new SecCtrlException(e);
		}

		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("saveCertChain result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("R");
		if ("T".equals(r)) {
			return 0;
		}
		throw new SecCtrlException("saveCertChain is failed");
	}

	/**
	 * Function 10's only param is an int, so nothing needs encoding and there is no try block. An
	 * empty "V" throws.
	 */
	public static String getCert(int type) throws SecCtrlException, UnsupportedEncodingException {
		JSONObject requestObj = new JSONObject();
		requestObj.put("F", 10);
		JSONObject paramObj = new JSONObject();
		paramObj.put("Type", type);
		requestObj.put("P", paramObj);

		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("getCert result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("V");
		if ("".equals(r)) {
			throw new SecCtrlException("getCert is failed");
		}
		return URLDecoder.decode(r, "UTF-8");
	}

	/**
	 * Function 11 sends the certificate URL-encoded together with the Type selector, and returns
	 * the decoded "V".
	 */
	public static String getCertInfo(String bstrCert, int type) throws SecCtrlException, UnsupportedEncodingException {
		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("F", 11);
			JSONObject paramObj = new JSONObject();
			paramObj.put("Cert", URLEncoder.encode(bstrCert, "UTF-8"));
			paramObj.put("Type", type);
			requestObj.put("P", paramObj);
		} catch (UnsupportedEncodingException e) {
			throw new SecCtrlException(e);
		}

		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("getCertInfo result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("V");
		if ("".equals(r)) {
			throw new SecCtrlException("getCertInfo is failed");
		}
		return URLDecoder.decode(r, "UTF-8");
	}

	/**
	 * Function 12 URL-encodes Cert but puts OID into the JSON unencoded. Any escaping of the OID
	 * is left to the JSON serializer.
	 */
	public static String getCertInfoByOid(String cert, String oid) throws SecCtrlException, UnsupportedEncodingException {
		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("F", 12);
			JSONObject paramObj = new JSONObject();
			paramObj.put("Cert", URLEncoder.encode(cert, "UTF-8"));
			paramObj.put("OID", oid);
			requestObj.put("P", paramObj);
		} catch (UnsupportedEncodingException e) {
			throw new SecCtrlException(e);
		}

		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("getCertInfoByOid result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("V");
		if ("".equals(r)) {
			throw new SecCtrlException("getCertInfoByOid is failed");
		}
		return URLDecoder.decode(r, "UTF-8");
	}

	/**
	 * Function 13 sends Len as given, with no check for zero or negative values; the service
	 * decides, and an empty "V" throws. The result is whatever text the service puts in "V",
	 * decoded.
	 */
	public static String genRandom(int len) throws SecCtrlException, UnsupportedEncodingException {
		JSONObject requestObj = new JSONObject();
		requestObj.put("F", 13);
		JSONObject paramObj = new JSONObject();
		paramObj.put("Len", len);
		requestObj.put("P", paramObj);

		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("getRandom result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("V");
		if ("".equals(r)) {
			throw new SecCtrlException("getRandom is failed");
		}
		return URLDecoder.decode(r, "UTF-8");
	}

	/**
	 * Function 14 sends the data URL-encoded with the hash Alg, and returns the decoded "V".
	 */
	public static String hashData(String data, int alg) throws SecCtrlException, UnsupportedEncodingException {
		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("F", 14);
			JSONObject paramObj = new JSONObject();
			paramObj.put("Data", URLEncoder.encode(data, "UTF-8"));
			paramObj.put("Alg", alg);
			requestObj.put("P", paramObj);
		} catch (UnsupportedEncodingException e) {
			throw new SecCtrlException(e);
		}

		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("hashData result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("V");
		if ("".equals(r)) {
			throw new SecCtrlException("hashData is failed");
		}
		return URLDecoder.decode(r, "UTF-8");
	}

	/**
	 * Function 15 sends only the URL-encoded path string; this method reads no file content
	 * itself.
	 */
	public static String hashFile(String file, int alg) throws SecCtrlException, UnsupportedEncodingException {
		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("F", 15);
			JSONObject paramObj = new JSONObject();
			paramObj.put("File", URLEncoder.encode(file, "UTF-8"));
			paramObj.put("Alg", alg);
			requestObj.put("P", paramObj);
		} catch (UnsupportedEncodingException e) {
			throw new SecCtrlException(e);
		}

		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("hashFile result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("V");
		if ("".equals(r)) {
			throw new SecCtrlException("hashFile is failed");
		}
		return URLDecoder.decode(r, "UTF-8");
	}

	/**
	 * Function 16 sends the data and Alg, and returns the decoded "V". An empty reply throws.
	 */
	public static String signData(String data, int alg) throws SecCtrlException, UnsupportedEncodingException {
		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("F", 16);
			JSONObject paramObj = new JSONObject();
			paramObj.put("Data", URLEncoder.encode(data, "UTF-8"));
			paramObj.put("Alg", alg);
			requestObj.put("P", paramObj);
		} catch (UnsupportedEncodingException e) {
			throw new SecCtrlException(e);
		}

		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("signData result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("V");
		if ("".equals(r)) {
			throw new SecCtrlException("signData is failed");
		}
		return URLDecoder.decode(r, "UTF-8");
	}

	/**
	 * Function 17 encodes all three strings and sends Alg as a number. A return of 1 covers every
	 * "R" other than "T", so the caller cannot tell a rejected signature from any other failure
	 * the service reports.
	 */
	public static int verifySignData(String data, String signData, String cert, int alg) throws SecCtrlException {
		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("F", 17);
			JSONObject paramObj = new JSONObject();
			paramObj.put("Data", URLEncoder.encode(data, "UTF-8"));
			paramObj.put("SignData", URLEncoder.encode(signData, "UTF-8"));
			paramObj.put("Cert", URLEncoder.encode(cert, "UTF-8"));
			paramObj.put("Alg", alg);
			requestObj.put("P", paramObj);
		} catch (UnsupportedEncodingException e) {
			throw new SecCtrlException(e);
		}

		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("signData result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("R");
		if ("T".equals(r)) {
			return 0;
		}
		return 1;
	}

	/**
	 * Function 18 takes a single encoded value and returns 0 for "T" and 1 otherwise.
	 */
	public static int verifyP7SignData(String p7SignData) throws SecCtrlException {
		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("F", 18);
			JSONObject paramObj = new JSONObject();
			paramObj.put("P7SignData", URLEncoder.encode(p7SignData, "UTF-8"));
			requestObj.put("P", paramObj);
		} catch (UnsupportedEncodingException e) {
			throw new SecCtrlException(e);
		}

		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("verifyP7SignData result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("R");
		if ("T".equals(r)) {
			return 0;
		}
		return 1;
	}

	/**
	 * Function 19 sends the P12 data and the Pin, both URL-encoded, and returns 0 for "T" and 1
	 * otherwise.
	 */
	public static int importP12Cert(int type, String p12, String pin) throws SecCtrlException {
		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("F", 19);
			JSONObject paramObj = new JSONObject();
			paramObj.put("P12", URLEncoder.encode(p12, "UTF-8"));
			paramObj.put("Pin", URLEncoder.encode(pin, "UTF-8"));
			requestObj.put("P", paramObj);
		} catch (UnsupportedEncodingException e) {
			throw new SecCtrlException(e);
		}

		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("importP12Cert result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("R");
		if ("T".equals(r)) {
			return 0;
		}
		return 1;
	}

	/**
	 * Function 21 sends the data, the key and Alg. The key travels in the request text like any
	 * other param, and the method returns the decoded "V".
	 */
	public static String symmEncrypt(String data, String key, int alg) throws SecCtrlException, UnsupportedEncodingException {
		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("F", 21);
			JSONObject paramObj = new JSONObject();
			paramObj.put("Data", URLEncoder.encode(data, "UTF-8"));
			paramObj.put("Key", URLEncoder.encode(key, "UTF-8"));
			paramObj.put("Alg", alg);
			requestObj.put("P", paramObj);
		} catch (UnsupportedEncodingException e) {
			throw new SecCtrlException(e);
		}

		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("symmEncrypt result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("V");
		if ("".equals(r)) {
			throw new SecCtrlException("symmEncrypt is failed");
		}
		return URLDecoder.decode(r, "UTF-8");
	}

	/**
	 * Function 22 mirrors symmEncrypt with the same param names and the same empty-"V" failure
	 * rule.
	 */
	public static String symmDecrypt(String data, String key, int alg) throws SecCtrlException, UnsupportedEncodingException {
		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("F", 22);
			JSONObject paramObj = new JSONObject();
			paramObj.put("Data", URLEncoder.encode(data, "UTF-8"));
			paramObj.put("Key", URLEncoder.encode(key, "UTF-8"));
			paramObj.put("Alg", alg);
			requestObj.put("P", paramObj);
		} catch (UnsupportedEncodingException e) {
			throw new SecCtrlException(e);
		}

		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("symmDecrypt result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("V");
		if ("".equals(r)) {
			throw new SecCtrlException("symmDecrypt is failed");
		}
		return URLDecoder.decode(r, "UTF-8");
	}

	/**
	 * Function 29 sends two encoded paths and a key, then reports through "R": 0 for "T" and 1
	 * otherwise. No file data passes through this method.
	 */
	public static int symmEncryptFile(String infile, String outfile, String key, int alg) throws SecCtrlException, UnsupportedEncodingException {
		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("F", 29);
			JSONObject paramObj = new JSONObject();
			paramObj.put("InFile", URLEncoder.encode(infile, "UTF-8"));
			paramObj.put("OutFile", URLEncoder.encode(outfile, "UTF-8"));
			paramObj.put("Key", URLEncoder.encode(key, "UTF-8"));
			paramObj.put("Alg", alg);
			requestObj.put("P", paramObj);
		} catch (UnsupportedEncodingException e) {
			throw new SecCtrlException(e);
		}

		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("symmEncrypt result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("R");
		if ("T".equals(r)) {
			return 0;
		}
		return 1;
	}

	/**
	 * Function 30 has the same shape as symmEncryptFile, including the 0-or-1 result from "R".
	 */
	public static int symmDecryptFile(String infile, String outfile, String key, int alg) throws SecCtrlException, UnsupportedEncodingException {
		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("F", 30);
			JSONObject paramObj = new JSONObject();
			paramObj.put("InFile", URLEncoder.encode(infile, "UTF-8"));
			paramObj.put("OutFile", URLEncoder.encode(outfile, "UTF-8"));
			paramObj.put("Key", URLEncoder.encode(key, "UTF-8"));
			paramObj.put("Alg", alg);
			requestObj.put("P", paramObj);
		} catch (UnsupportedEncodingException e) {
			throw new SecCtrlException(e);
		}

		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("symmEncrypt result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("R");
		if ("T".equals(r)) {
			return 0;
		}
		return 1;
	}

	/**
	 * Function 23 sends the data and the certificate, both encoded, and returns the decoded "V".
	 */
	public static String makeEnvelope(String data, String cert) throws SecCtrlException, UnsupportedEncodingException {
		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("F", 23);
			JSONObject paramObj = new JSONObject();
			paramObj.put("Data", URLEncoder.encode(data, "UTF-8"));
			paramObj.put("Cert", URLEncoder.encode(cert, "UTF-8"));
			requestObj.put("P", paramObj);
		} catch (UnsupportedEncodingException e) {
			throw new SecCtrlException(e);
		}

		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("makeEnvelope result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("V");
		if ("".equals(r)) {
			throw new SecCtrlException("makeEnvelope is failed");
		}
		return URLDecoder.decode(r, "UTF-8");
	}

	/**
	 * Function 24 sends the envelope string, encoded, and returns the decoded "V". An empty "V"
	 * throws.
	 */
	public static String openEnvelope(String envelope) throws SecCtrlException, UnsupportedEncodingException {
		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("F", 24);
			JSONObject paramObj = new JSONObject();
			paramObj.put("Envelope", URLEncoder.encode(envelope, "UTF-8"));
			requestObj.put("P", paramObj);
		} catch (UnsupportedEncodingException e) {
			throw new SecCtrlException(e);
		}

		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("openEnvelope result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("V");
		if ("".equals(r)) {
			throw new SecCtrlException("openEnvelope is failed");
		}
		return URLDecoder.decode(r, "UTF-8");
	}

	/**
	 * Function 25 puts Pin into the JSON without URL-encoding, unlike importP12Cert, which encodes
	 * its Pin. It returns 0 for "T" and 1 otherwise.
	 */
	public static int verifyPin(String pin) throws SecCtrlException, UnsupportedEncodingException {
		JSONObject requestObj = new JSONObject();
		requestObj.put("F", 25);
		JSONObject paramObj = new JSONObject();
		paramObj.put("Pin", pin);
		requestObj.put("P", paramObj);

		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("verifyPin result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("R");
		if ("T".equals(r)) {
			return 0;
		}
		return 1;
	}

	/**
	 * Function 26 sends Num as an int with no range check, and returns the decoded "V".
	 */
	public static String getSeal(int num) throws SecCtrlException, UnsupportedEncodingException {
		JSONObject requestObj = new JSONObject();
		requestObj.put("F", 26);
		JSONObject paramObj = new JSONObject();
		paramObj.put("Num", num);
		requestObj.put("P", paramObj);

		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("getSeal result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("V");
		if ("".equals(r)) {
			throw new SecCtrlException("getSeal is failed");
		}
		return URLDecoder.decode(r, "UTF-8");
	}

	/**
	 * Function 27 sends the seal string encoded plus the Type int, and returns the decoded "V".
	 */
	public static String getSealItem(String strSeal, int type) throws SecCtrlException, UnsupportedEncodingException {
		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("F", 27);
			JSONObject paramObj = new JSONObject();
			paramObj.put("Seal", URLEncoder.encode(strSeal, "UTF-8"));
			paramObj.put("Type", type);
			requestObj.put("P", paramObj);
		} catch (UnsupportedEncodingException e) {
			throw new SecCtrlException(e);
		}

		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("getSealItem result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("V");
		if ("".equals(r)) {
			throw new SecCtrlException("getSealItem is failed");
		}
		return URLDecoder.decode(r, "UTF-8");
	}

	/**
	 * Function 28 sends the seal encoded, and returns 0 for "T" and 1 for any other "R".
	 */
	public static int verifySeal(String strSeal) throws SecCtrlException {
		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("F", 28);
			JSONObject paramObj = new JSONObject();
			paramObj.put("Seal", URLEncoder.encode(strSeal, "UTF-8"));
			requestObj.put("P", paramObj);
		} catch (UnsupportedEncodingException e) {
			throw new SecCtrlException(e);
		}

		String result = call(requestObj.toString());
		if (result == null) {
			throw new SecCtrlException("verifySeal result is null");
		}

		JSONObject responseObj = JSONObject.fromObject(result);
		String r = responseObj.getString("R");
		if ("T".equals(r)) {
			return 0;
		}
		return 1;
	}

	/**
	 * Every public method funnels through here. It makes a new client for each message, connects,
	 * polls isOpen, sends the message and returns the raw reply string. Any exception raised
	 * inside the try block, including an interrupt during the sleep, is rethrown wrapped in
	 * SecCtrlException.
	 */
	private static String call(String message) throws SecCtrlException {
		SecCtrlClient client = null;
		try {
			client = new SecCtrlClient(new URI(url));
			client.connect();
			// Wait for the connection to open, giving up after about a second
			int i = 0;
			while (true) {
				if (client.isOpen()) {
					break;
				}
				Thread.sleep(100);
				// The counter is tested after each sleep. Starting from 0, the loop breaks once i
				// reaches 10, which means 11 sleeps of 100 ms, about 1.1 s in the worst case.
				if(i == 10){
					break;
				}
				i++;
			}
			// This line is reached both when the connection opened and when the wait ran out.
			// There is no open check here, so what happens on a closed connection depends on
			// SecCtrlClient.call.
			return client.call(message);
		} catch (Exception e) {
			throw new SecCtrlException(e);
		} finally {
			// The finally block runs after the reply has been read, and it closes only a
			// connection that reports itself open.
			if (client.isOpen()) {
				client.close();
			}
		}
	}

}
