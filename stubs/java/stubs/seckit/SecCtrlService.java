package stubs.seckit;

/*
 * STAND-IN for the local security control service on ws://127.0.0.1:9002/ that cn/com/sh/SecCtrl talks to.
 * Written from that caller; every answer is computed on the software token stubs.device.SoftToken (one RSA
 * key pair and certificate, used for signing and encryption alike).
 * Request: one JSON text frame {"F": function, "P": {params}}; string params URL-encoded (UTF-8) except
 * getCertInfoByOid's OID and verifyPin's Pin. Frames that are not JSON (the client's greeting) get no reply.
 * Reply: {"R": "T" | "F", "V": URL-encoded result, "" on failure}. Binary values are Base64 (DER for
 * certificates and keys); certificates in and out are one-line Base64 DER.
 *   1 getVersion                     V the service version (plain: SecCtrl does not URL-decode it)
 *   2 setProv Prov, Alg, Path        R: T when Alg is ALGID_AUTO (0) or fits the device key (1 RSA1024, 2 RSA2048;
 *                                    3 SM2 is not held); the key size genKeyPair makes
 *   3 setParam Name, Data / 4 getParam Name   service-wide named values
 *   6 genKeyPair                     V new key pair's public key (SubjectPublicKeyInfo), pending for saveCert
 *   7 makeP10 DN, Alg                V PKCS#10 request for DN on the pending key (made now, Alg as in setProv, if
 *                                    none), SHA256withRSA
 *   8 saveCert SignCert, EncCert, EncKey   R: T when SignCert holds the pending public key; from then on the
 *                                    device signs with that pair (until the service stops). EncCert with EncKey
 *                                    (a CMS EnvelopedData to SignCert holding the PKCS#8 encryption key) sets the
 *                                    encryption pair; without them it is the sign pair
 *   9 saveCertChain CertChain        R: T when the chain (PKCS#7 certificates or concatenated DER) parses; kept
 *  10 getCert Type                   V the certificate: 1 ENCRYPT_TYPE, 2 SIGN_TYPE
 *  11 getCertInfo Cert, Type         V item 1..23 (SecCtrl.X509_CERT_*): version, serial (hex), signature
 *                                    algorithm, issuer C O OU S CN L E, not-before / not-after
 *                                    ("yyyy-MM-dd HH:mm:ss"), subject C O OU S CN L E, issuer DN, subject DN,
 *                                    public key (Base64 DER), CRL distribution point URIs (";")
 *  12 getCertInfoByOid Cert, OID     V the subject attribute with that OID, else the extension's value (Base64 DER)
 *  13 genRandom Len                  V Len random bytes
 *  14 hashData Data, Alg / 15 hashFile File, Alg   V digest of the UTF-8 text / the file; Alg 1 SHA1, 2 SHA256,
 *                                    3 SHA512, 4 MD5, 5 MD4, 6 SM3
 *  16 signData Data, Alg             V PKCS#1 signature (<hash Alg>withRSA) of the UTF-8 text; needs verifyPin
 *  17 verifySignData Data, SignData, Cert, Alg   R: T when it verifies with Cert
 *  18 verifyP7SignData P7SignData    R: T when the CMS SignedData (attached) verifies with its own certificates
 *  19 importP12Cert P12, Pin         R: T when the PKCS#12 opens with Pin; its key and certificate become the
 *                                    device pair (until the service stops)
 *  21 symmEncrypt Data, Key, Alg / 22 symmDecrypt  V Base64 cipher text of the UTF-8 text / the text; Key Base64
 *                                    raw key; Alg 3 3DES-ECB, 4 3DES-CBC, 5 AES128-ECB, 6 AES128-CBC,
 *                                    7 AES192-ECB, 8 AES192-CBC (zero IV, PKCS#5 padding)
 *  29 symmEncryptFile / 30 symmDecryptFile InFile, OutFile, Key, Alg   R: T when OutFile is written
 *  23 makeEnvelope Data, Cert        V CMS EnvelopedData (AES128-CBC, RSA to Cert) of the UTF-8 text
 *  24 openEnvelope Envelope          V the text; needs verifyPin
 *  25 verifyPin Pin                  R: T when Pin is the token's PIN (logs in; a wrong PIN logs out)
 *  26 getSeal Num                    V seal record Num (1, the only one): Base64 JSON {Name, Pic (PNG), Cert,
 *                                    Sign (SHA256withRSA of Name + Pic by the device)}
 *  27 getSealItem Seal, Type         V item 1 Name, 2 Pic, 3 Cert, 4 Sign
 *  28 verifySeal Seal                R: T when Sign verifies with Cert
 * Start: java -cp <class path> stubs.seckit.SecCtrlService   (tests: SecCtrlService.start() / stop()).
 */

