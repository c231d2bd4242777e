package org.eclipse.swt.ole.win32;

/*
 * STAND-IN for SWT's OleEvent: an event fired by an OLE control (type = the event's id).
 */
public class OleEvent {

    public int type;
}
