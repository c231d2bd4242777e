/*
 * Sends form-encoded POST requests through one shared OkHttpClient and returns the reply body as
 * text. Non-2xx replies and I/O failures become a ClientException.
 */
package cn.com.garsator.utils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP 表单POST请求工具（扫码签章用）
 */
public class HttpUtil {

	/**
	 * One client serves every call, so connections are pooled; connecting waits up to 10 seconds
	 * and each read up to 60.
	 */
	private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
			.connectTimeout(10, TimeUnit.SECONDS)
			.readTimeout(60, TimeUnit.SECONDS)
			.build();

	/**
	 * 以表单（application/x-www-form-urlencoded）提交参数，返回应答内容
	 */
	public static String doPost(String url, Map<String, Object> params) throws ClientException {
		FormBody.Builder builder = new FormBody.Builder();
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				// A null value is sent as an empty string rather than dropped, so {a=1, b=null}
				// posts a=1&b=.
				builder.add(entry.getKey(), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
			}
		}
		Request request = new Request.Builder().url(url).post(builder.build()).build();
		try (Response response = CLIENT.newCall(request).execute()) {
			// isSuccessful accepts any 2xx code. This unchecked exception is no IOException, so it
			// passes the catch below unchanged.
			if (!response.isSuccessful()) {
				throw new ClientException("请求失败，状态码：" + response.code());
			}
			return response.body() == null ? "" : response.body().string();
		} catch (IOException e) {
			LogUtil.error("请求失败：" + url, e);
			throw new ClientException("请求失败：" + e.getMessage(), e);
		}
	}
}
