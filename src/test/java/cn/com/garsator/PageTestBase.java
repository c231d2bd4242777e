package cn.com.garsator;

import cn.com.garsator.utils.AlertUtil;
import cn.com.garsator.utils.FileUtil;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.platform.unix.X11;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.stage.Stage;
import org.junit.BeforeClass;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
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
            // Directories and config.ini must exist before any page or BidConstant is used.
            FileUtil.initFile();
            CompletableFuture<Void> up = new CompletableFuture<>();
            Platform.startup(() -> up.complete(null));
            up.get(30, TimeUnit.SECONDS);
            // Keeps the FX platform alive after a test closes its last window.
            Platform.setImplicitExit(false);
        }
    }

    /** Runs on the FX thread and returns the result. */
    protected static <T> T fx(Supplier<T> job) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Errors are handed back to the waiting caller instead of being lost on the FX
                // thread.
                f.complete(job.get());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        // A job stuck for 60 s fails the caller with TimeoutException.
        return f.get(60, TimeUnit.SECONDS);
    }

    /** Opens a page with its controller as MainApp does for the main window, and waits until it has loaded. */
    protected static void openWindow(String page, Object controller) throws Exception {
        fx(() -> {
            // All pages share MainApp.stage; the first call creates it.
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
                // Each poll hops to the FX thread, where the load worker's state may be read.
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
        // Polls every 100 ms. A timeout raises AssertionError, so a test fails rather than hangs.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(cond.get())) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** Waits for the page's alert with this text and takes it away. */
    protected static void waitAlert(String text) throws Exception {
        try {
            waitFor(() -> {
                try {
                    return text.equals(js("$('.dialog-text').last().text()"));
                } catch (Exception e) {
                    return false;
                }
            }, 30);
        } catch (AssertionError e) {
            throw new AssertionError("no alert '" + text + "', page shows: " + js("$('.dialog-text').last().text()"));
        }
        // Removing the overlay frees the page for later clicks.
        js("$('.dialog-bg').remove()");
    }

    /**
     * Runs a click that opens a native chooser, which opens on the folder (its start folder), and accepts it as a user
     * does: Enter (a file list or a name field has the focus) or the Open button's Alt+O (a folder chooser).
     */
    protected static void answer(File folder, String script) throws Exception {
        answer(folder, () -> MainApp.webEngine.executeScript(script));
    }

    /** As above, for a job that is no page script (a controller's call on the FX thread). */
    protected static void answer(File folder, Runnable job) throws Exception {
        if (!tryAnswer(folder, job, 300)) {
            throw new AssertionError("no chooser, page shows: " + js("$('.dialog-text').last().text()"));
        }
    }

    private static boolean tryAnswer(File folder, Runnable job, int ticks) throws Exception {
        // Set before the click, so the chooser opens on the given folder.
        startIn(folder);
        // runLater, not fx(): the chooser blocks the FX thread until answered, so waiting on the
        // job here would never return.
        Platform.runLater(job);
        Robot robot = new Robot();
        int tries = 0;
        for (int i = 0; i < ticks; i++) {
            Thread.sleep(200);
            // Once a key was sent and no chooser frame remains on the FX stack, the chooser was
            // accepted.
            String chooser = chooserOpen();
            if (chooser == null) {
                if (tries > 0) {
                    return true;
                }
            } else if (i % 10 == 5) {
                focusTopWindow();
                // Enter and Alt+O alternate between tries, starting with Alt+O for a folder
                // chooser and Enter for file choosers, since the right key depends on where focus
                // is.
                boolean alt = chooser.equals("showDialog") ? tries % 2 == 0 : tries % 2 == 1;
                if (alt) {
                    robot.keyPress(KeyEvent.VK_ALT);
                    robot.keyPress(KeyEvent.VK_O);
                    robot.keyRelease(KeyEvent.VK_O);
                    robot.keyRelease(KeyEvent.VK_ALT);
                } else {
                    robot.keyPress(KeyEvent.VK_ENTER);
                    robot.keyRelease(KeyEvent.VK_ENTER);
                }
                tries++;
            }
        }
        // 300 ticks of 200 ms, so about 60 s pass before giving up.
        return false;
    }

    /** The folder the program's next chooser opens on (a folder an earlier test used may be gone). */
    private static void startIn(File folder) throws Exception {
        // A static field, hence the null target when it is set.
        Field start = AlertUtil.class.getDeclaredField("Default_Path");
        start.setAccessible(true);
        start.set(null, folder.getPath());
    }

    /** Without a window manager nobody gives the new chooser the keyboard: give it to the topmost window, as a WM would. */
    private static void focusTopWindow() {
        X11 x = X11.INSTANCE;
        // Null opens the display named by DISPLAY, the test's X server.
        X11.Display d = x.XOpenDisplay(null);
        try {
            PointerByReference kids = new PointerByReference();
            IntByReference n = new IntByReference();
            x.XQueryTree(d, x.XDefaultRootWindow(d), new X11.WindowByReference(), new X11.WindowByReference(), kids, n);
            long[] ids = kids.getValue().getLongArray(0, n.getValue());
            // The child list is freed right after its ids are copied.
            x.XFree(kids.getValue());
            // XQueryTree lists children bottom to top, so walking backwards finds the topmost
            // viewable window first. Override-redirect windows such as menus are skipped.
            for (int i = ids.length - 1; i >= 0; i--) {
                X11.XWindowAttributes a = new X11.XWindowAttributes();
                x.XGetWindowAttributes(d, new X11.Window(ids[i]), a);
                if (a.map_state == X11.IsViewable && !a.override_redirect) {
                    // Focus revert mode 2 is RevertToParent; time 0 is CurrentTime.
                    NativeLibrary.getInstance("X11").getFunction("XSetInputFocus")
                            .invokeInt(new Object[]{d, new X11.Window(ids[i]), 2, new NativeLong(0)});
                    break;
                }
            }
            x.XFlush(d);
        } finally {
            x.XCloseDisplay(d);
        }
    }

    /** The chooser the FX thread is in (DirectoryChooser showDialog, FileChooser showOpenDialog/showSaveDialog). */
    private static String chooserOpen() {
        // While open, a chooser blocks the FX thread, so its frame is on that thread's stack. The
        // method name tells showDialog from the file dialogs.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if ("JavaFX Application Thread".equals(e.getKey().getName())) {
                for (StackTraceElement f : e.getValue()) {
                    if (f.getClassName().startsWith("javafx.stage.") && f.getClassName().endsWith("Chooser")) {
                        return f.getMethodName();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs a click that opens a file chooser and answers the chooser as a user does: focus the newest window (the
     * chooser), type the file's path into its location field, press Enter (xdotool, on the test's X display); again
     * while the chooser stays open (it took no keys yet).
     */
    protected static void choose(File file, String click) throws Exception {
        choose(file, () -> js(click));
    }

    /** As above, for a click that is no page script (an FX control's action). */
    protected static void choose(File file, java.util.concurrent.Callable<?> click) throws Exception {
        // Snapshots the visible windows and prints "ready". Then, for up to 30 s, it waits for a
        // new window over 100 px tall, the chooser. It tries up to three times: Ctrl+L, select
        // all, type the path ($0), Return, stopping once that window is gone.
        String script = "B=$(xdotool search --onlyvisible --class '' | sort); echo ready; W=;"
                + " for i in $(seq 100); do sleep 0.3; for w in $(xdotool search --onlyvisible --class ''); do"
                + " echo \"$B\" | grep -qx $w && continue;"
                + " h=$(xdotool getwindowgeometry --shell $w | sed -n 's/HEIGHT=//p'); [ \"$h\" -gt 100 ] && W=$w; done;"
                + " [ -n \"$W\" ] && break; done; for t in 1 2 3; do sleep 0.5;"
                + " xdotool windowfocus --sync $W; xdotool key --clearmodifiers ctrl+l ctrl+a;"
                + " xdotool type --delay 10 \"$0\"; sleep 0.3; xdotool key Return; sleep 1.5;"
                + " xdotool search --onlyvisible --class '' | grep -qx $W || break; done";
        startIn(file.getAbsoluteFile().getParentFile());
        // The path is passed as $0 of sh -c, so it is not parsed as script text.
        Process typist = new ProcessBuilder("sh", "-c", script, file.getAbsolutePath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Waiting for "ready" ensures the window snapshot is taken before the click opens the
        // chooser.
        new java.io.BufferedReader(new java.io.InputStreamReader(typist.getInputStream())).readLine();
        // A js() click blocks until the chooser closes, so the typist must answer within fx's 60
        // s.
        click.call();
        // Reaped once the chooser has closed or the script has given up.
        typist.waitFor();
    }
}
