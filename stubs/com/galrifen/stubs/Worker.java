/*
 * STAND-IN for the user's own Worker, the sync server behind https://sync.example. It runs in
 * process on a free loopback port; start() points the app's "sync.server" setting at it. It does
 * the Worker's work for this app with JSON answers: sign-in (Google and Microsoft sign-in are not
 * rebuilt: a plain form asks for an email, and the same email always gets the same key), the
 * bookmark collection per key, and /api/ai, where a language model is not rebuilt either: the
 * reply is taken from the text it was sent.
 */
package com.galrifen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Worker {
    private static Worker running;

    private final HttpServer server;
    private final Map<String, String> keyByEmail = new ConcurrentHashMap<>();
    /** Login id -> {provider, email, key} (email and key once done). */
    private final Map<String, JSONObject> logins = new ConcurrentHashMap<>();
    private final Map<String, String> collections = new ConcurrentHashMap<>();

    public Worker() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts one Worker for this process and points the app at it. */
    public static synchronized Worker start() throws IOException {
        if (running == null) running = new Worker();
        System.setProperty("sync.server", running.base());
        return running;
    }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    private void handle(HttpExchange x) throws IOException {
        try {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String route = x.getRequestMethod() + " " + x.getRequestURI().getPath();
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            String key = x.getRequestHeaders().getFirst("x-key");
            switch (route) {
                case "POST /api/auth/start": {
                    String provider = new JSONObject(body).optString("provider");
                    if (!provider.equals("google") && !provider.equals("microsoft")) {
                        json(x, 400, error("Ukendt login-udbyder"));
                        return;
                    }
                    String id = UUID.randomUUID().toString();
                    logins.put(id, new JSONObject().put("provider", provider));
                    json(x, 200, ok().put("id", id).put("url", base() + "/signin?id=" + id));
                    return;
                }
                case "GET /signin":
                    page(x, logins.containsKey(q.get("id")) ? signinForm(q.get("id"), "") : "Ukendt login.");
                    return;
                case "POST /signin": {
                    Map<String, String> f = form(body);
                    JSONObject login = logins.get(f.get("id"));
                    String email = f.getOrDefault("email", "").trim().toLowerCase();
                    if (login == null) { page(x, "Ukendt login."); return; }
                    if (!email.matches("[^@\\s]+@[^@\\s]+")) {
                        page(x, signinForm(f.get("id"), "Skriv en gyldig e-mailadresse."));
                        return;
                    }
                    login.put("email", email).put("key",
                        keyByEmail.computeIfAbsent(email, e -> UUID.randomUUID().toString()));
                    page(x, "Du er logget ind som " + email + ". Gå tilbage til appen.");
                    return;
                }
                case "GET /api/auth/poll": {
                    JSONObject login = logins.get(q.get("id"));
                    if (login == null) { json(x, 404, error("Ukendt login")); return; }
                    if (!login.has("key")) { json(x, 200, ok().put("done", false)); return; }
                    String email = login.getString("email");
                    json(x, 200, ok().put("done", true).put("key", login.getString("key"))
                        .put("email", email).put("name", email.substring(0, email.indexOf('@')))
                        .put("provider", login.getString("provider")));
                    return;
                }
                case "GET /api/sync/bookmarks":
                case "PUT /api/sync/bookmarks": {
                    if (key == null || !keyByEmail.containsValue(key)) {
                        json(x, 401, error("Ukendt nøgle. Log ind igen."));
                        return;
                    }
                    if (route.startsWith("PUT")) {
                        collections.put(key, new JSONObject(body).getString("data"));
                        json(x, 200, ok());
                    } else if (!collections.containsKey(key)) {
                        json(x, 404, error("Samlingen findes ikke"));
                    } else {
                        json(x, 200, ok().put("data", collections.get(key)));
                    }
                    return;
                }
                case "POST /api/ai": {
                    JSONObject r = new JSONObject(body);
                    JSONArray m = r.optJSONArray("messages");
                    if (m == null || m.length() == 0) { json(x, 400, error("Ingen beskeder")); return; }
                    json(x, 200, ok().put("reply", reply(m, r.optInt("max_tokens", 200))));
                    return;
                }
                default:
                    json(x, 404, error("Findes ikke"));
            }
        } catch (Exception e) {
            json(x, 400, error("Ugyldig forespørgsel"));
        }
    }

    /**
     * The model's stand-in: the longest message's last paragraph (prompts put their material
     * there) as it was sent, up to the end of its third sentence, cut to maxTokens words.
     */
    static String reply(JSONArray messages, int maxTokens) {
        String longest = "";
        for (int i = 0; i < messages.length(); i++) {
            JSONObject o = messages.optJSONObject(i);
            String c = o == null ? "" : o.optString("content");
            if (c.length() > longest.length()) longest = c;
        }
        String[] paras = longest.trim().split("\n\\s*\n");
        String last = paras[paras.length - 1];
        Matcher e = Pattern.compile("[.!?](?=\\s)").matcher(last);
        int end = last.length();
        for (int n = 0; e.find(); ) if (++n == 3) { end = e.end(); break; }
        String s = last.substring(0, end);
        Matcher w = Pattern.compile("\\S+").matcher(s);
        for (int n = 0; w.find(); ) if (++n == maxTokens) return s.substring(0, w.end());
        return s;
    }

    private static String signinForm(String id, String err) {
        return "<h2>Log ind</h2><p style='color:#b00'>" + err + "</p>"
            + "<form method='post' action='/signin'><input type='hidden' name='id' value='" + id + "'>"
            + "<p><input type='email' name='email' placeholder='E-mail'></p>"
            + "<p><button type='submit'>Log ind</button></p></form>";
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static JSONObject ok() throws Exception { return new JSONObject().put("ok", true); }

    private static JSONObject error(String msg) {
        try { return new JSONObject().put("ok", false).put("error", msg); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static void page(HttpExchange x, String html) throws IOException {
        send(x, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset='utf-8'>"
            + "<meta name='viewport' content='width=device-width'></head><body>" + html + "</body></html>");
    }

    private static void json(HttpExchange x, int code, JSONObject o) throws IOException {
        send(x, code, "application/json", o.toString());
    }

    private static void send(HttpExchange x, int code, String type, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("content-type", type);
        x.sendResponseHeaders(code, b.length);
        try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }
}
