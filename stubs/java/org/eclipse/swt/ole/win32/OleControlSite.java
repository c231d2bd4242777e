package org.eclipse.swt.ole.win32;

/*
 * STAND-IN for SWT's OleControlSite: hosts the ActiveX control named by a ProgID or "{CLSID}". The control is a
 * stand-in from stubs.activex.ComRegistry; an unregistered one fails as SWT does on Windows.
 */

import org.eclipse.swt.SWTException;
import stubs.activex.ComControl;
import stubs.activex.ComRegistry;

import java.util.ArrayList;
import java.util.List;

public class OleControlSite {

    final ComControl control;
    private final List<Object[]> listeners = new ArrayList<>();

    public OleControlSite(OleFrame frame, int style, String progId) {
        control = ComRegistry.create(progId);
        if (control == null) {
            throw new SWTException("Class ID not found in registry: " + progId);
        }
    }

    /** Activates the control; 0 is S_OK. */
    public int doVerb(int verb) {
        // Always answers 0 and activates nothing, unlike SWT, which passes the verb to the
        // control's DoVerb.
        return 0;
    }

    public void addEventListener(int eventID, OleListener listener) {
        listeners.add(new Object[]{eventID, listener});
    }
}
