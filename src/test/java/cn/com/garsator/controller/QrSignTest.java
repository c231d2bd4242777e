package cn.com.garsator.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.garsator.MainApp;
import cn.com.garsator.PageTestBase;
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

    private static final String[] KEYS = {"qrUrl", "caType", "pdfDpiAdjustSize", "pdfDpiRate", "maxDpiNo"};
    private final Map<String, String> saved = new HashMap<>();
    private HttpServer server;
    private String qrUrl;
    private final File work = new File("target/qr-test").getAbsoluteFile();

    @Before
    public void startServer() throws Exception {
        for (String key : KEYS) {
            String v = ResourceFileUtil.getPropertyValue(key);
            saved.put(key, v == null ? "" : v);
        }
        server = stubs.server.QrSignServer.start(0);
        qrUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        ResourceFileUtil.updateConfig("qrUrl", qrUrl);
        ResourceFileUtil.updateConfig("caType", "ZZHL");
        ResourceFileUtil.updateConfig("pdfDpiAdjustSize", "1000000");
        ResourceFileUtil.updateConfig("pdfDpiRate", "1000");
        ResourceFileUtil.updateConfig("maxDpiNo", "96");
        work.mkdirs();
        Security.addProvider(new BouncyCastleProvider());
    }

    @After
    public void stopServer() throws Exception {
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
        try (InputStream in = new URL(qrUrl + "/sweepcodeSignController/" + what).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Scan login in the seal window, seal page 2 at a point signed on the phone, save: the PDF holds the seal. */
    @Test
    public void sealsAfterScanLogin() throws Exception {
        File pdf = new File(work, "qr.pdf");
        Document doc = new Document();
        PdfWriter.getInstance(doc, new FileOutputStream(pdf));
        doc.open();
        doc.add(new Paragraph("Page one."));
        doc.newPage();
        doc.add(new Paragraph("Page two."));
        doc.close();

        openWindow(MainApp.MAIN_RESOURCE, new MainController());
        waitFor(() -> jsTrue("$('#versionNum').text()"), 10);
        js("$('.dialog-bg').remove(); $('#btnPdfSeal').click()");
        waitLoaded();
        PDFController pdfc = (PDFController) js("app");
        java.lang.reflect.Field f = PDFController.class.getDeclaredField("pdfPath");
        f.setAccessible(true);
        f.set(pdfc, pdf.getAbsolutePath());
        js("app.openPdf('1', null)");
        waitFor(() -> jsTrue("$('#page2 img.pdf').attr('src')"), 30);

        // 扫码登录：手机扫码得到的登录结果和印章
        String login = phone("loginInfo");
        js("$('#btnQr').click(); $('#qrLoginJson').val(" + JSONObject.toJSONString(login) + "); $('#qrSealJson').val("
                + JSONObject.toJSONString(phone("sealInfo")) + "); $('#btnQrLoginOk').click()");

        // 签章：取印章，点击第2页，待签名数据由手机签名后交回
        js("$('#btnSeal').click(); $('#caPassword').val('123456'); $('#btnSealOk').click()");
        waitFor(() -> jsTrue("placing"), 30);
        js("var d = $('#page2'), e = $.Event('click'); e.pageX = d.offset().left + 200; e.pageY = d.offset().top + 150;"
                + " d.trigger(e)");
        waitFor(() -> jsTrue("$('#qrSignModal').is(':visible') && $('#qrSignData').val()"), 30);
        js("$('#btnQrPhoneSign').click()");
        waitFor(() -> jsTrue("$('#qrSignResult').val()"), 30);
        js("$('#btnQrSignOk').click()");
        waitFor(() -> signers(pdfc.getPdfPath()).size() == 1, 30);

        js("$('#btnSave').click()");
        waitFor(() -> jsTrue("$('.dialog-text').text().indexOf('保存成功') >= 0"), 30);
        File saved = new File(pdfc.getPdfPath());
        List<String> signers = signers(saved.getPath());
        saved.delete();
        assertEquals(1, signers.size());
        assertEquals(JSONObject.parseObject(login).getString("pubCert"), signers.get(0));
    }

    /** The certificates of the PDF's signatures, each on page 2 with its seal picture. */
    private static List<String> signers(String path) {
        List<String> certs = new java.util.ArrayList<>();
        try {
            PdfReader reader = new PdfReader(Files.readAllBytes(new File(path).toPath()));
            try {
                AcroFields af = reader.getAcroFields();
                for (String name : af.getSignatureNames()) {
                    PdfPKCS7 p7 = af.verifySignature(name);
                    assertEquals(2, af.getFieldPositions(name).get(0).page);
                    assertTrue(af.getFieldItem(name).getWidget(0).getAsDict(com.itextpdf.text.pdf.PdfName.AP) != null);
                    certs.add(Base64.getEncoder().encodeToString(p7.getSigningCertificate().getEncoded()));
                }
            } finally {
                reader.close();
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            return java.util.Collections.emptyList();
        }
        return certs;
    }

    private static boolean jsTrue(String script) {
        try {
            return Boolean.TRUE.equals(js("!!(" + script + ")"));
        } catch (Exception e) {
            return false;
        }
    }
}
