/*
 * Asks the language model behind the user's own Worker (POST /api/ai, through Account.req with
 * the stored key) and returns the reply text. After a failed call the model counts as down for a
 * short while, so the page reader uses its extract without waiting on a dead server.
 */
package com.galrifen.browser;

import org.json.JSONArray;
import org.json.JSONObject;

/** AI via Workers AI på brugerens egen Worker. */
final class Ai {
    /** Så længe efter en fejl regnes AI'en for nede. */
    static final long DOWN_MS = 60000;

    private final Store store;
    private volatile long downUntil;

    Ai(Store store) { this.store = store; }

    String ask(JSONArray messages, int maxTokens) throws Exception {
        try {
            JSONObject r = Account.req("POST", "/api/ai", store.str("key", ""),
                new JSONObject().put("messages", messages).put("max_tokens", maxTokens));
            if (!r.optBoolean("ok")) throw new Exception(r.optString("error", "AI'en svarede ikke"));
            downUntil = 0;
            return r.optString("reply").trim();
        } catch (Exception e) {
            downUntil = System.currentTimeMillis() + DOWN_MS;
            throw e;
        }
    }

    boolean temporarilyDown() { return System.currentTimeMillis() < downUntil; }
}
