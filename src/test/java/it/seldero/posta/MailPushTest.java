/*
 * Checks that MailPush.sync starts the service only with push on and an IMAP account, and that a
 * running service notifies mail delivered during IDLE without the periodic job.
 */
package it.seldero.posta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MailPushTest {
    private Servers s;

    @Before
    public void up() {
        s = new Servers();
    }

    @After
    public void down() {
        s.stop();
    }

    @Test
    public void syncStartsOnlyForPushWithAnImapAccount() throws Exception {
        // A POP3 account alone does not count, so sync asks for a stop, not a start. Each getNext
        // call consumes one recorded intent.
        s.add("bruno", "pop3");
        s.vault.saveSettings(new JSONObject().put("push", true));
        MailPush.sync(s.app);
        assertNull("POP3 only", shadowOf(s.app).getNextStartedService());
        assertEquals(MailPush.class.getName(), shadowOf(s.app).getNextStoppedService().getComponent().getClassName());
        s.add("anna", "imap");
        MailPush.sync(s.app);
        assertEquals(MailPush.class.getName(), shadowOf(s.app).getNextStartedService().getComponent().getClassName());
        // saveSettings replaces the settings, so push false stops the service again.
        s.vault.saveSettings(new JSONObject().put("push", false));
        MailPush.sync(s.app);
        assertNull(shadowOf(s.app).getNextStartedService());
        assertEquals(MailPush.class.getName(), shadowOf(s.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void newMailInIdleIsNotifiedWithoutTheJob() throws Exception {
        JSONObject acc = s.add("anna", "imap");
        s.vault.saveSettings(new JSONObject().put("push", true));
        // create and startCommand run onStartCommand here, which starts a push thread for anna.
        ServiceController<MailPush> push = Robolectric.buildService(MailPush.class, new Intent())
                .create().startCommand(0, 1);
        try {
            String baseline = "u_" + acc.getString("id");
            // The test takes the "u_"+id key in the "notify" prefs as the sign that the worker's
            // first check is done, and gives up after 100 × 50 ms.
            for (int i = 0; i < 100 && !s.app.getSharedPreferences("notify", 0).contains(baseline); i++) {
                Thread.sleep(50);
            }
            // Extra time for the worker to enter idle, so "subito" arrives as a push and not in
            // that first check.
            Thread.sleep(500);
            s.deliver("anna@localhost", "subito");
            Notification n = null;
            for (int i = 0; i < 100 && n == null; i++) {
                Thread.sleep(50);
                for (Notification x : s.notifications()) {
                    if ("subito".equals(String.valueOf(x.extras.getCharSequence(Notification.EXTRA_TEXT)))) n = x;
                }
            }
            assertEquals("carla@localhost", n.extras.getString(Notification.EXTRA_TITLE));
        } finally {
            // destroy runs onDestroy, whose stopWorkers closes the stores and ends the threads
            // before Servers stop.
            push.destroy();
        }
    }
}
