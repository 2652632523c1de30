/*
 * Holds every touch-control setting as a plain field, plus the list of controls. The constructor
 * loads them from the private "touch" SharedPreferences, and save() writes them back. Loading
 * reads each key with the field's initial value as the fallback, then rebuilds the controls from
 * the factory list and applies the saved layout JSON over them. save() writes each field under the
 * same key it is read from, plus the controls as a JSON array under "layout", all in one apply().
 */
package com.tj.legomarvel;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Touch control settings and the saved layout, kept in the "touch" preferences. The launcher's
 * preferences keep the fps switch, so showFps is not saved here.
 */
final class TouchConfig {

    private final SharedPreferences prefs;
    /**
     * Built once from Ctl.defaults() and never placed into ctls itself; resetLayout() adds
     * c.copy() of each entry instead.
     */
    private final ArrayList<Ctl> factory = Ctl.defaults();

    /** The controls, in Ctl.defaults() order. */
    final ArrayList<Ctl> ctls = new ArrayList<>();

    // ---- overlay ----
    float scale = 1f;            // control size factor
    float opacity = 0.6f;
    float stickZone = 0.5f;      // width fraction where a floating stick may start
    float palmDp = 100f;         // contacts larger than this are palms; 0 = off
    float stickDead = 0.1f;
    float stickAntiDead = 0.2f;
    boolean hideWithPad = true, floatingStick = true, menuStick = true, slide = true;
    boolean sprintJump = true, haptics = true, autoSprint = true, edgeGuard = true;

    // ---- look ----
    int lookMode;                // 0 = direct to the native look hook, 1 = right stick
    float lookSmoothMs = 30f, lookMaxSpeed = 12f, lookSens = 1f, lookAccel = 0.4f, lookVRatio = 1f;
    boolean invertY;
    int gyroMode;                // 0 off, 1 only while X is held, 2 always
    float gyroSens = 1f;
    boolean gyroInvX, gyroInvY;

    boolean showFps;

    TouchConfig(Context ctx) {
        prefs = ctx.getSharedPreferences("touch", Context.MODE_PRIVATE);
        // Each read falls back to the field's initializer, so a missing key (as on first run)
        // keeps the default. These keys must match the ones written in save().
        scale = prefs.getFloat("scale", scale);
        opacity = prefs.getFloat("opacity", opacity);
        stickZone = prefs.getFloat("stickZone", stickZone);
        palmDp = prefs.getFloat("palmDp", palmDp);
        stickDead = prefs.getFloat("stickDead", stickDead);
        stickAntiDead = prefs.getFloat("stickAntiDead", stickAntiDead);
        hideWithPad = prefs.getBoolean("hideWithPad", hideWithPad);
        floatingStick = prefs.getBoolean("floatingStick", floatingStick);
        menuStick = prefs.getBoolean("menuStick", menuStick);
        slide = prefs.getBoolean("slide", slide);
        sprintJump = prefs.getBoolean("sprintJump", sprintJump);
        haptics = prefs.getBoolean("haptics", haptics);
        autoSprint = prefs.getBoolean("autoSprint", autoSprint);
        edgeGuard = prefs.getBoolean("edgeGuard", edgeGuard);
        lookMode = prefs.getInt("lookMode", lookMode);
        lookSmoothMs = prefs.getFloat("lookSmoothMs", lookSmoothMs);
        lookMaxSpeed = prefs.getFloat("lookMaxSpeed", lookMaxSpeed);
        lookSens = prefs.getFloat("lookSens", lookSens);
        lookAccel = prefs.getFloat("lookAccel", lookAccel);
        lookVRatio = prefs.getFloat("lookVRatio", lookVRatio);
        invertY = prefs.getBoolean("invertY", invertY);
        gyroMode = prefs.getInt("gyroMode", gyroMode);
        gyroSens = prefs.getFloat("gyroSens", gyroSens);
        gyroInvX = prefs.getBoolean("gyroInvX", gyroInvX);
        gyroInvY = prefs.getBoolean("gyroInvY", gyroInvY);

        // The controls are reset before the saved layout is read, so ids absent from the saved
        // array keep their factory values.
        resetLayout();
        try {
            // Saved objects are applied over the defaults by id; unknown ids are skipped.
            JSONArray a = new JSONArray(prefs.getString("layout", "[]"));
            for (int i = 0; i < a.length(); i++) {
                // Non-object entries give null and are skipped. An exception ends the loop, and
                // entries applied before it keep their values.
                JSONObject o = a.optJSONObject(i);
                Ctl c = o == null ? null : find(o.optString("id"));
                if (c != null) c.applyJson(o);
            }
        } catch (Exception ignored) { /* unreadable layout: keep the defaults */ }
    }

    Ctl find(String id) {
        // Linear search by id; returns the first match, or null when no control has that id.
        for (Ctl c : ctls) if (c.id.equals(id)) return c;
        return null;
    }

    /** Every control goes back to its factory position, size and flags. */
    void resetLayout() {
        // Clearing and refilling the same list object keeps outside references to ctls valid, but
        // Ctl objects held from before the reset are no longer in it.
        ctls.clear();
        for (Ctl c : factory) ctls.add(c.copy());
    }

    void save() {
        JSONArray a = new JSONArray();
        try {
            // If toJson() throws, the array keeps the controls already added, and the preferences
            // are still written.
            for (Ctl c : ctls) a.put(c.toJson());
        } catch (Exception ignored) {}
        // One editor holds every key, and apply() commits them together: SharedPreferences updates
        // its in-memory copy at once and writes the file in the background.
        prefs.edit()
                .putFloat("scale", scale)
                .putFloat("opacity", opacity)
                .putFloat("stickZone", stickZone)
                .putFloat("palmDp", palmDp)
                .putFloat("stickDead", stickDead)
                .putFloat("stickAntiDead", stickAntiDead)
                .putBoolean("hideWithPad", hideWithPad)
                .putBoolean("floatingStick", floatingStick)
                .putBoolean("menuStick", menuStick)
                .putBoolean("slide", slide)
                .putBoolean("sprintJump", sprintJump)
                .putBoolean("haptics", haptics)
                .putBoolean("autoSprint", autoSprint)
                .putBoolean("edgeGuard", edgeGuard)
                .putInt("lookMode", lookMode)
                .putFloat("lookSmoothMs", lookSmoothMs)
                .putFloat("lookMaxSpeed", lookMaxSpeed)
                .putFloat("lookSens", lookSens)
                .putFloat("lookAccel", lookAccel)
                .putFloat("lookVRatio", lookVRatio)
                .putBoolean("invertY", invertY)
                .putInt("gyroMode", gyroMode)
                .putFloat("gyroSens", gyroSens)
                .putBoolean("gyroInvX", gyroInvX)
                .putBoolean("gyroInvY", gyroInvY)
                .putString("layout", a.toString())
                .apply();
    }
}
