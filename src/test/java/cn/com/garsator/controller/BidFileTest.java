/*
 * Tests the encrypted bid file end to end through bid.html and main.html, driven by js calls. Each
 * test first calls openProject, which edits the sample TenderData.xml, zips it to an .ebid,
 * creates the project in the main window and waits until bid.html reports its tender type.
 * generate builds the dialog script, and answer runs a script and points the native chooser at a
 * folder. The .etnd files produced are opened with CAUtil.decrypt, unzipped and compared with the
 * project's volume folders by tree. After each test, clean resets four config keys and deletes the
 * work folder and the project.
 */
package cn.com.garsator.controller;

import cn.com.garsator.utils.ZipFileUtil;

import cn.com.garsator.ca.tools.CAUtil;

import cn.com.garsator.MainApp;
import cn.com.garsator.PageTestBase;
import cn.com.garsator.constant.BidConstant;
import cn.com.garsator.utils.ResourceFileUtil;
import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The bid window's encrypted bid file (issue 9): generation from bid.html for a tender with and without a CA, its
 * decryption in the main window, the checks that stop it, the CA checks, the passwords, history, backup and restore.
 * Native file choosers are answered as a user does: the chooser opens on a folder and Enter takes it.
 */
public class BidFileTest extends PageTestBase {

    private static final String PIN = System.getProperty("bid.token.pin", "12345678");
    /**
     * An absolute path, because it is the folder typed into the native chooser.
     */
    private final File work = new File("target/bidfile-test").getAbsoluteFile();
    /**
     * Set by openProject; clean deletes that project afterwards.
     */
    private String packageId;

    @After
    public void clean() throws Exception {
        // Tests change these keys, so they are reset after every test whatever its outcome.
        ResourceFileUtil.updateConfig("caType", "CFCA");
        ResourceFileUtil.updateConfig("tenderMaxLimit", "100");
        ResourceFileUtil.updateConfig("isCustomPassword", "1");
        ResourceFileUtil.updateConfig("isContainAdvert", "0");
        rm(work);
        if (packageId != null) {
            rm(new File(BidConstant.TENDEREE_FILE_PATH + packageId));
        }
    }

    @Test
    public void caTenderGeneratesEachVolumeDecryptsByPasswordAndCaListsHistoryAndGivesEnvelope() throws Exception {
        openProject("PKG-F9-CA", "1", "1");
        // Adds a business attachment so the final check can see it survive generation and
        // decryption.
        Files.writeString(volume("BusinessFiles").resolve("AttachFiles/quote.txt"), "商务附件");
        File out = dir("out");
        answer(out, generate(PIN, "abcd1234", ""));
        waitAlert("投标文件生成成功");
        File[] etnds = out.listFiles((d, n) -> n.endsWith(".etnd"));
        // With the CA the test expects one .etnd per volume, three in all.
        assertEquals(3, etnds.length);
        // The password text file saved beside the .etnd files must contain the envelope password.
        assertTrue(text(out.listFiles((d, n) -> n.endsWith(".txt"))[0]).contains("abcd1234"));

        // history: the current volume's files, the newest per volume; the envelope downloads from a row
        js("$('#btnHistory').click()");
        assertEquals(1, num("$('#historyList tr[data-path]').length"));
        assertEquals(3, num("$('#historyLast div').length"));
        // 打开目录 hands the file to the explorer stand-in; no error shows
        js("$('#historyList tr[data-path] button:contains(打开目录)').click()");
        assertEquals(0, num("$('.dialog-text').length"));
        // After switching to JS, only that volume's one history row is listed.
        js("$('.modal').hide(); switchVolume('JS'); $('#btnHistory').click()");
        assertEquals(1, num("$('#historyList tr[data-path]').length"));
        js("$('.modal').hide(); switchVolume('SW'); $('#btnHistory').click()");
        File down = dir("down");
        answer(down, "$('#historyList tr[data-path] button:contains(下载密码)').click()");
        waitAlert("下载成功");
        assertTrue(text(down.listFiles()[0]).contains("abcd1234"));

        openWindow("/html/main.html", new MainController());
        for (File etnd : etnds) {
            // Picks the source folder from the volume name inside the .etnd name; any other name
            // is compared with PriceFiles.
            String folder = etnd.getName().contains("商务") ? "BusinessFiles"
                    : etnd.getName().contains("技术") ? "TechnologyFiles" : "PriceFiles";
            // Each file has to open both with the envelope password (type "2") and with the CA PIN
            // (type "1").
            assertEquals(tree(volume(folder)), tree(decrypt(etnd, "2", "abcd1234").toPath()));
            assertEquals(tree(volume(folder)), tree(decrypt(etnd, "1", PIN).toPath()));
        }
        assertTrue(tree(volume("BusinessFiles")).containsKey("AttachFiles/quote.txt"));
    }

