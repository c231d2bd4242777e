package com.jacob.com;

/*
 * STAND-IN for jacob's ComThread (COM apartment of the calling thread). There are no apartments here:
 * nothing is ever initialised, so haveSTA stays false and Release has nothing to free.
 */
public class ComThread {

    public static boolean haveSTA = false;

    /**
     * Frees nothing here, unlike jacob, whose Release uninitialises COM on the calling thread.
     */
    public static synchronized void Release() {
        haveSTA = false;
    }
}
