/*
 * Covers the AI chat, the page reader, extractive summaries and Dream Mode. The app asks the page
 * for text by evaluating scripts, and js answers the latest one as the page would. Setting
 * sync.server to an unreachable address makes the app fall back to sentences taken from the page,
 * marked "udtræk". The reader tests step the main looper through timed checks, answer each check
 * with a signature string and an item list, and watch how sections, pending items and the overview
 * fill in.
 */
package com.galrifen.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.ValueCallback;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AiTest extends AppCase {
    /**
     * Two long sentences, so the extractive fallback has whole sentences to pick from.
     */
    private static final String PAGE = "Kaffen her koster fyrre kroner for en stor kop i caféen ved havnen. "
        + "Teen er billigere og serveres hele dagen, også om søndagen, fra klokken otte.";

    /** The WebView answering the last script the app evaluated. */
    private void js(String result) {
        // Robolectric keeps the callback of the last evaluateJavascript call; feeding it a result
        // mimics the page's answer, and idle then runs the work that answer posts.
        shadowOf(wv()).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
        idle();
    }

    private JSONObject lastChat() throws Exception {
        JSONArray c = a.store.arr("chat");
        // Throws if the chat is empty, so it is called only after a wait for entries.
        return c.getJSONObject(c.length() - 1);
    }

    @Test public void chatSendsThePageKeepsTheTalkFallsBackAndClears() throws Exception {
        start("https://kaffe.example/");
        open("https://kaffe.example/");
        menu("AI og opdagelse", "AI-chat");
        View chat = dialogView();
        tap(chat, "Ryd samtalen");
        tap(chat, "Send");
        assertEquals("an empty input sends nothing", 0, a.store.arr("chat").length());
        all(chat, EditText.class).get(0).setText("Hvad koster kaffen?");
        tap(chat, "Send");
        // evaluateJavascript results arrive JSON-encoded, so the page text is passed as a quoted
        // JSON string.
        js(JSONObject.quote(PAGE));
        // Two entries: the question and the answer.
        until(() -> a.store.arr("chat").length() == 2);
        assertTrue(lastChat().getString("content").startsWith("Kaffen her koster fyrre kroner"));

        ShadowDialog.getLatestDialog().dismiss();
        AiChat.show(a);
        assertNotNull(find(dialogView(), "Hvad koster kaffen?"));
        System.setProperty("sync.server", "http://127.0.0.1:1");
        tap(dialogView(), "Opsummér siden");
        js(JSONObject.quote(PAGE));
        until(() -> a.store.arr("chat").length() == 4);
        assertTrue(lastChat().getString("content").startsWith("• Kaffen her koster"));
        assertEquals("Uden AI: sætninger udvalgt ordret fra siden.", lastChat().getString("note"));
        tap(dialogView(), "Ryd samtalen");
        assertEquals(0, a.store.arr("chat").length());
    }

    /**
     * Builds the item list the reader's script returns, items from to to. Every item but the last
     * has seen set, so the last counts as not yet in view. Text repeats a 54-character sentence
     * len/50+1 times: len 750 gives 16 copies, len 300 gives 7.
     */
    private static String items(int from, int to, int len) throws Exception {
        JSONArray it = new JSONArray();
        for (int i = from; i <= to; i++)
            it.put(new JSONObject().put("i", i).put("h", "Del " + i).put("seen", i < to)
                .put("t", ("Afsnit " + i + " fortæller om havnens historie og dens skibe. ").repeat(len / 50 + 1)));
        // The object is quoted again because the script hands back a JSON string that itself holds
        // JSON.
        return JSONObject.quote(new JSONObject().put("title", "Havnen").put("items", it).toString());
    }

    @Test public void readerSummarisesScrolledSectionsThenAnOverviewAndStops() throws Exception {
        start("https://havn.example/");
        open("https://havn.example/");
        menu("AI og opdagelse", "AI-sidelæser");
        assertTrue(a.reader.isOn());
        assertTrue(shows("Scroll gennem siden"));
        idleFor(800);
        js("\"0:9000:complete\"");
        js(items(1, 2, 750));                  // item 2 is not yet in view
        Reader.Page p = a.reader.pageFor("https://havn.example/");
        // While the server is reachable, the first section is summarised by AI.
        until(() -> "ai".equals(p.sections.get(0).via));
        assertEquals("Del 1", p.sections.get(0).h);

        System.setProperty("sync.server", "http://127.0.0.1:1");
        // The time waited matches the reader's check period; the server is now unreachable, so
        // section 2 and the overview come from the extractive fallback.
        idleFor(2200);
        js("\"900:9000:complete\"");
        js(items(1, 3, 750));
        until(() -> !p.overall.isEmpty());
        assertEquals("udtræk", p.sections.get(1).via);
        assertEquals("Del 2", p.sections.get(1).h);
        assertEquals("udtræk", p.overallVia);
        assertTrue(shows("Overblik"));

        tap("Slå fra");
        assertFalse(a.reader.isOn());
        // Choosing the entry again turns the reader back on; the two further choices that follow
        // must not add extra checks.
        menu("AI og opdagelse", "AI-sidelæser");    // on again, then chosen twice more
        checks(1000);
        menu("AI og opdagelse", "AI-sidelæser");
        checks(1000);
        menu("AI og opdagelse", "AI-sidelæser");
        // 22000 ms giving 10 checks means one check every 2.2 seconds, even after the reader was
        // chosen three times.
        assertEquals("one page check per period", 10, checks(22000));
    }

    /** Page checks within ms, 100 ms at a time; each script is answered as a page at rest. */
    private int checks(long ms) {
        int n = 0;
        // A callback object different from seen means a new script was evaluated since the last
        // step.
        ValueCallback<String> seen = shadowOf(wv()).getLastEvaluatedJavascriptCallback();
        for (long t = 0; t < ms; t += 100) {
            idleFor(100);
            // A step counts once however many scripts it started.
            if (shadowOf(wv()).getLastEvaluatedJavascriptCallback() != seen) n++;
            // Answers every new script until none is waiting, so chained checks inside one step
            // are all served.
            while (shadowOf(wv()).getLastEvaluatedJavascriptCallback() != seen) {
                seen = shadowOf(wv()).getLastEvaluatedJavascriptCallback();
                js("\"0:9000:complete\"");
            }
        }
        return n;
    }

    @Test public void readerWaitsForEnoughTextUntilThePageRests() throws Exception {
        start("https://havn.example/");
        open("https://havn.example/");
        a.reader.setOn(true);
        idleFor(800);
        js("\"0:9000:complete\"");
        js(items(1, 2, 300));
        Reader.Page p = a.reader.pageFor("https://havn.example/");
        // About 380 characters of text are held back while the signature keeps changing.
        assertTrue("300 characters wait while the page moves", p.sections.isEmpty());
        idleFor(2200);
        // Once the page is at rest, the held text is summarised anyway and the pending list
        // empties.
        js("\"0:9000:complete\"");            // the same signature: the page rests
        assertEquals(1, p.sections.size());
        assertTrue(p.pending.isEmpty());
        until(() -> !p.sections.get(0).summary.isEmpty());
        assertTrue("one section gives no overview", p.overall.isEmpty());
    }

    @Test public void extractsKeepLongSentencesOnly() {
        String t = "Kort. " + PAGE;
        // "Kort." is too short to pick, so the single bullet is the first long sentence.
        assertEquals("• Kaffen her koster fyrre kroner for en stor kop i caféen ved havnen.",
            Reader.extractiveOf(t, 1));
        assertTrue(Reader.extractive(t).startsWith("Kaffen her koster"));
        // Text with no long sentence comes back unchanged.
        assertEquals("Kort og godt.", Reader.extractive("Kort og godt."));
    }

    @Test public void dreamModeSuggestsFromHistoryAndOpensASearch() {
        start(null);
        menu("AI og opdagelse", "Dream Mode");
        assertTrue(shows("Besøg nogle sider først"));
        a.store.addHistory("Rumfart og raketter", "https://rum.example/");
        menu("AI og opdagelse", "Dream Mode");
        until(() -> find(dialogView(), "Rumfart og raketter") != null);
        tap("Rumfart og raketter");
        assertEquals(2, tabs());
        // The history title becomes a search query, with its spaces form-encoded as "+".
        assertEquals("https://www.google.com/search?q=Rumfart+og+raketter", loaded());
    }
}
