/*
 * Checks secKitAPIs, reached through its singleton, against the secKit service that the
 * class-level hooks start and stop once. Replies are JSON text with a ret code and a str payload,
 * and the certificate and the signature come back Base64-encoded. The signature is checked with
 * the JDK as SHA1withRSA over the raw bytes passed in, and a PIN with one extra digit must give
 * ret -2.
 */
package cn.com.sh.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.device.SoftToken;
import stubs.seckit.SecKitService;

/** cn.com.sh.ctrl.secKitAPIs against the loopback stand-in of the secKit service (ws://127.0.0.1:18454). */
public class SecKitAPIsWsTest {

	@BeforeClass
	public static void startService() throws Exception {
		SecKitService.start();
	}

	@AfterClass
	public static void stopService() {
		SecKitService.stop();
	}

	/**
	 * Both tests send this request and differ only in the PIN. The test's verifier treats a
	 * signature made with this signMethodID as SHA1withRSA.
	 */
	private static JSONObject signRequest(String pin) {
		JSONObject req = new JSONObject();
		req.put("pin", pin);
		req.put("signMethodID", 65538);
		return req;
	}

	@Test
	public void signatureVerifiesAgainstDeviceCertificate() throws Exception {
		secKitAPIs api = secKitAPIs.getInstance();
		JSONObject certRes = new JSONObject(api.getCertFromCryptoDevice(new JSONObject()));
		assertEquals(0, certRes.getInt("ret"));
		byte[] data = "投标文件摘要".getBytes("UTF-8");
		JSONObject signRes = new JSONObject(api.getSignDataFromCryptoDevice(signRequest(SoftToken.pin()), data));
		assertEquals(0, signRes.getInt("ret"));

		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(Base64.getDecoder().decode(certRes.getString("str"))));
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(cert.getPublicKey());
		s.update(data);
		assertTrue(s.verify(Base64.getDecoder().decode(signRes.getString("str"))));
	}

	@Test
	public void wrongPinIsRefused() throws Exception {
		JSONObject res = new JSONObject(secKitAPIs.getInstance()
				.getSignDataFromCryptoDevice(signRequest(SoftToken.pin() + "0"), new byte[] {1, 2, 3}));
		assertEquals(-2, res.getInt("ret"));
	}
}
