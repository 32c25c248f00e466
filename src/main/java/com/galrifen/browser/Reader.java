/*
 * Builds summaries of a page's text as the user scrolls through it. A repeating timer on the UI
 * thread calls tick(), which probes the active tab's scroll position, page height and readyState.
 * When that signature changed, or the page was never read, tick runs READ_JS and queues only
 * elements that have come into view and lie beyond the last queued index. decide() waits for
 * enough queued text, flush() packs it into a Sec, and a single background thread asks the Ai for
 * a short Danish summary, falling back to extracted sentences, and periodically builds an overall
 * summary. State is held in memory for at most 30 URLs, and listener runs on the UI thread after
 * each change.
 */
package com.galrifen.browser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Dansk AI-reader: opsummerer siden afsnit for afsnit, efterhånden som
 * teksten er scrollet ind i billedet.
 */
final class Reader {

    /**
     * One element returned by READ_JS: i is its index in the filtered element list, t its text,
     * and h the nearest heading above it.
     */
    static final class Item { int i; String t, h; }
    /**
     * via records where summary came from: "ai" or "udtræk".
     */
    static final class Sec { String h = "", text = "", summary = "", via = ""; }
    /** En sides fulde tilstand. */
    static final class Page {
        String url, title = "";
        final List<Sec> sections = new CopyOnWriteArrayList<>();
        final List<Item> pending = new ArrayList<>();
        /**
         * Becomes true only after a read returned a usable JSON string.
         */
        boolean read;
        /**
         * maxI only grows, so each element index is queued at most once; overallN is the section
         * count when the overall summary was last computed.
         */
        int maxI = -1, overallN;
        String overall = "", overallVia = "";
    }
    interface Host { Tab active(); }

    private final Store store;
    private final Ai ai;
    private final Host host;
    /**
     * Insertion order lets state() evict the oldest page that was created.
     */
    private final Map<String, Page> pages = new LinkedHashMap<>();
    /**
     * A single thread makes AI calls run one at a time, in the order sections were flushed.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor();
    /**
     * busy stays true from a probe until its JavaScript callbacks finish, so ticks never overlap.
     */
    private boolean on, busy;
    /**
     * Two identical signatures in a row mean the page is idle.
     */
    private String lastSig = "";
    /** The number of the newest chain of ticks; only that one goes on. */
    private int chain;
    private Runnable listener;

    Reader(Store store, Ai ai, Host host) {
        this.store = store; this.ai = ai; this.host = host;
        this.on = store.bool("aiReader", false);
        // Restores the saved setting and starts polling if it was on.
        if (on) schedule();
    }

    boolean isOn() { return on; }
    /**
     * Clearing lastSig makes the first tick after enabling count as a change and not as idle.
     */
    void setOn(boolean v) { on = v; store.setBool("aiReader", v); if (v) { lastSig = ""; schedule(); } }
    void setListener(Runnable r) { listener = r; }

    /** Hop tilbage til UI-tråden og bed om refresh. */
    private void changed() { Runnable l = listener; if (l != null) Ui.main(l); }

    Page pageFor(String url) { return pages.get(url); }
    /**
     * The next tick starts this URL from scratch, with maxI at -1.
     */
    void reset(String url) { pages.remove(url); changed(); }

    private void schedule() {
        final int mine = ++chain;
        Ui.later(new Runnable() {
            public void run() {
                // Checked before each tick, so turning the reader off, or a newer chain, ends this
                // chain at its next run.
                if (!on || mine != chain) return;
                tick();
                // The first run comes 800 ms after scheduling, and later runs every 2200 ms.
                Ui.later(this, 2200);
            }
        }, 800);
    }

    private Page state(String url, String title) {
        Page p = pages.get(url);
        if (p == null) {
            p = new Page(); p.url = url; pages.put(url, p);
            // Adding a 31st page removes the first-inserted URL; reading an existing page does not
            // change its position.
            if (pages.size() > 30) pages.remove(pages.keySet().iterator().next());
        }
        // Only a non-empty title replaces the stored one.
        if (title != null && !title.isEmpty()) p.title = title;
        return p;
    }

    /** evaluateJavascript leverer resultatet JSON-kodet; kun en streng er
     *  brugbar. null = ingen brugbar data. */
    private static String unwrap(String v) {
        // Example: evaluateJavascript returning "\"abc\"" yields abc, while "null", numbers,
        // arrays and objects yield null.
        if (v == null || v.equals("null")) return null;
        try {
            Object o = new JSONTokener(v).nextValue();
            if (o instanceof String) return (String) o;
            /* Numbers, arrays, and objects cannot be page text. */
            return null;
        }
        catch (Exception e) { return null; }
    }

