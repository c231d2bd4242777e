package org.eclipse.swt.internal.win32;

/*
 * STAND-IN for SWT's Win32 OS natives (Windows only). GlobalAlloc hands out a block of the stand-in process
 * memory (stubs.activex.ComMemory). The pointer is an int, as the project's 32-bit code expects.
 */

import stubs.activex.ComMemory;

public class OS {

    /**
     * Ignores uFlags and dwBytes, unlike Win32 GlobalAlloc, which sizes the block by dwBytes.
     */
    public static int GlobalAlloc(int uFlags, int dwBytes) {
        // zero-initialised block (uFlags 0x40 = GMEM_ZEROINIT)
        return (int) ComMemory.alloc(0L);
    }
}
