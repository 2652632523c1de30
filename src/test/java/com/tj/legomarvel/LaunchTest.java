/*
 * Tests the launch path end to end under Robolectric: the arguments and environment handed to SDL,
 * and the views laid over it. It also covers the exit report written to the game dir, what pause
 * and resume do to touches, saving, the look thread, and the keyboard-only mode. Assertions read
 * SDL lines from Robolectric's log and the game log through GameHarness.
 */
package com.tj.legomarvel;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.view.MotionEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends GameHarness {

    /**
     * Joins the messages logged under the SDL tag, one per line; ShadowLog keeps them until
     * cleared.
     */
    static String sdl() {
        StringBuilder b = new StringBuilder();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("SDL")) b.append(i.msg).append('\n');
        return b.toString();
    }

    @Test public void launchHandsTheGameItsArgumentsAndBuildsTheControls() {
        String save = new File(GAME, "save").getPath();
        launch("save", save);
        // The game dir and the save extra arrive as the game's arguments, in that order.
        assertTrue(sdl(), sdl().contains("arguments [" + GAME.getPath() + ", " + save + "]"));
        assertTrue(sdl(), sdl().contains("setenv DXVK_CONFIG_FILE=" + new File(GAME, "port/dxvk.conf").getAbsolutePath()));
        assertTrue(log(), log().startsWith("init: "));
        List<?> v = views();
        // Exactly two views sit on the SDL layout: the overlay below and the settings panel on
        // top.
        assertEquals(2, v.size());
        assertTrue(v.get(0) == overlay && v.get(1) == panel);
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // Cleared so the checks below see only the second launch's SDL lines.
        ShadowLog.clear();
        // A null game extra replaces the harness's game dir; the launch then passes no arguments
        // and sets no environment.
        launch("game", null);
        assertTrue(sdl(), sdl().contains("arguments []"));
        assertFalse(sdl(), sdl().contains("setenv"));
    }

    @Test public void lastExitsAreWrittenToTheGameDirOnly() throws Exception {
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        ShadowActivityManager sam = shadowOf(am);
        // pss 524288 and rss 1048576 are in kB and are asserted below as 512MB and 1024MB (524288
        // / 1024 = 512).
        sam.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setStatus(11).setPss(524288).setRss(1048576).setDescription("boom").build());
        // Reason 7 has no name in the report, so it is written as a bare code.
        sam.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setReason(7).build());
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 4096L << 20 bytes is 4096 MB, which is how the report prints it.
        mi.totalMem = 4096L << 20;
        mi.availMem = 1024L << 20;
        mi.threshold = 256L << 20;
        sam.setMemoryInfo(mi);
        File exits = new File(GAME, "port/last_exit.txt");
        exits.delete();
        launch("game", null);
        // Without a game dir, no exit report is written.
        assertFalse(exits.exists());

        launch();
        String t = Files.readString(exits.toPath());
        assertTrue(t, t.contains("reason CRASH_NATIVE status 11 importance"));
        assertTrue(t, t.contains("pss 512MB rss 1024MB desc boom"));
        assertTrue(t, t.contains("reason code 7 "));
        assertTrue(t, t.contains("device RAM 4096MB, available now 1024MB, low-memory threshold 256MB, "));
    }

    @Test public void pauseSavesAndReleasesAndResumeTakesTouchesAgain() throws Exception {
        launch();
        touch(MotionEvent.ACTION_DOWN, x("a"), y("a"));
        assertEquals(0x1000, padValue("buttons"));
        news();
        ctl.pause();
        String n = news();
        // Pausing saves the pipeline cache first, then writes the touch summary, and ends by
        // logging an all-released pad.
        assertTrue(n, n.startsWith("pipeline cache saved\ntouch: 1 presses (taps held 60 ms)"));
        assertTrue(n, n.endsWith("pad: buttons=0x0000 lx=0 ly=0 rx=0 ry=0 lt=0 rt=0\n"));
        assertTrue(prefs("touch").contains("layout"));
        touch(MotionEvent.ACTION_DOWN, x("a"), y("a"));
        // While paused, touches no longer reach the pad.
        assertFalse(news().contains("0x1000"));

        ctl.resume();
        touch(MotionEvent.ACTION_DOWN, x("a"), y("a"));
        assertEquals(0x1000, padValue("buttons"));

        // A quick pause and resume before the look thread first runs leaves one look thread.
        ctl.pause();
        // Holding the monitor of the look object's lock field blocks any code synchronized on it
        // until all three calls have run. await then polls for up to 3 s until exactly one SkyLook
        // thread exists.
        synchronized (field(field(act, "look"), "lock")) { ctl.resume(); ctl.pause(); ctl.resume(); }
        await("one look thread", () -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("SkyLook")).count() == 1);
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones, and throws NoSuchFieldException if the name is absent.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test public void keyboardOnlyDrawsAndAnswersOnlyTheKeyboardButton() {
        launch("ui_touch", 0);
        // With ui_touch 0, the overlay returns false for a touch on A, so the event is not
        // consumed and no pad line is logged.
        assertFalse(touch(MotionEvent.ACTION_DOWN, x("a"), y("a")));
        touch(MotionEvent.ACTION_UP, x("a"), y("a"));
        assertFalse(news().contains("pad:"));
        assertEquals("", drawn());
        // The keyboard button still answers: its single down gives both an SDL touch down (action
        // 0) and a lift (action 1) at 0.5,0.07.
        assertTrue(touch(MotionEvent.ACTION_DOWN, x("kbd"), y("kbd")));
        assertTrue(sdl(), sdl().contains("touch device 4242 finger 77 action 0 at 0.5,0.07 pressure 1.0\n"
                + "touch device 4242 finger 77 action 1 at 0.5,0.07 pressure 0.0\n"));
    }
}
