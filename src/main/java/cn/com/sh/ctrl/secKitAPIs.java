/*
 * Sends JSON commands to a local WebSocket service at a fixed loopback port, through one lazily
 * created shared instance. Each request method first calls openService. That method connects a new
 * secKitClient, polls for the socket to open, asks for a session token, and sets the connected
 * flag only when the reply's ret is 0. The method then sends its command through the blocking call
 * and closes the connection. Signing and envelope decryption encrypt the whole inner request with
 * the token and send only the command name plus ciphertext. All state is static, so every instance
 * and call shares one client, token and flag.
 */
package cn.com.sh.ctrl;

import com.alderel.safeengine.javasafeengine;

import java.net.URI;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class secKitAPIs {
	/**
	 * Every openService connects to this address.
	 */
	private static String url = "ws://127.0.0.1:18454/";
	private static secKitClient gSecKitClient = null;
	private static secKitAPIs mySDK = null;
	private static javasafeengine mySE = null;

	/**
	 * Set true only after a token reply with ret 0 is decoded; the request methods read it to
	 * decide whether to send or fail.
	 */
	private static boolean isSCSKconnected = false;

	/**
	 * Token bytes decoded from the reply's str field; used as the symmetric key in the sign and
	 * decEnv requests and replaced on every openService.
	 */
	private static byte[] myScskToken = null;

	public static final String K_SCSK_JSON_KEY_KEY = "key";
	public static final String K_SCSK_JSON_KEY_RET = "ret";
	public static final String K_SCSK_JSON_KEY_STR = "str";
	public static final String K_SCSK_JSON_KEY_VAL = "val";

	private static final String K_SHCA_CMD_GETVER = "getVer";
	private static final String K_SHCA_CMD_GETTOKEN = "getToken";
	private static final String K_SHCA_CMD_SIGN = "signData";
	private static final String K_SHCA_CMD_GETCERT = "getCert";
	private static final String K_SHCA_CMD_DEC_ENV = "decEnv";
	private static final String K_SHCA_CMD_GETSEAL = "getSeal";

	private static final Logger logger = Logger.getLogger(secKitClient.class);

	/**
	 * The flag is static, so constructing any instance resets it for all of them.
	 */
	public secKitAPIs() {
		mySE = javasafeengine.getInstance();
		isSCSKconnected = false;
	}

	public void openService() {
		try {
			// A new client is built per call and replaces the previous reference.
			gSecKitClient = new secKitClient(new URI(url));
			gSecKitClient.connect();
			// The loop sleeps before checking the counter, so it waits at most 11 × 100 ms ≈ 1.1 s
			// before giving up; isOpen is re-read afterwards to decide.
			int i = 0;
			while (!gSecKitClient.isOpen()) {
				Thread.sleep(100);
				if (i == 10) {
					break;
				}
				i++;
			}
			isSCSKconnected = gSecKitClient.isOpen();
			if (isSCSKconnected) {
				// Cleared first so the flag ends true only if the token is actually parsed below.
				isSCSKconnected = false;
				JSONObject requestObj = new JSONObject();
				requestObj.put(K_SCSK_JSON_KEY_KEY, K_SHCA_CMD_GETTOKEN);
				String sRes = gSecKitClient.call(requestObj.toString());
				// call returns null when no reply came within its timeout; that case and an empty
				// reply throw, which the catch below turns into a false flag.
				if (sRes != null && !"".equals(sRes)) {
					JSONObject jsonRes = new JSONObject(sRes);
					if (jsonRes != null) {
						int ret = jsonRes.getInt(K_SCSK_JSON_KEY_RET);
						if (0 == ret) {
							String s = jsonRes.getString(K_SCSK_JSON_KEY_STR);
							myScskToken = javasafeengine.b64tohex(s);
							isSCSKconnected = true;
						}
					}
				} else {
					throw new secKitException("result is null");
				}
			}
		} catch (Exception e) {
			isSCSKconnected = false;
			e.printStackTrace();
		}
	}

	/**
	 * openService must have run before this, since gSecKitClient is null until then.
	 */
	public void closeService() throws secKitException {
		if (gSecKitClient.isOpen()) {
			gSecKitClient.close();
		}
		isSCSKconnected = false;
	}

	/**
	 * Creates the shared instance on first use and returns the same one afterwards.
	 */
	public static secKitAPIs getInstance() {
		if (mySDK == null) {
			mySDK = new secKitAPIs();
		}
		return mySDK;
	}

	/**
	 * 查询SDK的服务端版本号
	 * 
	 * @return 服务端返回的json String类型数据
	 * @throws secKitException
	 * @throws JSONException
	 */
	public String getVersionFromServer() throws secKitException, JSONException {
		String result = "";
		// Each request opens and closes its own connection, so a fresh token is fetched for every
		// call.
		openService();
		if (isSCSKconnected) {
			JSONObject jsonReq = new JSONObject();
			jsonReq.put(K_SCSK_JSON_KEY_KEY, K_SHCA_CMD_GETVER);
			// May be null if the service did not answer within the client's timeout.
			result = gSecKitClient.call(jsonReq.toString());
			closeService();
		} else {
			closeService();
			throw new secKitException("service disconnected...");
		}
		return result;
	}

	/**
	 * 
	 * 数字签名接口，请求内容使用会话令牌加密后发送
	 * 
	 * @param req
	 * @param raw
	 * @return
	 * @throws secKitException
	 * @throws JSONException
	 */
	public String getSignDataFromCryptoDevice(JSONObject req, byte[] raw) throws secKitException, JSONException {
		String result = "";
		openService();
		if (isSCSKconnected) {
			// Adds key and val to the caller's own req object, which stays modified after return.
			req.put(K_SCSK_JSON_KEY_KEY, K_SHCA_CMD_SIGN);
			req.put(K_SCSK_JSON_KEY_VAL, javasafeengine.hex2b64(raw));

			JSONObject jsonReq4Enc = new JSONObject();
			jsonReq4Enc.put(K_SCSK_JSON_KEY_KEY, K_SHCA_CMD_SIGN);
			// The full inner request text is encrypted with the session token as key; the outer
			// message carries only the command name and the base64 ciphertext.
			byte[] bEnc = mySE.doSymEncrypt(1025, req.toString().getBytes(), myScskToken, 1);
			jsonReq4Enc.put(K_SCSK_JSON_KEY_VAL, javasafeengine.hex2b64(bEnc));
			result = gSecKitClient.call(jsonReq4Enc.toString());
			closeService();
		} else {
			closeService();
			throw new secKitException("service disconnected...");
		}
		return result;
	}

	/**
	 * 
	 * 查询证书接口 该接口以同步调用的方式执行
	 * 
	 * @param req
	 * @return
	 * @throws secKitException
	 * @throws JSONException
	 */
	public String getCertFromCryptoDevice(JSONObject req) throws secKitException, JSONException {
		String result = "";
		openService();
		// Unlike signing, a failed connection here returns an empty string instead of throwing.
		if (isSCSKconnected) {
			req.put(K_SCSK_JSON_KEY_KEY, K_SHCA_CMD_GETCERT);
			result = gSecKitClient.call(req.toString());
		}
		closeService();
		return result;
	}

	/**
	 * 获取印章 请注意：该接口以同步调用的方式执行
	 * 
	 * @param req
	 * @param type 印章序号
	 * @return 服务端返回的json String类型数据
	 * 
	 * @throws secKitException
	 * @throws JSONException
	 */
	public String getSealFromCryptoDevice(JSONObject req, int type) throws secKitException, JSONException {
		String result = "";
		openService();
		if (isSCSKconnected) {
			req.put(K_SCSK_JSON_KEY_KEY, K_SHCA_CMD_GETSEAL);
			// Fixed asymid and usage values; only itemNo varies with the type argument.
			req.put("asymid", 1);
			req.put("usage", 4);
			req.put("itemNo", type);
			result = gSecKitClient.call(req.toString());
		}
		closeService();
		return result;
	}

	/**
	 * 
	 * RSA数字信封解密函数
	 * 
	 * @param req
	 * @param enc
	 * @return
	 * @throws secKitException
	 * @throws JSONException
	 */
	public String decodeEnveloperFromCryptoDevice(JSONObject req, byte[] enc) throws secKitException, JSONException {
		String result = "";
		openService();
		if (isSCSKconnected) {
			req.put(K_SCSK_JSON_KEY_KEY, K_SHCA_CMD_DEC_ENV);
			req.put(K_SCSK_JSON_KEY_VAL, javasafeengine.hex2b64(enc));
			JSONObject jsonReq4Enc = new JSONObject();
			jsonReq4Enc.put(K_SCSK_JSON_KEY_KEY, K_SHCA_CMD_DEC_ENV);
			// Same wrapping as signing: the inner request is encrypted with the session token
			// before sending.
			byte[] bEnc = mySE.doSymEncrypt(1025,
					req.toString().getBytes(), myScskToken, 1);
			jsonReq4Enc.put(K_SCSK_JSON_KEY_VAL, javasafeengine.hex2b64(bEnc));
			result = gSecKitClient.call(jsonReq4Enc.toString());
			closeService();
		} else {
			closeService();
			throw new secKitException("service disconnected...");
		}
		return result;
	}
}
