/*
 * Runs the startup advert window, firstAdvert.html with AdvertController, against AdvertServer on
 * a free local port, and watches its page through js. startServer saves baseurl and points it at
 * that port. The tests open the window, poll the DOM until the picture and then the main window
 * appear, check the files under BidConstant.IMAGE_PATH, and stop the server to see the fallback.
 * restartServer starts it again on the same port, and stopServer restores baseurl.
 */
package cn.com.garsator.controller;

import cn.com.garsator.MainApp;
import cn.com.garsator.PageTestBase;
import cn.com.garsator.constant.BidConstant;
import cn.com.garsator.utils.ResourceFileUtil;
import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.server.AdvertServer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The advert window (isContainAdvert=1): firstAdvert.html with AdvertController, against the advert server stand-in.
 * OnlineAdvertUtil reads baseurl once when it is first loaded, so the server keeps its port for the whole class.
 */
public class AdvertTest extends PageTestBase {

    /**
     * Only these types' pictures are deleted by clearPictures.
     */
    private static final String[] TYPES = {"1", "2", "3", "0", "4"};
    private static HttpServer server;
    private static int port;
    private static String oldBaseUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back on the next line.
        server = AdvertServer.start(0, 3, "2");
        port = server.getAddress().getPort();
        oldBaseUrl = ResourceFileUtil.getPropertyValue("baseurl");
        ResourceFileUtil.updateConfig("baseurl", "http://127.0.0.1:" + port);
        clearPictures();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop(0);
        // A missing baseurl is written back as an empty value.
        ResourceFileUtil.updateConfig("baseurl", oldBaseUrl == null ? "" : oldBaseUrl);
        clearPictures();
    }

    @Test
    public void startupPictureCountsDownThenMainWindowAndIsKeptForTheNextStart() throws Exception {
        // Starts with no kept picture, so the first start has to download it.
        clearPictures();
        try {
            openWindow(MainApp.ADVERT_RESOURCE, new AdvertController());
            // the picture is shown from the home folder and counts down
            waitFor(() -> String.valueOf(jsQuiet("$('#advertImg:visible').attr('src')")).endsWith("/Image/1_3.png"), 20);
            // A naturalWidth of 982 shows the image really loaded, not just that its src was set.
            waitFor(() -> Integer.valueOf(982).equals(jsQuiet("document.getElementById('advertImg').naturalWidth")), 10);
            String count = String.valueOf(js("$('#countDown').text()"));
            // Either value passes, since the countdown may already have ticked once before it is
            // read.
            assertTrue(count, count.equals("2") || count.equals("1"));
            waitForMainWindow();
            // the other types arrive in the background and the pages read them
            waitFor(() -> new File(BidConstant.IMAGE_PATH, "4_3.png").exists(), 20);
            for (String type : new String[]{"2", "3", "0", "4"}) {
                String path = String.valueOf(js("appEvent.getAdvertByType('" + type + "').get('path')"));
                assertTrue(path, path.endsWith("/Image/" + type + "_3.png") && new File(path).exists());
            }
            assertEquals("http://127.0.0.1:" + port + "/advert/page/1.htm", js("appEvent.getAdvertByType('1').get('clickUrl')"));

            // second start with the same version: nothing new is downloaded, the kept picture is shown
            Map<String, Long> before = stamps();
            openWindow(MainApp.ADVERT_RESOURCE, new AdvertController());
            waitFor(() -> String.valueOf(jsQuiet("$('#advertImg:visible').attr('src')")).endsWith("/Image/1_3.png"), 20);
            waitForMainWindow();
            // Gives any background download time to touch the files before they are compared.
            Thread.sleep(500);
            assertEquals(before, stamps());

            // server stopped: the kept picture, then the main window
            server.stop(0);
            openWindow(MainApp.ADVERT_RESOURCE, new AdvertController());
            waitForMainWindow();
        } finally {
            // Restarted on the same port in finally, because OnlineAdvertUtil keeps the baseurl it
            // read first.
            restartServer();
        }
    }

    @Test
    public void noPictureAndNoServerGoesStraightToMainWindow() throws Exception {
        clearPictures();
        server.stop(0);
        try {
            openWindow(MainApp.ADVERT_RESOURCE, new AdvertController());
            waitForMainWindow();
            // No server and nothing kept means no picture file is created.
            assertTrue(!new File(BidConstant.IMAGE_PATH, "1_3.png").exists());
        } finally {
            restartServer();
        }
    }

    private static void restartServer() throws Exception {
        server.stop(0);
        server = AdvertServer.start(port, 3, "2");
    }

    private static void waitForMainWindow() throws Exception {
        waitFor(() -> String.valueOf(jsQuiet("location.href")).endsWith(MainApp.MAIN_RESOURCE), 20);
        waitLoaded();
    }

    /**
     * Returns null when the page is not ready, so waitFor keeps polling instead of failing.
     */
    private static Object jsQuiet(String script) {
        try {
            return js(script);
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, Long> stamps() {
        Map<String, Long> m = new HashMap<>();
        // Maps each file name in IMAGE_PATH to its last-modified time.
        for (File f : new File(BidConstant.IMAGE_PATH).listFiles()) {
            m.put(f.getName(), f.lastModified());
        }
        return m;
    }

    private static void clearPictures() {
        for (String type : TYPES) {
            new File(BidConstant.IMAGE_PATH, type + "_3.png").delete();
        }
        // Removing ImageInfo.xml as well leaves the next start with nothing kept.
        new File(BidConstant.IMAGE_PATH, "ImageInfo.xml").delete();
    }
}
