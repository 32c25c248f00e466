/*
 * The app's full-screen panels, each a Ui.full dialog built in code: bookmarks, history, account
 * and sync, the password manager, import, the AI page reader, Dream Mode, the privacy dashboard,
 * time zones and settings. A control that changes what a panel shows closes it and opens it
 * again, as the tab overview does.
 */
package com.galrifen.browser;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Appens paneler. */
final class Panels {
    /**
     * ARGB colours used throughout the panels: TEXT for main text, MUTED for secondary lines and
     * hints, and ACCENT for section headings and the large blocked-count figure.
     */
    private static final int TEXT = 0xFFE8EAF6, MUTED = 0xFF9AA3C7, ACCENT = 0xFFF2A93B;
    /** Så længe venter et login på, at brugeren bliver færdig i fanen. */
    static final long LOGIN_MS = 5 * 60 * 1000;
    /** Søgemaskiner: navn og adressens begyndelse. Google er standard; searchUrl bruger den. */
    static final String[][] ENGINES = {
        {"Google", "https://www.google.com/search?q="},
        {"DuckDuckGo", "https://duckduckgo.com/?q="},
        {"Bing", "https://www.bing.com/search?q="},
        {"Ecosia", "https://www.ecosia.org/search?q="},
    };
    /**
     * Pairs a city label with a time zone ID. timezones draws one clock row per pair, in this
     * order, all from the same timestamp.
     */
    static final String[][] WORLD = {
        {"København", "Europe/Copenhagen"}, {"London", "Europe/London"},
        {"New York", "America/New_York"}, {"Los Angeles", "America/Los_Angeles"},
        {"Dubai", "Asia/Dubai"}, {"Delhi", "Asia/Kolkata"}, {"Tokyo", "Asia/Tokyo"},
        {"Sydney", "Australia/Sydney"},
    };

    /**
     * Holds only static panel builders and is never instantiated.
     */
    private Panels() {}

    // ---------- fælles byggeklodser ----------

    private static LinearLayout body(Context c) {
        // Each panel hands this column to Ui.full first and adds its rows afterwards. Because the
        // dialog holds the same view object, rows added before show() still appear.
        LinearLayout b = Ui.vbox(c);
        Ui.pad(b, c, 16, 4, 16, 24);
        return b;
    }

    private static TextView head(Context c, String s) {
        // Section heading in bold accent colour. The extra space above separates it from the
        // section before.
        TextView t = Ui.bold(c, s, 13, ACCENT);
        Ui.pad(t, c, 0, 16, 0, 6);
        return t;
    }

    private static TextView note(Context c, String s) {
        // Muted explanatory line. The panels also use it for empty-list messages, the Dream Mode
        // wait text and the AI or extract label.
        TextView t = Ui.text(c, s, 14, MUTED);
        Ui.pad(t, c, 0, 6, 0, 6);
        return t;
    }

    /** Et kort med titel og undertekst; tryk kører click. Kaldere kan lægge knapper til. */
    private static LinearLayout item(Context c, String title, String sub, View.OnClickListener click) {
        // A card that callers can extend by adding buttons after the text column, as the bookmark
        // "Slet" and never-save "Fjern" buttons do.
        LinearLayout r = Ui.hbox(c);
        r.setBackground(Ui.ripple(c, 0xFF1A2040, 12));
        Ui.pad(r, c, 14, 10, 8, 10);
        LinearLayout texts = Ui.vbox(c);
        TextView t = Ui.text(c, title, 15, TEXT);
        // Single-line text keeps long titles and addresses from making a card taller.
        t.setSingleLine(true);
        texts.addView(t);
        if (sub != null && !sub.isEmpty()) {
            TextView s = Ui.text(c, sub, 12, MUTED);
            s.setSingleLine(true);
            texts.addView(s);
        }
        // Zero width with weight 1 lets the texts take whatever width is left, so any button added
        // later sits at the right edge at its natural size.
        r.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // A null click leaves the card inert, as the clock rows and the blocked-domain rows are.
        if (click != null) r.setOnClickListener(click);
        LinearLayout.LayoutParams p = Ui.lp(MATCH_PARENT, WRAP_CONTENT);
        // Adds an 8 dp gap between stacked cards.
        p.bottomMargin = Ui.dp(c, 8);
        r.setLayoutParams(p);
        return r;
    }

