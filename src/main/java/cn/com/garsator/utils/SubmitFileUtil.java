/*
 * Client for the bid-file submission server. It logs in over HTTP with OkHttp, caches the returned
 * session id and decrypted user info in the static catchMap, and sends that id as a SESSION cookie
 * on most later requests, so userLogin must run first. Replies are JSON with code, message and
 * model fields. Code "1" is success, and code "2" or "10" empties catchMap, after which checkToken
 * reports no session. The model field is DESede-encrypted Base64 text read by decryptString, which
 * uses the same fixed key that encryptString uses for the login password.
 */
package cn.com.garsator.utils;

import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.ca.tools.CAUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * 提交标书接口工具类.
 */
public class SubmitFileUtil {
	/**
	 * Resolved once when the class loads, so a later change to the property is not seen; if
	 * getBaseUrl fails it stays null for the life of the class.
	 */
	private static String BASE_URL = getBaseUrl();
	/**
	 * Base64 text of the key shared by encryptString and decryptString, so text produced by one is
	 * readable by the other.
	 */
	private static final String DEFAULT_KEY = "DESEDE_KEY_PLACEHOLDER";
	/**
	 * Cipher.getInstance is given only the algorithm name, so the provider's default mode and
	 * padding for DESede apply in both directions.
	 */
	private static final String ALG = "DESede";
	
	/**
	 * Holds "sessionId" (String) and "userInfo" (the decrypted JSON object, read back as a Map).
	 * An empty map is how the class marks a logged-out state: loginOut and code 2 or 10 replies
	 * clear it.
	 */
	private static Map<String, Object> catchMap = new HashMap<String, Object>();	//登录有效信息缓存
	private static Map<String, Call> callMap = new HashMap<>();
	
	/**
	 * One client serves every request in the class; with ten-hour connect and read timeouts, a
	 * stalled server can block the calling thread for up to that long in each phase.
	 */
	public final static OkHttpClient httpClient = new OkHttpClient.Builder()
			.connectTimeout(10, TimeUnit.HOURS)
			.readTimeout(10, TimeUnit.HOURS)
			.build();

