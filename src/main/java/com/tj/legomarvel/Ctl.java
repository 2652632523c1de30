/*
 * Describes one on-screen touch control: its definition (type, label, mask, trigger, key, action,
 * colour), its layout (normalized position, diameter, opacity, visibility, toggle and look flags)
 * and its per-touch runtime state. defaults() builds a fresh list of controls from the JSON string
 * baked into the class. toJson() and applyJson() carry only the id and the layout fields, so a
 * saved object can restyle an existing control but cannot define a new one. title() turns a
 * control into a human-readable name.
 */
package com.tj.legomarvel;

import android.graphics.Color;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class Ctl {
    /**
     * Type codes, read from the "t" key in defaults(); a missing "t" means BUTTON.
     */
    static final int BUTTON = 0, STICK = 1, KEY = 2, ACTION = 3, DISPLAY = 4;
    /**
     * Action codes for ACTION controls, read from the "a" key (for example "gear" has a:1, "hide"
     * a:3).
     */
    static final int ACT_SETTINGS = 1, ACT_KEYBOARD = 2, ACT_HIDE = 3;

    String id;
    int type;
    String label;
    String sub;
    int mask;
    int trigger;
    int key;
    int action;
    int color;
    float x, y;      // normalized position (0..1)
    /**
     * applyJson() keeps this between 24 and 260.
     */
    float size;      // diameter
    float alpha = 1f;
    boolean visible = true;
    boolean toggle, look;

    // runtime
    boolean pressed, latched;
    int holders;     // fingers holding the button
    long minUntil;

    /**
     * Copies definition and layout only, so pressed, latched, holders and minUntil start at false
     * or 0 in the copy.
     */
    Ctl copy() {
        Ctl c = new Ctl();
        c.id = id; c.type = type; c.label = label; c.sub = sub;
        c.mask = mask; c.trigger = trigger; c.key = key; c.action = action;
        c.color = color; c.x = x; c.y = y; c.size = size; c.alpha = alpha;
        c.visible = visible; c.toggle = toggle; c.look = look;
        return c;
    }

    /**
     * Short keys: d is size, o is alpha, v/tg/lk are visible, toggle and look, all written as
     * booleans that applyJson() reads back with optBoolean.
     */
    JSONObject toJson() throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("x", x); o.put("y", y); o.put("d", size); o.put("o", alpha);
        o.put("v", visible); o.put("tg", toggle); o.put("lk", look);
        return o;
    }

    /**
     * Each missing key falls back to the current value, then the value is clamped; for example x
     * 1.4 becomes 1 and d 10 becomes 24.
     */
    void applyJson(JSONObject o) {
        x = clamp((float) o.optDouble("x", x), 0, 1);
        y = clamp((float) o.optDouble("y", y), 0, 1);
        size = clamp((float) o.optDouble("d", size), 24, 260);
        alpha = clamp((float) o.optDouble("o", alpha), 0, 1);
        visible = o.optBoolean("v", visible);
        toggle = o.optBoolean("tg", toggle);
        look = o.optBoolean("lk", look);
        // Settings (gear) and show/hide (hide) are forced visible so a saved layout can never hide
        // the way back to them.
        if ("gear".equals(id) || "hide".equals(id)) visible = true; // always reachable
    }

    /**
     * Returns lo below the range and hi above it; NaN fails both tests and is returned unchanged.
     */
    static float clamp(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }

    // Factory defaults baked as JSON.
    static final String DEFAULTS =
        "[{\"id\":\"stick\",\"t\":1,\"l\":\"\",\"s\":\"\",\"c\":\"#D8C9A3\",\"x\":0.125,\"y\":0.7,\"d\":150},"
      + "{\"id\":\"a\",\"t\":0,\"l\":\"A\",\"s\":\"\",\"m\":4096,\"c\":\"#6CC04A\",\"x\":0.875,\"y\":0.8,\"d\":64},"
      + "{\"id\":\"b\",\"t\":0,\"l\":\"B\",\"s\":\"\",\"m\":8192,\"c\":\"#D9443A\",\"x\":0.945,\"y\":0.64,\"d\":64},"
      + "{\"id\":\"x\",\"t\":0,\"l\":\"X\",\"s\":\"\",\"m\":16384,\"c\":\"#3E8EDE\",\"x\":0.805,\"y\":0.64,\"d\":64},"
      + "{\"id\":\"y\",\"t\":0,\"l\":\"Y\",\"s\":\"\",\"m\":32768,\"c\":\"#E6C440\",\"x\":0.875,\"y\":0.48,\"d\":64},"
      + "{\"id\":\"lt\",\"t\":0,\"l\":\"LT\",\"s\":\"\",\"tr\":1,\"c\":\"#5FA8E0\",\"x\":0.05,\"y\":0.26,\"d\":58,\"lk\":1},"
      + "{\"id\":\"lb\",\"t\":0,\"l\":\"LB\",\"s\":\"\",\"m\":256,\"c\":\"#C9B07A\",\"x\":0.13,\"y\":0.26,\"d\":52},"
      + "{\"id\":\"rb\",\"t\":0,\"l\":\"RB\",\"s\":\"\",\"m\":512,\"c\":\"#C9B07A\",\"x\":0.87,\"y\":0.26,\"d\":52},"
      + "{\"id\":\"rt\",\"t\":0,\"l\":\"RT\",\"s\":\"\",\"tr\":2,\"c\":\"#E0603F\",\"x\":0.95,\"y\":0.26,\"d\":58,\"lk\":1},"
      + "{\"id\":\"back\",\"t\":0,\"l\":\"Back\",\"s\":\"\",\"m\":32,\"c\":\"#CFCFCF\",\"x\":0.44,\"y\":0.07,\"d\":42},"
      + "{\"id\":\"start\",\"t\":0,\"l\":\"Start\",\"s\":\"\",\"m\":16,\"c\":\"#CFCFCF\",\"x\":0.56,\"y\":0.07,\"d\":42},"
      + "{\"id\":\"kbd\",\"t\":3,\"l\":\"@kbd\",\"s\":\"\",\"a\":2,\"c\":\"#CFCFCF\",\"x\":0.035,\"y\":0.07,\"d\":38},"
      + "{\"id\":\"hide\",\"t\":3,\"l\":\"@eye\",\"s\":\"\",\"a\":3,\"c\":\"#CFCFCF\",\"x\":0.09,\"y\":0.07,\"d\":36},"
      + "{\"id\":\"gear\",\"t\":3,\"l\":\"@gear\",\"s\":\"\",\"a\":1,\"c\":\"#E8D9A8\",\"x\":0.965,\"y\":0.07,\"d\":42},"
      + "{\"id\":\"fps\",\"t\":4,\"l\":\"FPS\",\"s\":\"\",\"c\":\"#F2EEE4\",\"x\":0.5,\"y\":0.05,\"d\":44,\"o\":0.9}]";

    /**
     * Builds a new list on every call, so callers can edit the result freely. Optional keys fall
     * back to neutral values, but x, y and d are read with getDouble and must be present. For
     * example "lt" has no "m", so its mask is 0, while tr 1 and lk 1 give trigger 1 and look true.
     */
    static ArrayList<Ctl> defaults() {
        ArrayList<Ctl> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(DEFAULTS);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Ctl c = new Ctl();
                c.id = o.getString("id");
                c.type = o.optInt("t", BUTTON);
                c.label = o.optString("l", "");
                c.sub = o.optString("s", "");
                c.mask = o.optInt("m", 0);
                c.trigger = o.optInt("tr", 0);
                c.key = o.optInt("k", 0);
                c.action = o.optInt("a", 0);
                c.color = Color.parseColor(o.optString("c", "#CFCFCF"));
                c.x = (float) o.getDouble("x");
                c.y = (float) o.getDouble("y");
                c.size = (float) o.getDouble("d");
                c.alpha = (float) o.optDouble("o", 1);
                // v, tg and lk are ints here (1 or 0) while toJson() writes booleans; visible
                // defaults to true when absent.
                c.visible = o.optInt("v", 1) != 0;
                c.toggle = o.optInt("tg", 0) != 0;
                c.look = o.optInt("lk", 0) != 0;
                out.add(c);
            }
        } catch (Exception e) { /* baked string is well-formed */ }
        return out;
    }

    String title() {
        if (type == STICK) return "Move stick";
        if (type == DISPLAY) return "FPS counter";
        if (label != null && label.startsWith("@")) {
            if (id.equals("up")) return "D-pad up  Favourites";
            if (id.equals("down")) return "D-pad down";
            if (id.equals("left")) return "D-pad left";
            if (id.equals("right")) return "D-pad right";
        }
        if (sub != null && sub.length() > 0 && !sub.equals(label)) return label + "  " + sub;
        if (id.equals("gear")) return "Settings";
        if (id.equals("kbd")) return "Keyboard";
        if (id.equals("hide")) return "Hide controls";
        return label;
    }
}
