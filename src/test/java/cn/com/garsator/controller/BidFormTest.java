/*
 * Builds a tender package with six forms (summary, itemised, two-level header, merged column,
 * formula and grouped), zips it and creates a project from it in the main window before each test,
 * then deletes that project after each test. Each test opens one form by clicking its tree node
 * and drives the page with jQuery scripts run through js(). It polls page conditions with waitFor
 * and page, closes each alert with alerted() before the next one can be read, and checks the saved
 * TenderData.xml through xml(). The Excel tests read and write .xls files with POI. export drives
 * the native save dialog with an AWT Robot plus an Xlib focus call.
 */
package cn.com.garsator.controller;

import cn.com.garsator.MainApp;
import cn.com.garsator.PageTestBase;
import cn.com.garsator.constant.BidConstant;
import cn.com.garsator.utils.FileUtil;
import cn.com.garsator.utils.AlertUtil;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import javafx.application.Platform;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.awt.Dimension;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The form jobs of the bid window (bid.html, js/bidForm.js, BidController) on a project made in the main window. */
public class BidFormTest extends PageTestBase {

    /** Xlib: focus follows the pointer (PointerRoot), as a window manager would give the dialog the keys. */
    interface X11 extends Library {
        /**
         * The Xlib binding is loaded when LIB is first read, which only export does.
         */
        X11 LIB = Native.load("X11", X11.class);

        /**
         * A null name makes Xlib open the display given by the DISPLAY environment variable.
         */
        Pointer XOpenDisplay(String name);

        int XSetInputFocus(Pointer display, NativeLong focus, int revertTo, NativeLong time);

        int XCloseDisplay(Pointer display);
    }

    /**
     * Package id: it names the project folder that deleteProject removes, and it locates the saved
     * TenderData.xml in xml().
     */
    static final String PKG = "FORM8PKG";
    /**
     * Each of these is both a chapter node's UUID in the tree and the UUID of its SF form, so
     * openForm and importSheet can use one value for both.
     */
    static final String SUMMARY = "SF-KB";
    static final String ITEMS = "SF-ITEM";
    static final String FLEX = "SF-FLEX";
    static final String MERGED = "SF-B";
    static final String CALC = "SF-CALC";
    static final String GROUP = "SF-GROUP";

    /**
     * Eight %s slots, filled in order: code, name, type, IS_MUST, CAN_EDIT, IS_JOIN, BE_ACCOUNT,
     * GS. IS_MERGE is fixed at '0', so callers switch it with replace, as the Goods form does for
     * maker.
     */
    private static final String COL = "<COL COL_CODE='%s' COL_NAME='%s' COL_TYPE='%s' IS_MUST='%s' CAN_EDIT='%s'"
            + " HIDDEN_FIELD='0' IS_MERGE='0' IS_JOIN='%s' BE_ACCOUNT='%s' UNIT='0' OPTIONS='' GS='%s' CELL_WIDTH='100'/>";

    private static String col(String code, String name, String type, String must, String edit, String join,
                              String account, String gs) {
        return String.format(COL, code, name, type, must, edit, join, account, gs);
    }

    /**
     * The template ends in a single "/>", so replacing it appends the header attributes. For
     * example, flex("rate","Rate","RT","1","1","1") gives IS_MUST='1' and ends LEVEL_NUM='1'
     * ROW_SPAN='1' COL_SPAN='1' PARENT_CODE='quote'/>. A level "0" column gets IS_MUST='0' and no
     * parent.
     */
    private static String flex(String code, String name, String type, String level, String rowSpan, String colSpan) {
        return col(code, name, type, "1".equals(level) ? "1" : "0", "1", "0", "0", "").replace("/>", " LEVEL_NUM='"
                + level + "' ROW_SPAN='" + rowSpan + "' COL_SPAN='" + colSpan + "'" + ("1".equals(level) ? " PARENT_CODE='quote'" : "") + "/>");
    }

    /**
     * A tender-provided goods row (IS_BRING='1') whose maker is left empty for the bidder to fill.
     */
    private static String goods(String seq, String name) {
        return "<ROW TYPE='0' SEQ_CODE='" + seq + "' IS_BRING='1'><COL COL_CODE='itemSeq' VALUE='" + seq + "'/>"
                + "<COL COL_CODE='name' VALUE='" + name + "'/><COL COL_CODE='maker' VALUE=''/></ROW>";
    }

    /**
     * Row of the Groups form: only a sequence code and an amount.
     */
    private static String grouped(String seq, String amount) {
        return "<ROW TYPE='0' SEQ_CODE='" + seq + "' IS_BRING='1'><COL COL_CODE='itemSeq' VALUE='" + seq + "'/>"
                + "<COL COL_CODE='amount' VALUE='" + amount + "'/></ROW>";
    }