	/**
	 * 获取接口地址.
	 * @return
	 */
	public static String getBaseUrl() {
		// Any failure reading the property is printed and turned into a null return.
		try {
			return ResourceFileUtil.getPropertyValue("baseurl");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 获取令牌.
	 * @return
	 * @throws ClientException
	 */
	public static String getToken() throws ClientException {
		// Returns the id cached by the last userLogin; an empty cache, as after loginOut or a code
		// 2/10 reply, gives the "please log in first" exception instead.
		if (catchMap.size() > 0) {
			return catchMap.get("sessionId").toString();
		} else {
			throw new ClientException("请先登录");
		}
	}
	
	/**
	 * 用户登录.
	 * @param userName 用户名，可以为null
	 * @param password 密码，在用户名为null的情况下，此值为签名证书密码
	 * @throws ClientException
	 */
	public static Map<String, String> userLogin(String userName,String password) throws ClientException {
		String url = BASE_URL + "/oti/client/submitOnline/userLogin.htm";
		FormBody.Builder builder = new FormBody.Builder();
		builder.add("v(source)", "java");
		// A null or empty user name selects certificate login, and password is then passed to
		// CAUtil.initCAService rather than sent to the server.
		if(userName == null || "".equals(userName)) {
			//使用加密机中的签名证书登录
			ICAService icaService = null;
			try {
				icaService = CAUtil.initCAService(true, password);
				String signCert = icaService.getSignCertInfo();
				builder.add("v(caKey)", signCert);
			}catch (Exception e) {
				e.printStackTrace();
				// Any failure while getting the certificate is rethrown as ClientException
				// carrying the original message.
				throw new ClientException(e.getMessage());
			} finally {
				// Released in finally whether or not reading the certificate succeeded; a failure
				// while releasing is only printed so it cannot replace the login outcome.
				if(icaService != null) {
					try {
						icaService.releaseSession();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			//用户密码登录
			try {
				// The password is sent only in encryptString form; any encryption failure is
				// reported with the same wrong-user-or-password message as a rejected login.
				password = encryptString(password);	//密码加密
			} catch (Exception e) {
				e.printStackTrace();
				throw new ClientException("用户或密码错误");
			}
			builder.add("v(userName)", userName);
			builder.add("v(password)", password);
		}
		
		// The referer header is set to the login URL itself.
		Request request = new Request.Builder()
				.addHeader("referer", url)
			    .url(url)
			    .post(builder.build())
			    .build();
		Response response;
		try {
			response = httpClient.newCall(request).execute();
			// A non-2xx status throws here and is passed through unchanged by the ClientException
			// catch below.
			if (!response.isSuccessful())throw new ClientException("网络连接异常");
			Headers headers = response.headers();
			System.out.println(headers.names());
			// The session is taken from the second Set-Cookie header; fewer than two headers
			// throws IndexOutOfBoundsException, which ends up as the generic network error below.
			List<String> cookies = headers.values("Set-Cookie");
			String session = cookies.get(1);
			if (session.length() > 8) {
				// Skips the first 8 characters and stops at the first ';'. For example,
				// "SESSION=abc123; Path=/" gives "abc123". A header with no ';' throws and becomes
				// the generic network error, and a header of 8 characters or fewer leaves any
				// earlier sessionId in place.
				String sessionId = session.substring(8, session.indexOf(";"));
				// Stored before the code check, so a login the server rejects still replaces the
				// cached session id.
				catchMap.put("sessionId", sessionId);
			}
			String result = response.body().string();
			LogUtil.info(result);
			com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(result);
			String code = jsonObject.getString("code");
			if (!"1".equals(code)) throw new ClientException(jsonObject.getString("message"));
			String model = jsonObject.getString("model");
			if (model != null) {
				//对用户信息进行解密
				try {
					// A decryption or parse failure is only printed; the method then returns
					// whatever userInfo is already cached, which may be null or left over from an
					// earlier login.
					model = decryptString(model);
					// fastjson's JSONObject implements Map, so the value stored here can be cast
					// to Map at the return and in getUserInfo.
					catchMap.put("userInfo",  com.alibaba.fastjson.JSONObject.parseObject(model).get("userInfo"));
					LogUtil.info("userInfo : " + catchMap.get("userInfo"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return (Map<String, String>) catchMap.get("userInfo");
		} catch (ClientException ce) {
			throw ce;
		} catch (Exception e) {
			// Any other failure, such as header parsing or an unreadable JSON body, is printed and
			// reported as the generic network error.
			e.printStackTrace();
		}
		throw new ClientException("网络连接异常");
	}
	
	/**
	 * 用户心跳接口.
	 * @return
	 * @throws ClientException
	 */
	public static String loginPalpitation() throws ClientException {
		// Heartbeat GET that sends the cached session cookie; on success it returns null and
		// changes nothing.
		String url = BASE_URL + "/log/clientHeartBeat.htm";
		Request request = new Request.Builder()
            .addHeader("Cookie", "SESSION=" + catchMap.get("sessionId"))
		    .get()
		    .url(url)
		    .build();
		try {
			Response response = httpClient.newCall(request).execute();
			if (!response.isSuccessful())throw new ClientException("网络连接异常");
			String result = response.body().string();
			LogUtil.info(result);
			com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(result);
			String code = jsonObject.getString("code");
			if (!"1".equals(code)) {
				// Only codes 2 and 10 drop the cached login; other non-success codes throw but
				// keep the session.
				if ("2".equals(code) || "10".equals(code))catchMap.clear();
				throw new ClientException(jsonObject.getString("message"));
			}
			return null;
		} catch (ClientException ce) {
			throw ce;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Unlike the other methods, the fallback message here reads "connection failed" rather
		// than "connection abnormal", which matters to callers that compare messages.
		throw new ClientException("网络连接失败");
	}
	
	/**
	 * 退出登录.
	 * @throws ClientException
	 */
	public static void loginOut() throws ClientException {
		// Only clears the local cache; no request is sent to the server.
		catchMap.clear();
	}

	/**
	 * 获取当前标中文件.
	 * @return
	 * @throws ClientException
	 */
	public static String getTenderFileStatus(String packageId, String fileType) throws ClientException {
		// packageId and fileType are appended to the query string as given, without URL encoding,
		// so they must already be URL-safe.
		StringBuffer urlSb = new StringBuffer(BASE_URL + "/oti/client/submitOnline/getTenderFileStatus.htm");
		//标包ID
		urlSb.append("?v(packageId)=" + packageId);
		//投标文件类型
		urlSb.append("&v(fileType)=" + fileType);
		Request request = new Request.Builder()
            .addHeader("Cookie", "SESSION=" + catchMap.get("sessionId"))
		    .url(urlSb.toString())
		    .get()
		    .build();
		try {
			Response response = httpClient.newCall(request).execute();
			if (!response.isSuccessful()) throw new ClientException("网络连接异常");
			String result = response.body().string();
			LogUtil.info(result);
			com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(result);
			String code = jsonObject.getString("code");
			if (!"1".equals(code)) {
				if ("2".equals(code) || "10".equals(code))catchMap.clear();
				throw new ClientException(jsonObject.getString("message"));
			}
			String model = jsonObject.getString("model");
			// A reply without a model field yields null, the same as a decryption failure below.
			if (model == null) return null;
			//对model信息进行解密
			try {
				model = decryptString(model);
				LogUtil.info("model解密后 : " + model);
				return model;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 加密
	 * @param value 待加密字符串
	 * @return String 加密后字符串
	 */
	public static String encryptString(String value) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
		byte[] bytesKey = null;
		byte[] bytes = null;
		byte[] bytesCipher = null;
		SecretKey deskey = null;
		// Null is rejected; an empty string is still encrypted and yields a non-empty result
		// because of padding.
		if(value == null){
			throw new IllegalArgumentException("待加密字符串不允许为空");
		}

		// A new Cipher is created on each call, because Cipher instances keep state and are not
		// thread-safe.
		Cipher desCipher = Cipher.getInstance(ALG);

		try {
			bytesKey = org.apache.commons.codec.binary.Base64.decodeBase64(DEFAULT_KEY);
			deskey = new SecretKeySpec(bytesKey, ALG);
			// The UTF-8 bytes are encrypted and the cipher bytes are returned as Base64 text,
			// which decryptString reverses step by step.
			bytes = value.getBytes("utf-8");
			desCipher.init(Cipher.ENCRYPT_MODE, deskey);
			bytesCipher = desCipher.doFinal(bytes);
			return org.apache.commons.codec.binary.Base64.encodeBase64String(bytesCipher);
		} finally {
			bytesKey = null;
			bytes = null;
			bytesCipher = null;
			deskey = null;
			desCipher = null;
		}
	}
	
	/**
	 * 解密
	 * @param value
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws UnsupportedEncodingException
	 */
	public static String decryptString(String value) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
		byte[] bytesKey = null;
		byte[] bytes = null;
		byte[] bytesCipher = null;
		SecretKey deskey = null;
		// Null is rejected before any cipher work.
		if (value == null) {
			throw new IllegalArgumentException("待解密字符串不允许为空");
		}

		Cipher desCipher = Cipher.getInstance(ALG);

		try {
			bytesKey = org.apache.commons.codec.binary.Base64.decodeBase64(DEFAULT_KEY);
			deskey = new SecretKeySpec(bytesKey, ALG);
			// After Base64 decoding, the length must be a multiple of the 8-byte DESede block: 16
			// bytes decrypt, 15 throw IllegalBlockSizeException. A wrong key or damaged data
			// usually fails with BadPaddingException.
			bytes = Base64.decodeBase64(value);

			desCipher.init(Cipher.DECRYPT_MODE, deskey);
			bytesCipher = desCipher.doFinal(bytes);

			return new String(bytesCipher, "UTF-8");
		} finally {
			bytesKey = null;
			bytes = null;
			bytesCipher = null;
			deskey = null;
			desCipher = null;
		}
	}

	/**
	 * 检测是否有令牌存在.
	 * @return true:有效；false：无效
	 * @throws ClientException
	 */
	public static Boolean checkToken() throws ClientException {
		// Checks only the local cache and never contacts the server, so an expired session reads
		// as valid until some call gets a code 2 or 10 reply.
		if (catchMap.size() == 0 || catchMap.get("sessionId") == null || "".equals(catchMap.get("sessionId"))) {
			return false;
		} else {
			return true;
		}
	}
	
	public static void main(String[] args) throws ClientException {
		File file = new File("E:/java/uploadDir\\group1/M00/02/0F/wKhkHVvavHSAbB10AAAHNKCdYmI379.pdf");
		System.out.println(file.exists());
	}

	/**
	 * 获取用户信息.
	 * @return
	 */
	public static Map<String, String> getUserInfo() {
		// Both branches return catchMap.get("userInfo"), which is null when the cache is empty,
		// when login decryption failed, or after a code 2/10 reply.
		if (catchMap.size() != 0 && catchMap.get("userInfo") == null) {
			return null;
		} else {
			return (Map<String, String>) catchMap.get("userInfo");
		}
	}

	/**
	 * 发送标书文件-上传标书到服务器.
	 * @param businessFileId 商务标文件Id
	 * @param technologyFileId 技术标文件Id
	 * @param priceFileId 价格标文件Id
	 * @param signCert 签名证书
	 * @param packageId 包件Id
     * @throws ClientException
     */
	public static void sendTenderFile(String businessFileId, String technologyFileId, String priceFileId, String signCert,
									  String packageId, String linkName, String linkPhone, String fileType) throws ClientException {
		String url = BASE_URL + "/oti/client/submitOnline/sendTenderFile.htm";
		FormBody.Builder builder = new FormBody.Builder();
		// submitType is always "1". The file id fields are omitted when empty or when they hold
		// the literal text "undefined".
		builder.add("v(submitType)", "1");
		builder.add("v(fileType)", fileType);
		if (StringUtils.isNotEmpty(businessFileId) && !"undefined".equals(businessFileId)) {
			builder.add("v(businessFileId)", businessFileId);
		}
		if (StringUtils.isNotEmpty(technologyFileId) && !"undefined".equals(technologyFileId)) {
			builder.add("v(technologyFileId)", technologyFileId);
		}
		if (StringUtils.isNotEmpty(priceFileId) && !"undefined".equals(priceFileId)) {
			builder.add("v(priceFileId)", priceFileId);
		}
		// OkHttp's FormBody.Builder.add rejects null values, so signCert, packageId, linkName,
		// linkPhone, fileType and the caType property must be non-null.
		builder.add("v(strCeritificate)", signCert);
		builder.add("v(caType)", ResourceFileUtil.getPropertyValue("caType"));
		builder.add("v(packageId)", packageId);
		builder.add("v(linkName)", linkName);
		builder.add("v(linkPhone)", linkPhone);

		Request request = new Request.Builder()
				.addHeader("Cookie", "SESSION=" + catchMap.get("sessionId"))
				.addHeader("referer", BASE_URL)
				.url(url)
				.post(builder.build())
				.build();
		Response response;
		try {
			response = httpClient.newCall(request).execute();
			if (!response.isSuccessful()) throw new ClientException("网络连接异常");
			String result = response.body().string();
			LogUtil.info(result);
			com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(result);
			String code = jsonObject.getString("code");
			if (!"1".equals(code))  {
				if ("2".equals(code) || "10".equals(code))catchMap.clear();
				throw new ClientException(jsonObject.getString("message"));
			}
		} catch (IOException io) {
			io.printStackTrace();
			throw new ClientException(io.getMessage());
		}
	}

	/**
	 * 文件撤回.
	 * @param signCert 证书
	 * @param packageId 包件Id
     * @throws ClientException
     */
	public static void withdrawFile(String signCert, String packageId, String fileType) throws ClientException {
		String url = BASE_URL + "/oti/client/submitOnline/withdrawFile.htm";
		FormBody.Builder builder = new FormBody.Builder();
		// The same non-null rule for form values applies; caType is read from the properties file
		// on each call.
		builder.add("v(strCeritificate)", signCert);
		builder.add("v(caType)", ResourceFileUtil.getPropertyValue("caType"));
		builder.add("v(packageId)", packageId);
		builder.add("v(fileType)", fileType);

		Request request = new Request.Builder()
				.addHeader("Cookie", "SESSION=" + catchMap.get("sessionId"))
				.addHeader("referer", BASE_URL)
				.url(url)
				.post(builder.build())
				.build();
		Response response;
		try {
			response = httpClient.newCall(request).execute();
			if (!response.isSuccessful()) throw new ClientException("网络连接异常");
			String result = response.body().string();
			LogUtil.info(result);
			com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(result);
			String code = jsonObject.getString("code");
			if (!"1".equals(code)) {
				if ("2".equals(code) || "10".equals(code))catchMap.clear();
				throw new ClientException(jsonObject.getString("message"));
			}
		} catch (IOException io) {
			io.printStackTrace();
			throw new ClientException(io.getMessage());
		}
	}

	/**
     * 按fileid下载文件.
	 * @param fileId 文件唯一标识
	 * @param outpath 本地存储位置
     * @throws ClientException
     */
	public static void downloadFile(String fileId, String outpath) throws ClientException {
		// A null or empty outpath makes the method return silently without any request.
		if (outpath != null && !"".equals(outpath)) {
			File tmp = new File(outpath);
			String url = BASE_URL + "/log/download/" + fileId + ".htm";
			Request request = new Request.Builder()
	            .addHeader("Cookie", "SESSION=" + catchMap.get("sessionId"))
			    .url(url)
			    .get()
			    .build();

			// The target file is opened, and truncated if it exists, before the request, so a
			// failed request leaves an empty file at outpath.
			try (OutputStream out = new FileOutputStream(tmp);){
				Response response = httpClient.newCall(request).execute();
				if(!response.isSuccessful()) throw new ClientException("网络连接异常");
				// The whole body is read into memory before being written.
				out.write(response.body().bytes());
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw new ClientException(e.getMessage());
			}
		}
	}

	/**
	 * 获取登陆用户名称.
	 * @return
	 */
	public static String getUserInfoName() {
		// Prefers companyName, then trueName, and returns null if neither is present or no one is
		// logged in.
		Map<String, String> map = (Map<String, String>) catchMap.get("userInfo");
		if (map != null) {
			if (map.get("companyName") != null) return map.get("companyName");
			if (map.get("trueName") != null) return map.get("trueName");
		}
		return null;
	}

	/**
	 * 查看回执文件.
	 */
	public static String viewBackBtn(String packageId, String fileType) throws ClientException {
		// The result is handled like getTenderFileStatus, but the request is a POST form and an
		// IOException becomes a ClientException instead of null.
		String url = BASE_URL + "/oti/client/submitOnline/viewReceiptionFile.htm";
		FormBody.Builder builder = new FormBody.Builder();
		builder.add("v(packageId)", packageId);
		builder.add("v(fileType)", fileType);

		Request request = new Request.Builder()
				.addHeader("Cookie", "SESSION=" + catchMap.get("sessionId"))
				.addHeader("referer", BASE_URL)
				.url(url)
				.post(builder.build())
				.build();
		Response response;
		try {
			response = httpClient.newCall(request).execute();
			if (!response.isSuccessful()) throw new ClientException("网络连接异常");
			String result = response.body().string();
			LogUtil.info(result);
			com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(result);
			String code = jsonObject.getString("code");
			if (!"1".equals(code)) {
				if ("2".equals(code) || "10".equals(code))catchMap.clear();
				throw new ClientException(jsonObject.getString("message"));
			}
			String model = jsonObject.getString("model");
			if (model == null) return null;
			//对model信息进行解密
			try {
				model = decryptString(model);
				LogUtil.info("model解密后 : " + model);
				return model;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (IOException io) {
			io.printStackTrace();
			throw new ClientException(io.getMessage());
		}
		return null;
	}

	/***
	 * 获取服务器时间(取自响应头Date).
	 * @return
	 */
	public static Long getServiceTime() {
		// Returns epoch milliseconds from the server's Date header, or 0 on any failure, including
		// a missing header, because Date(null) throws and is caught.
		Long time = 0L;
		String url = BASE_URL;
		FormBody.Builder builder = new FormBody.Builder();
		Request request = new Request.Builder()
				.url(url)
				.post(builder.build())
				.build();
		// No session cookie is sent and the status is not checked, so an error response still
		// supplies a usable Date header.
		try (Response response = httpClient.newCall(request).execute()) {
			Date date = new Date(response.headers().get("Date"));
			return date.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}
}
