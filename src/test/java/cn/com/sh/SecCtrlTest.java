/*
 * Drives SecCtrl over the local security service, which the class-level hooks start once before
 * the tests and stop after them. One test signs with a valid PIN and checks the signature twice:
 * once with the JDK's own verifier against the device certificate, and once with
 * SecCtrl.verifySignData. The other test checks that a wrong PIN is refused and that signing then
 * fails.
 */
package cn.com.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.sh.ctrl.exception.SecCtrlException;
import stubs.device.SoftToken;
import stubs.seckit.SecCtrlService;

/** SecCtrl against the loopback stand-in of the local security service (ws://127.0.0.1:9002). */
public class SecCtrlTest {

	@BeforeClass
	public static void startService() throws Exception {
		SecCtrlService.start();
	}

	@AfterClass
	public static void stopService() {
		SecCtrlService.stop();
	}

	@Test
	public void signatureVerifiesAgainstDeviceCertificate() throws Exception {
		assertEquals(0, SecCtrl.verifyPin(SoftToken.pin()));
		String certB64 = SecCtrl.getCert(SecCtrl.SIGN_TYPE);
		// Mixing Chinese text with +, & and = means the local check below passes only if the
		// service signed exactly the UTF-8 bytes of this string.
		String data = "投标文件摘要 abc+&=";
		String sig = SecCtrl.signData(data, SecCtrl.ALGID_HASH_SHA256);

		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certB64)));
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initVerify(cert.getPublicKey());
		s.update(data.getBytes("UTF-8"));
		assertTrue(s.verify(Base64.getDecoder().decode(sig)));
		// verifySignData answers 0 for a match, and one appended character must turn it to 1.
		assertEquals(0, SecCtrl.verifySignData(data, sig, certB64, SecCtrl.ALGID_HASH_SHA256));
		assertEquals(1, SecCtrl.verifySignData(data + "x", sig, certB64, SecCtrl.ALGID_HASH_SHA256));
	}

	@Test
	public void wrongPinRefusesSigning() throws Exception {
		assertEquals(1, SecCtrl.verifyPin(SoftToken.pin() + "0"));
		try {
			SecCtrl.signData("abc", SecCtrl.ALGID_HASH_SHA256);
			fail("signed without a valid PIN");
		} catch (SecCtrlException e) {
			assertEquals("signData is failed", e.getMessage());
		}
	}
}
