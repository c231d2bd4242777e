package stubs.server;

/*
 * STAND-IN: the advert server named by config.ini `baseurl` (utils/SubmitFileUtil.getBaseUrl, read by
 * utils/OnlineAdvertUtil.getStartupImg). A plain HTTP server on loopback, an ad service holding one advert per type
 * (1 the startup picture; 2, 3, 0, 4 the others), each a blank placeholder PNG with a version, a count-down and a
 * click link.
 * The client posts the form v(clientVersion), v(imageVersion) (the newest version it holds of that type, 0 for
 * none) and v(imageType) to POST /oti/client/advert/getClientStartupImg.htm. When this server's advert of that type
 * is newer than the client's, the answer has the headers count=1, imagePath, imageType, imageVersion, countDown,
 * clickUrl and the picture as body; otherwise count=0 and no body. GET <imagePath> gives the picture, GET on a click
 * link a small page about the advert.
 *
 * Start: java -cp <classes> stubs.server.AdvertServer <port> [version] [countDown]
 * (defaults: version 1, countDown 5 seconds) then set baseurl=http://127.0.0.1:<port> in config.ini.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class AdvertServer {

	/** The advert types the client asks for: 1 startup picture, then 2, 3, 0, 4 (AdvertController). */
	private static final String[] TYPES = {"1", "2", "3", "0", "4"};

	private final int version;
	private final String countDown;
	private String baseUrl;

	public AdvertServer(int version, String countDown) {
		this.version = version;
		this.countDown = countDown;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: AdvertServer <port> [version] [countDown]");
			System.exit(2);
		}
		int version = args.length > 1 ? Integer.parseInt(args[1]) : 1;
		String countDown = args.length > 2 ? args[2] : "5";
		HttpServer server = start(Integer.parseInt(args[0]), version, countDown);
		System.out.println("advert server on http://127.0.0.1:" + server.getAddress().getPort()
				+ ", advert version " + version + ", count-down " + countDown + "s");
	}

	/** Starts the server on loopback (port 0: any free port) and returns it. */
	public static HttpServer start(int port, int version, String countDown) throws IOException {
		AdvertServer as = new AdvertServer(version, countDown);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		as.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", as::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if ("POST".equals(ex.getRequestMethod()) && path.equals("/oti/client/advert/getClientStartupImg.htm")) {
				startupImg(ex, form(ex.getRequestBody()));
			} else if (path.startsWith("/advert/img/")) {
				String type = typeOf(path.substring("/advert/img/".length()));
				if (type == null) {
					send(ex, 404, "text/plain", new byte[0]);
				} else {
					send(ex, 200, "image/png", picture(type));
				}
			} else if (path.startsWith("/advert/page/")) {
				String type = typeOf(path.substring("/advert/page/".length()));
				String html = "<html><head><meta charset=\"UTF-8\"><title>广告</title></head><body>广告类型 " + type
						+ "，版本 " + version + "</body></html>";
				send(ex, type == null ? 404 : 200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		} finally {
			ex.close();
		}
	}

	/** Answers the client's request for one advert type with the picture when it is newer than the client's. */
	private void startupImg(HttpExchange ex, Map<String, String> form) throws IOException {
		String type = form.get("v(imageType)");
		int clientVersion;
		try {
			clientVersion = Integer.parseInt(form.getOrDefault("v(imageVersion)", "0").trim());
		} catch (NumberFormatException e) {
			clientVersion = 0;
		}
		if (typeOf(type + ".png") == null || clientVersion >= version) {
			ex.getResponseHeaders().set("count", "0");
			send(ex, 200, "text/plain", new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("count", "1");
		ex.getResponseHeaders().set("imagePath", "/advert/img/" + type + ".png");
		ex.getResponseHeaders().set("imageType", type);
		ex.getResponseHeaders().set("imageVersion", String.valueOf(version));
		ex.getResponseHeaders().set("countDown", countDown);
		ex.getResponseHeaders().set("clickUrl", baseUrl + "/advert/page/" + type + ".htm");
		send(ex, 200, "image/png", picture(type));
	}

	/** The type named by "<type>.png" / "<type>.htm" when this server holds it, else null. */
	private static String typeOf(String name) {
		int dot = name.indexOf('.');
		String type = dot < 0 ? name : name.substring(0, dot);
		for (String t : TYPES) {
			if (t.equals(type)) {
				return t;
			}
		}
		return null;
	}

	/** A blank placeholder picture: the startup picture fills the client window, the others are banners. */
	private static byte[] picture(String type) throws IOException {
		int w = "1".equals(type) ? 982 : 600;
		int h = "1".equals(type) ? 632 : 120;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> form(InputStream in) throws IOException {
		Map<String, String> params = new HashMap<>();
		String raw = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return params;
	}

	private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
	}
}
