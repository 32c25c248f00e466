package com.galrifen.browser;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.net.URI;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The in-browser password manager.
 * Each secret is AES-256-GCM encrypted with a key that lives in the Android
 * KeyStore; only ciphertext sits in the store.
 */
final class Pw {

    /**
     * Mirrors one stored JSON entry; pw holds the Base64 output of enc, never plaintext, and
     * host() is derived from origin on every call.
     */
    static final class Item {
        String id, origin, user, pw; long ts;
        String host() { return hostOf(origin); }
    }

    private static final String ALIAS = "quantum_pw";
    /**
     * The only place entries live; Pw keeps no cached copy between calls.
     */
    private final Store store;

    Pw(Store store) { this.store = store; }

    /* ---- url helpers ------------------------------------------------- */

    static String hostOf(String url) {
        try {
            String h = new URI(url).getHost();
            return h == null ? "" : h.toLowerCase().replaceFirst("^www\\.", "");
        } catch (Exception e) { return ""; }
    }

    static String originOf(String url) {
        try {
            URI u = new URI(url);
            // Only http and https URLs with a host yield an origin; anything else returns "",
            // which save rejects.
            if (u.getHost() == null) return "";
            String s = u.getScheme();
            if (!"http".equals(s) && !"https".equals(s)) return "";
            return s + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
        } catch (Exception e) { return ""; }
    }

    /* ---- KeyStore-AES-GCM -------------------------------------------- */

