/*
 * Turns swipe deltas and gyroscope rates into camera motion. addSwipe and onSensorChanged both
 * scale their input into camera counts and pass it to feed. When look mode 0 is set, the native
 * look hook is up and a frame was presented within 300 ms, feed pushes the counts straight to
 * native. Otherwise it adds them under lock to inX/inY and wakes the worker thread from start().
 * That thread smooths the counts and writes them as right-stick deflection through Pad.setRight
 * until stop() or a newer start() ends it.
 */
package com.tj.legomarvel;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.WindowManager;

import java.util.concurrent.locks.LockSupport;

/**
 * Look engine. Two modes:
 *  - DIRECT: native hook is alive and frames are presenting -> feed deltas + timestamps;
 *    native smooths and applies them to the game's camera.
 *  - STICK: otherwise -> accumulator -> smoothed tick -> XInput RS.
 */
final class LookEngine implements SensorEventListener {

    /**
     * Camera counts per dp of swipe at lookSens 1; COUNTS_PER_RAD is counts per radian of device
     * rotation at gyroSens 1.
     */
    static final float COUNTS_PER_DP = 6.0f;
    static final float COUNTS_PER_RAD = 1270f;
    // Direct mode: gain handed to the native smoother.
    static final float DIRECT_GAIN = 0.00028571428f;

    private final Context ctx;
    private final TouchConfig cfg;
    private final float density;

    /**
     * running and generation are read and written under lock; each start() bumps generation so a
     * worker from an earlier start exits on its next pass.
     */
    private boolean running;
    private Thread thread;
    private int generation;
    private final Object lock = new Object();

    /**
     * inX/inY hold counts added by feed that the worker has not yet drained; pendX/pendY hold
     * drained counts not yet emitted; all four are guarded by lock.
     */
    private float inX, inY;
    private float pendX, pendY;
    private long lastTickNs;
    /**
     * True while the last stick write was non-zero, so the idle branch centres the stick once and
     * not on every wait.
     */
    private boolean stickOut;
    private volatile boolean stickOverride;
    private volatile boolean xHeld;

    private SensorManager sm;
    private boolean gyroOn;
    /**
     * lastGyroNs of 0 means no baseline sample yet; cachedRot of -1 forces a rotation lookup on
     * the next gyro event.
     */
    private long lastGyroNs;
    private long rotCheckNs;
    private int cachedRot = -1;
    private HandlerThread sensorThread;
    private int activeTouches; // live finger count

    LookEngine(Context ctx, TouchConfig cfg) {
        this.ctx = ctx;
        this.cfg = cfg;
        this.density = ctx.getResources().getDisplayMetrics().density;
    }

    /** Push feel knobs to the native direct-mode smoother. Also called on start. */
    void applyConfig() {
        Native.lookConfig(cfg.lookMode == 0,
                cfg.lookSmoothMs, DIRECT_GAIN, cfg.lookMaxSpeed);
    }

    /**
     * Returns false without the hook; an idle of -1 or at least 300 ms counts as menu, the exact
     * complement of the window direct() accepts.
     */
    boolean inMenu() {
        if (!Native.lookHookOk()) return false;
        long idle = Native.lookIdleMs();
        return idle < 0 || idle >= 300;  // no game frames presented = paused/menu
    }

    void setStickOverride(boolean o) { stickOverride = o; }

    void setXHeld(boolean h) { xHeld = h; }

    /**
     * Example: idle 120 gives direct mode; idle 300 or -1 falls back to stick mode.
     */
    private boolean direct() {
        if (cfg.lookMode != 0 || !Native.lookHookOk()) return false;
        long idle = Native.lookIdleMs();
        return idle >= 0 && idle < 300;
    }

    void anchor(long tNs) {
        if (cfg.lookMode == 0) Native.lookPush(tNs, 0f, 0f);
    }

