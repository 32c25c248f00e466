/*
 * Small helpers that build the app's views in code, in its colours, and run work on a background
 * thread, on the UI thread, or on the UI thread after a delay.
 */
package com.galrifen.browser;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Byggeklodser til brugerfladen. */
final class Ui {
    /**
     * Every runnable given to main or later is posted to this handler on the main looper, so it
     * runs on the UI thread in posting order, or after its delay.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A cached pool starts a thread when none is idle and reuses idle ones, so work handed to bg
     * never queues behind a long-running task.
     */
    private static final ExecutorService BG = Executors.newCachedThreadPool();

    /**
     * The class holds static helpers only, and the private constructor stops anyone making an
     * instance.
     */
    private Ui() {}

    static LinearLayout vbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static LinearLayout hbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /**
     * Scales by the screen density and rounds to the nearest pixel: at density 2.625, 24 dp gives
     * 63 px and 8 dp gives 21 px.
     */
    static int dp(Context c, float v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }

    /**
     * All four sides are given in dp and converted one by one, so callers never pass raw pixels.
     */
    static void pad(View v, Context c, int l, int t, int r, int b) {
        v.setPadding(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
    }

    static LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w, h); }

    /**
     * Width 0 with a weight lets the row share out its spare width: in a head with one weight-1
     * child and other children of fixed size, the weighted child takes all that is left.
     */
    static LinearLayout.LayoutParams weight(float w) { return new LinearLayout.LayoutParams(0, MATCH_PARENT, w); }

    static TextView text(Context c, String s, float sp, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    static TextView bold(Context c, String s, float sp, int color) {
        TextView t = text(c, s, sp, color);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /**
     * The corner radius is given in dp and converted, so corners look the same on every screen
     * density.
     */
    static GradientDrawable round(Context c, int color, int radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(c, radiusDp));
        return g;
    }

    /** Baggrund i farven color, der lyser op ved tryk. */
    static Drawable ripple(Context c, int color, int radiusDp) {
        // The second drawable is the ripple's mask, so the press highlight keeps the same rounded
        // corners as the background drawn at rest.
        return new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), round(c, color, radiusDp),
            round(c, 0xFFFFFFFF, radiusDp));
    }

    /**
     * Shared by primary and btn, which differ only in colours; the 8 dp right margin spaces
     * buttons placed side by side in a row.
     */
    private static TextView button(Context c, String label, int bg, int fg, View.OnClickListener l) {
        TextView t = bold(c, label, 14, fg);
        t.setGravity(Gravity.CENTER);
        t.setBackground(ripple(c, bg, 20));
        pad(t, c, 18, 10, 18, 10);
        t.setOnClickListener(l);
        LinearLayout.LayoutParams p = lp(WRAP_CONTENT, WRAP_CONTENT);
        p.setMargins(0, 0, dp(c, 8), 0);
        t.setLayoutParams(p);
        return t;
    }

    /** Hovedknap: accentfarvet med mørk tekst. */
    static TextView primary(Context c, String label, View.OnClickListener l) {
        return button(c, label, 0xFFF2A93B, 0xFF0E1226, l);
    }

    static TextView btn(Context c, String label, View.OnClickListener l) {
        return button(c, label, 0xFF252D58, 0xFFE8EAF6, l);
    }

    /** Fuldskærmsdialog med titel, lukkeknap og indhold (i en ScrollView, hvis scroll). */
    static Dialog full(Activity a, String title, View body, boolean scroll) {
        // The full-screen theme without an action bar, together with the window size set below,
        // makes the dialog cover the whole screen instead of wrapping its content.
        Dialog d = new Dialog(a, android.R.style.Theme_Material_NoActionBar);
        LinearLayout root = vbox(a);
        root.setBackgroundColor(0xFF0E1226);
        LinearLayout head = hbox(a);
        pad(head, a, 16, 8, 4, 8);
        head.addView(bold(a, title, 18, 0xFFE8EAF6), weight(1));
        FrameLayout x = new FrameLayout(a);
        // Colour 0 is fully transparent, so the close cell shows nothing until a press draws its
        // ripple.
        x.setBackground(ripple(a, 0, 20));
        x.addView(new Icon(a, 4, 0xFFE8EAF6),
            new FrameLayout.LayoutParams(dp(a, 24), dp(a, 24), Gravity.CENTER));
        x.setOnClickListener(v -> d.dismiss());
        head.addView(x, lp(dp(a, 44), dp(a, 44)));
        root.addView(head);
        View content = body;
        // With scroll, tall content scrolls beneath a fixed head; without it, the body must do its
        // own scrolling or be cut off.
        if (scroll) {
            ScrollView sv = new ScrollView(a);
            sv.addView(body);
            content = sv;
        }
        // Height 0 with weight 1 gives the content all the height the head leaves free.
        root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        d.setContentView(root);
        Window w = d.getWindow();
        // The dialog is sized only when it has a window, so sizing is skipped rather than failing.
        if (w != null) w.setLayout(MATCH_PARENT, MATCH_PARENT);
        return d;
    }

    static AlertDialog.Builder dlg(Context c) {
        return new AlertDialog.Builder(c, android.R.style.Theme_Material_Dialog_Alert);
    }

    /** Liste at vælge fra; valg i kører acts[i]. */
    static void choose(Context c, String title, String[] labels, Runnable[] acts) {
        // The index the list reports picks the runnable, so labels and acts must line up one to
        // one; a label without an action throws when it is chosen. The cancel button has no
        // listener and just closes the list.
        dlg(c).setTitle(title).setItems(labels, (d, i) -> acts[i].run())
            .setNegativeButton("Annullér", null).show();
    }

    /**
     * Runs r off the UI thread; r must hand any view work back through main.
     */
    static void bg(Runnable r) { BG.execute(r); }

    static void main(Runnable r) { MAIN.post(r); }

    /**
     * ms is counted from now on the main looper, so r runs on the UI thread.
     */
    static void later(Runnable r, long ms) { MAIN.postDelayed(r, ms); }
}
