package com.szca.ocx;

/*
 * STAND-IN for the 深圳CA (SZCA) key control wrapper com.szca.ocx.SzcaOCXUtil. Written from its
 * call sites in SZCAService; each member works on the software token (stubs.device.SoftToken),
 * which stands in for the SZCA USB key.
 * - Certificates: the token holds one key pair, so slot 1 (signing) and slot 2 (encryption) give
 *   the same certificate, one-line Base64 DER; reading a certificate needs no PIN.
 * - init(pin) opens the key; decryptPriKey, signData and signP1 need an opened key (else "").
 * - getCertDetail items: 3 = signature algorithm OID, 13 = subject common name (holder).
 * - signData(text, 3, 0): PKCS#7 (CMS) SignedData of the text's UTF-8 bytes, detached (flag 0;
 *   any other flag keeps the content), Base64; digest as in the certificate's signature algorithm.
 * - signP1(base64): PKCS#1 signature of the decoded bytes, digest as in the certificate's signature
 *   algorithm (SHA-256 for sha256WithRSA, the OID PDFService checks), Base64.
 * - Envelope: RSA PKCS#1 encryption of the UTF-8 text to the certificate, Base64.
 * - Files: AES-128-CBC with a key derived from the symmetric key text (SoftToken.aes).
 * - getSignPicture(): "<seal name>@@@<Base64 PNG>".
 */

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import stubs.device.SoftToken;

public class SzcaOCXUtil {

    private static boolean opened = false;

    /** The certificate of a slot (1 signing, 2 encryption), one-line Base64 DER; "" without a key. */
    public static String getCertificate(String password, int slot) {
        try {
            return SoftToken.get().certBase64();
        } catch (IllegalStateException e) {
            return "";
        }
    }

    /** Opens the key with the PIN; false when the PIN is wrong or there is no key. */
    public static boolean init(String password) {
        try {
            SoftToken.login(password);
            opened = true;
        } catch (IllegalStateException e) {
            opened = false;
        }
        return opened;
    }

    /** One item of a Base64 certificate: 3 signature algorithm OID, 13 subject CN; "" otherwise. */
    public static String getCertDetail(String certB64, int item) {
        try {
            X509Certificate c = parse(certB64);
            if (item == 3) {
                return c.getSigAlgOID();
            }
            if (item == 13) {
                return SoftToken.rdn(c.getSubjectX500Principal().getName(X500Principal.RFC2253), "CN");
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    /** A random 24-character symmetric key. */
    public static String genRandomKey() {
        return SoftToken.randomKey().substring(0, 24).toUpperCase();
    }

    /** Envelope-encrypts the text to the Base64 certificate; "" on failure. */
    public static String encryptPubKey(String text, String certB64, int type) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, parse(certB64).getPublicKey());
            return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    /** Opens an envelope of encryptPubKey with the opened key; "" on failure. */
    public static String decryptPriKey(String envelope, int type) {
        if (!opened) {
            return "";
        }
        try {
            return new String(SoftToken.get().decrypt(Base64.getDecoder().decode(envelope)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean encryptFile(String inPath, String outPath, String key, int type) {
        return file(true, inPath, outPath, key);
    }

    public static boolean decryptFile(String inPath, String outPath, String key, int type) {
        return file(false, inPath, outPath, key);
    }

    private static boolean file(boolean encrypt, String inPath, String outPath, String key) {
        try {
            byte[] out = SoftToken.aes(encrypt, key, Files.readAllBytes(Paths.get(inPath)));
            Files.write(Paths.get(outPath), out);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** PKCS#7 signature of the text with the opened key, Base64; "" when not opened or on failure. */
    public static String signData(String text, int signType, int flag) {
        if (!opened) {
            return "";
        }
        try {
            SoftToken t = SoftToken.get();
            CMSSignedDataGenerator g = new CMSSignedDataGenerator();
            g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder(t.cert().getSigAlgName()).build(t.key()), t.cert()));
            g.addCertificates(new JcaCertStore(Collections.singletonList(t.cert())));
            return Base64.getEncoder().encodeToString(g.generate(
                    new CMSProcessableByteArray(text.getBytes(StandardCharsets.UTF_8)), flag != 0).getEncoded());
        } catch (Exception e) {
            return "";
        }
    }

    /** PKCS#1 signature of the Base64 data with the opened key, Base64; "" when not opened or on failure. */
    public static String signP1(String dataB64) {
        if (!opened) {
            return "";
        }
        try {
            SoftToken t = SoftToken.get();
            return Base64.getEncoder().encodeToString(t.sign(Base64.getDecoder().decode(dataB64), t.cert().getSigAlgName()));
        } catch (Exception e) {
            return "";
        }
    }

    /** The seal the key holds: "<seal name>@@@<Base64 PNG>"; "" without a key. */
    public static String getSignPicture() {
        try {
            return SoftToken.get().holder() + "@@@" + Base64.getEncoder().encodeToString(SoftToken.sealImage());
        } catch (IllegalStateException e) {
            return "";
        }
    }

    private static X509Certificate parse(String certB64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certB64)));
    }
}
