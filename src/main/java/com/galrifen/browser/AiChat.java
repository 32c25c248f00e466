/*
 * Builds a full-screen chat dialog that sends the conversation, optionally with the open page's
 * text, to a.ai and shows the replies as bubbles. The conversation lives in the static history
 * array, which is loaded once from Store key "chat" and written back after every change, so it
 * carries over between dialogs. A send adds the user message and shows a temporary thinking
 * bubble. It then fetches page text if wanted, builds the request on a background thread via
 * Ui.bg, and hands the reply back on the main thread via Ui.main. The busy flag allows one request
 * at a time.
 */
package com.galrifen.browser;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Enkel AI-chat. Den kan bruge teksten fra den åbne side som kontekst. */
final class AiChat {
    /**
     * Shared by every dialog opened from show. It is null until the first show and holds at most
     * 30 entries after each add.
     */
    private static JSONArray history;

    static void show(MainActivity a) {
        if (history == null) history = a.store.arr("chat");

        LinearLayout root = Ui.vbox(a);
        LinearLayout messages = Ui.vbox(a); Ui.pad(messages, a, 12, 8, 12, 8);
        ScrollView scroll = new ScrollView(a); scroll.addView(messages);

        TextView notice = Ui.text(a, "AI kører på din egen Cloudflare.", 12, 0xFF9AA3C7);
        Ui.pad(notice, a, 16, 0, 16, 6); root.addView(notice);
        // Full width and height 0 with weight 1 let the scroll view take all the height the other
        // rows leave.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        CheckBox usePage = new CheckBox(a); usePage.setText("Brug den åbne side"); usePage.setTextColor(0xFFE8EAF6); usePage.setChecked(true);
        Ui.pad(usePage, a, 12, 0, 12, 0);
        EditText input = new EditText(a); input.setHint("Spørg om noget …"); input.setHintTextColor(0xFF9AA3C7); input.setTextColor(0xFFE8EAF6);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMaxLines(4); input.setBackground(Ui.round(a, 0xFF1A2040, 12)); Ui.pad(input, a, 12, 8, 12, 8);

        // Single-element arrays let the lambdas below read and change render and busy, since
        // captured locals must be effectively final. render is filled after its declaration so
        // send can call it.
        final Runnable[] render = new Runnable[1]; final boolean[] busy = {false};
        render[0] = () -> {
            // Rebuilding from history also drops the temporary thinking bubble once the reply has
            // been added.
            messages.removeAllViews();
            if (history.length() == 0) messages.addView(Ui.text(a, "Stil et spørgsmål, eller brug en af knapperne. Samtalen gemmes kun på din telefon.", 14, 0xFF9AA3C7));
            for (int i = 0; i < history.length(); i++) {
                JSONObject m = history.optJSONObject(i);
                if (m != null) messages.addView(bubble(a, m.optString("role"), m.optString("content"), m.optString("note")));
            }
            // Posted so the scroll runs after the new children are laid out.
            scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
        };

        BiConsumer<String, Boolean> send = new BiConsumer<String, Boolean>() {
            @Override public void accept(String text, Boolean quickExtract) {
                // Blank text or a request in progress is ignored. busy stays true until the reply
                // is added on the main thread.
                String q = text.trim(); if (q.isEmpty() || busy[0]) return; busy[0] = true;
                add("user", q, ""); render[0].run();
                TextView thinking = bubble(a, "assistant", "Tænker …", ""); messages.addView(thinking); scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
                Tab t = a.activeTab();
                // Page text is requested only when the checkbox is on and the tab is non-incognito
                // with a URL starting with "http". In that case answer runs from the callback
                // given to a.pageText; otherwise it runs at once with empty page text.
                if (usePage.isChecked() && t != null && !t.incognito && t.url != null && t.url.startsWith("http")) a.pageText(t, pageText -> answer(q, pageText, t, quickExtract));
                else answer(q, "", t, quickExtract);
            }

            private void answer(String q, String pageText, Tab t, boolean fallback) {
                // The conversation as sent; a clear meanwhile replaces history, and the reply is
                // then dropped.
                final JSONArray sent = history;
                Ui.bg(() -> {
                    String reply, note = "";
                    try {
                        JSONArray messagesForAi = new JSONArray();
                        if (pageText != null && !pageText.isEmpty()) {
                            // Page text over 7000 characters is cut to its first 7000 and sent as
                            // a system message ahead of the history.
                            String limited = pageText.length() > 7000 ? pageText.substring(0, 7000) : pageText;
                            messagesForAi.put(new JSONObject().put("role", "system").put("content",
                                    "Brugeren ser siden \"" + (t == null ? "" : t.title) + "\" (" + (t == null ? "" : t.url) + "). "
                                    + "Brug kun denne tekst, når du svarer om siden, og sig til, hvis svaret ikke står i den:\n\n" + limited));
                        }
                        // kun de seneste 10 beskeder sendes med
                        int from = Math.max(0, sent.length() - 10);
                        // The user question was already added to history, so it is the last of
                        // these up to 10 entries. Notes are left out, and only role and content
                        // reach the model.
                        for (int i = from; i < sent.length(); i++) {
                            JSONObject h = sent.getJSONObject(i);
                            messagesForAi.put(new JSONObject().put("role", h.optString("role")).put("content", h.optString("content")));
                        }
                        // An empty reply is shown as "(tomt svar)" instead of an empty bubble.
                        reply = a.ai.ask(messagesForAi, 500); if (reply.isEmpty()) reply = "(tomt svar)";
                    } catch (Exception e) {
                        // fallback is the quickExtract flag, which is true only for the summary
                        // and most-important chips. With page text, those chips fall back to
                        // Reader.extractiveOf(pageText, 4). Every other failure shows the
                        // exception message plus a setup note.
                        if (fallback && pageText != null && !pageText.isEmpty()) {
                            reply = Reader.extractiveOf(pageText, 4); note = "Uden AI: sætninger udvalgt ordret fra siden.";
                        } else {
                            reply = "Det lykkedes ikke: " + e.getMessage();
                            note = "Tjek, at Workers AI-bindingen (AI) er tilføjet på din Worker.";
                        }
                    }
                    // Copied to final locals so the main-thread lambda can capture them.
                    final String finalReply = reply, finalNote = note;
                    Ui.main(() -> { if (sent == history) add("assistant", finalReply, finalNote); busy[0] = false; render[0].run(); });
                });
            }

            private void add(String role, String content, String note) {
                try { history.put(new JSONObject().put("role", role).put("content", content).put("note", note)); } catch (Exception e) {}
                while (history.length() > 30) history.remove(0);
                a.store.setArr("chat", history);
            }
        };

        HorizontalScrollView strip = new HorizontalScrollView(a); strip.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = Ui.hbox(a); Ui.pad(chips, a, 12, 4, 12, 4);
        // The page chips tick the checkbox first so that send includes page text.
        chips.addView(chip(a, "Opsummér siden", v -> { usePage.setChecked(true); send.accept("Opsummér siden i 4-5 punkter.", true); }));
        chips.addView(chip(a, "Forklar enkelt", v -> { usePage.setChecked(true); send.accept("Forklar indholdet af siden så enkelt som muligt.", false); }));
        chips.addView(chip(a, "Hvad er vigtigst?", v -> { usePage.setChecked(true); send.accept("Hvad er de 3 vigtigste ting på siden?", true); }));
        // Clearing replaces the static array, which send and render read afresh each time, and
        // saves the empty array; a reply still pending is not added to it.
        chips.addView(chip(a, "Ryd samtalen", v -> { history = new JSONArray(); a.store.setArr("chat", history); render[0].run(); }));
        strip.addView(chips); root.addView(strip);
        root.addView(usePage);

        LinearLayout bottom = Ui.hbox(a); Ui.pad(bottom, a, 12, 4, 12, 10);
        bottom.addView(input, Ui.weight(1));
        // While a reply is pending the input is kept; otherwise it is cleared before send, and
        // send's own checks then decide whether anything goes out.
        bottom.addView(Ui.primary(a, "Send", v -> { if (busy[0]) return; String t = input.getText().toString(); input.setText(""); send.accept(t, false); }), Ui.lp(WRAP_CONTENT, WRAP_CONTENT));
        root.addView(bottom);

        // Rendered once before showing so an existing conversation appears at once.
        Dialog d = Ui.full(a, "AI-chat", root, false); render[0].run(); d.show();
    }

