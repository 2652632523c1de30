package com.tj.legomarvel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.DisplayCutout;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowInsets;

import java.util.ArrayList;

import org.libsdl.app.SDLActivity;

/**
 * Touch overlay that turns fingers into Pad state, SDL key events and LookEngine swipes, and in
 * edit mode moves, resizes and enables controls. Touch events and every posted runnable run on the
 * main looper.
 */
final class TouchOverlay extends View implements InputManager.InputDeviceListener {

    interface Host {
        void openSettings();
        void toggleKeyboard();
        void onFpsToggled(boolean on);
        /** Pause/resume the game while the overlay is being edited. */
        void setGamePaused(boolean paused);
    }

    final TouchConfig cfg;
    private final LookEngine look;
    private final Host host;
    private final float dp;

    private Vibrator vib;
    private InputManager im;

    // ---- live state ----
    private boolean suspended;       // touch input suspended
    private boolean editMode;        // move/resize pass
    private boolean keyboardOnly;    // only the keyboard button is active
    private boolean hiddenManual;    // hidden via the hide button
    private boolean padConnected;    // InputDevice scan
    private boolean autoHideSuppressed;

    private Ctl stick;               // the move stick control
    private final SparseArray<Ptr> ptrs = new SparseArray<Ptr>();
    private Ptr stickPtr;            // which pointer drives the move stick
    private float stickNX, stickNY;  // normalized after deadzone, [-1..1]
    private boolean sprintByStick;   // autoSprint: stick dragged past the ring
    private long sjStart;            // sprint-jump sequence start, 0 = off
    private boolean sjPulse;         // current pulse phase of the jump bit
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Base is the stick centre and knob the raw finger position, in px.
     */
    private float baseX, baseY, knobX, knobY;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dash = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint icon = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint main = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect tb = new Rect();
    private float lastDrawnKnobX = -1f, lastDrawnKnobY = -1f;  // last rendered knob position (redraw gate)

    // Temporary floating right stick, only active while a menu is open
    // (cfg.menuStick and LookEngine.inMenu()).
    private Ptr rPtr;                          // the pointer driving it
    private float rBaseX, rBaseY, rKnobX, rKnobY;
    private float rDrawnX = -1f, rDrawnY = -1f; // last rendered knob position (redraw gate)

    /**
     * Pointer roles: button, move stick, look swipe, ignored, edit drag, pinch resize and menu
     * right stick.
     */
    private static final int R_BUTTON = 1, R_STICK = 2, R_LOOK = 3, R_IGNORE = 4,
            R_EDIT = 5, R_PINCH = 6, R_RSTICK = 7;

    // ---- session counters, logged by logStats() ----
    private int stPress;      // buttons pressed
    private int stCancel;     // ACTION_CANCEL gestures
    private int stNear;       // look grabs that started near but not on a button
    private int stPalm;       // palm touches ignored
    private int stMenuStick;  // menu right-stick grabs
    private int stSprintJump; // sprint-jump sequences started

    // ---- fps counter: computed from the native present counters every 500 ms ----
    private boolean showFps;
    private final Runnable fpsTick = new Runnable() {
        public void run() {
            if (!showFps) return;
            long c = Native.presentCounts();
            // Native.presentCounts packs two counters into one long: the high 32 bits go to devP
            // and the low 32 bits to scoP.
            int devP = (int) (c >>> 32), scoP = (int) c;
            long t = SystemClock.uptimeMillis();
            // fpsT0 == 0 means there is no baseline yet, so the first tick only records one and
            // the first number appears one period later; t > fpsT0 keeps dt above zero.
            if (fpsT0 != 0 && t > fpsT0) {
                float dt = (t - fpsT0) / 1000f;
                // use whichever of the two counters advanced more
                int fps = Math.round(Math.max(devP - fpsDev0, scoP - fpsSc0) / dt);
                if (fps != fpsShown) { fpsShown = fps; invalidate(); } // redraw only on change
            }
            fpsT0 = t; fpsDev0 = devP; fpsSc0 = scoP;
            // The tick reschedules itself and stops only when showFps is off or its callbacks are
            // removed.
            ui.postDelayed(this, 500);
        }
    };
    private long fpsT0; private int fpsDev0, fpsSc0, fpsShown = -1;
    private static long now() { return SystemClock.uptimeMillis(); }

    /**
     * Event and uptime times are in ms; LookEngine takes nanoseconds.
     */
    private static long nanos(long ms) { return ms * 1000000L; }

    /** Frame time (ms) from the native side; 34 ms until it reports a positive value. */
    private static float frameMs() { float f = Native.frameMs(); return f > 0f ? f : 34f; }

    /** Minimum hold for a tapped button: 2.5 frames, clamped to 60–180 ms. */
    private static long holdMs() { return (long) Math.max(60f, Math.min(180f, frameMs() * 2.5f)); }

    /** Logs the session counters and resets them. */
    void logStats() {
        Native.note("touch: " + stPress + " presses (taps held " + holdMs()
                + " ms), " + stNear + " near-misses, " + stPalm + " palms ignored, "
                + stCancel + " cancelled gestures, menu joystick " + stMenuStick
                + ", sprint-jumps " + stSprintJump);
        stPress = stNear = stPalm = stCancel = stMenuStick = stSprintJump = 0;
    }

