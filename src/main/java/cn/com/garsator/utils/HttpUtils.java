/*
 * Plain HttpURLConnection GET helpers. httpGet returns the body decoded as UTF-8 and accepts only
 * status 200. testConnection just reports whether the address answers 200, and never throws. Both
 * open a fresh connection per call and disconnect it in finally.
 */
package cn.com.garsator.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP GET 请求工具（版本检测用）
 */
public class HttpUtils {

	/**
	 * Milliseconds: testConnection uses these 5 seconds for both connect and read, while httpGet
	 * reads for up to 30 seconds.
	 */
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * GET请求，返回应答内容（UTF-8）
	 */
	public static String httpGet(String url) throws ClientException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			int code = conn.getResponseCode();
			// Only exactly 200 counts, other 2xx codes included in the failures. This unchecked
			// exception skips the IOException handler, but finally still disconnects.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new ClientException("请求失败，状态码：" + code);
			}
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			LogUtil.error("请求失败：" + url, e);
			throw new ClientException("请求失败：" + e.getMessage(), e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 测试地址是否能连通（应答状态码为200）
	 */
	public static boolean testConnection(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(CONNECT_TIMEOUT);
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			// Logged without a stack trace, and answered with false.
			LogUtil.error("无法连接：" + url + "，" + e.getMessage());
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
