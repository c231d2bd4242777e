/*
 * Exercises the main window's jobs by calling its page scripts as a user's clicks would: creating
 * a project from a package, refusing packages by system code or client version, listing,
 * archiving, deleting and reopening projects, encrypting another file and decrypting it, and
 * zipping the logs. pkg writes each package into a per-test temporary folder and records its id,
 * and clean deletes every recorded project folder and that temporary folder after each test. Most
 * checks read what the controller wrote under TENDEREE_FILE_PATH, such as each volume's
 * TenderData.xml and the OutInformation.ini that ini loads.
 */
package cn.com.garsator.controller;

import cn.com.garsator.MainApp;
import cn.com.garsator.PageTestBase;
import cn.com.garsator.ca.tools.CAUtil;
import cn.com.garsator.constant.BidConstant;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.OSUtil;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The main window's jobs (main.html + MainController), driven through the page as a user does. */
public class MainControllerTest extends PageTestBase {

    /**
     * Ids of every package built by pkg, refused ones included, so clean removes any project
     * folder each may have produced.
     */
    private final List<String> made = new ArrayList<>();
    /**
     * JUnit 4 makes a new instance per test method, so each test gets its own empty temporary
     * folder.
     */
    private final File tmp = Files.createTempDirectory("main6").toFile();

    /**
     * Needed because the tmp initializer throws a checked IOException, which every constructor
     * must then declare.
     */
    public MainControllerTest() throws Exception {
    }

    @After
    public void clean() throws Exception {
        for (String id : made) {
            org.apache.commons.io.FileUtils.deleteDirectory(new File(BidConstant.TENDEREE_FILE_PATH + id));
        }
        org.apache.commons.io.FileUtils.deleteDirectory(tmp);
    }

    /** Opens main.html and waits for its ready handler (jQuery runs it after the load). */
    private static void openMain() throws Exception {
        openWindow(MainApp.MAIN_RESOURCE, new MainController());
        waitText("#versionNum");
    }

    /** Waits until the page's ready handler has filled the element. */
    private static void waitText(String selector) throws Exception {
        waitFor(() -> {
            try {
                // A script error counts as not yet filled, so the poll goes on instead of failing.
                return !"".equals(js("$('" + selector + "').text()"));
            } catch (Exception e) {
                return false;
            }
        }, 30);
    }

