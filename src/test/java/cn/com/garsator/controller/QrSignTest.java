/*
 * Drives the application's web pages end to end for scan-code login, sealing and bid-file
 * generation, against a local HTTP server started before each test. Before each test the current
 * qrUrl and caType settings are saved, qrUrl is pointed at the server's port and caType is set to
 * ZZHL. After each test any open seal page is closed, the server is stopped, the settings are
 * restored and the files in the work directory are deleted. The tests act on the page through
 * jQuery via js, poll with waitFor and jsTrue, and check results by reading the written PDFs, XML
 * and encrypted files.
 */
package cn.com.garsator.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.garsator.MainApp;
import cn.com.garsator.PageTestBase;
import cn.com.garsator.ca.tools.CAUtil;
import cn.com.garsator.constant.BidConstant;
import cn.com.garsator.utils.ResourceFileUtil;

import com.alibaba.fastjson.JSONObject;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Scan-code (QR) login and signing, caType ZZHL (issue 11): the signing server and the phone are the stand-in
 * stubs.server.QrSignServer, started here on a free port with qrUrl pointing at it.
 */
public class QrSignTest extends PageTestBase {

    /**
     * Settings the tests overwrite; startServer copies them into saved and stopServer writes them
     * back, with a missing value kept as an empty string.
     */
    private static final String[] KEYS = {"qrUrl", "caType"};
    private final Map<String, String> saved = new HashMap<>();
    private HttpServer server;
    private String qrUrl;
    /**
     * Scratch directory shared by all tests; stopServer deletes the files directly inside it after
     * each test.
     */
    private final File work = new File("target/qr-test").getAbsoluteFile();

    @Before
    public void startServer() throws Exception {
        // Reads the settings before anything overwrites them, so stopServer can put the prior
        // values back.
        for (String key : KEYS) {
            String v = ResourceFileUtil.getPropertyValue(key);
            saved.put(key, v == null ? "" : v);
        }
        // Port 0 lets the system choose a free port, so the real port is read back from the bound
        // address to build qrUrl.
        server = stubs.server.QrSignServer.start(0);
        qrUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        ResourceFileUtil.updateConfig("qrUrl", qrUrl);
        ResourceFileUtil.updateConfig("caType", "ZZHL");
        work.mkdirs();
        // Registers Bouncy Castle, which iText's PdfPKCS7 uses when signers verifies signatures;
        // adding it again in a later test has no effect.
        Security.addProvider(new BouncyCastleProvider());
    }

    @After
    public void stopServer() throws Exception {
        // Only when the browser is showing pdfSeal.html are the overlays removed and the close and
        // first dialog buttons clicked, so the next test does not start inside an open seal
        // window.
        if (MainApp.webEngine != null && Boolean.TRUE.equals(fx(() -> MainApp.webEngine.getLocation().endsWith("pdfSeal.html")))) {
            js("$('.dialog-bg').remove(); $('.modal').hide(); $('#btnClose').click(); $('.dialog-btns button').first().click()");
        }
        server.stop(0);
        for (String key : KEYS) {
            ResourceFileUtil.updateConfig(key, saved.get(key));
        }
        for (File f : work.listFiles()) {
            f.delete();
        }
    }