    private static Switch sw(MainActivity a, String label, String key, boolean def, Runnable after) {
        Switch s = new Switch(a);
        s.setText(label);
        s.setTextColor(TEXT);
        s.setTextSize(15);
        // The switch starts at the stored value, or at def when the key was never written. Panels
        // that share a key pass the same default, for example "adblock" defaults to true in both
        // privacy and settings.
        s.setChecked(a.store.bool(key, def));
        Ui.pad(s, a, 0, 10, 0, 10);
        s.setOnCheckedChangeListener((v, on) -> {
            // Each change is written at once and then after runs. settings passes applyDark here
            // for "forceDark".
            a.store.setBool(key, on);
            if (after != null) after.run();
        });
        return s;
    }

    /**
     * All panel messages use the long toast duration.
     */
    private static void toast(Context c, String s) { Toast.makeText(c, s, Toast.LENGTH_LONG).show(); }

    /** Søgning med den valgte søgemaskine; adresselinjen og Dream Mode bygger den her. */
    static String searchUrl(Store s, String q) {
        // If URLEncoder throws, the raw query is appended to Google's prefix instead of the stored
        // engine's prefix.
        try {
            // "search" stores an engine's full query prefix, not its name. The query is
            // form-encoded as UTF-8, so "a b&c" becomes "a+b%26c" after the prefix.
            return s.str("search", ENGINES[0][1]) + URLEncoder.encode(q, "UTF-8");
        } catch (Exception e) { return ENGINES[0][1] + q; }
    }

    // ---------- bogmærker og historik ----------

    static void bookmarks(MainActivity a) {
        LinearLayout b = body(a);
        // The dialog exists before the rows are built, so each row handler can close it through d.
        Dialog d = Ui.full(a, "Bogmærker", b, true);
        // Entries are objects with "t" for the title and "u" for the address. A missing title
        // falls back to the address, and entries that are not objects are skipped.
        JSONArray bm = a.store.arr("bookmarks");
        if (bm.length() == 0) b.addView(note(a, "Ingen bogmærker endnu. Gem en side fra menuen."));
        for (int i = 0; i < bm.length(); i++) {
            JSONObject o = bm.optJSONObject(i);
            if (o == null) continue;
            String u = o.optString("u");
            // Tapping a card closes the panel and opens the address with both openUrl flags false.
            // Dream Mode passes true as the first flag.
            LinearLayout r = item(a, o.optString("t", u), MainActivity.prettyUrl(u),
                v -> { d.dismiss(); a.openUrl(u, false, false); });
            r.addView(Ui.btn(a, "Slet", v -> {
                // Deletion goes through toggleBookmark with the row's address. The panel then
                // closes and reopens so the list is rebuilt from the store.
                a.store.toggleBookmark(null, u);
                d.dismiss();
                bookmarks(a);
            }));
            b.addView(r);
        }
        d.show();
    }

    static void history(MainActivity a) {
        LinearLayout b = body(a);
        Dialog d = Ui.full(a, "Historik", b, true);
        JSONArray h = a.store.arr("history");
        // The clear button appears only when there is history to clear.
        if (h.length() == 0) b.addView(note(a, "Ingen historik."));
        else b.addView(Ui.btn(a, "Ryd historik", v -> {
            // Clearing replaces the whole "history" array with an empty one. The rebuilt panel
            // then shows only the empty note.
            a.store.setArr("history", new JSONArray());
            d.dismiss();
            history(a);
        }));
        for (int i = 0; i < h.length(); i++) {
            JSONObject o = h.optJSONObject(i);
            if (o == null) continue;
            String u = o.optString("u");
            b.addView(item(a, o.optString("t", u), MainActivity.prettyUrl(u),
                v -> { d.dismiss(); a.openUrl(u, false, false); }));
        }
        d.show();
    }

    // ---------- konto ----------

