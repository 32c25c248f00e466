/*
 * A plain placeholder icon: one solid shape per code, filled with the caller's colour. Where an
 * icon is the only thing on a button (back, forward, reload, stop/close, menu, home), a short
 * Danish word is drawn on the shape in the dark background colour so it stays readable.
 */
package com.galrifen.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/** Ikon: én udfyldt figur i den givne farve. */
final class Icon extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint word = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int code, color;

    Icon(Context c, int code, int color) {
        super(c);
        word.setColor(0xFF0E1226);
        word.setTypeface(Typeface.DEFAULT_BOLD);
        word.setTextAlign(Paint.Align.CENTER);
        set(code, color);
    }

    void set(int code, int color) {
        this.code = code;
        this.color = color;
        invalidate();
    }

    /** Ordet på knapper, hvor ikonet står alene. */
    static String word(int code) {
        switch (code) {
            case 1: return "Tilb.";
            case 2: return "Frem";
            case 3: return "Igen";
            case 4: return "Luk";
            case 6: return "Menu";
            case 19: return "Hjem";
            default: return null;
        }
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        paint.setColor(color);
        path.reset();
        switch (code) {
            case 5: case 9: case 11: case 16: case 20: case 25: // spids figur: ruder
                path.moveTo(w / 2, 0); path.lineTo(w, h / 2); path.lineTo(w / 2, h);
                path.lineTo(0, h / 2); path.close();
                break;
            case 7: case 13: case 17: case 22: // rund figur
                path.addCircle(w / 2, h / 2, Math.min(w, h) / 2, Path.Direction.CW);
                break;
            case 8: case 12: case 14: case 23: case 26: case 27: // trekant opad
                path.moveTo(w / 2, 0); path.lineTo(w, h); path.lineTo(0, h); path.close();
                break;
            default:                                  // afrundet firkant, også under ord
                path.addRoundRect(new RectF(0, 0, w, h), w / 4, h / 4, Path.Direction.CW);
        }
        c.drawPath(path, paint);
        String s = word(code);
        if (s != null) {
            word.setTextSize(h * 0.42f);
            float tw = word.measureText(s);
            if (tw > w * 0.9f) word.setTextSize(h * 0.42f * w * 0.9f / tw);
            c.drawText(s, w / 2, h / 2 - (word.descent() + word.ascent()) / 2, word);
        }
    }
}
