/*
 * Builds a scrolling list of widgets for every TouchConfig setting and for each control's opacity,
 * toggle and look flags, under a fixed bar of four action buttons. open() rebuilds the rows from
 * cfg's current values. Each slider, check box or radio button then writes its value straight into
 * cfg, or into one Ctl, and calls listener.onSettingsChanged(). close() hides the panel, saves cfg
 * and reports onClosed(). The rows hold lambdas bound to the Ctl objects that existed when they
 * were built, which is why they are rebuilt after a layout reset.
 */
package com.tj.legomarvel;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Settings panel opened from the gear button, built in code from platform widgets. It stays
 * hidden until open() and, while shown, takes every touch on it. A change is written into cfg at
 * once and reported with onSettingsChanged(); cfg is saved when the panel closes.
 */
final class SettingsPanel extends FrameLayout {

    /**
     * Callbacks to the owner: onSettingsChanged() follows each value edit, and the other four come
     * from the bar buttons and close().
     */
    interface Listener {
        void onSettingsChanged();
        void onEditLayout();
        void onResetLayout();
        void onKeyboard();
        void onClosed();
    }

    private final TouchConfig cfg;
    private final Listener listener;
    /**
     * The vertical list inside the ScrollView, which build() empties and refills; the button bar
     * above it is built once and never rebuilt.
     */
    private final LinearLayout rows;