    /** Omkring hvert 2. sekund: har dokumentet ændret sig eller er scrollet?
     *  Siden læses kun igen, når noget har ændret sig eller ikke er læst endnu. */
    private void tick() {
        if (busy) return;
        /* Kun almindelige http(s)-sider uden for inkognito. */
        Tab t = host.active();
        // Skipped when there is no tab or WebView, the tab is incognito, or the URL does not start
        // with "http".
        if (t == null || t.wv == null || t.incognito || t.url == null || !t.url.startsWith("http")) return;
        busy = true;
        // Captured so the state is keyed to the URL at probe time, even if the tab navigates
        // before the callback runs.
        final String probeUrl = t.url;
        t.wv.evaluateJavascript(SIG_JS,
            sigRaw -> {
                String sig = probeUrl + "|" + sigRaw;
                boolean idle = sig.equals(lastSig);
                lastSig = sig;
                Page p = state(probeUrl, t.title);
                // Reads when the scroll position, height or load state moved, or when the page has
                // not yet been read.
                if (!idle || !p.read) {
                    /* Read one page snapshot; only items already scrolled
                     * into view are queued. */
                    t.wv.evaluateJavascript(READ_JS, raw -> {
                        try {
                            // READ_JS returns up to 600 paragraphs and list items of at least 40
                            // characters from article, main or body, excluding navigation, header,
                            // footer, aside and form areas; text is capped at 1200 characters, and
                            // an item is seen once its top is above 85% of the viewport height.
                            String js = unwrap(raw);
                            if (js != null) {
                                JSONObject d = new JSONObject(js);
                                p.read = true;
                                String title = d.optString("title", "");
                                if (!title.isEmpty()) p.title = title;
                                JSONArray items = d.optJSONArray("items");
                                if (items != null)
                                    for (int k = 0; k < items.length(); k++) {
                                        JSONObject o = items.getJSONObject(k);
                                        int idx = o.optInt("i", -1);
                                        // Items come in index order, so maxI ends at the highest
                                        // seen index in this snapshot.
                                        if (o.optBoolean("seen") && idx > p.maxI) {
                                            p.maxI = idx;
                                            Item it = new Item();
                                            it.i = idx; it.t = o.optString("t"); it.h = o.optString("h");
                                            p.pending.add(it);
                                        }
                                    }
                            }
                        } catch (Exception ignored) {}
                        // Runs even when the read failed, deciding on whatever was already
                        // pending; busy is released only afterwards.
                        decide(p, idle);
                        busy = false;
                    });
                } else {
                    // Unchanged and already read counts as idle, so a smaller backlog may be
                    // flushed.
                    decide(p, true);
                    busy = false;
                }
            });
    }

    private void decide(Page p, boolean idle) {
        int n = 0;
        for (Item it : p.pending) n += it.t.length();
        // Example: 300 pending characters wait while the user scrolls and are flushed once the
        // signature stops changing; 700 or more are flushed at once.
        boolean ready = n >= 700 || (idle && n >= 250);
        // While the page is still moving, the listener is notified even though nothing was
        // flushed.
        if (!ready) { if (!idle) changed(); return; }
        flush(p);
    }

    /** Packs pending items into one section of about 2200 chars and
     *  summarises it in the background. */
    private void flush(Page p) {
        StringBuilder text = new StringBuilder(); String heading = null;
        // The last item taken can push text past 2200; one item adds at most 1200 characters plus
        // a newline.
        while (!p.pending.isEmpty() && text.length() < 2200) {
            Item it = p.pending.remove(0);
            // The heading of the first item labels the whole section.
            if (heading == null) heading = it.h;
            text.append(it.t).append('\n');
        }
        if (text.length() == 0) return;
        final Sec s = new Sec(); s.h = heading == null ? "" : heading; s.text = text.toString().trim();
        p.sections.add(s);
        // The section appears with an empty summary before the background work fills it in.
        changed();
        queue.execute(() -> {
            summarise(p, s);
            // The overall summary runs at the second section and then once at least three new
            // sections exist since the last one, for example at 2, 5 and 8.
            if (p.sections.size() == 2 || p.sections.size() - p.overallN >= 3) overall(p);
        });
    }

    private void summarise(Page p, Sec s) {
        // While the Ai reports temporarilyDown, the extractive summary is used without asking.
        if (!ai.temporarilyDown()) try {
            JSONArray m = new JSONArray().put(new JSONObject().put("role", "user").put("content",
                "Opsummér dette afsnit fra siden \"" + p.title + "\" i højst 2 korte sætninger på dansk. Skriv kun opsummeringen.\n\n" + s.text));
            String r = ai.ask(m, 130);
            // An empty reply or any exception falls through to the extractive summary.
            if (!r.isEmpty()) { s.summary = r; s.via = "ai"; changed(); return; }
        } catch (Exception ignored) {}
        s.summary = extractive(s.text); s.via = "udtræk"; changed();
    }

