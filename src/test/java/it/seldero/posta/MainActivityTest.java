/*
 * Drives MainActivity under Robolectric with the Servers fixture. Most tests go through
 * Bridge.run, which answers synchronously on the test thread, by way of the call and error
 * helpers. The first test and the picker test instead use Bridge.call and wait for the posta.done
 * script the activity evaluates. Together they cover page loading, accounts, folder listing and
 * search, reading, IMAP and POP3 actions, sending with attachments, replies, forwards and
 * settings.
 */
package it.seldero.posta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Servers s;
    private ActivityController<MainActivity> screen;
    private ShadowWebView web;
    private MainActivity.Bridge posta;

    @Before
    public void up() {
        s = new Servers();
        // setup runs onCreate. The WebView is the content view's only child because onCreate
        // passes it to setContentView, and the bridge is fetched by the name it was added under.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        WebView view = (WebView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        web = shadowOf(view);
        posta = (MainActivity.Bridge) web.getJavascriptInterface("Posta");
    }

    @After
    public void down() {
        // The activity is destroyed first, so its onDestroy shuts the pool before Servers stop.
        screen.destroy();
        s.stop();
    }

    private Object call(String method, JSONObject args) throws Exception {
        // Any error answer fails the test with its friendly text; an answer with neither key gives
        // null.
        JSONObject r = new JSONObject(posta.run(method, args.toString()));
        if (r.has("error")) throw new AssertionError(r.getString("error"));
        return r.opt("ok");
    }

    private String error(String method, JSONObject args) throws Exception {
        // getString throws when the answer has no "error", so a call that succeeds fails here too.
        return new JSONObject(posta.run(method, args.toString())).getString("error");
    }

    private String saved(String who, String protocol) throws Exception {
        // Returns the id Vault gives the new account.
        return (String) call("saveAccount", new JSONObject().put("account", Servers.account(who, protocol)));
    }

    private JSONObject at(String acct, String folder) throws Exception {
        // The argument shape every mail method takes: account id plus folder.
        return new JSONObject().put("acct", acct).put("folder", folder);
    }

    private JSONArray items(String acct, String folder) throws Exception {
        return ((JSONObject) call("list", at(acct, folder))).getJSONArray("items");
    }

    /** What the activity hands back to the page through evaluateJavascript. */
    private JSONObject answer(String id) throws Exception {
        String prefix = "posta.done(\"" + id + "\",";
        // Idling the main looper runs the runOnUiThread post that evaluates the answer, with up to
        // 100 tries at 50 ms. Only the last evaluated script is seen, so each test waits for one
        // answer before the next call. The slice drops the prefix and the closing parenthesis:
        // posta.done("1",{"ok":[]}) leaves {"ok":[]}.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = web.getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) {
                return new JSONObject(js.substring(prefix.length(), js.length() - 1));
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no answer to " + id);
    }

    @Test
    public void startShowsThePageAndAnswersItOffTheUiThread() throws Exception {
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        assertNotNull(screen.get().getAssets().open("index.html"));
        // Bridge.call goes through the worker pool, so the answer needs the looper. With no
        // accounts the list is empty, and an unknown acct fails in Vault.account.
        posta.call("1", "accounts", "{}");
        assertEquals(0, answer("1").getJSONArray("ok").length());
        posta.call("2", "read", "{\"acct\":\"nessuno\"}");
        assertEquals("Account non trovato", answer("2").getString("error"));
    }

    @Test
    public void accountsAreAddedTestedEditedAndRemoved() throws Exception {
        String id = saved("anna", "imap");
        // The right pass gives the fixed success text; a wrong one comes back as a friendly error
        // naming the incoming side.
        assertTrue(((String) call("test", new JSONObject().put("account", Servers.account("anna", "imap"))))
                .startsWith("Connessione riuscita"));
        String wrong = error("test", new JSONObject().put("account", Servers.account("anna", "imap").put("pass", "no")));
        assertTrue(wrong, wrong.startsWith("Posta in arrivo: accesso rifiutato"));
        JSONObject acc = ((JSONArray) call("accounts", new JSONObject())).getJSONObject(0);
        assertEquals(id, acc.getString("id"));
        // Saving the listed object again, id included, replaces it in place instead of adding a
        // second account.
        call("saveAccount", new JSONObject().put("account", acc.put("label", "Lavoro")));
        assertEquals("Lavoro", ((JSONArray) call("accounts", new JSONObject())).getJSONObject(0).getString("label"));
        call("removeAccount", new JSONObject().put("id", id));
        assertEquals(0, ((JSONArray) call("accounts", new JSONObject())).length());
    }

    @Test
    public void foldersAndPagedListNewestFirstAndSearch() throws Exception {
        String id = saved("anna", "imap");
        // There are 45 messages, m0 to m44. The first folder is the inbox, with its display name
        // and all 45 unread. Page 0 holds 40, newest first, so m44 leads and more is true. Page 1
        // holds the remaining 45 − 40 = 5 with more false. The query m17 matches that one subject
        // only.
        for (int i = 0; i < 45; i++) s.deliver("anna@localhost", "m" + i);
        JSONObject inbox = ((JSONArray) call("folders", new JSONObject().put("acct", id))).getJSONObject(0);
        assertEquals("In arrivo", inbox.getString("name"));
        assertEquals(45, inbox.getInt("unread"));
        JSONObject first = (JSONObject) call("list", at(id, "INBOX"));
        assertEquals(40, first.getJSONArray("items").length());
        assertEquals("m44", first.getJSONArray("items").getJSONObject(0).getString("subject"));
        assertTrue(first.getBoolean("more"));
        JSONObject more = (JSONObject) call("list", at(id, "INBOX").put("page", 1));
        assertEquals(5, more.getJSONArray("items").length());
        assertFalse(more.getBoolean("more"));
        JSONArray hits = ((JSONObject) call("list", at(id, "INBOX").put("query", "m17"))).getJSONArray("items");
        assertEquals(1, hits.length());
    }

    @Test
    public void readShowsHtmlWithInlineImagesAttachmentsAndSavesOne() throws Exception {
        String id = saved("anna", "imap");
        Downloads downloads = Downloads.install();
        // A multipart/mixed holding a multipart/related (HTML plus an image with Content-ID img1)
        // and a text attachment.
        s.deliverRaw("anna@localhost", "From: Bruno <bruno@localhost>\r\nTo: anna@localhost\r\n"
                + "Cc: carla@localhost\r\nSubject: Foto\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=b1\r\n\r\n--b1\r\n"
                + "Content-Type: multipart/related; boundary=b2\r\n\r\n--b2\r\n"
                + "Content-Type: text/html; charset=utf-8\r\n\r\n<p>Ciao <img src=\"cid:img1\"></p>\r\n"
                + "--b2\r\nContent-Type: image/png\r\nContent-ID: <img1>\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                + "iVBORw0K\r\n--b2--\r\n--b1\r\nContent-Type: text/plain; name=doc.txt\r\n"
                + "Content-Disposition: attachment; filename=doc.txt\r\n\r\ncontenuto\r\n--b1--\r\n");
        String uid = items(id, "INBOX").getJSONObject(0).getString("uid");
        JSONObject m = (JSONObject) call("read", at(id, "INBOX").put("uid", uid));
        // from shows the display name, not the address.
        assertEquals("Bruno", m.getString("from"));
        assertEquals("carla@localhost", m.getJSONArray("ccList").getJSONObject(0).getString("email"));
        // The cid:img1 reference is replaced by a data URI carrying the image part's base64 text.
        assertTrue(m.getString("html").contains("src=\"data:image/png;base64,iVBORw0K\""));
        JSONObject att = m.getJSONArray("attachments").getJSONObject(0);
        assertEquals("doc.txt", att.getString("name"));
        // Reading the message marks it seen in the next listing.
        assertTrue(items(id, "INBOX").getJSONObject(0).getBoolean("seen"));

        // The part id comes from the attachments list; the file lands under Download/Mailo with
        // its own name.
        call("saveAttachment", at(id, "INBOX").put("uid", uid).put("part", att.getString("id")));
        File file = new File(downloads.folder, "Download/Mailo/doc.txt");
        assertEquals("contenuto", new String(Files.readAllBytes(file.toPath())).trim());

        call("openLink", new JSONObject().put("url", "https://example.org/"));
        Intent view = shadowOf(s.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
    }

    @Test
    public void plainTextBecomesHtmlWithLinks() throws Exception {
        String id = saved("anna", "imap");
        s.deliverRaw("anna@localhost", "From: bruno@localhost\r\nSubject: T\r\n\r\n"
                + "a <b> vedi www.example.org. scrivi a carla@example.org\r\n");
        String uid = items(id, "INBOX").getJSONObject(0).getString("uid");
        String html = ((JSONObject) call("read", at(id, "INBOX").put("uid", uid))).getString("html");
        assertTrue(html, html.startsWith("<div class=\"plain\">a &lt;b&gt; vedi "
                + "<a href=\"https://www.example.org\">www.example.org</a>. scrivi a "
                + "<a href=\"mailto:carla@example.org\">carla@example.org</a>"));
    }

    @Test
    public void imapFlagMoveArchiveDeleteAndEmptyTrash() throws Exception {
        String id = saved("anna", "imap");
        // Four messages are listed newest first, so index 0 to 3 are m3, m2, m1 and m0. Lavoro and
        // Trash are created on the server directly; Archive is not, yet archive puts m2 there.
        for (int i = 0; i < 4; i++) s.deliver("anna@localhost", "m" + i);
        s.mail.getManagers().getImapHostManager().createMailbox(
                s.mail.getUserManager().getUserByEmail("anna@localhost"), "Lavoro");
        s.mail.getManagers().getImapHostManager().createMailbox(
                s.mail.getUserManager().getUserByEmail("anna@localhost"), "Trash");
        JSONArray list = items(id, "INBOX");
        JSONArray one = new JSONArray().put(list.getJSONObject(0).getString("uid"));
        call("flag", at(id, "INBOX").put("uids", one).put("kind", "flagged").put("value", true));
        assertTrue(items(id, "INBOX").getJSONObject(0).getBoolean("flagged"));

        call("move", at(id, "INBOX").put("uids", one).put("target", "Lavoro"));
        assertEquals("m3", items(id, "Lavoro").getJSONObject(0).getString("subject"));
        call("archive", at(id, "INBOX").put("uids", new JSONArray().put(list.getJSONObject(1).getString("uid"))));
        assertEquals("m2", items(id, "Archive").getJSONObject(0).getString("subject"));
        call("move", at(id, "INBOX").put("uids", new JSONArray().put(list.getJSONObject(2).getString("uid")))
                .put("target", "Trash"));
        call("delete", at(id, "INBOX").put("uids", new JSONArray().put(list.getJSONObject(3).getString("uid"))));
        // After move, archive, move to Trash and delete, the inbox is empty.
        assertEquals(0, items(id, "INBOX").length());

        // Only the trash or spam may be emptied; emptying Trash returns a count of 1 and leaves it
        // empty.
        assertEquals("Si puo' svuotare solo il Cestino o lo Spam", error("emptyFolder", at(id, "Lavoro")));
        assertEquals(1, call("emptyFolder", at(id, "Trash")));
        assertEquals(0, items(id, "Trash").length());
    }

    @Test
    public void pop3UsesItsInboxArchiveAndTrashViews() throws Exception {
        // ARCHIVE and TRASH are the POP3 views the test name refers to, not server folders.
        // Listing is newest first, so index 1 is "uno".
        String id = saved("bruno", "pop3");
        s.deliver("bruno@localhost", "uno");
        s.deliver("bruno@localhost", "due");
        JSONArray list = items(id, "INBOX");
        String uno = list.getJSONObject(1).getString("uid");
        call("flag", at(id, "INBOX").put("uids", new JSONArray().put(uno)).put("kind", "seen").put("value", true));
        assertTrue(items(id, "INBOX").getJSONObject(1).getBoolean("seen"));
        call("archive", at(id, "INBOX").put("uids", new JSONArray().put(uno)));
        assertEquals("uno", items(id, "ARCHIVE").getJSONObject(0).getString("subject"));
        call("move", at(id, "ARCHIVE").put("uids", new JSONArray().put(uno)).put("target", "TRASH"));
        assertEquals(0, items(id, "ARCHIVE").length());
        assertEquals(1, items(id, "TRASH").length());
        // Moving "uno" through ARCHIVE into TRASH takes it out of both other views, so only "due"
        // is left in the inbox.
        assertEquals(1, items(id, "INBOX").length());
        // A target outside these views is refused with a friendly error.
        assertEquals("Con POP3 non ci sono cartelle sul server",
                error("move", at(id, "INBOX").put("uids", new JSONArray().put(uno)).put("target", "Lavoro")));
        // Emptying TRASH removes "uno" from the server, and it does not come back into the inbox.
        assertEquals(1, call("emptyFolder", at(id, "TRASH")));
        assertEquals(0, items(id, "TRASH").length());
        assertEquals("gone from the server, not back in the inbox", 1, items(id, "INBOX").length());
    }

    @Test
    public void composeSendsWithAPickedFileAndNeedsARecipient() throws Exception {
        String id = saved("anna", "imap");
        File f = File.createTempFile("nota", ".txt");
        Files.write(f.toPath(), "allegato di prova".getBytes());
        // "pick" bypasses the pool: it posts startActivityForResult to the UI thread, which the
        // looper idle runs.
        posta.call("p", "pick", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pick = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // A single file comes back in getData, the branch of onActivityResult that yields one
        // fileInfo; its "uri" is the file's Uri as a string.
        shadowOf(screen.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        JSONArray files = answer("p").getJSONArray("ok");
        assertEquals(Uri.fromFile(f).toString(), files.getJSONObject(0).getString("uri"));

        // The fileInfo array goes back unchanged as attachments, and the trailing semicolon in
        // "to" must not stop delivery. The sent message has two parts, body and file.
        JSONObject msg = new JSONObject().put("to", "bruno@localhost;").put("subject", "Con file")
                .put("body", "Ecco").put("attachments", files);
        call("send", new JSONObject().put("acct", id).put("message", msg));
        MimeMessage got = s.mail.getReceivedMessagesForDomain("bruno@localhost")[0];
        assertEquals("Con file", got.getSubject());
        assertEquals(2, ((Multipart) got.getContent()).getCount());
        // Without "to", the send fails with a friendly error.
        assertEquals("Manca il destinatario", error("send", new JSONObject().put("acct", id)
                .put("message", new JSONObject().put("subject", "x"))));
    }

    @Test
    public void replyMarksAnsweredAndForwardTakesAttachmentsFromAnotherAccount() throws Exception {
        String anna = saved("anna", "imap");
        String bruno = saved("bruno", "imap");
        s.deliverRaw("anna@localhost", "From: carla@localhost\r\nTo: anna@localhost\r\n"
                + "Message-ID: <orig@localhost>\r\nSubject: Doc\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\n"
                + "vedi\r\n--b\r\nContent-Type: text/plain; name=a.txt\r\n"
                + "Content-Disposition: attachment; filename=a.txt\r\n\r\nAAA\r\n--b--\r\n");
        String uid = items(anna, "INBOX").getJSONObject(0).getString("uid");
        JSONObject m = (JSONObject) call("read", at(anna, "INBOX").put("uid", uid));
        // In a reply, messageId and references from read go into the headers, and replyOf names
        // the original, which the next listing shows as answered.
        call("send", new JSONObject().put("acct", anna).put("message", new JSONObject()
                .put("to", "carla@localhost").put("subject", "Re: Doc").put("body", "ok")
                .put("inReplyTo", m.getString("messageId")).put("references", m.getString("references"))
                .put("replyOf", new JSONObject().put("folder", "INBOX").put("uid", uid))));
        assertTrue(items(anna, "INBOX").getJSONObject(0).getBoolean("answered"));
        MimeMessage re = s.mail.getReceivedMessagesForDomain("carla@localhost")[0];
        assertEquals("<orig@localhost>", re.getHeader("In-Reply-To")[0]);

        // A forward sent from bruno's account takes the attachment part straight from anna's
        // message, picked by its part id. It arrives from bruno with a.txt as the second body
        // part, after the text.
        call("send", new JSONObject().put("acct", bruno).put("message", new JSONObject()
                .put("to", "carla@localhost").put("subject", "Fwd: Doc").put("body", "inoltro")
                .put("forward", new JSONObject().put("acct", anna).put("folder", "INBOX").put("uid", uid)
                        .put("parts", new JSONArray().put(m.getJSONArray("attachments").getJSONObject(0).getString("id"))))));
        MimeMessage fwd = null;
        // Carla's box also holds the reply, so the forward is found by its subject.
        for (MimeMessage x : s.mail.getReceivedMessagesForDomain("carla@localhost")) {
            if (x.getSubject().startsWith("Fwd")) fwd = x;
        }
        assertEquals("bruno@localhost", fwd.getFrom()[0].toString());
        assertEquals("a.txt", ((Multipart) fwd.getContent()).getBodyPart(1).getFileName());
    }

    @Test
    public void settingsScheduleCheckPushAndUpdates() throws Exception {
        saved("anna", "imap");
        JobScheduler js = s.app.getSystemService(JobScheduler.class);
        // The whole settings object is sent. notifyEvery 30 gives a 30-minute job, updateUrl makes
        // Updater schedule its job, and push with an IMAP account starts MailPush.
        call("saveSettings", new JSONObject().put("settings", new JSONObject().put("notify", true)
                .put("notifyEvery", 30).put("push", true).put("updateUrl", "http://localhost:8080/update.json")));
        assertEquals(30 * 60_000L, js.getPendingJob(MailCheck.JOB).getIntervalMillis());
        assertNotNull(js.getPendingJob(Updater.JOB));
        Intent push;
        // Other services may have been started first, so started intents are consumed until
        // MailPush's turns up or none are left.
        do {
            push = shadowOf(s.app).getNextStartedService();
        } while (push != null && !MailPush.class.getName().equals(push.getComponent().getClassName()));
        assertNotNull(push);
        assertEquals(30, ((JSONObject) call("settings", new JSONObject())).getInt("notifyEvery"));
    }
}
