package org.eclipse.swt.ole.win32;

/*
 * STAND-IN for SWT's OleFrame, the container of OLE controls in a Shell (Windows only). Here it only records its
 * parent and size: the stand-in controls draw nothing.
 */

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public class OleFrame {

    private final Composite parent;
    private Point size = new Point(0, 0);

    public OleFrame(Composite parent, int style) {
        this.parent = parent;
    }

    public Composite getParent() {
        return parent;
    }

    public void setSize(Point size) {
        this.size = size;
    }
}
