/*
 * Runs a tabbed web browser in one activity. Every Tab owns a WebView, all stacked in the content
 * frame, and only the active one is visible; updateUi copies the active tab's url, progress,
 * blocked count and history state into the address bar, shield chip, progress line and navigation
 * buttons. Each WebView's client callbacks keep its tab's fields current, pass subresource
 * requests to blocker, and turn new-window requests into new tabs. On finished http(s) pages in
 * normal tabs the pw.js asset is injected, and its calls through the QPW bridge lead to offerSave
 * and offerFill on the UI thread. Results from other activities are routed by request code to
 * device-credential confirmation, data import or an upload field's file chooser.
 */
package com.galrifen.browser;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends Activity {

    /**
     * Loaded when a tab opens without a URL and when the home button is pressed; onPageStarted
     * recognises this asset prefix to reset the tab title.
     */
    static final String NEWTAB = "file:///android_asset/newtab.html";

    /**
     * Set on a single tab when the page menu turns desktop mode on; turning it off restores
     * defaultUa, and the tab reloads in both cases so the server receives the new string.
     */
    static final String DESKTOP_UA =
        "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) "
        + "Chrome/124.0.0.0 Safari/537.36";

    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them, so they must
     * stay distinct from each other.
     */
    private static final int REQ_FILE = 71;
    private static final int REQ_IMPORT = 72;
    private static final int REQ_AUTH = 73;

    Store store;
    Blocker blocker;
    Ai ai;
    Pw pw;
    Reader reader;
    /**
     * The URL that was last reloaded with an emptied X-Requested-With header;
     * shouldOverrideUrlLoading compares against it so that this reload passes through instead of
     * being intercepted again, which would repeat forever.
     */
    String lastGoogleHeaderUrl;
    Runnable importDone;
    /**
     * Computed once from the first WebView and reused by every later tab, by the desktop toggle
     * when switching back, and as the User-Agent when saving an image.
     */
    private String defaultUa;

    /**
     * The list order is the order of cards in the tab overview, and closeTab uses the closed tab's
     * index here to choose which tab to show next.
     */
    private final List<Tab> tabs = new ArrayList<>();
    /**
     * Only this tab's WebView is VISIBLE; menus and UI refreshes read from it, and callbacks from
     * background tabs skip updateUi by comparing against it.
     */
    private Tab active;
    /**
     * Holds an action only between authThen and the REQ_AUTH result; it is cleared before it runs,
     * so it runs at most once.
     */
    private Runnable pendingAuth;

    private FrameLayout root;          // rod + evt. fuldskærmsvideo
    private FrameLayout content;       // WebView'ene bor her oppå hinanden
    private EditText omni;
    private LinearLayout shieldChip;
    private TextView shieldNum;
    private ProgressBar bar;
    private Icon lockIcon, reloadIcon, backIcon, fwdIcon;
    private TextView tabsBtn;

    /**
     * A non-null customView means full-screen mode is on; onBackPressed checks this before
     * anything else.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customCb;
    /**
     * WebView expects exactly one reply per file request, so an older pending callback is answered
     * with null before a new chooser starts, and the field is cleared after replying.
     */
    private ValueCallback<Uri[]> fileCb;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        store = new Store(this);
        pw = new Pw(store);
        // Sync runs on a separate plain thread with every exception ignored, so start-up never
        // waits for it or fails because of it.
        if (Account.loggedIn(store)) {      // bogmærker synkroniseres i baggrunden
            new Thread(() -> {
                try { Account.syncBookmarks(store); } catch (Exception ignored) {}
            }).start();
        }
        blocker = new Blocker(store);
        blocker.load(this);
        ai = new Ai(store);
        // Construction order follows the dependencies: pw and blocker need store, and reader
        // receives a lambda that reads active at call time, because no tab exists yet at this
        // point.
        reader = new Reader(store, ai, () -> active);

        // buildUi must come before newTab, because createTab adds the WebView to content and
        // switchTo and updateUi use omni and the other views.
        buildUi();

        Intent in = getIntent();
        Uri uri = in == null ? null : in.getData();
        // Only intent data whose text starts with "http" opens as the first tab; anything else, or
        // no data at all, starts on the new-tab page, so exactly one tab exists after onCreate.
        if (uri != null && uri.toString().startsWith("http")) newTab(uri.toString(), false);
        else newTab(null, false);
    }

    @Override protected void onNewIntent(Intent it) {
        super.onNewIntent(it);
        Uri uri = it == null ? null : it.getData();
        // A link delivered while the activity is already running opens in an additional tab;
        // non-http data is ignored here.
        if (uri != null && uri.toString().startsWith("http")) newTab(uri.toString(), false);
    }

    @Override protected void onResume() {
        super.onResume();
        // Tidszonen har ændret sig siden sidst: vis forskellen til hjemmezonen.
        String nowTz = TimeZone.getDefault().getID();
        // With no lastTz stored, prev falls back to the current zone, so nothing is stored and no
        // toast appears. When a different zone was stored, it is replaced and the toast shows the
        // difference from homeTz, which also falls back to the current zone.
        String prev = store.str("lastTz", nowTz);
        if (!nowTz.equals(prev)) {
            store.setStr("lastTz", nowTz);
            String home = store.str("homeTz", nowTz);
            Toast.makeText(this, "Ny tidszone: " + nowTz + ". "
                + Panels.diffText(home, nowTz, System.currentTimeMillis()),
                Toast.LENGTH_LONG).show();
        }
        // Background tabs are resumed and paused together with the activity, not only the visible
        // one.
        for (Tab t : tabs) if (t.wv != null) t.wv.onResume();
    }

    @Override protected void onPause() {
        super.onPause();
        // The blocker's counters are written out on every pause, since the process may be ended
        // later without any further callback.
        blocker.flush();
        blocker.commitTotal();
        for (Tab t : tabs) if (t.wv != null) t.wv.onPause();
    }

    // ---------- UI ----------

    private View cell(Icon ic, View.OnClickListener l) {
        // The frame, rather than the 24x24 icon, carries the click listener and receives the
        // layout weight, so a tap anywhere in the cell counts.
        FrameLayout f = new FrameLayout(this);
        f.setBackground(Ui.ripple(this, 0, 24));
        f.setOnClickListener(l);
        f.addView(ic, new FrameLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24), Gravity.CENTER));
        return f;
    }

    private void buildUi() {
        // root holds one vertical column (address bar, progress line, content, divider, bottom
        // bar); a full-screen video view is later added on top of that column, which is why root
        // is a FrameLayout.
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0E1226);

        LinearLayout col = Ui.vbox(this);

        // Adresselinje
        LinearLayout topWrap = Ui.vbox(this);
        Ui.pad(topWrap, this, 10, 8, 10, 6);

        LinearLayout pill = Ui.hbox(this);
        pill.setBackground(Ui.round(this, 0xFF1A2040, 24));
        Ui.pad(pill, this, 14, 0, 4, 0);

        lockIcon = new Icon(this, 10, 0xFF9AA3C7);
        pill.addView(lockIcon, Ui.lp(Ui.dp(this, 18), Ui.dp(this, 18)));

        omni = new EditText(this);
        omni.setSingleLine(true);
        omni.setHint("Søg eller skriv en adresse");
        omni.setHintTextColor(0xFF9AA3C7);
        omni.setTextColor(0xFFE8EAF6);
        omni.setTextSize(15);
        omni.setBackground(null);
        Ui.pad(omni, this, 10, 0, 6, 0);
        omni.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        omni.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_GO);
        // Handles both the IME Go action and a hardware Enter key. Focus is cleared before the
        // keyboard is hidden so that the focus listener calls updateUi and shows the shortened
        // address again.
        omni.setOnEditorActionListener((v, a, e) -> {
            if (a == EditorInfo.IME_ACTION_GO || (e != null
                    && e.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                go(omni.getText().toString());
                omni.clearFocus();
                hideKeyboard();
                return true;
            }
            return false;
        });
        // On focus the full URL replaces the prettyUrl form so it can be edited, and selectAll
        // lets typing overwrite it; the new-tab page keeps an empty field. Losing focus calls
        // updateUi, which restores the short form.
        omni.setOnFocusChangeListener((v, has) -> {
            if (has) {
                // Under redigering vises hele adressen, ellers den forkortede
                if (active != null && !active.isNewTab()) omni.setText(active.url);
                omni.selectAll();
            } else updateUi();
        });
        pill.addView(omni, Ui.weight(1));

        // Skjold med antal blokerede. Tryk åbner privatlivspanelet.
        shieldChip = Ui.hbox(this);
        shieldChip.setBackground(Ui.ripple(this, 0x33F2A93B, 14));
        Ui.pad(shieldChip, this, 8, 4, 10, 4);
        shieldChip.addView(new Icon(this, 11, 0xFFF2A93B),
            Ui.lp(Ui.dp(this, 16), Ui.dp(this, 16)));
        shieldNum = Ui.bold(this, "0", 12, 0xFFF2A93B);
        Ui.pad(shieldNum, this, 4, 0, 0, 0);
        shieldChip.addView(shieldNum);
        // Starts hidden; updateUi shows it only for a real page that has at least one blocked
        // request.
        shieldChip.setVisibility(View.GONE);
        shieldChip.setOnClickListener(v -> Panels.privacy(this));
        LinearLayout.LayoutParams sp = Ui.lp(WRAP_CONTENT, WRAP_CONTENT);
        sp.setMargins(0, 0, Ui.dp(this, 4), 0);
        pill.addView(shieldChip, sp);

        reloadIcon = new Icon(this, 3, 0xFFE8EAF6);
        FrameLayout rw = new FrameLayout(this);
        rw.setBackground(Ui.ripple(this, 0, 20));
        rw.addView(reloadIcon, new FrameLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20), Gravity.CENTER));
        // Acts as stop while progress is strictly between 0 and 100, the same test updateUi uses
        // to pick the icon, and as reload otherwise.
        rw.setOnClickListener(v -> {
            if (active == null || active.wv == null) return;
            if (active.progress > 0 && active.progress < 100) active.wv.stopLoading();
            else active.wv.reload();
        });
        pill.addView(rw, Ui.lp(Ui.dp(this, 40), Ui.dp(this, 40)));

        topWrap.addView(pill, Ui.lp(MATCH_PARENT, Ui.dp(this, 46)));
        col.addView(topWrap);

        // Indlæsningslinjen
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgressTintList(ColorStateList.valueOf(0xFFF2A93B));
        bar.setVisibility(View.INVISIBLE);
        col.addView(bar, Ui.lp(MATCH_PARENT, Ui.dp(this, 3)));

        // Indhold
        content = new FrameLayout(this);
        // Height 0 with weight 1 gives the content frame all the space left between the top bars
        // and the bottom bar.
        col.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // Bundbjælke
        View line = new View(this);
        line.setBackgroundColor(0x22FFFFFF);
        col.addView(line, Ui.lp(MATCH_PARENT, 1));

        LinearLayout nav = Ui.hbox(this);
        nav.setBackgroundColor(0xFF12183A);

        backIcon = new Icon(this, 1, 0xFFE8EAF6);
        fwdIcon = new Icon(this, 2, 0xFFE8EAF6);
        // Back and forward do nothing when the history does not allow them; updateUi dims their
        // icons to 0.3 alpha in that case.
        nav.addView(cell(backIcon, v -> {
            if (active != null && active.wv != null && active.wv.canGoBack()) active.wv.goBack();
        }), Ui.weight(1));
        nav.addView(cell(fwdIcon, v -> {
            if (active != null && active.wv != null && active.wv.canGoForward()) active.wv.goForward();
        }), Ui.weight(1));

        Icon home = new Icon(this, 19, 0xFFE8EAF6);
        nav.addView(cell(home, v -> {
            // Loads the new-tab page in the current tab instead of opening another one.
            if (active != null && active.wv != null) active.wv.loadUrl(NEWTAB);
        }), Ui.weight(1));

        // Faneknap: en ramme med antallet af faner
        tabsBtn = Ui.bold(this, "1", 12, 0xFFE8EAF6);
        tabsBtn.setGravity(Gravity.CENTER);
        GradientDrawable ob = new GradientDrawable();
        ob.setCornerRadius(Ui.dp(this, 7));
        ob.setStroke(Ui.dp(this, 2), 0xFFE8EAF6);
        tabsBtn.setBackground(ob);
        FrameLayout tw = new FrameLayout(this);
        tw.setBackground(Ui.ripple(this, 0, 24));
        tw.setOnClickListener(v -> showTabs());
        tw.addView(tabsBtn, new FrameLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24), Gravity.CENTER));
        nav.addView(tw, Ui.weight(1));

        nav.addView(cell(new Icon(this, 6, 0xFFE8EAF6), v -> mainMenu()), Ui.weight(1));
        col.addView(nav, Ui.lp(MATCH_PARENT, Ui.dp(this, 54)));

        root.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);
    }

    private void hideKeyboard() {
        InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (m != null) m.hideSoftInputFromWindow(omni.getWindowToken(), 0);
    }

    Tab activeTab() { return active; }

    void updateUi() {
        // The tab count is refreshed before the null check, so the counter stays correct even when
        // no tab is active.
        tabsBtn.setText(String.valueOf(tabs.size()));
        if (active == null) return;
        // A missing or empty URL is treated like the new-tab page: the field stays blank and the
        // shield chip is hidden.
        boolean nt = active.isNewTab() || active.url == null || active.url.isEmpty();

        // The text is never replaced while the user is typing in the field.
        if (!omni.hasFocus()) omni.setText(nt ? "" : prettyUrl(active.url));

        // Låsen viser status: inkognito, ny fane, sikker eller usikker forbindelse.
        if (active.incognito) {
            lockIcon.set(17, 0xFFF2A93B);
        } else if (nt) {
            lockIcon.set(10, 0xFF9AA3C7);
        } else if (active.url.startsWith("https")) {
            lockIcon.set(20, 0xFF7BD88F);
        } else {
            lockIcon.set(27, 0xFFFF8A65);
        }

        // Skjoldet viser antal blokerede pr. side
        if (active.blocked > 0 && !nt) {
            // blocked is reset to 0 in onPageStarted and increased by shouldInterceptRequest, so
            // the chip shows a count for the current page load only.
            shieldChip.setVisibility(View.VISIBLE);
            shieldNum.setText(String.valueOf(active.blocked));
        } else {
            shieldChip.setVisibility(View.GONE);
        }

        // onPageStarted sets progress to 5 and onPageFinished to 100, so a page counts as loading
        // from its start until it finishes; at 100 the bar is hidden and the reload icon returns.
        boolean loading = active.progress > 0 && active.progress < 100;
        reloadIcon.set(loading ? 4 : 3, 0xFFE8EAF6);
        bar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        if (loading) bar.setProgress(active.progress);

        boolean cb = active.wv != null && active.wv.canGoBack();
        boolean cf = active.wv != null && active.wv.canGoForward();
        backIcon.setAlpha(cb ? 1f : 0.3f);
        fwdIcon.setAlpha(cf ? 1f : 0.3f);
    }

    static String prettyUrl(String u) {
        if (u == null) return "";
        String s = u.replaceFirst("^https?://", "").replaceFirst("^www\\.", "");
        if (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    // ---------- faner ----------

    private Tab createTab(boolean incognito) {
        // Creates the tab hidden and appends it to the end of tabs, so the caller must call
        // switchTo to show it. incognito is set before makeWebView because the WebView's cache,
        // cookie and bridge choices read it.
        Tab t = new Tab();
        t.incognito = incognito;
        t.wv = makeWebView(t);
        t.wv.setVisibility(View.GONE);
        content.addView(t.wv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        tabs.add(t);
        return t;
    }

    Tab newTab(String url, boolean incognito) {
        // switchTo runs before loadUrl so the outgoing tab is captured while still visible, and
        // the first progress callback of the new page already finds it active.
        Tab t = createTab(incognito);
        switchTo(t);
        if (url == null) t.wv.loadUrl(NEWTAB);
        else t.wv.loadUrl(url);
        return t;
    }

    void switchTo(Tab t) {
        // Gem et øjebliksbillede af den fane vi forlader, til oversigten.
        // Inkognitofaner fotograferes aldrig.
        if (active != null && active != t) capture(active);
        // The outgoing tab is captured before visibilities change, because capture refuses a
        // WebView that is not VISIBLE; then only the target's WebView is shown.
        for (Tab x : tabs) if (x.wv != null) x.wv.setVisibility(x == t ? View.VISIBLE : View.GONE);
        active = t;
        if (t.wv != null) t.wv.requestFocus();
        // Clearing omni's focus makes its listener call updateUi when it had focus; the explicit
        // call below covers the case where it did not.
        omni.clearFocus();
        updateUi();
    }

    void closeTab(Tab t) {
        // A tab that is not in the list returns at once, so closing a tab twice does nothing the
        // second time.
        int i = tabs.indexOf(t);
        if (i < 0) return;
        tabs.remove(t);
        content.removeView(t.wv);
        // Incognito tabs clear their history and cache before the WebView is destroyed.
        if (t.incognito) {
            t.wv.clearHistory();
            t.wv.clearCache(true);
        }
        t.wv.destroy();
        // A null wv marks the tab as closed; other code checks wv before using it.
        t.wv = null;
        // Closing the last tab opens a fresh new-tab page, so the list is never left empty. If the
        // closed tab was active, the tab now at its old index is shown, or the last tab when it
        // was at the end: closing index 2 of three tabs shows index 1.
        if (tabs.isEmpty()) newTab(null, false);
        else if (active == t) switchTo(tabs.get(Math.min(i, tabs.size() - 1)));
        updateUi();
    }

    void openUrl(String url, boolean inNewTab, boolean incognito) {
        // Falls back to a new tab when no tab is active, even if inNewTab is false.
        if (inNewTab || active == null) newTab(url, incognito);
        else active.wv.loadUrl(url);
    }

    private void go(String input) {
        // Input is classified in three steps: a URL with a scheme, a bare host, or a search query.
        String s = input.trim();
        if (s.isEmpty()) return;
        String url;
        if (s.matches("(?i)^(https?|file|about|data)://?.*") || s.startsWith("about:")) {
            url = s;
        } else if (!s.contains(" ") && (s.contains(".") || s.startsWith("localhost"))
                && !s.endsWith(".")) {
            url = "https://" + s;
        } else {
            // The search prefix comes from the "search" setting, with a default; the query is
            // URL-encoded, so "a b" becomes "a+b".
            url = Panels.searchUrl(store, s);
        }
        if (active == null) newTab(url, false);
        else active.wv.loadUrl(url);
    }

    // ---------- WebView ----------

    private WebView makeWebView(Tab tab) {
        final WebView wv = new WebView(this);
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setLoadsImagesAutomatically(true);
        // Multiple windows together with automatic window.open send target=_blank links and
        // window.open calls to onCreateWindow, which opens them as tabs.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setAllowContentAccess(false);

        // The tokens "; wv" and "Version/4.0 " are removed from the WebView's own user agent, so
        // servers see the string of a regular browser rather than an embedded WebView. This
        // happens only for the first WebView created.
        if (defaultUa == null) defaultUa = s.getUserAgentString()
            .replace("; wv", "").replace("Version/4.0 ", "");
        s.setUserAgentString(defaultUa);

        // Incognito tabs skip the HTTP cache, save no form data and refuse third-party cookies;
        // first-party cookies still go through the process-wide CookieManager.
        if (tab.incognito) {
            s.setCacheMode(WebSettings.LOAD_NO_CACHE);
            s.setSaveFormData(false);
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, false);
        } else {
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
        }
        // Force dark needs API 29; applyDark applies the same setting to existing tabs when it
        // changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && store.bool("forceDark", false))
            s.setForceDark(WebSettings.FORCE_DARK_ON);

        wv.setBackgroundColor(0xFF0E1226); // ingen hvid blink imellem siderne
        // Bridge is installed on every tab but only answers while the tab shows the new-tab page.
        // The QPW bridge is added to normal tabs only, matching onPageFinished, which injects the
        // password script in those tabs only.
        wv.addJavascriptInterface(new Bridge(tab), "Q");
        if (!tab.incognito) wv.addJavascriptInterface(new PwBridge(tab), "QPW");

        // The content-disposition value is passed on so download can guess the file name from it.
        wv.setDownloadListener((url, ua, cd, mime, len) -> download(url, ua, cd, mime));

        wv.setOnLongClickListener(v -> {
            // Uses the hit test of the last touch. Without an extra value there is nothing to act
            // on, and returning false keeps the default long-press handling. Links, including
            // image links, get the link menu; plain images get a sheet whose "open" entry keeps
            // the tab's incognito state.
            WebView.HitTestResult r = ((WebView) v).getHitTestResult();
            int type = r.getType();
            String extra = r.getExtra();
            if (extra == null) return false;
            if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                linkMenu(extra);
                return true;
            }
            // For an image link the extra is the image; the engine hands the link's address
            // over in a message.
            if (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                ((WebView) v).requestFocusNodeHref(new Handler(Looper.getMainLooper(), m -> {
                    String href = m.getData().getString("url");
                    if (href != null) linkMenu(href);
                    return true;
                }).obtainMessage());
                return true;
            }
            if (type == WebView.HitTestResult.IMAGE_TYPE) {
                new Sheet(this, "Billede")
                    .row(14, "Gem billedet", () -> download(extra, defaultUa, null, null))
                    .row(18, "Åbn billedet i ny fane",
                        () -> newTab(extra, tab.incognito))
                    .show();
                return true;
            }
            return false;
        });

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Only main-frame http(s) navigations can be rewritten here; local schemes stay in
                // the WebView, and every other scheme is handed to the system as an Intent.
                String url = req.getUrl().toString();
                String scheme = req.getUrl().getScheme();
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    // Googles login: indlæs igen uden X-Requested-With-headeren
                    if (req.isForMainFrame() && req.getUrl().getHost() != null
                            && req.getUrl().getHost().endsWith("google.com")
                            && !"POST".equals(req.getMethod())
                            && (req.getUrl().getHost().startsWith("accounts.")
                                || req.getUrl().getPath().startsWith("/signin")
                                || req.getUrl().getPath().startsWith("/ServiceLogin"))
                            && !url.equals(lastGoogleHeaderUrl)) {
                        // A main-frame, non-POST navigation to a google.com host under
                        // "accounts.", "/signin" or "/ServiceLogin" is loaded again once with an
                        // empty X-Requested-With header. Storing the URL makes the next call for
                        // the same URL skip this branch, so the reload goes through.
                        lastGoogleHeaderUrl = url;
                        Map<String, String> hdr = new HashMap<>();
                        hdr.put("X-Requested-With", "");
                        view.loadUrl(url, hdr);
                        return true;
                    }
                    // Fjern sporingsparametre fra adressen
                    if (req.isForMainFrame() && store.bool("stripParams", true)) {
                        // A non-null result is loaded instead of the original URL, and that load
                        // passes through this method again; a null result lets the navigation
                        // continue unchanged.
                        String clean = Blocker.strip(url);
                        if (clean != null) { view.loadUrl(clean); return true; }
                    }
                    return false;
                }
                // These schemes are left to the WebView itself.
                if ("file".equals(scheme) || "about".equals(scheme)
                        || "data".equals(scheme) || "blob".equals(scheme)) return false;
                try {
                    Intent in;
                    // intent: URIs are parsed, given the browsable category and stripped of their
                    // explicit component and selector, so only activities that accept browsable
                    // links can receive them; other schemes become ACTION_VIEW. A failed start is
                    // ignored, and true is returned either way so the WebView never tries to load
                    // the scheme.
                    if ("intent".equals(scheme)) {
                        in = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        in.addCategory(Intent.CATEGORY_BROWSABLE);
                        in.setComponent(null);
                        in.setSelector(null);
                    } else in = new Intent(Intent.ACTION_VIEW, req.getUrl());
                    startActivity(in);
                } catch (Exception ignored) {}
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                // Called on a background thread for every request. Main-frame loads and
                // non-http(s) requests are never blocked; for a subresource, its host and the
                // tab's page host go to blocker.shouldBlock, and a blocked request gets an empty
                // text/plain body. Any exception lets the request through.
                try {
                    Uri u = req.getUrl();
                    String sc = u.getScheme();
                    if (req.isForMainFrame() || !("http".equals(sc) || "https".equals(sc))) return null;
                    String host = u.getHost();
                    // For non-http pages, such as the new-tab asset, page is null.
                    String page = tab.url != null && tab.url.startsWith("http")
                        ? Uri.parse(tab.url).getHost() : null;
                    if (blocker.shouldBlock(host, page)) {
                        synchronized (tab) { tab.blocked++; }
                        blocker.count(host);
                        return new WebResourceResponse("text/plain", "utf-8",
                            new ByteArrayInputStream(new byte[0]));
                    }
                } catch (Exception ignored) {}
                return null;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap fav) {
                // Resets the per-page state: one auto-fill offer per page and a blocked count per
                // page. A progress of 5 makes updateUi show the bar straight away.
                tab.url = url;
                tab.fillAsked = false;   // hver side får sit eget første tilbud om auto-fill
                synchronized (tab) { tab.blocked = 0; } // tal pr. side
                tab.progress = 5;
                if (url != null && url.startsWith("file:///android_asset/newtab")) tab.title = "Ny fane";
                if (tab == active) updateUi();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The finished URL replaces the one from onPageStarted, for example after
                // redirects.
                tab.url = url;
                // Adgangskodemotoren: kun normale faner, aldrig inkognito
                if (!tab.incognito && url != null && url.startsWith("http")
                        && store.bool("pwOn", true)) {
                    // The script is injected on every finished http(s) page of a normal tab while
                    // the "pwOn" setting is on; an empty script is injected when the asset could
                    // not be read.
                    view.evaluateJavascript(pwScript(), null);
                }
                tab.progress = 100;
                String t = view.getTitle();
                // The new-tab page keeps the title "Ny fane" instead of the page's own title.
                if (t != null && !t.isEmpty() && !tab.isNewTab()) tab.title = t;
                // History records only http(s) pages of normal tabs, never incognito ones.
                if (!tab.incognito && url != null && url.startsWith("http")) store.addHistory(tab.title, url);
                if (tab == active) updateUi();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Only a failed main-frame load replaces the page; a failed image or script leaves
                // the page as it is.
                if (!req.isForMainFrame()) return;
                String url = req.getUrl().toString();
                // Egen fejlside med link til at prøve igen
                String html = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1'></head>"
                    + "<body style='background:#0E1226;color:#E8EAF6;font-family:sans-serif;padding:32px'>"
                    + "<h2>Siden kunne ikke åbnes</h2>"
                    + "<p style='color:#9AA3C7'>" + TextUtils.htmlEncode(String.valueOf(err.getDescription())) + "</p>"
                    + "<p><a style='color:#F2A93B' href='" + TextUtils.htmlEncode(url) + "'>Prøv igen</a></p></body></html>";
                // The error text and URL are HTML-escaped before they go into the markup. Using
                // the failed URL as base and history URL keeps it as the tab's address, so the
                // "Prøv igen" link loads it again.
                view.loadDataWithBaseURL(url, html, "text/html", "utf-8", url);
            }
        });

        wv.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int newProgress) {
                // Progress from background tabs is stored, but only the active tab refreshes the
                // UI.
                tab.progress = newProgress;
                if (tab == active) updateUi();
            }

            @Override public void onReceivedTitle(WebView view, String title) {
                if (title != null && !tab.isNewTab()) tab.title = title;
            }

            // Nye vinduer (target=_blank, window.open) åbnes som en ny fane
            @Override public boolean onCreateWindow(WebView view, boolean dialog,
                                                    boolean userGesture, Message resultMsg) {
                // The new tab inherits the opener's incognito flag and is shown at once. Handing
                // its WebView back through the WebViewTransport and sending the message lets the
                // page's new window load into it, and returning true confirms that the window was
                // created.
                Tab nt = createTab(tab.incognito);
                switchTo(nt);
                WebView.WebViewTransport tr = (WebView.WebViewTransport) resultMsg.obj;
                tr.setWebView(nt.wv);
                resultMsg.sendToTarget();
                return true;
            }

            @Override public void onCloseWindow(WebView window) {
                // Iterates over a copy because closeTab removes from tabs while the loop runs.
                for (Tab x : new ArrayList<>(tabs)) if (x.wv == window) closeTab(x);
            }

            // Fuldskærmsvisning (fx video) lægges over hele roden
            @Override public void onShowCustomView(View view, CustomViewCallback cb) {
                // Only one full-screen view can exist at a time; a second request is refused at
                // once through its own callback.
                if (customView != null) { cb.onCustomViewHidden(); return; }
                customView = view;
                customCb = cb;
                // The view is added to root above the whole column, and the system bars are hidden
                // in sticky immersive mode.
                root.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }

            @Override public void onHideCustomView() {
                // onBackPressed repeats these same steps; here the WebView is told only after the
                // view has been removed.
                if (customView == null) return;
                root.removeView(customView);
                customView = null;
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                if (customCb != null) customCb.onCustomViewHidden();
                customCb = null;
            }

            // Upload-felter ("vælg en fil"): åbn systemets filvælger
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                                                       FileChooserParams params) {
                // Returning false after a failed start tells the WebView that no chooser is open,
                // so fileCb is cleared to match.
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                try {
                    startActivityForResult(params.createIntent(), REQ_FILE);
                    return true;
                } catch (Exception e) {
                    fileCb = null;
                    return false;
                }
            }
        });
        return wv;
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Each request code returns after it has been handled, so a result is handled by only one
        // branch.
        if (req == REQ_AUTH) {
            // pendingAuth is cleared before the result is checked, so a cancelled confirmation
            // drops the action for good.
            Runnable r = pendingAuth; pendingAuth = null;
            if (res == RESULT_OK && r != null) r.run();
            return;
        }
        if (req == REQ_IMPORT) {
            if (res == RESULT_OK && data != null && data.getData() != null) {
                Panels.importFile(this, data.getData());
            }
            return;
        }
        if (req == REQ_FILE && fileCb != null) {
            // parseResult gives null for a cancelled chooser, which still counts as the single
            // reply the upload field expects.
            fileCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
            fileCb = null;
        }
    }

    private String pwScript = "";
    // ---------- adgangskoder ----------

    private String pwScript() {
        // Read from the pw.js asset on first use, with 200000 passed as the limit to
        // Importer.readAll, and kept in the field. If reading fails the field stays empty, and the
        // next finished page tries again.
        if (pwScript.isEmpty()) {
            try (InputStream is = getAssets().open("pw.js")) {
                pwScript = Importer.readAll(is, 200000);
            } catch (Exception e) { /* uden script fungerer alt det andet stadig */ }
        }
        return pwScript;
    }

    /** Beder om bekræftelse med telefonens egen lås. Kører r med det samme hvis der
     *  ikke er en sikker lås sat, eller hvis bekræftelsen ikke kan startes. */
    void authThen(Runnable r) {
        // Only RESULT_OK from the REQ_AUTH screen runs the stored action, and a cancel drops it. A
        // second call made before the first returns replaces pendingAuth.
        try {
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km != null && km.isDeviceSecure()) {
                Intent i = km.createConfirmDeviceCredentialIntent(
                    "Bekræft, at det er dig", "For at se adgangskoder");
                if (i != null) {
                    pendingAuth = r;
                    startActivityForResult(i, REQ_AUTH);
                    return;
                }
            }
        } catch (Exception ignored) {}
        r.run();
    }

    /** Siden har sendt en loginformular: tilbyd at gemme - eller opdatere. */
    private void offerSave(final Tab t, String json) {
        try {
            // Returns without a word unless saving is on, the tab is normal, it is still the
            // active tab and the activity is not finishing. A malformed JSON string ends in the
            // outer catch.
            if (!store.bool("pwOn", true) || t.incognito || t != active || isFinishing()) return;
            final JSONObject o = new JSONObject(json);
            final String origin = o.optString("origin");
            final String user = o.optString("user");
            final String pass = o.optString("pw");
            if (pass.isEmpty() || pass.length() > 500) return;

            // The form's origin host must equal the host of the tab's current URL, so a report
            // whose origin does not match the page being shown is dropped.
            if (!Pw.hostOf(origin).equals(Pw.hostOf(t.url))) return;   // aldrig på tværs af sites
            final String host = Pw.hostOf(origin);
            if (pw.never(host)) return;

            // If an item for this origin and user exists and pw.dec of its stored pw equals the
            // submitted password, nothing is offered; if they differ the prompt becomes an update.
            // An exception from pw.dec falls through to the prompt.
            Pw.Item ex = pw.find(origin, user);
            if (ex != null) {
                try { if (pass.equals(pw.dec(ex.pw))) return; } catch (Exception ignored) {}
            }
            // Saving is refused with a message when pw.available() is false, before any dialog is
            // built.
            if (!pw.available()) {
                Toast.makeText(this, "Adgangskoder kan ikke gemmes: telefonens kryptering er ikke tilgængelig.",
                    Toast.LENGTH_LONG).show();
                return;
            }
            final boolean upd = ex != null;

            // Dialogen vises lidt forsinket
            Ui.later(() -> {
                // This Runnable is given to Ui.later with 700L, so it rechecks isFinishing itself
                // before it builds the dialog.
                if (isFinishing()) return;
                Ui.dlg(this)
                    .setTitle(upd ? "Opdatér adgangskoden?" : "Vil du gemme adgangskoden?")
                    .setMessage(host + (user.isEmpty() ? "" : "\n" + user)
                        + "\n\nGemmes krypteret på telefonen.")
                    .setPositiveButton(upd ? "Opdatér" : "Gem", (d, w) -> {
                        try {
                            pw.save(origin, user, pass);
                            Toast.makeText(this, upd ? "Adgangskoden er opdateret" : "Adgangskoden er gemt",
                                Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(this, "Kunne ikke gemme: " + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNeutralButton("Aldrig her", (d, w) -> {
                        // Records the host through pw.setNever, so the pw.never check above
                        // returns early for it from then on.
                        pw.setNever(host, true);
                        Toast.makeText(this, "Spørger ikke igen på " + host, Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton("Ikke nu", null)
                    .show();
            }, 700L);
        } catch (Exception ignored) {}
    }

    /** Siden har et loginfelt i fokus: foreslå de gemte logins for DET domæne */
    private void offerFill(final Tab t) {
        // fillAsked is reset in onPageStarted and set only once saved items exist, so a page gets
        // at most one offer, and a page with no items checks again on each focus.
        if (!store.bool("pwOn", true) || t.incognito || t != active || t.fillAsked
                || isFinishing() || t.wv == null) return;
        List<Pw.Item> items = pw.forHost(Pw.hostOf(t.url));
        if (items.isEmpty()) return;
        t.fillAsked = true;

        String[] labels = new String[items.size()];
        Runnable[] acts = new Runnable[items.size()];
        for (int i = 0; i < items.size(); i++) {
            final Pw.Item it = items.get(i);
            labels[i] = it.user.isEmpty() ? "(intet brugernavn)" : it.user;
            acts[i] = () -> {
                try {
                    String pass = pw.dec(it.pw);
                    // The host is checked again when the user picks an entry, because the tab may
                    // have navigated while the chooser was open. User and password pass through
                    // JSONObject.quote so they reach window.__qpwFill as JavaScript string
                    // literals.
                    if (t.wv != null && Pw.hostOf(t.url).equals(it.host()))
                        t.wv.evaluateJavascript("window.__qpwFill(" + JSONObject.quote(it.user)
                            + "," + JSONObject.quote(pass) + ")", null);
                } catch (Exception e) {
                    Toast.makeText(this, "Kunne ikke hente adgangskoden", Toast.LENGTH_SHORT).show();
                }
            };
        }
        Ui.choose(this, "Gemte logins: " + Pw.hostOf(t.url), labels, acts);
    }

    void pickImportFile() {
        try {
            // Accepts any openable document type; the result arrives as REQ_IMPORT and is passed
            // to Panels.importFile.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(i, REQ_IMPORT);
        } catch (Exception e) {
            Toast.makeText(this, "Kunne ikke åbne filvælgeren", Toast.LENGTH_SHORT).show();
        }
    }

    private void download(String url, String ua, String cd, String mime) {
        // Up to API 28, writing to the public Downloads folder needs WRITE_EXTERNAL_STORAGE.
        // Without it the permission is requested and this download is dropped, so the user must
        // start it again.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
            Toast.makeText(this, "Giv adgang til lagring, og prøv igen", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
            if (mime != null) r.setMimeType(mime);
            // The page's cookies and the user agent are copied into the request, so the download
            // is sent with the same session headers as the page.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) r.addRequestHeader("cookie", cookie);
            if (ua != null) r.addRequestHeader("User-Agent", ua);
            // The file name is guessed from the URL, the content-disposition and the MIME type,
            // and used as both the notification title and the name of the target file.
            String name = URLUtil.guessFileName(url, cd, mime);
            r.setTitle(name);
            r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(r);
            Toast.makeText(this, "Henter " + name, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Kunne ikke hente filen", Toast.LENGTH_SHORT).show();
        }
    }

    private void linkMenu(final String url) {
        // "Åbn i ny fane" keeps the current tab's incognito state, while the next row always opens
        // incognito.
        final boolean inc = active != null && active.incognito;
        new Sheet(this, prettyUrl(url))
            .row(5, "Åbn i ny fane", () -> newTab(url, inc))
            .row(17, "Åbn i ny inkognitofane", () -> newTab(url, true))
            .row(22, "Kopiér link", () -> copy(url))
            .row(9, "Del link", () -> share(url))
            .show();
    }

    private void copy(String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("Link", text));
        Toast.makeText(this, "Kopieret", Toast.LENGTH_SHORT).show();
    }

    private void share(String text) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(i, "Del"));
    }

    /**
     * Henter sidens læsbare tekst (overskrifter, afsnit og listepunkter uden
     * navigation, sidehoved, sidefod og formularer), højst 9000 tegn.
     */
    private static final String PAGE_JS =
        "(function(){var r=document.querySelector('article, main, [role=main]')||document.body;"
        + "var ps=[].slice.call(r.querySelectorAll('h1,h2,h3,p,li')).filter(function(e){"
        + "return !e.closest('nav,header,footer,aside,form');})"
        + ".map(function(p){return (p.innerText||'').trim();}).filter(function(t){return t.length>25;});"
        + "return ps.join('\\n').slice(0,9000);})()";

    void pageText(Tab t, ValueCallback<String> cb) {
        // cb is always called exactly once with a string: empty when there is no WebView, when the
        // script yields null, or when the result cannot be parsed.
        if (t == null || t.wv == null) { cb.onReceiveValue(""); return; }
        t.wv.evaluateJavascript(PAGE_JS, raw -> {
            String out = "";
            try {
                if (raw != null && !raw.equals("null")) {
                    // evaluateJavascript returns the result JSON-encoded, so a quoted string is
                    // decoded back to plain text; a non-string result leaves out empty.
                    Object o = new JSONTokener(raw).nextValue();
                    if (o instanceof String) out = (String) o;
                }
            } catch (Exception ignored) {}
            cb.onReceiveValue(out);
        });
    }

    void applyDark() {
        // Force dark exists only from API 29; the call re-applies the stored setting to every open
        // tab in both directions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        boolean on = store.bool("forceDark", false);
        for (Tab t : tabs) if (t.wv != null)
            t.wv.getSettings().setForceDark(on ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
    }

    /** Rydder cache, historik, cookies og weblager */
    void clearData() {
        // Clears cache and history of the open WebViews, then the shared cookie jar and web
        // storage, and empties the stored history array; this method does not touch bookmarks or
        // saved passwords.
        for (Tab t : tabs) if (t.wv != null) {
            t.wv.clearCache(true);
            t.wv.clearHistory();
        }
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        WebStorage.getInstance().deleteAllData();
        store.setArr("history", new JSONArray());
        Toast.makeText(this, "Browserdata er ryddet", Toast.LENGTH_SHORT).show();
    }

    // ---------- menuer ----------

    private void mainMenu() {
        final Tab t = active;
        // web and marked are computed once, when the sheet is built, so the bookmark label and its
        // confirmation toast reflect the state at the moment the menu opened.
        final boolean web = t != null && t.url != null && t.url.startsWith("http");
        final boolean marked = web && store.isBookmarked(t.url);
        new Sheet(this, null)
            .quick(5, "Ny fane", () -> newTab(null, false))
            .quick(17, "Inkognito", () -> newTab(null, true))
            .quick(marked ? 8 : 7,
                marked ? "Fjern" : "Bogmærke", () -> {
                if (!web) { Toast.makeText(this, "Åbn en side først", Toast.LENGTH_SHORT).show(); return; }
                store.toggleBookmark(t.title, t.url);
                Toast.makeText(this, marked ? "Bogmærke fjernet" : "Gemt i bogmærker",
                    Toast.LENGTH_SHORT).show();
            })
            .quick(9, "Del", () -> { if (web) share(t.url); })
            .row(16, "Bogmærker", () -> Panels.bookmarks(this))
            .row(13, "Historik", () -> Panels.history(this))
            .row(18, Account.loggedIn(store) ? store.str("accountEmail", "")
                    : "Log ind",
                Account.loggedIn(store) ? "Konto og synkronisering" : "Med Google eller Microsoft",
                () -> Panels.account(this))
            .row(11, "Adgangskoder",
                "Gemte logins, krypteret på telefonen", () -> Panels.passwords(this))
            .row(14, "Importér data",
                "Fra Chrome, Edge, Firefox eller computeren",
                () -> Panels.importer(this))
            .row(14, "Downloads", () -> {
                try { startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)); }
                catch (Exception ignored) {}
            })
            .sub(12, "AI og opdagelse", this::aiMenu)
            .sub(21, "Værktøjer", this::toolsMenu)
            .sub(18, "Side", this::pageMenu)
            .row(15, "Indstillinger", () -> Panels.settings(this))
            .show();
    }

    private void aiMenu() {
        new Sheet(this, "AI og opdagelse")
            .row(1, "Tilbage", this::mainMenu)
            .row(26, "AI-chat", "Spørg om siden eller hvad som helst",
                () -> AiChat.show(this))
            .row(25, "AI-sidelæser",
                reader.isOn() ? "Er tændt: løbende resumé, mens du scroller"
                              : "Løbende resumé, mens du scroller", () -> {
                    // Choosing the reader entry always turns the reader on before its panel is
                    // shown.
                    reader.setOn(true);
                    Panels.reader(this);
                })
            .row(12, "Dream Mode", "Fascinerende sider ud fra dine interesser",
                () -> Panels.dream(this))
            .show();
    }

    private void toolsMenu() {
        new Sheet(this, "Værktøjer")
            .row(1, "Tilbage", this::mainMenu)
            .row(11, "Privacy Dashboard",
                blocker.total() + " reklamer og trackere blokeret",
                () -> Panels.privacy(this))
            .row(13, "Tidszoner", "Hjemme, her og verdensure",
                () -> Panels.timezones(this))
            .show();
    }

    private void pageMenu() {
        final Tab t = active;
        final boolean web = t != null && t.url != null && t.url.startsWith("http");
        new Sheet(this, "Side")
            .row(1, "Tilbage", this::mainMenu)
            .row(3, "Genindlæs", () -> { if (t != null && t.wv != null) t.wv.reload(); })
            .row(22, "Kopiér link", () -> { if (web) copy(t.url); })
            .row(10, "Find på siden", this::findInPage)
            .row(23, "Skrivebordsversion",
                t != null && t.desktop ? "Til" : "Fra", () -> {
                if (t == null || t.wv == null) return;
                // Desktop mode is a per-tab flag; the "Til"/"Fra" label is fixed when the sheet is
                // built, and the reload sends the new user agent.
                t.desktop = !t.desktop;
                t.wv.getSettings().setUserAgentString(t.desktop ? DESKTOP_UA : defaultUa);
                t.wv.reload();
            })
            .show();
    }

    private void findInPage() {
        final Tab t = active;
        if (t == null || t.wv == null) return;
        EditText in = new EditText(this);
        in.setSingleLine(true);
        in.setTextColor(0xFFE8EAF6);
        in.setHint("Find på siden");
        in.setHintTextColor(0xFF9AA3C7);
        Ui.dlg(this).setTitle("Find på siden").setView(in)
            .setPositiveButton("Find", (d, w) -> {
                // Uses the tab that was active when the dialog opened, even if another tab is
                // active by the time the button is pressed.
                t.wv.findAllAsync(in.getText().toString());
                Toast.makeText(this, "Brug Find igen for at søge efter noget andet", Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton("Ryd", (d, w) -> t.wv.clearMatches())
            .show();
    }

    /**
     * Tegner et lille nedskaleret øjebliksbillede (360 px bredt, højst 300 px højt)
     * af fanens WebView til faneoversigten. Inkognito- og nye faner springes over.
     */
    private void capture(Tab t) {
        try {
            // Incognito tabs and the new-tab page never get a picture, and a hidden or not yet
            // laid-out WebView is skipped.
            if (t == null || t.wv == null || t.incognito || t.isNewTab()) return;
            int w = t.wv.getWidth(), h = t.wv.getHeight();
            if (w <= 0 || h <= 0 || t.wv.getVisibility() != View.VISIBLE) return;
            final int TW = 360;
            float sc = (float) TW / w;
            // The scale makes the width 360 px and the height is capped at 300 px: a 1080x2000
            // WebView gives sc = 1/3 and th = min(667, 300) = 300, so only the top of the page is
            // drawn. Throwable is caught, which also covers a failed bitmap allocation.
            int th = Math.max(Math.min(Math.round(h * sc), 300), 1);   // begrænset højde
            Bitmap b = Bitmap.createBitmap(TW, th, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(b);
            cv.scale(sc, sc);
            t.wv.draw(cv);
            t.thumb = b;                 // ét billede pr. fane, fornyes ved faneskift
        } catch (Throwable ignored) {}   // et miniaturebillede må aldrig få appen til at gå ned
    }

    /** Faneoversigt med forhåndsvisninger i to kolonner. */
    private void showTabs() {
        // The active tab is captured first so its card shows the page as it looks now.
        capture(active);
        LinearLayout body = Ui.vbox(this);
        Ui.pad(body, this, 12, 4, 12, 16);
        Dialog d = Ui.full(this, tabs.size() == 1 ? "1 fane" : tabs.size() + " faner",
            body, true);

        int screenW = getResources().getDisplayMetrics().widthPixels;
        // Two cards per row: the screen width minus Ui.dp(this, 24) and Ui.dp(this, 10), halved;
        // the 24 matches the 12 + 12 body padding and the 10 matches the right margin of the left
        // card.
        int cardW = (screenW - Ui.dp(this, 24) - Ui.dp(this, 10)) / 2;

        LinearLayout row = null;
        for (int i = 0; i < tabs.size(); i++) {
            final Tab t = tabs.get(i);
            // A new row starts at every even index and odd-index cards join it, so with three tabs
            // the last row holds one card.
            if (i % 2 == 0) {
                row = Ui.hbox(this);
                row.setBaselineAligned(false);
                LinearLayout.LayoutParams rp = Ui.lp(MATCH_PARENT, WRAP_CONTENT);
                rp.bottomMargin = Ui.dp(this, 10);
                body.addView(row, rp);
            }
            LinearLayout card = Ui.vbox(this);
            GradientDrawable cbg = Ui.round(this, 0xFF1A2040, 14);
            if (t == active) cbg.setStroke(Ui.dp(this, 2), 0xFFF2A93B);
            card.setBackground(cbg);
            Ui.pad(card, this, 6, 6, 6, 4);

            // Forhåndsvisningen: et øjebliksbillede af siden for denne fane.
            // Inkognito og faner uden billede får et ikon i stedet.
            FrameLayout thumb = new FrameLayout(this);
            thumb.setBackground(Ui.round(this,
                t.incognito ? 0xFF14102B : 0xFF252D58, 10));
            thumb.setClipToOutline(true);   // billedet følger de runde hjørner
            if (t.thumb != null && !t.incognito) {
                ImageView iv = new ImageView(this);
                iv.setImageBitmap(t.thumb);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumb.addView(iv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            } else {
                int ic = t.incognito ? 17
                    : (t.isNewTab() ? 10 : 18);
                thumb.addView(new Icon(this, ic,
                    t.incognito ? 0xFFF2A93B : 0xFF9AA3C7),
                    new FrameLayout.LayoutParams(Ui.dp(this, 34), Ui.dp(this, 34), Gravity.CENTER));
            }
            // The 12 subtracted matches the card's 6 + 6 side padding, and the picture area is
            // 0.78 of the remaining width.
            card.addView(thumb, Ui.lp(MATCH_PARENT, Math.round((cardW - Ui.dp(this, 12)) * 0.78f)));

            LinearLayout head = Ui.hbox(this);
            TextView title = Ui.text(this, t.title != null && !t.title.isEmpty()
                ? t.title : "Ny fane", 13, 0xFFE8EAF6);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            Ui.pad(title, this, 4, 0, 0, 0);
            head.addView(title, Ui.weight(1));
            FrameLayout xw = new FrameLayout(this);
            xw.setBackground(Ui.ripple(this, 0, 16));
            xw.addView(new Icon(this, 4, 0xFF9AA3C7),
                new FrameLayout.LayoutParams(Ui.dp(this, 16), Ui.dp(this, 16), Gravity.CENTER));
            // Closing from the overview rebuilds the whole dialog so count and layout are current;
            // when it was the last tab, closeTab has already opened a new one.
            xw.setOnClickListener(v -> { closeTab(t); d.dismiss(); showTabs(); });
            head.addView(xw, Ui.lp(Ui.dp(this, 32), Ui.dp(this, 32)));
            card.addView(head);

            card.setOnClickListener(v -> { d.dismiss(); switchTo(t); });
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(cardW, WRAP_CONTENT);
            cp.rightMargin = i % 2 == 0 ? Ui.dp(this, 10) : 0;
            row.addView(card, cp);
        }

        LinearLayout btns = Ui.hbox(this);
        Ui.pad(btns, this, 0, 6, 0, 0);
        btns.addView(Ui.primary(this, "+ Ny fane", v -> { d.dismiss(); newTab(null, false); }));
        btns.addView(Ui.btn(this, "+ Inkognito", v -> { d.dismiss(); newTab(null, true); }));
        body.addView(btns);
        d.show();
    }

    @Override public void onBackPressed() {
        // Back works through a fixed order: leave full screen, leave the address field, go back in
        // page history, close the active tab when more than one exists, and only then use the
        // default behaviour.
        if (customView != null) {
            if (customCb != null) customCb.onCustomViewHidden();
            root.removeView(customView);
            customView = null;
            customCb = null;
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            return;
        }
        if (omni.hasFocus()) { omni.clearFocus(); hideKeyboard(); return; }
        if (active != null && active.wv != null && active.wv.canGoBack()) { active.wv.goBack(); return; }
        // The last tab is never closed by Back; with one tab and no history the default behaviour
        // runs instead.
        if (tabs.size() > 1 && active != null) { closeTab(active); return; }
        super.onBackPressed();
    }

    // ---------- JavaScript-broen (virker kun på den nye fane) ----------

    final class Bridge {
        private final Tab tab;
        Bridge(Tab t) { tab = t; }
        /**
         * Calls arrive on a background thread, so UI actions go through runOnUiThread. ok() reads
         * the tab's state at call time, so a page other than the new-tab page gets no effect, and
         * stats and tiles return "0" and "[]".
         */
        private boolean ok() { return tab.isNewTab(); }

        @JavascriptInterface public void go(String q) { if (ok()) runOnUiThread(() -> MainActivity.this.go(q)); }
        @JavascriptInterface public void ai() { if (ok()) runOnUiThread(() -> AiChat.show(MainActivity.this)); }
        @JavascriptInterface public void dream() { if (ok()) runOnUiThread(() -> Panels.dream(MainActivity.this)); }
        @JavascriptInterface public String stats() { return ok() ? String.valueOf(blocker.total()) : "0"; }
        @JavascriptInterface public void tz() { if (ok()) runOnUiThread(() -> Panels.timezones(MainActivity.this)); }
        @JavascriptInterface public void privacy() { if (ok()) runOnUiThread(() -> Panels.privacy(MainActivity.this)); }

        /** Genveje til den nye fane = bogmærker + historik, højst 8, uden dubletter. */
        @JavascriptInterface public String tiles() {
            // Bookmarks come first, up to 8 in all, and are not deduplicated. History entries
            // follow, skipped when their "u" is already present. For example, 6 bookmarks and
            // history [a, b (bookmarked), c, d] give the 6 bookmarks plus a and c.
            if (!ok()) return "[]";
            JSONArray out = new JSONArray();
            JSONArray bm = store.arr("bookmarks");
            for (int i = 0; i < bm.length() && out.length() < 8; i++) out.put(bm.optJSONObject(i));
            JSONArray h = store.arr("history");
            for (int i = 0; i < h.length() && out.length() < 8; i++) {
                JSONObject o = h.optJSONObject(i);
                if (o == null) continue;
                boolean dup = false;
                for (int k = 0; k < out.length(); k++)
                    if (o.optString("u").equals(out.optJSONObject(k).optString("u"))) dup = true;
                if (!dup) out.put(o);
            }
            return out.toString();
        }
    }

    /** Adgangskode-broen: kun normale faner. */
    private final class PwBridge {
        final Tab tab;
        PwBridge(Tab t) { tab = t; }

        @JavascriptInterface public void submit(String json) {
            // Nothing is checked here; offerSave and offerFill do all the gating after the hop to
            // the UI thread, where the tabs and dialogs live.
            runOnUiThread(() -> offerSave(tab, json));
        }
        @JavascriptInterface public void focus() {
            runOnUiThread(() -> offerFill(tab));
        }
    }
}
