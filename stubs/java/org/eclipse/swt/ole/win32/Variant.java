package org.eclipse.swt.ole.win32;

/*
 * STAND-IN for SWT's OLE Variant: a value passed to or answered by an OLE control. A VT_BSTR|VT_BYREF variant
 * made from a pointer (COM.SysAllocString + OS.GlobalAlloc + COM.MoveMemory) is read back through
 * stubs.activex.ComMemory. Only the members the project calls.
 */

import stubs.activex.ComMemory;

public class Variant {

    private static final short VT_BSTR = 8;
    private static final short VT_BYREF = 0x4000;

    private final Object value;
    private final long byRefPtr;
    private final short type;

    public Variant(String string) {
        this(string, 0, VT_BSTR);
    }

    public Variant(int val) {
        this(val, 0, (short) 3);
    }

    public Variant(long val) {
        this(val, 0, (short) 20);
    }

    public Variant(float val) {
        this(val, 0, (short) 4);
    }

    public Variant(boolean val) {
        this(val, 0, (short) 11);
    }

    /** A by-reference variant: ptr points at the data, byRefType is the VT_BYREF type. */
    public Variant(long ptr, short byRefType) {
        this(null, ptr, byRefType);
    }

    Variant(Object value) {
        this(value, 0, value instanceof String ? VT_BSTR : (short) 12);
    }

    private Variant(Object value, long byRefPtr, short type) {
        this.value = value;
        this.byRefPtr = byRefPtr;
        this.type = type;
    }

    /** The plain Java value handed to a stand-in control. */
    Object value() {
        if ((type & VT_BYREF) != 0) {
            return (type & ~VT_BYREF) == VT_BSTR ? ComMemory.bstrByRef(byRefPtr) : ComMemory.get(byRefPtr);
        }
        return value;
    }

    public String getString() {
        Object v = value();
        return v == null ? null : String.valueOf(v);
    }

    public int getInt() {
        return (int) getLong();
    }

    public long getLong() {
        Object v = value();
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? -1 : 0;
        }
        if (v == null) {
            return 0;
        }
        try {
            return (long) Double.parseDouble(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            // Throws IllegalStateException here; SWT throws SWTException when a variant cannot be
            // converted.
            throw new IllegalStateException("Variant is not a number: " + v);
        }
    }

    @Override
    public String toString() {
        return "Variant {" + value() + "}";
    }
}
