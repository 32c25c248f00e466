/*
 * Talks to the sync server over HTTPS with JSON and keeps this device's account state in Store
 * under "key", "accountEmail" and "accountProvider". req is the single transport: every call sends
 * the stored key in an x-key header and turns any failure into an Exception with a Danish message
 * ready to show. apply and logout switch the stored key between a logged-in key and a fresh
 * anonymous one, while loggedIn only checks that an email is stored. syncBookmarks uses the
 * current key to read the cloud collection, merge it with the local "bookmarks" array, save the
 * result locally and then upload it.
 */
package com.galrifen.browser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Konto og bogmærke-synk mod sync-serveren. Enten logget ind på en nøgle,
 *  eller en tilfældig anonym nøgle. */
final class Account {

    /** Kald serveren og få JSON tilbage. Kaster med dansk besked ved netfejl. */
    static JSONObject req(String method, String path, String key, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("sync.server", "https://sync.example") + path).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(15000); c.setReadTimeout(20000);
            if (key != null) c.setRequestProperty("x-key", key);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("content-type", "application/json");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // Statuses of 400 and up carry their JSON in the error stream. A null stream becomes
            // an empty string, which org.json rejects, so that case ends in the "unexpected reply"
            // exception with the status code.
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            // 4 << 20 is 4,194,304, passed as the limit argument to Importer.readAll.
            String s = is == null ? "" : Importer.readAll(is, 4 << 20);
            // The parse exception is not an IOException, so it passes the catch below unchanged;
            // only transport errors get the connection message.
            try { return new JSONObject(s); }
            catch (Exception e) { throw new Exception("Serveren svarede uventet (" + code + ")"); }
        } catch (IOException e) {
            throw new Exception("Kunne ikke nå serveren. Tjek din forbindelse.");
        } finally { c.disconnect(); }
    }

    static boolean loggedIn(Store store) { return !store.str("accountEmail", "").isEmpty(); }

    /** Gem en login/registrering som denne enheds nøgle. */
    static void apply(Store store, JSONObject poll) {
        store.setStr("key", poll.optString("key"));
        String email = poll.optString("email");
        // optString returns "Logget ind" only when "name" is absent. A present but empty name
        // leaves email empty, and the next statement then stores the same text.
        if (email.isEmpty()) email = poll.optString("name", "Logget ind");
        store.setStr("accountEmail", email.isEmpty() ? "Logget ind" : email);
        store.setStr("accountProvider", poll.optString("provider"));
    }

    /** Log ud: frisk anonym nøgle. */
    static void logout(Store store) {
        store.setStr("key", Store.newKey());
        store.setStr("accountEmail", "");
        store.setStr("accountProvider", "");
    }

    /**
     * Synk bogmærker med skyen (skyens udgave først, dubletter ud),
     * skriv samlingen tilbage til appen og op til serveren. Returnerer antallet.
     * Kaster med dansk besked ved fejl.
     */
    static int syncBookmarks(Store store) throws Exception {
        String key = store.str("key", "");
        Map<String, JSONObject> merged = new LinkedHashMap<>();
        // The GET result is checked even when ok is false. An error containing "findes ikke"
        // counts as an empty cloud collection, and any other error aborts before local data is
        // touched.
        JSONObject get = req("GET", "/api/sync/bookmarks", key, null);
        if (get.optBoolean("ok")) {
            JSONArray cloud = new JSONArray(get.optString("data", "[]"));
            for (int i = 0; i < cloud.length(); i++) {
                JSONObject o = cloud.optJSONObject(i); if (o == null) continue;
                // kun rene web-adresser (samme http/https-filter som import)
                String u = o.optString("url");
                // Cloud entries go in first, so for a URL on both sides the cloud title, ts and id
                // win, and duplicates inside the cloud keep their first occurrence. Example: cloud
                // [A] and local [A, B] give merged A (cloud version) then B.
                if (!Importer.web(u) || merged.containsKey(u)) continue;
                JSONObject e = new JSONObject().put("t", o.optString("title", u))
                        .put("u", u).put("ts", o.optLong("ts"));
                if (o.has("id")) e.put("id", o.get("id"));
                merged.put(u, e);
            }
        } else {
            // ingen samling endnu er ikke en fejl — den oprettes når vi gemmer
            if (!get.optString("error").toLowerCase().contains("findes ikke"))
                throw new Exception(get.optString("error", "Fejl"));
        }
        JSONArray local = store.arr("bookmarks");
        long base = System.currentTimeMillis();
        for (int i = 0; i < local.length(); i++) {
            JSONObject o = local.optJSONObject(i); if (o == null) continue;
            String u = o.optString("u");
            // kun rene web-adresser, og ikke dem skyen allerede har (skyen vinder)
            if (!Importer.web(u) || merged.containsKey(u)) continue;
            // Local-only entries get id base + i from the current time, so ids within one sync
            // differ by the index. ts defaults to base when missing.
            merged.put(u, new JSONObject().put("t", o.optString("t", u))
                    .put("u", u).put("id", base + i).put("ts", o.optLong("ts", base)));
        }
        JSONArray app = new JSONArray(), cloudOut = new JSONArray();
        int n = 0;
        for (JSONObject o : merged.values()) { // højst 3000 bogmærker
            // n is tested before it is incremented, so entries with n from 0 through 2999 are kept
            // and the rest are dropped, both locally and in the upload.
            if (n++ >= 3000) break;
            app.put(o);
            cloudOut.put(new JSONObject().put("id", o.opt("id")).put("url", o.optString("u"))
                    .put("title", o.optString("t")).put("icon", "").put("ts", o.optLong("ts")));
        }
        // The local list is saved before the PUT, so the merged list has already replaced the
        // app's bookmarks when the upload fails.
        store.setArr("bookmarks", app);
        JSONObject put = req("PUT", "/api/sync/bookmarks", key,
                new JSONObject().put("data", cloudOut.toString()).put("updated", System.currentTimeMillis()));
        if (!put.optBoolean("ok")) throw new Exception(put.optString("error", "Kunne ikke gemme på serveren"));
        // Returns the number kept, at most 3000.
        return app.length();
    }
}
