package org.eclipse.swt.ole.win32;

/*
 * STAND-IN for SWT's OLE constants (Windows only).
 * Only the verbs the project passes to OleControlSite.doVerb.
 */
public class OLE {

    public static final int OLEIVERB_PRIMARY = 0;
    public static final int OLEIVERB_SHOW = -1;
    public static final int OLEIVERB_INPLACEACTIVATE = -5;
}
