package org.eclipse.swt.widgets;

/*
 * STAND-IN for SWT's Display. The callers (CFPDFService, BJCASignUtil, AHCASignUtil, CFCASignUtil, GFAPDFSignUtil)
 * make one on a worker thread only to host the stand-in ActiveX controls, as SWT allows per thread on Windows. The
 * Linux SWT jar's Display would start a second GTK main loop beside JavaFX's, which GTK does not allow (the next
 * JavaFX file chooser crashes or hangs), so this one starts no toolkit and shows nothing.
 * A Display is current on the thread that made it; a new one there replaces it. Nothing is ever queued (the
 * stand-in controls fire no events), so readAndDispatch answers false and sleep waits until the display (and with
 * it its shells) is disposed.
 */

import java.util.ArrayList;
import java.util.List;

public class Display {

    private static final ThreadLocal<Display> CURRENT = new ThreadLocal<>();
    private static Display defaultDisplay;

    private final List<Shell> shells = new ArrayList<>();
    private Shell active;
    private volatile boolean disposed;

    public Display() {
        CURRENT.set(this);
        synchronized (Display.class) {
            if (defaultDisplay == null) {
                defaultDisplay = this;
            }
        }
    }

    /** The default display, made on the calling thread when there is none (or it was disposed). */
    public static synchronized Display getDefault() {
        if (defaultDisplay == null) {
            new Display();
        }
        return defaultDisplay;
    }

    public static Display getCurrent() {
        Display d = CURRENT.get();
        return d == null || d.disposed ? null : d;
    }

    public synchronized Shell getActiveShell() {
        return active;
    }

    public boolean readAndDispatch() {
        return false;
    }

    public synchronized boolean sleep() {
        if (!disposed) {
            try {
                wait();
            } catch (InterruptedException e) {
                // as SWT's sleep, not ended by a Java interrupt: the caller's loop sleeps again
            }
        }
        return true;
    }

    /** Closes the display: disposes it. */
    public void close() {
        // No Close event is sent, so nothing can veto it, unlike SWT, which disposes only if Close
        // listeners allow.
        dispose();
    }

    public void dispose() {
        synchronized (this) {
            disposed = true;
            for (Shell s : shells) {
                s.disposed = true;
            }
            shells.clear();
            active = null;
            notifyAll();
        }
        if (CURRENT.get() == this) {
            CURRENT.remove();
        }
        synchronized (Display.class) {
            if (defaultDisplay == this) {
                defaultDisplay = null;
            }
        }
    }

    synchronized void add(Shell shell) {
        shells.add(shell);
    }

    synchronized void opened(Shell shell) {
        active = shell;
    }
}
