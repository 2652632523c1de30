/*
 * Runs the activity once as a manual probe, with the game extras read from system properties. It
 * prints to standard output what came up: the extras, any toast, the SDL layout's size and each
 * child's visibility, and, after teardown, the game log. Nothing is asserted, so the run fails
 * only if something throws.
 */
package com.tj.legomarvel;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the activity in Robolectric with the extras given as system properties
 * (mvn -q test -Dtest=Launcher -Dgame=DIR ...) and prints what came up. Surefire's default
 * includes do not match it, so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test public void start() throws Exception {
        // Sends Robolectric's log lines, the SDL ones included, to standard output as they are
        // written.
        ShadowLog.stream = System.out;
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LegoMarvelActivity.class);
        for (String k : new String[] { "game", "save", "driver_dir", "driver_lib" })
            if (System.getProperty(k) != null) i.putExtra(k, System.getProperty(k));
        // These two are int extras; a property that is not a number makes parseInt throw and ends
        // the run.
        for (String k : new String[] { "ui_touch", "ui_fps" })
            if (System.getProperty(k) != null) i.putExtra(k, Integer.parseInt(System.getProperty(k)));
        System.out.println("== launching with " + i.getExtras());
        ActivityController<LegoMarvelActivity> c =
                Robolectric.buildActivity(LegoMarvelActivity.class, i).setup();
        System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        ViewGroup content = c.get().findViewById(android.R.id.content);
        // A content view with no child is reported as a library load failure.
        View layout = content.getChildCount() > 0 ? content.getChildAt(0) : null;
        System.out.println("== layout: " + (layout == null ? "none (libraries failed to load)"
                : layout.getClass().getSimpleName() + " " + layout.getWidth() + "x" + layout.getHeight()));
        if (layout instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) layout;
            for (int k = 0; k < g.getChildCount(); k++) {
                View v = g.getChildAt(k);
                System.out.println("==   " + v.getClass().getSimpleName() + " "
                        + (v.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            }
        }
        // Teardown comes before the log is read, so lines written on pause, such as the touch
        // summary, are included.
        c.pause().stop().destroy();
        String game = System.getProperty("game");
        // The same path under the game dir that GameHarness reads.
        File log = game == null ? null : new File(game, "port/plus_log.txt");
        if (log == null) System.out.println("== no game dir: the game logged to stderr");
        else System.out.println("== game log " + log.getAbsolutePath() + ":\n"
                + (log.exists() ? Files.readString(log.toPath()) : "(none)"));
    }
}
