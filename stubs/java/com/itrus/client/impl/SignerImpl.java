package com.itrus.client.impl;

/*
 * STAND-IN for the 天威诚信 (iTrus) client SDK signer com.itrus.client.impl.SignerImpl. Written from
 * the call sites in TWCXCAService; it works on the software token (stubs.device.SoftToken), which
 * stands in for the iTrus USB key.
 * - isUsbKeyExist(): the token can be opened; login(pin): the PIN is right (then decryptRaw,
 *   signMessage and signMessageRaw may be used; before a login they throw CAException).
 * - getSymmKeySeed(seed): a 24-character key, upper-case hex of SHA-256(seed).
 * - encryptRaw/decryptRaw: RSA PKCS#1 to the certificate / with the private key.
 * - encryptFile/decryptFile: AES-128-CBC with a key derived from the key text (SoftToken.aes).
 * - signMessage(text): PKCS#7 (CMS) SignedData of the text's UTF-8 bytes (attached, SHA1withRSA),
 *   Base64 in lines of 76 characters ended by "\n".
 * - signMessageRaw(data): PKCS#1 SHA1withRSA signature of the data.
 */

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Hex;

import com.itrus.client.ISigner;
import com.itrus.exception.CAException;

import stubs.device.SoftToken;

public class SignerImpl implements ISigner {

    private boolean loggedIn = false;

    @Override
    public boolean isUsbKeyExist() throws CAException {
        try {
            SoftToken.get();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public boolean login(String password) throws CAException {
        token();
        loggedIn = SoftToken.checkPin(password);
        return loggedIn;
    }

    @Override
    public X509Certificate getSignCert() throws CAException {
        return token().cert();
    }

    @Override
    public String getSignCertCN() throws CAException {
        return SoftToken.rdn(token().cert().getSubjectX500Principal().getName(X500Principal.RFC2253), "CN");
    }

    @Override
    public String getSymmKeySeed(String seed) throws CAException {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            return Hex.toHexString(d).substring(0, 24).toUpperCase();
        } catch (Exception e) {
            throw new CAException("getSymmKeySeed failed", e);
        }
    }

    @Override
    public byte[] encryptRaw(byte[] data) throws CAException {
        try {
            return token().encrypt(data);
        } catch (IllegalStateException e) {
            throw new CAException(e.getMessage(), e);
        }
    }

    @Override
    public byte[] decryptRaw(byte[] data) throws CAException {
        try {
            return opened().decrypt(data);
        } catch (IllegalStateException e) {
            throw new CAException(e.getMessage(), e);
        }
    }

    @Override
    public boolean encryptFile(String inPath, String outPath, String key) throws CAException {
        return file(true, inPath, outPath, key);
    }

    @Override
    public boolean decryptFile(String inPath, String outPath, String key) throws CAException {
        return file(false, inPath, outPath, key);
    }

    private boolean file(boolean encrypt, String inPath, String outPath, String key) {
        try {
            Files.write(Paths.get(outPath), SoftToken.aes(encrypt, key, Files.readAllBytes(Paths.get(inPath))));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String signMessage(String message) throws CAException {
        SoftToken t = opened();
        try {
            CMSSignedDataGenerator g = new CMSSignedDataGenerator();
            g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder("SHA1withRSA").build(t.key()), t.cert()));
            g.addCertificates(new JcaCertStore(Collections.singletonList(t.cert())));
            byte[] p7 = g.generate(new CMSProcessableByteArray(message.getBytes(StandardCharsets.UTF_8)), true).getEncoded();
            return Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(p7);
        } catch (Exception e) {
            throw new CAException("signMessage failed", e);
        }
    }

    @Override
    public byte[] signMessageRaw(byte[] data) throws CAException {
        try {
            return opened().sign(data, "SHA1withRSA");
        } catch (IllegalStateException e) {
            throw new CAException(e.getMessage(), e);
        }
    }

    private static SoftToken token() throws CAException {
        try {
            return SoftToken.get();
        } catch (IllegalStateException e) {
            throw new CAException(e.getMessage(), e);
        }
    }

    private SoftToken opened() throws CAException {
        SoftToken t = token();
        if (!loggedIn) {
            throw new CAException("请先登录USB Key");
        }
        return t;
    }
}
