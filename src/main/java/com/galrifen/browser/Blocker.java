/*
 * Decides whether a request host is an ad server by matching the host and its parent domains
 * against a list read from the blocklist.txt asset on a background thread. Nothing is blocked
 * until that load finishes, and same-site requests or requests on allowed sites are never blocked.
 * Block counts are kept per registrable domain and as a session count added to a stored base.
 * flush writes the top domains, commitTotal folds the session into the base, and the allow list is
 * saved on every toggle.
 */
package com.galrifen.browser;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Annoncespærring ud fra en domæneliste, der ligger i appen som
 * assets/blocklist.txt. Et domæne spærrer sig selv + alle underdomæner.
 * Tæller blokeringer samlet og pr. domæne, og holder en liste over undtagne sites.
 */
final class Blocker {
    /**
     * Guarded by synchronizing on itself, since load fills it from a worker thread while lookups
     * read it.
     */
    private final Set<String> hosts = new HashSet<>(100000);

    private final Store store;

    Blocker(Store store) {
        this.store = store;
        // gendan tidligere opsamlet statistik og undtagelser
        JSONObject jo = store.obj("blockedDomains"); Iterator<String> ks = jo.keys();
        // byDomain and allow are declared further down, but field initializers run before the
        // constructor body, so both exist here.
        while (ks.hasNext()) { String k = ks.next(); byDomain.put(k, jo.optInt(k)); }
        JSONArray arr = store.arr("allowSites"); for (int i = 0; i < arr.length(); i++) allow.add(arr.optString(i));
    }

