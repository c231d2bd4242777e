/*
 * Implements the PDF operations with iText 5: a seal image on pages plus a visible detached CMS
 * signature, signing through PDFSignature with a keyword, appending generated tables as new pages,
 * and removing the latest signature by cutting the file back to its previous revision. Both
 * signing paths build an ExternalSignature whose sign step sends the data to the CA service and
 * Base64-decodes the PKCS#1 result, with the single certificate from getCertificate as the chain.
 * The write paths build output under BidConstant.TEMP_FILE_Path and copy it over the source only
 * on success. imageSize, scaled by the caller's ratios, sets the seal size.
 */
package cn.com.garsator.ca.service.impl.pdfServiceImpl;

import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.ca.service.IPDFService;
import cn.com.garsator.ca.service.impl.caServiceImpl.SZCAService;
import cn.com.garsator.ca.tools.CAUtil;
import cn.com.garsator.ca.tools.signature.PDFSignature;
import cn.com.garsator.ca.tools.signature.model.SignatureModel;
import cn.com.garsator.constant.BidConstant;
import cn.com.garsator.utils.BidXMLUtil;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.FileUtil;
import cn.com.garsator.utils.LogUtil;
import cn.com.garsator.utils.ResourceFileUtil;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.dom4j.tree.DefaultElement;

public class PDFService implements IPDFService {

    // 盖章尺寸(宽度)
    private float imageSize = 128;

    /**
     * Keeps the default seal width of 128.
     */
    public PDFService() {
    }

    /**
     * Replaces the default 128; for example 100 with ratioWidth 1.2 fits the seal into a box 120
     * units wide in pdfSeal.
     */
    public PDFService(float imageSize) {
        this.imageSize = imageSize;
    }

