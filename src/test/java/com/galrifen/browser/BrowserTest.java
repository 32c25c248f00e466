/*
 * Drives the browser the way the WebView engine would, by calling its client, chrome client and
 * download listener directly, then checks tabs, the loaded URL, intents, the clipboard and
 * download requests. It covers the address bar, the bottom bar, URL rules, the tab overview and
 * pop-up windows, long-press menus, the page menu, the file chooser and full-screen video. Two
 * shadows supply WebView behaviour Robolectric lacks: parsing a chooser result, and answering
 * requestFocusNodeHref.
 */
package com.galrifen.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Both shadows apply to every test in this class.
 */
@Config(shadows = {BrowserTest.ChooserResult.class, BrowserTest.FocusHref.class})
public class BrowserTest extends AppCase {

    /** WebView's own parser of a chooser result, which Robolectric's WebView lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserResult {
        @Implementation public static Uri[] parseResult(int res, Intent data) {
            // An OK result carrying a data URI gives a one-element array; anything else, such as a
            // cancel, gives null.
            return res == Activity.RESULT_OK && data != null && data.getData() != null
                ? new Uri[]{data.getData()} : null;
        }
    }

    /** The engine's answer to requestFocusNodeHref, which Robolectric's WebView lacks: the link under the finger. */
    @Implements(WebView.class)
    public static class FocusHref extends ShadowWebView {
        /**
         * Static, so each test sets it before the long press that reads it.
         */
        static String href;
        @Implementation protected void requestFocusNodeHref(Message m) {
            // The link goes into the message's bundle under "url" and is sent back to the handler
            // that asked for it.
            m.getData().putString("url", href);
            m.sendToTarget();
        }
    }

    @Test public void launcherOpensNewTabPageAndLinksOpenTabs() {
        start(null);
        assertEquals(1, tabs());
        assertEquals(MainActivity.NEWTAB, loaded());
        // A link intent to the running activity adds a second tab instead of replacing the first.
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a")));
        assertEquals(2, tabs());
        assertEquals("https://example.org/a", loaded());
    }

    @Test public void linkIntentOpensAsFirstTab() {
        start("https://example.org/b");
        assertEquals(1, tabs());
        assertEquals("https://example.org/b", loaded());
    }

    @Test public void addressBarTellsAddressesFromSearches() {
        start(null);
        EditText omni = all(a.getWindow().getDecorView(), EditText.class).get(0);
        omni.setText("example.org");
        omni.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://example.org", loaded());
        omni.setText("kaffe bønner");
        omni.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Text with a space becomes a search; "ø" is sent as its UTF-8 bytes %C3%B8.
        assertEquals("https://www.google.com/search?q=kaffe+b%C3%B8nner", loaded());
        omni.setText("about:blank");
        omni.onEditorAction(EditorInfo.IME_ACTION_GO);
        // An about: address is loaded as typed.
        assertEquals("about:blank", loaded());
    }

