/*
 * Tests the floating move stick. Dragging from its spot sets lx and ly, with up on screen giving a
 * positive ly, and lifting the finger centres both. Deflection uses a 0.1 dead zone and a 0.2
 * floor, a touch near the screen edges shifts the base inward, and pushing past 1.2 radii adds the
 * sprint button. A jump pressed while sprinting runs a timed sequence, checked frame by frame with
 * idle() and across a pause and resume.
 */
package com.tj.legomarvel;

import android.view.MotionEvent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The move stick: 150 dp across, so a 75 px radius at density 1; floating by default. */
public class StickTest extends GameHarness {
    @Test public void aDragSendsTheLeftStickItsWayAndLiftingCentresIt() {
        launch();
        float sx = x("stick"), sy = y("stick");
        touch(MotionEvent.ACTION_DOWN, sx, sy);
        touch(MotionEvent.ACTION_MOVE, sx + 40, sy - 40);   // right and up on screen
        int lx = padValue("lx"), ly = padValue("ly");
        // 40 px right and 40 px up give equal positive lx and ly, so the pad's y runs opposite to
        // screen y.
        assertTrue(pad(), lx > 10000 && lx == ly);
        touch(MotionEvent.ACTION_UP, sx + 40, sy - 40);
        assertEquals(0, padValue("lx"));
        assertEquals(0, padValue("ly"));
    }

    @Test public void deadzoneAntiDeadzoneAndTheFloatingBaseOffTheEdges() {
        launch();
        float sx = x("stick"), sy = y("stick");
        touch(MotionEvent.ACTION_DOWN, sx, sy);
        touch(MotionEvent.ACTION_MOVE, sx + 7, sy);          // 0.09 of the radius: dead
        assertEquals(0, padValue("lx"));
        touch(MotionEvent.ACTION_MOVE, sx + 15, sy);         // 0.2: 0.2 + 0.8 * (0.1 / 0.9)
        assertEquals(Math.round(32767 * (0.2f + 0.8f * 0.1f / 0.9f)), padValue("lx"), 40);
        touch(MotionEvent.ACTION_UP, sx + 15, sy);

        // A touch near the corner cannot centre the base there. With the base moved inward, the
        // finger sits left of and below it, so both axes read negative.
        touch(MotionEvent.ACTION_DOWN, 5, 395);              // base kept 45 px from the edges
        assertTrue(pad(), padValue("lx") < 0 && padValue("ly") < 0);
    }

    @Test public void autoSprintPastTheRingAndSprintJump() {
        launch();
        float sx = x("stick"), sy = y("stick");
        touch(MotionEvent.ACTION_DOWN, sx, sy);
        touch(MotionEvent.ACTION_MOVE, sx + 95, sy);         // past 1.2 radii
        // 95 px is about 1.27 radii, so sprint (0x100) is held. 85 px is about 1.13 radii and
        // drops it.
        assertEquals(0x100, padValue("buttons"));
        touch(MotionEvent.ACTION_MOVE, sx + 85, sy);
        assertEquals(0, padValue("buttons"));

        touch(MotionEvent.ACTION_MOVE, sx + 95, sy);
        touch(DOWN2, sx + 95, sy, x("y"), y("y"));           // jump while sprinting
        assertEquals(0, padValue("buttons"));                // sprint cleared, pulse off
        // The next frame pulses Y (0x8000), the pulse is off 30 ms later, and after a further
        // second Y is held with sprint back.
        idle(0);
        assertEquals(0x8000, padValue("buttons"));
        idle(30);
        assertEquals(0, padValue("buttons"));
        idle(1000);
        assertEquals(0x8100, padValue("buttons"));           // sequence over: Y held, sprint back

        touch(UP2, sx + 95, sy, x("y"), y("y"));
        touch(DOWN2, sx + 95, sy, x("y"), y("y"));           // again, then the app goes away
        idle(0);
        // Pausing the activity mid-sequence must end it: after resume, no logged button state
        // begins with 0x8, as 0x8000 and 0x8100 do.
        ctl.pause();
        news();
        ctl.resume();
        idle(1000);
        assertFalse(news().contains("buttons=0x8"));
    }
}