    SettingsPanel(Context ctx, TouchConfig cfg, Listener listener) {
        super(ctx);
        this.cfg = cfg;
        this.listener = listener;
        setVisibility(GONE);
        setClickable(true);
        setBackgroundColor(0xE6101014);
        // Padding of 12 dp converted to pixels: at density 2 this is 24 px, at density 1.5 it is
        // 18 px.
        int pad = Math.round(12 * ctx.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        LinearLayout bar = new LinearLayout(ctx);
        // close() runs first, so the settings are saved and onClosed() is reported before layout
        // editing starts.
        bar.addView(button("Edit layout", v -> { close(); listener.onEditLayout(); }));
        // The control rows are built again, since the reset replaced the controls.
        bar.addView(button("Reset layout", v -> { listener.onResetLayout(); build(); }));
        // Unlike Edit layout, this leaves the panel open.
        bar.addView(button("Keyboard", v -> listener.onKeyboard()));
        bar.addView(button("Close", v -> close()));
        root.addView(bar);
        ScrollView scroll = new ScrollView(ctx);
        rows = new LinearLayout(ctx);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        // Height 0 with weight 1 makes the scroll view take the height left under the bar, so the
        // bar stays in place while the rows scroll.
        root.addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Shows the panel with rows that hold the current settings. */
    void open() {
        // Rows are rebuilt on every open, so each widget starts at the value cfg holds now, even
        // if it changed since the last open.
        build();
        setVisibility(VISIBLE);
    }

    void close() {
        setVisibility(GONE);
        // Saving happens on every close, whether or not anything changed.
        cfg.save();
        listener.onClosed();
    }

    boolean isOpen() {
        return getVisibility() == VISIBLE;
    }

    private void build() {
        // Emptying the list first keeps a rebuild from stacking a second copy of every row.
        rows.removeAllViews();
        header("Controls");
        slider("Size", 0.5f, 2f, 0.05f, cfg.scale, v -> cfg.scale = v);
        slider("Opacity", 0.1f, 1f, 0.05f, cfg.opacity, v -> cfg.opacity = v);
        header("Move stick");
        check("Floating stick", cfg.floatingStick, v -> cfg.floatingStick = v);
        slider("Floating stick zone", 0.2f, 0.8f, 0.05f, cfg.stickZone, v -> cfg.stickZone = v);
        slider("Deadzone", 0f, 0.5f, 0.01f, cfg.stickDead, v -> cfg.stickDead = v);
        slider("Anti-deadzone", 0f, 0.6f, 0.01f, cfg.stickAntiDead, v -> cfg.stickAntiDead = v);
        check("Auto-sprint past the ring", cfg.autoSprint, v -> cfg.autoSprint = v);
        check("Sprint-jump", cfg.sprintJump, v -> cfg.sprintJump = v);
        header("Look");
        choice("Look mode", new String[] { "Direct", "Right stick" }, cfg.lookMode,
                v -> cfg.lookMode = v);
        slider("Look sensitivity", 0.1f, 4f, 0.05f, cfg.lookSens, v -> cfg.lookSens = v);
        slider("Look acceleration", 0f, 2f, 0.05f, cfg.lookAccel, v -> cfg.lookAccel = v);
        slider("Vertical ratio", 0.2f, 2f, 0.05f, cfg.lookVRatio, v -> cfg.lookVRatio = v);
        slider("Smoothing ms", 0f, 100f, 1f, cfg.lookSmoothMs, v -> cfg.lookSmoothMs = v);
        slider("Max look speed", 1f, 50f, 1f, cfg.lookMaxSpeed, v -> cfg.lookMaxSpeed = v);
        check("Invert Y", cfg.invertY, v -> cfg.invertY = v);
        header("Gyro");
        choice("Gyro mode", new String[] { "Off", "While X is held", "Always" }, cfg.gyroMode,
                v -> cfg.gyroMode = v);
        slider("Gyro sensitivity", 0.1f, 4f, 0.05f, cfg.gyroSens, v -> cfg.gyroSens = v);
        check("Invert gyro X", cfg.gyroInvX, v -> cfg.gyroInvX = v);
        check("Invert gyro Y", cfg.gyroInvY, v -> cfg.gyroInvY = v);
        header("More");
        check("Menu stick", cfg.menuStick, v -> cfg.menuStick = v);
        check("Slide between buttons", cfg.slide, v -> cfg.slide = v);
        slider("Palm size dp (0 = off)", 0f, 200f, 5f, cfg.palmDp, v -> cfg.palmDp = v);
        check("Haptics", cfg.haptics, v -> cfg.haptics = v);
        check("Edge guard", cfg.edgeGuard, v -> cfg.edgeGuard = v);
        check("Hide with a pad", cfg.hideWithPad, v -> cfg.hideWithPad = v);
        check("Show FPS", cfg.showFps, v -> cfg.showFps = v);
        header("Each control");
        // Each control gets a bold title and an opacity slider. Only BUTTON controls get a toggle
        // box, and only BUTTON or KEY controls get a look box. The lambdas capture c, so they
        // write into that exact Ctl object.
        for (Ctl c : cfg.ctls) {
            text(c.title()).setTypeface(Typeface.DEFAULT_BOLD);
            slider(c.title() + " opacity", 0f, 1f, 0.05f, c.alpha, v -> c.alpha = v);
            if (c.type == Ctl.BUTTON) check(c.title() + " toggle", c.toggle, v -> c.toggle = v);
            if (c.type == Ctl.BUTTON || c.type == Ctl.KEY)
                check(c.title() + " look", c.look, v -> c.look = v);
        }
    }

    private Button button(String title, View.OnClickListener click) {
        Button b = new Button(getContext());
        b.setText(title);
        b.setOnClickListener(click);
        return b;
    }

    /**
     * Adds the label to rows and returns it, so header() and the per-control titles can restyle
     * it.
     */
    private TextView text(String s) {
        TextView t = new TextView(getContext());
        t.setText(s);
        rows.addView(t);
        return t;
    }

    private void header(String s) {
        TextView t = text(s);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextSize(18);
    }

    /** A seek bar from min to max in steps; its content description is the title. */
    private void slider(String title, float min, float max, float step, float value,
                        Consumer<Float> set) {
        // The label shows the value with two decimals and a point as the separator whatever the
        // device locale; for example, 0.6 shows as 0.60.
        TextView t = text(title + "  " + String.format(Locale.US, "%.2f", value));
        SeekBar s = new SeekBar(getContext());
        s.setContentDescription(title);
        // The bar counts steps, not values: Size (0.5 to 2, step 0.05) gets max round(1.5 / 0.05)
        // = 30.
        s.setMax(Math.round((max - min) / step));
        // A stored value maps to the nearest step; for example, Size 1.0 becomes progress
        // round(0.5 / 0.05) = 10. SeekBar keeps progress within 0..max, so a stored value outside
        // the range shows at the nearer end. The listener is attached only after this, so the
        // initial position writes nothing back and reports no change.
        s.setProgress(Math.round((value - min) / step));
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar b, int progress, boolean fromUser) {
                // Progress is turned back into a value: progress 10 on Size gives 0.5 + 10 * 0.05
                // = 1.0. Changes made from code land here too, because fromUser is not checked.
                float v = min + progress * step;
                t.setText(title + "  " + String.format(Locale.US, "%.2f", v));
                set.accept(v);
                listener.onSettingsChanged();
            }
            public void onStartTrackingTouch(SeekBar b) {}
            public void onStopTrackingTouch(SeekBar b) {}
        });
        rows.addView(s);
    }

    private void check(String title, boolean value, Consumer<Boolean> set) {
        CheckBox b = new CheckBox(getContext());
        b.setText(title);
        // The box is checked before the listener is attached, so showing the stored value calls
        // neither set nor onSettingsChanged().
        b.setChecked(value);
        b.setOnCheckedChangeListener((v, on) -> { set.accept(on); listener.onSettingsChanged(); });
        rows.addView(b);
    }

    /**
     * One radio button per name, laid out in a row; the index of the picked name is the value, so
     * Gyro mode index 2 is Always.
     */
    private void choice(String title, String[] names, int value, IntConsumer set) {
        text(title);
        RadioGroup g = new RadioGroup(getContext());
        g.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < names.length; i++) {
            final int which = i;
            RadioButton r = new RadioButton(getContext());
            r.setText(names[i]);
            g.addView(r);
            r.setChecked(i == value);
            r.setOnCheckedChangeListener((v, on) -> {
                // A new pick fires twice, once as the old button goes off and once as the new one
                // comes on; only the on event stores the index and reports a change. A value
                // outside 0..names.length-1 leaves every button unchecked.
                if (!on) return;
                set.accept(which);
                listener.onSettingsChanged();
            });
        }
        rows.addView(g);
    }
}