    /** Indlæs den medfølgende blocklist i baggrunden. */
    void load(Context c) {
        Ui.bg(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getAssets().open("blocklist.txt")))) {
                Set<String> tmp = new HashSet<>(100000); String line;
                while ((line = r.readLine()) != null) {
                    // Blank lines and lines starting with # are skipped; every other trimmed line
                    // is one host entry.
                    line = line.trim(); if (line.isEmpty() || line.charAt(0) == '#') continue;
                    tmp.add(line);
                }
                // Entries are gathered in a private set and added under the lock in one step.
                // ready is set only afterwards, so lookups never wait on the file reading.
                synchronized (hosts) { hosts.addAll(tmp); }
                ready = true;
            } catch (Exception ignored) { /* fil mangler → ingen spærring, men ingen crash */ }
        });
    }

    private volatile boolean ready = false;
    int size() { synchronized (hosts) { return hosts.size(); } }

    boolean enabled() { return store.bool("adblock", true); }

    /** Groft registrerbart domæne (eTLD+1): to-bogstavs-TLD'er med kort andet
     *  niveau (fx co.uk, com.au) beholder tre niveauer. */
    static String reg(String h) {
        String[] p = h.split("\\.");
        // Example: "x.y.co.uk" gives y.co.uk because the last label has two letters and the one
        // before it at most three, and "news.site.com" gives site.com. A name with two labels or
        // fewer comes back unchanged.
        if (p.length <= 2) return h;
        if (p[p.length - 1].length() == 2 && p[p.length - 2].length() <= 3) return p[p.length - 3] + "." + p[p.length - 2] + "." + p[p.length - 1];
        return p[p.length - 2] + "." + p[p.length - 1];
    }

    /**
     * true = domænet eller et af dets forældre-domæner står i listen. Skrælles op
     * ét punktum-niveau ad gangen, men aldrig helt ned til den bare TLD ("com"/"de").
     */
    private boolean listed(String host) {
        synchronized (hosts) {
            String h = host;
            // For "a.ads.net" the loop checks a.ads.net, then ads.net, and stops once only "net"
            // would remain. A host without a dot is checked once as is.
            while (true) { if (hosts.contains(h)) return true; int i = h.indexOf('.'); if (i < 0) return false; h = h.substring(i + 1); if (h.indexOf('.') < 0) return false; }
        }
    }

    /** Kendt annonceserver, og ikke undtaget. Samme site spærres aldrig. */
    boolean shouldBlock(String host, String pageHost) {
        if (!ready) return false; // før listen er indlæst: ingen spærring
        if (host == null || host.isEmpty() || !enabled()) return false;
        if (pageHost != null && !pageHost.isEmpty()) {
            if (allow.contains(reg(pageHost))) return false;   // sitet er undtaget
            if (reg(host).equals(reg(pageHost))) return false;  // samme rodsite = ikke annonce
        }
        return listed(host);
    }

    // --- Statistik -----------------------------------------------------------
    volatile long sessionCount = 0; // blokeringer siden sidste commitTotal()
    final Map<String, Integer> byDomain = new ConcurrentHashMap<>();

    /**
     * Increments the session count and the per-domain entry keyed by reg(host), one request
     * thread at a time.
     */
    synchronized void count(String host) { sessionCount++; String rd = reg(host); Integer c = byDomain.get(rd); byDomain.put(rd, c == null ? 1 : c + 1); }

    /** Skriv statistikken til disk (de 150 mest blokerede domæner + total). */
    void flush() {
        try {
            JSONObject jo = new JSONObject();
            List<Map.Entry<String, Integer>> e = new ArrayList<>(byDomain.entrySet());
            // Sorted by count, highest first. Only the first 150 are written, so lower-ranked
            // domains are dropped from the stored object.
            Collections.sort(e, (a, b) -> b.getValue() - a.getValue());
            for (int i = 0; i < e.size() && i < 150; i++) jo.put(e.get(i).getKey(), e.get(i).getValue());
            store.setObj("blockedDomains", jo);
            store.setLng("blockedTotal", store.lng("blockedTotalBase", 0) + sessionCount);
        } catch (Exception ignored) {}
    }
    /**
     * Running total: the stored base plus blocks counted since the last commitTotal.
     */
    long total() { return store.lng("blockedTotalBase", 0) + sessionCount; }

    /** Læg sessionens tal over i den gemte total og nulstil sessionen. */
    synchronized void commitTotal() {
        // total() is read before sessionCount is reset, so the fold loses no counted blocks.
        store.setLng("blockedTotalBase", total());
        sessionCount = 0L;
    }

    // --- Undtagelser pr. site ------------------------------------------------
    final Set<String> allow = new HashSet<>();
    /**
     * remove returns false when the site was not listed, so one call either adds or removes it.
     * The whole set is then saved under "allowSites".
     */
    void toggleAllow(String host) { String rd = reg(host); if (!allow.remove(rd)) allow.add(rd); JSONArray arr = new JSONArray(); for (String a : allow) arr.put(a); store.setArr("allowSites", arr); }

    // --- Sporings-parametre i URL'er -----------------------------------------
    /** Query-parametre, der fjernes fra adresser. */
    static final String[] STRIP = { "utm_source","utm_medium","utm_campaign","utm_term","utm_content","utm_id","fbclid","gclid","dclid","msclkid","mc_eid","igshid","yclid","_hsenc","_hsmi","mkt_tok","ref_src" };

    /** Adressen uden sporings-parametre, eller null hvis intet blev fjernet. */
    static String strip(String url) {
        try {
            // Returns null for a URL with no query, an opaque URI, or any parse error. The kept
            // parameters are rejoined as they were written.
            Uri u = Uri.parse(url); if (u.getQuery() == null || u.isOpaque()) return null;
            boolean removed = false; StringBuilder q = new StringBuilder();
            for (String p : u.getEncodedQuery().split("&")) {
                String k = Uri.decode(p.split("=", 2)[0]);
                boolean bad = false; for (String s : STRIP) if (s.equals(k)) { bad = true; break; }
                // Names must match exactly, case included, and kept parameters stay exactly as
                // written. Example: ?utm_source=x&id=5 becomes ?id=5.
                if (bad) removed = true; else q.append(q.length() > 0 ? "&" : "").append(p);
            }
            // null when nothing matched, so callers can tell an unchanged URL from a cleaned one.
            return removed ? u.buildUpon().encodedQuery(q.length() > 0 ? q.toString() : null).build().toString() : null;
        } catch (Exception e) { return null; }
    }
}