    /** A package (TENDER_DATA_TYPE 3) with an opening summary and an itemised form that takes added rows. */
    static String packageXml() {
        // The summary's CONTROL_PRICE of 1000000 is the limit summaryRefusesBadPrices hits. Its
        // items cell takes the itemised amount times 1.0005 through RELATE_FROM_CODE. Its remark
        // is escaped markup, which the page must show as plain text. The itemised form's
        // FOREIGN_CURRENCY lists two currencies for the currency select, and its amount has a
        // COMMONFIELD entry that finishing the form fills. In the Calc form "price" is a prefix of
        // "priceTax", which the formula names.
        return "<?xml version='1.0' encoding='UTF-8'?>"
                + "<TENDER_DATA PACKAGE_ID='" + PKG + "' PACKAGE_SEQ='1' PACKAGE_CODE='BD-8' PACKAGE_NAME='Forms'"
                + " PROJECT_ID='P8' PROJECT_CODE='XM-8' PROJECT_NAME='Form project' BID_CODE='XM-8' TENDER_DATA_TYPE='3'"
                + " IS_DB='0' LOWEST_CLIENT_VERSION='1.0.0.0' SYS_CODE='DEMO' OPEN_TIME='2030-01-01 09:30' IS_NEED_CA='0'"
                + " IS_RELATE_EVA='2' CLARIFY_VERSION='0' EVA_PRICE_EXP=''><TENDER_CHAPTERS>"
                + "<TENDER_CHAPTER TENDER_TYPE='SW' NAME='Business' SEQ='1'><DIR NODE_TYPE='D' UUID='D1' NAME='Forms' SEQ='1'>"
                + "<CHA NODE_TYPE='A' UUID='" + SUMMARY + "' NAME='Opening summary' SEQ='1.1' SHEET_TYPE='50' FORM_TYPE='A' IS_ADD_ROWS='0'/>"
                + "<CHA NODE_TYPE='A' UUID='" + ITEMS + "' NAME='Itemised quote' SEQ='1.2' SHEET_TYPE='40' FORM_TYPE='A' IS_ADD_ROWS='1'/>"
                + "<CHA NODE_TYPE='A' UUID='" + FLEX + "' NAME='Rates' SEQ='1.3' SHEET_TYPE='10' FORM_TYPE='A' IS_ADD_ROWS='0'/>"
                + "<CHA NODE_TYPE='A' UUID='" + MERGED + "' NAME='Goods' SEQ='1.4' SHEET_TYPE='40' FORM_TYPE='B' IS_ADD_ROWS='0'/>"
                + "<CHA NODE_TYPE='A' UUID='" + CALC + "' NAME='Calc' SEQ='1.5' SHEET_TYPE='40' FORM_TYPE='A' IS_ADD_ROWS='1'/>"
                + "<CHA NODE_TYPE='A' UUID='" + GROUP + "' NAME='Groups' SEQ='1.6' SHEET_TYPE='40' FORM_TYPE='A' IS_ADD_ROWS='1'/>"
                + "</DIR></TENDER_CHAPTER></TENDER_CHAPTERS><SFS>"
                // group 1 holds the subtotal of 1.1 and 1.2
                + "<SF UUID='" + GROUP + "' NAME='Groups' TYPE='0' IS_ADD_ROWS='1' FOREIGN_CURRENCY=''><COLS>"
                + col("itemSeq", "No.", "TE", "1", "0", "0", "0", "") + col("amount", "Amount", "MN", "0", "1", "0", "2", "")
                + "</COLS><ROWS>" + grouped("1", "100") + grouped("1.1", "40") + grouped("1.2", "60") + grouped("2", "5")
                + "<ROW TYPE='1' SEQ_CODE='99999' IS_BRING='0'><COL COL_CODE='itemSeq' VALUE=''/><COL COL_CODE='amount' VALUE=''/></ROW>"
                + "</ROWS><DATA><COL REMARK=''/></DATA></SF>"
                // the amount is a formula of a column whose code starts with another column's code
                + "<SF UUID='" + CALC + "' NAME='Calc' TYPE='0' IS_ADD_ROWS='1' FOREIGN_CURRENCY=''><COLS>"
                + col("itemSeq", "No.", "TE", "1", "0", "0", "0", "") + col("price", "Price", "MN", "0", "1", "0", "0", "")
                + col("priceTax", "Price with tax", "MN", "0", "1", "0", "0", "") + col("qty", "Qty", "NO", "0", "1", "0", "0", "")
                + col("amount", "Amount", "MN", "0", "0", "0", "1", "${qty}*${priceTax}") + "</COLS><ROWS>"
                + "<ROW TYPE='0' SEQ_CODE='1' IS_BRING='1'><COL COL_CODE='itemSeq' VALUE='1'/><COL COL_CODE='price' VALUE=''/>"
                + "<COL COL_CODE='priceTax' VALUE=''/><COL COL_CODE='qty' VALUE=''/><COL COL_CODE='amount' VALUE=''/></ROW>"
                + "</ROWS><DATA><COL REMARK=''/></DATA></SF>"
                // two header levels: "Quote" over "Rate" and "Days"
                + "<SF UUID='" + FLEX + "' NAME='Rates' TYPE='0' IS_ADD_ROWS='0' FOREIGN_CURRENCY=''><COLS>"
                + flex("itemSeq", "No.", "TE", "0", "2", "1") + flex("note", "Note", "TE", "0", "1", "1") + flex("quote", "Quote", "TE", "0", "1", "2")
                + flex("rate", "Rate", "RT", "1", "1", "1").replace("IS_JOIN='0'", "IS_JOIN='1'") + flex("days", "Days", "NO", "1", "1", "1")
                + "</COLS><ROWS><ROW TYPE='0' SEQ_CODE='1' IS_BRING='1'><COL COL_CODE='itemSeq' VALUE='1'/>"
                + "<COL COL_CODE='note' VALUE=''/><COL COL_CODE='rate' VALUE=''/><COL COL_CODE='days' VALUE=''/></ROW></ROWS><DATA><COL REMARK=''/></DATA></SF>"
                // the maker is one value for all rows
                + "<SF UUID='" + MERGED + "' NAME='Goods' TYPE='0' IS_ADD_ROWS='0' FOREIGN_CURRENCY=''><COLS>"
                + col("itemSeq", "No.", "TE", "1", "0", "0", "0", "") + col("name", "Item", "TE", "1", "0", "0", "0", "")
                + col("maker", "Maker", "TE", "1", "1", "0", "0", "").replace("IS_MERGE='0'", "IS_MERGE='1'")
                + "</COLS><ROWS>" + goods("1", "Bolt") + goods("2", "Nut") + "</ROWS><DATA><COL REMARK=''/></DATA></SF>"
                + "<SF UUID='" + SUMMARY + "' NAME='Opening summary' TYPE='1' IS_ADD_ROWS='0' FOREIGN_CURRENCY=''><COLS>"
                + col("itemSeq", "No.", "TE", "1", "0", "0", "0", "")
                + col("bidder", "Bidder", "TE", "1", "1", "0", "0", "")
                + col("price", "Bid price", "MN", "1", "1", "1", "0", "")
                + col("items", "Items total", "MN", "0", "0", "0", "0", "")
                + "</COLS><ROWS><ROW TYPE='0' SEQ_CODE='1' IS_BRING='1' CONTROL_PRICE='1000000'>"
                + "<COL COL_CODE='itemSeq' VALUE='1'/><COL COL_CODE='bidder' VALUE=''/><COL COL_CODE='price' VALUE=''/>"
                + "<COL COL_CODE='items' VALUE='' RELATE_FROM_CODE='${" + ITEMS + ".amount}*1.0005'/>"
                + "</ROW></ROWS><DATA><COL REMARK='Fill in &lt;b&gt;the price&lt;/b&gt;'/></DATA></SF>"
                + "<SF UUID='" + ITEMS + "' NAME='Itemised quote' TYPE='0' IS_ADD_ROWS='1' FOREIGN_CURRENCY='CNY:Yuan,EUR:Euro'><COLS>"
                + col("itemSeq", "No.", "TE", "1", "0", "0", "0", "")
                + col("name", "Item", "TE", "1", "0", "0", "0", "")
                + col("qty", "Qty", "NO", "1", "1", "0", "0", "")
                + col("unitPrice", "Unit price", "MN", "1", "1", "0", "0", "")
                + col("amount", "Amount", "MN", "0", "0", "0", "1", "${qty}*${unitPrice}")
                + "</COLS><ROWS><ROW TYPE='0' SEQ_CODE='1' IS_BRING='1'><COL COL_CODE='itemSeq' VALUE='1'/>"
                + "<COL COL_CODE='name' VALUE='Pump'/><COL COL_CODE='qty' VALUE='2'/><COL COL_CODE='unitPrice' VALUE=''/>"
                + "<COL COL_CODE='amount' VALUE=''/></ROW><ROW TYPE='1' SEQ_CODE='99999' IS_BRING='0'>"
                + "<COL COL_CODE='itemSeq' VALUE=''/><COL COL_CODE='name' VALUE=''/><COL COL_CODE='qty' VALUE=''/>"
                + "<COL COL_CODE='unitPrice' VALUE=''/><COL COL_CODE='amount' VALUE=''/></ROW></ROWS>"
                + "<DATA><COL REMARK=''/></DATA></SF></SFS>"
                + "<COMMONFIELDS><COMMONFIELD SHEET_UUID='" + ITEMS + "' COL_CODE='amount' VALUE=''/></COMMONFIELDS>"
                + "<EVA_ITEM_LIST IS_COMPLETE='0'/></TENDER_DATA>";
    }

