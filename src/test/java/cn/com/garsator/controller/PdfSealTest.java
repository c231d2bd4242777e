/*
 * Drives the PDF seal window through its page for several CA types, each chosen by rewriting the
 * caType setting before the window opens, and checks results in the PDF itself. openSealWindow
 * opens the main window, follows its seal button, points the controller at a shared two-page PDF
 * and waits for both pages to render; sealAt and modal then click the seal buttons, type the PIN
 * and place the seal on page 2. signatures reads the working PDF, verifies every signature against
 * the device certificate and returns their names, while position gives a signature's page and box
 * centre for comparison with the click. closeWindow runs after each test, leaving an open seal
 * window and resetting the CA type.
 */
package cn.com.garsator.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.garsator.MainApp;
import cn.com.garsator.PageTestBase;
import cn.com.garsator.ca.service.impl.pdfServiceImpl.PDFService;
import cn.com.garsator.ca.tools.CAUtil;
import cn.com.garsator.constant.BidConstant;
import cn.com.garsator.utils.BidXMLUtil;
import cn.com.garsator.utils.FileUtil;
import cn.com.garsator.utils.ResourceFileUtil;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Security;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.ahca.AHCADeviceService;

/**
 * The PDF seal window (pdfSeal.html with PDFController) opened from the main window, driven as a user's clicks do.
 */
public class PdfSealTest extends PageTestBase {

    /**
     * PIN of the signing device, from the bid.token.pin system property when set.
     */
    private static final String PIN = System.getProperty("bid.token.pin", "12345678");
    /**
     * Built once for the class; its second page holds the keyword SEALHERE that the keyword seal
     * searches for.
     */
    private static File pdf;

    @BeforeClass
    public static void makePdf() throws Exception {
        pdf = new File("target/seal-test/two-pages.pdf");
        pdf.getParentFile().mkdirs();
        // iText's Document() defaults to A4, 595 points wide, the width the position checks divide
        // by.
        Document doc = new Document();
        PdfWriter.getInstance(doc, new FileOutputStream(pdf));
        doc.open();
        doc.add(new Paragraph("Page one of the bid."));
        doc.newPage();
        doc.add(new Paragraph("Bidder signature: SEALHERE"));
        doc.close();
        // 校验签名用
        Security.addProvider(new BouncyCastleProvider());
        // a NETCA key made for the project that config.ini names
        System.setProperty("bid.token.netca.ext", ResourceFileUtil.getPropertyValue("netCaProject") + "@@1");
    }

    @After
    public void closeWindow() throws Exception {
        // Clicks only when the seal window is showing; the first dialog button confirms closing
        // without saving.
        if (MainApp.webEngine != null && Boolean.TRUE.equals(fx(() -> MainApp.webEngine.getLocation().endsWith("pdfSeal.html")))) {
            js("$('.dialog-bg').remove(); $('#btnClose').click(); $('.dialog-btns button').first().click()");
        }
        // caType is written back to one fixed value so each test starts from the same CA type.
        ResourceFileUtil.updateConfig("caType", "CFCA");
    }

    @Test
    public void sealsWithAlderelKey() throws Exception {
        sealAndUndo("ALDEREL");
    }

    @Test
    public void sealsWithNetcaKey() throws Exception {
        sealAndUndo("NETCA");
    }

    /** A first page without text is a scan; one with text is not. */
    @Test
    public void tellsAScanFromText() throws Exception {
        File scan = new File("target/seal-test/scan.pdf");
        // A blank 200 by 100 RGB image is the only content, so the first page carries no text.
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(200, 100, java.awt.image.BufferedImage.TYPE_INT_RGB);
        Document doc = new Document();
        PdfWriter.getInstance(doc, new FileOutputStream(scan));
        doc.open();
        doc.add(com.itextpdf.text.Image.getInstance(picture, null));
        doc.close();
        // Built with null and used without a window, opening one file after the other on the same
        // controller before releasing its cache.
        PDFController pdfc = new PDFController(null);
        pdfc.openPdfAndCache(scan.getAbsolutePath());
        assertTrue(pdfc.ifScan());
        pdfc.openPdfAndCache(pdf.getAbsolutePath());
        assertFalse(pdfc.ifScan());
        pdfc.closePdfGc();
    }

