/*
 * UI tests for the main window. Each test opens main.html through MainApp in a real WebView and
 * drives it with jQuery through js. It then checks the page, the stage or config.ini. Expected
 * values are read fresh from config.ini in the program home, so the checks follow whatever the
 * build put there. Tests that change config.ini or BidConstant.CheckClientVersionUrl restore them
 * in finally, since later tests share those files and statics.
 */
package cn.com.garsator;

import cn.com.garsator.constant.BidConstant;
import cn.com.garsator.controller.MainController;
import cn.com.garsator.utils.FileUtil;
import cn.com.garsator.utils.ResourceFileUtil;
import com.sun.net.httpserver.HttpServer;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;
import org.junit.Test;
import stubs.server.VersionServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The main window (main.html with MainController and EventApp) as a user meets it. */
public class MainWindowTest extends PageTestBase {

    /**
     * Reads the file on every call with no caching, so a value the page has just written is seen
     * at once.
     */
    private static String config(String key) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(FileUtil.getAbsolutePath() + "config.ini")) {
            p.load(in);
        }
        return p.getProperty(key);
    }

    /** Opens main.html and waits for its ready handler (jQuery runs it after the load, asynchronously). */
    static void openMain(Stage stage) throws Exception {
        // Null reuses MainApp's shared stage through openWindow; a given stage gets its own
        // MainApp.
        if (stage == null) {
            openWindow(MainApp.MAIN_RESOURCE, new MainController());
        } else {
            fx(() -> new MainApp(MainApp.MAIN_RESOURCE, new MainController(), stage));
            waitLoaded();
        }
        // A finished load is not enough: the ready handler fills #versionNum later. Script errors
        // on a half-built page count as not ready, for up to 30 seconds.
        waitFor(() -> {
            try {
                return !"".equals(js("$('#versionNum').text()"));
            } catch (Exception e) {
                return false;
            }
        }, 30);
    }

    private static String lastDialog() throws Exception {
        // The newest dialog, since earlier ones may still be on the page.
        return (String) js("$('.dialog-text').last().text()");
    }

    @Test
    public void pageSeesAppAndAppEvent() throws Exception {
        openMain(null);
        // the page filled itself through appEvent (version) and app (language, file list)
        assertEquals("V" + config("versionNum"), js("$('#versionNum').text()"));
        assertEquals("语言：" + config("LANGUAGE_CODE"), js("$('#language').text()"));
        // executeScript hands back a JavaScript whole number as Integer here, hence the cast.
        assertTrue((Integer) js("$('#fileList tr').length") > 0);
        assertEquals(config("caType"), js("$('#caType').val()"));
    }

    @Test
    public void windowButtons() throws Exception {
        // a window of its own: closing the program's main stage ends the program (System.exit)
        Stage stage = fx(Stage::new);
        openMain(stage);
        // Visual bounds exclude taskbars; sizes are compared within half a pixel.
        Rectangle2D screen = fx(() -> Screen.getPrimary().getVisualBounds());

        js("$('#btnEnlarge').click()");
        assertEquals(screen.getWidth(), fx(stage::getWidth), 0.5);
        assertEquals(screen.getHeight(), fx(stage::getHeight), 0.5);
        assertEquals(Boolean.TRUE, js("$('#btnRestore').is(':visible')"));

        js("$('#btnRestore').click()");
        // Restore goes back to MainApp's default size, not to the size before enlarging.
        assertEquals(MainApp.defaultWidth, fx(stage::getWidth), 0.5);
        assertEquals(MainApp.defaultHeight, fx(stage::getHeight), 0.5);

        js("$('#btnNarrow').click()");
        assertTrue(fx(stage::isIconified));

        js("$('#btnClose').click()");
        assertFalse(fx(stage::isShowing));
    }

    @Test
    public void caTypeAndSettings() throws Exception {
        openMain(null);
        // Originals are saved before any change, so finally restores them even when an assertion
        // fails.
        String caType = config("caType");
        String limit = config("pdfMaxLimit");
        try {
            // change() fires the select's handler, which writes caType to config.ini, where config
            // reads it back.
            js("$('#caType').val('ALDEREL').change()");
            assertEquals("ALDEREL", config("caType"));

            js("$('#configKey').val('pdfMaxLimit'); $('#configValue').val('7'); $('#btnSetConfig').click()");
            assertEquals("7", config("pdfMaxLimit"));
            // Clearing the field first shows that get fills it from the config, not from the
            // earlier typing.
            js("$('#configValue').val(''); $('#btnGetConfig').click()");
            assertEquals("7", js("$('#configValue').val()"));
        } finally {
            ResourceFileUtil.updateConfig("caType", caType);
            ResourceFileUtil.updateConfig("pdfMaxLimit", limit);
        }
    }

    @Test
    public void startShowsUpdateMessageWhenServerHasNewerVersion() throws Exception {
        HttpServer server = VersionServer.start(0, "99.0.0.0", "http://127.0.0.1:1/download");
        String url = BidConstant.CheckClientVersionUrl;
        try {
            // what BidConstant makes of clientVerControlUrl=<server> in config.ini
            BidConstant.CheckClientVersionUrl = "http://127.0.0.1:" + server.getAddress().getPort()
                    + "/clientVersion?sysCode=" + config("sysCode");
            // start runs the same version check as a real launch, reading the static URL set
            // above.
            fx(() -> {
                new MainApp().start(new Stage());
                return null;
            });
            waitLoaded();
            waitFor(() -> {
                try {
                    return lastDialog().contains("99.0.0.0");
                } catch (Exception e) {
                    return false;
                }
            }, 30);
            // lastDialog doubles as the failure message, so a failure shows what the page said
            // instead.
            assertTrue(lastDialog(), lastDialog().contains("请下载最新版本"));
        } finally {
            // Restored so that later tests see the configured address again.
            BidConstant.CheckClientVersionUrl = url;
            server.stop(0);
        }
    }
}
