package org.eclipse.swt.internal.ole.win32;

/*
 * STAND-IN for SWT's COM natives (Windows only): the BSTR and memory helpers and the VARIANT type constants the
 * project uses to pass strings by reference. Memory is the stand-in process memory (stubs.activex.ComMemory);
 * pointers are ints, as the project's 32-bit code expects.
 */

import stubs.activex.ComMemory;

public class COM {

    public static final short VT_BSTR = 8;
    public static final short VT_BYREF = 0x4000;

    /** Allocates a BSTR holding the characters up to the terminating NUL. */
    public static int SysAllocString(char[] sz) {
        int n = 0;
        while (n < sz.length && sz[n] != 0) {
            n++;
        }
        return (int) ComMemory.alloc(new String(sz, 0, n));
    }

    /** Copies the first pointer of Source into the block at Destination. */
    public static void MoveMemory(long Destination, long[] Source, int Length) {
        // Ignores Length; SWT's native copies that many bytes from Source.
        ComMemory.put(Destination, Source.length > 0 ? Source[0] : 0L);
    }
}
