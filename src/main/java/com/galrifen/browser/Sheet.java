/*
 * A bottom menu: an optional title, a row of big quick buttons, and list rows with an icon, a
 * label and an optional subtitle. A tap dismisses the sheet and then runs the row's action; sub
 * rows open another sheet that way.
 */
package com.galrifen.browser;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Menu nederst på skærmen. */
final class Sheet {
    private final MainActivity a;
    /**
     * The sheet's dialog. Every tapped row or quick button dismisses it before its action runs.
     */
    private final Dialog d;
    /**
     * Holds the title, the quick row and the rows in the order they were added.
     */
    private final LinearLayout list;
    /**
     * Created at the first quick() call; null until then.
     */
    private LinearLayout quick;

    Sheet(MainActivity a, String title) {
        this.a = a;
        d = new Dialog(a);
        // The window has no system title. The sheet draws its own optional title instead.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        list = Ui.vbox(a);
        Ui.pad(list, a, 8, 12, 8, 16);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF1A2040);
        float r = Ui.dp(a, 20);
        // Radii come in x,y pairs in the order top-left, top-right, bottom-right, bottom-left.
        // Only the top corners are rounded, so the sheet meets the screen bottom square.
        bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        list.setBackground(bg);
        if (title != null) {
            TextView t = Ui.bold(a, title, 15, 0xFF9AA3C7);
            t.setSingleLine(true);
            Ui.pad(t, a, 12, 0, 12, 8);
            list.addView(t);
        }
    }

    private LinearLayout tap(LinearLayout v, Runnable r) {
        v.setBackground(Ui.ripple(a, 0, 14));
        // The sheet is dismissed before the action runs, so a sub row replaces this sheet with the
        // next one instead of stacking them.
        v.setOnClickListener(x -> { d.dismiss(); r.run(); });
        return v;
    }

    /** Stor knap i rækken øverst. */
    Sheet quick(int icon, String label, Runnable r) {
        // The quick row joins the list at the first quick() call. It sits above the list rows only
        // if quick is called before row.
        if (quick == null) {
            quick = Ui.hbox(a);
            Ui.pad(quick, a, 0, 0, 0, 8);
            list.addView(quick);
        }
        LinearLayout b = tap(Ui.vbox(a), r);
        b.setGravity(Gravity.CENTER_HORIZONTAL);
        Ui.pad(b, a, 4, 10, 4, 8);
        b.addView(new Icon(a, icon, 0xFFF2A93B), Ui.lp(Ui.dp(a, 26), Ui.dp(a, 26)));
        TextView t = Ui.text(a, label, 12, 0xFFE8EAF6);
        t.setGravity(Gravity.CENTER);
        Ui.pad(t, a, 0, 6, 0, 0);
        b.addView(t);
        // Equal weights split the width evenly among all quick buttons.
        quick.addView(b, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        return this;
    }

    Sheet row(int icon, String label, Runnable r) { return row(icon, label, null, r); }

    Sheet row(int icon, String label, String subtitle, Runnable r) {
        LinearLayout row = tap(Ui.hbox(a), r);
        Ui.pad(row, a, 12, 10, 12, 10);
        row.addView(new Icon(a, icon, 0xFFE8EAF6), Ui.lp(Ui.dp(a, 22), Ui.dp(a, 22)));
        LinearLayout texts = Ui.vbox(a);
        Ui.pad(texts, a, 16, 0, 0, 0);
        texts.addView(Ui.text(a, label, 15, 0xFFE8EAF6));
        if (subtitle != null) texts.addView(Ui.text(a, subtitle, 12, 0xFF9AA3C7));
        row.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        list.addView(row);
        return this;
    }

    /** Række, der åbner en anden menu. */
    Sheet sub(int icon, String label, Runnable open) { return row(icon, label + "  ›", null, open); }

    void show() {
        ScrollView sv = new ScrollView(a);
        // The list is wrapped at show time. A view can have only one parent, so show is for a
        // single call per Sheet.
        sv.addView(list);
        d.setContentView(sv);
        Window w = d.getWindow();
        if (w != null) {
            // A transparent window background lets the rounded top corners show.
            w.setBackgroundDrawable(new ColorDrawable(0));
            // The sheet is anchored at the bottom, full width and only as tall as its content.
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(MATCH_PARENT, WRAP_CONTENT);
        }
        d.show();
    }
}
