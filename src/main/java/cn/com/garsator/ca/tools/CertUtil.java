/*
 * Parses X.509 certificates given as bare Base64 text, using the Bouncy Castle provider. Each
 * public method first wraps the Base64 into PEM with formarB64Cert, then has a CertificateFactory
 * decode it. The result is the certificate as a one-element chain, its encoded public key, or a
 * chosen subject, issuer or validity field as text. The constructor registers the provider, so
 * these methods rely on an instance created through it.
 */
package cn.com.garsator.ca.tools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CertUtil {

    public CertUtil() {
        // Registers Bouncy Castle so that getInstance with the provider name BC succeeds;
        // Security.addProvider adds nothing when a provider of that name is already installed.
        Security.addProvider(new BouncyCastleProvider());
    }

    public Certificate[] returnChain(String chaincert) throws Exception
    {
        ByteArrayInputStream bIn = new ByteArrayInputStream(formarB64Cert(chaincert).getBytes("UTF-8"));
        CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
        X509Certificate cert = (X509Certificate) cf.generateCertificate(bIn);
        // Only the first certificate in the input is decoded, so the array always holds exactly
        // one entry.
        return new Certificate[] { cert };
    }

    public byte [] returnPublicKey(String chaincert) throws Exception
    {
        ByteArrayInputStream bIn = new ByteArrayInputStream(formarB64Cert(chaincert).getBytes("UTF-8"));
        CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
        X509Certificate cert = (X509Certificate) cf.generateCertificate(bIn);
        // getEncoded gives the key's standard encoding, which for an X.509 public key is DER
        // SubjectPublicKeyInfo.
        return cert.getPublicKey().getEncoded();
    }

    // 将base64证书按每行64字符包装为PEM格式
    private String formarB64Cert(String b64)
    {
        String cert = "-----BEGIN CERTIFICATE-----\n";

        // The line count is the length divided by 64, rounded up. A 130-character input gives 3
        // lines of 64, 64 and 2 characters, and an empty input gives only the header and footer.
        int size = 0;
        if (b64.length() % 64 == 0)
        {
            size = b64.length() / 64;
        } else
        {
            size = b64.length() / 64 + 1;
        }

        for (int i = 0; i < size; i++)
        {
            if (i < size - 1)
            {
                cert += (b64.substring(i * 64, (i + 1) * 64) + "\n");
            } else
            {
                cert += (b64.substring(i * 64) + "\n");
            }
        }

        cert += "-----END CERTIFICATE-----";

        return cert;
    }



    /**
     * 解析证书字段
     * @param str   解析字段
     * @param base64Cert 证书base64字段串
     * @return 字段值，失败时返回空串
     */
    public String parseCert(String str, String base64Cert) {
        // A null field name returns an empty string without parsing anything.
        if(null!=str) {
            try {
                // As in returnChain, the bare Base64 is wrapped as PEM before parsing.
                ByteArrayInputStream bIn = new ByteArrayInputStream(formarB64Cert(base64Cert).getBytes());
                CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
                X509Certificate cert = (X509Certificate)cf.generateCertificate(bIn);
                bIn.close();
                // Upper-casing makes the selector case-insensitive, so dn and DN both match.
                str = str.toUpperCase();
                if ("CN".equals(str)) {
                    String dn = cert.getSubjectDN().getName();
                    // Takes the text after the first CN= and cuts it at the first comma when
                    // another attribute follows; for O=demo, CN=test, C=US this returns test. A
                    // subject without CN= makes index 1 throw ArrayIndexOutOfBoundsException,
                    // which none of the catches below handle.
                    String CN = dn.split("CN=")[1];
                    if (CN.contains(",") && CN.contains("=")) {
                        return CN.split(",")[0];
                    }
                    return CN;
                }
                else if ("DN".equals(str)) {
                    return cert.getSubjectDN().getName();
                }
                else if ("BFZDN".equals(str)) {
                    return cert.getIssuerDN().getName();
                }
                else if ("NOTBEFORE".equals(str)) {
                    // Validity dates are formatted in the JVM's default time zone.
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cert.getNotBefore());
                }
                else if ("NOTAFTER".equals(str)) {
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cert.getNotAfter());
                }
                else {
                    return "";
                }
            } catch (CertificateParsingException e) {
                e.printStackTrace();
                return "";
            } catch (CertificateException e) {
                e.printStackTrace();
                return "";
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
                return "";
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }else {
            return "";
        }
    }

    /**
     * Parses the embedded sample certificate and prints its subject DN.
     */
    public static void main(String[] args) {
        String base64Cert = "MIIB4DCCAYWgAwIBAgIMSAYAAAAAAAHXFY3RMAwGCCqBHM9VAYN1BQAwITELMAkGA1UEBhMCQ04xEjAQBgNVBAMMCXRlc3RjYXNtMjAeFw0yMDA2MjExNjAwMDBaFw0yMTA2MjExNjAwMDBaMH4xCzAJBgNVBAYTAkNOMRAwDgYDVQQDDAcyMjEyMTEyMREwDwYDVQQKDAgxMjEyMTIxMjEPMA0GA1UECwwGMjIxMjEyMQ8wDQYDVQQIDAYxMjEyMTIxEDAOBgNVBAcMBzEyMTIyMTIxFjAUBgkqhkiG9w0BCQEWBzEyMTIyMTIwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAAR/wlBL0Ltuj/v1dgL7/Qpo750ph1AONONT6TwbQHa7qcj95EwmpTADGBAMPa2ut4jnJreOn+PcsezUD7GMTmQuo0QwQjAdBgNVHSUEFjAUBggrBgEFBQcDAgYIKwYBBQUHAwQwDgYDVR0PAQH/BAQDAgDAMBEGCWCGSAGG+EIBAQQEAwIAgDAMBggqgRzPVQGDdQUAA0cAMEQCIApUBaAWxs4GII/X7vsEXgRbpeAOvc1Rs2PlkODq9gFHAiAa/cdQRIxqD1gWGUpdpaYTz6IUAmkOG6Ay5a8EgHGheA==";
        String certDN = new CertUtil().parseCert("DN", base64Cert);
        System.out.println(certDN);
    }
}
