package com.tj.legomarvel;

import java.io.File;

/** Thin JNI facade. One bootstrap per process. */
final class Native {
    private static boolean loaded;
    private static int status;

    private Native() {}

    /** @param gameDir game dir, whose writable port/ holds the log; null = no log file */
    static synchronized int init(String gameDir, int coreKillMask) {
        // Only the first successful init takes effect. Later calls return its status whatever
        // their arguments. After a failure, loaded stays false and the next call retries.
        if (loaded) return status;
        try {
            String logPath = null;
            if (gameDir != null) {
                // The log file is gameDir/port/plus_log.txt. The mkdirs result is not checked.
                File d = new File(gameDir, "port");
                d.mkdirs();
                logPath = new File(d, "plus_log.txt").getAbsolutePath();
            }
            status = nInit(logPath, coreKillMask);
            loaded = true;
        } catch (Throwable t) {
            loaded = false;
            status = 0;
        }
        return status;
    }

    static void verifySig(byte[] sha256OfApk) {
        // Not gated on loaded. Any native error is swallowed.
        try { nVerifySig(sha256OfApk); } catch (Throwable ignored) {}
    }

    static void setPaused(boolean paused) {
        // Every wrapper below is a no-op until init has succeeded, and native errors are swallowed
        // so callers never see them.
        if (!loaded) return;
        try { nSetPaused(paused ? 1 : 0); } catch (Throwable ignored) {}
    }

    static boolean lookHookOk() {
        // Status bit 0 reports the look hook and bit 1 the audio hook. Both read false until
        // loaded.
        return loaded && (status & 0x1) != 0;
    }

    static boolean audioHookOk() {
        return loaded && (status & 0x2) != 0;
    }

    static void lookConfig(boolean direct, float smoothMs, float gain, float maxSpeed) {
        if (!loaded) return;
        try { nLookConfig(direct ? 1 : 0, smoothMs, gain, maxSpeed); } catch (Throwable ignored) {}
    }

    static void lookPush(long tNs, float dx, float dCy) {
        if (!loaded) return;
        try { nLookPush(tNs, dx, dCy); } catch (Throwable ignored) {}
    }

    /** Ms since the last presented frame; -1 when unavailable. */
    static long lookIdleMs() {
        if (!loaded) return -1;
        try { return nLookIdleMs(); } catch (Throwable t) { return -1; }
    }

    static void note(String msg) {
        if (!loaded) return;
        try { nNote(msg); } catch (Throwable ignored) {}
    }

    /** Dir holding the pipeline cache. */
    static void setCacheDir(String dir) {
        if (!loaded) return;
        try { nSetCacheDir(dir); } catch (Throwable ignored) {}
    }

    /** Save the pipeline cache. */
    static void pipeCacheSave() {
        if (!loaded) return;
        try { nPipeCacheSave(); } catch (Throwable ignored) {}
    }

    /** Frames presented so far; 0 when unavailable. */
    static long presentCounts() {
        if (!loaded) return 0;
        try { return nPresentCounts(); } catch (Throwable t) { return 0; }
    }

    /** Frame time (ms); 0 when unavailable. */
    static float frameMs() {
        if (!loaded) return 0;
        try { return nFrameMs(); } catch (Throwable t) { return 0; }
    }

    /** Tell the menu hooks the surface size and whether HUD should be stretched. */
    static void menuFit(int w, int h, boolean fillHud) {
        if (!loaded) return;
        try { nMenuFit(w, h, fillHud ? 1 : 0); } catch (Throwable ignored) {}
    }

    /**
     * Package-visible and called without a loaded check, unlike the wrappers.
     */
    static native int nStatus();

    private static native int nInit(String logPath, int flags);
    private static native void nVerifySig(byte[] digest);
    private static native void nSetPaused(int paused);
    private static native void nLookConfig(int direct, float smoothMs, float gain, float maxSpeed);
    private static native void nLookPush(long tNs, float dx, float dCy);
    private static native long nLookIdleMs();
    private static native void nNote(String msg);
    private static native void nSetCacheDir(String dir);
    private static native void nPipeCacheSave();
    private static native long nPresentCounts();
    private static native float nFrameMs();
    private static native void nMenuFit(int w, int h, int fillHud);
}