    TouchOverlay(Context ctx, TouchConfig cfg, LookEngine look, Host host) {
        super(ctx);
        this.cfg = cfg;
        this.look = look;
        this.host = host;
        dp = ctx.getResources().getDisplayMetrics().density;
        setFocusable(false);
        setFocusableInTouchMode(false);
        setClickable(false);
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_NONE, null);  // draw straight to screen
        fill.setStyle(Paint.Style.FILL);
        ring.setStyle(Paint.Style.STROKE);
        dash.setStyle(Paint.Style.STROKE);
        icon.setStyle(Paint.Style.STROKE);
        icon.setStrokeCap(Paint.Cap.ROUND);
        dash.setPathEffect(new DashPathEffect(new float[]{6 * dp, 5 * dp}, 0));
        main.setTextAlign(Paint.Align.CENTER);
        main.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        subP.setTextAlign(Paint.Align.CENTER);
        subP.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        try {
            vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        } catch (Throwable ignored) {
            vib = null;
        }
        im = (InputManager) ctx.getSystemService(Context.INPUT_SERVICE);
        refreshControls();
        checkPads();
    }

    /**
     * Must be called after cfg.ctls changes so stick points at the current "stick" control; null
     * disables the move stick.
     */
    void refreshControls() {
        stick = cfg.find("stick");
        invalidate();
    }

    /** Registers the input-device listener, rescans for pads and restarts the fps ticker. */
    void attachListeners() {
        if (im != null) im.registerInputDeviceListener(this, null);
        checkPads();
        ui.removeCallbacks(fpsTick);
        fpsT0 = 0; // re-baseline: don't average over a background gap
        if (showFps) ui.post(fpsTick);
    }

    /** Unregisters the input-device listener and stops the fps ticker. */
    void detachListeners() {
        if (im != null) im.unregisterInputDeviceListener(this);
        ui.removeCallbacks(fpsTick);
    }

    /** Turns the fps counter on or off. */
    void setShowFps(boolean on) {
        if (on == showFps) return;
        showFps = on;
        ui.removeCallbacks(fpsTick);
        fpsShown = -1; fpsT0 = 0; // re-baseline: don't average over the off period
        if (on) ui.post(fpsTick);
        invalidate();
    }

    /** Suspends touch input and releases everything. */
    void setSuspended(boolean s) {
        // suspended is set before releaseAll because releaseAll reads it: while suspended, minimum
        // holds are cut and the sprint-jump sequence is stopped instead of running on.
        suspended = s;
        releaseAll();
    }

    void setEditMode(boolean on) {
        // editMode must be set before releaseAll for the same reason: held buttons drop at once,
        // sprint-jump stops and pushPad sends an all-zero pad.
        editMode = on;
        // The game is paused while the overlay is being edited.
        try { host.setGamePaused(on); } catch (Throwable ignored) {}
        selected = null;
        releaseAll();
        invalidate();
    }

    boolean isEditMode() {
        return editMode;
    }

    void setKeyboardOnly(boolean on) {
        keyboardOnly = on;
        invalidate();
    }

    Ctl selected() {
        return selected;
    }

    private boolean hidden() {
        return hiddenManual || (padConnected && cfg.hideWithPad && !autoHideSuppressed);
    }

    // ----------------------------------------------------------- geometry

    private float cx(Ctl c) { return c.x * getWidth(); }
    private float cy(Ctl c) { return c.y * getHeight(); }
    /**
     * size is a diameter in dp. Example: size 60, scale 1, density 2 gives a 60 px radius.
     */
    private float rad(Ctl c) { return c.size * dp * cfg.scale * 0.5f; }

    /** Nearest control within its radius plus slop, scored by distance relative to radius.
     *  Sticks and the fps element are only hit in edit mode. */
    private Ctl hit(float x, float y, boolean editing) {
        Ctl best = null;
        float bestScore = Float.MAX_VALUE;
        boolean ghost = hidden() && !editing;
        for (int i = 0; i < cfg.ctls.size(); i++) {
            Ctl c = cfg.ctls.get(i);
            if ((c.type == Ctl.STICK || c.type == Ctl.DISPLAY) && !editing) continue;
            if (!editing && !c.visible) continue;
            // while hidden, only "hide" stays clickable
            if (ghost && !"hide".equals(c.id)) continue;
            float r = rad(c);
            float slop = dp * (editing ? 10f : 5f);
            float dx = x - cx(c), dy = y - cy(c);
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            if (d <= r * 1.1f + slop) {
                float score = d / Math.max(r, 1f);
                if (score < bestScore) { bestScore = score; best = c; }
            }
        }
        return best;
    }

    private Ctl selected;

    /**
     * Only one pointer can own the move stick. A floating stick starts anywhere in the left
     * stickZone fraction of the width below the top 22% of the height; a fixed one within 1.3 of
     * its radius.
     */
    private boolean canStick(float x, float y) {
        if (stick == null || !stick.visible || stickPtr != null || hidden()) return false;
        if (cfg.floatingStick) return x < cfg.stickZone * getWidth() && y > getHeight() * 0.22f;
        float dx = x - cx(stick), dy = y - cy(stick);
        return Math.sqrt(dx * dx + dy * dy) <= rad(stick) * 1.3f;
    }

    // ----------------------------------------------------------- touch in

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Mouse and touchpad events are not handled by the overlay.
        int src = e.getSource();
        // The whole source mask is compared because these constants contain class bits shared with
        // other sources. Returning false leaves these events to other handlers.
        if ((src & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE
                || (src & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD) {
            return false;
        }
        // Keyboard-only: only the keyboard button reacts; everything else passes through.
        if (keyboardOnly) {
            // Only ACTION_DOWN is considered. Returning true on the keyboard button means the rest
            // of that gesture comes back here and is rejected by the final return false.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                Ctl k = cfg.find("kbd");
                if (k != null) {
                    float dx = e.getX() - cx(k), dy = e.getY() - cy(k);
                    // The hit area here is wider than hit(): 1.2 of the radius plus 10dp.
                    if (Math.sqrt(dx * dx + dy * dy) <= rad(k) * 1.2f + dp * 10) {
                        host.toggleKeyboard();
                        buzz();
                        return true;
                    }
                }
            }
            return false;
        }

        int action = e.getActionMasked();
        // ACTION_DOWN means no other finger is down, so any tracker left over is stale; it is
        // cleared even while suspended.
        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture: reset all trackers.
            releaseAll();
            // On API 30+, moves are delivered as they arrive instead of batched per frame, which
            // lowers look latency; failures are ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try { requestUnbufferedDispatch(e); } catch (Throwable ignored) {}
            }
        }
        // While suspended, events are consumed but nothing is tracked and pushPad is not called.
        if (suspended) return true;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (editMode) editDown(e, e.getActionIndex());
                else down(e, e.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                if (editMode) editMove(e); else move(e);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                int i = e.getActionIndex();
                // A pointer lifted with FLAG_CANCELED is ended as cancelled, so action buttons
                // disarm instead of firing.
                boolean cancel = (e.getFlags() & MotionEvent.FLAG_CANCELED) != 0;
                up(e.getPointerId(i), cancel);
                break;
            case MotionEvent.ACTION_CANCEL:
                // The whole gesture is void: release everything.
                stCancel++;
                releaseAll();
                break;
        }
        // Pad state is written after every handled event, so the game sees changes from the same
        // event.
        pushPad();
        return true;
    }

    /** Palm rejection: palm tool type, or a contact larger than cfg.palmDp. */
    private boolean isPalm(MotionEvent e, int i) {
        if (e.getToolType(i) == MotionEvent.TOOL_TYPE_PALM) return true;
        // A palmDp of zero or less turns the size check off; touchMajor is in px, hence the dp
        // factor.
        if (cfg.palmDp <= 0) return false;
        return e.getTouchMajor(i) > cfg.palmDp * dp;
    }

    /**
     * The pointer is recorded before classification so up() can always find and end it, palms
     * included. Priority: palm, button, move stick, menu stick, look.
     */
    private void down(MotionEvent e, int i) {
        Ptr p = new Ptr();
        p.id = e.getPointerId(i);
        p.downX = p.lastX = e.getX(i);
        p.downY = p.lastY = e.getY(i);
        p.lastT = e.getEventTime();
        ptrs.put(p.id, p);

        if (isPalm(e, i)) {
            p.role = R_IGNORE;
            stPalm++;
            return;
        }
        Ctl c = hit(p.downX, p.downY, false);
        if (c != null) {
            p.role = R_BUTTON;
            p.ctl = c;
            press(c);
            return;
        }
        if (canStick(p.downX, p.downY)) {
            p.role = R_STICK;
            stickPtr = p;
            if (cfg.floatingStick) {
                // Keep the floating base away from the left, top and bottom edges.
                float r = rad(stick) * 0.6f;
                baseX = Math.max(r, p.downX);
                baseY = Math.min(getHeight() - r, Math.max(r, p.downY));
            } else {
                baseX = cx(stick);
                baseY = cy(stick);
            }
            knobX = p.downX;
            knobY = p.downY;
            // Computed at once so a touch off-centre on a fixed stick deflects it immediately.
            updateStick();
            invalidate();
            return;
        }
        // While a menu is open, a touch on empty space drives the right stick instead of look.
        if (cfg.menuStick && rPtr == null && look.inMenu()) {
            p.role = R_RSTICK;
            rPtr = p;
            rBaseX = rKnobX = p.downX;
            rBaseY = rKnobY = p.downY;
            look.setStickOverride(true);
            updateMenuStick();
            stMenuStick++;
            invalidate();
            return;
        }
        // Everything else is a look swipe.
        if (nearButton(p.downX, p.downY)) stNear++;
        p.role = R_LOOK;
        p.looking = true;
        look.touchActive(true);
        look.anchor(nanos(p.lastT));
    }

    /** True if the point is close to a visible button (not stick or fps); only used for stats. */
    private boolean nearButton(float x, float y) {
        if (hidden()) return false;
        for (int i = 0; i < cfg.ctls.size(); i++) {
            Ctl c = cfg.ctls.get(i);
            if (!c.visible || c.type == Ctl.STICK || c.type == Ctl.DISPLAY) continue;
            float r = rad(c);
            float dx = x - cx(c), dy = y - cy(c);
            float reach = r * 1.6f + dp * 10;
            if (dx * dx + dy * dy <= reach * reach) return true;
        }
        return false;
    }

    private void move(MotionEvent e) {
        int n = e.getPointerCount();
        long t = e.getEventTime();
        for (int i = 0; i < n; i++) {
            Ptr p = ptrs.get(e.getPointerId(i));
            if (p == null) continue;
            float x = e.getX(i), y = e.getY(i);
            switch (p.role) {
                case R_LOOK: {
                    // A touch can turn into a palm after it started: stop feeding look.
                    if (isPalm(e, i)) {
                        p.role = R_IGNORE;
                        look.touchActive(false);
                        break;
                    }
                    // Historical samples go first so LookEngine receives points in time order.
                    feedLookHist(e, i, p);
                    feedLook(p, x, y, t);
                    break;
                }
                case R_RSTICK:
                    // The right stick is recentred first; the last position and time are reset so
                    // the first look delta starts from here, not from where the finger first
                    // touched.
                    if (!look.inMenu()) {
                        // The menu closed under the finger: continue as a look swipe.
                        endMenuStick();
                        p.role = R_LOOK;
                        p.looking = true;
                        p.lastX = x; p.lastY = y; p.lastT = t;
                        look.touchActive(true);
                        look.anchor(nanos(t));
                        break;
                    }
                    rKnobX = x;
                    rKnobY = y;
                    updateMenuStick();
                    if (Math.abs(rKnobX - rDrawnX) > dp * 1.5f || Math.abs(rKnobY - rDrawnY) > dp * 1.5f)
                        invalidate();
                    break;
                case R_BUTTON:
                    // Buttons with look enabled start a look swipe once the finger moves past 3dp.
                    if (p.ctl != null && p.ctl.look) {
                        if (!p.looking) {
                            float dx = x - p.downX, dy = y - p.downY;
                            // 9 * dp * dp is (3dp) squared, so no square root is needed. Example:
                            // dp = 3 gives 81 px², a 9 px move.
                            if (dx * dx + dy * dy > 9 * dp * dp) {
                                p.looking = true;
                                // The 3dp used to arm the swipe is not fed to look.
                                p.lastX = x; p.lastY = y; p.lastT = t;
                                look.touchActive(true);
                                look.anchor(nanos(t));
                            }
                        } else {
                            feedLookHist(e, i, p);
                            feedLook(p, x, y, t);
                        }
                        break;
                    }
                    // Sliding from one plain button onto another.
                    if (!cfg.slide || p.ctl == null || p.ctl.type != Ctl.BUTTON || p.ctl.toggle) break;
                    Ctl over = hit(x, y, false);
                    if (over != null && over != p.ctl && over.type == Ctl.BUTTON && !over.toggle) {
                        // The old button is released before the new one is pressed; it may still
                        // stay down for its minimum hold.
                        release(p.ctl);
                        p.ctl = over;
                        press(over);
                    }
                    break;
                case R_STICK:
                    knobX = x;
                    knobY = y;
                    updateStick();
                    // Redraw only when the knob moved visibly.
                    if (Math.abs(knobX - lastDrawnKnobX) > 1.5f * dp || Math.abs(knobY - lastDrawnKnobY) > 1.5f * dp)
                        invalidate();
                    break;
            }
        }
    }

    private void feedLookHist(MotionEvent e, int i, Ptr p) {
        int hn = e.getHistorySize();
        for (int h = 0; h < hn; h++) {
            float hx = e.getHistoricalX(i, h);
            float hy = e.getHistoricalY(i, h);
            long ht = e.getHistoricalEventTime(h);
            feedLook(p, hx, hy, ht);
        }
    }

    private void feedLook(Ptr p, float x, float y, long t) {
        float dx = x - p.lastX, dy = y - p.lastY;
        float dt = t - p.lastT;
        // p.lastT never moves backwards; samples without movement update time but send no swipe.
        if (t < p.lastT) t = p.lastT;
        p.lastX = x; p.lastY = y; p.lastT = t;
        if (dx == 0 && dy == 0) return;
        look.addSwipe(dx, dy, dt, nanos(t));
    }

    private void up(int pid, boolean canceled) {
        Ptr p = ptrs.get(pid);
        if (p == null) return;
        // Removed before endPtr, so releaseAll later cannot end the same pointer twice.
        ptrs.remove(pid);
        endPtr(p, canceled);
    }

    private void endPtr(Ptr p, boolean canceled) {
        switch (p.role) {
            case R_BUTTON:
                if (p.looking) look.touchActive(false);
                if (p.ctl != null) {
                    // A cancelled gesture disarms an action button instead of firing it.
                    if (canceled && p.ctl.type == Ctl.ACTION) { p.ctl.pressed = false; invalidate(); }
                    else release(p.ctl);
                }
                break;
            case R_LOOK:
                look.touchActive(false);
                break;
            case R_RSTICK:
                // Only the owning pointer may end the menu stick.
                if (rPtr == p) endMenuStick();
                break;
            case R_STICK:
                if (stickPtr == p) {
                    stickPtr = null;
                    stickNX = stickNY = 0;
                    sprintByStick = false;
                    invalidate();
                }
                break;
            case R_EDIT:
                if (pinchA == p) pinchA = null;
                // a still finger toggles the checkbox
                if (p.ctl != null && !canceled
                        && dist(p.downX, p.downY, p.lastX, p.lastY) < 12 * dp) {
                    toggleEnabled(p.ctl);
                }
                break;
            case R_PINCH:
                // The other pinch finger keeps R_PINCH, so it no longer moves or resizes anything
                // until it lifts.
                if (pinchA == p) pinchA = null;
                break;
        }
    }

    /** Ends every pointer as cancelled and resets all control state. */
    void releaseAll() {
        // Action buttons are disarmed here without going through endPtr, so a cleared gesture
        // never runs doAction; every other role is ended as cancelled so stick, menu stick, look
        // and pinch state reset.
        for (int i = 0; i < ptrs.size(); i++) {
            Ptr p = ptrs.valueAt(i);
            // disarm action buttons rather than firing them
            if (p.role == R_BUTTON && p.ctl != null && p.ctl.type == Ctl.ACTION) {
                p.ctl.pressed = false;
                continue;
            }
            endPtr(p, true);
        }
        ptrs.clear();
        // LookEngine is cleared as well, even for pointers not ended above.
        look.clearTouches();
        stickPtr = null;
        stickNX = stickNY = 0;
        sprintByStick = false;
        pinchA = null;
        endMenuStick();
        long t = now();
        for (Ctl c : cfg.ctls) {
            // Every finger is gone, so holders is zero; held buttons can still stay down until
            // their minUntil, which sync and the resync timer then release.
            c.holders = 0;
            if (holdable(c)) {
                // Held buttons keep their minimum hold, except when suspended or editing.
                if (suspended || editMode) c.minUntil = 0;
                sync(c, t);
                continue;
            }
            // Toggle latches are not touched here; only the pressed highlight of toggle and action
            // buttons is cleared.
            c.pressed = false;
        }
        // Outside suspend and edit, a running sprint-jump is left to finish on its own timer.
        if (suspended || editMode) {
            sjStart = 0;
            sjPulse = false;
        }
        // syncAll schedules pending hold releases and writes the pad.
        syncAll();
        invalidate();
    }

    // ----------------------------------------------------------- buttons

    /** Key buttons and non-toggle pad buttons are held while pressed. */
    private static boolean holdable(Ctl c) {
        return c.type == Ctl.KEY || (c.type == Ctl.BUTTON && !c.toggle);
    }

    /** Reconciles a held button: down while any finger holds it or its minimum hold hasn't
     *  expired; key buttons send SDL key events on change. */
    private void sync(Ctl c, long t) {
        if (!holdable(c)) return;
        // A button stays down while any finger holds it or its minimum hold has not expired, so a
        // very short tap still reaches the game for at least holdMs().
        boolean want = c.holders > 0 || t < c.minUntil;
        // Returning on no change means key buttons send exactly one SDL key down and one key up
        // per transition, never repeats.
        if (want == c.pressed) return;
        c.pressed = want;
        if (c.type == Ctl.KEY) {
            try {
                if (want) SDLActivity.onNativeKeyDown(c.key);
                else SDLActivity.onNativeKeyUp(c.key);
            } catch (Throwable ignored) {}
        }
        invalidate();
    }

    /** Re-evaluates every held button and schedules the next pending hold release. */
    private void syncAll() {
        long t = now();
        long next = Long.MAX_VALUE;
        for (int i = 0; i < cfg.ctls.size(); i++) {
            Ctl c = cfg.ctls.get(i);
            sync(c, t);
            // Only released held buttons with a pending minimum hold matter; next is the earliest
            // of their expiry times.
            if (holdable(c) && c.holders == 0 && c.minUntil > t) next = Math.min(next, c.minUntil);
        }
        pushPad();
        ui.removeCallbacks(resync);
        // The extra 1 ms makes t < minUntil false when resync runs; postAtTime and now() both use
        // the uptimeMillis clock.
        if (next != Long.MAX_VALUE) ui.postAtTime(resync, next + 1);
    }

    private final Runnable resync = new Runnable() {
        public void run() { syncAll(); }
    };

    /** Radius of the menu stick: 80% of the move stick's radius (or of a 150dp stick). */
    private float menuStickRadius() {
        // Without a move stick, a 75dp radius (a 150dp stick) scaled by cfg.scale is used.
        float r = stick != null ? rad(stick) : dp * 75f * cfg.scale;
        return r * 0.8f;
    }

    /** Floating menu right stick: the base follows the finger past the radius, then the
     *  stick's deadzone and anti-deadzone apply. */
    private void updateMenuStick() {
        if (rPtr == null) return;
        float radius = menuStickRadius();
        float dx = rKnobX - rBaseX, dy = rKnobY - rBaseY;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        // Example: radius 80 and the finger 100 px right of the base moves the base 20 px right,
        // leaving d = 80.
        if (d > radius) {
            // Dragging past the radius drags the base along with the finger.
            rBaseX = rKnobX - dx / d * radius;
            rBaseY = rKnobY - dy / d * radius;
            dx = rKnobX - rBaseX;
            dy = rKnobY - rBaseY;
            d = radius;
        }
        float mag = Math.min(d / Math.max(radius, 1f), 1f);
        float mr;
        if (mag <= cfg.stickDead) mr = 0f;
        else {
            // Example: stickDead 0.1, stickAntiDead 0.2 and mag 0.55 give t = 0.5 and mr = 0.2 +
            // 0.8 × 0.5 = 0.6.
            float t = (mag - cfg.stickDead) / (1f - cfg.stickDead);
            mr = Math.min(1f, cfg.stickAntiDead + (1f - cfg.stickAntiDead) * t);
        }
        int rx = 0, ry = 0;
        if (d > 1e-3f && mr > 0f) {
            rx = Math.round(dx / d * mr * 32767f);
            ry = Math.round(-dy / d * mr * 32767f); // screen Y points down
        }
        Pad.setRight(rx, ry);
    }

    /** Releases the menu stick and centers the right stick. */
    private void endMenuStick() {
        // Returns early with no menu stick, so releaseAll can always call it.
        if (rPtr == null) return;
        rPtr = null;
        Pad.setRight(0, 0);
        look.setStickOverride(false);
        invalidate();
    }

    /** Clears every toggle button's latch. */
    void clearLatches() {
        for (Ctl c : cfg.ctls) c.latched = false;
        pushPad();
        invalidate();
    }

    private void press(Ctl c) {
        long t = now();
        switch (c.type) {
            case Ctl.BUTTON: // pad button
                if (c.toggle) {
                    // The latch holds the pad bit; pressed only lights the button until the finger
                    // lifts.
                    c.latched = !c.latched;
                    c.pressed = true;
                } else {
                    c.holders++;
                    // Only the first finger starts a minimum hold, and Math.max keeps a longer one
                    // already pending. Example: holdMs() 85 at t = 1000 keeps the button down
                    // until 1085 even if the finger lifts at 1010.
                    if (c.holders == 1) c.minUntil = Math.max(c.minUntil, t + holdMs());
                    sync(c, t);
                    // Jump while sprinting with the stick: start the sprint-jump sequence.
                    if (cfg.sprintJump && (c.mask & Pad.Y) != 0 && sprinting()) startSprintJump(t);
                }
                break;
            case Ctl.KEY:
                c.holders++;
                if (c.holders == 1) c.minUntil = Math.max(c.minUntil, t + holdMs());
                sync(c, t);
                break;
            case Ctl.ACTION:
                // An action runs on release, not on press.
                c.pressed = true;
                break;
        }
        stPress++;
        buzz();
        invalidate();
    }

    /** Sprint is on (by stick or a sprint button) and the move stick is pushed past half. */
    private boolean sprinting() {
        boolean sprint = sprintByStick;
        for (int i = 0; i < cfg.ctls.size() && !sprint; i++) {
            Ctl c = cfg.ctls.get(i);
            if (c.type != Ctl.BUTTON || (c.mask & Pad.LB) == 0) continue;
            sprint = c.toggle ? c.latched : c.pressed;
        }
        // 0.25 is 0.5 squared, so the stick must be pushed past half. Example: (0.4, 0.4) gives
        // 0.32, which passes.
        return sprint && stickPtr != null && stickNX * stickNX + stickNY * stickNY > 0.25f;
    }

    /** Starts the sprint-jump sequence: for 700 ms the jump bit pulses and sprint is cleared,
     *  until 950 ms sprint stays cleared. */
    private void startSprintJump(long t) {
        sjStart = t;
        sjPulse = false;
        stSprintJump++;
        // Removing first keeps a restart from running two tick chains.
        ui.removeCallbacks(sjTick);
        ui.post(sjTick);
    }

    /** Flips the jump pulse about every 1.5 frames (30–80 ms), then ends the sequence. */
    private final Runnable sjTick = new Runnable() {
        public void run() {
            // sjStart == 0 ends the chain, for example after releaseAll in suspend or edit mode.
            if (sjStart == 0) return;
            long elapsed = now() - sjStart;
            if (elapsed < 700) {
                sjPulse = !sjPulse;
                pushPad();
                // Example: a 33 ms frame flips every 49 ms; a 16.7 ms frame gives 25, raised to
                // 30.
                ui.postDelayed(this, (long) Math.max(30f, Math.min(80f, frameMs() * 1.5f)));
            } else if (elapsed < 950) {
                sjPulse = false;
                pushPad();
                // The extra 1 ms makes the next run see elapsed of 950 or more.
                ui.postDelayed(this, 950 - elapsed + 1);
            } else {
                sjStart = 0;
                sjPulse = false;
                pushPad();
            }
        }
    };

    private void release(Ctl c) {
        switch (c.type) {
            case Ctl.BUTTON:
                if (c.toggle) {
                    c.pressed = false; // the latch holds the bit
                } else {
                    c.holders = Math.max(0, c.holders - 1);
                    // syncAll rather than sync, so a pending minimum hold gets its release timer.
                    syncAll();
                }
                break;
            case Ctl.ACTION:
                // Fires only if still armed; cancel and releaseAll clear pressed first.
                if (c.pressed) {
                    c.pressed = false;
                    doAction(c);
                }
                break;
            case Ctl.KEY:
                c.holders = Math.max(0, c.holders - 1);
                syncAll();
                break;
        }
        invalidate();
    }

    private void doAction(Ctl c) {
        switch (c.action) {
            case Ctl.ACT_SETTINGS:
                host.openSettings();
                break;
            case Ctl.ACT_KEYBOARD:
                host.toggleKeyboard();
                break;
            case Ctl.ACT_HIDE:
                // Auto-hidden because of a pad: the first press overrides the auto-hide;
                // otherwise it flips the manual hide.
                if (padConnected && cfg.hideWithPad && !autoHideSuppressed && !hiddenManual) {
                    autoHideSuppressed = true;
                } else {
                    hiddenManual ^= true;
                }
                // Latches are cleared on hiding, so toggled bits are off when the controls come
                // back.
                if (hidden()) clearLatches();
                break;
        }
        invalidate();
    }

    private void buzz() {
        if (!cfg.haptics || vib == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                vib.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK));
            } else {
                vib.vibrate(VibrationEffect.createOneShot(12, 90));
            }
        } catch (Throwable ignored) {}
    }

    private void updateStick() {
        if (stick == null) return;
        float r = rad(stick);
        float dx = knobX - baseX, dy = knobY - baseY;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        // Example: r = 60 px lets the finger reach the 72 px sprint line only when the base stays
        // put.
        if (cfg.floatingStick && !cfg.autoSprint && d > r) {
            // Dragging past the ring drags the base along.
            // Skipped under autoSprint so the base stays put and the distance can reach the sprint line.
            baseX = knobX - dx / d * r;
            baseY = knobY - dy / d * r;
            dx = knobX - baseX;
            dy = knobY - baseY;
            d = r;
        }
        // autoSprint: sprint while the knob is beyond 1.2 times the ring radius.
        sprintByStick = cfg.autoSprint && d > 1.2f * r;
        float mag = Math.min(d / Math.max(r, 1f), 1f);
        float mr;
        if (mag <= cfg.stickDead) mr = 0f;
        else {
            float t = (mag - cfg.stickDead) / (1f - cfg.stickDead);
            mr = Math.min(1f, cfg.stickAntiDead + (1f - cfg.stickAntiDead) * t);
        }
        // Values are in screen orientation; pushPad flips Y.
        if (d < 1e-3f || mr == 0f) { stickNX = stickNY = 0; }
        else { stickNX = dx / d * mr; stickNY = dy / d * mr; }
    }

    /** Writes the current button/stick state to Pad. */
    void pushPad() {
        if (suspended || editMode) { Pad.setMain(0, 0, 0, 0, 0); return; }
        int mask = 0;
        float lt = 0, rt = 0;
        boolean g = hidden();
        for (int i = 0; i < cfg.ctls.size(); i++) {
            Ctl c = cfg.ctls.get(i);
            if (c.type != Ctl.BUTTON) continue;
            boolean on = c.toggle ? c.latched : c.pressed;
            // While hidden, no pad button adds its mask or trigger, even if it is still latched or
            // pressed.
            if (on && !g) {
                mask |= c.mask;
                if (c.trigger == 1) lt = 1f;
                if (c.trigger == 2) rt = 1f;
            }
        }
        // Sprint from the stick is added after the button loop, so the sprint-jump window below
        // can clear it again.
        if (sprintByStick) mask |= Pad.LB;
        // Sprint-jump window: for the first 700 ms sprint (Pad.LB) is cleared and the jump bit
        // follows sjPulse; until 950 ms only sprint stays cleared; after that the sequence ends
        // here as well.
        if (sjStart != 0) {
            long e = now() - sjStart;
            if (e < 950) {
                mask &= ~Pad.LB;
                if (e < 700) {
                    mask &= ~Pad.Y;
                    if (sjPulse) mask |= Pad.Y;
                }
            } else sjStart = 0;
        }
        int sx = Math.round(32767f * stickNX);
        // The 0–32767 full scale of a signed 16-bit axis; X and Y each in [-1..1] give
        // [-32767..32767].
        int sy = Math.round(-32767f * stickNY); // screen Y points down
        look.setXHeld((mask & Pad.X) != 0);
        // Triggers are digital: 0 or full 255.
        Pad.setMain(mask, sx, sy, Math.round(255 * lt), Math.round(255 * rt));
    }

    // ----------------------------------------------------------- edit mode

    private Ptr pinchA;
    private float pinchStartDist, pinchStartSize;
    private float editOffX, editOffY;

    private void editDown(MotionEvent e, int i) {
        Ptr p = new Ptr();
        p.id = e.getPointerId(i);
        p.downX = p.lastX = e.getX(i);
        p.downY = p.lastY = e.getY(i);
        ptrs.put(p.id, p);
        // A second finger while one holds a selected control turns both into a pinch; the start
        // distance is at least 1 so editMove never divides by zero.
        if (pinchA != null && selected != null) {
            // Second finger while a control is selected: start a pinch resize from the
            // first finger's current position.
            p.role = R_PINCH;
            pinchStartDist = Math.max(dist(pinchA.lastX, pinchA.lastY, p.lastX, p.lastY), 1f);
            pinchStartSize = selected.size;
            pinchA.role = R_PINCH;
            return;
        }
        Ctl c = hit(p.downX, p.downY, true);
        if (c != null) {
            selected = c;
            p.role = R_EDIT;
            p.ctl = c;
            // The grab offset keeps the point under the finger instead of snapping the centre to
            // it.
            editOffX = p.downX - cx(c);
            editOffY = p.downY - cy(c);
            pinchA = p;
        } else {
            p.role = R_IGNORE;
            // Deselect only if this is the only finger down.
            if (ptrs.size() == 1) selected = null; // tapping empty space deselects
        }
        invalidate();
    }

    private void editMove(MotionEvent e) {
        int n = e.getPointerCount();
        for (int i = 0; i < n; i++) {
            Ptr p = ptrs.get(e.getPointerId(i));
            if (p == null) continue;
            p.lastX = e.getX(i);
            p.lastY = e.getY(i);
        }
        Ptr a = null, b = null;
        for (int i = 0; i < ptrs.size(); i++) {
            Ptr p = ptrs.valueAt(i);
            if (p.role != R_PINCH) continue;
            if (a == null) a = p; else if (b == null) b = p;
        }
        if (a != null && b != null && selected != null) {
            float d = dist(a.lastX, a.lastY, b.lastX, b.lastY);
            // Example: start size 80 and finger distance doubled gives 160; the result is kept in
            // 24–260.
            selected.size = Ctl.clamp(pinchStartSize * d / pinchStartDist, 24f, 260f);
            invalidate();
            return;
        }
        for (int i = 0; i < ptrs.size(); i++) {
            Ptr p = ptrs.valueAt(i);
            if (p.role != R_EDIT || p.ctl == null) continue;
            // At least 1 px avoids dividing by zero before layout; positions are stored as
            // fractions of the view.
            float mw = Math.max(getWidth(), 1), mh = Math.max(getHeight(), 1);
            p.ctl.x = Ctl.clamp((p.lastX - editOffX) / mw, 0f, 1f);
            p.ctl.y = Ctl.clamp((p.lastY - editOffY) / mh, 0f, 1f);
            invalidate();
        }
    }

    private static float dist(float ax, float ay, float bx, float by) {
        float dx = ax - bx, dy = ay - by;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    // ----------------------------------------------------------- pads

    private void checkPads() {
        boolean pad = false;
        try {
            for (int id : InputDevice.getDeviceIds()) {
                InputDevice d = InputDevice.getDevice(id);
                // Virtual devices do not count as a connected pad.
                if (d == null || d.isVirtual()) continue;
                int s = d.getSources();
                if ((s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                        || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                    pad = true;
                    break;
                }
            }
        } catch (Throwable ignored) {}
        // Acts only on a change, so repeated device-changed callbacks do not release anything.
        if (pad != padConnected) {
            // A newly connected pad re-enables auto-hide.
            if (pad) autoHideSuppressed = false;
            padConnected = pad;
            // Controls just got hidden: release everything and clear latches.
            if (hidden()) {
                releaseAll();
                clearLatches();
            }
            invalidate();
        }
    }

    @Override
    public void onInputDeviceAdded(int deviceId) { checkPads(); }
    @Override
    public void onInputDeviceRemoved(int deviceId) { checkPads(); }
    @Override
    public void onInputDeviceChanged(int deviceId) { checkPads(); }

    // ----------------------------------------------------------- resize / exclusion

    private int safeL, safeT, safeR, safeB;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        readSafeArea();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int w = r - l, h = b - t;
            ArrayList<Rect> ex = new ArrayList<Rect>();
            if (cfg.edgeGuard) {
                // Exclude the lower 200dp of both side edges from system back gestures.
                int eg = (int) (40 * dp);
                int drawer = Math.min(h, (int) (200 * dp));
                ex.add(new Rect(0, h - drawer, eg, h));
                ex.add(new Rect(w - eg, h - drawer, w, h));
            }
            try { setSystemGestureExclusionRects(ex); } catch (Throwable ignored) {}
        }
    }

    /** Safe area: a 6dp pad plus display cutout insets, plus 30% of the largest rounded-corner
     *  radius on the left/right and half of that on the top/bottom. */
    private void readSafeArea() {
        float pad = 6f * dp;
        safeL = safeT = safeR = safeB = (int) pad;
        try {
            WindowInsets ins = getRootWindowInsets();
            if (ins == null) return;
            DisplayCutout dc = ins.getDisplayCutout();
            if (dc != null) {
                safeL += dc.getSafeInsetLeft();
                safeT += dc.getSafeInsetTop();
                safeR += dc.getSafeInsetRight();
                safeB += dc.getSafeInsetBottom();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int rad = 0;
                for (int k = 0; k < 4; k++) {
                    // k maps 0 top-left, 1 top-right, 3 bottom-left, 2 bottom-right, so all four
                    // corners are read.
                    RoundedCorner rc = ins.getRoundedCorner(
                            k == 0 ? RoundedCorner.POSITION_TOP_LEFT
                                    : k == 1 ? RoundedCorner.POSITION_TOP_RIGHT
                                    : k == 3 ? RoundedCorner.POSITION_BOTTOM_LEFT
                                    : RoundedCorner.POSITION_BOTTOM_RIGHT);
                    if (rc != null) rad = Math.max(rad, rc.getRadius());
                }
                // Example: a 100 px corner radius adds 30 px left and right and 15 px top and
                // bottom.
                int cornerInset = (int) (0.3f * rad);
                safeL += cornerInset;
                safeR += cornerInset;
                safeT += cornerInset / 2;
                safeB += cornerInset / 2;
            }
        } catch (Throwable ignored) {}
    }

    // ----------------------------------------------------------- draw

    @Override
    protected void onDraw(Canvas cv) {
        if (keyboardOnly) {
            Ctl k = cfg.find("kbd");
            if (k != null) drawButton(cv, k, false);
            return;
        }
        boolean gone = hidden() && !editMode;
        for (int i = 0; i < cfg.ctls.size(); i++) {
            Ctl c = cfg.ctls.get(i);
            // The fps element ignores hidden and visible; showFps alone decides whether it is
            // drawn.
            if (c.type == Ctl.DISPLAY) { // fps
                if (showFps || editMode) drawFps(cv, c);
                continue;
            }
            if (gone && !"hide".equals(c.id)) continue;  // "hide" stays drawn so it can be tapped back
            if (!c.visible && !editMode) continue;
            if (c.type == Ctl.STICK) drawStick(cv, c);
            else drawButton(cv, c, gone);
        }
        // Drawn last so it sits above the controls.
        if (rPtr != null && !editMode) drawMenuStick(cv);
    }

    /**
     * The clamp keeps factors such as 1.25 × opacity inside one alpha byte.
     */
    private int alpha(float a) { return Math.round(Math.max(0f, Math.min(1f, a)) * 255f); }

    private void toggleEnabled(Ctl c) {
        // The fps element's checkbox switches the fps counter itself; the host is notified.
        if (c.type == Ctl.DISPLAY) {
            setShowFps(!showFps);
            try { host.onFpsToggled(showFps); } catch (Throwable ignored) {}
        } else c.visible = !c.visible;
        cfg.save();
        invalidate();
    }

    /** Edit-mode checkbox showing whether an element is enabled. */
    private void drawEditCheck(Canvas cv, float cx, float cy, float r, boolean on) {
        float half = Math.min(r * 0.7f, 18 * dp);
        rf.set(cx - half, cy - half, cx + half, cy + half);
        fill.setColor(on ? 0xE63DC46A : 0x66000000);
        cv.drawRoundRect(rf, half * 0.3f, half * 0.3f, fill);
        ring.setStrokeWidth(2 * dp);
        ring.setColor(0xFFEDE6D6);
        cv.drawRoundRect(rf, half * 0.3f, half * 0.3f, ring);
        if (on) {
            icon.setColor(0xFFFFFFFF);
            icon.setStrokeWidth(2.6f * dp);
            icon.setStyle(Paint.Style.STROKE);
            path.reset();
            path.moveTo(cx - half * 0.45f, cy);
            path.lineTo(cx - half * 0.1f, cy + half * 0.4f);
            path.lineTo(cx + half * 0.5f, cy - half * 0.4f);
            cv.drawPath(path, icon);
        }
    }

    private void drawButton(Canvas cv, Ctl c, boolean gone) {
        float op = cfg.opacity * c.alpha;
        if (gone) op = Math.min(op, 0.35f);
        if (editMode) op = Math.max(op, 0.45f);
        boolean lit = c.pressed || (c.toggle && c.latched);
        float cx = cx(c), cy = cy(c), r = rad(c);

        if (editMode) {
            // Disabled elements are drawn washed out.
            float eo = c.visible ? 0.6f : 0.25f;
            fill.setColor(withAlpha(c.color, alpha(eo * 0.5f)));
            cv.drawCircle(cx, cy, r, fill);
            ring.setStrokeWidth(1.8f * dp);
            ring.setColor(withAlpha(c.color, alpha(eo)));
            cv.drawCircle(cx, cy, r - ring.getStrokeWidth() * 0.5f, ring);
            drawEditCheck(cv, cx, cy, r, c.visible);
            return;
        }

        // Example: op 0.6 lights a pressed button at 0.71 alpha.
        fill.setColor(lit ? withAlpha(c.color, alpha(0.85f * op + 0.2f))
                : withAlpha(0xFF0B0B0D, alpha(0.55f * op)));
        cv.drawCircle(cx, cy, r, fill);
        ring.setStrokeWidth((c.toggle && c.latched ? 3.2f : 1.8f) * dp);
        ring.setColor(withAlpha(c.color, alpha(1.25f * op)));
        cv.drawCircle(cx, cy, r - ring.getStrokeWidth() * 0.5f, ring);

        float fs = Math.max(11f * dp, Math.min(22f * dp, r * 0.62f));
        main.setTextSize(fs);
        main.setColor(withAlpha(lit ? 0xFFFFFFFF : 0xFFF2EEE4, alpha(Math.min(1f, 0.1f + op * 1.5f))));
        String lbl = c.label == null ? "" : c.label;
        if (lbl.startsWith("@")) {
            drawIcon(cv, lbl, cx, cy, r, withAlpha(lit ? 0xFFFFFFFF : 0xFFF2EEE4, alpha(Math.min(1f, op * 1.5f + 0.1f))));
            if (c.toggle && c.latched) {  // same latch dot as the text branch
                fill.setColor(withAlpha(0xFFFFFFFF, alpha(Math.min(1f, op * 1.5f + 0.1f))));
                cv.drawCircle(cx, cy - r * 0.72f, 2.6f * dp, fill);
            }
            return;
        }
        float tw = main.measureText(lbl);
        // Example: text 90 px wide on r = 40 shrinks to 60 px, two thirds of the size.
        if (tw > r * 1.5f) main.setTextSize(fs * r * 1.5f / tw);
        // An empty label is measured as "A" so the bounds stay valid.
        main.getTextBounds(lbl.length() == 0 ? "A" : lbl, 0, Math.max(1, lbl.length()), tb);
        float ty = cy + tb.height() * 0.5f;
        if (lbl.length() > 0) cv.drawText(lbl, cx, ty, main);

        if (c.toggle && c.latched) {
            fill.setColor(withAlpha(0xFFFFFFFF, alpha(Math.min(1f, op * 1.5f + 0.1f))));
            cv.drawCircle(cx, cy - r * 0.72f, 2.6f * dp, fill);
        }
    }

    /** Vector glyphs for labels starting with '@': arrows, gear, keyboard and eye. */
    private void drawIcon(Canvas cv, String which, float cx, float cy, float r, int color) {
        float s = r * 0.42f;
        fill.setColor(color);
        icon.setColor(color);
        icon.setStrokeWidth(Math.max(1.6f * dp, r * 0.08f));
        if (which.equals("@up") || which.equals("@down") || which.equals("@left") || which.equals("@right")) {
            path.reset();
            if (which.equals("@up")) {
                path.moveTo(cx, cy - s);
                path.lineTo(cx + s, cy + s * 0.6f);
                path.lineTo(cx - s, cy + s * 0.6f);
            } else if (which.equals("@down")) {
                path.moveTo(cx, cy + s);
                path.lineTo(cx + s, cy - s * 0.6f);
                path.lineTo(cx - s, cy - s * 0.6f);
            } else if (which.equals("@left")) {
                path.moveTo(cx - s, cy);
                path.lineTo(cx + s * 0.6f, cy - s);
                path.lineTo(cx + s * 0.6f, cy + s);
            } else {
                path.moveTo(cx + s, cy);
                path.lineTo(cx - s * 0.6f, cy - s);
                path.lineTo(cx - s * 0.6f, cy + s);
            }
            path.close();
            cv.drawPath(path, fill);
        } else if (which.equals("@gear")) {
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI * 2 / 8;
                float ax = (float) Math.cos(a), ay = (float) Math.sin(a);
                cv.drawLine(cx + ax * s * 0.62f, cy + ay * s * 0.62f,
                        cx + ax * (s * 1.05f + s * 0.22f), cy + ay * (s * 1.05f + s * 0.22f), icon);
            }
            cv.drawCircle(cx, cy, s * 0.62f + icon.getStrokeWidth() * 0.5f, icon);
            cv.drawCircle(cx, cy, s * 0.22f, fill); // hub
        } else if (which.equals("@kbd")) {
            rf.set(cx - s * 1.2f, cy - s * 0.75f, cx + s * 1.2f, cy + s * 0.75f);
            cv.drawRoundRect(rf, s * 0.2f, s * 0.2f, icon);
            float kr = s * 0.32f;
            for (int row = 0; row < 2; row++) for (int col = 0; col < 4; col++) {
                float kx = cx - s * 0.78f + col * s * 0.52f;
                float ky = cy - s * 0.35f + row * s * 0.42f;
                cv.drawRect(kx - kr * 0.35f, ky - kr * 0.3f, kx + kr * 0.35f, ky + kr * 0.3f, fill);
            }
            cv.drawRect(cx - s * 0.55f, cy + s * 0.42f, cx + s * 0.55f, cy + s * 0.55f, fill);
        } else if (which.equals("@eye")) {
            rf.set(cx - s * 1.15f, cy - s * 0.7f, cx + s * 1.15f, cy + s * 0.7f);
            path.reset();
            path.moveTo(cx - s * 1.15f, cy);
            path.quadTo(cx, cy - s * 1.3f, cx + s * 1.15f, cy);
            path.quadTo(cx, cy + s * 1.3f, cx - s * 1.15f, cy);
            path.close();
            cv.drawPath(path, icon);
            cv.drawCircle(cx, cy, s * 0.38f, fill);
            // The eye is struck through while the controls are hidden.
            if (hidden()) cv.drawLine(cx - s, cy + s * 0.8f, cx + s, cy - s * 0.8f, icon);
        }
    }

    /** Fps pill, kept inside the safe area. */
    private void drawFps(Canvas cv, Ctl c) {
        String lbl = (fpsShown >= 0 ? Integer.toString(fpsShown) : "--") + " FPS";
        float r = rad(c);
        main.setTextSize(Math.max(9f * dp, r * 0.62f));
        float fs = main.getTextSize();
        float w = main.measureText(lbl) + 0.9f * fs; // ~0.45em horizontal padding each side
        float h = fs * 1.45f;
        // The pill centre is clamped so the whole pill stays inside the safe area.
        float fx = Math.max(safeL + w / 2, Math.min(getWidth() - safeR - w / 2f, cx(c)));
        float fy = Math.max(safeT + h / 2, Math.min(getHeight() - safeB - h / 2f, cy(c)));
        float op = c.alpha;
        if (editMode) op = Math.max(op, 0.6f);
        rf.set(fx - w / 2, fy - h / 2, fx + w / 2, fy + h / 2);
        fill.setColor(withAlpha(0xFF0B0B0D, alpha((editMode ? 0.5f : op) * 0.55f)));
        cv.drawRoundRect(rf, h / 2, h / 2, fill); // pill
        if (editMode) {
            drawEditCheck(cv, fx, fy, h * 0.5f, showFps);
            return;
        }
        main.setColor(withAlpha(0xFFF2EEE4, alpha(op)));
        main.getTextBounds("0", 0, 1, tb); // digit height for vertical centering
        cv.drawText(lbl, fx, fy + tb.height() * 0.5f, main);
    }

    /** Floating menu right stick, drawn only while a finger holds it. */
    private void drawMenuStick(Canvas cv) {
        float r = menuStickRadius();
        float op = Math.max(0.35f, cfg.opacity);
        float dx = rKnobX - rBaseX, dy = rKnobY - rBaseY;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        float kx = rKnobX, ky = rKnobY;
        if (d > r) {
            kx = rBaseX + dx / d * r;
            ky = rBaseY + dy / d * r;
        }
        fill.setColor(withAlpha(0xFF0B0B0D, alpha(0.45f * op)));
        cv.drawCircle(rBaseX, rBaseY, r, fill);
        ring.setStrokeWidth(2 * dp);
        ring.setColor(withAlpha(0xFF5FA8E0, alpha(1.1f * op))); // distinct blue: reads as its own stick
        cv.drawCircle(rBaseX, rBaseY, r - dp, ring);
        fill.setColor(withAlpha(0xFF5FA8E0, alpha(1.1f * op)));
        cv.drawCircle(kx, ky, r * 0.42f, fill);
        rDrawnX = rKnobX; // redraw gate baseline
        rDrawnY = rKnobY;
    }

    private void drawStick(Canvas cv, Ctl c) {
        float op = cfg.opacity * c.alpha;
        if (editMode) op = Math.max(op, 0.45f);
        float r = rad(c);
        boolean held = stickPtr != null && !editMode;
        float bx = held ? baseX : cx(c);
        float by = held ? baseY : cy(c);
        float nx = held ? knobX : bx;
        float ny = held ? knobY : by;
        // clamp knob inside base
        if (held) {
            float dx = nx - bx, dy = ny - by;
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            // Only the drawn knob is clamped; under autoSprint the finger can be past the ring.
            if (d > r) { nx = bx + dx / d * r; ny = by + dy / d * r; }
        }
        // Idle sticks are dimmed, a floating one more than a fixed one.
        float ghost = held ? 1f : cfg.floatingStick ? 0.6f : 0.85f;
        if (editMode) {
            float eo = c.visible ? 0.6f : 0.25f;
            fill.setColor(withAlpha(0xFF0B0B0D, alpha(eo * 0.5f)));
            cv.drawCircle(bx, by, r, fill);
            ring.setStrokeWidth(2 * dp);
            ring.setColor(withAlpha(c.color, alpha(eo)));
            cv.drawCircle(bx, by, r - dp, ring);
            drawEditCheck(cv, bx, by, r, c.visible);
            return;
        }
        fill.setColor(withAlpha(0xFF0B0B0D, alpha(0.45f * op * ghost)));
        cv.drawCircle(bx, by, r, fill);
        ring.setStrokeWidth(2 * dp);
        ring.setColor(withAlpha(c.color, alpha(op * 1.1f * ghost)));
        cv.drawCircle(bx, by, r - dp, ring);
        float kr = r * 0.42f;
        // The knob turns yellow while the stick holds sprint.
        fill.setColor(withAlpha(sprintByStick ? 0xFFE6C440 : c.color, alpha(Math.min(1f, op * (held ? 1.1f : 0.8f) * ghost))));
        cv.drawCircle(nx, ny, kr, fill);
        lastDrawnKnobX = nx; lastDrawnKnobY = ny; // redraw gate baseline
    }

    /**
     * a must be 0–255, which alpha() ensures; the colour's own alpha is replaced.
     */
    private static int withAlpha(int argb, int a) { return (argb & 0x00FFFFFF) | (a << 24); }

    /** A tracked pointer and the role it plays. */
    private static final class Ptr {
        int id;
        float downX, downY, lastX, lastY;
        long lastT;
        int role;
        Ctl ctl;
        boolean looking;
    }

    private final Path path = new Path();
    private final RectF rf = new RectF();
}
