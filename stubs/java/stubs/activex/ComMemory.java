package stubs.activex;

/*
 * STAND-IN: the bit of Windows process memory that SWT's COM/OS helpers touch (SysAllocString, GlobalAlloc,
 * MoveMemory). Pointers are handles into this table, so a BSTR passed by reference can be read back by a
 * stand-in control.
 */

import java.util.HashMap;
import java.util.Map;

public final class ComMemory {

    private static final Map<Long, Object> BLOCKS = new HashMap<>();
    private static long next = 0x1000;

    private ComMemory() {
    }

    /** Stores a value and returns its pointer. */
    public static synchronized long alloc(Object value) {
        next += 16;
        BLOCKS.put(next, value);
        return next;
    }

    public static synchronized Object get(long ptr) {
        return BLOCKS.get(ptr);
    }

    /**
     * An unknown pointer throws here; real process memory has no such check.
     */
    public static synchronized void put(long ptr, Object value) {
        if (!BLOCKS.containsKey(ptr)) {
            throw new IllegalStateException("invalid pointer " + ptr);
        }
        BLOCKS.put(ptr, value);
    }

    /** The string of a VT_BSTR|VT_BYREF slot: the slot holds a BSTR pointer. */
    public static synchronized String bstrByRef(long slot) {
        Object v = BLOCKS.get(slot);
        if (v instanceof Number) {
            Object s = BLOCKS.get(((Number) v).longValue());
            return s == null ? null : String.valueOf(s);
        }
        return v == null ? null : String.valueOf(v);
    }
}