    @Test
    public void noCaTenderGeneratesOnlyTheChosenVolumes() throws Exception {
        openProject("PKG-F9-NOCA", "0", "2");
        assertFalse((Boolean) js("app.whetherNeedCA()"));
        File out = dir("out");
        js("$('#btnBidFile').click()");
        assertFalse((Boolean) js("$('#caRow').is(':visible')"));
        // Unchecking JS leaves two volumes, so two files are made and none has the technical
        // volume's name.
        js("$('#bidFileTypes input[value=JS]').prop('checked', false)");
        answer(out, "$('#mailerPassword').val('nocapass'); $('#btnGenerate').click()");
        waitAlert("投标文件生成成功");
        String[] names = out.list((d, n) -> n.endsWith(".etnd"));
        assertEquals(2, names.length);
        assertFalse(Arrays.toString(names).contains("技术"));

        openWindow("/html/main.html", new MainController());
        File etnd = out.listFiles((d, n) -> n.contains("价格") && n.endsWith(".etnd"))[0];
        File price = decrypt(etnd, "2", "nocapass");
        assertEquals(tree(volume("PriceFiles")), tree(price.toPath()));
        // the price volume carries its evaluation price
        String xml = text(new File(price, "TenderData.xml"));
        // openProject sets amount to 300 and the expression ${amount_3001}*0.9, so 300 × 0.9 gives
        // 270.0.
        assertTrue(xml.contains("EVA_PRICE_VALUE=\"270.0\"") && xml.contains("EVA_CURRENCY=\"CNY\"") && xml.contains("EVA_UNIT=\"0\""));
    }

    @Test
    public void generationStopsOnIncompleteWorkWrongPinShortPasswordAndSizeLimit() throws Exception {
        openProject("PKG-F9-RULES", "1", "1");
        File out = dir("out");
        Path swXml = volume("BusinessFiles").resolve("TenderData.xml");
        String xml = Files.readString(swXml);

        // replaceFirst clears only the first IS_COMPLETE="1" in the file, the entry that the
        // expected message names.
        Files.writeString(swXml, xml.replaceFirst("IS_COMPLETE=\"1\"", "IS_COMPLETE=\"0\""));
        js(generate(PIN, "abcd1234", ""));
        waitAlert("商务文件[Business main PDF]未编制完成，请保存后再生成");

        // page links must be confirmed unless the tender has none (IS_RELATE_EVA=2)
        String evaOpen = xml.replace("<EVA_ITEM_LIST IS_COMPLETE=\"1\"", "<EVA_ITEM_LIST IS_COMPLETE=\"0\"");
        Files.writeString(swXml, evaOpen);
        js(generate(PIN, "abcd1234", "SW"));
        waitAlert("[条款关联]未编制完成，请保存后再生成");
        // IS_RELATE_EVA=2 lets the check pass even though the item list is incomplete; the
        // original XML is then written back.
        Files.writeString(swXml, evaOpen.replace("IS_RELATE_EVA=\"1\"", "IS_RELATE_EVA=\"2\""));
        assertTrue((Boolean) js("app.checkBidCheck('SW')"));
        Files.writeString(swXml, xml);

        // A wrong PIN also has to clear the holder name shown in the dialog.
        js(generate("87654321", "abcd1234", ""));
        waitAlert("CA密码错误");
        assertEquals("", js("$('#caName').text()"));

        // The password "abcd123" has seven characters, one short of the eight required.
        answer(out, generate(PIN, "abcd123", ""));
        waitAlert("文件解密密码必须为8位！");
        // with adverts on, the failure shows too, and no history is kept of the file not made
        ResourceFileUtil.updateConfig("isContainAdvert", "1");
        answer(out, generate(PIN, "abcd123", ""));
        waitAlert("文件解密密码必须为8位！");
        // No HistoryData.xml means the failed attempt was not added to history.
        assertFalse(new File(BidConstant.TENDEREE_FILE_PATH + packageId, "HistoryData.xml").exists());

        // A limit of 0 makes any file too big, so no .etnd may be written.
        ResourceFileUtil.updateConfig("tenderMaxLimit", "0");
        answer(out, generate(PIN, "abcd1234", ""));
        waitAlert("编制的总文件不能大于0M,请重新编制");
        assertEquals(0, out.list((d, n) -> n.endsWith(".etnd")).length);
    }