    /** A tender data package: the sample XML alone at the root of a zip, with some attributes changed. */
    private File pkg(String id, String... attrValue) throws Exception {
        String xml = new String(getClass().getResourceAsStream("/TenderData.xml").readAllBytes(), StandardCharsets.UTF_8)
                .replace("PACKAGE_ID=\"PKG001\"", "PACKAGE_ID=\"" + id + "\"")
                .replace("PACKAGE_NAME=\"Sample lot\"", "PACKAGE_NAME=\"" + id + " lot\"");
        // Arguments come in name/value pairs and replaceFirst rewrites only the first attribute of
        // that name: pkg(id, "SYS_CODE", "OTHERSYS") turns the first SYS_CODE="..." into
        // SYS_CODE="OTHERSYS". An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < attrValue.length; i += 2) {
            xml = xml.replaceFirst(attrValue[i] + "=\"[^\"]*\"", attrValue[i] + "=\"" + attrValue[i + 1] + "\"");
        }
        File zip = new File(tmp, id + ".ebid");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            zos.putNextEntry(new ZipEntry("TenderData.xml"));
            zos.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        // The id is recorded before the package is used, so clean also covers projects a test
        // never checks.
        made.add(id);
        return zip;
    }

    /** What the page does with the path its file chooser gave. */
    private static void submitCreate(File pkg) throws Exception {
        // Calls the page's own submitCreate with the path, the type and false, skipping the
        // chooser.
        js("submitCreate('" + pkg.getAbsolutePath() + "', 'ebid', false)");
    }

    private static String lastDialog() throws Exception {
        // Reads without waiting, so it is called right after a submit that shows its dialog at
        // once.
        return (String) js("$('.dialog-text').last().text()");
    }

    private static void clickDialog(String button) throws Exception {
        js("$('.dialog-btns button:contains(" + button + ")').last().click()");
    }

    private static void assertBidWindowOpened() throws Exception {
        // The location is read on the FX thread; a null location fails the assertion rather than
        // throwing.
        String page = fx(() -> MainApp.webEngine.getLocation());
        assertTrue("bid window: " + page, page != null && page.endsWith("/html/bid.html"));
        waitLoaded();
    }

    private static Properties ini(String id) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(BidConstant.TENDEREE_FILE_PATH + id + "/OutInformation.ini")) {
            p.load(in);
        }
        return p;
    }

    @Test
    public void createProjectAndOverwrite() throws Exception {
        String id = "M6C" + System.nanoTime();
        File pkg = pkg(id);
        openMain();
        submitCreate(pkg);
        assertBidWindowOpened();

        File root = new File(BidConstant.TENDEREE_FILE_PATH + id);
        // Each volume gets its own AttachFiles and MainPdfFile folders and a TenderData.xml
        // stamped with the package id, the machine's IP code and the other machine attributes.
        for (String volume : new String[]{"BusinessFiles", "TechnologyFiles", "PriceFiles"}) {
            assertTrue(volume, new File(root, volume + "/AttachFiles").isDirectory());
            assertTrue(volume, new File(root, volume + "/MainPdfFile").isDirectory());
            Element xml = new SAXReader().read(new File(root, volume + "/TenderData.xml")).getRootElement();
            assertEquals(id, xml.attributeValue("PACKAGE_ID"));
            assertEquals(OSUtil.getIpCode(), xml.attributeValue("IP_CODE"));
            for (String attr : new String[]{"MAC_ADDRESS", "HARD_DISK_NO", "CPU_ID", "SUBNET_MASK"}) {
                assertNotNull(attr, xml.attributeValue(attr));
            }
        }
        assertFalse(new File(root, "TargetFiles").exists()); // IS_DB=0

        Properties ini = ini(id);
        // Pairs are split on spaces, then on "=", and underscores become spaces before comparing,
        // so packageName=<id>_lot expects "<id> lot".
        String expected = "packageId=" + id + " packageSeq=1 packageCode=BD-001 packageName=" + id + "_lot"
                + " tenderDataType=3 bidCode=XM-001 bidName=Sample_project openTime=2030-01-01_09:30 isDb=0 type=ebid"
                + " isPlaceOnFile=0";
        for (String kv : expected.split(" ")) {
            String[] p = kv.split("=");
            assertEquals(p[0], p[1].replace('_', ' '), ini.getProperty(p[0]));
        }

        // again: the page asks whether to overwrite; yes makes the project anew
        File mark = new File(root, "BusinessFiles/AttachFiles/mark.txt");
        // The marker shows whether overwriting rebuilt the folder: it must survive the question
        // and be gone once the user confirms.
        Files.write(mark.toPath(), new byte[]{1});
        openMain();
        submitCreate(pkg);
        assertEquals("该文件已存在，是否覆盖原文件？", lastDialog());
        assertTrue(mark.exists());
        clickDialog("确定");
        assertBidWindowOpened();
        assertFalse(mark.exists());
        assertEquals(id, ini(id).getProperty("packageId"));
    }

    @Test
    public void createRefusesForeignSysCodeAndNewerVersion() throws Exception {
        openMain();
        String id = "M6S" + System.nanoTime();
        // Refused packages never leave main.html, so the later submits reuse the same page; each
        // refusal must also leave no project folder.
        submitCreate(pkg(id, "SYS_CODE", "OTHERSYS"));
        assertEquals("数据包与客户端中的系统标识码不一致，请使用正确的数据包或客户端", lastDialog());
        assertFalse(new File(BidConstant.TENDEREE_FILE_PATH + id).exists());

        id = "M6V" + System.nanoTime();
        submitCreate(pkg(id, "LOWEST_CLIENT_VERSION", "99.0.0.0"));
        assertEquals("该文件要求的投标文件客户端最低版本为[99.0.0.0],请更新后再创建", lastDialog());
        assertFalse(new File(BidConstant.TENDEREE_FILE_PATH + id).exists());

        // a lower version with a two-digit part (2.10.0.0, the client is 3.0.0.0) is met
        submitCreate(pkg("M6L" + System.nanoTime(), "LOWEST_CLIENT_VERSION", "2.10.0.0"));
        assertBidWindowOpened();
    }

    @Test
    public void listOpenArchiveDelete() throws Exception {
        String older = "M6O" + System.nanoTime();
        String newer = "M6N" + System.nanoTime();
        openMain();
        submitCreate(pkg(older));
        assertBidWindowOpened();
        // the older project was last changed a day ago
        File iniFile = new File(BidConstant.TENDEREE_FILE_PATH + older + "/OutInformation.ini");
        // .* stops at the line end, so only the lastUpdateTime value is replaced, making the older
        // project seem changed long before the newer one.
        String text = new String(Files.readAllBytes(iniFile.toPath()), StandardCharsets.UTF_8);
        Files.write(iniFile.toPath(), text.replaceAll("lastUpdateTime=.*", "lastUpdateTime=2020-01-01 08:00")
                .getBytes(StandardCharsets.UTF_8));
        openMain();
        submitCreate(pkg(newer));
        assertBidWindowOpened();

        openMain();
        String rows = (String) js("$('#fileList tr').map(function(){return $(this).text();}).get().join('\\n')");
        // With rows joined by newlines, the newer id coming first shows the list is ordered by
        // last change, newest first.
        assertTrue(rows, rows.contains(newer) && rows.indexOf(newer) < rows.indexOf(older));

        // Selector prefix for the older project's row, completed by each call below.
        String row = "$('#fileList tr:contains(" + older + ") ";
        js(row + "button:contains(归档)').click()");
        // Archiving writes isPlaceOnFile=1 to the ini and marks the row's first cell as archived.
        assertEquals("1", ini(older).getProperty("isPlaceOnFile"));
        assertTrue((String) js(row + "td').first().text()"), ((String) js(row + "td').first().text()")).contains("已归档"));

        js("$('#fileList tr:contains(" + newer + ") button:contains(删除)').click()");
        clickDialog("确定");
        // After confirming the delete, both the project folder and its row are gone.
        assertFalse(new File(BidConstant.TENDEREE_FILE_PATH + newer).exists());
        assertEquals(0, js("$('#fileList tr:contains(" + newer + ")').length"));

        // The archived project still opens into the bid window.
        js(row + "button:contains(打开)').click()");
        assertBidWindowOpened();
    }

    @Test
    public void encryptOtherFileDecryptsByPasswordAndByCa() throws Exception {
        // a project that needs no CA was open; back on the main window the CA is needed as on a fresh start
        openMain();
        submitCreate(pkg("M6E" + System.nanoTime(), "IS_NEED_CA", "0"));
        assertBidWindowOpened();
        waitText("#title");
        js("$('#btnBack').click()");
        waitText("#versionNum");

        String pin = System.getProperty("bid.token.pin", "12345678");
        File src = new File(tmp, "other.doc");
        byte[] data = new byte[70000];
        // A fixed seed gives the same 70000 bytes every run, which the decrypted entry must match
        // byte for byte.
        new java.util.Random(6).nextBytes(data);
        Files.write(src.toPath(), data);
        js("$('#otherFilePath').val('" + src.getAbsolutePath() + "'); $('#mailerPassword').val('abcd1234')");
        js("$('#encryptCaPassword').val('wrong-pin'); $('#btnEncryptOther').click()");
        waitAlert("加密失败,CA密码错误");

        // a name without "_": the envelope keeps the whole name
        File etnd = new File(tmp, "note.etnd");
        // With the right PIN the chooser gets note.etnd in the temp folder, and the envelope is
        // written beside it as note.txt with the mailer password.
        js("$('#encryptCaPassword').val('" + pin + "')");
        choose(etnd, "$('#btnEncryptOther').click()");
        waitAlert("加密成功");
        assertEquals("开标解密密码信封：abcd1234",
                new String(Files.readAllBytes(new File(tmp, "note.txt").toPath()), StandardCharsets.UTF_8));

        // decryptFile's work without its save dialog (a tmpPath): the decrypted zip stays in TempTestDecrypt
        File out = new File(BidConstant.TEMP_DECRYPT_FILE_PATH + etnd.getName() + ".decrypt");
        // Each pair is a way code and its secret, "2" with the mailer password and "1" with the CA
        // PIN; both must yield a zip whose other.doc entry equals the source bytes, and the code
        // doubles as the assertion message.
        for (String[] way : new String[][]{{"2", "abcd1234"}, {"1", pin}}) {
            CAUtil.decrypt(etnd.getPath(), way[0], way[1], "check");
            try (ZipFile zip = new ZipFile(out)) {
                assertArrayEquals(way[0], data, zip.getInputStream(zip.getEntry("other.doc")).readAllBytes());
            }
        }
        try {
            // A wrong password for way "2" must throw ClientException with the password error
            // message.
            CAUtil.decrypt(etnd.getPath(), "2", "abcd9999", "check");
            fail("wrong password accepted");
        } catch (ClientException e) {
            assertEquals("密码错误", e.getMessage());
        }
    }

    @Test
    public void downloadLogZipsTheLogFiles() throws Exception {
        openMain();
        // 下载日志: the save dialog offers a .zip name with the time; the user takes it
        answer(tmp, "$('#btnDownloadLog').click()");
        // The save dialog is answered with the temporary folder, so the zip lands there under the
        // offered name.
        waitAlert("下载成功");
        File[] saved = tmp.listFiles();
        // Nothing else is written to this test's folder, so the single file must be the log zip,
        // named logs_ plus 14 digits.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("logs_\\d{14}\\.zip"));
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(saved[0])) {
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        List<String> logs = Arrays.asList(new File(BidConstant.LOG_FILE_PATH).list());
        // An empty log folder would make containsAll pass trivially, so it is checked first.
        assertFalse(logs.isEmpty());
        assertTrue(names + " " + logs, names.containsAll(logs));
    }
}