    @Test public void navigationCellsActOnTheActiveTab() {
        start("https://example.org/");
        ProgressBar bar = all(a.getWindow().getDecorView(), ProgressBar.class).get(0);
        client().onPageStarted(wv(), "https://example.org/", null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        ((View) all(a.getWindow().getDecorView(), Icon.class).get(2).getParent()).performClick();
        // The click came while the page was loading, so the cell stopped the page instead of
        // reloading it.
        assertEquals("stop while loading, not reload", 0, shadowOf(wv()).getReloadInvocations());
        client().onPageFinished(wv(), "https://example.org/");
        assertEquals(View.INVISIBLE, bar.getVisibility());
        ((View) all(a.getWindow().getDecorView(), Icon.class).get(2).getParent()).performClick();
        // After the page finished, the same cell reloads it.
        assertEquals(1, shadowOf(wv()).getReloadInvocations());

        navCell(0).performClick();
        // The WebView reports no history at first, so back does nothing.
        assertEquals("no history, no back", 0, shadowOf(wv()).getGoBackInvocations());
        shadowOf(wv()).setCanGoBack(true);
        navCell(0).performClick();
        assertEquals(1, shadowOf(wv()).getGoBackInvocations());
        // Home loads the new-tab page in the active tab.
        navCell(2).performClick();
        assertEquals(MainActivity.NEWTAB, loaded());
    }

    @Test public void pageRulesStripTrackingReloadGoogleSignInAndHandOffOtherSchemes() {
        start("https://example.org/");
        // Returning true means the app took over and loaded the address without utm_source,
        // keeping id.
        assertTrue(client().shouldOverrideUrlLoading(wv(), req("https://shop.example/p?utm_source=x&id=5", true)));
        assertEquals("https://shop.example/p?id=5", loaded());
        // An address with nothing left to strip returns false and loads as usual, so it never
        // loops.
        assertFalse(client().shouldOverrideUrlLoading(wv(), req("https://shop.example/p?id=5", true)));
        assertTrue(client().shouldOverrideUrlLoading(wv(), req("https://shop.example/soeg?q=r%C3%B8de+sko&gclid=x&side=2", true)));
        // Only gclid is removed; the encoded query value is left byte for byte.
        assertEquals("kept parameters stay as written", "https://shop.example/soeg?q=r%C3%B8de+sko&side=2", loaded());

        String g = "https://accounts.google.com/signin/v2";
        // The Google sign-in page is reloaded with X-Requested-With set to an empty value.
        assertTrue(client().shouldOverrideUrlLoading(wv(), req(g, true)));
        assertEquals("", shadowOf(wv()).getLastAdditionalHttpHeaders().get("X-Requested-With"));
        // The second request for the same address passes, so the reload does not loop.
        assertFalse("the reload goes through", client().shouldOverrideUrlLoading(wv(), req(g, true)));

        assertTrue(client().shouldOverrideUrlLoading(wv(), req("mailto:a@example.org", true)));
        // A mailto: address is handed to another app through an intent.
        assertEquals("mailto:a@example.org", shadowOf(a).getNextStartedActivity().getDataString());

        // A main-frame error replaces the page with the app's own error page, loaded as data.
        client().onReceivedError(wv(), req("https://down.example/", true), new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertTrue(shadowOf(wv()).getLastLoadDataWithBaseURL().data.contains("Siden kunne ikke åbnes"));
    }

    @Test public void menuTabsOverviewWindowsAndBackManageTabs() {
        start(null);
        menu("Ny fane");
        menu("Inkognito");
        // Three tabs: the first, a new tab and an incognito tab, with the incognito tab active.
        assertEquals(3, tabs());
        assertTrue(a.activeTab().incognito);

        navCell(3).performClick();
        idle();
        assertTrue(shows("3 faner"));
        // The first card is the first tab, which shows the new-tab page.
        tap("Ny fane");                       // the first card
        assertFalse(a.activeTab().incognito);

        WebView.WebViewTransport tr = wv().new WebViewTransport();
        Message m = Message.obtain(new Handler(Looper.getMainLooper()), 0, tr);
        // Returning true claims the pop-up: a fourth tab opens, and the transport carries its
        // WebView, which is now active.
        assertTrue(shadowOf(wv()).getWebChromeClient().onCreateWindow(wv(), false, true, m));
        assertEquals(4, tabs());
        assertSame(tr.getWebView(), wv());

        a.onBackPressed();
        // Back in the pop-up tab, which has no history, closes it.
        assertEquals(3, tabs());
    }

    @Test public void downloadsGoToDownloadManagerWithSessionHeaders() {
        start("https://example.org/");
        // The file name shown comes from the last segment of the URL path, since no content
        // disposition is given.
        shadowOf(wv()).getDownloadListener().onDownloadStart("https://example.org/f/rapport.pdf",
            "UA/1", null, "application/pdf", 10);
        assertEquals("Henter rapport.pdf", ShadowToast.getTextOfLatestToast());

        shadowOf(wv()).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://example.org/kat.png"));
        longPress();
        tap("Gem billedet");
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        // Two requests: the PDF and the saved image. The image request, index 1, carries the
        // session's User-Agent header.
        assertEquals(2, shadowOf(dm).getRequestCount());
        DownloadManager.Request r = shadowOf(dm).getRequest(1);
        assertTrue(shadowOf(r).getRequestHeaders().toString().contains("User-Agent"));
    }

    @Test public void linkLongPressOpensCopiesAndShares() {
        start("https://example.org/");
        shadowOf(wv()).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/x"));
        longPress();
        tap("Åbn i ny inkognitofane");
        assertEquals(2, tabs());
        assertTrue(a.activeTab().incognito);
        assertEquals("https://example.org/x", loaded());

        // For an image inside a link, the hit result holds the image address; the link comes from
        // requestFocusNodeHref, answered here by FocusHref.
        shadowOf(wv()).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://example.org/kage.jpg"));
        FocusHref.href = "https://example.org/kage/droemme";
        longPress();
        tap("Kopiér link");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("the link, not its image", FocusHref.href, cm.getPrimaryClip().getItemAt(0).getText().toString());

        // The long press reuses the same hit result, so sharing applies to the same link.
        longPress();
        tap("Del link");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test public void pageMenuReloadsFindsAndSwitchesToDesktop() {
        start("https://example.org/");
        menu("Side", "Skrivebordsversion");
        // Switching to the desktop version sets the desktop user agent and reloads once.
        assertEquals(MainActivity.DESKTOP_UA, wv().getSettings().getUserAgentString());
        assertEquals(1, shadowOf(wv()).getReloadInvocations());
        menu("Side", "Genindlæs");
        assertEquals(2, shadowOf(wv()).getReloadInvocations());
        menu("Side", "Skrivebordsversion");
        // Choosing the entry a second time restores the previous user agent.
        assertNotEquals(MainActivity.DESKTOP_UA, wv().getSettings().getUserAgentString());

        menu("Side", "Find på siden");
        // The find dialog is confirmed without typing anything.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Brug Find igen"));
    }

    @Test public void fileChooserResultReachesTheUploadFieldAndFullScreenEndsOnBack() {
        start("https://example.org/");
        // A one-slot array, so the lambda can store the result.
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> cb = v -> got[0] = v;
        WebChromeClient.FileChooserParams p = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        assertTrue(shadowOf(wv()).getWebChromeClient().onShowFileChooser(wv(), cb, p));
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        // Delivers the picker's result to the activity, which parses it through ChooserResult and
        // hands it to the upload callback.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK,
            new Intent().setData(Uri.parse("content://docs/1")));
        assertEquals("content://docs/1", got[0][0].toString());

        boolean[] hidden = {false};
        View video = new View(a);
        // The video view is attached to the activity's window; back leaves full screen, detaches
        // it and calls its hide callback.
        shadowOf(wv()).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertNotNull(video.getParent());
        a.onBackPressed();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
    }
}
