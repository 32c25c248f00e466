/*
 * Reads imported files: whole streams as UTF-8 text with a size limit, and bookmark files in the
 * Netscape HTML format that Chrome, Edge and Firefox export. Only http:// and https:// addresses
 * are taken in, the same filter that bookmark sync uses.
 */
package com.galrifen.browser;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Import af bogmærker og hjælp til at læse filer. */
final class Importer {
    /** Et link i en bogmærkefil: <A HREF="...">titel</A>. */
    private static final Pattern LINK = Pattern.compile(
        "<a\\s[^>]*?href\\s*=\\s*\"([^\"]*)\"[^>]*>(.*?)</a>",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private Importer() {}

    /** Hele strømmen som UTF-8-tekst; mere end limit bytes er en fejl. */
    static String readAll(InputStream is, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) {
            if (out.size() + n > limit) throw new IOException("Filen er for stor.");
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Kun rene web-adresser. */
    static boolean web(String url) {
        if (url == null) return false;
        String u = url.trim().toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://");
    }

    private static String decode(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    /** Læg bogmærkefilens web-links i "bookmarks", uden dubletter. Returnerer antallet tilføjet. */
    static int bookmarks(Store store, String html) throws Exception {
        Matcher m = LINK.matcher(html);
        JSONArray bm = store.arr("bookmarks");
        Set<String> have = new HashSet<>();
        for (int i = 0; i < bm.length(); i++) {
            JSONObject o = bm.optJSONObject(i);
            if (o != null) have.add(o.optString("u"));
        }
        int found = 0, added = 0;
        while (m.find()) {
            found++;
            String u = decode(m.group(1));
            if (!web(u) || !have.add(u)) continue;
            bm.put(Store.entry(decode(m.group(2)), u));
            added++;
        }
        if (found == 0) throw new Exception("Filen indeholder ingen bogmærker.");
        store.setArr("bookmarks", bm);
        return added;
    }
}
