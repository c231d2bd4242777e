package org.eclipse.swt.ole.win32;

/*
 * STAND-IN for SWT's OleAutomation (IDispatch of an OLE control). Calls go to the stand-in control of the site.
 * As in SWT, getIDsOfNames answers null for an unknown name and invoke answers null when the call fails.
 */

import stubs.activex.ComControl;
import stubs.activex.ComError;

public class OleAutomation {

    private final ComControl control;

    public OleAutomation(OleControlSite clientSite) {
        this.control = clientSite.control;
    }

    public int[] getIDsOfNames(String[] names) {
        int[] ids = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            ids[i] = control.idOf(names[i]);
            if (ids[i] < 0) {
                return null;
            }
        }
        return ids;
    }

    public Variant invoke(int dispIdMember) {
        return invoke(dispIdMember, new Variant[0]);
    }

    public Variant invoke(int dispIdMember, Variant[] rgvarg) {
        Object[] args = new Object[rgvarg == null ? 0 : rgvarg.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = rgvarg[i] == null ? null : rgvarg[i].value();
        }
        try {
            return new Variant(control.invoke(control.nameOf(dispIdMember), args));
        } catch (ComError e) {
            return null;
        }
    }

    public boolean setProperty(int dispIdMember, Variant rgvarg) {
        try {
            control.setProperty(control.nameOf(dispIdMember), rgvarg == null ? null : rgvarg.value());
            return true;
        } catch (ComError e) {
            return false;
        }
    }
}
