/*
 * Drives the bid window end to end through its page scripts, starting each test from a project
 * created in the main window out of a rewritten sample package. createProject builds the package
 * zip, creates the project and defines a treeText helper that the tests call; clean closes any
 * open PDF and removes the project and the test folder's files. The tests click page elements with
 * jQuery and check page text, controller answers and files on disk. The private helpers wait for
 * and close alerts, poll page conditions and generate numbered PDFs for uploads.
 */
package cn.com.garsator.controller;

import cn.com.garsator.MainApp;
import cn.com.garsator.PageTestBase;
import cn.com.garsator.constant.BidConstant;
import cn.com.garsator.utils.FileUtil;
import cn.com.garsator.utils.ResourceFileUtil;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The bid window (bid.html with BidController) on a project created in the main window from the sample package
 * (IS_DB=1, a second leaf evaluation item added).
 */
public class BidWindowTest extends PageTestBase {

    /**
     * Package id written into the sample XML; the project folder under TENDEREE_FILE_PATH carries
     * this name, which is how clean finds it.
     */
    private static final String PKG = "BIDWIN7";
    /**
     * Holds the package zip, the generated PDFs and the attachment file; it is kept between tests
     * and only emptied.
     */
    private File dir;

    @Before
    public void createProject() throws Exception {
        // the chooser opens in the folder last chosen (AlertUtil), so the folder stays; only its files are removed
        dir = new File(FileUtil.getAbsolutePath(), "bidWindowTest");
        dir.mkdirs();
        // String.replace changes every occurrence: these edits set the package id, switch IS_DB to
        // 1, append a DB volume with one main PDF node, and put a leaf E1_2 named Staff before
        // E1_1, whose missing link later makes finishing fail.
        String xml = new String(Files.readAllBytes(new File("/work/shared/samples/TenderData.xml").toPath()),
                StandardCharsets.UTF_8)
                .replace("PACKAGE_ID=\"PKG001\"", "PACKAGE_ID=\"" + PKG + "\"")
                .replace("IS_DB=\"0\"", "IS_DB=\"1\"")
                .replace("</TENDER_CHAPTERS>", "<TENDER_CHAPTER TENDER_TYPE=\"DB\" NAME=\"Target volume\" SEQ=\"4\">"
                        + "<DIR NODE_TYPE=\"D\" UUID=\"D-DB-1\" NAME=\"Target\" SEQ=\"4\"><CHA NODE_TYPE=\"B\" UUID=\"PDF-DB\""
                        + " NAME=\"Target main PDF\" SEQ=\"4.1\"/></DIR></TENDER_CHAPTER></TENDER_CHAPTERS>")
                .replace("<EVA_ITEM CODE=\"E1_1\"", "<EVA_ITEM CODE=\"E1_2\" SEQ=\"1.2\" NAME=\"Staff\" ISLEAF=\"1\""
                        + " IS_EVA_DARK=\"0\"/><EVA_ITEM CODE=\"E1_1\"");
        File ebid = new File(dir, "pkg.ebid");
        // The package is a zip with TenderData.xml alone at its root; the stream is closed before
        // the path is handed on, so the file is complete.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ebid))) {
            zip.putNextEntry(new ZipEntry("TenderData.xml"));
            zip.write(xml.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        openWindow("/html/main.html", new MainController());
        // Runs on the FX thread through fx; the next assertion shows that creating the project
        // moves the engine to bid.html.
        fx(() -> new MainController().submitCreateBidFile(ebid.getAbsolutePath(), "ebid", true));
        waitLoaded();
        // The regex drops everything up to the last slash, leaving only the page's file name.
        assertEquals("bid.html", js("location.pathname.replace(/.*\\//, '')"));
        // Declared globally so later scripts can call treeText(); it joins the text of every div
        // under #chapterTree with commas, for example "Business,Business main PDF,Opening
        // summary,Attachments".
        js("function treeText() { return $('#chapterTree div').map(function(){return $(this).text();}).get().join(); }");
    }

    @After
    public void clean() throws Exception {
        // The && guard calls closePdf only when the current page defines it, so cleanup also works
        // after a test went back to main.html.
        js("window.closePdf && closePdf()");
        FileUtil.deleteFileAll(new File(BidConstant.TENDEREE_FILE_PATH + PKG));
        FileUtil.delAllFile(dir.getAbsolutePath(), false);
    }

    @Test
    public void volumesShowTheirChaptersAndBackGoesToTheMainWindow() throws Exception {
        // IS_DB=1: the target volume shows right after creating
        assertEquals("Business volume,Technical volume,Price volume,Target volume",
                js("$('#volumes button').map(function(){return $(this).text();}).get().join()"));
        // Each volume button carries a data-type (JG for price, DB for target), and clicking one
        // reloads the tree with that volume's chapters.
        assertEquals("Business,Business main PDF,Opening summary,Attachments", js("treeText()"));
        js("$('#volumes button[data-type=JG]').click()");
        assertEquals("Price,Price main PDF,Itemised quote", js("treeText()"));
        js("$('#volumes button[data-type=DB]').click()");
        assertEquals("Target,Target main PDF", js("treeText()"));
        js("$('#btnBack').click()");
        waitLoaded();
        assertEquals("main.html", js("location.pathname.replace(/.*\\//, '')"));
    }

    @Test
    public void mainPdfShowsBothPagesAndTakesTheFilledFormAsPages() throws Exception {
        js("$('#chapterTree [data-id=PDF-SW]').click()");
        // The upload click opens a file chooser, and choose supplies the two-page PDF made by pdf
        // as the picked file.
        choose(pdf(2), "$('#btnUploadPdf').click()");
        // ask turns script errors into false, so the poll continues while the page is still
        // rendering.
        waitFor(() -> ask("$('#pdfPages img[src]').length == 2"), 30);
        assertEquals(2, ((Number) js("pdfPageCount")).intValue());
        // one PDF a node: no second upload while it is there
        assertEquals(false, js("$('#btnUploadPdf').is(':visible')"));
        // 外部查看 hands the file to the explorer stand-in; no error shows
        js("$('#btnViewPdf').click()");
        assertEquals(0, ((Number) js("$('.dialog-text').length")).intValue());

        // merging needs the volume's forms finished
        js("$('#btnMergeForm').click()");
        assertEquals("请完成[Opening summary]表单编制", alertText());
        // Fills one row of form SF-SW-1 and finishes the form, which the refused merge required;
        // the bidder value is searched for later on the merged page.
        js("app.submitOneRow('1', 'SF-SW-1', '{\"colList\":[{\"COL_CODE\":\"itemSeq\",\"VALUE\":\"1\"},"
                + "{\"COL_CODE\":\"bidder\",\"VALUE\":\"ACME Works\"},{\"COL_CODE\":\"price\",\"VALUE\":\"500000\"}]}', '0');"
                + "app.finishForm('SF-SW-1', '1')");
        assertEquals("修改成功", alertText());
        // Clicking the node reloads its PDF, so pdfPageCount is back at 2 before the second merge.
        js("$('#chapterTree [data-id=PDF-SW]').click()");
        waitFor(() -> ask("pdfPageCount == 2"), 30);
        js("$('#btnMergeForm').click()");
        assertEquals("表单合并成功", alertText());
        waitFor(() -> ask("pdfPageCount == 3 && $('#pdfPages img[src]').length == 3"), 30);
        try (PDDocument doc = PDDocument.load(new File((String) js("app.getPdfPath('SW', 'PDF-SW')")))) {
            assertEquals(3, doc.getNumberOfPages());
            PDFTextStripper text = new PDFTextStripper();
            // Text is extracted from page 3 on, so the bidder value can only come from the merged
            // form page.
            text.setStartPage(3);
            assertTrue(text.getText(doc).contains("ACME Works"));
        }
        // Confirming the chapter adds a finish icon (an img) to its tree node.
        js("$('#btnFinishPdf').click()");
        assertEquals("确认成功", alertText());
        assertEquals(1, ((Number) js("$('#chapterTree [data-id=PDF-SW] img').length")).intValue());
    }

    @Test
    public void pdfOverTheSizeLimitIsRefused() throws Exception {
        // The current limit is saved so finally can restore it.
        String limit = ResourceFileUtil.getPropertyValue("pdfMaxLimit");
        ResourceFileUtil.updateConfig("pdfMaxLimit", "1");
        try {
            File big = pdf(1);
            try (FileOutputStream out = new FileOutputStream(big, true)) {
                // Each line is 81 bytes and starts with %, a comment in PDF syntax; 1048576 / 81 +
                // 10 = 12955 lines add 1049355 bytes, just over one mebibyte.
                byte[] line = "%padding padding padding padding padding padding padding padding padding padding\n"
                        .getBytes(StandardCharsets.US_ASCII);
                for (int i = 0; i < 1024 * 1024 / line.length + 10; i++) {
                    out.write(line);
                }
            }
            js("$('#chapterTree [data-id=PDF-SW]').click()");
            choose(big, "$('#btnUploadPdf').click()");
            assertEquals("请选择小于 1M的PDF！", alertText());
            assertEquals("未上传PDF", js("$('#pdfInfo').text()"));
            assertEquals(null, js("app.getPdfPath('SW', 'PDF-SW')"));
        } finally {
            ResourceFileUtil.updateConfig("pdfMaxLimit", limit);
        }
    }

    @Test
    public void evaluationItemsLinkToPagesAndFinishingNeedsEveryLeafLinked() throws Exception {
        js("$('#chapterTree [data-id=PDF-SW]').click()");
        choose(pdf(2), "$('#btnUploadPdf').click()");
        waitFor(() -> ask("pdfPageCount == 2"), 30);
        // The item's button links it to the page shown, page 1, and the link text names volume and
        // page; a second click on the same page is refused.
        js("$('#evaList [data-code=E1_1] > button').click()");
        assertEquals("SW 第1页", js("$('#evaList [data-code=E1_1] .link a').text()"));
        js("$('#evaList [data-code=E1_1] > button').click()");
        assertEquals("该条款已在本页关联过，不能再次进行关联", alertText());

        // E1_2, added in createProject, has no link yet, so finishing is refused and names it.
        js("$('#btnFinishRelation').click()");
        assertEquals("条款[Staff]没有设置关联，请先进行关联！", alertText());

        // Moves to page 2 so E1_2 gets a different page from E1_1.
        js("$('#pageNo').val(2); $('#btnGoPage').click()");
        js("$('#evaList [data-code=E1_2] > button').click()");
        assertEquals("SW 第2页", js("$('#evaList [data-code=E1_2] .link a').text()"));
        js("$('#btnFinishRelation').click()");
        assertEquals("确认成功", alertText());
        // the links are kept in every volume of the package, the target volume too
        js("$('#volumes button[data-type=DB]').click()");
        // From the target volume the two items show one link each, so the sum is 2.
        assertEquals(2, ((Number) js("app.getRelation('E1_1').size() + app.getRelation('E1_2').size()")).intValue());

        js("$('#volumes button[data-type=SW]').click(); $('#chapterTree [data-id=PDF-SW]').click()");
        js("$('#evaList [data-code=E1_2] .link button').click()");
        assertEquals("", js("$('#evaList [data-code=E1_2] .link').text()"));

        // deleting the PDF takes its links with it, in every volume
        js("$('#btnDeletePdf').click(); $('.dialog-btns button').first().click()");
        // The delete was confirmed with the first dialog button; the node is back to its empty
        // state with the upload button shown again.
        assertEquals("未上传PDF", js("$('#pdfInfo').text()"));
        assertEquals(true, js("$('#btnUploadPdf').is(':visible')"));
        assertEquals(null, js("app.getPdfPath('SW', 'PDF-SW')"));
        js("$('#volumes button[data-type=DB]').click()");
        assertEquals(0, ((Number) js("app.getRelation('E1_1').size()")).intValue());
    }

    @Test
    public void attachmentAddsListsIsRefusedUnderTheSameNameAndDeletes() throws Exception {
        File file = new File(dir, "licence.txt");
        Files.write(file.toPath(), "licence".getBytes(StandardCharsets.UTF_8));
        js("$('#chapterTree [data-id=ATT-SW]').click()");
        choose(file, "$('#btnAddAttach').click()");
        waitFor(() -> ask("$('#attachList tr[data-name=\"licence.txt\"]').length == 1"), 30);
        // #attachPath shows the folder the attachment was copied into.
        assertTrue(new File((String) js("$('#attachPath').text()"), "licence.txt").exists());

        choose(file, "$('#btnAddAttach').click()");
        assertTrue(alertText().startsWith("附件的文件名已存在"));
        assertEquals(1, ((Number) js("$('#attachList tr[data-name]').length")).intValue());
        // the chapter is finished with its attachments, and a change opens it again
        js("$('#btnFinishAttach').click()");
        assertEquals(1, ((Number) js("$('#chapterTree [data-id=ATT-SW] img').length")).intValue());

        // :contains picks the row's delete button by its label; the next line confirms with the
        // first dialog button.
        js("$('#attachList tr[data-name=\"licence.txt\"] button:contains(删除)').click()");
        js("$('.dialog-btns button').first().click()");
        assertEquals("删除成功", alertText());
        assertEquals("暂无附件", js("$('#attachList').text()"));
        assertEquals(0, ((Number) js("$('#chapterTree [data-id=ATT-SW] img').length")).intValue());
    }

    /** Waits for the page's alert, closes it as the user does and gives its text. */
    private static String alertText() throws Exception {
        // Reading the text and clicking the last button in one script ties the returned text to
        // the dialog just closed.
        waitFor(() -> ask("$('.dialog-text').length > 0"), 30);
        return (String) js("var t = $('.dialog-text').last().text(); $('.dialog-btns button').last().click(); t");
    }

    private static boolean ask(String script) {
        try {
            // Any script error, for example during a page load, counts as false so waitFor keeps
            // polling.
            return Boolean.TRUE.equals(js(script));
        } catch (Exception e) {
            return false;
        }
    }

    /** A PDF of n A4 pages, each with its number. */
    private File pdf(int n) throws Exception {
        // The name depends only on n, so a second call with the same n overwrites the file.
        File f = new File(dir, "main" + n + ".pdf");
        try (PDDocument doc = new PDDocument()) {
            for (int i = 1; i <= n; i++) {
                PDPage page = new PDPage();
                doc.addPage(page);
                // Each page gets its own content stream, closed before the next page, with "Page
                // i" in 24-point Helvetica at (100, 700).
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 24);
                    cs.newLineAtOffset(100, 700);
                    cs.showText("Page " + i);
                    cs.endText();
                }
            }
            doc.save(f);
        }
        return f;
    }
}