    /**
     * Display-px delta from a swipe. `vSy` = screen vertical (down positive);
     * game camera-Y pushes forward on screen-up, hence the invert handling.
     */
    void addSwipe(float dxPx, float vSyPx, float dtSec, long tNs) {
        // Example: density 2.75 and a 55 px swipe give 20 dp; with lookSens 1 and no accel that is
        // 20 * 6 = 120 counts.
        float sx = dxPx / density;
        float sy = vSyPx / density;
        float cpd = cfg.lookSens * COUNTS_PER_DP;
        if (cfg.lookAccel > 0f && dtSec > 0f) {
            // The speed term is capped at 2.5, so the multiplier runs from 1 up to 1 + 2.5 *
            // lookAccel; with lookAccel 0.4 a fast swipe doubles cpd.
            float dps = (float) Math.sqrt(sx * sx + sy * sy) / dtSec / 1.2f;
            cpd *= cfg.lookAccel * Math.min(dps, 2.5f) + 1f;
        }
        float dx = sx * cpd;
        float dCy = sy * cpd * cfg.lookVRatio * (cfg.invertY ? -1f : 1f);
        feed(dx, dCy, tNs);
    }

    private void feed(float dx, float dCy, long tNs) {
        if (direct()) {
            // camera-Y up= look up in game, same sign as stick_y.
            Native.lookPush(tNs, dx, -dCy);
            return;
        }
        if (cfg.lookMode == 0) Native.lookPush(tNs, 0f, 0f); // ask native to anchor
        // notify wakes the worker out of its 250 ms idle wait so new counts are picked up at once.
        synchronized (lock) {
            inX += dx;
            inY += dCy;
            lock.notify();
        }
    }

    void touchActive(boolean down) {
        // Clamped at zero so extra release events cannot drive the count negative.
        synchronized (lock) { activeTouches = Math.max(0, activeTouches + (down ? 1 : -1)); }
    }

    void clearTouches() { synchronized (lock) { activeTouches = 0; } }

    void start() {
        applyConfig();
        final int gen;
        synchronized (lock) {
            // A second start while running returns here without a new thread, though applyConfig
            // has already run.
            if (running) return;
            running = true;
            gen = ++generation;  // invalidates any old stick-mode thread
            pendX = pendY = inX = inY = 0f;
        }
        thread = new Thread(() -> run(gen), "SkyLook");
        thread.start();
        // Runs after running is set, since updateGyro only enables the sensor while running.
        updateGyro();
    }

    void stop() {
        synchronized (lock) {
            running = false;
            // Wakes a waiting worker so it sees running false and exits.
            lock.notify();
        }
        thread = null;
        setGyro(false);
    }

    void updateGyro() {
        setGyro(cfg.gyroMode != 0 && running);
    }

