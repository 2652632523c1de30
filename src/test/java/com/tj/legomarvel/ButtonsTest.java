/*
 * Tests the overlay's buttons by launching the activity, sending touch events at control centres
 * and reading the pad state that the game log last recorded. The assertions expect bit 0x1000 for
 * a, 0x2000 for b and 0x100 for lb, and 255 for a held trigger.
 */
package com.tj.legomarvel;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ButtonsTest extends GameHarness {

    /** The pad's buttons while a finger holds that control. */
    int holding(String id) {
        // The pad is read between the down and the up, so it shows the state while the control is
        // held.
        touch(MotionEvent.ACTION_DOWN, x(id), y(id));
        int b = padValue("buttons");
        touch(MotionEvent.ACTION_UP, x(id), y(id));
        return b;
    }

    @Test public void aTapHoldsItsBitForTheMinimumHoldAndTriggersGoFull() {
        launch();
        tap("a");
        assertEquals(0x1000, padValue("buttons"));
        // A tap is stretched: the bit is still set 50 ms after the tap and gone by 70 ms.
        idle(50);
        assertEquals(0x1000, padValue("buttons"));
        idle(20);
        assertEquals(0, padValue("buttons"));

        // A trigger reports the full 255 on a press, not a partial value.
        touch(MotionEvent.ACTION_DOWN, x("lt"), y("lt"));
        assertEquals(255, padValue("lt"));
        touch(MotionEvent.ACTION_DOWN, x("rt"), y("rt"));
        assertEquals(255, padValue("rt"));
    }

    @Test public void gearOpensSettingsEyeHidesControlsKeyboardTapsSdl() {
        launch();
        tap("gear");
        assertTrue(panel.isOpen());
        panel.close();

        tap("hide");
        // While hidden, the overlay presses nothing; the second eye tap brings presses back.
        assertEquals(0, holding("a"));
        tap("hide");
        assertEquals(0x1000, holding("a"));

        tap("kbd");
        // The keyboard button's tap shows in the SDL log as touch action 1 for device 4242, finger
        // 77.
        assertTrue(LaunchTest.sdl().contains("touch device 4242 finger 77 action 1"));
    }

    @Test public void slidingMovesThePressToTheNextPlainButton() {
        launch();
        touch(MotionEvent.ACTION_DOWN, x("a"), y("a"));
        touch(MotionEvent.ACTION_MOVE, x("b"), y("b"));
        assertEquals(0x3000, padValue("buttons"));   // A keeps its minimum hold
        idle(100);
        // After 100 ms, A's hold has run out and only B's bit, 0x2000, is left; the 0x3000 above
        // is both bits together.
        assertEquals(0x2000, padValue("buttons"));
    }

    @Test public void toggleLatchesUntilTappedAgainOrHidden() {
        launch();
        // The toggle flag is set on the live config rather than through the panel, so nothing is
        // saved.
        overlay.cfg.find("lb").toggle = true;
        tap("lb");
        // 500 ms is far past the tap hold, so a bit still set here comes from the latch.
        idle(500);
        assertEquals(0x100, padValue("buttons"));
        tap("lb");
        assertEquals(0, padValue("buttons"));

        tap("lb");
        // Hiding and then showing the controls again releases a latched button.
        tap("hide");
        tap("hide");
        assertEquals(0, padValue("buttons"));
    }

    @Test public void palmsAreIgnored() {
        launch();
        tool = MotionEvent.TOOL_TYPE_PALM;
        tap("a");
        tool = MotionEvent.TOOL_TYPE_FINGER;
        major = 120f;                               // over palmDp 100 at density 1
        tap("a");
        // Neither tap reaches the pad; pausing then writes the touch summary, which counts both as
        // palms.
        assertFalse(news().contains("0x1000"));
        ctl.pause();
        assertTrue(log().contains("touch: 0 presses (taps held 60 ms), 0 near-misses, 2 palms ignored"));
    }

    @Test public void aCancelledGestureDisarmsAnActionButton() {
        launch();
        touch(MotionEvent.ACTION_DOWN, x("gear"), y("gear"));
        // A cancel after the down must not fire the gear's action.
        touch(MotionEvent.ACTION_CANCEL, x("gear"), y("gear"));
        assertFalse(panel.isOpen());
        touch(MotionEvent.ACTION_DOWN, x("gear"), y("gear"));
        flags = MotionEvent.FLAG_CANCELED;          // on the lift
        touch(MotionEvent.ACTION_UP, x("gear"), y("gear"));
        assertFalse(panel.isOpen());
    }

    @Test public void aConnectedPadHidesTheControlsUntilTheEyeIsPressed() {
        InputManager im = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        // Robolectric's InputManager shadow gets a gamepad before launch, so the overlay starts
        // hidden.
        shadowOf(im).addInputDevice(new InputDevice.Builder().setId(7).setName("pad")
                .setSources(InputDevice.SOURCE_GAMEPAD).build());
        launch();
        assertEquals(0, holding("a"));
        tap("hide");
        assertEquals(0x1000, holding("a"));
    }
}
