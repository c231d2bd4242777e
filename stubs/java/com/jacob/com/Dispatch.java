package com.jacob.com;

/*
 * STAND-IN for jacob's Dispatch (a COM IDispatch pointer). On this machine there is no Windows COM: the pointer
 * refers to a stand-in control from stubs.activex.ComRegistry. Only the members the project calls.
 */

import stubs.activex.ComControl;
import stubs.activex.ComError;

public class Dispatch {

    /** Non-zero while the object is bound to a control. */
    public int m_pDispatch;

    protected ComControl control;

    public Dispatch() {
    }

    protected Dispatch(ComControl control) {
        this.control = control;
        this.m_pDispatch = control == null ? 0 : System.identityHashCode(control) | 1;
    }

    /** Releases the COM object; the Dispatch is then no longer bound. */
    public void safeRelease() {
        control = null;
        m_pDispatch = 0;
    }

    /** Calls a method by name with the given arguments (the project passes them as an Object[]). */
    public static Variant call(Dispatch dispatchTarget, String name, Object... args) {
        if (dispatchTarget == null || dispatchTarget.control == null) {
            throw new ComFailException("Can't map name to dispid: " + name + " (object not bound)");
        }
        try {
            return new Variant(dispatchTarget.control.invoke(name, args));
        } catch (ComError e) {
            throw new ComFailException(e.getMessage(), e.getCode());
        }
    }
}
