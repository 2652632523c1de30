package com.tj.legomarvel;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends GameHarness {

    static String sdl() {
        StringBuilder b = new StringBuilder();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("SDL")) b.append(i.msg).append('\n');
        return b.toString();
    }

    @Test public void launchHandsTheGameItsArgumentsAndBuildsTheControls() {
        String save = new File(GAME, "save").getPath();
        launch("save", save);
        assertTrue(sdl(), sdl().contains("arguments [" + GAME.getPath() + ", " + save + "]"));
        assertTrue(sdl(), sdl().contains("setenv DXVK_CONFIG_FILE=" + new File(GAME, "port/dxvk.conf").getAbsolutePath()));
        assertTrue(log(), log().startsWith("init: "));
        List<?> v = views();
        assertEquals(2, v.size());
        assertTrue(v.get(0) == overlay && v.get(1) == panel);
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        ShadowLog.clear();
        launch("game", null);
        assertTrue(sdl(), sdl().contains("arguments []"));
        assertFalse(sdl(), sdl().contains("setenv"));
    }
}