    private static View chip(Context c, String label, View.OnClickListener click) {
        TextView t = Ui.text(c, label, 13, 0xFFE8EAF6); t.setBackground(Ui.round(c, 0xFF252D58, 16));
        Ui.pad(t, c, 12, 7, 12, 7); t.setOnClickListener(click);
        // The 8 dp end margin spaces the chips in the row.
        LinearLayout.LayoutParams lp = Ui.lp(WRAP_CONTENT, WRAP_CONTENT); lp.setMargins(0, 0, Ui.dp(c, 8), 0); t.setLayoutParams(lp); return t;
    }

    /**
     * User messages sit at the end side with a 40 dp margin on the start side, and assistant
     * messages the reverse. A non-empty note is appended after a blank line.
     */
    private static TextView bubble(Context c, String role, String content, String note) {
        boolean user = "user".equals(role);
        TextView t = Ui.text(c, note == null || note.isEmpty() ? content : content + "\n\n" + note, 14, 0xFFE8EAF6);
        t.setBackground(Ui.round(c, user ? 0xFF4A3B12 : 0xFF1A2040, 14)); t.setTextIsSelectable(true); Ui.pad(t, c, 12, 9, 12, 9);
        LinearLayout.LayoutParams lp = Ui.lp(WRAP_CONTENT, WRAP_CONTENT); lp.gravity = user ? Gravity.END : Gravity.START;
        lp.setMargins(user ? Ui.dp(c, 40) : 0, 0, user ? 0 : Ui.dp(c, 40), Ui.dp(c, 8)); t.setLayoutParams(lp); return t;
    }
}
