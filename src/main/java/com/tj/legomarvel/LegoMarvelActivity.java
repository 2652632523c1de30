/*
 * Hosts the game through SDL and lays the touch overlay and settings panel on top of SDL's layout.
 * Before super.onCreate it writes the previous process-exit reasons to a log, exports driver and
 * cache environment variables, and adjusts the window. Once SDL has loaded its libraries and built
 * its layout, it initializes Native, points DXVK at an optional config file and builds
 * TouchConfig, LookEngine, TouchOverlay and SettingsPanel, which share that one config. Callbacks
 * from the overlay and panel are routed to the config, LookEngine, Native and the "launcher"
 * preferences. onPause and onResume suspend and restore input, while Back closes edit mode or the
 * panel before SDL sees it.
 */
package com.tj.legomarvel;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.system.Os;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.List;

import org.libsdl.app.SDLActivity;

/** SDL activity hosting the game together with the touch controls and settings panel. */
public class LegoMarvelActivity extends SDLActivity implements TouchOverlay.Host, SettingsPanel.Listener {

    // true while the game activity is alive
    static volatile boolean sRunning;
    // Driver directory recorded by the first activity created in this process.
    static volatile String sLoadedDriver;

    /**
     * SDLActivity loads these in the listed order, so SDL2 and dxvk_d3d9 are in place before main.
     */
    @Override protected String[] getLibraries() {
        return new String[] { "SDL2", "dxvk_d3d9", "main" };
    }

    /**
     * Passes the game path and, if given, a save argument; with no game, nothing is passed and any
     * save extra is dropped.
     */
    @Override protected String[] getArguments() {
        String g = getIntent().getStringExtra("game");
        String sv = getIntent().getStringExtra("save");
        if (g == null) return new String[0];
        if (sv == null) return new String[] { g };
        return new String[] { g, sv };
    }

    /**
     * These stay null when SDL reports broken libraries or has no layout, which is why the
     * lifecycle methods test overlay first.
     */
    private TouchConfig cfg;
    private TouchOverlay overlay;
    private SettingsPanel panel;
    private LookEngine look;
    private SharedPreferences launcher;

    /**
     * The order matters: the exit log and environment are set up before super.onCreate, while
     * SDL's native libraries are still unloaded, and window attributes are set before SDL builds
     * its content.
     */
    @Override protected void onCreate(Bundle b) {
        saveLastExit();
        launcher = getSharedPreferences("launcher", Context.MODE_PRIVATE);
        setDriverEnv();
        windowTweaks();
        super.onCreate(b);
        sRunning = true;
        // mBrokenLibraries and mLayout are set by SDLActivity.onCreate, so the touch stack is
        // built only after a successful start.
        if (!mBrokenLibraries && mLayout != null) {
            Native.init(getIntent().getStringExtra("game"), 2);
            setupEnv();
            // An intent extra ui_touch of 0 selects keyboard-only mode; it is absent or 1
            // otherwise.
            setupTouch(getIntent().getIntExtra("ui_touch", 1) == 0);
        }
    }