    @Test
    public void caChecksOfThePage() throws Exception {
        openProject("PKG-F9-CACHK", "1", "1");
        // a CA device that cannot be reached is named on opening the dialog (AHCA: its device service not started)
        ResourceFileUtil.updateConfig("caType", "AHCA");
        // With its device service not running, AHCA has to report the device message as soon as
        // the dialog opens.
        js("$('#btnBidFile').click()");
        waitAlert("确认CA是否插入或检查驱动是否安装");
        js("$('.modal').hide()");
        ResourceFileUtil.updateConfig("caType", "CFCA");
        js("$('#btnBidFile').click()");
        String holder = (String) js("$('#caName').text()");
        assertNotEquals("", holder);
        js("$('#caPassword').val('" + PIN + "'); $('#btnCheckCa').click()");
        assertEquals(holder, js("$('#caName').text()"));
        assertEquals(0, num("$('.dialog-text').length"));
        Map<?, ?> dead = (Map<?, ?>) js("app.getCADeadTime('" + PIN + "')");
        // For the token's certificate the page has to return compareResult "-1" and a deadline in
        // the year-month-day form.
        assertEquals("-1", dead.get("compareResult"));
        assertTrue(((String) dead.get("caDeadlineTime")).matches("\\d{4}年\\d\\d月\\d\\d日 .*"));
        String cert = (String) js("app.getCASignCert('" + PIN + "')");
        // The returned Base64 must parse as an X.509 certificate whose text contains the holder
        // name.
        assertTrue(java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(
                new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(cert))).toString().contains(holder));
    }

    @Test
    public void defaultMailerPasswordIsKeptPerProject() throws Exception {
        openProject("PKG-F9-PWD", "0", "2");
        js("$('#btnBidFile').click()");
        // A new project starts with an empty envelope password.
        assertEquals("", js("$('#mailerPassword').val()"));
        js("$('#mailerPassword').val('keep1234'); $('#btnSavePassword').click()");
        waitAlert("已设为默认密码");
        js("$('.modal').hide(); $('#btnBidFile').click()");
        // Reopening the dialog has to bring back the saved password.
        assertEquals("keep1234", js("$('#mailerPassword').val()"));
    }

    @Test
    public void yqqVariantGeneratesAFileThatDecryptsByPassword() throws Exception {
        openProject("PKG-F9-YQQ", "1", "1");
        ResourceFileUtil.updateConfig("caType", "YQQCA");
        File out = dir("out");
        js("$('#btnBidFile').click()");
        assertTrue((Boolean) js("$('#yqqRow').is(':visible')"));
        // Every volume except SW is unchecked, so the first .etnd found is the business volume.
        answer(out, "$('#bidFileTypes input[value!=SW]').prop('checked', false); $('#caPassword').val('yqq-key');"
                + "$('#yqqCert').val('CERT-1'); $('#yqqDn').val('CN=yqq'); $('#mailerPassword').val('yqqpass1');"
                + "$('#btnGenerateYQQ').click()");
        waitAlert("投标文件生成成功");
        File etnd = out.listFiles((d, n) -> n.endsWith(".etnd"))[0];
        openWindow("/html/main.html", new MainController());
        assertEquals(tree(volume("BusinessFiles")), tree(decrypt(etnd, "2", "yqqpass1").toPath()));
    }

    @Test
    public void restoreBringsBackTheBackedUpVolumeAndLeavesTheOthers() throws Exception {
        openProject("PKG-F9-BAK", "0", "2");
        backupAndRestore("BusinessFiles", "PriceFiles");
    }

    @Test
    public void wholeFileRestoreBringsBackItsVolumeOnly() throws Exception {
        openProject("PKG-F9-BAKZB", "0", "2");
        backupAndRestore("WholeFiles", null);
    }

    /** Backs up the current volume, changes it and the package, restores: the volume is as backed up, the rest stays. */
    private void backupAndRestore(String folder, String other) throws Exception {
        Path sw = volume(folder);
        Files.createDirectories(sw.resolve("AttachFiles"));
        Files.writeString(sw.resolve("AttachFiles/a.txt"), "before");
        // The snapshot is taken before the backup is made, so after the restore the volume must
        // match it.
        Map<String, String> backedUp = tree(sw);
        File bak = dir("bak");
        answer(bak, "$('#btnBackup').click()");
        waitAlert("文件备份成功");
        assertEquals(1, bak.list().length);

        Files.writeString(sw.resolve("AttachFiles/a.txt"), "after");
        Files.writeString(sw.resolve("AttachFiles/b.txt"), "new");
        // With no second volume, the file is written beside the volume folder, which is still
        // outside it.
        Files.writeString(other == null ? sw.resolveSibling("p.txt") : volume(other).resolve("AttachFiles/p.txt"), "price");
        Path root = sw.getParent();
        Map<String, String> others = tree(root);
        // Everything outside the restored folder has to come out of the restore unchanged.
        others.keySet().removeIf(k -> k.startsWith(folder + "/"));

        js("$('#btnRestore').click()");
        answer(bak, "$('.dialog-btns button:contains(确定)').click()");
        // Reads can fail while the restore rewrites files; tree throws IllegalStateException then
        // and the wait goes on.
        waitFor(() -> {
            try {
                return tree(sw).equals(backedUp);
            } catch (IllegalStateException e) {
                return false;
            }
        }, 20);
        Map<String, String> after = tree(root);
        after.keySet().removeIf(k -> k.startsWith(folder + "/"));
        assertEquals(others, after);
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * A project created in the main window from a package zip made from the sample, opened in bid.html; an id ending
     * in ZB makes a whole-file tender (data type 4), its business volume the whole file.
     */
    private void openProject(String id, String needCa, String relateEva) throws Exception {
        packageId = id;
        // An id ending in ZB gives tender type ZB and data type 4; any other id gives SW and 3.
        String type = id.endsWith("ZB") ? "ZB" : "SW";
        // Each replace changes the sample only where its exact text appears.
        String xml = Files.readString(Path.of("/work/shared/samples/TenderData.xml"))
                .replace("PACKAGE_ID=\"PKG001\"", "PACKAGE_ID=\"" + id + "\"")
                .replace("TENDER_DATA_TYPE=\"3\"", "TENDER_DATA_TYPE=\"" + ("ZB".equals(type) ? 4 : 3) + "\"")
                .replace("TENDER_TYPE=\"SW\"", "TENDER_TYPE=\"" + type + "\"")
                .replace("IS_NEED_CA=\"0\"", "IS_NEED_CA=\"" + needCa + "\"")
                .replace("IS_RELATE_EVA=\"1\"", "IS_RELATE_EVA=\"" + relateEva + "\"")
                .replace("<CHA ", "<CHA IS_COMPLETE=\"1\" ")
                .replace("<EVA_ITEM_LIST IS_COMPLETE=\"0\"", "<EVA_ITEM_LIST IS_COMPLETE=\"1\"")
                // the evaluation price: the itemised quote's amounts × 0.9
                .replace("EVA_PRICE_EXP=\"\"", "EVA_PRICE_EXP=\"${amount_3001}*0.9\"")
                .replace("<SF UUID=\"SF-JG-1\"", "<SF SHEET_ID=\"3001\" UUID=\"SF-JG-1\"")
                .replace("<COL COL_CODE=\"unitPrice\" VALUE=\"\"/><COL COL_CODE=\"amount\" VALUE=\"\"/>",
                        "<COL COL_CODE=\"unitPrice\" VALUE=\"150\"/><COL COL_CODE=\"amount\" VALUE=\"300\"/>");
        File zip = new File(dir("pkg"), id + ".ebid");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("TenderData.xml"));
            z.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        MainController main = new MainController();
        openWindow("/html/main.html", main);
        // Runs on the FX thread, as the create button would.
        fx(() -> main.submitCreateBidFile(zip.getPath(), "ebid", true));
        waitLoaded();
        waitFor(() -> {
            try {
                // curType is undefined until the page's scripts have run, so the guard returns
                // null until then.
                return type.equals(js("typeof curType == 'undefined' ? null : curType"));
            } catch (Exception e) {
                return false;
            }
        }, 20);
    }

    private Path volume(String folder) {
        return Path.of(BidConstant.TENDEREE_FILE_PATH, packageId, folder);
    }

    /** Opens the generation dialog, fills it (only the given volume when one is named); returns the click on 生成. */
    private static String generate(String pin, String password, String onlyType) throws Exception {
        // Removes any dialog or modal left from the step before, so the click opens a fresh
        // dialog.
        js("$('.dialog-bg').remove(); $('.modal').hide(); $('#btnBidFile').click()");
        // With an empty onlyType, every volume stays checked.
        if (!onlyType.isEmpty()) {
            js("$('#bidFileTypes input[value!=" + onlyType + "]').prop('checked', false)");
        }
        return "$('#caPassword').val('" + pin + "'); $('#mailerPassword').val('" + password + "'); $('#btnGenerate').click()";
    }

    /**
     * Decrypts as the main window's decryptFile does, without its save dialog (a tmpPath: the decrypted zip stays in
     * TempTestDecrypt); returns the folder the zip was unpacked to.
     */
    private File decrypt(File etnd, String type, String password) throws Exception {
        // nanoTime gives each call its own folder, so several decrypts of one file do not mix.
        File to = new File(work, "dec-" + System.nanoTime());
        CAUtil.decrypt(etnd.getPath(), type, password, "check");
        ZipFileUtil.unZipFile(BidConstant.TEMP_DECRYPT_FILE_PATH + etnd.getName() + ".decrypt", to.getPath());
        return to;
    }

    private static int num(String script) throws Exception {
        // js may return an Integer or a Double, so both are read as a Number.
        return ((Number) js(script)).intValue();
    }

    private File dir(String name) {
        File d = new File(work, name);
        d.mkdirs();
        return d;
    }

    private static String text(File f) throws Exception {
        return Files.readString(f.toPath());
    }

    /** Relative path → content digest of every file (and empty folder) under a folder. */
    private static Map<String, String> tree(Path base) {
        Map<String, String> m = new TreeMap<>();
        try (Stream<Path> s = Files.walk(base)) {
            s.filter(p -> !p.equals(base)).forEach(p -> {
                try {
                    m.put(base.relativize(p).toString().replace('\\', '/'), Files.isDirectory(p) ? "dir"
                            : Arrays.toString(java.security.MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(p))));
                } catch (Exception e) {
                    // I/O failures come out as IllegalStateException; the restore wait catches
                    // exactly that to keep polling.
                    throw new IllegalStateException(e);
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return m;
    }

    private static void rm(File f) throws Exception {
        if (f.exists()) {
            try (Stream<Path> s = Files.walk(f.toPath())) {
                // Reverse order visits children before their parent, so each folder is empty when
                // it is deleted.
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}
