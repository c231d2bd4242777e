package cn.com.garsator;

import cn.com.garsator.utils.FileUtil;
import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.stage.Stage;
import org.junit.BeforeClass;

import java.io.File;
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

    /**
     * Runs a click that opens a file chooser and answers the chooser as a user does: focus the newest window (the
     * chooser), type the file's path into its location field, press Enter (xdotool, on the test's X display); again
     * while the chooser stays open (it took no keys yet).
     */
    protected static void choose(File file, String click) throws Exception {
        String script = "B=$(xdotool search --onlyvisible --class '' | sort); echo ready; W=;"
                + " for i in $(seq 100); do sleep 0.3; for w in $(xdotool search --onlyvisible --class ''); do"
                + " echo \"$B\" | grep -qx $w && continue;"
                + " h=$(xdotool getwindowgeometry --shell $w | sed -n 's/HEIGHT=//p'); [ \"$h\" -gt 100 ] && W=$w; done;"
                + " [ -n \"$W\" ] && break; done; for t in 1 2 3; do sleep 0.5;"
                + " xdotool windowfocus --sync $W; xdotool key --clearmodifiers ctrl+l ctrl+a;"
                + " xdotool type --delay 10 \"$0\"; sleep 0.3; xdotool key Return; sleep 1.5;"
                + " xdotool search --onlyvisible --class '' | grep -qx $W || break; done";
        Process typist = new ProcessBuilder("sh", "-c", script, file.getAbsolutePath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        new java.io.BufferedReader(new java.io.InputStreamReader(typist.getInputStream())).readLine();
        js(click);
        typist.waitFor();
    }
}
