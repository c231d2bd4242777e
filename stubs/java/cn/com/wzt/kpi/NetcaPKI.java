package cn.com.wzt.kpi;

/*
 * STAND-IN for the NETCA (网证通) key SDK class cn.com.wzt.kpi.NetcaPKI. Written from its call sites
 * in NETCAService; each member works on the software token (stubs.device.SoftToken), which stands
 * in for the NETCA USB key: PIN check, certificate, envelope encryption to the certificate,
 * decryption, PKCS#1 signing, digest, random key, seal picture.
 * The token holds one key pair, so the encryption certificate (type 1) and the signing certificate
 * (type 2) are the same certificate.
 * The NETCA project extension (1.3.6.1.4.1.18760.41.1) is read from the certificate; the software
 * token's certificate has none, so the value the key's certificate would carry comes from the
 * setting bid.token.netca.ext / BID_TOKEN_NETCA_EXT (default empty: "not a key of this project").
 */

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import net.netca.pki.Certificate;
import net.netca.pki.PkiException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.util.encoders.Hex;

import stubs.device.SoftToken;

public class NetcaPKI {

    /** true when the PIN opens the key; throws when there is no key. */
    public static boolean verifyUserPwd(String pwd) {
        SoftToken.get();
        return SoftToken.checkPin(pwd);
    }

    /** 1 = encryption certificate, 2 = signing certificate. */
    public static Certificate getX509Certificate(int type) {
        return new Certificate(SoftToken.get().cert());
    }

    /** The text value of the certificate extension with this OID, "" when there is none. */
    public static String getExtensionValue(Certificate certificate, String oid) throws PkiException {
        byte[] ext = certificate.x509().getExtensionValue(oid);
        if (ext == null) {
            return SoftToken.setting("bid.token.netca.ext", "BID_TOKEN_NETCA_EXT", "");
        }
        try {
            byte[] inner = ASN1OctetString.getInstance(ext).getOctets();
            ASN1Primitive value = ASN1Primitive.fromByteArray(inner);
            if (value instanceof ASN1String) {
                return ((ASN1String) value).getString();
            }
            if (value instanceof ASN1OctetString) {
                return new String(((ASN1OctetString) value).getOctets(), StandardCharsets.UTF_8);
            }
            return new String(inner, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new PkiException("bad extension " + oid, e);
        }
    }

    /** A random 24-character symmetric key. */
    public static String getSecureKey() throws PkiException {
        return SoftToken.randomKey().substring(0, 24).toUpperCase();
    }

    /** Envelope: the text's UTF-8 bytes RSA-encrypted to the certificate's public key, Base64. */
    public static String encryptPubKey(String text, Certificate certificate) throws PkiException {
        try {
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(javax.crypto.Cipher.ENCRYPT_MODE, certificate.x509().getPublicKey());
            return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new PkiException("encrypt failed", e);
        }
    }

    /** Opens an envelope made by encryptPubKey with the key's private key; the PIN must be right. */
    public static String decryptPriKey(String envelope, String pwd) throws PkiException {
        SoftToken token = login(pwd);
        try {
            return new String(token.decrypt(Base64.getDecoder().decode(envelope)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new PkiException("decrypt failed", e);
        }
    }

    /** SHA-256 digest of the data as upper-case hex. */
    public static String hashDataHex(byte[] data) throws PkiException {
        try {
            return Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(data)).toUpperCase();
        } catch (Exception e) {
            throw new PkiException("hash failed", e);
        }
    }

    /** PKCS#1 signature (SHA1withRSA) of the data, Base64; the PIN must be right. */
    public static String signData(byte[] data, String pwd) throws PkiException {
        return Base64.getEncoder().encodeToString(login(pwd).sign(data, "SHA1withRSA"));
    }

    /** The text as UTF-8 bytes. */
    public static byte[] convertByte(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** The seal picture the key holds (PNG bytes). */
    public static byte[] getSignPicture() {
        SoftToken.get();
        return SoftToken.sealImage();
    }

    private static SoftToken login(String pwd) throws PkiException {
        try {
            return SoftToken.login(pwd);
        } catch (IllegalStateException e) {
            throw new PkiException(e.getMessage(), e);
        }
    }
}
