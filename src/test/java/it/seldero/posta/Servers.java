package it.seldero.posta;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import org.robolectric.RuntimeEnvironment;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.List;

import org.json.JSONObject;
import org.robolectric.Shadows;

/** GreenMail with two mailboxes, anna and bruno, on plain ports, and their accounts. */
class Servers {
    final GreenMail mail = new GreenMail(ServerSetupTest.SMTP_POP3_IMAP);
    final Application app = RuntimeEnvironment.getApplication();
    final Vault vault = new Vault(app);

    Servers() {
        mail.start();
        mail.setUser("anna@localhost", "anna", "pw");
        mail.setUser("bruno@localhost", "bruno", "pw");
    }

    static JSONObject account(String who, String protocol) throws Exception {
        // Only the exact string "pop3" selects the POP3 port; any other protocol gets the IMAP
        // port.
        boolean pop = "pop3".equals(protocol);
        return new JSONObject().put("label", who).put("email", who + "@localhost").put("user", who)
                .put("pass", "pw").put("protocol", protocol).put("inHost", "127.0.0.1")
                .put("inPort", pop ? ServerSetupTest.POP3.getPort() : ServerSetupTest.IMAP.getPort())
                .put("inSecurity", "none").put("smtpHost", "127.0.0.1")
                .put("smtpPort", ServerSetupTest.SMTP.getPort()).put("smtpSecurity", "none");
    }

    /** Stores the account as the page does and returns it with its id. */
    JSONObject add(String who, String protocol) throws Exception {
        JSONObject acc = account(who, protocol);
        vault.saveAccount(acc);
        return acc;
    }

    void deliver(String to, String subject) {
        // The mail goes through GreenMail's SMTP port with carla as the sender, and its body is
        // "Testo di " followed by the subject.
        GreenMailUtil.sendTextEmail(to, "carla@localhost", subject, "Testo di " + subject,
                ServerSetupTest.SMTP);
    }

    /** A raw RFC 822 message into a mailbox. */
    void deliverRaw(String user, String raw) throws Exception {
        mail.getUserManager().getUserByEmail(user).deliver(GreenMailUtil.newMimeMessage(raw));
    }

    List<Notification> notifications() {
        return Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    void stop() {
        mail.stop();
    }
}
