package org.eclipse.swt.widgets;

/*
 * STAND-IN for SWT's Composite, the parent an OleFrame is made in (a Shell here). Nothing is drawn: the stand-in
 * ActiveX controls have no window, so layout and size are accepted and have no effect.
 */

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;

public class Composite {

    public void setLayout(FillLayout layout) {
    }

    public void setSize(Point size) {
    }

    public void pack() {
    }
}
