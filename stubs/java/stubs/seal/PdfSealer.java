package stubs.seal;

/*
 * STAND-IN helper shared by the seal-stamping stand-ins of the vendors' PDF seal drivers (com.sharesun.jni.ZCJBUtil,
 * the EZCASealLibClr library): stamps the key's seal picture on the given pages of a PDF and signs the document
 * with the software token's key (iText 5, a visible detached CMS signature on the last page), like the project's
 * own PDFService does.
 */

import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;
import stubs.device.SoftToken;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.Certificate;

public final class PdfSealer {

    private PdfSealer() {
    }

    /**
     * @param src    the PDF to seal
     * @param dest   where the sealed PDF goes (may be src)
     * @param pages  1-based page numbers
     * @param x      centre of the seal, PDF points from the left
     * @param y      centre of the seal, PDF points from the bottom
     * @param size   seal edge length in points
     */
    public static void seal(SoftToken token, byte[] sealPicture, String src, String dest, int[] pages, float x, float y,
                            float size) throws Exception {
        if (pages == null || pages.length == 0) {
            throw new IllegalArgumentException("no page to seal");
        }
        File out = new File(dest);
        File tmp = File.createTempFile("seal", ".pdf", out.getAbsoluteFile().getParentFile());
        PdfReader reader = new PdfReader(src);
        try {
            int n = reader.getNumberOfPages();
            for (int p : pages) {
                if (p < 1 || p > n) {
                    throw new IllegalArgumentException("page " + p + " not in 1.." + n);
                }
            }
            float half = size / 2;
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                PdfStamper stamper = PdfStamper.createSignature(reader, fos, '\0', null, true);
                Image image = Image.getInstance(sealPicture);
                image.scaleToFit(size, size);
                for (int i = 0; i < pages.length - 1; i++) {
                    PdfContentByte over = stamper.getOverContent(pages[i]);
                    image.setAbsolutePosition(x - half, y - half);
                    over.addImage(image);
                }
                PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
                appearance.setSignatureGraphic(Image.getInstance(sealPicture));
                appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
                appearance.setVisibleSignature(new Rectangle(x - half, y - half, x + half, y + half),
                        pages[pages.length - 1], null);
                MakeSignature.signDetached(appearance, new BouncyCastleDigest(),
                        new PrivateKeySignature(token.key(), "SHA-256", null), new Certificate[]{token.cert()},
                        null, null, null, 0, MakeSignature.CryptoStandard.CMS);
            }
            Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            reader.close();
            tmp.delete();
        }
    }
}
