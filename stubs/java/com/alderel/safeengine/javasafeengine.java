package com.alderel.safeengine;

/*
 * STAND-IN for the 上海CA (ALDEREL) safe engine class com.alderel.safeengine.javasafeengine.
 * Written from its call sites in SHCAService, cn/com/sh/ctrl/secKitAPIs and test/SecKitAPIsTest.
 * Certificate work (details, signature verification, envelope sealing to a certificate) is done
 * with the JDK and BouncyCastle on the certificate passed in, which in this program is the
 * certificate of the software token (stubs.device.SoftToken) that stands in for the key.
 * Symmetric algorithm IDs: 6 = 3DES (DESede, 24-byte key), 1025 = SM4 (16-byte key);
 * last argument: 0 = ECB, 1 = CBC with a zero IV; PKCS#5/7 padding.
 * Certificate items (getDetailFromCert, and request type 206 of the scskJni stand-in):
 * 2 = serial number (hex), 17 = subject common name (holder), 66 (0x42) = certificate policy OIDs
 * (comma separated, "" when the certificate names none).
 * The envelope of encodeRSAEnveloperByALDERELStandard is a CMS (PKCS#7) EnvelopedData, 3DES-CBC
 * content key sealed with RSA to the certificate; stubs.device.ScskJni opens it (request type 314).
 */

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class javasafeengine {

    private static javasafeengine instance;
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    public static synchronized javasafeengine getInstance() {
        if (instance == null) {
            instance = new javasafeengine();
        }
        return instance;
    }

    /** Base64 text to bytes (null when the text is not Base64). */
    public static byte[] b64tohex(String b64) {
        try {
            return Base64.getMimeDecoder().decode(b64);
        } catch (Exception e) {
            return null;
        }
    }

    /** Bytes to one-line Base64 text. */
    public static String hex2b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** One item of a DER certificate (see the item numbers above); null when it cannot be read. */
    public static String getDetailFromCert(int itemNo, byte[] certDer) {
        try {
            X509Certificate cert = parseCert(certDer);
            switch (itemNo) {
                case 2:
                    return cert.getSerialNumber().toString(16).toUpperCase();
                case 17:
                    return rdn(cert.getSubjectX500Principal(), "CN");
                case 66:
                    byte[] ext = cert.getExtensionValue(Extension.certificatePolicies.getId());
                    if (ext == null) {
                        return "";
                    }
                    CertificatePolicies cp = CertificatePolicies.getInstance(
                            ASN1Sequence.getInstance(org.bouncycastle.asn1.ASN1OctetString.getInstance(ext).getOctets()));
                    StringBuilder sb = new StringBuilder();
                    for (PolicyInformation pi : cp.getPolicyInformation()) {
                        if (sb.length() > 0) {
                            sb.append(',');
                        }
                        sb.append(pi.getPolicyIdentifier().getId());
                    }
                    return sb.toString();
                default:
                    return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** 0 when the signature of the data verifies with the certificate's public key, else -1. */
    public static int verifySignWithCert(byte[] certDer, byte[] data, byte[] sign, String alg) {
        try {
            Signature s = Signature.getInstance(alg);
            s.initVerify(parseCert(certDer).getPublicKey());
            s.update(data);
            return s.verify(sign) ? 0 : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Seals the data in a CMS EnvelopedData to the DER certificate; null on failure. */
    public byte[] encodeRSAEnveloperByALDERELStandard(byte[] data, byte[] certDer) {
        try {
            CMSEnvelopedDataGenerator g = new CMSEnvelopedDataGenerator();
            g.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(parseCert(certDer)).setProvider(BC));
            return g.generate(new CMSProcessableByteArray(data),
                    new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).setProvider(BC).build()).getEncoded();
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] doSymEncrypt(int algId, byte[] data, byte[] key, int mode) {
        return sym(Cipher.ENCRYPT_MODE, algId, data, key, mode);
    }

    public byte[] doSymDecrypt(int algId, byte[] data, byte[] key, int mode) {
        return sym(Cipher.DECRYPT_MODE, algId, data, key, mode);
    }

    private static byte[] sym(int op, int algId, byte[] data, byte[] key, int mode) {
        String alg;
        int keyLen;
        int block;
        if (algId == 6) {
            alg = "DESede";
            keyLen = 24;
            block = 8;
        } else if (algId == 1025) {
            alg = "SM4";
            keyLen = 16;
            block = 16;
        } else {
            throw new IllegalArgumentException("unsupported symmetric algorithm " + algId);
        }
        if (key == null || key.length < keyLen) {
            throw new IllegalArgumentException("symmetric key shorter than " + keyLen + " bytes");
        }
        try {
            Key k = new SecretKeySpec(Arrays.copyOf(key, keyLen), alg);
            Cipher c = Cipher.getInstance(alg + (mode == 1 ? "/CBC/PKCS5Padding" : "/ECB/PKCS5Padding"), BC);
            if (mode == 1) {
                c.init(op, k, new IvParameterSpec(new byte[block]));
            } else {
                c.init(op, k);
            }
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException((op == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " failed", e);
        }
    }

    private static X509Certificate parseCert(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private static String rdn(X500Principal p, String attr) {
        return stubs.device.SoftToken.rdn(p.getName(X500Principal.RFC2253), attr);
    }
}