    private void run(int myGen) {
        try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY); }
        catch (Throwable ignored) {}
        long lastLoop = System.nanoTime();
        while (true) {
            long loopNow;
            float outX, outY;
            synchronized (lock) {
                if (!running || generation != myGen) break;
                pendX += inX;
                pendY += inY;
                inX = 0f;
                inY = 0f;
                // Below 0.01 counts on both axes the loop is idle: residue is dropped, the stick
                // is centred once, and lastLoop is reset so the wait is not counted as smoothing
                // time.
                if (Math.abs(pendX) < 0.01f && Math.abs(pendY) < 0.01f) {
                    pendX = pendY = 0f;
                    if (stickOut) {
                        stickOut = false;
                        if (!stickOverride) Pad.setRight(0, 0);
                    }
                    try { lock.wait(250); } catch (InterruptedException e) { break; }
                    lastLoop = System.nanoTime();
                    continue;
                }
                loopNow = System.nanoTime();
                // Floored at 0.1 ms so alpha stays above zero.
                float dtMs = Math.max((loopNow - lastLoop) / 1_000_000f, 0.1f);
                // time-constant smoother (at least 30 ms)
                float alpha = (float) (1.0 - Math.exp(-dtMs / Math.max(cfg.lookSmoothMs, 30f)));
                outX = pendX * alpha;
                outY = pendY * alpha;
                // Residue under 0.05 is emitted in full so the tail does not shrink forever.
                if (Math.abs(pendX - outX) < 0.05f) outX = pendX;
                if (Math.abs(pendY - outY) < 0.05f) outY = pendY;
                pendX -= outX;
                pendY -= outY;
            }
            // Emitted outside lock, so feed callers are not blocked while Pad writes.
            emitStick(outX, outY, dtTick());
            // short park = loop period
            LockSupport.parkNanos(3_000_000L);
            lastLoop = loopNow;
        }
    }

    /**
     * Ms since the previous emit, 3 on the first call, clamped to 1..20; only the worker thread
     * touches lastTickNs.
     */
    private float dtTick() {
        long now = System.nanoTime();
        long prev = lastTickNs;
        float ms = prev == 0 ? 3f : (now - prev) / 1_000_000f;
        lastTickNs = now;
        return Math.max(1f, Math.min(ms, 20f));
    }

    // camera counts per tick-ms -> right stick, with a minimum deflection of 0.22
    private void emitStick(float cx, float cy, float dtTickMs) {
        // Example: 9.5 counts over 3 ms gives rx about 0.905; eff = 0.78 * 0.905 + 0.22 ≈ 0.926,
        // so sx ≈ 30340. Direction is kept, magnitude is remapped into 0.22..1 of full scale, and
        // Y is negated for the stick.
        float rx = cx / dtTickMs / 3.5f;
        float ry = cy / dtTickMs / 3.5f;
        float mag = (float) Math.sqrt(rx * rx + ry * ry);
        int sx = 0, sy = 0;
        if (mag > 0.01f) {
            float n = Math.min(mag, 1f);
            float eff = Math.min(1f, 0.78f * n + 0.22f);
            sx = Math.round(rx / mag * eff * 32767f);
            sy = Math.round(-ry / mag * eff * 32767f);
        }
        // stickOut is cleared so the idle branch does not centre a stick this engine is not
        // driving.
        if (stickOverride) {
            stickOut = false;
        } else {
            stickOut = sx != 0 || sy != 0;
            Pad.setRight(sx, sy);
        }
    }

    private void setGyro(boolean on) {
        // If no SensorManager or gyroscope exists, gyroOn stays false so a later call retries.
        if (on == gyroOn) return;
        if (sm == null) sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        if (sm == null) return;
        Sensor s = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (s == null) return;
        if (on) {
            sensorThread = new HandlerThread("SkyGyro", android.os.Process.THREAD_PRIORITY_DISPLAY);
            sensorThread.start();
            lastGyroNs = 0;
            // 5000 µs is the requested sampling period; callbacks run on the dedicated handler
            // thread, off the caller's thread.
            sm.registerListener(this, s, 5000, new Handler(sensorThread.getLooper()));
        } else {
            sm.unregisterListener(this);
            if (sensorThread != null) sensorThread.quitSafely();
            sensorThread = null;
        }
        gyroOn = on;
    }

    private int rotation() {
        try {
            return ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();
        } catch (Throwable t) { return Surface.ROTATION_90; }
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent e) {
        if (e.sensor.getType() != Sensor.TYPE_GYROSCOPE) return;
        long now = e.timestamp;
        // The first sample only sets the baseline.
        if (lastGyroNs == 0) { lastGyroNs = now; return; }
        float dt = (now - lastGyroNs) / 1e9f;
        lastGyroNs = now;
        // Gaps over 100 ms or non-increasing timestamps are skipped so a stale dt cannot cause a
        // jump.
        if (dt <= 0 || dt > 0.1f) return;

        if (cfg.gyroMode == 1 && !xHeld) return;

        // Rotation is refreshed at most every 0.5 s of sensor time.
        if (cachedRot < 0 || now - rotCheckNs > 500_000_000L) {
            cachedRot = rotation();
            rotCheckNs = now;
        }
        float gx = e.values[0], gy = e.values[1];
        float px, py;
        // Maps device-axis rates to screen yaw (px) and pitch (py) for the current display
        // rotation.
        switch (cachedRot) {
            case Surface.ROTATION_90:  py = -gy; px = gx;  break;
            case Surface.ROTATION_270: py = gy;  px = -gx; break;
            case Surface.ROTATION_180: py = -gx; px = -gy; break;
            default:                   py = gx;  px = gy;  break; // 0°
        }
        if (Math.abs(px) < 0.012f) px = 0f;
        if (Math.abs(py) < 0.012f) py = 0f;
        // Example: gyroSens 1 and dt 0.005 give cpr 6.35, so px 0.5 rad/s yields dCx -3.175
        // counts.
        float cpr = cfg.gyroSens * COUNTS_PER_RAD * dt;
        float dCx = -px * cpr * (cfg.gyroInvX ? -1f : 1f);
        float dCy = -py * cpr * (cfg.gyroInvY ? -1f : 1f)
                * (cfg.invertY ? -1f : 1f);
        if (dCx == 0f && dCy == 0f) return;
        feed(dCx, dCy, System.nanoTime());
    }
}
