package org.eclipse.swt.widgets;

/*
 * STAND-IN for SWT's Shell, the top-level window an OLE control is hosted in. It opens no window (see Display); it
 * belongs to its Display and is disposed with it.
 */
public class Shell extends Composite {

    private final Display display;
    boolean disposed;

    /** A shell on the calling thread's Display, or on the default one. */
    public Shell() {
        this(Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault());
    }

    public Shell(Display display) {
        this.display = display;
        display.add(this);
    }

    /**
     * The title is dropped here; SWT shows it on the window.
     */
    public void setText(String text) {
    }

    public void open() {
        display.opened(this);
    }

    public boolean isDisposed() {
        return disposed;
    }
}
