/*
 * Keeps one combined controller state in static fields. setMain and setRight each update their
 * part, and flush sends the whole state through nSet only when some field differs from the last
 * send. load() must succeed first; until then, or after a native failure, flush does nothing.
 */
package com.tj.legomarvel;

/**
 * XUSB state writer. setMain() sets buttons, left stick and triggers;
 * setRight() sets the right stick. Only changed state is sent.
 */
final class Pad {
    /**
     * Button bit masks, OR-ed together into the buttons argument of setMain.
     */
    static final int DPAD_UP = 0x0001;
    static final int DPAD_DOWN = 0x0002;
    static final int DPAD_LEFT = 0x0004;
    static final int DPAD_RIGHT = 0x0008;
    static final int START = 0x0010;
    static final int BACK = 0x0020;
    static final int LTHUMB = 0x0040;
    static final int RTHUMB = 0x0080;
    static final int LB = 0x0100;
    static final int RB = 0x0200;
    static final int A = 0x1000;
    static final int B = 0x2000;
    static final int X = 0x4000;
    static final int Y = 0x8000;

    private static boolean loaded;

    /**
     * sentB starts at -1 so the first flush differs from any non-negative mask and is sent.
     */
    private static int curB, sentB = -1;
    private static int curLx, curLy, curRx, curRy, curLt, curRt;
    private static int sentLx, sentLy, sentRx, sentRy, sentLt, sentRt;

    private Pad() {}

    static synchronized boolean load() {
        if (loaded) return true;
        try {
            // Needs a native version of at least 1; any throw, such as a missing library, leaves
            // loaded false.
            loaded = nVersion() >= 1;
        } catch (Throwable t) {
            loaded = false;
        }
        return loaded;
    }

    static boolean available() { return loaded; }

    /**
     * Shares the class lock with setRight, so the two halves merge into one consistent snapshot.
     */
    static synchronized void setMain(int buttons, int lx, int ly, int lt, int rt) {
        curB = buttons;
        curLx = lx;
        curLy = ly;
        curLt = lt;
        curRt = rt;
        flush();
    }

    static synchronized void setRight(int rx, int ry) {
        curRx = rx;
        curRy = ry;
        flush();
    }

    static synchronized void release() {
        curB = 0;
        curLx = curLy = curRx = curRy = curLt = curRt = 0;
        sentB = -1; // force full flush
        flush();
    }

    private static void flush() {
        if (!loaded) return;
        // Early-out only when all fields match.
        if (curB == sentB && curLx == sentLx && curLy == sentLy
                && curRx == sentRx && curRy == sentRy
                && curLt == sentLt && curRt == sentRt) return;
        // The sent copy is updated before the call; if nSet throws, loaded becomes false and every
        // later flush returns early.
        sentB = curB;
        sentLx = curLx;
        sentLy = curLy;
        sentRx = curRx;
        sentRy = curRy;
        sentLt = curLt;
        sentRt = curRt;
        try {
            nSet(curB, curLx, curLy, curRx, curRy, curLt, curRt);
        } catch (Throwable t) {
            loaded = false;
        }
    }

    private static native int nVersion();
    private static native void nSet(int buttons, int lx, int ly, int rx, int ry,
                                    int lt, int rt);
}
