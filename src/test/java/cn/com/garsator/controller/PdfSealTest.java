package cn.com.garsator.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.garsator.MainApp;
import cn.com.garsator.PageTestBase;
import cn.com.garsator.ca.tools.CAUtil;
import cn.com.garsator.utils.ResourceFileUtil;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Security;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The PDF seal window (pdfSeal.html with PDFController) opened from the main window, driven as a user's clicks do.
 */
public class PdfSealTest extends PageTestBase {

    private static final String PIN = System.getProperty("bid.token.pin", "12345678");
    private static File pdf;

    @BeforeClass
    public static void makePdf() throws Exception {
        pdf = new File("target/seal-test/two-pages.pdf");
        pdf.getParentFile().mkdirs();
        Document doc = new Document();
        PdfWriter.getInstance(doc, new FileOutputStream(pdf));
        doc.open();
        doc.add(new Paragraph("Page one of the bid."));
        doc.newPage();
        doc.add(new Paragraph("Bidder signature: SEALHERE"));
        doc.close();
        // 校验签名用
        Security.addProvider(new BouncyCastleProvider());
        System.setProperty("bid.token.netca.ext", "SEALTEST@@1");
        ResourceFileUtil.updateConfig("netCaProject", "SEALTEST");
    }

    @After
    public void closeWindow() throws Exception {
        if (MainApp.webEngine != null && Boolean.TRUE.equals(fx(() -> MainApp.webEngine.getLocation().endsWith("pdfSeal.html")))) {
            js("$('.dialog-bg').remove(); $('#btnClose').click(); $('.dialog-btns button').first().click()");
        }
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

    /** CFCA and HBCA seal through their controls. */
    @Test
    public void sealsThroughControls() throws Exception {
        for (String caType : new String[]{"CFCA", "HBCA"}) {
            PDFController pdfc = openSealWindow(caType);
            sealAt(PIN, 200, 150);
            waitFor(() -> signatures(pdfc).size() == 1, 30);
            float[] r = position(pdfc, signatures(pdfc).get(0));
            assertEquals(2, (int) r[0]);
            assertFalse(jsTrue("$('.dialog-bg').length > 0"));
            closeWindow();
        }
    }

    /** Open, seal page 2 at a point, seal by keyword, a missing keyword, undo, a wrong PIN, close. */
    private void sealAndUndo(String caType) throws Exception {
        PDFController pdfc = openSealWindow(caType);
        assertEquals(Boolean.FALSE, js("app.ifScan()"));

        // 签章：点击第2页上(200,150)处
        sealAt(PIN, 200, 150);
        waitFor(() -> signatures(pdfc).size() == 1, 30);
        double ratio = ((Number) js("" + 595 + "/ $('#page2').width()")).doubleValue();
        double pageH = ((Number) js("$('#page2').height()")).doubleValue();
        float[] r = position(pdfc, signatures(pdfc).get(0));
        assertEquals(2, (int) r[0]);
        assertEquals(200 * ratio, r[1], 2);
        assertEquals((pageH - 150) * ratio, r[2], 2);
        assertTrue(pdfc.getPdfPath().contains("TempMainFile"));
        waitFor(() -> jsTrue("!!$('#page2 img.pdf').attr('src')"), 30);

        // 关键字签章
        modal("#btnKeywordSeal", PIN, "$('#keyword').val('SEALHERE')");
        waitFor(() -> signatures(pdfc).size() == 2, 30);
        float[] k = position(pdfc, signatures(pdfc).get(1));
        assertEquals(2, (int) k[0]);
        assertTrue(k[2] > 760 && k[2] < 800);
        modal("#btnKeywordSeal", PIN, "$('#keyword').val('NOSUCHWORD')");
        waitFor(() -> jsTrue("$('.dialog-text').text().indexOf('PDF签章失败') >= 0"), 30);
        assertEquals(2, signatures(pdfc).size());
        js("$('.dialog-bg').remove()");

        // 撤销签章：去掉最后一个
        modal("#btnUndo", PIN, "");
        waitFor(() -> signatures(pdfc).size() == 1 && jsTrue("$('.dialog-text').text().indexOf('撤销成功') >= 0"), 30);
        js("$('.dialog-bg').remove()");

        // CA密码错误
        sealAt("wrong-pin", 200, 150);
        waitFor(() -> jsTrue("$('.dialog-text').text().indexOf('密码') >= 0"), 30);
        assertEquals(1, signatures(pdfc).size());

        // 关闭：未保存时询问
        js("$('.dialog-bg').remove(); $('#btnClose').click()");
        assertTrue(jsTrue("$('.dialog-text').text().indexOf('未点击保存') >= 0"));
        js("$('.dialog-btns button').first().click()");
        waitFor(() -> jsTrue("location.href.indexOf('main.html') >= 0"), 10);
    }

    /** The main window's PDF seal button opens the seal window; the PDF is handed on as its chooser does. */
    private static PDFController openSealWindow(String caType) throws Exception {
        ResourceFileUtil.updateConfig("caType", caType);
        openWindow(MainApp.MAIN_RESOURCE, new MainController());
        // jQuery runs the page's ready handlers after the load has finished
        waitFor(() -> jsTrue("$('#versionNum').text()"), 10);
        js("$('.dialog-bg').remove(); $('#btnPdfSeal').click()");
        waitLoaded();
        PDFController pdfc = (PDFController) js("app");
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
        waitFor(() -> jsTrue("$('#sealImgModal:visible img').length > 0 || $('#placeTip').is(':visible')"
                + " || $('.dialog-bg').length > 0"), 30);
        js("$('#sealImgModal:visible img').first().click()");
        waitFor(() -> jsTrue("$('#placeTip').is(':visible') || $('.dialog-bg').length > 0"), 30);
        js("if (placing) { var d = $('#page2'), e = $.Event('click');"
                + " e.pageX = d.offset().left + " + x + "; e.pageY = d.offset().top + " + y + "; d.trigger(e); }");
    }

    private static void modal(String button, String pin, String fill) throws Exception {
        js("$('" + button + "').click(); $('#caPassword').val('" + pin + "'); " + fill + "; $('#btnSealOk').click()");
    }

    private static boolean jsTrue(String script) {
        try {
            return Boolean.TRUE.equals(js("!!(" + script + ")"));
        } catch (Exception e) {
            return false;
        }
    }

    /** Signature names, oldest first; each verifies and is made with the device's certificate. */
    private static List<String> signatures(PDFController pdfc) {
        try {
            PdfReader reader = new PdfReader(pdfc.getPdfPath());
            try {
                AcroFields af = reader.getAcroFields();
                List<String> names = af.getSignatureNames();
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
        PdfReader reader = new PdfReader(pdfc.getPdfPath());
        try {
            AcroFields.FieldPosition p = reader.getAcroFields().getFieldPositions(name).get(0);
            return new float[]{p.page, (p.position.getLeft() + p.position.getRight()) / 2,
                    (p.position.getTop() + p.position.getBottom()) / 2};
        } finally {
            reader.close();
        }
    }
}