    static void account(MainActivity a) {
        LinearLayout b = body(a);
        Dialog d = Ui.full(a, "Konto", b, true);
        // The stored login state decides which view appears: two provider buttons, or the
        // signed-in account with sync and logout.
        if (!Account.loggedIn(a.store)) {
            b.addView(note(a, "Log ind for at synkronisere dine bogmærker mellem dine enheder. "
                + "Login går gennem din egen sync-server."));
            // The panel closes before login starts, because login continues in a new tab and
            // reports back only by toast.
            b.addView(Ui.primary(a, "Log ind med Google", v -> { d.dismiss(); login(a, "google"); }));
            b.addView(Ui.primary(a, "Log ind med Microsoft", v -> { d.dismiss(); login(a, "microsoft"); }));
        } else {
            b.addView(Ui.bold(a, a.store.str("accountEmail", ""), 18, TEXT));
            b.addView(note(a, "Logget ind med " + a.store.str("accountProvider", "")));
            // Sync runs on a background thread. The count or the exception message is copied into
            // the final m so the main-thread toast lambda can capture it.
            b.addView(Ui.primary(a, "Synkronisér bogmærker", v -> Ui.bg(() -> {
                String msg;
                try { msg = Account.syncBookmarks(a.store) + " bogmærker er synkroniseret"; }
                catch (Exception e) { msg = e.getMessage(); }
                String m = msg;
                Ui.main(() -> toast(a, m));
            })));
            b.addView(Ui.btn(a, "Log ud", v -> {
                // Logging out closes the panel without reopening it; the next visit shows the
                // login buttons.
                Account.logout(a.store);
                d.dismiss();
                toast(a, "Du er logget ud");
            }));
        }
        d.show();
    }