    /** Makes the package zip and creates the project from it in the main window; the bid window opens. */
    @Before
    public void createProject() throws Exception {
        // mkdirs makes target/form8, since FileOutputStream does not create missing folders.
        File zip = new File("target/form8/forms.ebid");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The package is a zip holding just TenderData.xml, written from packageXml as UTF-8.
            out.putNextEntry(new ZipEntry("TenderData.xml"));
            out.write(packageXml().getBytes(StandardCharsets.UTF_8));
        }
        openWindow(MainApp.MAIN_RESOURCE, new MainController());
        // Hands the zip's absolute path to the page's bridge, then waits for the bid page to load
        // and for its chapter tree to show nodes. Waiting for the nodes is what lets openForm
        // click them.
        js("app.submitCreateBidFile('" + zip.getAbsolutePath() + "', 'ebid', true)");
        waitLoaded();
        waitFor(() -> page("$('#chapterTree .cha').length > 0"), 30);
    }

    @After
    public void deleteProject() throws Exception {
        // Removes the created project so that the next test's @Before starts from the package
        // again, not from saved values.
        FileUtil.deleteFileAll(new File(BidConstant.TENDEREE_FILE_PATH + PKG));
    }

    /**
     * Only a JavaScript true counts. A script error, such as one raised while the page is
     * reloading, reads as false, so waitFor keeps polling instead of failing.
     */
    static boolean page(String script) {
        try {
            return Boolean.TRUE.equals(js(script));
        } catch (Exception e) {
            return false;
        }
    }

    /** Clicks a tree node and waits for its form. */
    static void openForm(String uuid, String readySelector) throws Exception {
        // The tree node is found by its data-id, which is the form UUID. readySelector names an
        // element that exists only once that form is drawn.
        js("$('#chapterTree .cha[data-id=\"" + uuid + "\"]').click()");
        waitFor(() -> page("$('" + readySelector + "').length > 0"), 30);
    }

    /** Waits for the next alert and closes it; returns its text. */
    static String alerted() throws Exception {
        // last() picks the newest dialog, so a confirmation stacked on another still reads right.
        // Clicking its first button is also how delete confirmations are accepted in
        // rowsAddChangeTotalAndDelete.
        waitFor(() -> page("$('.dialog-text').length > 0"), 30);
        String text = (String) js("$('.dialog-text').last().text()");
        js("$('.dialog-bg').last().find('button').first().click()");
        return text;
    }

    static String xml() throws Exception {
        // The "3" and "SW" match the package's TENDER_DATA_TYPE and its chapter's TENDER_TYPE.
        return FileUtil.fileToStr(BidConstant.getBidPath(PKG, "3", "SW") + "TenderData.xml");
    }

    static void typePrice(String bidder, String price) throws Exception {
        // Only price gets an input event, so the page's input handlers run on the price before the
        // submit click.
        js("$('#summaryBox [colCode=bidder]').val('" + bidder + "');"
                + "$('#summaryBox [colCode=price]').val('" + price + "').trigger('input');"
                + "$('#btnSubmitPrice').click()");
    }

    @Test
    public void summaryPriceSubmitsWithCapitals() throws Exception {
        openForm(SUMMARY, "#btnSubmitPrice");
        // The remark's escaped <b> tags are read back as text without tags, so the markup is
        // rendered rather than shown.
        assertEquals("Fill in the price", js("$('#formArea .form-remark').text()"));
        assertEquals("控制价为 1000000元", js("$('#formArea .form-control-price').text()"));
        // The summary tests send 1234.5, which is under the control price and within two decimals,
        // so the save succeeds.
        typePrice("Acme", "1234.5");
        assertEquals("保存成功", alerted());
        assertEquals("壹仟贰佰叁拾肆元伍角", js("$('#priceRmb').text()"));
        assertTrue(xml().contains("COL_CODE=\"price\" VALUE=\"1234.5\""));
        // the form is marked done and the page shows it
        assertEquals("（已完成）", js("$('#formArea .form-state').text()"));
    }

    @Test
    public void summaryRefusesBadPrices() throws Exception {
        openForm(SUMMARY, "#btnSubmitPrice");
        // 1000000.01 is one cent over the row's CONTROL_PRICE of 1000000.
        typePrice("Acme", "1000000.01");
        assertEquals("[Bid price]的值不能超过控制价[1000000]", alerted());
        // Seven decimals fail the page's general check of at most 13 integer and 6 decimal digits.
        typePrice("Acme", "12.1234567");
        assertEquals("[Bid price]的值[12.1234567]格式不正确,整数位最多13位,小数位最多6位", alerted());
        // within the page's six decimals, but a yuan amount takes two
        typePrice("Acme", "12.345");
        assertTrue(alerted().endsWith("整数位最多15位,小数位最多2位"));
        // With a valid price, an empty bidder fails the required check of the bidder column
        // (IS_MUST='1').
        typePrice("", "12");
        assertEquals("[Bidder]不能为空", alerted());
        // None of the four submits was accepted, so the saved price is still empty.
        assertTrue(xml().contains("COL_CODE=\"price\" VALUE=\"\""));
    }

    /** Text of a cell of the form table: row by seq ("hj" for the total row), column by position. */
    static String cell(String seq, int col) throws Exception {
        // Rows are matched by their seq attribute, and "hj" by the hjCol class. col is the
        // zero-based td index, so 4 is the Amount column of the itemised form.
        String tr = "hj".equals(seq) ? "tr.hjCol" : "tr[seq=\"" + seq + "\"]";
        return (String) js("$('#formTbody " + tr + " td').eq(" + col + ").text()");
    }

    /** Selects a row, opens the editor with a button, fills it in and saves; returns the message. */
    static String saveRow(String seq, String button, String name, String qty, String unitPrice) throws Exception {
        // The button acts on the selected row. Add inserts a new row after it, and edit opens the
        // row itself.
        js("$('#formTbody tr[seq=\"" + seq + "\"]').click(); $('" + button + "').click()");
        // Name is null for tender-provided rows, whose name field is read-only.
        if (name != null) {
            js("$('#rowEditor [colCode=name]').val('" + name + "')");
        }
        // The input event on unitPrice makes the editor recompute amount. It is read before
        // saving, so the result joins message and amount, for example "添加成功 30" for qty 3 and unit
        // price 10.
        js("$('#rowEditor [colCode=qty]').val('" + qty + "');"
                + "$('#rowEditor [colCode=unitPrice]').val('" + unitPrice + "').trigger('input')");
        String amount = (String) js("$('#rowEditor [colCode=amount]').val()");
        js("$('#btnSaveRow').click()");
        String message = alerted();
        // The editor must be hidden and exactly one total row drawn before the caller looks at the
        // table again.
        waitFor(() -> page("$('#rowEditor').is(':hidden') && $('#formTbody tr.hjCol').length == 1"), 30);
        return message + " " + amount;
    }

    @Test
    public void rowsAddChangeTotalAndDelete() throws Exception {
        openForm(ITEMS, "#formTbody tr[seq]");
        // Row 1 has no unit price yet, so the total 35 below is 30 + 5 from the two added rows
        // alone.
        assertEquals("添加成功 30", saveRow("1", "#btnAddRow", "Valve", "3", "10"));
        waitFor(() -> page("$('#formTbody tr[seq=2]').length == 1"), 30);
        assertEquals("添加成功 5", saveRow("2", "#btnAddRow", "Seal", "2", "2.5"));
        waitFor(() -> page("$('#formTbody tr[seq=3]').length == 1"), 30);
        assertEquals("Valve", cell("2", 1));
        assertEquals("30", cell("2", 4));
        assertEquals("35", cell("hj", 4));
        // the tender's row: its item name stays, the price is filled in
        assertEquals("true", String.valueOf(js("$('#formTbody tr[seq=1]').click(); $('#btnEditRow').click(); $('#rowEditor [colCode=name]').is('[readonly]')")));
        js("$('#btnCancelRow').click()");
        // Row 1 becomes 2 × 100 = 200, so the total becomes 200 + 30 + 5 = 235.
        assertEquals("修改成功 200", saveRow("1", "#btnEditRow", null, "2", "100"));
        waitFor(() -> page("$('#formTbody tr.hjCol td').eq(4).text() == '235'"), 30);

        // Row 1 comes from the tender, so deleting it is refused with a single alert.
        js("$('#formTbody tr[seq=1]').click(); $('#btnDeleteRow').click()");
        assertEquals("序号为[1]的行是招标提供的,不能删除", alerted());
        // Deleting asks for confirmation first (closed with its first button), then reports
        // success, and the total drops by row 3's 5 to 230.
        js("$('#formTbody tr[seq=3]').click(); $('#btnDeleteRow').click()");
        assertEquals("确定删除序号为[3]的行及其子行?", alerted());
        assertEquals("删除成功", alerted());
        waitFor(() -> page("$('#formTbody tr[seq=3]').length == 0 && $('#formTbody tr.hjCol td').eq(4).text() == '230'"), 30);
        assertTrue(xml().contains("SEQ_CODE=\"2\""));
    }

    @Test
    public void finishNeedsRequiredValuesAndKeepsCurrency() throws Exception {
        openForm(ITEMS, "#formTbody tr[seq]");
        // One option for each of the two entries in FOREIGN_CURRENCY.
        assertEquals(2, ((Number) js("$('#bzSelect option').length")).intValue());
        js("$('#bzSelect').val('EUR'); $('#btnFinishBz').click()");
        // Finishing checks every required cell, and row 1's unit price is still empty.
        assertEquals("第[1]行[Unit price]列为必填,值不能为空.", alerted());
        // 2 × 7.5 = 15, the amount later found in the common field.
        saveRow("1", "#btnEditRow", null, "2", "7.5");
        js("$('#bzSelect').val('EUR'); $('#btnFinishBz').click()");
        assertEquals("确认成功", alerted());
        assertEquals("（已完成）", js("$('#formArea .form-state').text()"));
        // the total goes to the package's common field with the chosen currency, which the form shows again
        assertTrue(xml().contains("SELECT_CHOICE_FOREIGN_CURRENCY=\"EUR\""));
        // " SELECT" right after the value ties the 15 to the COMMONFIELD entry that carries the
        // chosen currency, not to a row cell.
        assertTrue(xml().contains("COL_CODE=\"amount\" VALUE=\"15\" SELECT"));
        openForm(ITEMS, "#formTbody tr[seq]");
        assertEquals("EUR", js("$('#bzSelect').val()"));
        // the opening summary takes it from there (15 × 1.0005), to the yuan column's two decimals
        openForm(SUMMARY, "#btnSubmitPrice");
        // 15 × 1.0005 = 15.0075, shown as 15.01 at the two decimals of a yuan (MN) column.
        js("$('#gsjsBj').click()");
        assertEquals("15.01", js("$('#summaryBox [colCode=items]').val()"));
    }

    /** Exports the open form: the save dialog opens in the last used folder with the form's name; the user presses Enter. */
    static File export(String name) throws Exception {
        // The folder is emptied first so that pressing Enter never meets an existing file of the
        // same name.
        File dir = new File("target/form8/excel").getAbsoluteFile();
        FileUtil.deleteFileAll(dir);
        dir.mkdirs();
        // Setting the private static Default_Path makes the save dialog open in this folder.
        Field last = AlertUtil.class.getDeclaredField("Default_Path");
        last.setAccessible(true);
        last.set(null, dir.getPath());
        AtomicBoolean chosen = new AtomicBoolean();
        // The click runs on the FX thread and chosen is set only after its script returns. The
        // loop below treats that as the sign that the dialog has been answered.
        Platform.runLater(() -> {
            MainApp.webEngine.executeScript("$('#btnExportExcel').click()");
            chosen.set(true);
        });
        Robot robot = new Robot();
        // Each round waits a second for the dialog, presses Enter over it, then polls up to 5 s in
        // 100 ms steps. If Enter was lost it tries again.
        while (!chosen.get()) {
            robot.delay(1000);
            // no window manager under Xvfb: the keys go where the pointer is, over the dialog
            Pointer display = X11.LIB.XOpenDisplay(null);
            // Focus 1 is Xlib's PointerRoot, revert-to 1 is RevertToPointerRoot and time 0 is
            // CurrentTime, so keys go to the window under the pointer, which is moved to the
            // screen centre.
            X11.LIB.XSetInputFocus(display, new NativeLong(1), 1, new NativeLong(0));
            X11.LIB.XCloseDisplay(display);
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            robot.mouseMove(screen.width / 2, screen.height / 2);
            robot.keyPress(KeyEvent.VK_ENTER);
            robot.keyRelease(KeyEvent.VK_ENTER);
            for (int i = 0; i < 50 && !chosen.get(); i++) {
                robot.delay(100);
            }
        }
        assertEquals("导出成功", alerted());
        // The dialog offers the form's name, so the file is that name plus .xls.
        return new File(dir, name + ".xls");
    }

    @Test
    public void excelExportChangeImport() throws Exception {
        openForm(ITEMS, "#formTbody tr[seq]");
        // Row 1 becomes 2 × 100 = 200. Row 2, added after it, is 3 × 10 = 30. Finishing then
        // succeeds because all required cells are filled.
        saveRow("1", "#btnEditRow", null, "2", "100");
        saveRow("1", "#btnAddRow", "Valve", "3", "10");
        waitFor(() -> page("$('#formTbody tr[seq=2]').length == 1"), 30);
        js("$('#btnFinishBz').click()");
        assertEquals("确认成功", alerted());

        File xls = export("Itemised quote");

        // changed in a spreadsheet: a quantity, and a unit price written as a formula
        try (FileInputStream in = new FileInputStream(xls); HSSFWorkbook book = new HSSFWorkbook(in)) {
            HSSFSheet sheet = book.getSheetAt(0);
            // Sheet row 0 holds the headers, so sheet row 1 is seq 1 and row 2 is seq 2.
            assertEquals("2", sheet.getRow(2).getCell(0).getStringCellValue());
            // The quantity is written as text "4", so row 1 becomes 4 × 100 = 400.
            sheet.getRow(1).getCell(2).setCellValue("4");
            HSSFCell price = sheet.getRow(2).getCell(3);
            // Evaluating stores the formula's result in the cell, so the import can read 12
            // without evaluating it. Row 2 becomes 3 × 12 = 36.
            price.setCellFormula("6*2");
            book.getCreationHelper().createFormulaEvaluator().evaluateFormulaCell(price);
            // and two rows of the bidder's own
            for (int r = 3; r <= 4; r++) {
                // Rows 3 and 4 get seq r, qty 1 and unit price r, giving amounts 3 and 4. The
                // total is then 400 + 36 + 3 + 4 = 443.
                String[] values = {String.valueOf(r), "Part", "1", String.valueOf(r)};
                HSSFRow row = sheet.createRow(r);
                for (int c = 0; c < values.length; c++) {
                    row.createCell(c).setCellValue(values[c]);
                }
            }
            try (FileOutputStream out = new FileOutputStream(xls)) {
                book.write(out);
            }
        }
        // import: the path the page hands on after its file chooser
        js("$('#formTbody').addClass('before'); app.choiceFile('*.xls', '" + ITEMS + "', '" + xls.getPath() + "', false)");
        assertEquals("导入成功", alerted());
        // newCallback shows the form again
        waitFor(() -> page("$('#formTbody:not(.before) tr.hjCol').length == 1"), 30);
        assertEquals("443", cell("hj", 4));
        assertEquals("4", cell("4", 4));
        assertEquals("4", cell("1", 2));
        assertEquals("400", cell("1", 4));
        assertEquals("12", cell("2", 3));
        assertEquals("36", cell("2", 4));
        // The tender's item name stays Pump after the import.
        assertEquals("Pump", cell("1", 1));
        // the imported form is to be finished again, and the page says so
        assertEquals("（未完成）", js("$('#formArea .form-state').text()"));
        // Removes the exported folder; the project itself is removed by deleteProject.
        FileUtil.deleteFileAll(xls.getParentFile());
    }

    /** A sheet as a bidder writes it: rows of cells, a null row left blank, "=..." a formula. */
    static File sheet(String name, String[]... rows) throws Exception {
        // The path is absolute because it is handed to the page as is.
        File xls = new File("target/form8/" + name + ".xls").getAbsoluteFile();
        try (HSSFWorkbook book = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
            HSSFSheet sheet = book.createSheet();
            for (int r = 0; r < rows.length; r++) {
                for (int c = 0; rows[r] != null && c < rows[r].length; c++) {
                    // A row is created at its first cell. A null row, or one with no cells,
                    // creates no row and stays blank in the sheet.
                    HSSFCell cell = (c == 0 ? sheet.createRow(r) : sheet.getRow(r)).createCell(c);
                    if (rows[r][c].startsWith("=")) {
                        cell.setCellFormula(rows[r][c].substring(1));
                    } else {
                        cell.setCellValue(rows[r][c]);
                    }
                }
            }
            // Results of "=" cells are cached in the file, so a reader that does not evaluate
            // formulas still sees the values.
            book.getCreationHelper().createFormulaEvaluator().evaluateAll();
            book.write(out);
        }
        return xls;
    }

    /** Imports a sheet into the open form as the page does after its file chooser; waits for the form again. */
    static String importSheet(String uuid, File xls) throws Exception {
        // Same hand-off as in excelExportChangeImport. Any redrawn tbody satisfies the wait,
        // including a refused import that redraws the old rows.
        js("$('#formTbody').addClass('before'); app.choiceFile('*.xls', '" + uuid + "', '" + xls.getPath() + "', false)");
        String message = alerted();
        waitFor(() -> page("$('#formTbody:not(.before) tr').length > 0"), 30);
        return message;
    }

    static String amounts() throws Exception {
        // Amount column (index 4) of the parents 1_1, 1 and 11.
        return cell("1_1", 4) + " " + cell("1", 4) + " " + cell("11", 4);
    }

    @Test
    public void excelImportOfAWrittenSheet() throws Exception {
        openForm(CALC, "#formTbody tr[seq]");
        String[] head = {"No.", "Price", "Price with tax", "Qty", "Amount"};
        // without the tender's row the import is refused, and the form keeps its rows
        assertEquals("序号为[1]是招标提供值,不能删除,请补全后再导入!", importSheet(CALC, sheet("calc", head, new String[]{"2", "1", "1", "1"})));
        // The form still has row 1 and no row 2 from the refused sheet.
        assertEquals("1 0", cell("1", 0) + " " + js("$('#formTbody tr[seq=2]').length"));
        // a blank row in the middle, a price of ten billion written as a formula; a parent's amount is the sum of
        // its children's (1_1 of 1_1_1, 1 of 1_1 and 1_2, 11 of 11_1)
        File xls = sheet("calc", head, new String[]{"1", "1", "5", "1"}, new String[]{"1_1", "1", "10", "2"},
                new String[]{"1_1_1", "1", "3", "3"}, new String[]{"1_2", "=2*5000000000", "4", "1"}, null,
                new String[]{"11", "1", "7", "1"}, new String[]{"11_1", "1", "6", "1"});
        assertEquals("导入成功", importSheet(CALC, xls));
        // The formula's result shows as a whole number, not in exponent form.
        assertEquals("10000000000", cell("1_2", 1));
        assertEquals("9 13 6", amounts());
        // saving a row sums the parents again
        js("$('#formTbody tr').addClass('old'); $('#formTbody tr[seq=11_1]').click(); $('#btnEditRow').click(); $('#btnSaveRow').click()");
        assertEquals("修改成功", alerted());
        // Six rows with seq: the blank sheet row added none.
        waitFor(() -> page("$('#formTbody tr[seq]').length == 6 && $('#formTbody tr.old').length == 0"), 30);
        assertEquals("9 13 6", amounts());
    }

    @Test
    public void groupedFormTotalsItsLeaves() throws Exception {
        openForm(GROUP, "#formTbody tr[seq]");
        // Row 2 is saved unchanged only to make the form total again. Rows are marked so the wait
        // sees the redraw.
        js("$('#formTbody tr').addClass('old'); $('#formTbody tr[seq=2]').click(); $('#btnEditRow').click(); $('#btnSaveRow').click()");
        assertEquals("修改成功", alerted());
        waitFor(() -> page("$('#formTbody tr.hjCol').length == 1 && $('#formTbody tr.old').length == 0"), 30);
        // 105 is 40 + 60 + 5. Had row 1's 100 been added with its children 1.1 and 1.2, the total
        // would be 205.
        assertEquals("105", cell("hj", 1));
    }

    @Test
    public void summaryWithTwoHeaderLevels() throws Exception {
        openForm(FLEX, "#btnSubmitPrice");
        assertEquals(3, ((Number) js("$('#summaryBox tr').length")).intValue());
        // Quote has COL_SPAN 2, over its level-one columns Rate and Days.
        assertEquals("2", js("$('#summaryBox th:contains(Quote)').attr('colspan')"));
        js("$('#summaryBox [colCode=rate]').val('95.5'); $('#summaryBox [colCode=days]').val('30'); $('#btnSubmitPrice').click()");
        assertEquals("保存成功", alerted());
        // 95.5 is within 0 to 100 with two decimals, so it saves.
        assertTrue(xml().contains("COL_CODE=\"rate\" VALUE=\"95.5\""));
        // 101 is above 100, which the rate (RT) column refuses.
        js("$('#summaryBox [colCode=rate]').val('101'); $('#btnSubmitPrice').click()");
        assertEquals("[Rate]的值[101]格式不正确,请输入0-100内数字,并且小数位最多2位", alerted());
        // exported with its headers side by side: a one-cell top header takes its own column
        File xls = export("Rates");
        try (FileInputStream in = new FileInputStream(xls); HSSFWorkbook book = new HSSFWorkbook(in)) {
            HSSFRow head = book.getSheetAt(0).getRow(0);
            assertEquals("No. Note Quote", head.getCell(0) + " " + head.getCell(1) + " " + head.getCell(2));
        }
    }

    @Test
    public void mergedColumnForm() throws Exception {
        // The form is ready once the merged-column inputs are drawn.
        openForm(MERGED, "#formHb input[name=hbTd]");
        assertEquals("Nut", cell("2", 1));
        // The maker is required (IS_MUST='1') and starts empty.
        js("$('#btnSaveHb').click()");
        assertEquals("[Maker]不能为空", alerted());
        js("$('#formHb input[col=maker]').val('Acme'); $('#btnSaveHb').click()");
        assertEquals("保存成功", alerted());
        waitFor(() -> page("$('#formHb input[col=maker]').val() == 'Acme'"), 30);
        String xml = xml();
        // Splitting with limit -1 gives one more piece than matches, so 2 means the single maker
        // value was stored in both goods rows.
        assertEquals(2, xml.split("COL_CODE=\"maker\" VALUE=\"Acme\"", -1).length - 1);
        assertEquals("（已完成）", js("$('#formArea .form-state').text()"));
    }

    @Test
    public void rowNumbersPastNine() throws Exception {
        openForm(ITEMS, "#formTbody tr[seq]");
        // Each pass adds a row after the previous one, making seqs 2 to 10. added is a final copy
        // of seq for the lambda.
        for (int seq = 2; seq <= 10; seq++) {
            saveRow(String.valueOf(seq - 1), "#btnAddRow", "Part", "1", "1");
            int added = seq;
            waitFor(() -> page("$('#formTbody tr[seq=" + added + "]').length == 1"), 30);
        }
        // After 10 the editor offers 11, so 10 is compared as a number.
        js("$('#formTbody tr[seq=10]').click(); $('#btnAddRow').click()");
        assertEquals("新增行 序号 11", js("$('#rowEditor .editor-title').text()"));
        // A child row under row 1 is offered as 1.1.
        js("$('#formTbody tr[seq=1]').click(); $('#btnAddSonRow').click()");
        assertEquals("新增行 序号 1.1", js("$('#rowEditor .editor-title').text()"));
    }
}