    /**
     * PDF签章
     *
     * @throws ClientException
     */
    @Override
    public void pdfSeal(ICAService caService, String filePath, int[] pageIndex, float ratioWidth, float ratioHeight,
                        float x, float y) throws ClientException {
        FileOutputStream fops = null;
        // 输出路径
        String fileName = new File(filePath).getName();
        // The signed copy goes to a seal subfolder of the temp path under the source's own file
        // name and is copied back only after signing succeeds.
        String tempOutPdfPath = BidConstant.TEMP_FILE_Path + "seal" + File.separator + fileName;
        PdfReader reader = null;
        PdfStamper stamper = null;
        PdfSignatureAppearance appearance = null;
        // CA类型
        String caType = ResourceFileUtil.getPropertyValue("caType");
        try {
            ExternalDigest digest = new BouncyCastleDigest();
            ExternalSignature signature = new ExternalSignature() {
                @Override
                public String getHashAlgorithm() {
                    // SHA-256 is used only for SZCA with the sha256WithRSAEncryption certificate
                    // OID; every other case, ALDEREL included, falls back to SHA-1.
                    if ("SZCA".equals(caType) && "1.2.840.113549.1.1.11".equals(SZCAService.cert_oid)) {
                        return "SHA-256";
                    } else if ("ALDEREL".equals(caType)) {
                        return "SHA-1";
                    }
                    return "SHA-1";
                }

                @Override
                public String getEncryptionAlgorithm() {
                    return "RSA";
                }

                @Override
                public byte[] sign(byte[] bytes) {
                    // The CA service returns the PKCS#1 signature as Base64; on any exception the
                    // error is logged and null is returned rather than rethrown.
                    try {
                        return Base64.getDecoder()
                                .decode(caService.getPkCS1SignResult(bytes));
                    } catch (Exception e) {
                        LogUtil.error(e);
                        return null;
                    }
                }
            };
            // 公钥信息
            String signCert = caService.getSignCertInfo();
            // 证书链，只含一个证书
            Certificate[] certificate = getCertificate(signCert);
            // 签名信息长度
            int signLimitlen = 0;
            // TW需要单独配置签名长度
            if ("TWCXCA".equals(caType)) {
                // Reserves room for the CMS data as the decoded certificate length plus 8192
                // bytes, so a 1500-byte certificate gives 9692; left at 0, iText picks its own
                // size.
                signLimitlen = Base64.getDecoder().decode(signCert).length + 8192;
            }
            // 自定义尺寸
            float imgRadiusSize = imageSize * ratioWidth / 2;
            // imgRadiusSize is half the scaled width, so (x, y) is the seal centre: with imageSize
            // 128 and ratioWidth 1 it is 64, and the image's lower-left corner goes to (x-64,
            // y-64).
            FileUtil.creatMkdir(BidConstant.TEMP_FILE_Path + "seal");
            fops = new FileOutputStream(tempOutPdfPath);
            // Opened with no password; a file that needs an owner password fails with the message
            // matched in the catch block.
            reader = new PdfReader(filePath, null, true);
            // Append mode writes the signature as an incremental update after the existing bytes,
            // which is the part deleteSign later cuts off; PDF_SIGN_Path serves iText as temporary
            // storage.
            stamper = PdfStamper.createSignature(reader, fops, '\0', new File(BidConstant.PDF_SIGN_Path), true);
            Image sealImage = Image.getInstance(CAUtil.SELA_IMAGE_PATH);
            // scaleToFit keeps the aspect ratio inside an imageSize*ratioWidth by
            // imageSize*ratioHeight box.
            sealImage.scaleToFit(imageSize * ratioWidth, imageSize * ratioHeight);
            // Every entry but the last gets a flat copy of the seal drawn over the page, and the
            // last entry names the signature's page: with {2, 5, 7}, pages 2 and 5 get plain
            // images and page 7 the signature, while a one-element array draws no plain images.
            for (int i = 0; i < pageIndex.length; i++) {
                // 获取盖章的页码，最后一个页码是签名的页码
                if (i == pageIndex.length - 1) {
                    break;
                }
                PdfContentByte overContent = stamper.getOverContent(pageIndex[i]);
                sealImage.setAbsolutePosition(x - imgRadiusSize, y - imgRadiusSize);
                overContent.addImage(sealImage);
            }
            appearance = stamper.getSignatureAppearance();
            appearance.setReason(null);
            appearance.setLocation(null);
            appearance.setSignatureGraphic(Image.getInstance(CAUtil.SELA_IMAGE_PATH));
            appearance.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);
            appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
            // Corners are given top-left then bottom-right; iText normalises them into the same
            // square centred on (x, y) as the plain images, and a null field name lets iText
            // generate one.
            appearance.setVisibleSignature(new Rectangle(x - imgRadiusSize, y + imgRadiusSize, x + imgRadiusSize,
                    y - imgRadiusSize), pageIndex[pageIndex.length - 1], null);
            MakeSignature.signDetached(appearance, digest, signature, certificate, null, null, null, signLimitlen,
                    MakeSignature.CryptoStandard.CMS);
            clearSealIO(fops, reader, stamper);
            LogUtil.error("正常关流");
        } catch (Exception e) {
            LogUtil.error("catch关流");
            clearSealIO(fops, reader, stamper);
            // Only the temp folder's contents are deleted; the file at filePath is left as it was.
            FileUtil.delAllSonFile(BidConstant.TEMP_FILE_Path, true);
            LogUtil.error(e);
            // A null message is treated as the user cancelling the signing.
            if (e.getMessage() == null) {
                LogUtil.error("签章取消");
                throw new ClientException("签章取消");
            } else if (e.getMessage().contains("PdfReader not opened with owner password")) {
                throw new ClientException("请使用未加密的PDF");
            } else {
                throw new ClientException("PDF签章失败");
            }
        } finally {
            LogUtil.error("finally关流");
            // clearSealIO also runs here, so on every path it is called twice.
            clearSealIO(fops, reader, stamper);
        }
        // Reached only on success, since every catch branch throws.
        FileUtil.copyFile(tempOutPdfPath, filePath, true);
        FileUtil.delAllSonFile(BidConstant.TEMP_FILE_Path, true);
    }

    /**
     * Order is flush, reader, stamper, then the stream; flush and stamper failures are only
     * logged, so the stream is still closed quietly at the end.
     */
    private void clearSealIO(FileOutputStream fops, PdfReader reader, PdfStamper stamper) {
        try {
            if (fops != null) {
                fops.flush();
            }
        } catch (IOException e) {
            LogUtil.error(e);
        }
        if (reader != null) {
            reader.close();
        }
        if (stamper != null) {
            try {
                stamper.close();
            } catch (Exception e) {
                LogUtil.error(e);
            }
        }
        IOUtils.closeQuietly(fops);
    }

    /**
     * 合并pdf表格
     *
     * @param filePath
     * @param data
     */
    @Override
    public void appPdfTable(String filePath, List<Map<String, Object>> data) throws ClientException {
        // Fixed temp name: the merged file is built here before it overwrites the source.
        String tempPdfPath = BidConstant.TEMP_FILE_Path + "tempPdf.pdf";
        // PDF文档
        Document document = null;
        // 标书源文件对象
        PdfReader pdfReader = null;
        // 生成PDF表格对象
        PdfReader tableReader = null;
        try {
            pdfReader = new PdfReader(filePath);
            String tempTablePath = BidConstant.TEMP_FILE_Path + "tempTable.pdf";
            // 实例化文档
            document = new Document();
            // The table document takes the size of the source's first page so the appended pages
            // match it.
            document.setPageSize(pdfReader.getPageSize(1));
            PdfWriter.getInstance(document, new FileOutputStream(tempTablePath));
            BaseFont bf = BaseFont.createFont(this.getClass().getResource("") + "MSYH.TTF", BaseFont.IDENTITY_H, false);
            // Size 0 is a placeholder: the header sets this same Font object to 18 and the body to
            // 10, so each table switches sizes in turn.
            Font font = new Font(bf, 0.0f);
            document.open();
            // Each map yields a title paragraph and one table; long tables flow onto further pages
            // of the temp document.
            for (Map<String, Object> map : data) {
                PdfPTable pdfTable = initPdfTableHeader(document, map, font);
                initPdfTableBody(pdfTable, map, font);
                document.add(pdfTable);
            }
            // Closing finishes writing tempTable.pdf, which must happen before it is read back
            // below.
            document.close();
            try (FileOutputStream fops = new FileOutputStream(tempPdfPath)) {
                PdfStamper stamp = new PdfStamper(pdfReader, fops);
                tableReader = new PdfReader(BidConstant.TEMP_FILE_Path + "tempTable.pdf");
                // Each table page gets a new blank page at the end of the source, sized like
                // source page 1, and is drawn under its content with an identity transform.
                for (int i = 1; i <= tableReader.getNumberOfPages(); i++) {
                    stamp.insertPage(pdfReader.getNumberOfPages() + i, pdfReader.getPageSize(1));
                    stamp.getUnderContent(pdfReader.getNumberOfPages())
                            .addTemplate(stamp.getImportedPage(tableReader, i), 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f);
                }
                HashMap<String, String> readerInfo = pdfReader.getInfo();
                // 修改标书PDF的作者信息
                readerInfo.put("author", "");
                // 属性名大小写敏感
                readerInfo.put("Author", "");
                stamp.setMoreInfo(readerInfo);
                stamp.close();
            }
        } catch (Exception e) {
            LogUtil.error(e);
            // getMessage() may be null.
            if (e.getMessage() != null && e.getMessage().contains("PdfReader not opened with owner password")) {
                throw new ClientException("请使用未加密的PDF");
            } else {
                throw new ClientException("合并表格失败");
            }
        } finally {
            // Also closes the document when an error occurs before the earlier close.
            if (document != null) {
                document.close();
            }
            if (pdfReader != null) {
                pdfReader.close();
            }
            if (tableReader != null) {
                tableReader.close();
            }
        }
        // Reached only when nothing threw; the source is then replaced and the temp files removed.
        FileUtil.copyFile(tempPdfPath, filePath, true);
        FileUtil.delAllFile(BidConstant.TEMP_FILE_Path, false);
    }

    // @param: map 数据源
    // @return: 表格列数
    public int getPdfColNum(Map<String, Object> map) {
        // For example a first row of 3 strings gives 3 columns; with contentData absent or empty,
        // a titleData of 5 elements gives 5, and a missing titleData throws NullPointerException.
        int pdfColNum = 0;
        // Column count comes from the first content row; with no rows, from the header titles.
        List contentList = (List) map.get("contentData");
        if (contentList != null && contentList.size() > 0) {
            List list0 = (List) contentList.get(0);
            pdfColNum = list0.size();
        } else {
            pdfColNum = ((List) map.get("titleData")).size();
        }
        return pdfColNum;
    }

    // @param: document 文档
    // @return: pdf表头标题
    public PdfPTable initPdfTableHeader(Document document, Map<String, Object> map, Font font)
            throws DocumentException {
        // The map must hold SFHeaderEle, whose UUID selects the header structure and whose NAME
        // becomes the title above the table.
        PdfPTable pdfTable = null;
        DefaultElement sfHeader = (DefaultElement) map.get("SFHeaderEle");
        // 标题区域对应的结构UUID
        String uuid = sfHeader.attributeValue("UUID");
        // 获取标题层级数
        int maxHeadLevel = BidXMLUtil.getMaxHeadLevelNum(uuid);
        BidXMLUtil.getLevelColsByUuid(uuid, 0);
        // The shared font is set to 18 for the title and every header cell; initPdfTableBody later
        // sets it to 10.
        font.setSize(18f);
        document.add(new Paragraph(sfHeader.attributeValue("NAME"), font));
        // 表头列数
        int colNum = getPdfColNum(map);
        // 20f 表格列宽统一
        float[] widths = new float[colNum];
        // Equal relative widths at 100% table width split the page evenly, so 4 columns take 25%
        // each.
        for (int i = 0; i < colNum; i++) {
            widths[i] = 20f;
        }
        pdfTable = new PdfPTable(widths);
        // 设置表格顶部留白
        pdfTable.setSpacingBefore(20f);
        // 百分比
        pdfTable.setWidthPercentage(100f);
        // 明细区域是平铺单行区域
        if (maxHeadLevel == -1) {
            // Here titleData is a list of elements, one cell per COL_NAME in list order.
            List<DefaultElement> titleList = (List<DefaultElement>) map.get("titleData");
            for (DefaultElement titleEle : titleList) {
                PdfPCell titleCell = new PdfPCell(new Paragraph(titleEle.attributeValue("COL_NAME"), font));
                titleCell.setBackgroundColor(BaseColor.LIGHT_GRAY);
                titleCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                pdfTable.addCell(titleCell);
            }
        } else {
            // 二维标题
            for (int i = 0; i <= maxHeadLevel; i++) {
                List<DefaultElement> partlevelList = sfHeader
                        .selectNodes("//SFS/SF[@UUID='" + uuid + "']/COLS/COL[@LEVEL_NUM=" + i + "]");
                for (DefaultElement titleEle : partlevelList) {
                    PdfPCell titleCell = new PdfPCell(new Paragraph(titleEle.attributeValue("COL_NAME"), font));
                    titleCell.setBackgroundColor(BaseColor.LIGHT_GRAY);
                    titleCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    titleCell.setColspan(Integer.valueOf(titleEle.attributeValue("COL_SPAN")));
                    titleCell.setRowspan(Integer.valueOf(titleEle.attributeValue("ROW_SPAN")));
                    pdfTable.addCell(titleCell);
                }
            }
        }
        return pdfTable;
    }

    // @param: pdfTable 表格
    // @param: map 数据源
    public void initPdfTableBody(PdfPTable pdfTable, Map<String, Object> map, Font font) {
        // Cells are added row by row in list order, and the table starts a new row after colNum
        // cells.
        font.setSize(10f);
        List<List<String>> contentList = (List<List<String>>) map.get("contentData");
        List<Integer> mergeList = (List<Integer>) map.get("mergeList");
        for (List<String> list : contentList) {
            int i = 0;
            for (String content : list) {
                PdfPCell contentCell = new PdfPCell(new Paragraph(content, font));
                // A column index in mergeList makes the first cell met in that column span all
                // content rows (3 rows gives rowspan 3); the index is then removed by value, not
                // position, so later rows are not spanned again, and this changes the caller's
                // list.
                if (mergeList.contains(i)) {
                    contentCell.setRowspan(contentList.size());
                    mergeList.remove(Integer.valueOf(i));
                }
                contentCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                contentCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                pdfTable.addCell(contentCell);
                i++;
            }
        }
    }

    /**
     * Passes keyVal, the source, a temp output path of the same file name and the seal image to
     * PDFSignature, then copies the signed temp file over filePath.
     */
    @Override
    public void pdfSealByKeyword(String password, String filePath, String keyVal, float ratioWidth) throws Exception {
        // 先取签章图片：它结束时释放的CA会话（上海CA为静态的）不能是签名要用的会话
        CAUtil.getSealImage(password);
        // 初始化CA服务
        ICAService caService = CAUtil.initCAService(true, password);
        String caType = ResourceFileUtil.getPropertyValue("caType");
        String fileName = new File(filePath).getName();
        try {
            SignatureModel model = new SignatureModel.Builder(filePath, BidConstant.TEMP_FILE_Path + fileName, keyVal,
                    CAUtil.SELA_IMAGE_PATH).build();
            ExternalSignature signature = new ExternalSignature() {
                @Override
                public String getHashAlgorithm() {
                    // Same choice as in pdfSeal: SHA-256 only for SZCA with the
                    // sha256WithRSAEncryption OID.
                    if ("SZCA".equals(caType) && "1.2.840.113549.1.1.11".equals(SZCAService.cert_oid)) {
                        return "SHA-256";
                    }
                    return "SHA-1";
                }

                @Override
                public String getEncryptionAlgorithm() {
                    return "RSA";
                }

                @Override
                public byte[] sign(byte[] bytes) {
                    try {
                        return Base64.getDecoder().decode(caService.getPkCS1SignResult(bytes));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            };
            // 公钥信息
            String signData = caService.getSignCertInfo();
            // 证书链，只含一个证书
            Certificate[] certificate = getCertificate(signData);

            // 自定义尺寸
            float imgRadiusSize = imageSize * ratioWidth;
            // Unlike pdfSeal this passes the full scaled width, truncated to int: imageSize 128
            // with ratioWidth 1.5 gives 192.
            PDFSignature pdfSignature = new PDFSignature(model, null, signature, (int) imgRadiusSize);

            // 签名信息长度
            int signLimitlen = 0;
            // TW需要单独配置签名长度
            if ("TWCXCA".equals(caType)) {
                // Same size reservation as pdfSeal for TWCXCA.
                signLimitlen = Base64.getDecoder().decode(signData).length + 8192;
            }
            pdfSignature.signature(certificate, signLimitlen);
            // The temp copy replaces the source only after signature returns; the temp file is
            // left in place.
            FileUtil.copyFile(BidConstant.TEMP_FILE_Path + fileName, filePath, true);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, the copy included, becomes a ClientException, with a separate message
            // for an encrypted source.
            if (e.getMessage() != null && e.getMessage().contains("PdfReader not opened with owner password")) {
                throw new ClientException("请使用未加密的PDF");
            } else {
                throw new ClientException("PDF签章失败");
            }
        }
    }

    @Override
    public void deleteSign(String pdfPath) throws ClientException {
        // 去掉最后一个签章的修订：文件截到该签章所在增量更新之前的%%EOF
        try {
            // The whole file is held in memory because the result is a prefix of these same bytes.
            byte[] pdf = java.nio.file.Files.readAllBytes(new File(pdfPath).toPath());
            PdfReader reader = new PdfReader(pdf);
            long contentsAt = -1;
            try {
                com.itextpdf.text.pdf.AcroFields fields = reader.getAcroFields();
                String last = null;
                // The signature with the highest revision number is the one added last; on a tie
                // the first name seen is kept.
                for (String name : fields.getSignatureNames()) {
                    if (last == null || fields.getRevision(name) > fields.getRevision(last)) {
                        last = name;
                    }
                }
                if (last != null) {
                    // ByteRange is [start1, length1, start2, length2]; the second entry is where
                    // the Contents hex string begins, inside the last revision. For [0, 9000,
                    // 27000, 500] this is 9000.
                    contentsAt = fields.getSignatureDictionary(last).getAsArray(com.itextpdf.text.pdf.PdfName.BYTERANGE)
                            .asLongArray()[1];
                }
            } finally {
                reader.close();
            }
            if (contentsAt < 0) {
                throw new ClientException("PDF中没有可撤销的签章");
            }
            byte[] eof = "%%EOF".getBytes("ISO-8859-1");
            int end = -1;
            // Scans backward from just before that point for the nearest %%EOF, which ends the
            // revision before the signature; starting at contentsAt minus 5 keeps i + j inside the
            // array, and a match at 8800 gives end 8805.
            for (int i = (int) contentsAt - eof.length; i >= 0 && end < 0; i--) {
                int j = 0;
                while (j < eof.length && pdf[i + j] == eof[j]) {
                    j++;
                }
                if (j == eof.length) {
                    end = i + eof.length;
                }
            }
            if (end < 0) {
                throw new ClientException("撤销失败,找不到签章前的文件版本");
            }
            // Keeps the CR and LF bytes that follow %%EOF so the earlier revision ends as it was
            // written.
            while (end < pdf.length && (pdf[end] == '\r' || pdf[end] == '\n')) {
                end++;
            }
            // Truncation drops the last signature together with anything appended after it.
            java.nio.file.Files.write(new File(pdfPath).toPath(), java.util.Arrays.copyOf(pdf, end));
        } catch (ClientException e) {
            throw e;
        } catch (Exception e) {
            LogUtil.error(e);
            throw new ClientException("撤销失败," + e.getMessage());
        }
    }

    @Override
    public void deleteSign(String pdfPath, String password) throws Exception {

    }

    @Override
    public void deleteMultiSign(String pdfPath, String password) throws Exception {

    }

    /**
     * 证书获取
     *
     * @param publicKey
     * @return
     * @throws ClientException
     */
    private Certificate[] getCertificate(String publicKey) throws ClientException {
        // 证书转换
        publicKey = "-----BEGIN CERTIFICATE-----\n" + publicKey + "\n" + "-----END CERTIFICATE-----\n";
        // The Base64 DER text from the CA is wrapped in PEM armour so CertificateFactory can parse
        // it; the result is a one-element chain, and any parse error becomes a generic
        // ClientException.
        try (InputStream inputStream = new ByteArrayInputStream(publicKey.getBytes())) {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate x509Certificate = (X509Certificate) factory.generateCertificate(inputStream);
            return new Certificate[]{x509Certificate};
        } catch (Exception e) {
            e.printStackTrace();
            throw new ClientException("证书获取失败");
        }
    }

    /**
     * 获取PDF页数
     *
     * @param file
     * @return
     */
    public int getPdfPages(String file) {
        // Returns 0 when the file cannot be opened, after logging the IOException.
        int n = 0;
        try {
            PdfReader reader = new PdfReader(file);
            n = reader.getNumberOfPages();
            reader.close();
        } catch (IOException e) {
            LogUtil.error(e);
        }
        return n;
    }


    public static void main(String[] args) {
        String filePathName = "group1/M00/03/B4/wKhkHVzdAWSAVvv5ADJCqOUuqNs550.bid";
        // The lazy groups consume the first two path segments and their slashes, so this prints
        // 03/B4/ followed by the file name.
        String tmp = filePathName.replaceAll(".*?/.*?/.*?(.*)", "$1");
        System.out.println(tmp);
    }

}