    private void overall(Page p) {
        List<String> parts = new ArrayList<>();
        for (Sec s : p.sections) if (!s.summary.isEmpty()) parts.add(s.summary);
        // Needs at least two finished summaries; otherwise overallN stays unchanged, so the check
        // in flush triggers again later.
        if (parts.size() < 2) return;
        // Set before the AI call, so a failed call does not trigger a new overall summary any
        // sooner.
        p.overallN = p.sections.size();
        if (!ai.temporarilyDown()) try {
            StringBuilder sb = new StringBuilder("Her er opsummeringer af afsnit fra siden \"" + p.title + "\", som jeg har læst indtil nu. Lav et samlet overblik i 2-3 sætninger på dansk.\n\n");
            for (int i = 0; i < parts.size(); i++) sb.append(i + 1).append(". ").append(parts.get(i)).append('\n');
            // The prompt is cut to 9000 characters.
            String q = sb.length() > 9000 ? sb.substring(0, 9000) : sb.toString();
            String r = ai.ask(new JSONArray().put(new JSONObject().put("role", "user").put("content", q)), 220);
            if (!r.isEmpty()) { p.overall = r; p.overallVia = "ai"; changed(); return; }
        } catch (Exception ignored) {}
        StringBuilder o = new StringBuilder();
        // The fallback joins the first sentence of each of the first three summaries.
        for (int i = 0; i < parts.size() && i < 3; i++) { if (i > 0) o.append(' '); o.append(firstSentence(parts.get(i))); }
        p.overall = o.toString(); p.overallVia = "udtræk"; changed();
    }

    static String firstSentence(String t) {
        // Splits after ., ! or ? followed by whitespace: "Hi. There" gives "Hi.".
        String[] s = t.split("(?<=[.!?])\\s+");
        return s.length > 0 ? s[0] : t;
    }

    /** LLM-frit fald tilbage: de første betydningsfulde sætninger
     *  (mindst 50 tegn) fra afsnittet. */
    static String extractive(String text) {
        String[] sents = text.replace('\n', ' ').split("(?<=[.!?])\\s+");
        StringBuilder out = new StringBuilder();
        for (String s : sents) {
            s = s.trim();
            // Sentences shorter than 50 characters are skipped.
            if (s.length() < 50) continue;
            if (out.length() > 0) out.append(' ');
            out.append(s.length() > 220 ? s.substring(0, 217) + "…" : s);
            // Each sentence is capped at 217 characters plus an ellipsis, and the loop stops once
            // output passes 120 characters, which usually means one or two sentences.
            if (out.length() > 120) break;
        }
        if (out.length() == 0) {
            String t = text.trim();
            // With no sentence of 50 or more characters, the trimmed text itself is returned, cut
            // to 197 characters plus an ellipsis.
            return t.length() > 200 ? t.substring(0, 197) + "…" : t;
        }
        return out.toString();
    }

    /** Nødløsning når ingen LLM findes: de første betydningsfulde
     *  sætninger som punkter, højst {@code sentences} styk. */
    static String extractiveOf(String text, int sentences) {
        String[] sents = text.replace('\n', ' ').split("(?<=[.!?])\\s+");
        StringBuilder out = new StringBuilder();
        int n = 0;
        for (String s : sents) {
            s = s.trim();
            if (s.length() < 50) continue;
            if (n > 0) out.append("\n");
            out.append("• ").append(s.length() > 260 ? s.substring(0, 257) + "…" : s);
            // At most sentences bullets; because n is incremented before the check, a value of
            // zero or less still yields one bullet.
            if (++n >= sentences) break;
        }
        // With no long sentence, the first 300 characters of text are returned untrimmed.
        return out.length() == 0 ? text.substring(0, Math.min(300, text.length())) : out.toString();
    }

    /* ---- JS til WebView'et (køres via evaluateJavascript) --- */

    private static final String READ_JS =
        "(function(){\n" +
        "  var r=document.querySelector('article, main, [role=main]')||document.body;\n" +
        "  var els=[].slice.call(r.querySelectorAll('h1,h2,h3,p,li')).filter(function(e){return !e.closest('nav,header,footer,aside,form,[role=navigation]');});\n" +
        "  var vh=innerHeight, heading='', items=[];\n" +
        "  els.forEach(function(e,i){\n" +
        "    var t=(e.innerText||'').trim();\n" +
        "    if(/^H/.test(e.tagName)){heading=t.slice(0,120);return;}\n" +
        "    if(t.length<40)return;\n" +
        "    var b=e.getBoundingClientRect();\n" +
        "    items.push({i:i,t:t.slice(0,1200),h:heading,seen:b.top<vh*0.85});\n" +
        "  });\n" +
        "  return JSON.stringify({title:document.title,items:items.slice(0,600)});\n" +
        "})()\n";

    /**
     * The probe that tick passes to evaluateJavascript: scroll position, page height and load
     * state.
     */
    private static final String SIG_JS =
        "Math.round(scrollY)+':'+document.body.scrollHeight+':'+document.readyState";
}