    /** From the bid window: the sealed PDF is saved back into the bid, whose XML then marks it signed. */
    @Test
    public void savesBackIntoBid() throws Exception {
        // Skips the test, instead of failing it, when the bid page resource is not on the class
        // path.
        Assume.assumeNotNull(MainApp.class.getResource(MainApp.BID_RESOURCE));
        ResourceFileUtil.updateConfig("caType", "NETCA");
        String sysCode = ResourceFileUtil.getPropertyValue("sysCode");
        // The package below declares SYS_CODE SEALTEST, so that code is appended to the configured
        // list for creation to accept it; finally restores the old list.
        ResourceFileUtil.updateConfig("sysCode", sysCode + ",SEALTEST");
        File zip = new File("target/seal-test/seal.ebid");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("TenderData.xml"));
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><TENDER_DATA PACKAGE_ID=\"SEALPKG\" PACKAGE_SEQ=\"1\""
                    + " PACKAGE_CODE=\"S-1\" PACKAGE_NAME=\"Seal\" PROJECT_ID=\"P1\" PROJECT_CODE=\"P-1\" PROJECT_NAME=\"Seal\""
                    + " BID_CODE=\"P-1\" TENDER_DATA_TYPE=\"3\" IS_DB=\"0\" LOWEST_CLIENT_VERSION=\"1.0.0.0\" SYS_CODE=\"SEALTEST\""
                    + " OPEN_TIME=\"2030-01-01 09:30\" IS_NEED_CA=\"1\" IS_RELATE_EVA=\"2\" CLARIFY_VERSION=\"0\"><TENDER_CHAPTERS>"
                    + "<TENDER_CHAPTER TENDER_TYPE=\"SW\" NAME=\"Business\" SEQ=\"1\"><DIR NODE_TYPE=\"D\" UUID=\"D1\" NAME=\"T\""
                    + " SEQ=\"1\"><CHA NODE_TYPE=\"B\" UUID=\"PDF-SEAL\" NAME=\"Main PDF\" SEQ=\"1.1\"/></DIR></TENDER_CHAPTER>"
                    + "</TENDER_CHAPTERS></TENDER_DATA>").getBytes("UTF-8"));
        }
        MainController main = new MainController();
        try {
            // 主窗口创建投标文件，随即打开投标文件窗口
            openWindow(MainApp.MAIN_RESOURCE, main);
            fx(() -> main.submitCreateBidFile(zip.getAbsolutePath(), "ebid", true));
            waitLoaded();
            // Once bid.html has loaded, the page's app object is the bid window's controller.
            BidController bid = (BidController) js("app");
            // 上传主PDF（选择文件之后的步骤）
            String dir = BidConstant.getBidPath("SEALPKG", "3", "SW") + "MainPdfFile/";
            // Copying into the volume's MainPdfFile folder and adding the MAIN_PDF node does what
            // an upload does after its chooser.
            FileUtil.copyFile(pdf.getAbsolutePath(), dir + "bid.pdf", true);
            new BidXMLUtil("SW", "SEALPKG", "3").addMainPdfNode("PDF-SEAL", "bid.pdf", "1KB", false);

            fx(() -> {
                // Runs on the FX thread; returning null gives fx a value to hand back.
                bid.sealMainPdf(0, "PDF-SEAL");
                return null;
            });
            waitFor(() -> {
                try {
                    // The seal window has loaded when app becomes a PDFController; errors during
                    // the switch count as not yet.
                    return js("app") instanceof PDFController;
                } catch (Exception e) {
                    return false;
                }
            }, 30);
            waitLoaded();
            PDFController pdfc = (PDFController) js("app");
            waitFor(() -> jsTrue("$('#page2 img.pdf').attr('src') && $('#btnSave').is(':visible')"), 30);
            sealAt(PIN, 200, 150);
            waitFor(() -> signatures(pdfc).size() == 1, 30);
            js("$('#btnSave').click()");
            assertTrue(jsTrue("$('.dialog-text').text().indexOf('保存成功') >= 0"));
            // Saving writes back to the bid's own main PDF rather than the temporary copy, and
            // that file keeps the one signature.
            assertEquals(new File(dir + "bid.pdf").getAbsolutePath(), pdfc.getPdfPath());
            assertEquals(1, signatures(pdfc).size());
            File xml = new File(BidConstant.getBidPath("SEALPKG", "3", "SW") + "TenderData.xml");
            // The XML is parsed again on each poll until the PDF-SEAL MAIN_PDF node has
            // IS_SIGNED="1"; parse errors or a missing node retry.
            waitFor(() -> {
                try {
                    return "1".equals(((Element) new SAXReader().read(xml)
                            .selectSingleNode("//MAIN_PDF[@UUID='PDF-SEAL']")).attributeValue("IS_SIGNED"));
                } catch (Exception e) {
                    return false;
                }
            }, 30);
        } finally {
            // Runs whatever failed: leaves the seal window, deletes the created bid and restores
            // sysCode.
            closeWindow();
            main.deleteBidFile("SEALPKG", "ebid");
            ResourceFileUtil.updateConfig("sysCode", sysCode);
        }
    }

    /** CFCA and HBCA seal and undo through their controls; MXCA with the seal chosen from its key. */
    @Test
    public void sealsThroughControls() throws Exception {
        // Each CA type opens its own window, seals, checks position, undoes and closes before the
        // next.
        for (String caType : new String[]{"CFCA", "HBCA", "MXCA"}) {
            PDFController pdfc = openSealWindow(caType);
            sealAt(PIN, 200, 150);
            waitFor(() -> signatures(pdfc).size() == 1, 30);
            float[] r = position(pdfc, signatures(pdfc).get(0));
            assertEquals(2, (int) r[0]);
            // ratio maps the shown page width in pixels to 595 points, and PDF y counts up from
            // the bottom, so the expected y is (pageH - 150) * ratio; a page shown 850 pixels wide
            // gives ratio 0.7 and centre x 140, within 2 points.
            double ratio = ((Number) js("595 / $('#page2').width()")).doubleValue();
            double pageH = ((Number) js("$('#page2').height()")).doubleValue();
            assertEquals(200 * ratio, r[1], 2);
            assertEquals((pageH - 150) * ratio, r[2], 2);
            // A successful seal leaves no dialog open.
            assertFalse(jsTrue("$('.dialog-bg').length > 0"));
            modal("#btnUndo", PIN, "");
            waitFor(() -> signatures(pdfc).isEmpty() && jsTrue("$('.dialog-text').text().indexOf('撤销成功') >= 0"), 30);
            closeWindow();
        }
    }

    /**
     * After a seal through the CFCA, BJCA or AHCA control (hosted in an SWT shell), 另存为's native chooser writes a copy
     * whose seal verifies; undo and close still work.
     */
    @Test
    public void savesACopyAfterAControlSeal() throws Exception {
        // The device service runs around the whole loop; finally stops it even when a check fails.
        AHCADeviceService.start();
        try {
            for (String caType : new String[]{"CFCA", "BJCA", "AHCA"}) {
                PDFController pdfc = openSealWindow(caType);
                sealAt(PIN, 200, 150);
                waitFor(() -> signatures(pdfc).size() == 1, 30);
                File copy = new File("target/seal-test/copy-" + caType + ".pdf").getAbsoluteFile();
                // Deleting first keeps a copy from an earlier run from satisfying the wait below.
                copy.delete();
                // choose answers the native save-as chooser with the copy's path.
                choose(copy, "$('#btnSaveAs').click()");
                waitFor(() -> signatures(copy).size() == 1, 30);
                modal("#btnUndo", PIN, "");
                waitFor(() -> signatures(pdfc).isEmpty() && jsTrue("$('.dialog-text').text().indexOf('撤销成功') >= 0"), 30);
                // Undo changes only the working PDF; the saved copy keeps its verified signature.
                assertEquals(1, signatures(copy).size());
                closeWindow();
                // The window is back on main.html before the next CA type opens.
                waitFor(() -> jsTrue("location.href.indexOf('main.html') >= 0"), 10);
            }
        } finally {
            AHCADeviceService.stop();
        }
    }

    /**
     * A seal that fails (page 5 of 2) is told and leaves the PDF; a single page given as a range (2,2) is sealed; an
     * undone seal stays undone on the next seal.
     */
    @Test
    public void failedSealIsToldAndUndoStays() throws Exception {
        AHCADeviceService.start();
        try {
            for (String caType : new String[]{"CFCA", "EZCA", "AHCFCA", "BJCA", "AHCA"}) {
                PDFController pdfc = openSealWindow(caType);
                // The PDF has only two pages, so this seal must fail with a dialog, keep the file
                // and add no signature.
                js("$('#sealPages').val('1,5')");
                sealAt(PIN, 200, 150);
                waitFor(() -> jsTrue("$('.dialog-bg').length > 0"), 30);
                assertTrue(caType, new File(pdfc.getPdfPath()).exists());
                assertEquals(caType, 0, signatures(pdfc).size());
                // After the failure the page field is cleared, or set to the range 2,2 for the
                // last type, so a single page given as a range is sealed.
                js("$('.dialog-bg').remove(); $('#sealPages').val('" + ("AHCA".equals(caType) ? "2,2" : "") + "')");
                // Two seal-and-undo rounds: the second must again count exactly one signature, so
                // the seal undone in the first does not come back.
                for (int i = 0; i < 2; i++) {
                    sealAt(PIN, 200, 150);
                    waitFor(() -> signatures(pdfc).size() > 0, 30);
                    assertEquals(caType, 1, signatures(pdfc).size());
                    modal("#btnUndo", PIN, "");
                    waitFor(() -> signatures(pdfc).isEmpty() && jsTrue("$('.dialog-text').text().indexOf('撤销成功') >= 0"), 30);
                    js("$('.dialog-bg').remove()");
                }
                closeWindow();
            }
        } finally {
            AHCADeviceService.stop();
        }
    }

    /** When the PDF cannot be copied to the temp folder, nothing is sealed: the chosen PDF stays as it was. */
    @Test
    public void failedTempCopyStopsTheSeal() throws Exception {
        openSealWindow("NETCA");
        // The temp main folder is replaced by an empty file of the same name, so copying the PDF
        // there fails.
        File temp = new File(BidConstant.TEMP_MAIN_FILE_PATH);
        FileUtil.deleteFileAll(temp);
        Files.write(temp.toPath(), new byte[0]);
        try {
            sealAt(PIN, 200, 150);
            waitFor(() -> jsTrue("$('.dialog-bg').length > 0"), 30);
            // The shared source PDF must stay without signatures.
            assertEquals(0, signatures(pdf).size());
        } finally {
            temp.delete();
        }
    }

    /** Merging the forms into the bid's PDF (as 合并表单 does): a form without rows still gives its table page. */
    @Test
    public void mergesAFormWithoutRows() throws Exception {
        File dir = new File(BidConstant.getBidPath("MERGEPKG", "3", "SW"));
        dir.mkdirs();
        // A minimal bid XML: form SF1 with two columns and an empty ROWS element.
        Files.write(new File(dir, "TenderData.xml").toPath(), ("<TENDER_DATA PACKAGE_ID=\"MERGEPKG\"><TENDER_CHAPTERS>"
                + "<TENDER_CHAPTER TENDER_TYPE=\"SW\" NAME=\"B\" SEQ=\"1\"><DIR NODE_TYPE=\"D\" UUID=\"D1\" NAME=\"T\" SEQ=\"1\">"
                + "<CHA NODE_TYPE=\"A\" UUID=\"SF1\" NAME=\"Quote\" SEQ=\"1.1\"/></DIR></TENDER_CHAPTER></TENDER_CHAPTERS><SFS>"
                + "<SF UUID=\"SF1\" NAME=\"Quote\"><COLS><COL COL_CODE=\"a\" COL_NAME=\"Item\"/><COL COL_CODE=\"b\" COL_NAME=\"Price\"/>"
                + "</COLS><ROWS/></SF></SFS></TENDER_DATA>").getBytes("UTF-8"));
        File merged = new File("target/seal-test/merged.pdf");
        FileUtil.copyFile(pdf.getAbsolutePath(), merged.getAbsolutePath(), true);
        try {
            new PDFService().appPdfTable(merged.getAbsolutePath(), new BidXMLUtil("SW", "MERGEPKG", "3").getMergeForm());
            // Two pages plus one table page for the empty form give 3.
            assertEquals(3, new PDFService().getPdfPages(merged.getAbsolutePath()));
        } finally {
            FileUtil.deleteFileAll(new File(BidConstant.TENDEREE_FILE_PATH + "MERGEPKG"));
        }
    }

    /** Open, seal page 2 at a point, seal by keyword, a missing keyword, undo, a wrong PIN, close. */
    private void sealAndUndo(String caType) throws Exception {
        PDFController pdfc = openSealWindow(caType);

        // 签章：点击第2页上(200,150)处
        sealAt(PIN, 200, 150);
        waitFor(() -> signatures(pdfc).size() == 1, 30);
        double ratio = ((Number) js("595 / $('#page2').width()")).doubleValue();
        double pageH = ((Number) js("$('#page2').height()")).doubleValue();
        // Same conversion as in sealsThroughControls: pixels to points by ratio, y measured from
        // the page bottom.
        float[] r = position(pdfc, signatures(pdfc).get(0));
        assertEquals(2, (int) r[0]);
        assertEquals(200 * ratio, r[1], 2);
        assertEquals((pageH - 150) * ratio, r[2], 2);
        // Sealing works on a copy under the temp main folder, so the working path now points
        // there.
        assertTrue(pdfc.getPdfPath().contains("TempMainFile"));
        // Page 2 must render again before the next modal opens.
        waitFor(() -> jsTrue("!!$('#page2 img.pdf').attr('src')"), 30);

        // 关键字签章
        modal("#btnKeywordSeal", PIN, "$('#keyword').val('SEALHERE')");
        waitFor(() -> signatures(pdfc).size() == 2, 30);
        // The keyword signature is the second name; its centre between 760 and 800 points lies
        // near the top of the 842-point A4 page, where the page's only paragraph is.
        float[] k = position(pdfc, signatures(pdfc).get(1));
        assertEquals(2, (int) k[0]);
        assertTrue(k[2] > 760 && k[2] < 800);
        // A word absent from the PDF makes the seal fail with a dialog and leaves two signatures.
        modal("#btnKeywordSeal", PIN, "$('#keyword').val('NOSUCHWORD')");
        waitFor(() -> jsTrue("$('.dialog-text').text().indexOf('PDF签章失败') >= 0"), 30);
        assertEquals(2, signatures(pdfc).size());
        js("$('.dialog-bg').remove()");

        // 撤销签章：去掉最后一个
        modal("#btnUndo", PIN, "");
        // Undo removes the newest signature, leaving one.
        waitFor(() -> signatures(pdfc).size() == 1 && jsTrue("$('.dialog-text').text().indexOf('撤销成功') >= 0"), 30);
        js("$('.dialog-bg').remove()");

        // CA密码错误
        sealAt("wrong-pin", 200, 150);
        // With a wrong PIN the dialog mentions the password and the count stays at one.
        waitFor(() -> jsTrue("$('.dialog-text').text().indexOf('密码') >= 0"), 30);
        assertEquals(1, signatures(pdfc).size());

        // 关闭：未保存时询问
        js("$('.dialog-bg').remove(); $('#btnClose').click()");
        // Closing with unsaved seals asks first; the first button confirms, and the window returns
        // to main.html.
        assertTrue(jsTrue("$('.dialog-text').text().indexOf('未点击保存') >= 0"));
        js("$('.dialog-btns button').first().click()");
        waitFor(() -> jsTrue("location.href.indexOf('main.html') >= 0"), 10);
    }

    /** The main window's PDF seal button opens the seal window; the PDF is handed on as its chooser does. */
    private static PDFController openSealWindow(String caType) throws Exception {
        // The CA type is written to the config before the main window opens, so the seal window
        // uses it.
        ResourceFileUtil.updateConfig("caType", caType);
        openWindow(MainApp.MAIN_RESOURCE, new MainController());
        // jQuery runs the page's ready handlers after the load has finished
        waitFor(() -> jsTrue("$('#versionNum').text()"), 10);
        // Leftover dialogs are removed so they cannot cover the seal button.
        js("$('.dialog-bg').remove(); $('#btnPdfSeal').click()");
        waitLoaded();
        PDFController pdfc = (PDFController) js("app");
        // the page's ready handlers (which open a PDF the window was given) run first: else two openPdf race
        js("$(function () { window.sealReady = true; })");
        waitFor(() -> jsTrue("window.sealReady"), 10);
        // pdfPath is private, so reflection sets it to the shared PDF as the chooser would, before
        // openPdf opens it.
        java.lang.reflect.Field f = PDFController.class.getDeclaredField("pdfPath");
        f.setAccessible(true);
        f.set(pdfc, pdf.getAbsolutePath());
        js("app.openPdf('1', null)");
        waitFor(() -> jsTrue("$('#page1 img.pdf').attr('src') && $('#page2 img.pdf').attr('src')"), 30);
        assertEquals(2, ((Number) js("pageCount")).intValue());
        return pdfc;
    }

    private static void sealAt(String pin, int x, int y) throws Exception {
        modal("#btnSeal", pin, "");
        // After the PIN the window either lists seal images, goes straight to placing, or shows an
        // error dialog; any of the three ends the wait.
        waitFor(() -> jsTrue("$('#sealImgModal:visible .seal-item').length > 0 || $('#placeTip').is(':visible')"
                + " || $('.dialog-bg').length > 0"), 30);
        // Clicks the first seal image only if the list is shown; otherwise the selector matches
        // nothing.
        js("$('#sealImgModal:visible .seal-item').first().click()");
        waitFor(() -> jsTrue("$('#placeTip').is(':visible') || $('.dialog-bg').length > 0"), 30);
        // The click is sent only while the page's placing flag is set, so nothing is clicked after
        // an error; pageX and pageY are #page2's offset plus x and y, as a user's click there
        // would be.
        js("if (placing) { var d = $('#page2'), e = $.Event('click');"
                + " e.pageX = d.offset().left + " + x + "; e.pageY = d.offset().top + " + y + "; d.trigger(e); }");
    }

    private static void modal(String button, String pin, String fill) throws Exception {
        // fill runs after the PIN is typed and before OK, for example setting the keyword; an
        // empty string adds an empty statement.
        js("$('" + button + "').click(); $('#caPassword').val('" + pin + "'); " + fill + "; $('#btnSealOk').click()");
    }

    private static boolean jsTrue(String script) {
        try {
            // !! turns any truthy value, such as a non-empty string or a count above 0, into true;
            // script errors give false.
            return Boolean.TRUE.equals(js("!!(" + script + ")"));
        } catch (Exception e) {
            return false;
        }
    }

    /** Signature names, oldest first; each verifies and is made with the device's certificate. */
    private static List<String> signatures(PDFController pdfc) {
        return signatures(new File(pdfc.getPdfPath()));
    }

    private static List<String> signatures(File pdf) {
        try {
            // The bytes are read first, so parsing happens in memory while the window may rewrite
            // the file.
            PdfReader reader = new PdfReader(Files.readAllBytes(pdf.toPath()));
            try {
                AcroFields af = reader.getAcroFields();
                List<String> names = af.getSignatureNames();
                // The device certificate is read with the same PIN and compared in Base64 with
                // each signature's signing certificate.
                String cert = CAUtil.initCAService(true, PIN).getSignCertInfo();
                for (String name : names) {
                    PdfPKCS7 p7 = af.verifySignature(name);
                    assertTrue(p7.verify());
                    assertEquals(cert, Base64.getEncoder().encodeToString(p7.getSigningCertificate().getEncoded()));
                }
                return names;
            } finally {
                reader.close();
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            return java.util.Collections.emptyList();
        }
    }

    /** The signature's page and the centre of its box. */
    private static float[] position(PDFController pdfc, String name) throws Exception {
        PdfReader reader = new PdfReader(Files.readAllBytes(new File(pdfc.getPdfPath()).toPath()));
        try {
            // Uses the field's first widget and returns {page, centre x, centre y} in PDF points
            // from the lower-left corner.
            AcroFields.FieldPosition p = reader.getAcroFields().getFieldPositions(name).get(0);
            return new float[]{p.page, (p.position.getLeft() + p.position.getRight()) / 2,
                    (p.position.getTop() + p.position.getBottom()) / 2};
        } finally {
            reader.close();
        }
    }
}
