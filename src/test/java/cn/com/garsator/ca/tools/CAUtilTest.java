/*
 * Checks CAUtil, and the ICAService it builds, against one key for every caType in DEVICE. setUp
 * saves config.ini, creates a CA project and a no-CA project from the bundled TenderData.xml,
 * fills their attachments with seeded random bytes, and starts the AHCA device service. It then
 * loads the token certificate from the PKCS12 file named by bid.token.file and hands it to
 * scan-code login and encryption. Every test compares its results (holder name, deadline,
 * signatures, seal picture, decrypted files) with that certificate. caType lives in the shared
 * config.ini, so each test writes it before it builds a service, and tearDown restores the saved
 * bytes.
 */
package cn.com.garsator.ca.tools;

import cn.com.garsator.MainApp;
import cn.com.garsator.PageTestBase;
import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.ca.service.impl.caServiceImpl.NoCAService;
import cn.com.garsator.constant.BidConstant;
import cn.com.garsator.controller.BidController;
import cn.com.garsator.controller.MainController;
import cn.com.garsator.utils.*;
import com.alibaba.fastjson.JSONObject;
import javafx.stage.Stage;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.ahca.AHCADeviceService;
import test.TestAHCA;

import javax.imageio.ImageIO;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.stream.Stream;

import static org.junit.Assert.*;

/** The CA jobs through CAUtil as the program calls them, for each caType set in config.ini. */
public class CAUtilTest extends PageTestBase {

    /** caTypes with a key device (PIN, certificate, signatures, seal picture). */
    static final String[] DEVICE = {"CFCA", "NETCA", "ALDEREL", "HBCA", "TWCXCA", "SZCA", "BJCA", "MXCA", "EZCA",
            "AHCA", "AHCFCA", "SXCA"};
    /** First-commit services whose getCaDeadline gives no date. */
    static final String NO_DATE = "NETCA ALDEREL SZCA TWCXCA";
    /**
     * The PIN can come from the bid.token.pin property, and the AHCA trial test resets that
     * property to this value when it ends. MAIL_PWD is the envelope password the encrypt calls
     * use; decrypt type "2" opens a file with it.
     */
    static final String PIN = System.getProperty("bid.token.pin", "12345678"), MAIL_PWD = "a1b2c3d4";
    /**
     * Both ids replace PKG001 in the sample XML. Only CA_PKG is created with IS_NEED_CA set to 1.
     */
    static final String CA_PKG = "CATEST-CA", NOCA_PKG = "CATEST-NOCA";
    /**
     * updateConfig writes this file, so setUp copies its bytes before the first change.
     */
    static final File CONFIG = new File(FileUtil.getAbsolutePath() + "config.ini");
    /**
     * Holds the package zips, the .etnd files and the unpacked trees; tearDown deletes all of it.
     */
    static final File OUT = new File(FileUtil.getAbsolutePath() + "catest/");
    static byte[] savedConfig;
    /**
     * Read once in setUp, after the CFCA service has made the token file exist; every later check
     * compares against it.
     */
    static X509Certificate cert;

