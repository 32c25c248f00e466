/*
 * One browser tab: its WebView and the state that MainActivity's callbacks keep current.
 */
package com.galrifen.browser;

import android.graphics.Bitmap;
import android.webkit.WebView;

/** En fane. */
final class Tab {
    String url, title;
    boolean incognito, fillAsked, desktop;
    WebView wv;
    int progress;
    /** Blokerede forespørgsler på den aktuelle side; tælles op fra WebView'ets baggrundstråd. */
    volatile int blocked;
    /** Øjebliksbillede til faneoversigten. */
    Bitmap thumb;

    boolean isNewTab() { return url != null && url.startsWith(MainActivity.NEWTAB); }
}
