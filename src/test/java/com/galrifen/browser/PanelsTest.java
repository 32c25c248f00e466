/*
 * Drives MainActivity through its panels under Robolectric: the new-tab page's Q bridge, the ad
 * blocker and its privacy dashboard, bookmarks, history, the time zone panel with Panels.diffText,
 * and settings. Each test begins with AppCase's start, then acts through the WebViewClient, menu
 * entries and dialog taps. It checks the store, the loaded url, or the latest dialog or toast. Two
 * tests change the JVM-wide default TimeZone, so the zone seen when the test instance is built is
 * put back after each test.
 */
package com.galrifen.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PanelsTest extends AppCase {
    /**
     * JUnit builds a new instance for each test, so this holds the default zone as it was just
     * before that test ran.
     */
    private final TimeZone tz = TimeZone.getDefault();

    @After public void zone() { TimeZone.setDefault(tz); }

    @Test public void newTabPageBridgeSearchesAndListsTilesOnlyThere() throws Exception {
        start(null);
        String html;
        // The asset is read with a 100000-byte cap; Importer.readAll throws an IOException past
        // its cap, as the last test in PasswordsTest shows.
        try (InputStream is = a.getAssets().open("newtab.html")) { html = Importer.readAll(is, 100000); }
        // Each name is a bridge method that the page must call; the method name is the assertion
        // message, so a failure names the missing call.
        for (String m : new String[]{"go", "ai", "dream", "stats", "tz", "privacy", "tiles"})
            assertTrue(m, html.contains("Q." + m + "("));

        // The bridge is looked up only after the new-tab url has started loading in the tab.
        client().onPageStarted(wv(), MainActivity.NEWTAB, null);
        MainActivity.Bridge q = (MainActivity.Bridge) shadowOf(wv()).getJavascriptInterface("Q");
        a.store.toggleBookmark("B", "https://b.example/");
        a.store.addHistory("H", "https://h.example/");
        // "B" is both bookmarked and in history, yet the tiles hold it once, so entries are merged
        // by url and bookmarks come before history.
        a.store.addHistory("B", "https://b.example/");
        JSONArray t = new JSONArray(q.tiles());
        assertEquals(2, t.length());
        assertEquals("https://b.example/", t.getJSONObject(0).getString("u"));
        assertEquals("https://h.example/", t.getJSONObject(1).getString("u"));
        assertEquals("0", q.stats());
        q.go("example.org");
        idle();
        assertEquals("https://example.org", loaded());

        // Once a normal page has started, tiles() gives "[]" and go() loads nothing, so the bridge
        // answers only while the new-tab page is current.
        client().onPageStarted(wv(), "https://example.org/", null);
        assertEquals("[]", q.tiles());
        q.go("other.org");
        idle();
        assertEquals("https://example.org", loaded());
    }

    /**
     * A non-null response from shouldInterceptRequest means the request was answered with an empty
     * body instead of going to the network; the false passed to req marks a subresource.
     */
    private boolean blocked(String url) {
        return client().shouldInterceptRequest(wv(), req(url, false)) != null;
    }

    @Test public void blockerEmptiesListedThirdPartyRequestsAndTheChipOpensTheDashboard() {
        start("https://news.example/");
        client().onPageStarted(wv(), "https://news.example/", null);
        // The block list is loaded in the background, so the test waits until it has entries.
        until(() -> a.blocker.size() > 0);
        assertTrue(blocked("https://stats.g.doubleclick.net/x.js"));
        assertFalse(blocked("https://cdn.news.example/app.js"));
        assertFalse("main frame", client().shouldInterceptRequest(wv(),
            req("https://doubleclick.net/", true)) != null);
        // Only the one blocked subresource is counted, both on the tab and in the blocker's total;
        // the main-frame request was let through.
        assertEquals(1, a.activeTab().blocked);
        assertEquals(1, a.blocker.total());

        shadowOf(wv()).getWebChromeClient().onProgressChanged(wv(), 50);
        // The chip is found as the parent of the second Icon in the decor view, so this depends on
        // the order of icons in the layout.
        View chip = (View) all(a.getWindow().getDecorView(), Icon.class).get(1).getParent();
        assertEquals(View.VISIBLE, chip.getVisibility());
        chip.performClick();
        idle();
        assertTrue(shows("Privacy Dashboard"));
        assertNotNull(find(dialogView(), "doubleclick.net"));

        client().onPageStarted(wv(), "https://www.doubleclick.net/", null);
        // On a page whose site is doubleclick.net itself, a doubleclick.net subdomain is
        // first-party and is not blocked.
        assertFalse("same site", blocked("https://ad.doubleclick.net/x.js"));
    }

    @Test public void privacyDashboardAllowsASiteAndTurnsBlockingOff() {
        start("https://news.example/");
        client().onPageStarted(wv(), "https://news.example/", null);
        until(() -> a.blocker.size() > 0);
        menu("Værktøjer", "Privacy Dashboard");
        tap("Tillad reklamer på news.example");
        assertFalse(blocked("https://ads.doubleclick.net/a"));
        tap("Blokér reklamer på news.example igen");
        assertTrue(blocked("https://ads.doubleclick.net/a"));
        // This row is the global switch: tapping it turns blocking off for every site, not just
        // the allowed one.
        tap("Blokér reklamer og trackere");
        assertFalse(a.blocker.enabled());
        assertFalse(blocked("https://ads.doubleclick.net/a"));
    }

    @Test public void bookmarksAreAddedListedOpenedAndDeleted() {
        start("https://example.org/");
        open("https://example.org/");
        menu("Bogmærke");
        assertTrue(a.store.isBookmarked("https://example.org/"));
        menu("Bogmærker");
        assertNotNull(find(dialogView(), "example.org"));
        // "Slet" deletes the only bookmark, and the emptied panel then shows its empty-list text.
        tap("Slet");
        assertFalse(a.store.isBookmarked("https://example.org/"));
        assertTrue(shows("Ingen bogmærker"));

        a.store.toggleBookmark("Andet", "https://andet.example/");
        menu("Bogmærker", "Andet");
        assertEquals("https://andet.example/", loaded());
    }

    @Test public void historyKeepsNormalPagesNewestFirstAndClears() throws Exception {
        start(null);
        open("https://a.example/");
        open("https://b.example/");
        open("https://a.example/");
        menu("Inkognito");
        open("https://secret.example/");
        JSONArray h = a.store.arr("history");
        // Of the three normal visits, the repeated one is stored once and moved to the front; the
        // page opened in incognito mode is not recorded.
        assertEquals(2, h.length());
        assertEquals("https://a.example/", h.getJSONObject(0).getString("u"));

        menu("Historik", "https://b.example/");
        assertEquals("https://b.example/", loaded());
        menu("Historik", "Ryd historik");
        assertEquals(0, a.store.arr("history").length());
        assertTrue(shows("Ingen historik"));
    }

    @Test public void timeZonesSetHomeAndAZoneChangeIsToldOnResume() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Copenhagen"));
        start(null);
        // The first start records the current zone without telling the user.
        assertNull("no toast on the first start", ShadowToast.getLatestToast());
        menu("Værktøjer", "Tidszoner");
        assertEquals("Europe/Copenhagen", home());
        // No "Gør … til hjemmezone" button is shown while the current zone is already home.
        assertNull(find(dialogView(), "Gør "));
        ShadowDialog.getLatestDialog().dismiss();

        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // The zone is checked again on resume, and a change is reported once; the second pause and
        // resume with the same zone shows no toast.
        ctl.pause().resume();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ny tidszone: Asia/Kolkata. Klokken her er"));
        ShadowToast.reset();
        ctl.pause().resume();
        assertNull("the same zone again", ShadowToast.getLatestToast());

        menu("Værktøjer", "Tidszoner");
        assertNotNull(find(dialogView(), "Tokyo"));
        assertEquals("Europe/Copenhagen", home());
        tap("Gør Asia/Kolkata til hjemmezone");
        assertTrue(shows("Klokken her er den samme som hjemme."));
        assertEquals("Asia/Kolkata", home());
        assertNull(find(dialogView(), "Gør "));
    }

    /** The zone under "Hjemme" in the time zone panel. */
    private static String home() {
        // The zone is read as the second child of the row that holds the "Hjemme: " label, so this
        // depends on that row's layout.
        return ((TextView) ((ViewGroup) find(dialogView(), "Hjemme: ").getParent()).getChildAt(1)).getText().toString();
    }

    /**
     * The offset between the zones is taken at the given instant. For example, in January
     * Copenhagen is UTC+1 and Kolkata UTC+5:30, giving 4 hours 30 minutes ahead; in July
     * Copenhagen is UTC+2, giving 3:30. London at UTC+0 gives the singular "1 time bagud", and
     * Kathmandu at +5:45 against Kolkata gives only "15 minutter", since a zero hour part is left
     * out.
     */
    @Test public void diffTextCountsWholeAndHalfHoursBothWaysAtThatInstant() {
        long jan = 1767225600000L, jul = 1782864000000L;   // 2026-01-01 and 2026-07-01, UTC
        assertEquals("Klokken her er den samme som hjemme.",
            Panels.diffText("Europe/Copenhagen", "Europe/Berlin", jan));
        assertEquals("Klokken her er 4 timer og 30 minutter foran i forhold til hjemme.",
            Panels.diffText("Europe/Copenhagen", "Asia/Kolkata", jan));
        assertEquals("Klokken her er 3 timer og 30 minutter foran i forhold til hjemme.",
            Panels.diffText("Europe/Copenhagen", "Asia/Kolkata", jul));
        assertEquals("Klokken her er 1 time bagud i forhold til hjemme.",
            Panels.diffText("Europe/Copenhagen", "Europe/London", jan));
        assertEquals("Klokken her er 15 minutter foran i forhold til hjemme.",
            Panels.diffText("Asia/Kolkata", "Asia/Kathmandu", jan));
    }

    @Test public void settingsChangeSearchSwitchesAndClearData() {
        start("https://example.org/");
        a.store.addHistory("A", "https://a.example/");
        menu("Indstillinger", "DuckDuckGo");
        // The first EditText in the window is the omnibox; sending IME_ACTION_GO runs its search
        // with the engine just chosen.
        EditText omni = all(a.getWindow().getDecorView(), EditText.class).get(0);
        omni.setText("kaffe");
        omni.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://duckduckgo.com/?q=kaffe", loaded());

        menu("Indstillinger", "Mørke sider");
        assertEquals(WebSettings.FORCE_DARK_ON, wv().getSettings().getForceDark());
        // Forced dark pages only take effect while the app targets API 32 or lower, so this guards
        // the assertion above it.
        assertTrue("setForceDark acts only in apps that target 32 or lower", a.getApplicationInfo().targetSdkVersion <= 32);
        tap("Fjern sporingsparametre");
        // After the tap, a main-frame url that carries utm_source is left for the WebView to load
        // itself (false).
        assertFalse(client().shouldOverrideUrlLoading(wv(), req("https://s.example/?utm_source=x", true)));

        tap("Ryd browserdata");
        // Clearing data asks for confirmation first; only the positive button clears history and
        // shows the toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, a.store.arr("history").length());
        assertEquals("Browserdata er ryddet", ShadowToast.getTextOfLatestToast());
    }
}
