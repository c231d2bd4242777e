package cfca.sadk.seal.util;

/*
 * STAND-IN for CFCA SADK's asynchronous (external-key) PDF seal, done with iText 5:
 *  signCoordinates      draws the seal pictures (every appearance but the last as a picture, the last as the
 *                       visible signature field), reserves the signature, and gives the PKCS#7 signed attributes
 *                       to sign to the P7 signer of the settings (CFCAP7Signer.getHashValue);
 *  combineExternalP7Signature  builds the detached PKCS#7 (CMS) from the signature made outside and writes it
 *                       into the reserved place. Both calls get the same appearance list, which links them.
 */

import cfca.sadk.com.itextpdf.kernel.geom.Rectangle;
import cfca.sadk.seal.base.bean.appearance.AbstractAppearance;
import cfca.sadk.seal.base.bean.sign.SealResultInfo;
import cfca.sadk.seal.base.bean.sign.SignInfoConfig;
import cfca.sadk.seal.base.util.AsynCFCASigner;
import cfca.sadk.x509.certificate.X509Cert;

import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.ExternalSignatureContainer;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class AsyncSignatureUtil {

    /** Room reserved for the PKCS#7 in bytes. */
    private static final int ESTIMATED_SIZE = 8192;

    /** Chain and digest of the seals prepared by signCoordinates, by appearance list. */
    private static final Map<List<AbstractAppearance>, Object[]> PENDING =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static SealResultInfo signCoordinates(InputStream pdfIn, OutputStream pdfOut,
                                                 List<AbstractAppearance> appearances, SignInfoConfig signInfo)
            throws Exception {
        if (appearances == null || appearances.isEmpty()) {
            return new SealResultInfo(false, "没有签章外观");
        }
        if (signInfo.getChain() == null || signInfo.getChain().length == 0) {
            return new SealResultInfo(false, "没有签名证书");
        }
        Certificate[] chain = new Certificate[signInfo.getChain().length];
        for (int i = 0; i < chain.length; i++) {
            X509Cert c = signInfo.getChain()[i];
            chain[i] = c.getX509Certificate();
        }
        String hashAlg = hashOf(signInfo.getSignAlg());
        PdfReader reader = new PdfReader(pdfIn);
        try {
            PdfStamper stamper = PdfStamper.createSignature(reader, pdfOut, '\0', null, true);
            int pages = reader.getNumberOfPages();
            for (AbstractAppearance a : appearances) {
                if (a.getPageNum() < 1 || a.getPageNum() > pages) {
                    return new SealResultInfo(false, "页码超出范围：" + a.getPageNum());
                }
            }
            for (int i = 0; i < appearances.size() - 1; i++) {
                AbstractAppearance a = appearances.get(i);
                Image image = image(a);
                float[] box = box(a, image, reader.getPageSizeWithRotation(a.getPageNum()).getHeight());
                image.setAbsolutePosition(box[0], box[1]);
                PdfContentByte over = stamper.getOverContent(a.getPageNum());
                over.saveState();
                PdfGState gs = new PdfGState();
                gs.setFillOpacity(a.getTransparency());
                over.setGState(gs);
                over.addImage(image);
                over.restoreState();
            }
            AbstractAppearance last = appearances.get(appearances.size() - 1);
            Image image = image(last);
            float[] box = box(last, image, reader.getPageSizeWithRotation(last.getPageNum()).getHeight());
            PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
            appearance.setReason(last.getReason());
            appearance.setLocation(last.getLocation());
            appearance.setSignatureGraphic(image);
            appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
            appearance.setVisibleSignature(new com.itextpdf.text.Rectangle(box[0], box[1], box[2], box[3]),
                    last.getPageNum(), null);
            final byte[][] toSign = new byte[1][];
            ExternalSignatureContainer blank = new ExternalSignatureContainer() {
                @Override
                public byte[] sign(InputStream data) throws GeneralSecurityException {
                    try {
                        BouncyCastleDigest digest = new BouncyCastleDigest();
                        byte[] docHash = DigestAlgorithms.digest(data, digest.getMessageDigest(hashAlg));
                        PdfPKCS7 p7 = new PdfPKCS7(null, chain, hashAlg, null, digest, false);
                        toSign[0] = p7.getAuthenticatedAttributeBytes(docHash, null, null,
                                MakeSignature.CryptoStandard.CMS);
                    } catch (Exception e) {
                        throw new GeneralSecurityException(e);
                    }
                    return new byte[0];
                }

                @Override
                public void modifySigningDictionary(PdfDictionary signDic) {
                    signDic.put(PdfName.FILTER, PdfName.ADOBE_PPKLITE);
                    signDic.put(PdfName.SUBFILTER, PdfName.ADBE_PKCS7_DETACHED);
                }
            };
            MakeSignature.signExternalContainer(appearance, blank, ESTIMATED_SIZE);
            if (signInfo.getP7Signer() != null) {
                signInfo.getP7Signer().setHashValue(toSign[0]);
            }
            PENDING.put(appearances, new Object[]{chain, hashAlg});
            return new SealResultInfo(true, "");
        } finally {
            reader.close();
        }
    }

    public static SealResultInfo combineExternalP7Signature(InputStream pdfIn, OutputStream pdfOut,
                                                            List<AbstractAppearance> appearances,
                                                            AsynCFCASigner signer) throws Exception {
        Object[] pending = PENDING.remove(appearances);
        if (pending == null) {
            throw new IllegalStateException("没有对应的签章预处理（signCoordinates）");
        }
        if (signer.getSignature() == null || signer.getSignature().length == 0) {
            throw new IllegalStateException("外部签名值为空");
        }
        Certificate[] chain = (Certificate[]) pending[0];
        String hashAlg = (String) pending[1];
        PdfReader reader = new PdfReader(pdfIn);
        try {
            AcroFields fields = reader.getAcroFields();
            List<String> names = new ArrayList<>(fields.getSignatureNames());
            if (names.isEmpty()) {
                throw new IllegalStateException("文档中没有预留的签名域");
            }
            names.sort((x, y) -> Integer.compare(fields.getRevision(x), fields.getRevision(y)));
            ExternalSignatureContainer container = new ExternalSignatureContainer() {
                @Override
                public byte[] sign(InputStream data) throws GeneralSecurityException {
                    try {
                        BouncyCastleDigest digest = new BouncyCastleDigest();
                        byte[] docHash = DigestAlgorithms.digest(data, digest.getMessageDigest(hashAlg));
                        PdfPKCS7 p7 = new PdfPKCS7(null, chain, hashAlg, null, digest, false);
                        p7.setExternalDigest(signer.getSignature(), null, "RSA");
                        return p7.getEncodedPKCS7(docHash, null, null, null, MakeSignature.CryptoStandard.CMS);
                    } catch (Exception e) {
                        throw new GeneralSecurityException(e);
                    }
                }

                @Override
                public void modifySigningDictionary(PdfDictionary signDic) {
                }
            };
            MakeSignature.signDeferred(reader, names.get(names.size() - 1), pdfOut, container);
            return new SealResultInfo(true, "");
        } finally {
            reader.close();
        }
    }

    private static String hashOf(String signAlg) {
        String alg = signAlg == null ? "SHA1withRSA" : signAlg;
        int i = alg.toUpperCase().indexOf("WITH");
        return i > 0 ? alg.substring(0, i) : alg;
    }

    private static Image image(AbstractAppearance a) throws Exception {
        if (a.getStamperSr() == null) {
            throw new IllegalStateException("没有印章图片");
        }
        Image image = Image.getInstance(a.getStamperSr());
        if (a.getImageData().getDpiX() > 0 && a.getImageData().getDpiY() > 0) {
            image.scaleAbsolute(image.getWidth() * 72f / a.getImageData().getDpiX(),
                    image.getHeight() * 72f / a.getImageData().getDpiY());
        }
        return image;
    }

    /** Left, bottom, right, top of the seal; the rectangle's y counts down from the page's top edge. */
    private static float[] box(AbstractAppearance a, Image image, float pageHeight) {
        Rectangle r = a.getRectangle();
        float w = r.getWidth() > 0 ? r.getWidth() : image.getScaledWidth();
        float h = r.getHeight() > 0 ? r.getHeight() : image.getScaledHeight();
        if (r.getWidth() > 0 || r.getHeight() > 0) {
            image.scaleAbsolute(w, h);
        }
        float left = a.isCenterCoordinate() ? r.getX() - w / 2 : r.getX();
        float bottom = a.isCenterCoordinate() ? pageHeight - r.getY() - h / 2 : pageHeight - r.getY() - h;
        return new float[]{left, bottom, left + w, bottom + h};
    }
}
