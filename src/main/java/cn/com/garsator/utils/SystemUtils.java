/*
 * Two desktop jobs. openBrowse hands a URL to the system browser, trying java.awt.Desktop first,
 * then the platform's open command, and only logs failures. clientUpdate2 asks the version service
 * whether the running version is current. If it is not, it downloads the update zip into the
 * temporary zip folder and unpacks it over the folder holding the program's code. The downloaded
 * zip is deleted afterwards in every case.
 */
package cn.com.garsator.utils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import cn.com.garsator.constant.BidConstant;
import net.sf.json.JSONObject;

/**
 * 系统相关操作：打开浏览器、客户端在线更新
 */
public class SystemUtils {

	/**
	 * 用系统默认浏览器打开网址
	 */
	public static void openBrowse(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
			// The command is picked from os.name. Passing an array keeps the URL as one argument,
			// even with spaces in it.
			String osName = System.getProperty("os.name").toLowerCase();
			if (osName.contains("windows")) {
				Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", url });
			} else if (osName.contains("mac")) {
				Runtime.getRuntime().exec(new String[] { "open", url });
			} else {
				Runtime.getRuntime().exec(new String[] { "xdg-open", url });
			}
		} catch (Exception e) {
			LogUtil.error("打开浏览器失败：" + url, e);
		}
	}

	/**
	 * 在线更新：向版本服务查询，当前版本不是最新时下载最新版本的更新包（zip），
	 * 解压覆盖到客户端程序目录，重启客户端后生效
	 */
	public static void clientUpdate2() throws ClientException {
		String controlUrl = BidConstant.CheckClientVersionUrl;
		if (controlUrl == null || "".equals(controlUrl)) {
			throw new ClientException("配置文件中缺少clientVerControlUrl配置");
		}
		// 与启动时的版本检测同一请求
		String versionNum = ResourceFileUtil.getPropertyValue("versionNum");
		JSONObject resp;
		try {
			// The version is appended with &, so the configured URL must already carry a query
			// string, like the ?sysCode= one the test builds. Any failure, including a reply that
			// is not JSON, gives one generic message.
			resp = JSONObject.fromObject(HttpUtils.httpGet(controlUrl + "&versionNum=" + versionNum));
		} catch (Exception e) {
			LogUtil.error(e);
			throw new ClientException("版本检查接口调用失败");
		}
		// isSuccess TRUE means this version is current, and that outcome reaches the caller as an
		// exception.
		if ("TRUE".equals(resp.getString("isSuccess"))) {
			throw new ClientException("当前已是最新版本");
		}
		String url = resp.getString("url");
		if (url == null || "".equals(url)) {
			throw new ClientException("未获取到更新包地址");
		}
		// A fixed name, so each download replaces the last one.
		File updateFile = new File(BidConstant.TEMP_ZIP_FILE_Path, "clientUpdate.zip");
		try {
			download(url, updateFile);
			ZipFileUtil.unZipFile(updateFile.getPath(), getClientDir().getPath());
			LogUtil.info("客户端更新完成：" + url);
		} finally {
			// Runs whether download or unzip failed; files already unpacked before a failure stay
			// in place.
			updateFile.delete();
		}
	}

	/** 下载文件 */
	private static void download(String url, File destFile) throws ClientException {
		HttpURLConnection conn = null;
		try {
			destFile.getParentFile().mkdirs();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(60000);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new ClientException("下载更新包失败，状态码：" + code);
			}
			try (InputStream in = conn.getInputStream()) {
				// REPLACE_EXISTING overwrites a leftover zip of the same name.
				Files.copy(in, destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			LogUtil.error("下载更新包失败：" + url, e);
			throw new ClientException("下载更新包失败：" + e.getMessage(), e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** 客户端程序目录：程序jar所在目录 */
	private static File getClientDir() throws ClientException {
		try {
			File location = new File(SystemUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			// Run from a jar, the code source is the jar file and its folder is returned; run from
			// a class folder, that folder itself is returned.
			return location.isFile() ? location.getParentFile() : location;
		} catch (Exception e) {
			LogUtil.error(e);
			throw new ClientException("获取客户端程序目录失败");
		}
	}
}
