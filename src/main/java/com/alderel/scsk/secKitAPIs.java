/*
 * Bridges to a native library that takes and returns JSON strings through one native method.
 * Replies carry a status in code, where 0 means success, and a payload in data. getSealPicture
 * chains two native requests: it reads a seal record by index, passes that record to a parse
 * request, and pulls sealPic out of the nested JSON text. openService and closeService do nothing.
 */
package com.alderel.scsk;

import cn.com.sh.ctrl.secKitException;

import org.json.JSONObject;

public class secKitAPIs {
	static {

		// Runs once when the class is initialized; if the library is not on java.library.path the
		// JVM throws UnsatisfiedLinkError here.
		System.loadLibrary("scskJni");
	}

	public secKitAPIs() {
	}

	static private secKitAPIs secureKit = null;

	public static final String K_SCSK_JSON_KEY_RET = "code";
	public static final String K_SCSK_JSON_KEY_STR = "data";

	private native String  priSCSK_C_CI(String reqJSON);

	/**
	 * Public pass-through so callers can send any request the native side accepts.
	 */
	public String ALDEREL_Client_SDK(String reqJSON) {
		return priSCSK_C_CI(reqJSON);
	}

	public String getSealPicture(int idx) throws Exception{
		JSONObject req = new JSONObject();
		JSONObject resp = null;
		// 读取印章数据
		req.put("type", 801);
		req.put("idx", idx);

		String sealStruct = priSCSK_C_CI(req.toString());
		resp = new JSONObject(sealStruct);
		// Prints the status code to standard output before it is checked.
		System.out.println(resp.getInt(K_SCSK_JSON_KEY_RET));
		if (resp.getInt(K_SCSK_JSON_KEY_RET) == 0) {
			// 解析印章数据，取出印章图片
			req = new JSONObject();
			req.put("type", 703);
			// The seal record may arrive either as a nested object or as a string, and either form
			// is forwarded unchanged under sealData.
			if(resp.get(K_SCSK_JSON_KEY_STR) instanceof JSONObject) {
				req.put("sealData", resp.getJSONObject(K_SCSK_JSON_KEY_STR));
			}else {
				req.put("sealData", resp.getString(K_SCSK_JSON_KEY_STR));
			}
			
			String sealInfo = priSCSK_C_CI(req.toString());
			resp = new JSONObject(sealInfo);
			if (resp.getInt(K_SCSK_JSON_KEY_RET) == 0) {
				// The second reply's data is itself JSON text, so it is parsed once more to reach
				// sealPic.
				return new JSONObject(resp.getString(K_SCSK_JSON_KEY_STR)).getString("sealPic");
			}else {
				// Any nonzero code from either step becomes a secKitException carrying that code.
				throw new secKitException(String.format("error code[%d]",resp.getInt(K_SCSK_JSON_KEY_RET)));
			}
		}else {
			throw new secKitException(String.format("error code[%d]",resp.getInt(K_SCSK_JSON_KEY_RET)));
		}
	}

	public static secKitAPIs getInstance() {
		if (secureKit == null) {
			secureKit = new secKitAPIs();
		}
		return secureKit;
	}

	public void openService() {
		;
	}

	

	public void closeService() {
		;
	}

}
