/*
 * Shared steps for the tests: the stand-ins of stubs/ started as Launch starts them, MainActivity
 * built by Robolectric, the main looper run, views found and tapped by their text, and a WebView's
 * page callbacks driven as the engine would call them.
 */
package com.galrifen.browser;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galrifen.stubs.DeviceKeyStore;
import com.galrifen.stubs.Worker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    Worker worker;
    ActivityController<MainActivity> ctl;
    MainActivity a;

    @Before public void stubs() throws Exception {
        worker = Worker.start();
        DeviceKeyStore.install();
    }

    MainActivity start(String url) {
        Intent in = url == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        ctl = Robolectric.buildActivity(MainActivity.class, in).setup();
        a = ctl.get();
        return a;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Runs the main looper until c holds, while background threads work. */
    static void until(BooleanSupplier c) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (c.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static <T> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    static int count(View v, Class<?> type) { return all(v, type).size(); }

    static View dialogView() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /** The first text in root that starts with text. */
    static TextView find(View root, String text) {
        for (TextView t : all(root, TextView.class)) if (t.getText().toString().startsWith(text)) return t;
        return null;
    }

    /** Taps the text's nearest clickable view in the latest dialog. */
    static void tap(String text) { tap(dialogView(), text); }

    static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull("no " + text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static boolean shows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && find(d.getWindow().getDecorView(), text) != null;
    }

    /** The bottom bar's cells, in order: back, forward, home, tabs, menu. */
    View navCell(int i) {
        View back = all(a.getWindow().getDecorView(), Icon.class).get(3);
        return ((ViewGroup) back.getParent().getParent()).getChildAt(i);
    }

    void menu(String... path) {
        navCell(4).performClick();
        idle();
        for (String p : path) tap(p);
    }

    void longPress() {
        shadowOf(wv()).getOnLongClickListener().onLongClick(wv());
        idle();
    }

    int tabs() { return count(a.getWindow().getDecorView(), WebView.class); }

    WebView wv() { return a.activeTab().wv; }

    String loaded() { return shadowOf(wv()).getLastLoadedUrl(); }

    WebViewClient client() { return shadowOf(wv()).getWebViewClient(); }

    /** The engine's callbacks for a page that loads url in the active tab; its title is its url. */
    void open(String url) {
        WebView w = wv();
        w.loadUrl(url);
        client().onPageStarted(w, url, null);
        client().onPageFinished(w, url);
        idle();
    }

    static WebResourceRequest req(String url, boolean main) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
