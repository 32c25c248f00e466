/*
 * Keeps the app's settings and data in one SharedPreferences file: plain values, and JSON arrays
 * and objects stored as strings. Readers never get null: a missing or broken JSON value reads as
 * an empty array or object. A first start stores a fresh anonymous key under "key", and the
 * current time zone under "lastTz" and "homeTz".
 */
package com.galrifen.browser;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Appens indstillinger og data. */
final class Store {
    /** Historikken holder højst så mange sider. */
    static final int HISTORY_MAX = 500;

    private final SharedPreferences sp;

    Store(Context c) {
        sp = c.getSharedPreferences("galrifen", Context.MODE_PRIVATE);
        if (str("key", "").isEmpty()) {
            String tz = TimeZone.getDefault().getID();
            sp.edit().putString("key", newKey()).putString("lastTz", tz).putString("homeTz", tz).apply();
        }
    }

    /** En tilfældig anonym nøgle. */
    static String newKey() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    String str(String k, String def) { return sp.getString(k, def); }
    void setStr(String k, String v) { sp.edit().putString(k, v).apply(); }
    boolean bool(String k, boolean def) { return sp.getBoolean(k, def); }
    void setBool(String k, boolean v) { sp.edit().putBoolean(k, v).apply(); }
    long lng(String k, long def) { return sp.getLong(k, def); }
    void setLng(String k, long v) { sp.edit().putLong(k, v).apply(); }

    JSONArray arr(String k) {
        try { return new JSONArray(sp.getString(k, "[]")); } catch (Exception e) { return new JSONArray(); }
    }
    void setArr(String k, JSONArray v) { setStr(k, v.toString()); }

    JSONObject obj(String k) {
        try { return new JSONObject(sp.getString(k, "{}")); } catch (Exception e) { return new JSONObject(); }
    }
    void setObj(String k, JSONObject v) { setStr(k, v.toString()); }

    /** En post i historik eller bogmærker: titlen (adressen, hvis den mangler), adressen og nu. */
    static JSONObject entry(String title, String url) throws JSONException {
        return new JSONObject().put("t", title == null || title.isEmpty() ? url : title)
            .put("u", url).put("ts", System.currentTimeMillis());
    }

    /** Nyeste først, én post pr. adresse. */
    synchronized void addHistory(String title, String url) {
        JSONArray h = arr("history"), out = new JSONArray();
        try { out.put(entry(title, url)); } catch (Exception ignored) {}
        for (int i = 0; i < h.length() && out.length() < HISTORY_MAX; i++) {
            JSONObject o = h.optJSONObject(i);
            if (o != null && !url.equals(o.optString("u"))) out.put(o);
        }
        setArr("history", out);
    }

    boolean isBookmarked(String url) {
        JSONArray b = arr("bookmarks");
        for (int i = 0; i < b.length(); i++) {
            JSONObject o = b.optJSONObject(i);
            if (o != null && url.equals(o.optString("u"))) return true;
        }
        return false;
    }

    /** Gemmer siden som bogmærke, eller fjerner den, hvis den allerede er gemt. */
    synchronized void toggleBookmark(String title, String url) {
        JSONArray b = arr("bookmarks"), out = new JSONArray();
        boolean found = false;
        for (int i = 0; i < b.length(); i++) {
            JSONObject o = b.optJSONObject(i);
            if (o == null) continue;
            if (url.equals(o.optString("u"))) found = true; else out.put(o);
        }
        if (!found) try { out.put(entry(title, url)); } catch (Exception ignored) {}
        setArr("bookmarks", out);
    }
}