    @BeforeClass
    public static void setUp() throws Exception {
        // This snapshot is taken before any updateConfig, so writing it back in tearDown undoes
        // caType, sysCode and isCustomPassword together.
        savedConfig = Files.readAllBytes(CONFIG.toPath());
        ResourceFileUtil.updateConfig("sysCode", "DEMO");
        ResourceFileUtil.updateConfig("isCustomPassword", "1");
        // The value is the configured netCaProject followed by "@@1".
        System.setProperty("bid.token.netca.ext", ResourceFileUtil.getPropertyValue("netCaProject") + "@@1");
        // PKG001 is replaced first, so the no-CA copy below only has to swap CA_PKG for NOCA_PKG.
        String xml = new String(CAUtilTest.class.getResourceAsStream("/TenderData.xml").readAllBytes(),
                StandardCharsets.UTF_8).replace("PKG001", CA_PKG);
        create(xml.replace("IS_NEED_CA=\"0\"", "IS_NEED_CA=\"1\""));
        create(xml.replace(CA_PKG, NOCA_PKG));
        // the bid page that creating opened would load its own (no-CA) tender again while the tests run
        fx(() -> {
            MainApp.webEngine.load("about:blank");
            return null;
        });
        // Waits for the blank page before the next step touches files and services.
        waitLoaded();
        // A fixed seed gives the same attachment bytes on every run.
        Random r = new Random(7);
        for (String pkg : new String[]{CA_PKG, NOCA_PKG}) {
            Files.write(new File(volume(pkg, "SW"), "AttachFiles/附件.bin").toPath(), bytes(r, 200000));
        }
        // past 5 MiB CAUtil encrypts only two 1 MiB blocks of the zip (a "largeEtnd")
        Files.write(new File(volume(CA_PKG, "JS"), "AttachFiles/大附件.bin").toPath(), bytes(r, 6 << 20));
        // Started before any service("AHCA") call in the tests; tearDown stops it first.
        AHCADeviceService.start();
        // Makes the CA tender the open one before the first service is built.
        tender(CA_PKG);
        service("CFCA", PIN).releaseSession(); // the key is plugged in: its token file exists from here on
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The store is opened with PIN as its password, and the first alias it lists is the
        // certificate that is kept.
        try (FileInputStream in = new FileInputStream(System.getProperty("bid.token.file"))) {
            ks.load(in, PIN.toCharArray());
        }
        cert = (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
        // scan-code login (ZZHL): the signing app hands back the holder's certificates
        new MainController().qrlogin("{\"pubCert\":\"" + certB64() + "\",\"legalName\":\"L\",\"certSn\":\"1\"}");
        // The encryption certificate is the same one as the signing certificate, with serial 1.
        tender(CA_PKG).qrEncrypt("{\"encPubCert\":\"" + certB64() + "\",\"encCertSn\":\"1\"}");
    }

    /**
     * Draws from the shared Random, so the order of calls fixes which bytes each file gets.
     */
    static byte[] bytes(Random r, int n) {
        byte[] b = new byte[n];
        r.nextBytes(b);
        return b;
    }

    /** Creates a project from a data package as the main page's create button does. */
    static void create(String xml) throws Exception {
        // Each call overwrites OUT/pkg and OUT/pkg.ebid, so projects must be created one after
        // another.
        File dir = new File(OUT, "pkg"), ebid = new File(OUT, "pkg.ebid");
        dir.mkdirs();
        Files.write(new File(dir, "TenderData.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        ZipFileUtil.toZip(dir.getPath(), ebid.getPath(), true);
        fx(() -> {
            // A Stage may only be made on the FX thread, which is why this check runs inside fx.
            if (MainApp.stage == null) {
                MainApp.stage = new Stage();
            }
            return new MainController().submitCreateBidFile(ebid.getPath(), "ebid", true);
        });
    }

    static File volume(String pkg, String bidType) {
        // Data type "3" is fixed; bidType selects the volume folder.
        return new File(BidConstant.getBidPath(pkg, "3", bidType));
    }

    /** Opens the tender as MainController.openBidFile does (BidXMLUtil then holds its XML). */
    static BidController tender(String pkg) {
        // Opening the tender sets what the next initCAService and BidXMLUtil calls see, so tests
        // call it before building services.
        return new BidController(pkg, "SW", "3", "0", "");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The device service stops first; the config is restored and the project folders removed
        // after it.
        AHCADeviceService.stop();
        Files.write(CONFIG.toPath(), savedConfig);
        System.clearProperty("bid.token.netca.ext");
        FileUtil.deleteFileAll(OUT);
        FileUtil.deleteFileAll(new File(BidConstant.TENDEREE_FILE_PATH + CA_PKG));
        FileUtil.deleteFileAll(new File(BidConstant.TENDEREE_FILE_PATH + NOCA_PKG));
    }

    static String certB64() throws Exception {
        return Base64.getEncoder().encodeToString(cert.getEncoded());
    }

    /**
     * The caType is written before initCAService reads it; swapping these two steps would build
     * the service for the previous type.
     */
    static ICAService service(String caType, String pin) throws Exception {
        ResourceFileUtil.updateConfig("caType", caType);
        return CAUtil.initCAService(true, pin);
    }

    @Test
    public void holderNameWithRightPinAndErrorWithWrongPin() throws Exception {
        BidController bid = tender(CA_PKG);
        // Takes what follows the last CN= in the subject, up to the next comma. For example
        // "C=CN,CN=Holder One,O=X" gives "Holder One".
        String holder = cert.getSubjectX500Principal().getName().replaceAll(".*CN=([^,]*).*", "$1");
        for (String ca : DEVICE) {
            ResourceFileUtil.updateConfig("caType", ca);
            assertEquals(ca, holder, bid.checkCaAndGetName(PIN));
            try {
                // The wrong PIN is the right one with a 9 appended, e.g. 12345678 becomes
                // 123456789.
                service(ca, PIN + "9").getSignCertIssuedName();
                fail(ca + ": wrong PIN accepted");
            } catch (Exception e) {
                // String.valueOf turns a null message into "null", so such a failure shows as an
                // assertion rather than a NullPointerException.
                assertTrue(ca + ": " + e, String.valueOf(e.getMessage()).contains("密码"));
            }
        }
    }

    @Test
    public void noDeviceIsReported() throws Exception {
        tender(CA_PKG);
        String file = System.getProperty("bid.token.file");
        // No token file can be created under /proc, so every service sees no key.
        System.setProperty("bid.token.file", "/proc/catest/token.p12");
        try {
            for (String ca : DEVICE) {
                try {
                    service(ca, PIN).getSignCertIssuedName();
                    fail(ca + ": no device not noticed");
                } catch (Exception e) {
                    assertTrue(ca + ": " + e, String.valueOf(e.getMessage()).contains("驱动"));
                }
            }
        } finally {
            // Restored in finally so that later tests find the key again.
            System.setProperty("bid.token.file", file);
        }
    }

    /** The trial program test.TestAHCA on the AHCA device service, with a key made with the PIN it types. */
    @Test
    public void trialProgramTestAHCAEncryptsAndDecrypts() throws Exception {
        String file = System.getProperty("bid.token.file");
        // This token file sits in OUT, and its PIN matches the one the trial program uses.
        System.setProperty("bid.token.file", new File(OUT, "token-123456.p12").getPath());
        System.setProperty("bid.token.pin", "123456");
        try {
            String cert = JSONObject.parseObject(TestAHCA.getEncCert()).getString("certinfo");
            String enc = JSONObject.parseObject(TestAHCA.encryptData(cert)).getString("encData");
            assertEquals("123456789", JSONObject.parseObject(TestAHCA.decryptData(enc)).getString("DecData"));
        } finally {
            System.setProperty("bid.token.file", file);
            System.setProperty("bid.token.pin", PIN);
        }
    }

    @Test
    public void certificateDeadlineParsesAsBidControllerReadsIt() throws Exception {
        BidController bid = tender(CA_PKG);
        // Same pattern as the deadline BidController returns, so the strings can be compared
        // directly.
        String expected = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒").format(cert.getNotAfter());
        for (String ca : DEVICE) {
            ResourceFileUtil.updateConfig("caType", ca);
            Map<String, String> r = bid.getCADeadTime(PIN);
            // NO_DATE is checked with contains on one string; no other DEVICE entry is a substring
            // of it, so only its four types expect an empty deadline.
            assertEquals(ca, NO_DATE.contains(ca) ? "" : expected, r.get("caDeadlineTime"));
        }
    }

    @Test
    public void encryptedBidFileOpensToTheSameFiles() throws Exception {
        tender(CA_PKG);
        for (String ca : DEVICE) {
            // Each device type opens its file with decrypt type "1" and the PIN.
            roundTrip(ca, ca, "1", PIN, "SW");
        }
        // The JS volume holds the 6 MiB attachment, so this run takes the largeEtnd path.
        roundTrip("CFCA", "CFCA", "1", PIN, "JS");
        // scan-code CAs: no key at the client, the file opens with the envelope password
        roundTrip("ZZHL", "ZZHL", "2", MAIL_PWD, "SW");
        roundTrip("YQQCA", "YQQCA", "2", MAIL_PWD, "SW");
        tender(NOCA_PKG);
        try {
            // For the no-CA tender the factory returns NoCAService even though caType is CFCA.
            assertTrue(service("CFCA", PIN) instanceof NoCAService);
            File etnd = roundTrip("CFCA", "NOCA", "2", MAIL_PWD, "SW");
            try {
                // A different 8-character password has to fail with exactly the message asserted
                // below.
                CAUtil.decrypt(etnd.getPath(), "2", "x9y8z7w6", "1");
                fail("wrong envelope password opened the file");
            } catch (ClientException e) {
                assertEquals("密码错误", e.getMessage());
            }
        } finally {
            // Puts the CA tender back for whichever test runs next.
            tender(CA_PKG);
        }
    }

    /** BidController.generateBidFile (encrypt, then its test decryption), then MainController.decryptFile. */
    File roundTrip(String caType, String label, String decryptType, String password, String bidType) throws Exception {
        String pkg = "NOCA".equals(label) ? NOCA_PKG : CA_PKG;
        // The label and bidType are part of the name, so each run writes its own .etnd.
        File src = volume(pkg, bidType), etnd = new File(OUT, "XM-001(1)_" + label + "_" + bidType + ".etnd");
        Map<String, String> dataMap = new BidXMLUtil(bidType, pkg, "3").getBidModel().getBidInfoData();
        Map<String, String> digests = new HashMap<>();
        boolean yqq = "YQQCA".equals(caType);
        // For YQQCA the certificate text is given where the other types take the PIN.
        ICAService ca = service(caType, yqq ? certB64() : PIN);
        String key = yqq
                ? CAUtil.encryptYQQ(src.getPath(), etnd.getPath(), bidType, dataMap, PIN, MAIL_PWD, certB64(), "L@1", digests)
                : CAUtil.encrypt(src.getPath(), etnd.getPath(), bidType, dataMap, PIN, MAIL_PWD, digests);
        // The key and digests come from the encrypt call just above; this replays the test
        // decryption that generateBidFile runs.
        CAUtil.decryptEtndFile(ca, etnd.getPath(), key, digests);
        CAUtil.decrypt(etnd.getPath(), decryptType, password, "1");
        File zip = new File(BidConstant.TEMP_DECRYPT_FILE_PATH + etnd.getName() + ".decrypt");
        // A .bid2 left in the temp folder replaces the default .decrypt name; if there are
        // several, the last one listed wins.
        for (File f : new File(BidConstant.TEMP_DECRYPT_FILE_PATH).listFiles()) {
            zip = f.getName().endsWith(".bid2") ? f : zip; // a largeEtnd is put together again in its .bid2
        }
        File opened = new File(OUT, "opened");
        ZipFileUtil.unZipFile(zip.getPath(), opened.getPath());
        // The maps are keyed by relative path and sorted, so a missing, extra or changed file
        // shows in the assertion message.
        assertEquals(label, files(src), files(opened));
        FileUtil.deleteFileAll(opened);
        return etnd;
    }

    static Map<String, String> files(File dir) throws Exception {
        Map<String, String> m = new TreeMap<>();
        try (Stream<Path> s = Files.walk(dir.toPath())) {
            // Only regular files are hashed, so empty folders do not count. Arrays.toString
            // compares the digests by value.
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                m.put(dir.toPath().relativize(p).toString(),
                        Arrays.toString(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(p))));
            }
        }
        return m;
    }

    @Test
    public void signaturesVerifyAgainstTheTokenCertificate() throws Exception {
        tender(CA_PKG);
        // The signed bytes are the UTF-8 text of this Base64 string, not its decoded bytes.
        String digest = "XacMe3e5zgOzC3e6xCiHWNzBtb4=";
        byte[] data = digest.getBytes(StandardCharsets.UTF_8);
        for (String ca : DEVICE) {
            ICAService s = service(ca, PIN);
            // The MIME decoder accepts Base64 that is broken into lines.
            byte[] sig = Base64.getMimeDecoder().decode(s.getDataSignResult(digest));
            // A data signature passes as PKCS#1 with SHA-1 or SHA-256, or as CMS.
            assertTrue(ca + " data sign", pkcs1(data, sig, "SHA1withRSA") || pkcs1(data, sig, "SHA256withRSA")
                    || cms(data, sig));
            // PDFService seals with it: PKCS#1 of the bytes with the digest its ExternalSignature names
            sig = Base64.getMimeDecoder().decode(s.getPkCS1SignResult(data));
            // SZCA is checked with SHA256withRSA and every other type with SHA1withRSA.
            assertTrue(ca + " PKCS#1", pkcs1(data, sig, "SZCA".equals(ca) ? "SHA256withRSA" : "SHA1withRSA"));
            s.releaseSession();
        }
    }

    /**
     * Returns false instead of throwing on a malformed signature, so the caller can go on to the
     * next format.
     */
    static boolean pkcs1(byte[] data, byte[] sig, String alg) throws Exception {
        Signature v = Signature.getInstance(alg);
        v.initVerify(cert.getPublicKey());
        v.update(data);
        try {
            return v.verify(sig);
        } catch (java.security.SignatureException e) {
            return false;
        }
    }

    /** A CMS SignedData of the data, attached or detached. */
    static boolean cms(byte[] data, byte[] sig) throws Exception {
        CMSSignedData cms = new CMSSignedData(sig);
        // With no content inside, the signature is treated as detached and the data is supplied;
        // with content inside, that content must equal the data.
        if (cms.getSignedContent() == null) {
            cms = new CMSSignedData(new CMSProcessableByteArray(data), sig);
        } else if (!Arrays.equals(data, (byte[]) cms.getSignedContent().getContent())) {
            return false;
        }
        Collection<SignerInformation> signers = cms.getSignerInfos().getSigners();
        for (SignerInformation si : signers) {
            if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
                return false;
            }
        }
        // A CMS with no signers does not pass.
        return !signers.isEmpty();
    }

    @Test
    public void sealPictureIsAnImage() throws Exception {
        tender(CA_PKG);
        for (String ca : DEVICE) {
            ICAService s = service(ca, PIN);
            String b64 = s.getSealImageBase64();
            assertNotNull(ca, b64);
            // ImageIO.read returns null for bytes it cannot decode, so this checks that the
            // picture is a readable image.
            assertNotNull(ca, ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64))));
            s.releaseSession();
        }
    }

    /** CertUtil reads a certificate given as bare Base64, as its main hands it. */
    @Test
    public void certUtilReadsBareBase64() throws Exception {
        // Expects parseCert's NOTAFTER in the yyyy-MM-dd HH:mm:ss form, formatted in the default
        // time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cert.getNotAfter()),
                new CertUtil().parseCert("NOTAFTER", certB64()));
    }
}
