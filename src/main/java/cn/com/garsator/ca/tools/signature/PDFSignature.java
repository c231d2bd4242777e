/*
 * Places a visible, image-only detached CMS signature on a PDF at the first occurrence of a
 * keyword. signature() opens the input, asks findKeyword for the page and center point, centers an
 * imageSize square there, and lets iText's MakeSignature sign through the supplied
 * ExternalSignature. A timestamp is added when a TSA URL is set. findKeyword feeds each page to a
 * CharCollector, which builds the page text and a parallel list with one box per character, so a
 * string index maps straight to a position. The signed copy is written in append mode to the
 * model's output path.
 */
package cn.com.garsator.ca.tools.signature;

import cn.com.garsator.ca.tools.signature.model.SignatureModel;

import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.parser.Vector;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.TSAClient;
import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;

import java.io.File;
import java.io.FileOutputStream;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * 按关键字签章：在PDF文本中查找关键字，在其位置放置带印章图片的可见分离式签名，
 * 结果写到 model.getSignatureFilePath()。
 */
public class PDFSignature {

    /**
     * Supplies the input, output and image paths, the keyword, the reason and the timestamp server
     * settings.
     */
    private final SignatureModel model;
    // 摘要实现，为空时使用BouncyCastle
    private final ExternalDigest digest;
    /**
     * Produces the signature value over the data that MakeSignature hands it.
     */
    private final ExternalSignature signature;
    // 印章宽度（高度相同）
    private final int imageSize;

    public PDFSignature(SignatureModel model, ExternalDigest digest, ExternalSignature signature, int imageSize) {
        this.model = model;
        this.digest = digest;
        this.signature = signature;
        this.imageSize = imageSize;
    }

    /**
     * 签章
     *
     * @param chain         证书链
     * @param estimatedSize 签名信息长度，0为iText默认
     */
    public void signature(Certificate[] chain, int estimatedSize) throws Exception {
        PdfReader reader = null;
        PdfStamper stamper = null;
        FileOutputStream fops = null;
        try {
            reader = new PdfReader(model.getPdfFilePath());
            // 关键字位置：页码、中心x、中心y
            float[] position = findKeyword(reader, model.getKeyword());
            if (position == null) {
                throw new Exception("未找到签章关键字：" + model.getKeyword());
            }
            // For a keyword centered at (300, 120) on page 2 with imageSize 80, half is 40 and the
            // rectangle runs from (260, 80) to (340, 160) on page 2.
            int page = (int) position[0];
            float half = imageSize / 2f;
            File outFile = new File(model.getSignatureFilePath());
            // Missing output directories are created. A bare file name has no parent and is
            // written relative to the working directory.
            if (outFile.getParentFile() != null) {
                outFile.getParentFile().mkdirs();
            }
            fops = new FileOutputStream(outFile);
            // 追加方式，保留已有签名
            stamper = PdfStamper.createSignature(reader, fops, '\0', null, true);
            PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
            appearance.setReason(model.getReason());
            appearance.setLocation(null);
            appearance.setSignatureGraphic(Image.getInstance(model.getImagePath()));
            appearance.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);
            // GRAPHIC mode draws only the seal image, with no description text.
            appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
            appearance.setVisibleSignature(new Rectangle(position[1] - half, position[2] - half,
                    position[1] + half, position[2] + half), page, null);
            TSAClient tsaClient = null;
            // A TSA client, and therefore a timestamp, is added only when the URL is non-empty.
            if (model.getTsaUrl() != null && model.getTsaUrl().length() > 0) {
                tsaClient = new TSAClientBouncyCastle(model.getTsaUrl(), model.getTsaAccnt(), model.getTsaPassw());
            }
            MakeSignature.signDetached(appearance, digest == null ? new BouncyCastleDigest() : digest, signature,
                    chain, null, null, tsaClient, estimatedSize, MakeSignature.CryptoStandard.CMS);
            // signDetached关闭了stamper
            stamper = null;
        } catch (Exception e) {
            // 调用方按异常信息判断原因，信息不能为空
            if (e.getMessage() == null) {
                throw new Exception("PDF签章失败：" + e, e);
            }
            throw e;
        } finally {
            // The stamper is still open only if signing failed. Any error from closing it is
            // ignored, so it cannot replace the exception already propagating from the try block.
            if (stamper != null) {
                try {
                    stamper.close();
                } catch (Exception e) {
                    // 已在签章失败时处理
                }
            }
            // The reader and the stream are closed on every path, and the stream last, after the
            // stamper has finished writing to it.
            if (reader != null) {
                reader.close();
            }
            if (fops != null) {
                fops.close();
            }
        }
    }

    /**
     * 在PDF文本中查找关键字（第一次出现），返回 {页码, 中心x, 中心y}，找不到返回null
     */
    private float[] findKeyword(PdfReader reader, String keyword) throws Exception {
        // An empty or null keyword counts as not found, so signature() reports it as a missing
        // keyword.
        if (keyword == null || keyword.length() == 0) {
            return null;
        }
        PdfReaderContentParser parser = new PdfReaderContentParser(reader);
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            // Each page gets a fresh collector, so the index from indexOf refers only to that
            // page's text and boxes.
            CharCollector collector = parser.processContent(page, new CharCollector());
            String text = collector.text.toString();
            int index = text.indexOf(keyword);
            if (index >= 0) {
                // index and index+length-1 select the boxes of the keyword's first and last
                // characters. x is the midpoint between the first box's left and the last box's
                // right; y is the middle of the lowest bottom and the highest top. For example,
                // boxes (100, 495, 112, 510) and (128, 497, 140, 508) give x 120 and y 502.5.
                float[] first = collector.boxes.get(index);
                float[] last = collector.boxes.get(index + keyword.length() - 1);
                float x = (first[0] + last[2]) / 2;
                float y = (Math.min(first[1], last[1]) + Math.max(first[3], last[3])) / 2;
                return new float[]{page, x, y};
            }
        }
        return null;
    }

    /**
     * 按绘制顺序收集页面上的每个字符及其位置（左、下、右、上）
     */
    private static class CharCollector implements RenderListener {
        /**
         * Holds the text in drawing order with no separators between chunks, so a keyword can
         * match across separately drawn pieces of text.
         */
        private final StringBuilder text = new StringBuilder();
        private final List<float[]> boxes = new ArrayList<>();

        @Override
        public void renderText(TextRenderInfo renderInfo) {
            for (TextRenderInfo info : renderInfo.getCharacterRenderInfos()) {
                String s = info.getText();
                if (s == null || s.isEmpty()) {
                    continue;
                }
                Vector start = info.getBaseline().getStartPoint();
                Vector end = info.getBaseline().getEndPoint();
                // The bottom and top come from the descent and ascent lines; the left and right
                // come from the baseline's ends.
                float bottom = info.getDescentLine().getStartPoint().get(Vector.I2);
                float top = info.getAscentLine().getStartPoint().get(Vector.I2);
                float[] box = new float[]{start.get(Vector.I1), bottom, end.get(Vector.I1), top};
                // One render item can carry several chars. Each char gets the same box, so text
                // and boxes always have the same length.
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
        public void renderImage(ImageRenderInfo renderInfo) {
        }
    }
}
