package stubs.server;

/*
 * STAND-IN: the client version server named by config.ini `clientVerControlUrl` (MainApp.validateVersionRunning /
 * sendCheckVersionRequest). A plain HTTP server on loopback. The client first tests the connection to
 * <clientVerControlUrl>?sysCode=<sysCode>, then sends GET <clientVerControlUrl>?sysCode=<sysCode>&versionNum=<version>
 * and reads the JSON {isSuccess, message, url}: isSuccess "TRUE" when the client's versionNum is not lower than the
 * newest version this server is set to, else "FALSE" with a message and the download url the client opens.
 *
 * Start: java -cp <classes> stubs.server.VersionServer <port> <newestVersion> [downloadUrl]
 * then set clientVerControlUrl=http://127.0.0.1:<port>/clientVersion in config.ini.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class VersionServer {

	private final String newestVersion;
	private final String downloadUrl;

	public VersionServer(String newestVersion, String downloadUrl) {
		this.newestVersion = newestVersion;
		this.downloadUrl = downloadUrl;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: VersionServer <port> <newestVersion> [downloadUrl]");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		String url = args.length > 2 ? args[2] : "http://127.0.0.1:" + port + "/download";
		HttpServer server = start(port, args[1], url);
		System.out.println("version server on http://127.0.0.1:" + server.getAddress().getPort()
				+ "/clientVersion, newest version " + args[1]);
	}

	/** Starts the server on loopback (port 0: any free port) and returns it. */
	public static HttpServer start(int port, String newestVersion, String downloadUrl) throws IOException {
		VersionServer vs = new VersionServer(newestVersion, downloadUrl);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", vs::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			if ("HEAD".equals(ex.getRequestMethod())) {
				ex.sendResponseHeaders(200, -1);
				return;
			}
			byte[] body = answer(query(ex.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		} finally {
			ex.close();
		}
	}

	/** The JSON answer for the request parameters. */
	public String answer(Map<String, String> params) {
		String clientVersion = params.get("versionNum");
		if (clientVersion == null || clientVersion.isEmpty()) {
			return json("FALSE", "缺少客户端版本号", downloadUrl);
		}
		int cmp;
		try {
			cmp = compare(clientVersion, newestVersion);
		} catch (NumberFormatException e) {
			return json("FALSE", "客户端版本号有误：" + clientVersion, downloadUrl);
		}
		if (cmp >= 0) {
			return json("TRUE", "客户端版本" + clientVersion + "为最新版本", downloadUrl);
		}
		return json("FALSE", "当前客户端版本" + clientVersion + "过低，最新版本为" + newestVersion + "，请下载最新版本", downloadUrl);
	}

	/** Compares dotted versions part by part as numbers; a missing part counts as 0. */
	public static int compare(String a, String b) {
		String[] pa = a.trim().split("\\.");
		String[] pb = b.trim().split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			long x = i < pa.length ? Long.parseLong(pa[i].trim()) : 0;
			long y = i < pb.length ? Long.parseLong(pb[i].trim()) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> params = new HashMap<>();
		if (raw == null) {
			return params;
		}
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return params;
	}

	private static String json(String isSuccess, String message, String url) {
		return "{\"isSuccess\":\"" + esc(isSuccess) + "\",\"message\":\"" + esc(message) + "\",\"url\":\"" + esc(url) + "\"}";
	}

	private static String esc(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
