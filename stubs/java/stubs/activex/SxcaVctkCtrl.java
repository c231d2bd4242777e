package stubs.activex;

/*
 * STAND-IN for SXCA's signing toolkit control "VCTK" (CLSID B0EF56AD-D711-412D-BE74-A751595F3633), reached
 * through jacob by test/SXCA_Test/SXCASignUtil (SXCAService), on the software token:
 *   Initialize(xml) / Finalize() -> 0;  SetCertChooseType(n) -> 0;  SetFileNameUseUTF8(n) -> 0
 *   SetCert("SC", "", "", "", issuerDN, "") -> 0: chooses the signing certificate; the token's single
 *     certificate stands in for the SXCA-issued one, so the issuer DN names it whatever it says
 *   AttachSignStr("", text) / DetachSignStr("", text) -> Base64 PKCS#7 (CMS) SignedData, SHA1withRSA, the
 *     certificate included, no signed attributes (the signature value is the plain PKCS#1 signature of the
 *     text); the real control asks the PIN in its own dialog, this one signs with the token as it is
 *   VerifyAttachedSign(p7) / VerifyDetachedSignStr(p7, text) -> 0 when valid, else an error code
 *   getCertInfo("VS", 0, "") -> subject DN of the last verified signer, "" when the last verify failed
 * Text is taken byte for byte when every character is below 256 (a C char buffer), else as UTF-8.
 * "" or a negative code on failure, with the last error set.
 */

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import stubs.device.SoftToken;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;

public class SxcaVctkCtrl extends ComControl {

    private static final String[] NAMES = {"Initialize", "Finalize", "SetCertChooseType", "SetCert",
            "SetFileNameUseUTF8", "AttachSignStr", "DetachSignStr", "VerifyAttachedSign", "VerifyDetachedSignStr",
            "getCertInfo"};

    private boolean certChosen;
    private String verifiedSigner = "";

    @Override
    protected String[] names() {
        return NAMES;
    }

    @Override
    protected Object call(String name, Object[] args) throws Exception {
        switch (name) {
            case "Initialize":
            case "Finalize":
                certChosen = false;
                ok();
                return 0;
            case "SetCertChooseType":
            case "SetFileNameUseUTF8":
                ok();
                return 0;
            case "SetCert":
                if (device() == null) {
                    return -1;
                }
                certChosen = true;
                ok();
                return 0;
            case "AttachSignStr":
                return sign(str(args, 1), true);
            case "DetachSignStr":
                return sign(str(args, 1), false);
            case "VerifyAttachedSign":
                return verify(str(args, 0), null);
            case "VerifyDetachedSignStr":
                return verify(str(args, 0), str(args, 1));
            case "getCertInfo":
                return verifiedSigner;
            default:
                throw new ComError(0x80020006, "Unknown name: " + name);
        }
    }

    private SoftToken device() {
        try {
            return SoftToken.get();
        } catch (RuntimeException e) {
            fail(-1, "未检测到证书设备");
            return null;
        }
    }

    private String sign(String text, boolean attach) {
        SoftToken t = device();
        if (t == null) {
            return "";
        }
        if (!certChosen) {
            fail(-2, "未设置签名证书");
            return "";
        }
        try {
            CMSSignedDataGenerator g = new CMSSignedDataGenerator();
            g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .setDirectSignature(true)
                    .build(new JcaContentSignerBuilder("SHA1withRSA").build(t.key()), t.cert()));
            g.addCertificates(new JcaCertStore(Collections.singletonList(t.cert())));
            CMSSignedData p7 = g.generate(new CMSProcessableByteArray(bytes(text)), attach);
            ok();
            return Base64.getEncoder().encodeToString(p7.getEncoded());
        } catch (Exception e) {
            fail(-3, "签名失败: " + e.getMessage());
            return "";
        }
    }

    @SuppressWarnings("unchecked")
    private int verify(String p7b64, String text) {
        verifiedSigner = "";
        try {
            byte[] p7 = Base64.getDecoder().decode(p7b64.replaceAll("\\s", ""));
            CMSSignedData sd = text == null ? new CMSSignedData(p7)
                    : new CMSSignedData(new CMSProcessableByteArray(bytes(text)), p7);
            for (SignerInformation si : sd.getSignerInfos().getSigners()) {
                Collection<X509CertificateHolder> certs = sd.getCertificates().getMatches(si.getSID());
                if (certs.isEmpty()) {
                    return fail(-4, "签名中没有证书");
                }
                X509CertificateHolder c = certs.iterator().next();
                if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(c))) {
                    return fail(-5, "签名验证失败");
                }
                verifiedSigner = c.getSubject().toString();
            }
            if (verifiedSigner.isEmpty()) {
                return fail(-4, "签名中没有签名者");
            }
            ok();
            return 0;
        } catch (Exception e) {
            return fail(-5, "签名验证失败: " + e.getMessage());
        }
    }

    private static byte[] bytes(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0xff) {
                return text.getBytes(StandardCharsets.UTF_8);
            }
        }
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
