/*
 * Checks MailCheck under Robolectric with the Servers fixture: when its periodic job is scheduled,
 * how each run turns new mail into notifications, and that BootReceiver restores the job only on
 * boot.
 */
package it.seldero.posta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MailCheckTest {
    private Servers s;
    private JobScheduler js;

    @Before
    public void up() {
        s = new Servers();
        js = s.app.getSystemService(JobScheduler.class);
    }

    @After
    public void down() {
        s.stop();
    }

    @Test
    public void scheduleFollowsSettingsAndAccounts() throws Exception {
        MailCheck.schedule(s.app);
        assertNull("no account", js.getPendingJob(MailCheck.JOB));
        s.add("anna", "imap");
        // The test expects notifyEvery 5 to come out as 15 minutes, JobScheduler's shortest
        // period.
        s.vault.saveSettings(new JSONObject().put("notifyEvery", 5));
        MailCheck.schedule(s.app);
        JobInfo job = js.getPendingJob(MailCheck.JOB);
        assertEquals(15 * 60_000L, job.getIntervalMillis());
        assertEquals(true, job.isPersisted());
        // A second schedule with the same interval must leave the very same pending JobInfo in
        // place.
        MailCheck.schedule(s.app);
        assertSame("unchanged interval keeps the job", job, js.getPendingJob(MailCheck.JOB));
        // saveSettings replaces the whole object, so notifyEvery is dropped too; notify false
        // alone must cancel the job.
        s.vault.saveSettings(new JSONObject().put("notify", false));
        MailCheck.schedule(s.app);
        assertNull(js.getPendingJob(MailCheck.JOB));
    }

    @Test
    public void jobNotifiesNewMailOncePerAccountInThreeForms() throws Exception {
        s.add("anna", "imap");
        s.add("bruno", "pop3");
        s.deliver("anna@localhost", "vecchio");
        s.deliver("bruno@localhost", "vecchio");
        // The first run only records what is already there, so "vecchio" in both boxes raises
        // nothing.
        MailCheck.run(s.app);
        assertEquals("first run is the baseline", 0, s.notifications().size());

        s.deliver("anna@localhost", "uno");
        s.deliver("bruno@localhost", "due");
        s.deliver("bruno@localhost", "tre");
        MailCheck.run(s.app);
        // There is one notification per account, POP3 included. Anna's single message shows its
        // subject with the sender as title. Bruno's two messages collapse into "2 nuovi messaggi",
        // with one text line each and the account name as subtext.
        assertEquals(2, s.notifications().size());
        Notification one = find("uno");
        assertEquals("carla@localhost", one.extras.getString(Notification.EXTRA_TITLE));
        Notification several = find("2 nuovi messaggi");
        assertEquals(2, several.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        assertEquals("bruno", several.extras.getString(Notification.EXTRA_SUB_TEXT));

        s.vault.saveSettings(new JSONObject().put("notifyPreview", false));
        s.deliver("anna@localhost", "quattro");
        MailCheck.run(s.app);
        assertEquals("Nuovo messaggio", find("Nuovo messaggio").extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void accountWithEmptyPassIsSkipped() throws Exception {
        JSONObject acc = s.add("anna", "imap");
        MailCheck.run(s.app);
        // The earlier run set the baseline; once the pass is emptied, later mail must raise
        // nothing.
        s.vault.saveAccount(acc.put("pass", ""));
        s.deliver("anna@localhost", "nuovo");
        MailCheck.run(s.app);
        assertEquals(0, s.notifications().size());
    }

    @Test
    public void bootReRegistersTheCheckOnlyOnItsActions() throws Exception {
        s.add("anna", "imap");
        // Delivered straight to the receiver with an unrelated action; the sleep gives any
        // background work time to show up.
        new BootReceiver().onReceive(s.app, new Intent(Intent.ACTION_SCREEN_ON));
        Thread.sleep(300);
        assertNull(js.getPendingJob(MailCheck.JOB));
        s.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Polls up to 50 times at 100 ms, about 5 s, idling the main looper so the broadcast and
        // its work can run.
        for (int i = 0; i < 50 && js.getPendingJob(MailCheck.JOB) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertNotNull(js.getPendingJob(MailCheck.JOB));
    }

    /**
     * Matches a title or text containing the string, and the first match wins. It fails the test
     * when none matches.
     */
    private Notification find(String text) {
        for (Notification n : s.notifications()) {
            if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).contains(text)
                    || String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) {
                return n;
            }
        }
        throw new AssertionError("no notification with " + text);
    }
}
