package com.tj.legomarvel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launches the activity as the program does and drives it: touches on the overlay, the main
 * looper's clock, and the game log that the native stand-in writes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHarness {
    /** One game dir for the run: only the first native init of a process opens a log. */
    static final File GAME = gameDir();
    static final File LOG = new File(GAME, "port/plus_log.txt");
    /** A second finger (pointer index 1) going down and lifting. */
    static final int DOWN2 = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    static final int UP2 = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    private final List<ActivityController<LegoMarvelActivity>> launched = new ArrayList<>();
    ActivityController<LegoMarvelActivity> ctl;
    LegoMarvelActivity act;
    TouchOverlay overlay;
    SettingsPanel panel;
    int mark;           // log length when the test last looked
    int tool = MotionEvent.TOOL_TYPE_FINGER, flags;
    float major = 10f;

    private static File gameDir() {
        try {
            File d = Files.createTempDirectory("game").toFile();
            new File(d, "port").mkdirs();
            Files.writeString(new File(d, "port/dxvk.conf").toPath(), "dxvk.hud = 0\n");
            return d;
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Starts the activity with the game dir and the extras given as name, value pairs. */
    LegoMarvelActivity launch(Object... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LegoMarvelActivity.class);
        i.putExtra("game", GAME.getPath());
        for (int k = 0; k < extras.length; k += 2) {
            if (extras[k + 1] instanceof Integer) i.putExtra((String) extras[k], (Integer) extras[k + 1]);
            else i.putExtra((String) extras[k], (String) extras[k + 1]);
        }
        mark = log().length();
        ctl = Robolectric.buildActivity(LegoMarvelActivity.class, i).setup();
        launched.add(ctl);
        act = ctl.get();
        overlay = null;
        panel = null;
        for (View v : views()) {
            if (v instanceof TouchOverlay) overlay = (TouchOverlay) v;
            if (v instanceof SettingsPanel) panel = (SettingsPanel) v;
        }
        return act;
    }

    /** The views on the SDL layout, bottom first. */
    List<View> views() {
        ViewGroup content = act.findViewById(android.R.id.content);
        List<View> out = new ArrayList<>();
        if (content.getChildCount() == 0) return out;
        ViewGroup layout = (ViewGroup) content.getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) out.add(layout.getChildAt(i));
        return out;
    }

    /** Pauses, stops and destroys the current activity. */
    void end() {
        ctl.pause().stop().destroy();
        launched.remove(ctl);
    }

    @After public void endAll() {
        for (ActivityController<LegoMarvelActivity> c : launched) {
            if (c.get().isResumed()) c.pause();
            c.stop().destroy();
        }
        Native.setPaused(false);
    }

    static String log() {
        try { return LOG.exists() ? Files.readString(LOG.toPath()) : ""; }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    /** What the game log got since the last call (or the launch). */
    String news() {
        String l = log();
        String s = l.substring(Math.min(mark, l.length()));
        mark = l.length();
        return s;
    }

    /** The last pad state in the game log, e.g. "buttons=0x1000 lx=0 ly=0 rx=0 ry=0 lt=0 rt=0". */
    static String pad() {
        String l = log();
        int i = l.lastIndexOf("pad: ");
        return i < 0 ? "" : l.substring(i + 5, l.indexOf('\n', i));
    }

    static int padValue(String name) {
        String p = " " + pad() + " ";
        int i = p.indexOf(" " + name + "=") + name.length() + 2;
        return Integer.decode(p.substring(i, p.indexOf(' ', i)));
    }

    /** Waits on real time (the look thread's) for a condition, at most 3 s. */
    static void await(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue(what, cond.getAsBoolean());
    }

    /** Advances the main looper's clock. */
    static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    float x(String id) { return overlay.cfg.find(id).x * overlay.getWidth(); }
    float y(String id) { return overlay.cfg.find(id).y * overlay.getHeight(); }

    /** One touch event on the overlay; pts holds x, y for pointer ids 0, 1, … */
    boolean touch(int action, float... pts) {
        return overlay.dispatchTouchEvent(event(action, pts));
    }

    MotionEvent event(int action, float... pts) {
        int n = pts.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = tool;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = pts[2 * i];
            pc[i].y = pts[2 * i + 1];
            pc[i].pressure = 1f;
            pc[i].touchMajor = major;
        }
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, flags);
    }

    /** A tap on a control: down and up at its centre. */
    void tap(String id) {
        touch(MotionEvent.ACTION_DOWN, x(id), y(id));
        touch(MotionEvent.ACTION_UP, x(id), y(id));
    }

    /** A press and release of a key through the activity. */
    void key(int code) {
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The texts that the overlay draws now, one a line. */
    String drawn() {
        Canvas c = new Canvas(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888));
        overlay.draw(c);
        ShadowCanvas sc = shadowOf(c);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < sc.getTextHistoryCount(); i++) b.append(sc.getDrawnTextEvent(i).text).append('\n');
        return b.toString();
    }

    /** The paint style of each circle and path that the overlay draws now, in order. */
    String shapes() {
        StringBuilder b = new StringBuilder();
        overlay.draw(new Canvas(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)) {
            @Override public void drawCircle(float cx, float cy, float r, Paint p) { b.append(p.getStyle()).append(' '); }
            @Override public void drawPath(Path path, Paint p) { b.append(p.getStyle()).append(' '); }
        });
        return b.toString();
    }

    /** The first widget of the settings panel of that type whose text or description holds s. */
    <T extends View> T widget(Class<T> type, String s) {
        ArrayList<View> found = new ArrayList<>();
        panel.findViewsWithText(found, s, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View v : found) if (type.isInstance(v)) return type.cast(v);
        throw new AssertionError("no " + type.getSimpleName() + " " + s);
    }
}
