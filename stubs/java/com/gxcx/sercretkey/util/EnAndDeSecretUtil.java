package com.gxcx.sercretkey.util;

/*
 * STAND-IN for the scan-code signing SDK helper (ZZHL caType)
 * com.gxcx.sercretkey.util.EnAndDeSecretUtil. Written from its call sites in ZZHLCommonService:
 * aesEncode(encCert, text) seals the text to the encryption certificate (Base64 DER) the signing
 * server gave: a random AES-128 key encrypts the UTF-8 text (AES/CBC/PKCS5Padding, IV in front),
 * and that key is RSA-encrypted (PKCS#1) to the certificate's public key.
 * Result: Base64 of [2-byte length of the RSA block][RSA block][IV + AES data].
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EnAndDeSecretUtil {

    public static String aesEncode(String encCert, String text) throws Exception {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(encCert)));
        SecureRandom rnd = new SecureRandom();
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        rnd.nextBytes(key);
        rnd.nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] body = aes.doFinal(text.getBytes(StandardCharsets.UTF_8));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
        byte[] wrapped = rsa.doFinal(key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(wrapped.length >> 8);
        out.write(wrapped.length);
        out.write(wrapped);
        out.write(iv);
        out.write(body);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
