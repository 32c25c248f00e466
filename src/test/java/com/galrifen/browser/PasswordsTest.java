/*
 * Tests the password manager and the importers: the QPW bridge that the page's script calls on
 * form submit and on login-field focus, the manager panel behind the device lock, and CSV and
 * bookmark-file imports through Pw and Importer. Bridge calls are made by reflection on the object
 * registered as "QPW", with a pause after each so the dialogs it posts have appeared. Results are
 * read back from a.pw, a.store, the latest alert dialog, the last evaluated JavaScript or the
 * latest toast.
 */
package com.galrifen.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PasswordsTest extends AppCase {

    /** The page's pw.js calling the QPW bridge. */
    private void qpw(String method, String... args) throws Exception {
        Object b = shadowOf(wv()).getJavascriptInterface("QPW");
        // The bridge method is looked up by name, taking either no argument or a single String, to
        // match how the page calls it.
        Method m = b.getClass().getDeclaredMethod(method, args.length == 0 ? new Class<?>[0] : new Class<?>[]{String.class});
        // setAccessible lets the call through whatever access the bridge class or method declares.
        m.setAccessible(true);
        m.invoke(b, (Object[]) args);
        // This lets 800 ms of posted work run, such as showing the save dialog.
        idleFor(800);
    }

    private static String sent(String pw) {
        // The values are put into the JSON unescaped, so the passwords used here contain no quote
        // or backslash.
        return "{\"origin\":\"https://login.example\",\"user\":\"bob\",\"pw\":\"" + pw + "\"}";
    }

    private static AlertDialog alert() { return ShadowAlertDialog.getLatestAlertDialog(); }

    private static void press(int button) {
        alert().getButton(button).performClick();
        idle();
    }

    @Test public void sentLoginFormsAreOfferedForSavingUpdatingAndNever() throws Exception {
        start(null);
        open("https://login.example/");
        assertTrue(shadowOf(wv()).getLastEvaluatedJavascript().contains("__qpwFill"));
        qpw("submit", sent("s3cret"));
        assertEquals("Vil du gemme adgangskoden?", shadowOf(alert()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        // The raw store never holds the plain password; only Pw.dec on the saved item gives it
        // back.
        assertFalse(a.store.arr("pw").toString().contains("s3cret"));
        assertEquals("s3cret", a.pw.dec(a.pw.find("https://login.example", "bob").pw));

        AlertDialog before = alert();
        qpw("submit", sent("s3cret"));
        // The same alert object still being latest proves no new dialog was shown.
        assertSame("the same password offers nothing", before, alert());
        qpw("submit", "{\"origin\":\"https://evil.example\",\"user\":\"bob\",\"pw\":\"x\"}");
        assertSame("another site's form offers nothing", before, alert());
        qpw("submit", sent("n3w"));
        assertEquals("Opdatér adgangskoden?", shadowOf(alert()).getTitle());
        // The neutral button means "never for this site", and it is recorded under the host
        // without scheme.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(a.pw.never("login.example"));
        before = alert();
        qpw("submit", sent("n3w"));
        assertSame(before, alert());
    }

    @Test public void loginFieldFocusOffersThatSitesLoginsAndFillsThem() throws Exception {
        start(null);
        a.pw.save("https://login.example", "bob", "s3cret");
        open("https://other.example/");
        qpw("focus");
        // Focus on a site with no saved logins shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
        open("https://login.example/");
        qpw("focus");
        shadowOf(alert()).clickOnItem(0);
        idle();
        // Picking the first login fills the form by calling the page's __qpwFill with the user and
        // password as JSON string literals.
        assertEquals("window.__qpwFill(\"bob\",\"s3cret\")", shadowOf(wv()).getLastEvaluatedJavascript());
    }

    @Test public void managerOpensBehindTheLockAndItsControlsChangeTheStore() throws Exception {
        start(null);
        a.pw.save("https://login.example", "bob", "s3cret");
        a.pw.setNever("never.example", true);
        // With the device marked secure, opening the manager first starts the lock screen for a
        // result.
        shadowOf((KeyguardManager) a.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        menu("Adgangskoder");
        Intent lock = shadowOf(a).getNextStartedActivityForResult().intent;
        // A cancelled unlock must leave the panel unopened.
        shadowOf(a).receiveResult(lock, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(shows("Gemte logins"));
        menu("Adgangskoder");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        View panel = dialogView();

        tap(panel, "login.example");
        shadowOf(alert()).clickOnItem(0);
        idle();
        // Item 0 of a login's menu shows its plain password as the alert message.
        assertEquals("s3cret", shadowOf(alert()).getMessage());

        tap(panel, "login.example");
        // Item 2 opens the edit form; its first field is the user name.
        shadowOf(alert()).clickOnItem(2);
        idle();
        View form = alert().getWindow().getDecorView();
        all(form, EditText.class).get(0).setText("robert");
        tap(form, "Generér adgangskode");
        press(AlertDialog.BUTTON_POSITIVE);
        Pw.Item it = a.pw.all().get(0);
        assertEquals("robert", it.user);
        // The generated password is 16 characters long once decrypted.
        assertEquals(16, a.pw.dec(it.pw).length());

        panel = dialogView();
        tap(panel, "Fjern");
        assertFalse(a.pw.never("never.example"));
        tap(dialogView(), "login.example");
        // Item 3 deletes the login.
        shadowOf(alert()).clickOnItem(3);
        idle();
        assertTrue(a.pw.all().isEmpty());

        tap(dialogView(), "+ Tilføj");
        List<EditText> in = all(alert().getWindow().getDecorView(), EditText.class);
        in.get(0).setText(" shop.example ");
        in.get(1).setText("ann ");
        // The site and user are trimmed on save, but the password is stored exactly as typed,
        // spaces included.
        in.get(2).setText("  to mellemrum  ");
        press(AlertDialog.BUTTON_POSITIVE);
        it = a.pw.forHost("shop.example").get(0);
        assertEquals("ann", it.user);
        assertEquals("the password is kept as typed", "  to mellemrum  ", a.pw.dec(it.pw));
        tap(dialogView(), "Tilbyd at gemme");
        // "Tilbyd at gemme" turns off the "pwOn" setting, which defaults to true when read.
        assertFalse(a.store.bool("pwOn", true));
    }

    private String pick(String content) throws Exception {
        // Pops any activity still pending from an earlier start, so the next one popped is the
        // file picker.
        shadowOf(a).getNextStartedActivityForResult();
        tap(dialogView(), "Vælg fil");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File f = File.createTempFile("import", ".txt");
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // The toast is reset and then awaited because the import runs in the background and
        // reports only by toast.
        ShadowToast.reset();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test public void importedPasswordAndBookmarkFilesLandInTheStore() throws Exception {
        start(null);
        menu("Importér data");
        assertEquals("1 adgangskoder er importeret, 1 sprunget over", pick(
            "name,url,username,password\nA,https://a.example/login,ann,pw1\nB,https://b.example,bob,\n"));
        assertTrue(shows("Du har nu 0 bogmærker og 1 gemte logins."));
        // Entities in the url and title are decoded, the javascript: link is dropped, and the
        // second link to the same url is not added again, which leaves one bookmark.
        assertEquals("1 bogmærker er importeret", pick("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n"
            + "<DT><A HREF=\"https://x.example/?a=1&amp;b=2\" ADD_DATE=\"1\">X &amp; Y</A>\n"
            + "<DT><a href=\"javascript:alert(1)\">J</a>\n<DT><A HREF=\"https://x.example/?a=1&amp;b=2\">Igen</A>\n"));
        JSONArray bm = a.store.arr("bookmarks");
        assertEquals("X & Y", bm.getJSONObject(0).getString("t"));
        assertEquals("https://x.example/?a=1&b=2", bm.getJSONObject(0).getString("u"));
        assertEquals("Importen mislykkedes: Filen er tom.", pick(""));
    }

    @Test public void csvRulesReadQuotesAndHeadersAndSkipBadRows() throws Exception {
        assertEquals(List.of(List.of("name", "url"), List.of("a,\"b\"", "c")),
            Pw.parseCsv("\uFEFFname,url\r\n\"a,\"\"b\"\"\",c\n\n"));
        assertTrue(Pw.looksLikeCsv("name,URL,username,Password\nx"));
        assertFalse(Pw.looksLikeCsv("<!DOCTYPE NETSCAPE-Bookmark-file-1>\nurl password"));
        start(null);
        assertArrayEquals(new int[]{1, 1},
            a.pw.importCsv("url,username,password\nhttps://f.example,fx,p\nftp://f.example,y,z\n"));
        assertEquals("fx", a.pw.forHost("f.example").get(0).user);
        // A file without a password column is refused with a message that names the required
        // columns.
        try { a.pw.importCsv("url,username\nhttps://f.example,fx\n"); fail(); }
        catch (Exception e) { assertTrue(e.getMessage().startsWith("Filen skal have kolonnerne")); }
        // A file with only a header counts as empty.
        try { a.pw.importCsv("url,password\n"); fail(); }
        catch (Exception e) { assertEquals("Filen er tom.", e.getMessage()); }
    }

    @Test public void bookmarkFileRulesAndReadLimit() throws Exception {
        start(null);
        a.store.toggleBookmark("Har", "https://har.example/");
        // The already-bookmarked url is skipped, a tag split across lines is still read, markup
        // inside the link text is stripped, and the ftp: link is dropped, so one bookmark is
        // added.
        assertEquals(1, Importer.bookmarks(a.store, "<a href=\"https://har.example/\">Har</a>"
            + "<A\nHREF=\"http://ny.example/\" ICON=\"data:x\"><b>Ny</b></A><a href=\"ftp://f.example/\">F</a>"));
        // The new bookmark is at index 1 because the existing "Har" is at index 0.
        assertEquals("Ny", a.store.arr("bookmarks").getJSONObject(1).getString("t"));
        try { Importer.bookmarks(a.store, "<html>ingen links</html>"); fail(); }
        catch (Exception e) { assertEquals("Filen indeholder ingen bogmærker.", e.getMessage()); }
        // "æø" is 4 bytes in UTF-8, so a file exactly at the cap is read.
        assertEquals("æø", Importer.readAll(new ByteArrayInputStream("æø".getBytes(StandardCharsets.UTF_8)), 4));
        // Five bytes exceed the 4-byte cap and throw an IOException.
        try { Importer.readAll(new ByteArrayInputStream(new byte[5]), 4); fail(); }
        catch (IOException expected) {}
    }
}