    /** The phone's answers to a scan: the login and the seals of the login. */
    private String phone(String what) throws Exception {
        // GETs a path on the local server and returns the body decoded as UTF-8; loginInfo yields
        // JSON whose pubCert the tests read, and sealInfo is passed to the page unchanged.
        try (InputStream in = new URL(qrUrl + "/sweepcodeSignController/" + what).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Scan login in the seal window, seal page 2 at a point signed on the phone, save: the PDF holds the seal. */
    @Test
    public void sealsAfterScanLogin() throws Exception {
        // Two pages are needed because every check below expects the seal on page 2.
        File pdf = new File(work, "qr.pdf");
        Document doc = new Document();
        PdfWriter.getInstance(doc, new FileOutputStream(pdf));
        doc.open();
        doc.add(new Paragraph("Page one."));
        doc.newPage();
        doc.add(new Paragraph("Page two."));
        doc.close();

        openWindow(MainApp.MAIN_RESOURCE, new MainController());
        // The version number being filled in is taken as the sign that the main page has finished
        // loading.
        waitFor(() -> jsTrue("$('#versionNum').text()"), 10);
        js("$('.dialog-bg').remove(); $('#btnPdfSeal').click()");
        waitLoaded();
        PDFController pdfc = (PDFController) js("app");
        // pdfPath is private, so it is set by reflection to make openPdf load the test PDF.
        java.lang.reflect.Field f = PDFController.class.getDeclaredField("pdfPath");
        f.setAccessible(true);
        f.set(pdfc, pdf.getAbsolutePath());
        js("app.openPdf('1', null)");
        // Waits until page 2 has been rendered to an image, since the click below lands on it.
        waitFor(() -> jsTrue("$('#page2 img.pdf').attr('src')"), 30);

        // 扫码登录：手机扫码得到的登录结果和印章
        String login = phone("loginInfo");
        // toJSONString turns each JSON text into a quoted, escaped JavaScript string literal
        // before it is spliced into the script.
        js("$('#btnQr').click(); $('#qrLoginJson').val(" + JSONObject.toJSONString(login) + "); $('#qrSealJson').val("
                + JSONObject.toJSONString(phone("sealInfo")) + "); $('#btnQrLoginOk').click()");

        // 签章：取印章，点击第2页，待签名数据由手机签名后交回
        js("$('#btnSeal').click(); $('#caPassword').val('123456'); $('#btnSealOk').click()");
        // placing is a page global that becomes truthy once the seal is picked and the page waits
        // for a click.
        waitFor(() -> jsTrue("placing"), 30);
        // 150 px from the top of page 2 (A4, 842 pt high) in PDF points from the page's bottom
        float clickY = 842 - 150f * 842 / ((Number) js("$('#page2').height()")).floatValue();
        // Clicks 200 px right of and 150 px below page 2's top-left corner; for a page 1123 px
        // high, clickY is 842 - 150 * 842 / 1123 ≈ 729.5 points.
        js("var d = $('#page2'), e = $.Event('click'); e.pageX = d.offset().left + 200; e.pageY = d.offset().top + 150;"
                + " d.trigger(e)");
        // The page hands over the data to be signed in qrSignData; the phone button then signs it
        // through the server.
        waitFor(() -> jsTrue("$('#qrSignModal').is(':visible') && $('#qrSignData').val()"), 30);
        js("$('#btnQrPhoneSign').click()");
        waitFor(() -> jsTrue("$('#qrSignResult').val()"), 30);
        js("$('#btnQrSignOk').click()");
        // signers returns an empty list while the PDF is unsigned or unreadable, so this waits for
        // exactly one verified signature.
        waitFor(() -> signers(pdfc.getPdfPath()).size() == 1, 30);

        js("$('#btnSave').click()");
        waitFor(() -> jsTrue("$('.dialog-text').text().indexOf('保存成功') >= 0"), 30);
        File saved = new File(pdfc.getPdfPath());
        List<String> signers = signers(saved.getPath());
        // Takes the rectangle of the first signature field to compare its vertical centre with the
        // click point, within 2 points.
        PdfReader reader = new PdfReader(saved.getPath());
        com.itextpdf.text.Rectangle seal = reader.getAcroFields().getFieldPositions(
                reader.getAcroFields().getSignatureNames().get(0)).get(0).position;
        reader.close();
        saved.delete();
        assertEquals(1, signers.size());
        // The signing certificate must be the pubCert the phone returned at login.
        assertEquals(JSONObject.parseObject(login).getString("pubCert"), signers.get(0));
        // the seal lands where the page was clicked
        assertEquals(clickY, (seal.getBottom() + seal.getTop()) / 2, 2);

        // a PDF locked with an owner password cannot be prepared for the seal: that is what the user is told
        File locked = new File(work, "locked.pdf");
        // A null user password with an owner password lets the file be opened but not modified
        // without that owner password; only printing is allowed.
        doc = new Document();
        PdfWriter.getInstance(doc, new FileOutputStream(locked)).setEncryption(null, "owner".getBytes(),
                PdfWriter.ALLOW_PRINTING, PdfWriter.STANDARD_ENCRYPTION_128);
        doc.open();
        doc.add(new Paragraph("Page one."));
        doc.newPage();
        doc.add(new Paragraph("Page two."));
        doc.close();
        f.set(pdfc, locked.getAbsolutePath());
        // Removes the overlay left by the save dialog before reloading the seal window with the
        // locked file.
        js("$('.dialog-bg').remove(); app.openPdf('1', null)");
        // Waiting for the name to contain "locked" keeps the check from passing on the page 2
        // image of the previous PDF.
        waitFor(() -> jsTrue("$('#fileName').text().indexOf('locked') >= 0 && $('#page2 img.pdf').attr('src')"), 30);
        js("$('#btnSeal').click(); $('#caPassword').val('123456'); $('#btnSealOk').click()");
        waitFor(() -> jsTrue("placing"), 30);
        js("var d = $('#page2'), e = $.Event('click'); e.pageX = d.offset().left + 200; e.pageY = d.offset().top + 150;"
                + " d.trigger(e)");
        // Placing the seal must end in an alert carrying iText's owner-password message.
        waitAlert("PdfReader not opened with owner password");
    }

    /** YQQCA: the shake-sign device seals outside the program; its signed PDF, handed to the seal window, replaces the
     *  bid's PDF on save and marks it signed. */
    @Test
    public void yqqSignedPdfReplacesBidPdf() throws Exception {
        // caType is written back by stopServer; sysCode is restored in the finally block below.
        ResourceFileUtil.updateConfig("caType", "YQQCA");
        String sysCode = ResourceFileUtil.getPropertyValue("sysCode");
        // Appends QRTEST, the SYS_CODE written into the package below.
        ResourceFileUtil.updateConfig("sysCode", sysCode + ",QRTEST");
        // The package holds only TenderData.xml, with one SW chapter whose directory has one node,
        // PDF-YQQ.
        File zip = new File(work, "yqq.ebid");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("TenderData.xml"));
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><TENDER_DATA PACKAGE_ID=\"YQQPKG\" PACKAGE_SEQ=\"1\""
                    + " PACKAGE_CODE=\"Y-1\" PACKAGE_NAME=\"Yqq\" PROJECT_ID=\"P1\" PROJECT_CODE=\"P-1\" PROJECT_NAME=\"Yqq\""
                    + " BID_CODE=\"P-1\" TENDER_DATA_TYPE=\"3\" IS_DB=\"0\" LOWEST_CLIENT_VERSION=\"1.0.0.0\" SYS_CODE=\"QRTEST\""
                    + " OPEN_TIME=\"2030-01-01 09:30\" IS_NEED_CA=\"1\" IS_RELATE_EVA=\"2\" CLARIFY_VERSION=\"0\"><TENDER_CHAPTERS>"
                    + "<TENDER_CHAPTER TENDER_TYPE=\"SW\" NAME=\"Business\" SEQ=\"1\"><DIR NODE_TYPE=\"D\" UUID=\"D1\" NAME=\"T\""
                    + " SEQ=\"1\"><CHA NODE_TYPE=\"B\" UUID=\"PDF-YQQ\" NAME=\"Main PDF\" SEQ=\"1.1\"/></DIR></TENDER_CHAPTER>"
                    + "</TENDER_CHAPTERS></TENDER_DATA>").getBytes("UTF-8"));
        }
        File plain = pdf("plain.pdf", "Bid text.");
        File signed = pdf("signed.pdf", "Bid text, sealed by the shake-sign device.");
        MainController main = new MainController();
        try {
            openWindow(MainApp.MAIN_RESOURCE, main);
            // submitCreateBidFile runs on the JavaFX thread via fx.
            fx(() -> main.submitCreateBidFile(zip.getAbsolutePath(), "ebid", true));
            waitLoaded();
            BidController bid = (BidController) js("app");
            String dir = BidConstant.getBidPath("YQQPKG", "3", "SW") + "MainPdfFile/";
            // The unsigned PDF becomes the bid's main PDF, and a MAIN_PDF node for PDF-YQQ is
            // added to the bid XML.
            cn.com.garsator.utils.FileUtil.copyFile(plain.getAbsolutePath(), dir + "bid.pdf", true);
            new cn.com.garsator.utils.BidXMLUtil("SW", "YQQPKG", "3").addMainPdfNode("PDF-YQQ", "bid.pdf", "1KB", false);
            fx(() -> {
                // Opens the seal window for PDF-YQQ; the lambda returns null because fx expects a
                // value.
                bid.sealMainPdf(0, "PDF-YQQ");
                return null;
            });
            waitLoaded();
            waitFor(() -> jsTrue("$('#page1 img.pdf').attr('src') && $('#btnSave').is(':visible')"), 30);
            js("$('#btnSeal').click()");
            // With caType YQQCA the seal dialog must show the row for the path of an already
            // signed PDF.
            assertTrue(jsTrue("$('#yqqRow').is(':visible')"));
            js("$('#yqqPdfPath').val(" + JSONObject.toJSONString(signed.getAbsolutePath()) + "); $('#btnSealOk').click()");
            js("$('#btnSave').click()");
            waitFor(() -> jsTrue("$('.dialog-text').text().indexOf('保存成功') >= 0"), 30);
            // Byte-for-byte equality shows that saving copied the signed PDF over bid.pdf.
            assertTrue(java.util.Arrays.equals(Files.readAllBytes(signed.toPath()), Files.readAllBytes(new File(dir + "bid.pdf").toPath())));
            File xml = new File(BidConstant.getBidPath("YQQPKG", "3", "SW") + "TenderData.xml");
            // Polls until the MAIN_PDF node reads IS_SIGNED="1"; a parse failure while the file is
            // being written counts as not yet.
            waitFor(() -> {
                try {
                    return "1".equals(((org.dom4j.Element) new org.dom4j.io.SAXReader().read(xml)
                            .selectSingleNode("//MAIN_PDF[@UUID='PDF-YQQ']")).attributeValue("IS_SIGNED"));
                } catch (Exception e) {
                    return false;
                }
            }, 30);
        } finally {
            // Closes a still-open seal page before deleting the bid, whether or not the test
            // passed.
            if (Boolean.TRUE.equals(fx(() -> MainApp.webEngine.getLocation().endsWith("pdfSeal.html")))) {
                js("$('.dialog-bg').remove(); $('#btnClose').click(); $('.dialog-btns button').first().click()");
            }
            main.deleteBidFile("YQQPKG", "ebid");
            ResourceFileUtil.updateConfig("sysCode", sysCode);
        }
    }

    /**
     * Writes a one-page PDF with the given text into the work directory and returns it.
     */
    private File pdf(String name, String text) throws Exception {
        File f = new File(work, name);
        Document doc = new Document();
        PdfWriter.getInstance(doc, new FileOutputStream(f));
        doc.open();
        doc.add(new Paragraph(text));
        doc.close();
        return f;
    }

    /** The QR bid file: after a scan login (sign and encryption certificates), one .etnd per chosen volume, each
     *  decrypting with the password to that volume's files. */
    @Test
    public void generatesQrBidFilePerVolume() throws Exception {
        bidFilePerVolume(false);
    }

    /** The YQQ bid file: the shake-sign device's certificate and DN as the page hands them, one file per volume. */
    @Test
    public void generatesYqqBidFilePerVolume() throws Exception {
        ResourceFileUtil.updateConfig("caType", "YQQCA");
        bidFilePerVolume(true);
    }

    /**
     * Shared by both bid-file tests; yqq chooses generateBidFileYQQ over generateBidFileQr, the
     * rest being the same.
     */
    private void bidFilePerVolume(boolean yqq) throws Exception {
        String sysCode = ResourceFileUtil.getPropertyValue("sysCode");
        ResourceFileUtil.updateConfig("sysCode", sysCode + ",QRTEST");
        File zip = new File(work, "qr.ebid");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("TenderData.xml"));
            // The format arguments are tender type, chapter name, sequence and directory UUID
            // suffix; the package gets an SW and a JS chapter.
            String chapter = "<TENDER_CHAPTER TENDER_TYPE=\"%s\" NAME=\"%s\" SEQ=\"%s\"><DIR NODE_TYPE=\"D\" UUID=\"D%s\""
                    + " NAME=\"T\" SEQ=\"1\"/></TENDER_CHAPTER>";
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><TENDER_DATA PACKAGE_ID=\"QRPKG\" PACKAGE_SEQ=\"1\""
                    + " PACKAGE_CODE=\"Q-1\" PACKAGE_NAME=\"Qr\" PROJECT_ID=\"P1\" PROJECT_CODE=\"P-1\" PROJECT_NAME=\"Qr\""
                    + " BID_CODE=\"P-1\" TENDER_DATA_TYPE=\"3\" IS_DB=\"0\" LOWEST_CLIENT_VERSION=\"1.0.0.0\" SYS_CODE=\"QRTEST\""
                    + " OPEN_TIME=\"2030-01-01 09:30\" IS_NEED_CA=\"1\" IS_RELATE_EVA=\"2\" CLARIFY_VERSION=\"0\"><TENDER_CHAPTERS>"
                    + String.format(chapter, "SW", "Business", "1", "1") + String.format(chapter, "JS", "Technical", "2", "2")
                    + "</TENDER_CHAPTERS></TENDER_DATA>").getBytes("UTF-8"));
        }
        MainController main = new MainController();
        File out = new File(work, "out");
        out.mkdirs();
        try {
            openWindow(MainApp.MAIN_RESOURCE, main);
            fx(() -> main.submitCreateBidFile(zip.getAbsolutePath(), "ebid", true));
            waitLoaded();
            BidController bid = (BidController) js("app");
            // A file placed only in the JS volume's attachments tells the two decrypted archives
            // apart.
            Files.writeString(new File(BidConstant.getBidPath("QRPKG", "3", "JS") + "AttachFiles/tech.txt").toPath(), "技术标");
            // 扫码登录：签名证书和加密证书
            String login = phone("loginInfo");
            // Both the login and the encryption step receive the same login JSON from the server.
            bid.qrlogin(login);
            bid.qrEncrypt(login);

            answer(out, () -> {
                try {
                    if (yqq) {
                        String cert = JSONObject.parseObject(login).getString("pubCert");
                        // Passes the login's pubCert and the DN CN=YQQ as the page would hand
                        // them.
                        bid.generateBidFileYQQ("SW,JS", "123456", "abcd1234", cert, "CN=YQQ");
                    } else {
                        bid.generateBidFileQr("SW,JS", "123456", "abcd1234");
                    }
                } catch (Exception e) {
                    // Checked exceptions are wrapped because the lambda cannot throw them.
                    throw new IllegalStateException(e);
                }
            });
            File history = new File(BidConstant.TENDEREE_FILE_PATH + "QRPKG/HistoryData.xml");
            waitFor(() -> {
                try {
                    String h = Files.readString(history.toPath());
                    // Splitting on "<HISTORY_DATA " yields three parts when there are two entries,
                    // one per volume; both .etnd files must also be present.
                    return h.split("<HISTORY_DATA ").length == 3 && out.listFiles((d, n) -> n.endsWith(".etnd")).length == 2;
                } catch (Exception e) {
                    return false;
                }
            }, 60);
            File[] etnds = out.listFiles((d, n) -> n.endsWith(".etnd"));
            assertEquals(2, etnds.length);
            for (File etnd : etnds) {
                // The technical volume is recognised by the Chinese name of type JS in the file
                // name.
                boolean tech = etnd.getName().contains(BidConstant.getBidTypeCN("JS"));
                // Decrypts with the password given to the generator; the archive lands in
                // TEMP_DECRYPT_FILE_PATH under the .etnd name plus ".decrypt".
                CAUtil.decrypt(etnd.getPath(), "2", "abcd1234", "1");
                // 解密得到的分册压缩包
                try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(BidConstant.TEMP_DECRYPT_FILE_PATH + etnd.getName() + ".decrypt")) {
                    // Only the JS archive may hold tech.txt, and each archive must hold
                    // TenderData.xml.
                    assertEquals(tech, z.stream().anyMatch(e -> e.getName().endsWith("tech.txt")));
                    assertTrue(z.stream().anyMatch(e -> e.getName().endsWith("TenderData.xml")));
                }
            }
        } finally {
            // Deletes the bid and restores sysCode even when an assertion failed.
            main.deleteBidFile("QRPKG", "ebid");
            ResourceFileUtil.updateConfig("sysCode", sysCode);
            for (File f : out.listFiles()) {
                f.delete();
            }
        }
    }

    /** The certificates of the PDF's signatures, each verifying, on page 2 with its seal picture. */
    private static List<String> signers(String path) {
        // Collects the Base64 encoding of each signature's signing certificate, in field order.
        List<String> certs = new java.util.ArrayList<>();
        try {
            // Reading the bytes first leaves the reader without a handle on the file.
            PdfReader reader = new PdfReader(Files.readAllBytes(new File(path).toPath()));
            try {
                AcroFields af = reader.getAcroFields();
                // Each signature must verify, sit on page 2 and have an appearance dictionary, the
                // seal picture.
                for (String name : af.getSignatureNames()) {
                    PdfPKCS7 p7 = af.verifySignature(name);
                    assertTrue(p7.verify());
                    assertEquals(2, af.getFieldPositions(name).get(0).page);
                    assertTrue(af.getFieldItem(name).getWidget(0).getAsDict(com.itextpdf.text.pdf.PdfName.AP) != null);
                    certs.add(Base64.getEncoder().encodeToString(p7.getSigningCertificate().getEncoded()));
                }
            } finally {
                reader.close();
            }
        } catch (AssertionError e) {
            // Assertion failures are rethrown rather than swallowed, so a bad signature fails the
            // test.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a missing or half-written file, yields an empty list,
            // which callers treat as not yet signed.
            return java.util.Collections.emptyList();
        }
        return certs;
    }

    private static boolean jsTrue(String script) {
        try {
            // Wrapping in !!( ) turns any truthy JavaScript value into a boolean; a script error
            // counts as false.
            return Boolean.TRUE.equals(js("!!(" + script + ")"));
        } catch (Exception e) {
            return false;
        }
    }
}