    private void windowTweaks() {
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // ALWAYS is used from Android R on and SHORT_EDGES before, letting the game draw into
            // the cutout area.
            lp.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ignored) {}
    }

    /**
     * nativeSetenv is a native method of SDLActivity, so this runs only after the libraries have
     * loaded; the variable is set only when <game>/port/dxvk.conf exists.
     */
    private void setupEnv() {
        try {
            String game = getIntent().getStringExtra("game");
            if (game != null) {
                File cfgf = new File(game, "port/dxvk.conf");
                if (cfgf.isFile()) nativeSetenv("DXVK_CONFIG_FILE", cfgf.getAbsolutePath());
            }
        } catch (Throwable ignored) {}
    }

    private void setupTouch(boolean keyboardOnly) {
        // The || skips Pad.load() entirely in keyboard-only mode, and pad then counts as loaded so
        // no warning toast appears.
        boolean pad = keyboardOnly || Pad.load();   // keyboard-only mode needs no pad bridge
        cfg = new TouchConfig(this);
        cfg.showFps = getIntent().getIntExtra("ui_fps", 0) == 1;  // default OFF
        look = new LookEngine(this, cfg);
        overlay = new TouchOverlay(this, cfg, look, this);
        overlay.setKeyboardOnly(keyboardOnly);
        // The FPS display is never shown in keyboard-only mode, even when ui_fps is 1.
        overlay.setShowFps(cfg.showFps && !keyboardOnly);
        Context sctx = new ContextThemeWrapper(this,
                android.R.style.Theme_DeviceDefault);
        panel = new SettingsPanel(sctx, cfg, this);

        // The panel is added after the overlay, so it draws above it; it gets its own copy of the
        // params instead of sharing flp.
        RelativeLayout.LayoutParams flp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mLayout.addView(overlay, flp);
        mLayout.addView(panel, new RelativeLayout.LayoutParams(flp));
        look.applyConfig();
        if (!pad) Toast.makeText(this,
                "Touch buttons unavailable (pad bridge failed to load).", Toast.LENGTH_LONG).show();
    }

    @Override protected void onResume() {
        super.onResume();
        // Mirrors onPause: input is resumed and listeners reattached only when the touch stack
        // exists.
        if (overlay != null) {
            overlay.setSuspended(false);
            overlay.attachListeners();
            look.start();
        }
    }

    @Override protected void onPause() {
        // Checkpoint the shader pipeline cache first.
        Native.pipeCacheSave();
        if (overlay != null) {
            overlay.logStats();
            overlay.setSuspended(true);
            overlay.detachListeners();
            look.stop();
            Pad.release();
            // The config is saved on every pause, so layout edits survive the process being killed
            // in the background.
            cfg.save();
        }
        super.onPause();
    }

    private void setDriverEnv() {
        String driverDir = getIntent().getStringExtra("driver_dir");
        String driverLib = getIntent().getStringExtra("driver_lib");
        // Only the first activity in the process records the driver; later launches keep the first
        // value, and "" means none was given.
        if (sLoadedDriver == null) sLoadedDriver = driverDir != null ? driverDir : "";
        try {
            Os.setenv("LB_DRIVER_DIR", driverDir != null ? driverDir : "", true);
            Os.setenv("LB_DRIVER_LIB", driverLib != null ? driverLib : "", true);
            // The hook and temp paths get a trailing slash, while the pipeline cache path does
            // not.
            Os.setenv("LB_HOOK_DIR", getApplicationInfo().nativeLibraryDir + "/", true);
            File t = new File(getCacheDir(), "driver_tmp");
            t.mkdirs();
            Os.setenv("LB_DRIVER_TMP", t.getPath() + "/", true);
            // Pipeline cache directory.
            File pc = new File(getFilesDir(), "shadercache");
            pc.mkdirs();
            Os.setenv("LB_PIPECACHE_DIR", pc.getPath(), true);
        } catch (Exception ignored) {}
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // Back is swallowed on both down and up while the panel or edit mode is open, but acts
        // only on up, so one press closes one thing.
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK && overlay != null
                && (panel.isOpen() || overlay.isEditMode())) {
            if (e.getAction() == KeyEvent.ACTION_UP) {
                // Edit mode takes priority over the panel, and leaving it saves the edited layout.
                if (overlay.isEditMode()) { overlay.setEditMode(false); cfg.save(); }
                else panel.close();
            }
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    @Override protected void onDestroy() {
        // Cleared before SDL's teardown runs.
        sRunning = false;
        super.onDestroy();
    }

    // ---- crash/kill forensics ----
    private void saveLastExit() {
        // ApplicationExitInfo exists only from Android R. The query asks for this package's exits
        // (null), for any pid (0), capped at the 3 most recent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            ActivityManager am = (ActivityManager)
                    getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> list =
                    am.getHistoricalProcessExitReasons(null, 0, 3);
            String g = getIntent().getStringExtra("game");
            File dir = g != null ? new File(g, "port") : null;
            // The port directory is created even when there are no exits to record.
            if (dir != null) dir.mkdirs();
            if (list.isEmpty() || dir == null) return;
            // Overwrites last_exit.txt on each launch, so it holds only the most recent exits.
            try (FileWriter w = new FileWriter(new File(dir, "last_exit.txt"))) {
                for (ApplicationExitInfo e : list) {
                    // PSS and RSS arrive in kilobytes, so dividing by 1024 gives MB; for example
                    // 524288 becomes 512MB.
                    w.write(new Date(e.getTimestamp()) + ": reason " + reasonName(e.getReason())
                            + " status " + e.getStatus() + " importance " + e.getImportance()
                            + " pss " + (e.getPss() / 1024) + "MB rss " + (e.getRss() / 1024) + "MB"
                            + " desc " + e.getDescription() + "\n");
                }
                // Device memory state at this launch.
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                // MemoryInfo values are bytes, so dividing by 1048576 gives MB.
                w.write("device RAM " + (mi.totalMem / 1048576) + "MB, available now "
                        + (mi.availMem / 1048576) + "MB, low-memory threshold "
                        + (mi.threshold / 1048576) + "MB, "
                        + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + "\n");
            }
        } catch (Exception ignored) {}
    }

    /**
     * Unlisted reasons such as 7 print as "code 7".
     */
    private static String reasonName(int r) {
        switch (r) {
            case ApplicationExitInfo.REASON_EXIT_SELF: return "EXIT_SELF";
            case ApplicationExitInfo.REASON_SIGNALED: return "SIGNALED";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW_MEMORY";
            // REASON_CRASH covers Java crashes, so it is labelled CRASH_JAVA to tell it apart from
            // CRASH_NATIVE.
            case ApplicationExitInfo.REASON_CRASH: return "CRASH_JAVA";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "CRASH_NATIVE";
            case ApplicationExitInfo.REASON_ANR: return "ANR";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "USER_REQUESTED";
            case ApplicationExitInfo.REASON_OTHER: return "OTHER";
            default: return "code " + r;
        }
    }

    // ---- TouchOverlay.Host ----
    @Override public void openSettings() { if (panel != null) panel.open(); }
    @Override public void toggleKeyboard() {
        try {
            // Sends a synthetic touch down and then up at the normalized point (0.5, 0.07) through
            // SDL's touch entry point, with pressure 1 then 0; any failure is ignored.
            onNativeTouch(4242, 77, MotionEvent.ACTION_DOWN, 0.5f, 0.07f, 1.0f);
            onNativeTouch(4242, 77, MotionEvent.ACTION_UP, 0.5f, 0.07f, 0.0f);
        } catch (Throwable ignored) {}
    }

    /**
     * Keeps the launcher's "fps" preference in step with the overlay toggle.
     */
    @Override public void onFpsToggled(boolean enabled) { launcher.edit().putBoolean("fps", enabled).apply(); }
    @Override public void setGamePaused(boolean paused) { Native.setPaused(paused); }

    // ---- SettingsPanel.Listener ----
    @Override public void onSettingsChanged() {
        // Ignored when the touch stack was never built; the preference is rewritten only when it
        // differs from the config.
        if (overlay == null) return;
        if (launcher.getBoolean("fps", false) != cfg.showFps)
            launcher.edit().putBoolean("fps", cfg.showFps).apply();
        overlay.setShowFps(cfg.showFps);
        overlay.refreshControls();
        overlay.requestLayout();
        look.updateGyro();
        look.applyConfig();
        // The pad state is pushed last, after controls, gyro and look settings have been
        // refreshed.
        overlay.pushPad();
    }
    @Override public void onEditLayout() { overlay.setEditMode(true); }
    /**
     * Restores the config layout, rebuilds the overlay's controls from it and drops any latched
     * toggles.
     */
    @Override public void onResetLayout() { cfg.resetLayout(); overlay.refreshControls(); overlay.clearLatches(); }
    @Override public void onKeyboard() { toggleKeyboard(); }
    /**
     * Redraws the overlay once the panel is gone.
     */
    @Override public void onClosed() { overlay.invalidate(); }
}