    /** Starter et login, åbner det i en ny fane og venter på, at det bliver færdigt. */
    private static void login(MainActivity a, String provider) {
        // The whole flow runs off the main thread. The start call returns a session id and a
        // sign-in URL, and the URL opens in a new tab on the main thread. Polling then runs until
        // the server reports done, returns an error, or LOGIN_MS passes.
        Ui.bg(() -> {
            try {
                JSONObject st = Account.req("POST", "/api/auth/start", null,
                    new JSONObject().put("provider", provider));
                if (!st.optBoolean("ok")) throw new Exception(st.optString("error", "Login kunne ikke starte"));
                // The id is URL-encoded because it travels in the poll query string.
                String id = URLEncoder.encode(st.optString("id"), "UTF-8");
                Ui.main(() -> a.newTab(st.optString("url"), false));
                // LOGIN_MS is 300000 ms and each poll sleeps 2000 ms first, so this allows at most
                // about 150 polls.
                long end = System.currentTimeMillis() + LOGIN_MS;
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(2000);
                    JSONObject p = Account.req("GET", "/api/auth/poll?id=" + id, null, null);
                    // A poll reply without ok ends the login at once with the server's error text.
                    if (!p.optBoolean("ok")) throw new Exception(p.optString("error", "Login mislykkedes"));
                    if (!p.optBoolean("done")) continue;
                    // Account.apply stores the account from the final poll reply. The toast then
                    // reads the stored email back.
                    Account.apply(a.store, p);
                    Ui.main(() -> toast(a, "Logget ind som " + a.store.str("accountEmail", "")));
                    // A first bookmark sync follows. Its failure is ignored, so a login that
                    // succeeded is still reported as successful.
                    try { Account.syncBookmarks(a.store); } catch (Exception ignored) {}
                    return;
                }
                throw new Exception("Login tog for lang tid. Prøv igen.");
            } catch (Exception e) {
                // Every failure, including the timeout, reaches the user only as a toast with the
                // exception message.
                Ui.main(() -> toast(a, e.getMessage()));
            }
        });
    }

    // ---------- adgangskoder ----------

    static void passwords(MainActivity a) { a.authThen(() -> passwordList(a)); }

    /**
     * This is reached only through authThen in passwords, so the list appears only after that
     * check has passed.
     */
    private static void passwordList(MainActivity a) {
        LinearLayout b = body(a);
        Dialog d = Ui.full(a, "Adgangskoder", b, true);
        // again closes and rebuilds the list. The form, chooser and never-save actions call it
        // after each change that succeeds.
        Runnable again = () -> { d.dismiss(); passwordList(a); };
        // Uses the same "pwOn" key and default as the settings panel.
        b.addView(sw(a, "Tilbyd at gemme adgangskoder", "pwOn", true, null));
        // Without encryption, only a note is added. The add and import buttons still appear.
        if (!a.pw.available())
            b.addView(note(a, "Telefonens kryptering er ikke tilgængelig, så adgangskoder kan ikke gemmes."));
        LinearLayout btns = Ui.hbox(a);
        btns.addView(Ui.primary(a, "+ Tilføj", v -> pwForm(a, "Tilføj login",
            new String[]{"Websted", "Brugernavn", "Adgangskode"}, new String[]{"", "", ""}, in -> {
                String site = in[0].contains("://") ? in[0] : "https://" + in[0];
                // If save throws, the error is toasted and the list is not rebuilt.
                try { a.pw.save(site, in[1], in[2]); again.run(); }
                catch (Exception e) { toast(a, e.getMessage()); }
            })));
        btns.addView(Ui.btn(a, "Importér", v -> a.pickImportFile()));
        b.addView(btns);

        b.addView(head(a, "Gemte logins"));
        // Each login becomes a card titled by its host. Tapping it opens a chooser whose four
        // Runnables match the four labels by position.
        List<Pw.Item> items = a.pw.all();
        if (items.isEmpty()) b.addView(note(a, "Ingen gemte logins."));
        for (Pw.Item it : items) {
            // An empty username is shown as a placeholder label. The stored value stays empty.
            String user = it.user.isEmpty() ? "(intet brugernavn)" : it.user;
            b.addView(item(a, it.host(), user, v -> Ui.choose(a, it.host() + " · " + user,
                new String[]{"Vis adgangskode", "Kopiér adgangskode", "Redigér", "Slet"},
                new Runnable[]{
                    () -> { try { Ui.dlg(a).setTitle(user).setMessage(a.pw.dec(it.pw))
                                .setPositiveButton("OK", null).show(); }
                            catch (Exception e) { toast(a, "Kunne ikke hente adgangskoden"); } },
                    () -> { try {
                                ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                                    .setPrimaryClip(ClipData.newPlainText("Adgangskode", a.pw.dec(it.pw)));
                                // This toast runs only after decryption and the clipboard write
                                // have both succeeded. Any failure there shows the fixed error
                                // toast instead.
                                toast(a, "Kopieret");
                            } catch (Exception e) { toast(a, "Kunne ikke hente adgangskoden"); } },
                    () -> pwForm(a, "Redigér login", new String[]{"Brugernavn", "Ny adgangskode"},
                            new String[]{it.user, ""}, in -> {
                                // Editing passes the login's id with the username and the new
                                // password as typed. The password field starts empty rather than
                                // showing the old one.
                                try { a.pw.update(it.id, in[0], in[1]); again.run(); }
                                catch (Exception e) { toast(a, "Kunne ikke gemme: " + e.getMessage()); }
                            }),
                    () -> { a.pw.remove(it.id); again.run(); },
                })));
        }

        // "pwNever" holds host strings, one per array slot. Its heading appears only when the
        // array has entries.
        JSONArray never = a.store.arr("pwNever");
        if (never.length() > 0) b.addView(head(a, "Gemmes aldrig"));
        for (int i = 0; i < never.length(); i++) {
            String host = never.optString(i);
            LinearLayout r = item(a, host, null, null);
            // Fjern clears the never-save flag for that host through Pw and rebuilds the list.
            r.addView(Ui.btn(a, "Fjern", v -> { a.pw.setNever(host, false); again.run(); }));
            b.addView(r);
        }
        d.show();
    }

    /** Formular til et login; det sidste felt er adgangskoden, som kan genereres. */
    private static void pwForm(MainActivity a, String title, String[] hints, String[] values,
                               Consumer<String[]> save) {
        // Builds one single-line field per hint, prefilled from values at the same index. hints
        // and values must therefore be the same length and not empty.
        LinearLayout f = Ui.vbox(a);
        Ui.pad(f, a, 20, 8, 20, 0);
        EditText[] in = new EditText[hints.length];
        for (int i = 0; i < in.length; i++) {
            in[i] = new EditText(a);
            in[i].setSingleLine(true);
            in[i].setHint(hints[i]);
            in[i].setText(values[i]);
            in[i].setTextColor(TEXT);
            in[i].setHintTextColor(MUTED);
            f.addView(in[i]);
        }
        // The last field is always treated as the password, both for its input type and for the
        // generate button.
        EditText p = in[in.length - 1];
        // VISIBLE_PASSWORD shows the password as plain, unmasked text.
        p.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // Replaces whatever is in the password field with the result of Pw.generate(16).
        f.addView(Ui.btn(a, "Generér adgangskode", v -> p.setText(Pw.generate(16))));
        Ui.dlg(a).setTitle(title).setView(f)
            .setPositiveButton("Gem", (x, w) -> {
                // Values are read when Gem is pressed, not when the form opens.
                String[] out = new String[in.length];
                // Site and user are trimmed; the password, the last field, is kept as typed.
                for (int i = 0; i < in.length; i++) {
                    String v = in[i].getText().toString();
                    out[i] = i < in.length - 1 ? v.trim() : v;
                }
                // save gets the values in hint order; callers index in[0], in[1] by that order.
                save.accept(out);
            })
            .setNegativeButton("Annullér", null)
            .show();
    }

    // ---------- import ----------

    static void importer(MainActivity a) {
        LinearLayout b = body(a);
        Dialog d = Ui.full(a, "Importér data", b, true);
        // These counts are read when the panel opens. importDone rebuilds the panel after an
        // import so they refresh.
        b.addView(note(a, "Du har nu " + a.store.arr("bookmarks").length() + " bogmærker og "
            + a.pw.all().size() + " gemte logins."));
        b.addView(head(a, "Bogmærker (HTML-fil)"));
        b.addView(note(a, "Chrome og Edge: Bogmærker › Bogmærkeadministrator › ⋮ › Eksportér bogmærker.\n"
            + "Firefox: Bogmærker › Administrer bogmærker › Importér og sikkerhedskopiér › "
            + "Eksportér bogmærker til HTML."));
        b.addView(head(a, "Adgangskoder (CSV-fil)"));
        b.addView(note(a, "Chrome: Adgangskodeadministrator › Indstillinger › Eksportér adgangskoder.\n"
            + "Edge: Indstillinger › Adgangskoder › ⋯ › Eksportér adgangskoder.\n"
            + "Firefox: Adgangskoder › ⋯ › Eksportér adgangskoder.\n"
            + "Slet CSV-filen bagefter: adgangskoderne står ukrypteret i den."));
        b.addView(note(a, "Læg filen på telefonen, og vælg den her."));
        b.addView(Ui.primary(a, "Vælg fil", v -> a.pickImportFile()));
        // importFile runs this hook on the main thread after every attempt, successful or not. It
        // rebuilds only while this dialog is still showing; otherwise the import ends with just
        // its toast.
        a.importDone = () -> { if (d.isShowing()) { d.dismiss(); importer(a); } };
        d.show();
    }

    /** Den valgte fil: CSV med adgangskoder eller en HTML-fil med bogmærker. */
    static void importFile(MainActivity a, Uri uri) {
        // Reading and parsing run on a background thread, and try-with-resources closes the stream
        // on every path.
        Ui.bg(() -> {
            String msg;
            try (InputStream is = a.getContentResolver().openInputStream(uri)) {
                // openInputStream can return null instead of throwing, so null gets its own
                // message.
                if (is == null) throw new Exception("Filen kunne ikke åbnes.");
                // 20 << 20 is 20971520 bytes (20 MiB). A larger file fails with readAll's
                // IOException.
                String text = Importer.readAll(is, 20 << 20);
                // A file with only whitespace counts as empty.
                if (text.trim().isEmpty()) throw new Exception("Filen er tom.");
                // The content decides the kind, not the file name. Text that Pw.looksLikeCsv
                // accepts goes to the password importer; anything else is parsed as a bookmark
                // HTML file, which throws when it holds no links.
                if (Pw.looksLikeCsv(text)) {
                    int[] r = a.pw.importCsv(text);
                    // For example, r = {12, 3} gives "12 adgangskoder er importeret, 3 sprunget
                    // over". With r[1] = 0 the second part is left out.
                    msg = r[0] + " adgangskoder er importeret"
                        + (r[1] > 0 ? ", " + r[1] + " sprunget over" : "");
                } else {
                    msg = Importer.bookmarks(a.store, text) + " bogmærker er importeret";
                }
            } catch (Exception e) {
                // Every failure gets the same prefix in front of the exception message.
                msg = "Importen mislykkedes: " + e.getMessage();
            }
            String m = msg;
            // The toast and the hook both run on the main thread, because the hook touches the
            // dialog.
            Ui.main(() -> {
                toast(a, m);
                if (a.importDone != null) a.importDone.run();
            });
        });
    }

    // ---------- AI ----------

    static void reader(MainActivity a) {
        LinearLayout b = body(a);
        Dialog d = Ui.full(a, "AI-sidelæser", b, true);
        // render clears and rebuilds the whole body from the reader's current state. It is
        // registered as the reader's listener, so reader updates redraw the open panel.
        Runnable render = () -> {
            b.removeAllViews();
            Tab t = a.activeTab();
            // Only tabs that are not incognito and whose URL starts with "http" are read; that
            // test also admits https.
            if (t == null || t.incognito || t.url == null || !t.url.startsWith("http")) {
                b.addView(note(a, "Sidelæseren virker på almindelige sider uden for inkognito."));
            } else {
                // With no page record or no sections yet, the panel shows a hint to scroll.
                Reader.Page p = a.reader.pageFor(t.url);
                if (p == null || p.sections.isEmpty())
                    b.addView(note(a, "Scroll gennem siden, så opsummerer sidelæseren den løbende."));
                else {
                    if (!p.overall.isEmpty()) {
                        b.addView(head(a, "Overblik"));
                        b.addView(Ui.text(a, p.overall, 15, TEXT));
                        // The source label shows "AI" only when via is "ai". Any other value shows
                        // "udtræk".
                        b.addView(note(a, "ai".equals(p.overallVia) ? "AI" : "udtræk"));
                    }
                    for (Reader.Sec s : p.sections) {
                        // A section without a heading is titled "Afsnit". An empty summary shows
                        // "Opsummerer …" until a later render fills it in.
                        b.addView(head(a, s.h.isEmpty() ? "Afsnit" : s.h));
                        b.addView(Ui.text(a, s.summary.isEmpty() ? "Opsummerer …" : s.summary, 15, TEXT));
                        // A section whose via is empty gets no source label.
                        if (!s.via.isEmpty()) b.addView(note(a, "ai".equals(s.via) ? "AI" : "udtræk"));
                    }
                }
                // Start forfra resets the reader for the URL of the tab captured when this render
                // ran.
                b.addView(Ui.btn(a, "Start forfra", v -> a.reader.reset(t.url)));
            }
            // Turning the reader off also closes the panel.
            b.addView(Ui.btn(a, "Slå fra", v -> { a.reader.setOn(false); d.dismiss(); }));
        };
        a.reader.setListener(render);
        // Dismissing detaches the listener, so a closed panel is no longer rebuilt.
        d.setOnDismissListener(x -> a.reader.setListener(null));
        // The first render runs before show, so the panel never opens empty.
        render.run();
        d.show();
    }

    static void dream(MainActivity a) {
        LinearLayout b = body(a);
        Dialog d = Ui.full(a, "Dream Mode", b, true);
        StringBuilder titles = new StringBuilder();
        // Titles come from history first, then bookmarks, at most 15 from each, so the prompt has
        // at most 30 lines.
        for (String k : new String[]{"history", "bookmarks"}) {
            JSONArray arr = a.store.arr(k);
            for (int i = 0; i < arr.length() && i < 15; i++) {
                JSONObject o = arr.optJSONObject(i);
                // An object without a title still adds an empty "- " line.
                if (o != null) titles.append("- ").append(o.optString("t")).append('\n');
            }
        }
        // With nothing collected, only a hint is shown and no AI call is made.
        if (titles.length() == 0) {
            b.addView(note(a, "Besøg nogle sider først, så finder Dream Mode emner ud fra dine interesser."));
            d.show();
            return;
        }
        TextView wait = note(a, "Finder fascinerende emner …");
        b.addView(wait);
        // The AI request runs off the main thread. The panel shows right away with the wait note.
        Ui.bg(() -> {
            try {
                // Sends one user message with a 200-token reply limit. ask throws on a failed
                // reply, which lands in the catch below.
                String reply = a.ai.ask(new JSONArray().put(new JSONObject().put("role", "user").put("content",
                    "Foreslå fem fascinerende emner, jeg kunne udforske, ud fra titlerne på sider, jeg har "
                    + "læst for nylig. Skriv ét emne pr. linje og intet andet.\n\n" + titles)), 200);
                List<String> topics = new ArrayList<>();
                for (String line : reply.split("\n")) {
                    // Strips one leading bullet ("-", "*", "•") or number such as "3." or "2)", so
                    // "2) Sorte huller" becomes "Sorte huller". Blank lines are dropped and only
                    // the first five topics are kept.
                    String s = line.replaceFirst("^\\s*([-*•]|\\d+[.)])\\s*", "").trim();
                    if (!s.isEmpty() && topics.size() < 5) topics.add(s);
                }
                Ui.main(() -> {
                    // The wait note is removed and replaced by one card per topic. Each card opens
                    // a search for its topic built with searchUrl.
                    b.removeView(wait);
                    for (String s : topics)
                        b.addView(item(a, s, "Udforsk på nettet",
                            v -> { d.dismiss(); a.openUrl(searchUrl(a.store, s), true, false); }));
                });
            } catch (Exception e) {
                // On failure the wait note itself shows the error, so the panel stays open with
                // that message.
                Ui.main(() -> wait.setText("Det lykkedes ikke: " + e.getMessage()));
            }
        });
        d.show();
    }

    // ---------- privatliv ----------

    static void privacy(MainActivity a) {
        LinearLayout b = body(a);
        Dialog d = Ui.full(a, "Privacy Dashboard", b, true);
        Tab t = a.activeTab();
        // The large figure is the blocker's running total.
        b.addView(Ui.bold(a, String.valueOf(a.blocker.total()), 40, ACCENT));
        b.addView(note(a, "reklamer og trackere blokeret i alt"));
        // Shows the active tab's blocked count, or 0 when there is no tab.
        b.addView(note(a, "På denne side: " + (t == null ? 0 : t.blocked)
            + "  ·  På listen: " + a.blocker.size() + " domæner"));
        // A host is taken only from tab URLs that start with "http".
        String host = t != null && t.url != null && t.url.startsWith("http") ? Uri.parse(t.url).getHost() : null;
        if (host != null) {
            // The allow list is checked with Blocker.reg(host), while toggleAllow receives the raw
            // host. The button label shows the current state, and the panel is rebuilt after a
            // toggle.
            String site = Blocker.reg(host);
            b.addView(Ui.btn(a, a.blocker.allow.contains(site) ? "Blokér reklamer på " + site + " igen"
                : "Tillad reklamer på " + site, v -> { a.blocker.toggleAllow(host); d.dismiss(); privacy(a); }));
        }
        // Same "adblock" key and default as in settings.
        b.addView(sw(a, "Blokér reklamer og trackere", "adblock", true, null));
        b.addView(head(a, "Mest blokerede"));
        // Copies the byDomain entries and sorts them by count, highest first. At most ten are
        // shown.
        List<Map.Entry<String, Integer>> top = new ArrayList<>(a.blocker.byDomain.entrySet());
        top.sort((x, y) -> y.getValue() - x.getValue());
        if (top.isEmpty()) b.addView(note(a, "Intet blokeret endnu."));
        for (int i = 0; i < top.size() && i < 10; i++)
            b.addView(item(a, top.get(i).getKey(), top.get(i).getValue() + " blokeret", null));
        d.show();
    }

    // ---------- tidszoner ----------

    private static String clock(String zone, long now) {
        // Uses a new formatter on each call, set to the given zone. "HH:mm" with Locale.ROOT gives
        // 24-hour digits such as "07:05" on any device locale.
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.ROOT);
        // TimeZone.getTimeZone returns GMT for an unknown ID, so a bad stored zone shows GMT time
        // instead of throwing.
        f.setTimeZone(TimeZone.getTimeZone(zone));
        return f.format(now);
    }

    static void timezones(MainActivity a) {
        LinearLayout b = body(a);
        Dialog d = Ui.full(a, "Tidszoner", b, true);
        // One timestamp is shared by every clock, so all rows show the same moment.
        long now = System.currentTimeMillis();
        String here = TimeZone.getDefault().getID();
        // Home defaults to the device zone. Until one is stored, both rows match, the note says
        // the times are the same, and no button appears.
        String home = a.store.str("homeTz", here);
        b.addView(item(a, "Her: " + clock(here, now), here, null));
        b.addView(item(a, "Hjemme: " + clock(home, now), home, null));
        b.addView(note(a, diffText(home, here, now)));
        // The button stores the device zone as home and rebuilds the panel.
        if (!home.equals(here)) b.addView(Ui.btn(a, "Gør " + here + " til hjemmezone", v -> {
            a.store.setStr("homeTz", here);
            d.dismiss();
            timezones(a);
        }));
        b.addView(head(a, "Verdensure"));
        for (String[] z : WORLD) b.addView(item(a, z[0] + "  " + clock(z[1], now), z[1], null));
        d.show();
    }

    /** En dansk sætning om, hvor mange timer her er foran eller bagud i forhold til hjemme. */
    static String diffText(String homeTz, String hereTz, long millis) {
        // getOffset includes daylight saving at millis. For example, here Asia/Kolkata at +5:30
        // and home at +1:00 give a diff of 16200000 ms, so min is 270, h is 4 and m is 30: "4
        // timer og 30 minutter foran".
        long diff = TimeZone.getTimeZone(hereTz).getOffset(millis)
            - TimeZone.getTimeZone(homeTz).getOffset(millis);
        if (diff == 0) return "Klokken her er den samme som hjemme.";
        // The absolute value gives positive counts; the sign of diff alone chooses "foran" or
        // "bagud".
        long min = Math.abs(diff) / 60000, h = min / 60, m = min % 60;
        String hours = h == 1 ? "1 time" : h + " timer";
        // Under an hour only minutes are shown, for example "30 minutter". Whole hours give "1
        // time" or, for example, "3 timer".
        String span = m == 0 ? hours : h == 0 ? m + " minutter" : hours + " og " + m + " minutter";
        return "Klokken her er " + span + (diff > 0 ? " foran" : " bagud") + " i forhold til hjemme.";
    }

    // ---------- indstillinger ----------

    static void settings(MainActivity a) {
        LinearLayout b = body(a);
        Dialog d = Ui.full(a, "Indstillinger", b, true);
        b.addView(head(a, "Søgemaskine"));
        // The check mark compares the stored prefix with each engine's prefix. A stored prefix
        // that matches none gives no check mark.
        String cur = a.store.str("search", ENGINES[0][1]);
        for (String[] e : ENGINES)
            b.addView(item(a, (e[1].equals(cur) ? "✓ " : "") + e[0], null, v -> {
                // Choosing an engine stores its prefix for searchUrl and rebuilds the panel, so
                // the check mark moves.
                a.store.setStr("search", e[1]);
                d.dismiss();
                settings(a);
            }));
        b.addView(head(a, "Privatliv og sider"));
        // These switches share keys with the privacy and password panels, so a change here shows
        // there the next time they open.
        b.addView(sw(a, "Blokér reklamer og trackere", "adblock", true, null));
        b.addView(sw(a, "Fjern sporingsparametre fra adresser", "stripParams", true, null));
        b.addView(sw(a, "Tilbyd at gemme adgangskoder", "pwOn", true, null));
        // applyDark runs after each change to "forceDark".
        b.addView(sw(a, "Mørke sider", "forceDark", false, a::applyDark));
        // Clearing needs a confirmation; only Ryd calls a.clearData.
        b.addView(Ui.btn(a, "Ryd browserdata", v -> Ui.dlg(a).setTitle("Ryd browserdata?")
            .setMessage("Cache, historik, cookies og weblager slettes. Bogmærker og adgangskoder bliver.")
            .setPositiveButton("Ryd", (x, w) -> a.clearData())
            .setNegativeButton("Annullér", null)
            .show()));
        d.show();
    }
}
