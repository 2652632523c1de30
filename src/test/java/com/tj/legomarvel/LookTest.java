/*
 * Tests how a one-finger swipe on empty screen becomes camera look. With lookMode 1 it drives the
 * right stick; with lookMode 0 it reaches the native hook, which logs a "look push" line with dx
 * and dcy. The tests also cover speed acceleration, Y inversion, gyro steering gated by the X
 * button, and a fallback to a menu stick while no frames are presented. Settings are changed on
 * overlay.cfg and applied through act.onSettingsChanged().
 */
package com.tj.legomarvel;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Swipes on empty space at (600, 200); the stand-in presents frames, so the hook is live. */
public class LookTest extends GameHarness {
    /**
     * Matches output that holds a look push whose dx begins with a non-zero digit, that is, a
     * positive horizontal push.
     */
    static final String PUSH = "(?s).*look push: t=\\d+ dx=[1-9].*";

    @Test public void aSwipeGoesToTheRightStickOrToTheNativeHook() throws Exception {
        launch();
        // In right-stick mode the swipe moves rx positive, and the stick is centred again while
        // the finger is still down, with no look push logged.
        overlay.cfg.lookMode = 1;
        act.onSettingsChanged();
        touch(MotionEvent.ACTION_DOWN, 600, 200);
        idle(16);
        touch(MotionEvent.ACTION_MOVE, 640, 200);
        await("right stick pushed right", () -> padValue("rx") > 0);
        await("right stick centred", () -> padValue("rx") == 0 && padValue("ry") == 0);
        touch(MotionEvent.ACTION_UP, 640, 200);
        assertFalse(news().contains("look push: t"));

        // Back in mode 0, the same swipe reaches the native hook instead.
        overlay.cfg.lookMode = 0;
        act.onSettingsChanged();
        touch(MotionEvent.ACTION_DOWN, 600, 200);
        idle(16);
        touch(MotionEvent.ACTION_MOVE, 640, 200);
        assertTrue(news().matches(PUSH));
    }

    @Test public void accelerationAndInvertY() {
        launch();
        touch(MotionEvent.ACTION_DOWN, 600, 200);
        idle(100);
        touch(MotionEvent.ACTION_MOVE, 620, 200);   // 20 dp in 100 ms: x (1 + 0.4 * 0.17)
        idle(5);
        touch(MotionEvent.ACTION_MOVE, 640, 200);   // 20 dp in 5 ms: capped, x 2
        // Each move is logged as one push line. The faster second move, held at the cap, gets the
        // larger dx.
        String n = news();
        assertTrue(n, n.contains("dx=128.000 dcy=") && n.contains("dx=240.000 dcy="));
        idle(5);
        // A 20 dp drop in 5 ms is capped like the move above, so dcy is 240 in size. It is
        // negative unless invertY is set, which flips it to +240.
        touch(MotionEvent.ACTION_MOVE, 640, 220);   // down on screen looks down
        assertTrue(news().contains("dx=0.000 dcy=-240.000\n"));
        overlay.cfg.invertY = true;
        idle(5);
        touch(MotionEvent.ACTION_MOVE, 640, 240);
        assertTrue(news().contains("dx=0.000 dcy=240.000\n"));
    }

    @Test public void gyroModeOneSteersOnlyWhileXIsHeld() {
        launch();
        SensorManager sm = act.getSystemService(SensorManager.class);
        ShadowSensorManager ssm = shadowOf(sm);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        ssm.addSensor(gyro);
        overlay.cfg.gyroMode = 1;
        act.onSettingsChanged();
        // The first event only sets the time base and the second arrives while X is up. So only
        // the third, after X is pressed, is expected to produce a push.
        for (int i = 0; i < 3; i++) {
            if (i == 2) touch(MotionEvent.ACTION_DOWN, x("x"), y("x"));
            news();
            ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
                    .setValues(new float[] { 1f, 1f, 0f }).setTimestamp(1_000_000_000L + i * 5_000_000L).build());
            // 1 rad/s for 5 ms is 6.35 counts; the first event only sets the time base
            assertEquals(i == 2, news().matches("(?s).*look push: t=\\d+ dx=-?6\\.350 dcy=-?6\\.350.*"));
        }
    }

    @Test public void menuStickWhileNoFramesThenLookWhenTheyComeBack() throws Exception {
        launch();
        Native.setPaused(true);
        // Once lookIdleMs reaches 300, frames count as stopped, so the swipe goes to the menu
        // stick instead of the look hook.
        await("frames stopped", () -> Native.lookIdleMs() >= 300);
        touch(MotionEvent.ACTION_DOWN, 600, 200);
        touch(MotionEvent.ACTION_MOVE, 640, 200);   // 40 of the menu stick's 60 px
        // 40 of 60 px is 0.667 of the radius. With a 0.1 dead zone and a 0.2 floor, that gives 0.2
        // + 0.8 × 0.567 / 0.9 ≈ 0.704, close to 23060 on rx.
        assertEquals(Math.round(32767 * (0.2f + 0.8f * (40f / 60 - 0.1f) / 0.9f)), padValue("rx"), 40);

        Native.setPaused(false);
        // Once frames resume, the next move releases the menu stick, leaving rx at 0. A further
        // move goes to the look hook again.
        await("frames back", () -> Native.lookIdleMs() < 300);
        touch(MotionEvent.ACTION_MOVE, 660, 200);
        assertEquals(0, padValue("rx"));
        news();
        idle(5);
        touch(MotionEvent.ACTION_MOVE, 680, 200);
        assertTrue(news().matches(PUSH));
    }
}
