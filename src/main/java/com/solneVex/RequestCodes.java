package com.solneVex;

/**
 * Distinct request codes for PendingIntents.
 */
public final class RequestCodes {

    // Seeded from the clock so codes of a new process do not repeat those of PendingIntents the
    // system may still hold from an earlier one.
    private static int lastCode = (int) (System.currentTimeMillis() & 0x3fffffff);

    private RequestCodes() {
    }

    public static synchronized int nextCode() {
        // Synchronized so callers never share a code. The 30-bit seed leaves room to count up
        // before overflow.
        return ++lastCode;
    }
}