    private SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // load(null) must run before the AndroidKeyStore can be queried.
        ks.load(null);
        // The first call creates a 256-bit GCM key with no padding; later calls fetch it by alias,
        // so every stored password depends on this one alias.
        if (!ks.containsAlias(ALIAS)) {
            KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            g.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256).build());
            return g.generateKey();
        }
        return (SecretKey) ks.getKey(ALIAS, null);
    }

    String enc(String plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher chooses a fresh one for each encryption, and it is read
        // back after init.
        c.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = c.getIV(), ct = c.doFinal(plain.getBytes("UTF-8"));
        // Stored layout is the IV followed by the ciphertext with its GCM tag, Base64 encoded
        // without line breaks; dec splits it at the same point.
        byte[] all = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(ct, 0, all, iv.length, ct.length);
        return Base64.encodeToString(all, Base64.NO_WRAP);
    }

    String dec(String b64) throws Exception {
        byte[] all = Base64.decode(b64, Base64.NO_WRAP);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // Assumes a 12-byte IV at the front and a 128-bit tag; doFinal throws if the data was
        // altered or was encrypted under another key.
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, 12));
        return new String(c.doFinal(all, 12, all.length - 12), "UTF-8");
    }

    /**
     * True when the key can be loaded or created; any KeyStore failure yields false.
     */
    boolean available() { try { key(); return true; } catch (Exception e) { return false; } }

    /* ---- storage ------------------------------------------------------ */

    List<Item> all() {
        List<Item> out = new ArrayList<>();
        JSONArray a = store.arr("pw");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            // Non-object entries are skipped, and missing fields become "" or 0 through the opt
            // getters.
            if (o == null) continue;
            Item it = new Item();
            it.id = o.optString("id"); it.origin = o.optString("o"); it.user = o.optString("u");
            it.pw = o.optString("p"); it.ts = o.optLong("ts");
            out.add(it);
        }
        return out;
    }

    private void write(List<Item> items) {
        JSONArray a = new JSONArray();
        try {
            for (Item it : items)
                a.put(new JSONObject()
                        .put("id", it.id).put("o", it.origin).put("u", it.user)
                        .put("p", it.pw).put("ts", it.ts));
        } catch (Exception ignored) {}
        // Replaces the whole array, so any entry left out of items is deleted.
        store.setArr("pw", a);
    }

    /** Saved credentials for this host (matched across scheme/port).
     *  The password stays encrypted in the returned items. */
    List<Item> forHost(String host) {
        List<Item> out = new ArrayList<>();
        // A null or empty host returns an empty list without reading the store.
        if (host == null || host.isEmpty()) return out;
        for (Item it : all()) if (host.equals(it.host())) out.add(it);
        return out;
    }

    /** Entry for the same site and the same username, or null. */
    Item find(String origin, String user) {
        String h = hostOf(origin);
        // The username must match exactly and case-sensitively; the first match in stored order is
        // returned.
        for (Item it : all()) if (h.equals(it.host()) && it.user.equals(user)) return it;
        return null;
    }

    void save(String origin, String user, String pw) throws Exception {
        String o = originOf(origin);
        // The Exception message is the text shown for an invalid site or an empty password.
        if (o.isEmpty() || pw == null || pw.isEmpty()) throw new Exception("Ugyldigt websted eller tom adgangskode");
        // A null username is stored as "", so an entry saved without a username matches later
        // saves that also lack one.
        String u = user == null ? "" : user;
        List<Item> items = all();
        String h = hostOf(o);
        for (Item it : items) {
            if (h.equals(it.host()) && it.user.equals(u)) {
                it.pw = enc(pw); it.ts = System.currentTimeMillis();
                write(items); return;
            }
        }
        Item n = new Item();
        // New entries get a random UUID and are appended at the end.
        n.id = UUID.randomUUID().toString();
        n.origin = o; n.user = u; n.pw = enc(pw); n.ts = System.currentTimeMillis();
        items.add(n); write(items);
    }

    void update(String id, String user, String pw) throws Exception {
        List<Item> items = all();
        // Every entry with this id is changed. A null user keeps the old name, a null or empty pw
        // keeps the old ciphertext, and the timestamp is always refreshed.
        for (Item it : items) if (it.id.equals(id)) {
            if (user != null) it.user = user;
            if (pw != null && !pw.isEmpty()) it.pw = enc(pw);
            it.ts = System.currentTimeMillis();
        }
        write(items);
    }

    void remove(String id) {
        List<Item> items = all(), out = new ArrayList<>();
        // An unknown id writes the same list back unchanged.
        for (Item it : items) if (!it.id.equals(id)) out.add(it);
        write(out);
    }

    /* ---- the "Never" list --------------------------------------------- */

    boolean never(String host) {
        JSONArray a = store.arr("pwNever");
        // Exact string comparison, so the host must be passed in the same form that was used in
        // setNever.
        for (int i = 0; i < a.length(); i++) if (host.equals(a.optString(i))) return true;
        return false;
    }

    void setNever(String host, boolean on) {
        JSONArray a = store.arr("pwNever"), out = new JSONArray();
        // The array is rebuilt without host, which also drops duplicates, and host is appended
        // once when on is true.
        for (int i = 0; i < a.length(); i++) if (!host.equals(a.optString(i))) out.put(a.optString(i));
        if (on) out.put(host);
        store.setArr("pwNever", out);
    }

    /* ---- generator ------------------------------------------------------ */

    static String generate(int len) {
        // Leaves out the look-alike characters l, o, I, O, 0 and 1.
        String set = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789!#$%&*?-_";
        SecureRandom r = new SecureRandom();
        StringBuilder b = new StringBuilder();
        // Each character is drawn uniformly with SecureRandom; a len of zero or less returns "".
        for (int i = 0; i < len; i++) b.append(set.charAt(r.nextInt(set.length())));
        return b.toString();
    }

    /* ---- import: CSV ---------------------------------------------------------
       The passwords are encrypted right away when each row is saved. */

    static boolean looksLikeCsv(String text) {
        int nl = text.indexOf('\n');
        String head = (nl < 0 ? text : text.substring(0, nl)).toLowerCase();
        // Only the first line is checked, case-insensitively. For example,
        // "name,url,username,password" passes.
        return head.contains("password") && head.contains("url");
    }

    /** A single-pass CSV parser with quoted-field support. */
    static List<List<String>> parseCsv(String t) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>(); StringBuilder cur = new StringBuilder();
        boolean q = false;
        // Strips a leading byte-order mark so the first header name matches.
        if (t.startsWith("\uFEFF")) t = t.substring(1);
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (q) {
                if (c == '"') {
                    // Inside quotes, a doubled quote becomes one literal quote, and commas and
                    // line breaks are kept in the field. Example: a,"b,""c""" parses to the fields
                    // a and b,"c".
                    if (i + 1 < t.length() && t.charAt(i + 1) == '"') { cur.append('"'); i++; }
                    else q = false;
                } else cur.append(c);
            } else {
                // A quote opens quoted mode anywhere in a field, not only at its start.
                if (c == '"') q = true;
                else if (c == ',') { row.add(cur.toString()); cur.setLength(0); }
                else if (c == '\n' || c == '\r') {
                    // CRLF counts as one row break.
                    if (c == '\r' && i + 1 < t.length() && t.charAt(i + 1) == '\n') i++;
                    row.add(cur.toString()); cur.setLength(0);
                    boolean any = false; for (String s : row) if (!s.isEmpty()) any = true;
                    // Rows in which every field is empty, such as blank lines, are dropped.
                    if (any) rows.add(row);
                    row = new ArrayList<>();
                } else cur.append(c);
            }
        }
        row.add(cur.toString());
        // A last row with no trailing newline is kept only if some field is non-empty.
        for (String s : row) if (!s.isEmpty()) { rows.add(row); break; }
        return rows;
    }

    /** @return {saved, skipped} */
    int[] importCsv(String text) throws Exception {
        List<List<String>> rows = parseCsv(text);
        // Needs a header row plus at least one data row.
        if (rows.size() < 2) throw new Exception("Filen er tom.");
        List<String> head = new ArrayList<>();
        for (String s : rows.get(0)) head.add(s.trim().toLowerCase());
        int iu = -1, in = -1, ip = -1;
        for (int i = 0; i < head.size(); i++) {
            String h = head.get(i);
            // For each role, the first column whose name is in the accepted set wins.
            if (iu < 0 && (h.equals("url") || h.equals("login_uri") || h.equals("origin") || h.equals("website"))) iu = i;
            if (in < 0 && (h.equals("username") || h.equals("login_username") || h.equals("user"))) in = i;
            if (ip < 0 && (h.equals("password") || h.equals("login_password"))) ip = i;
        }
        // Only url and password columns are required; without a username column, every row is
        // saved with an empty username.
        if (iu < 0 || ip < 0) throw new Exception("Filen skal have kolonnerne url, username og password.");
        int added = 0, skipped = 0;
        for (int r = 1; r < rows.size(); r++) {
            List<String> row = rows.get(r);
            try {
                // Cells missing from short rows are read as "".
                String url = iu < row.size() ? row.get(iu) : "";
                String pw = ip < row.size() ? row.get(ip) : "";
                String user = in >= 0 && in < row.size() ? row.get(in) : "";
                // Rows without an http(s) origin or without a password are skipped before any
                // encryption happens.
                if (originOf(url).isEmpty() || pw.isEmpty()) { skipped++; continue; }
                // save merges with existing entries for the same host and user, so a re-import
                // updates entries rather than duplicating them, and a later row in the file
                // overwrites an earlier one while both count as added.
                save(url, user, pw);
                added++;
            } catch (Exception e) { skipped++; }
        }
        return new int[]{added, skipped};
    }
}
