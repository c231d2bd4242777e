package net.netca.pki;

/*
 * STAND-IN for the NETCA (网证通) PKI SDK's certificate object, net.netca.pki.Certificate, with the
 * members NETCAService calls: pemEncode(), getSubjectO(), getSerialNumber(). It wraps the X.509
 * certificate of the software token (stubs.device.SoftToken); every answer is read from that
 * certificate.
 */

import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.security.auth.x500.X500Principal;

import stubs.device.SoftToken;

public class Certificate {

    private final X509Certificate cert;

    /** Stand-in plumbing: made by cn.com.wzt.kpi.NetcaPKI from the token's certificate. */
    public Certificate(X509Certificate cert) {
        this.cert = cert;
    }

    /** Stand-in plumbing: the wrapped certificate. */
    public X509Certificate x509() {
        return cert;
    }

    /** PEM text, lines of 64 characters ended by CR LF. */
    public String pemEncode() throws PkiException {
        try {
            String b64 = Base64.getMimeEncoder(64, "\r\n".getBytes()).encodeToString(cert.getEncoded());
            return "-----BEGIN CERTIFICATE-----\r\n" + b64 + "\r\n-----END CERTIFICATE-----\r\n";
        } catch (Exception e) {
            throw new PkiException("pemEncode failed", e);
        }
    }

    /** The subject's organisation (O). */
    public String getSubjectO() {
        return SoftToken.rdn(cert.getSubjectX500Principal().getName(X500Principal.RFC2253), "O");
    }

    /** The serial number in upper-case hex. */
    public String getSerialNumber() {
        return cert.getSerialNumber().toString(16).toUpperCase();
    }
}
