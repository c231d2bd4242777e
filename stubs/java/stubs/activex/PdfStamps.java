package stubs.activex;

/*
 * STAND-IN helper for the seal controls: the PDF work a vendor's seal control does, done with iText on the
 * software token. Puts the device's seal picture on pages, signs the document with a visible detached
 * signature (token key and certificate), finds a keyword, counts and removes signatures.
 */

import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.parser.Vector;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;
import stubs.device.SoftToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

public final class PdfStamps {

    /** Seal width in points when the caller gives none. */
    public static final float SEAL_SIZE = 128f;

    private PdfStamps() {
    }

    public static byte[] read(String path) throws Exception {
        File f = new File(path);
        if (!f.isFile()) {
            throw new IllegalStateException("文件不存在：" + path);
        }
        byte[] data = Files.readAllBytes(f.toPath());
        // must be a PDF the parser accepts
        new PdfReader(data).close();
        return data;
    }

    public static void write(String path, byte[] data) throws Exception {
        File f = new File(path);
        if (f.getAbsoluteFile().getParentFile() != null) {
            f.getAbsoluteFile().getParentFile().mkdirs();
        }
        Files.write(f.toPath(), data);
    }

    public static int pages(byte[] pdf) throws Exception {
        PdfReader r = new PdfReader(pdf);
        try {
            return r.getNumberOfPages();
        } finally {
            r.close();
        }
    }

    /** A y counted down from the page's top edge (as the seal controls take it), as PDF points from the bottom. */
    public static float fromTop(byte[] pdf, int page, float y) throws Exception {
        return pageSize(pdf, page).getHeight() - y;
    }

    public static Rectangle pageSize(byte[] pdf, int page) throws Exception {
        PdfReader r = new PdfReader(pdf);
        try {
            return r.getPageSizeWithRotation(page);
        } finally {
            r.close();
        }
    }

    /**
     * Puts the seal picture centred on each stamp {page, x, y} (PDF points, origin bottom left) and signs
     * the document with the token; the signature field (with the picture) is the last stamp.
     */
    public static byte[] sealAndSign(byte[] pdf, List<float[]> stamps, byte[] sealImage, float size, String reason)
            throws Exception {
        if (stamps.isEmpty()) {
            throw new IllegalStateException("没有签章位置");
        }
        SoftToken token = SoftToken.get();
        PdfReader reader = new PdfReader(pdf);
        int pages = reader.getNumberOfPages();
        for (float[] s : stamps) {
            if (s[0] < 1 || s[0] > pages) {
                reader.close();
                throw new IllegalStateException("页码超出范围：" + (int) s[0]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfStamper stamper = PdfStamper.createSignature(reader, out, '\0', null, true);
        Image image = Image.getInstance(sealImage);
        image.scaleToFit(size, size);
        float half = size / 2;
        for (int i = 0; i < stamps.size() - 1; i++) {
            float[] s = stamps.get(i);
            PdfContentByte over = stamper.getOverContent((int) s[0]);
            image.setAbsolutePosition(s[1] - image.getScaledWidth() / 2, s[2] - image.getScaledHeight() / 2);
            over.addImage(image);
        }
        float[] last = stamps.get(stamps.size() - 1);
        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        appearance.setReason(reason);
        appearance.setSignatureGraphic(Image.getInstance(sealImage));
        appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
        appearance.setVisibleSignature(new Rectangle(last[1] - half, last[2] - half, last[1] + half, last[2] + half),
                (int) last[0], null);
        MakeSignature.signDetached(appearance, new BouncyCastleDigest(),
                new PrivateKeySignature(token.key(), "SHA-256", null), new Certificate[]{token.cert()}, null, null,
                null, 0, MakeSignature.CryptoStandard.CMS);
        reader.close();
        return out.toByteArray();
    }

    /** First place of a keyword on pages from..to (1-based): {page, centre x, centre y}, or null. */
    public static float[] findKeyword(byte[] pdf, String keyword, int from, int to) throws Exception {
        if (keyword == null || keyword.isEmpty()) {
            return null;
        }
        PdfReader reader = new PdfReader(pdf);
        try {
            PdfReaderContentParser parser = new PdfReaderContentParser(reader);
            for (int page = Math.max(1, from); page <= Math.min(to, reader.getNumberOfPages()); page++) {
                Chars c = parser.processContent(page, new Chars());
                int i = c.text.indexOf(keyword);
                if (i >= 0) {
                    float[] a = c.boxes.get(i);
                    float[] b = c.boxes.get(i + keyword.length() - 1);
                    return new float[]{page, (a[0] + b[2]) / 2,
                            (Math.min(a[1], b[1]) + Math.max(a[3], b[3])) / 2};
                }
            }
            return null;
        } finally {
            reader.close();
        }
    }

    /** Names of the signatures, oldest first. */
    public static List<String> signatures(byte[] pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf);
        try {
            AcroFields af = reader.getAcroFields();
            List<String> names = new ArrayList<>(af.getSignatureNames());
            names.sort((x, y) -> Integer.compare(af.getRevision(x), af.getRevision(y)));
            return names;
        } finally {
            reader.close();
        }
    }

    /**
     * The document as it was before its last signature (the incremental update that added it is cut off),
     * or null when it has no signature.
     */
    public static byte[] removeLastSignature(byte[] pdf) throws Exception {
        List<String> names = signatures(pdf);
        if (names.isEmpty()) {
            return null;
        }
        PdfReader reader = new PdfReader(pdf);
        long contentsStart;
        try {
            long[] range = reader.getAcroFields().getSignatureDictionary(names.get(names.size() - 1))
                    .getAsArray(com.itextpdf.text.pdf.PdfName.BYTERANGE).asLongArray();
            contentsStart = range[1];
        } finally {
            reader.close();
        }
        String text = new String(pdf, 0, (int) contentsStart, StandardCharsets.ISO_8859_1);
        int eof = text.lastIndexOf("%%EOF");
        if (eof < 0) {
            return null;
        }
        int end = eof + 5;
        while (end < pdf.length && (pdf[end] == '\r' || pdf[end] == '\n')) {
            end++;
        }
        byte[] previous = new byte[end];
        System.arraycopy(pdf, 0, previous, 0, end);
        return previous;
    }

    /** Text of a page's characters in drawing order with one box (left, bottom, right, top) per character. */
    private static class Chars implements RenderListener {
        final StringBuilder text = new StringBuilder();
        final List<float[]> boxes = new ArrayList<>();

        @Override
        public void renderText(TextRenderInfo info) {
            for (TextRenderInfo ch : info.getCharacterRenderInfos()) {
                String s = ch.getText();
                if (s == null) {
                    continue;
                }
                float[] box = new float[]{ch.getBaseline().getStartPoint().get(Vector.I1),
                        ch.getDescentLine().getStartPoint().get(Vector.I2),
                        ch.getBaseline().getEndPoint().get(Vector.I1),
                        ch.getAscentLine().getStartPoint().get(Vector.I2)};
                for (int i = 0; i < s.length(); i++) {
                    text.append(s.charAt(i));
                    boxes.add(box);
                }
            }
        }

        @Override
        public void beginTextBlock() {
        }

        @Override
        public void endTextBlock() {
        }

        @Override
        public void renderImage(ImageRenderInfo info) {
        }
    }
}
