package org.eclipse.swt.ole.win32;

/*
 * STAND-IN for SWT's OleListener: receives the events of an OLE control.
 */
public interface OleListener {

    void handleEvent(OleEvent event);
}
