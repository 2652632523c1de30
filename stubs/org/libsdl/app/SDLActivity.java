/*
 * Stand-in for SDL2's Java side (org.libsdl.app.SDLActivity), which no registry serves.
 * It is not SDL: it holds only the members that this project calls. onCreate loads the
 * native libraries (here the stand-ins that stubs/game_stub.c builds) and makes the layout
 * that the game's surface would sit in; the static entry points that would hand input and
 * the environment to the native game only log what they are given, under the tag "SDL".
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Arrays;

public class SDLActivity extends Activity {
    static final String TAG = "SDL";

    /** True when a library of getLibraries() failed to load; no layout is made then. */
    protected boolean mBrokenLibraries;
    /** The content view that the game's surface and any overlays are added to. */
    protected ViewGroup mLayout;

    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBrokenLibraries = false;
        for (String lib : getLibraries()) {
            try {
                System.loadLibrary(lib);
            } catch (Throwable t) {
                Log.e(TAG, "cannot load library " + lib + ": " + t);
                mBrokenLibraries = true;
            }
        }
        if (mBrokenLibraries) return;
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
        Log.i(TAG, "starting game with arguments " + Arrays.toString(getArguments()));
    }

    public static void nativeSetenv(String name, String value) {
        Log.i(TAG, "setenv " + name + "=" + value);
    }

    public static void onNativeTouch(int touchDevId, int pointerFingerId, int action,
                                     float x, float y, float p) {
        Log.i(TAG, "touch device " + touchDevId + " finger " + pointerFingerId + " action " + action
                + " at " + x + "," + y + " pressure " + p);
    }

    public static void onNativeKeyDown(int keycode) {
        Log.i(TAG, "key down " + keycode);
    }

    public static void onNativeKeyUp(int keycode) {
        Log.i(TAG, "key up " + keycode);
    }
}
