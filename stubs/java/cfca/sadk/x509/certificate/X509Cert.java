package cfca.sadk.x509.certificate;

/*
 * STAND-IN for CFCA SADK's X.509 certificate: made from DER, PEM or Base64 text bytes.
 */

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class X509Cert {

    private final X509Certificate certificate;

    public X509Cert(byte[] data) throws Exception {
        byte[] der = data;
        if (data.length > 0 && data[0] != 0x30) {
            String text = new String(data, StandardCharsets.US_ASCII)
                    .replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s", "");
            der = java.util.Base64.getDecoder().decode(text);
        }
        certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    public X509Certificate getX509Certificate() {
        return certificate;
    }

    public byte[] getEncoded() throws Exception {
        return certificate.getEncoded();
    }
}
