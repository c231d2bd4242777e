package cn.com.garsator;

import cn.com.garsator.utils.FileUtil;
import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.stage.Stage;
import org.junit.BeforeClass;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Opens the program's pages in a real WebView (under Xvfb) the way MainApp does, and drives them through their
 * JavaScript, as a user's clicks do. The program's home (bid.home) and the device token are set by the build.
 */
public abstract class PageTestBase {

    private static boolean started;

    @BeforeClass
    public static void startFx() throws Exception {
        if (!started) {
            started = true;
            FileUtil.initFile();
            CompletableFuture<Void> up = new CompletableFuture<>();
            Platform.startup(() -> up.complete(null));
            up.get(30, TimeUnit.SECONDS);
            Platform.setImplicitExit(false);
        }
    }

    /** Runs on the FX thread and returns the result. */
    protected static <T> T fx(Supplier<T> job) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(job.get());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        return f.get(60, TimeUnit.SECONDS);
    }

    /** Opens a page with its controller as MainApp does for the main window, and waits until it has loaded. */
    protected static void openWindow(String page, Object controller) throws Exception {
        fx(() -> {
            Stage stage = MainApp.stage;
            if (stage == null) {
                stage = new Stage();
                MainApp.stage = stage;
            }
            new MainApp(page, controller, stage);
            return null;
        });
        waitLoaded();
    }

    protected static void waitLoaded() throws Exception {
        waitFor(() -> {
            try {
                return fx(() -> MainApp.webEngine.getLoadWorker().getState() == Worker.State.SUCCEEDED);
            } catch (Exception e) {
                return false;
            }
        }, 30);
    }

    /** Runs JavaScript in the current page. */
    protected static Object js(String script) throws Exception {
        return fx(() -> MainApp.webEngine.executeScript(script));
    }

    protected static void waitFor(Supplier<Boolean> cond, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(cond.get())) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
