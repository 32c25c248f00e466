/*
 * Runs sign-in and bookmark sync end to end. Logging in from the menu opens a tab; signIn fetches
 * that tab's page and posts the form over HTTP, and the test then polls until the app has stored
 * the account and the server holds bookmark data. cloud reads that data back with whatever key the
 * app has stored. The tests cover a second device made by clearing preferences, logout, an
 * unreachable server, and the rules by which sync merges, filters and reports errors.
 */
package com.galrifen.browser;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppCase {

    /** The stand-in's sign-in page, filled in and sent as the tab would. */
    private static String signIn(String url, String email) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // The first request only checks that the page holds a form; its body is not used further.
        assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<form"));
        // Resolving "/signin" against url keeps its scheme, host and port and replaces only the
        // path.
        HttpURLConnection c = (HttpURLConnection) new URL(new URL(url), "/signin").openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            // The id is everything after the first "id=" in url, so it must be the last query
            // parameter. The email is form-encoded, which turns "@" into "%40".
            os.write(("id=" + url.substring(url.indexOf("id=") + 3) + "&email="
                + URLEncoder.encode(email, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private String cloud() {
        // Any failure, whether network or JSON, reads as "", which the polling in
        // logInThroughThePanel treats as not synced yet.
        try { return Account.req("GET", "/api/sync/bookmarks", a.store.str("key", ""), null).optString("data"); }
        catch (Exception e) { return ""; }
    }

    private String toastAfter(String... path) {
        // Resetting first ensures that a toast from an earlier step is not taken as the answer to
        // this menu path.
        ShadowToast.reset();
        menu(path);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private void logInThroughThePanel(String email) throws Exception {
        // The count is taken first, so the wait below ends only when the sign-in tab has been
        // opened.
        int before = tabs();
        menu("Log ind", "Log ind med Google");
        until(() -> tabs() == before + 1);
        assertTrue(signIn(loaded(), email).contains("Du er logget ind"));
        // Both must hold: the account is stored and the first sync has put data on the server.
        until(() -> Account.loggedIn(a.store) && !cloud().isEmpty());
    }

    @Test public void loginSyncsBookmarksAcrossDevicesAndLogoutForgetsTheAccount() throws Exception {
        start(null);
        String anonymous = a.store.str("key", "");
        logInThroughThePanel("ann@example.org");
        assertEquals("ann@example.org", a.store.str("accountEmail", ""));
        assertEquals("google", a.store.str("accountProvider", ""));
        // Logging in replaces the anonymous key with the account's key.
        assertNotEquals(anonymous, a.store.str("key", ""));

        a.store.toggleBookmark("Kaffe", "https://kaffe.example/");
        assertEquals("1 bogmærker er synkroniseret", toastAfter("ann@example.org", "Synkronisér bogmærker"));
        assertTrue(cloud().contains("kaffe.example"));

        // With the preferences cleared, the next Store sees no key and starts fresh with a new
        // anonymous key, much as a second phone would.
        a.getSharedPreferences("galrifen", 0).edit().clear().commit();   // the second phone
        start(null);
        a.store.toggleBookmark("Te", "https://te.example/");
        logInThroughThePanel("ann@example.org");
        // The server's bookmark arrives while the local one made before login stays, so sync
        // merges the two sets instead of overwriting one with the other.
        until(() -> a.store.isBookmarked("https://kaffe.example/"));
        assertTrue(a.store.isBookmarked("https://te.example/"));

        assertEquals("Du er logget ud", toastAfter("ann@example.org", "Log ud"));
        assertFalse(Account.loggedIn(a.store));
        // After logout the menu offers "Log ind" again instead of the account's email.
        navCell(4).performClick();
        idle();
        assertTrue(shows("Ny fane"));
        assertNotNull(find(dialogView(), "Log ind"));
    }

    @Test public void syncWithTheServerDownSaysSo() throws Exception {
        start(null);
        Account.apply(a.store, new JSONObject().put("key", "k").put("email", "x@example.org").put("provider", "google"));
        // Points sync at a local port where the connection is expected to be refused, so the
        // request fails to connect.
        System.setProperty("sync.server", "http://127.0.0.1:1");
        assertEquals("Kunne ikke nå serveren. Tjek din forbindelse.",
            toastAfter("x@example.org", "Synkronisér bogmærker"));
    }

    @Test public void syncPutsTheCloudFirstTakesWebAddressesOnlyAndStopsOnServerErrors() throws Exception {
        start(null);
        logInThroughThePanel("bo@example.org");
        String key = a.store.str("key", "");
        Account.req("PUT", "/api/sync/bookmarks", key, new JSONObject().put("data", new JSONArray()
            .put(new JSONObject().put("url", "https://a.example/").put("title", "Sky A").put("id", 7))
            .put(new JSONObject().put("url", "javascript:alert(1)").put("title", "J"))
            .put(new JSONObject().put("url", "https://a.example/").put("title", "Igen")).toString()));
        a.store.setArr("bookmarks", new JSONArray()
            .put(new JSONObject().put("t", "Lokal A").put("u", "https://a.example/"))
            .put(new JSONObject().put("t", "B").put("u", "https://b.example/"))
            .put(new JSONObject().put("t", "F").put("u", "ftp://f.example/")));
        // Worked case: a.example from the server, then b.example from the local list, gives 2. The
        // javascript: and ftp: entries are dropped, and the repeated a.example is kept once.
        assertEquals(2, Account.syncBookmarks(a.store));
        JSONArray bm = a.store.arr("bookmarks");
        // The server's entry comes first and wins on a shared address, bringing its title and its
        // id with it.
        assertEquals("Sky A", bm.getJSONObject(0).getString("t"));
        assertEquals(7, bm.getJSONObject(0).getInt("id"));
        assertEquals("https://b.example/", bm.getJSONObject(1).getString("u"));
        assertEquals(2, new JSONArray(cloud()).length());

        // With a key the server does not know, sync throws the server's message, and the local
        // list keeps both entries.
        a.store.setStr("key", "ukendt");
        try { Account.syncBookmarks(a.store); fail(); }
        catch (Exception e) { assertEquals("Ukendt nøgle. Log ind igen.", e.getMessage()); }
        assertEquals(2, a.store.arr("bookmarks").length());
    }
}