import com.alibaba.fastjson.JSONObject;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.java_websocket.WebSocket;
import stubs.device.SoftToken;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SecCtrlService {

    public static final int PORT = 9002;
    public static final String VERSION = "1.0.0";

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static LoopbackWsService server;

    /* Device state, service-wide (each SecCtrl call comes on a new connection). */
    private final Map<String, String> params = new HashMap<>();
    private final List<X509Certificate> chain = new ArrayList<>();
    private int provAlg;
    private KeyPair pending;
    private PrivateKey signKey;
    private X509Certificate signCert;
    private PrivateKey encKey;
    private X509Certificate encCert;
    private boolean loggedIn;

    private SecCtrlService() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("SecCtrl service stand-in on ws://127.0.0.1:" + PORT + "/");
    }

    /** Starts the service on 127.0.0.1:9002 (once; later calls do nothing). */
    public static synchronized void start() throws IOException {
        if (server == null) {
            LoopbackWsService s = new LoopbackWsService(PORT, new SecCtrlService()::answer);
            s.begin();
            server = s;
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.end();
            server = null;
        }
    }

    private synchronized String answer(WebSocket conn, String text) {
        JSONObject req;
        try {
            req = JSONObject.parseObject(text);
        } catch (RuntimeException e) {
            return null;
        }
        JSONObject p = req.getJSONObject("P");
        if (p == null) {
            p = new JSONObject();
        }
        try {
            return call(req.getIntValue("F"), p);
        } catch (Exception e) {
            return fail();
        }
    }

    private String call(int f, JSONObject p) throws Exception {
        switch (f) {
            case 1:
                return value(VERSION);
            case 2:
                provAlg = p.getIntValue("Alg");
                params.put("Prov", arg(p, "Prov"));
                params.put("Path", arg(p, "Path"));
                return ok(provAlg == 0 || provAlg == rsaAlg(device().cert().getPublicKey()));
            case 3:
                params.put(arg(p, "Name"), arg(p, "Data"));
                return ok(true);
            case 4:
                return value(params.get(arg(p, "Name")));
            case 6:
                pending = newKeyPair(provAlg);
                return value(b64(pending.getPublic().getEncoded()));
            case 7: {
                if (pending == null) {
                    pending = newKeyPair(p.getIntValue("Alg"));
                }
                X500Name dn = new X500Name(BCStyle.INSTANCE, arg(p, "DN"));
                byte[] csr = new JcaPKCS10CertificationRequestBuilder(dn, pending.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(pending.getPrivate())).getEncoded();
                return value(b64(csr));
            }
            case 8: {
                X509Certificate sc = cert(arg(p, "SignCert"));
                if (pending == null || !Arrays.equals(sc.getPublicKey().getEncoded(), pending.getPublic().getEncoded())) {
                    return ok(false);
                }
                PrivateKey ek = pending.getPrivate();
                X509Certificate ec = sc;
                String encCertText = arg(p, "EncCert");
                if (!encCertText.isEmpty()) {
                    ec = cert(encCertText);
                    byte[] pkcs8 = open(pending.getPrivate(), unb64(arg(p, "EncKey")));
                    ek = KeyFactory.getInstance(ec.getPublicKey().getAlgorithm())
                            .generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
                }
                signKey = pending.getPrivate();
                signCert = sc;
                encKey = ek;
                encCert = ec;
                pending = null;
                return ok(true);
            }
            case 9: {
                byte[] der = unb64(arg(p, "CertChain"));
                Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509")
                        .generateCertificates(new ByteArrayInputStream(der));
                if (certs.isEmpty()) {
                    return ok(false);
                }
                chain.clear();
                for (Certificate c : certs) {
                    chain.add((X509Certificate) c);
                }
                return ok(true);
            }
            case 10: {
                int type = p.getIntValue("Type");
                if (type == 1) {
                    return value(b64(currentEncCert().getEncoded()));
                }
                if (type == 2) {
                    return value(b64(currentSignCert().getEncoded()));
                }
                return fail();
            }
            case 11:
                return value(certInfo(cert(arg(p, "Cert")), p.getIntValue("Type")));
            case 12: {
                X509Certificate c = cert(arg(p, "Cert"));
                ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(p.getString("OID"));
                String v = rdn(X500Name.getInstance(c.getSubjectX500Principal().getEncoded()), oid);
                if (v.isEmpty()) {
                    byte[] ext = c.getExtensionValue(oid.getId());
                    v = ext == null ? "" : b64(ASN1OctetString.getInstance(ext).getOctets());
                }
                return value(v);
            }
            case 13: {
                int len = p.getIntValue("Len");
                if (len <= 0) {
                    return fail();
                }
                byte[] r = new byte[len];
                new SecureRandom().nextBytes(r);
                return value(b64(r));
            }
            case 14:
                return value(b64(digest(p.getIntValue("Alg")).digest(arg(p, "Data").getBytes(StandardCharsets.UTF_8))));
            case 15:
                return value(b64(digest(p.getIntValue("Alg")).digest(Files.readAllBytes(Paths.get(arg(p, "File"))))));
            case 16: {
                if (!loggedIn) {
                    return fail();
                }
                Signature s = Signature.getInstance(hashName(p.getIntValue("Alg")) + "withRSA", BC);
                s.initSign(currentSignKey());
                s.update(arg(p, "Data").getBytes(StandardCharsets.UTF_8));
                return value(b64(s.sign()));
            }
            case 17: {
                Signature s = Signature.getInstance(hashName(p.getIntValue("Alg")) + "withRSA", BC);
                s.initVerify(cert(arg(p, "Cert")).getPublicKey());
                s.update(arg(p, "Data").getBytes(StandardCharsets.UTF_8));
                return ok(s.verify(unb64(arg(p, "SignData"))));
            }
            case 18: {
                CMSSignedData sd = new CMSSignedData(unb64(arg(p, "P7SignData")));
                Collection<SignerInformation> signers = sd.getSignerInfos().getSigners();
                boolean good = !signers.isEmpty() && sd.getSignedContent() != null;
                for (SignerInformation si : signers) {
                    @SuppressWarnings("unchecked")
                    Collection<X509CertificateHolder> match = sd.getCertificates().getMatches(si.getSID());
                    good &= !match.isEmpty() && si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC)
                            .build(match.iterator().next()));
                }
                return ok(good);
            }
            case 19: {
                char[] pin = arg(p, "Pin").toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try {
                    ks.load(new ByteArrayInputStream(unb64(arg(p, "P12"))), pin);
                } catch (IOException e) {
                    return ok(false);
                }
                for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
                    String alias = e.nextElement();
                    if (ks.isKeyEntry(alias)) {
                        signKey = (PrivateKey) ks.getKey(alias, pin);
                        signCert = (X509Certificate) ks.getCertificate(alias);
                        encKey = signKey;
                        encCert = signCert;
                        return ok(true);
                    }
                }
                return ok(false);
            }
            case 21:
                return value(b64(symm(Cipher.ENCRYPT_MODE, p, arg(p, "Data").getBytes(StandardCharsets.UTF_8))));
            case 22:
                return value(new String(symm(Cipher.DECRYPT_MODE, p, unb64(arg(p, "Data"))), StandardCharsets.UTF_8));
            case 29:
            case 30: {
                byte[] in = Files.readAllBytes(Paths.get(arg(p, "InFile")));
                byte[] out = symm(f == 29 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, p, in);
                Files.write(Paths.get(arg(p, "OutFile")), out);
                return ok(true);
            }
            case 23: {
                CMSEnvelopedDataGenerator g = new CMSEnvelopedDataGenerator();
                g.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert(arg(p, "Cert"))).setProvider(BC));
                byte[] env = g.generate(new CMSProcessableByteArray(arg(p, "Data").getBytes(StandardCharsets.UTF_8)),
                        new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(BC).build()).getEncoded();
                return value(b64(env));
            }
            case 24:
                if (!loggedIn) {
                    return fail();
                }
                return value(new String(open(currentEncKey(), unb64(arg(p, "Envelope"))), StandardCharsets.UTF_8));
            case 25:
                device();
                loggedIn = SoftToken.checkPin(p.getString("Pin"));
                return ok(loggedIn);
            case 26: {
                if (p.getIntValue("Num") != 1) {
                    return fail();
                }
                JSONObject seal = new JSONObject(true);
                seal.put("Name", SoftToken.rdn(currentSignCert().getSubjectX500Principal().getName(), "CN"));
                seal.put("Pic", b64(SoftToken.sealImage()));
                seal.put("Cert", b64(currentSignCert().getEncoded()));
                Signature s = Signature.getInstance("SHA256withRSA");
                s.initSign(currentSignKey());
                s.update((seal.getString("Name") + seal.getString("Pic")).getBytes(StandardCharsets.UTF_8));
                seal.put("Sign", b64(s.sign()));
                return value(b64(seal.toJSONString().getBytes(StandardCharsets.UTF_8)));
            }
            case 27: {
                JSONObject seal = seal(arg(p, "Seal"));
                String[] items = {null, "Name", "Pic", "Cert", "Sign"};
                int type = p.getIntValue("Type");
                return type >= 1 && type <= 4 ? value(seal.getString(items[type])) : fail();
            }
            case 28: {
                JSONObject seal = seal(arg(p, "Seal"));
                Signature s = Signature.getInstance("SHA256withRSA");
                s.initVerify(cert(seal.getString("Cert")).getPublicKey());
                s.update((seal.getString("Name") + seal.getString("Pic")).getBytes(StandardCharsets.UTF_8));
                return ok(s.verify(unb64(seal.getString("Sign"))));
            }
            default:
                return fail();
        }
    }

    private static SoftToken device() {
        return SoftToken.get();
    }

    private PrivateKey currentSignKey() {
        return signKey != null ? signKey : device().key();
    }

    private X509Certificate currentSignCert() {
        return signCert != null ? signCert : device().cert();
    }

    private PrivateKey currentEncKey() {
        return encKey != null ? encKey : device().key();
    }

    private X509Certificate currentEncCert() {
        return encCert != null ? encCert : device().cert();
    }

    /** 1 for a 1024-bit RSA key, 2 for 2048, else -1. */
    private static int rsaAlg(java.security.PublicKey key) {
        if (!(key instanceof RSAKey)) {
            return -1;
        }
        int bits = ((RSAKey) key).getModulus().bitLength();
        return bits == 1024 ? 1 : bits == 2048 ? 2 : -1;
    }

    private static KeyPair newKeyPair(int alg) throws Exception {
        if (alg != 0 && alg != 1 && alg != 2) {
            throw new IllegalArgumentException("key algorithm " + alg + " not held");
        }
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(alg == 1 ? 1024 : 2048);
        return g.generateKeyPair();
    }

    private static String certInfo(X509Certificate c, int type) throws Exception {
        X500Name issuer = X500Name.getInstance(c.getIssuerX500Principal().getEncoded());
        X500Name subject = X500Name.getInstance(c.getSubjectX500Principal().getEncoded());
        ASN1ObjectIdentifier[] parts = {BCStyle.C, BCStyle.O, BCStyle.OU, BCStyle.ST, BCStyle.CN, BCStyle.L, BCStyle.E};
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (type >= 4 && type <= 10) {
            return rdn(issuer, parts[type - 4]);
        }
        if (type >= 13 && type <= 19) {
            return rdn(subject, parts[type - 13]);
        }
        switch (type) {
            case 1:
                return String.valueOf(c.getVersion());
            case 2:
                return c.getSerialNumber().toString(16).toUpperCase();
            case 3:
                return c.getSigAlgName();
            case 11:
                return fmt.format(c.getNotBefore());
            case 12:
                return fmt.format(c.getNotAfter());
            case 20:
                return c.getIssuerX500Principal().getName();
            case 21:
                return c.getSubjectX500Principal().getName();
            case 22:
                return b64(c.getPublicKey().getEncoded());
            case 23: {
                byte[] ext = c.getExtensionValue(Extension.cRLDistributionPoints.getId());
                if (ext == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (DistributionPoint dp : CRLDistPoint.getInstance(ASN1OctetString.getInstance(ext).getOctets())
                        .getDistributionPoints()) {
                    DistributionPointName n = dp.getDistributionPoint();
                    if (n != null && n.getType() == DistributionPointName.FULL_NAME) {
                        for (GeneralName gn : GeneralNames.getInstance(n.getName()).getNames()) {
                            if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
                                sb.append(sb.length() > 0 ? ";" : "").append(gn.getName().toString());
                            }
                        }
                    }
                }
                return sb.toString();
            }
            default:
                return "";
        }
    }

    private static String rdn(X500Name name, ASN1ObjectIdentifier oid) {
        StringBuilder sb = new StringBuilder();
        for (RDN r : name.getRDNs(oid)) {
            sb.append(sb.length() > 0 ? "," : "").append(IETFUtils.valueToString(r.getFirst().getValue()));
        }
        return sb.toString();
    }

    private static MessageDigest digest(int alg) throws Exception {
        return MessageDigest.getInstance(hashName(alg), BC);
    }

    private static String hashName(int alg) {
        switch (alg) {
            case 1:
                return "SHA1";
            case 2:
                return "SHA256";
            case 3:
                return "SHA512";
            case 4:
                return "MD5";
            case 5:
                return "MD4";
            case 6:
                return "SM3";
            default:
                throw new IllegalArgumentException("hash algorithm " + alg);
        }
    }

    private static byte[] symm(int mode, JSONObject p, byte[] data) throws Exception {
        int alg = p.getIntValue("Alg");
        if (alg < 3 || alg > 8) {
            throw new IllegalArgumentException("symmetric algorithm " + alg);
        }
        boolean des = alg <= 4;
        boolean cbc = alg % 2 == 0;
        String name = des ? "DESede" : "AES";
        byte[] key = unb64(arg(p, "Key"));
        int keyLen = des ? 24 : alg <= 6 ? 16 : 24;
        if (key.length != keyLen) {
            throw new IllegalArgumentException("key length " + key.length);
        }
        Cipher c = Cipher.getInstance(name + (cbc ? "/CBC" : "/ECB") + "/PKCS5Padding", BC);
        if (cbc) {
            c.init(mode, new SecretKeySpec(key, name), new IvParameterSpec(new byte[des ? 8 : 16]));
        } else {
            c.init(mode, new SecretKeySpec(key, name));
        }
        return c.doFinal(data);
    }

    /** The content of a CMS EnvelopedData, opened with the private key. */
    private static byte[] open(PrivateKey key, byte[] envelope) throws Exception {
        CMSEnvelopedData env = new CMSEnvelopedData(envelope);
        RecipientInformation ri = env.getRecipientInfos().getRecipients().iterator().next();
        return ri.getContent(new JceKeyTransEnvelopedRecipient(key).setProvider(BC));
    }

    private static JSONObject seal(String b64) {
        return JSONObject.parseObject(new String(unb64(b64), StandardCharsets.UTF_8));
    }

    private static X509Certificate cert(String b64) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(new X509CertificateHolder(unb64(b64)));
    }

    /** A URL-encoded string parameter, decoded ("" when missing). */
    private static String arg(JSONObject p, String name) throws UnsupportedEncodingException {
        String v = p.getString(name);
        return v == null ? "" : URLDecoder.decode(v, "UTF-8");
    }

    private static byte[] unb64(String s) {
        return Base64.getMimeDecoder().decode(s);
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private static String ok(boolean good) {
        return reply(good ? "T" : "F", "");
    }

    private static String value(String v) throws UnsupportedEncodingException {
        if (v == null || v.isEmpty()) {
            return fail();
        }
        return reply("T", URLEncoder.encode(v, "UTF-8"));
    }

    private static String fail() {
        return reply("F", "");
    }

    private static String reply(String r, String v) {
        JSONObject res = new JSONObject(true);
        res.put("R", r);
        res.put("V", v);
        return res.toJSONString();
    }
}
