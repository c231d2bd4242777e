package com.jacob.activeX;

/*
 * STAND-IN for jacob's ActiveXComponent: creates the COM object named by a ProgID or "CLSID:…" string. Here the
 * object is a stand-in control from stubs.activex.ComRegistry; an unregistered name fails as on Windows.
 */

import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;
import stubs.activex.ComControl;
import stubs.activex.ComRegistry;

public class ActiveXComponent extends Dispatch {

    public ActiveXComponent(String programId) {
        super(create(programId));
    }

    private static ComControl create(String programId) {
        ComControl c = ComRegistry.create(programId);
        if (c == null) {
            throw new ComFailException("Can't get object clsid from progid: " + programId);
        }
        return c;
    }

    public Dispatch getObject() {
        return this;
    }
}
