package stubs.server;

/*
 * STAND-IN: the QR-code signing server named by config.ini `qrUrl` and the signing phone app behind it (caType
 * ZZHL; model/GlobalQrModel, ZZHLPDFService, ZZHLCommonService, pdfSeal.html). A plain HTTP server on loopback that
 * signs with the device stand-in's key (stubs.device.SoftToken):
 *   POST /sweepcodeSignController/getHashCodeRSA  form fields of GlobalQrModel.setSignatureORCodeDto; `src` is the
 *        PDF with the signature prepared (its /ByteRange reserved). Answers, Base64, the data the key must sign: the
 *        PKCS#7 (CMS) signed attributes (content type, SHA-1 message digest of the signed byte ranges);
 *   POST /sweepcodeSignController/getHashCodeSM2  the same with the SM3 digest (and the `pubCert` sent);
 *   POST /sweepcodeSignController/phoneSign       the phone's signing: `hashCode` (Base64) signed SHA1withRSA with the
 *        token's key, answered as Base64 (the page hands it to app.putSignResult);
 *   GET  /sweepcodeSignController/loginInfo       the phone's scan-login result (JSON for qrlogin and qrEncrypt):
 *        the token's certificate as sign and encryption certificate, algorithmType 01 (RSA);
 *   GET  /sweepcodeSignController/sealInfo        the seals of the login (JSON array for qrSignInfo): the token's
 *        seal picture.
 *
 * Start: java -cp <classes> stubs.server.QrSignServer <port>
 * then set qrUrl=http://127.0.0.1:<port> in config.ini.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.device.SoftToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.crypto.digests.SM3Digest;

public class QrSignServer {

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: QrSignServer <port>");
			System.exit(2);
		}
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("QR signing server on http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** Starts the server on loopback (port 0: any free port) and returns it. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/sweepcodeSignController/", QrSignServer::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		try {
			Map<String, String> form = form(ex);
			String answer;
			switch (name) {
				case "getHashCodeRSA":
					answer = hash(form, "SHA-1");
					break;
				case "getHashCodeSM2":
					answer = hash(form, "SM3");
					break;
				case "phoneSign":
					byte[] data = Base64.getDecoder().decode(form.get("hashCode"));
					answer = Base64.getEncoder().encodeToString(SoftToken.get().sign(data, "SHA1withRSA"));
					break;
				case "loginInfo":
					answer = loginInfo();
					break;
				case "sealInfo":
					answer = "[{\"sealBelong\":\"02\",\"sealImageType\":\"00\",\"sealUrl\":\"\",\"sealImage\":\""
							+ Base64.getEncoder().encodeToString(SoftToken.sealImage()) + "\"}]";
					break;
				default:
					send(ex, 404, "no such service: " + path);
					return;
			}
			send(ex, 200, answer);
		} catch (Exception e) {
			send(ex, 500, String.valueOf(e.getMessage()));
		}
	}

	/** The signed attributes over the byte ranges the prepared PDF named by src reserves for its last signature. */
	private static String hash(Map<String, String> form, String alg) throws Exception {
		byte[] pdf = Files.readAllBytes(Paths.get(form.get("src")));
		String text = new String(pdf, StandardCharsets.ISO_8859_1);
		int at = text.lastIndexOf("/ByteRange");
		String[] range = text.substring(text.indexOf('[', at) + 1, text.indexOf(']', at)).trim().split("\\s+");
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		for (int i = 0; i + 1 < range.length; i += 2) {
			signed.write(pdf, Integer.parseInt(range[i]), Integer.parseInt(range[i + 1]));
		}
		byte[] digest;
		if ("SM3".equals(alg)) {
			SM3Digest sm3 = new SM3Digest();
			sm3.update(signed.toByteArray(), 0, signed.size());
			digest = new byte[sm3.getDigestSize()];
			sm3.doFinal(digest, 0);
		} else {
			digest = MessageDigest.getInstance(alg).digest(signed.toByteArray());
		}
		ASN1EncodableVector attrs = new ASN1EncodableVector();
		attrs.add(new Attribute(CMSAttributes.contentType, new DERSet(PKCSObjectIdentifiers.data)));
		attrs.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest))));
		return Base64.getEncoder().encodeToString(new DERSet(attrs).getEncoded(ASN1Encoding.DER));
	}

	private static String loginInfo() {
		SoftToken token = SoftToken.get();
		String cert = token.certBase64();
		String sn = token.cert().getSerialNumber().toString(16);
		String holder = token.holder().replace("\\", "\\\\").replace("\"", "\\\"");
		return "{\"personName\":\"" + holder + "\",\"legalName\":\"" + holder + "\",\"certSn\":\"" + sn
				+ "\",\"caType\":\"ZZHL\",\"pubCert\":\"" + cert + "\",\"signPubCert\":\"" + cert
				+ "\",\"signCertSn\":\"" + sn + "\",\"encPubCert\":\"" + cert + "\",\"encCertSn\":\"" + sn
				+ "\",\"algorithm\":\"SHA1withRSA\",\"algorithmType\":\"01\",\"loginUserType\":\"02\",\"accessToken\":\""
				+ UUID.randomUUID() + "\",\"personalTransactionCode\":\"" + UUID.randomUUID()
				+ "\",\"unifiedTransactionCode\":\"" + UUID.randomUUID() + "\"}";
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String query = ex.getRequestURI().getRawQuery();
		Map<String, String> map = new HashMap<>();
		for (String text : new String[]{query, body}) {
			if (text == null || text.isEmpty()) {
				continue;
			}
			for (String pair : text.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv[0].isEmpty()) {
					continue;
				}
				map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return map;
	}

	private static void send(HttpExchange ex, int code, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		// 页面（本地文件）直接调用手机签名
		ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
