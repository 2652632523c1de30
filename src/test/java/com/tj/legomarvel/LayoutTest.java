/*
 * Checks the touch overlay's layout editing and its settings panel through GameHarness. Each test
 * launches the game and drives it with taps, drags, keys and panel widgets. It then reads control
 * fields from overlay.cfg, pad values, logged output and the saved preferences. Edit mode must
 * pause the game and save on leaving, the FPS counter must agree with counted presents, and a
 * stored layout must come back clamped after a relaunch.
 */
package com.tj.legomarvel;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LayoutTest extends GameHarness {

    /**
     * Finds a control of the live overlay config by its id, for the assertions below.
     */
    Ctl ctl(String id) { return overlay.cfg.find(id); }

    @Test public void editModePausesTheGameMovesAndSwitchesOffAndBackSaves() throws Exception {
        launch();
        tap("gear");
        widget(Button.class, "Edit layout").performClick();
        assertFalse(panel.isOpen());
        assertTrue(news().contains("paused: 1\n"));
        tap("b");
        assertFalse(ctl("b").visible);
        // Drags a by (-100, -50) px. From its factory x of 0.875 (see the reset test) this lands
        // at 0.75, which is 0.125 of the width per 100 px.
        float ax = x("a"), ay = y("a");
        touch(MotionEvent.ACTION_DOWN, ax, ay);
        touch(MotionEvent.ACTION_MOVE, ax - 100, ay - 50);
        touch(MotionEvent.ACTION_UP, ax - 100, ay - 50);
        assertEquals(0.75f, ctl("a").x, 1e-4f);
        assertEquals(0.675f, ctl("a").y, 1e-4f);
        assertTrue(ctl("a").visible);

        key(KeyEvent.KEYCODE_BACK);
        assertFalse(overlay.isEditMode());
        assertTrue(news().contains("paused: 0\n"));
        // The saved layout is a JSON array in the touch preferences. Index 1 holds a, and index 2
        // holds b, whose v flag records the hide done by the tap in edit mode.
        JSONArray saved = new JSONArray(prefs("touch").getString("layout", ""));
        assertEquals(0.75, saved.getJSONObject(1).getDouble("x"), 1e-4);
        assertFalse(saved.getJSONObject(2).getBoolean("v"));
    }

    @Test public void fpsCounterShowsTheFrameRateAndItsEditSwitchWritesTheLauncherPreference()
            throws Exception {
        launch("ui_fps", 1);
        // Present counts are masked to their low 32 bits as unsigned values. Presents during the
        // 500 ms sleep (b to c) bound the shown rate from below, and the longer a-to-d span bounds
        // it from above, both doubled to per-second figures: 30 presents during the sleep require
        // at least 60 FPS.
        long a = Native.presentCounts() & 0xffffffffL;
        idle(500);
        long b = Native.presentCounts() & 0xffffffffL;
        Thread.sleep(500);
        long c = Native.presentCounts() & 0xffffffffL;
        idle(500);
        long d = Native.presentCounts() & 0xffffffffL;
        Matcher m = Pattern.compile("(\\d+) FPS").matcher(drawn());
        assertTrue(drawn(), m.find());
        int fps = Integer.parseInt(m.group(1));
        assertTrue(fps + " in " + a + " " + b + " " + c + " " + d, fps >= 2 * (c - b) && fps <= 2 * (d - a));

        String shapes = shapes();
        // Tapping fps in edit mode switches the counter off instead of acting on it. Leaving edit
        // mode writes false under fps in the launcher preferences and stops the FPS text.
        act.onEditLayout();
        tap("fps");
        shapes();                                   // a frame drawn in edit mode
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(shapes, shapes());             // the icons are outlines again
        assertTrue(prefs("launcher").contains("fps"));
        assertFalse(prefs("launcher").getBoolean("fps", true));
        assertFalse(drawn().contains("FPS"));
    }

    @Test public void panelSettingsTakeEffectAtOnceAndCloseOrBackHideIt() {
        launch();
        tap("gear");
        idle(20);                                   // a frame: the panel is laid out
        // The touch is dispatched to the whole window at a's position, so the open panel gets the
        // first pick of it.
        assertTrue(act.getWindow().getDecorView().dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x("a"), y("a"))));
        assertEquals(0, padValue("buttons"));       // the panel takes the touch
        // Discards earlier output so that the next check sees only the look config logged by the
        // radio click.
        news();
        widget(RadioButton.class, "Right stick").performClick();
        assertTrue(news().contains("look config: direct=0"));
        // With A set to toggle, a tap latches A: half a second after the tap, buttons still read
        // 0x1000.
        widget(CheckBox.class, "A toggle").performClick();
        widget(Button.class, "Close").performClick();
        assertFalse(panel.isOpen());
        // The Right stick choice is stored as lookMode 1 in the touch preferences.
        assertEquals(1, prefs("touch").getInt("lookMode", 0));
        tap("a");
        idle(500);
        assertEquals(0x1000, padValue("buttons"));

        tap("gear");
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(panel.isOpen());
    }

    @Test public void layoutAndSettingsComeBackAndResetRestoresTheFactoryLayout() {
        launch();
        act.onEditLayout();
        float ax = x("a"), ay = y("a");
        touch(MotionEvent.ACTION_DOWN, ax, ay);
        // The fingers start 40 px apart and end 80 px apart, so a's size doubles from the factory
        // 64 to the 128 checked after relaunch.
        touch(DOWN2, ax, ay, ax + 40, ay);
        touch(MotionEvent.ACTION_MOVE, ax, ay, ax + 80, ay);   // pinch to twice the span
        touch(UP2, ax, ay, ax + 80, ay);
        touch(MotionEvent.ACTION_UP, ax, ay);
        tap("b");
        key(KeyEvent.KEYCODE_BACK);
        tap("gear");
        widget(SeekBar.class, "Opacity").setProgress(4);
        // end() followed by a new launch() checks that the layout, the hidden b and the opacity
        // survive a restart. Opacity progress 4 reads back as 0.3.
        end();

        launch();
        assertEquals(128f, ctl("a").size, 0.01f);
        assertFalse(ctl("b").visible);
        assertEquals(0.3f, overlay.cfg.opacity, 1e-4f);
        tap("gear");
        // Reset brings a back to size 64 and x 0.875 and shows b again.
        widget(Button.class, "Reset layout").performClick();
        assertEquals(64f, ctl("a").size, 0f);
        assertEquals(0.875f, ctl("a").x, 0f);
        assertTrue(ctl("b").visible);
    }

    @Test public void aSavedLayoutLoadsClampedWithUnknownIdsSkippedAndGearAndHideShown() {
        // The stored layout mixes bad entries: a has size 300, x -0.2 and alpha 2, zz is an
        // unknown id, gear and hide ask to be hidden, and 7 is not an object.
        prefs("touch").edit().putString("layout", "[{\"id\":\"a\",\"d\":300,\"x\":-0.2,\"o\":2},"
                + "{\"id\":\"zz\",\"x\":0.3},{\"id\":\"gear\",\"v\":false},{\"id\":\"hide\",\"v\":false},"
                + "{\"id\":\"b\",\"v\":false},7]").commit();
        launch();
        // Out-of-range values are clamped: size to 260, x to 0 and alpha to 1. The unknown and
        // malformed entries add nothing to the 15 controls, and gear and hide stay visible
        // whatever v says.
        assertEquals(260f, ctl("a").size, 0f);
        assertEquals(0f, ctl("a").x, 0f);
        assertEquals(1f, ctl("a").alpha, 0f);
        assertEquals(15, overlay.cfg.ctls.size());
        assertTrue(ctl("gear").visible && ctl("hide").visible);
        assertFalse(ctl("b").visible);
    }
}
