/*
 * Checks accounts for new mail in a persisted periodic job and posts one notification per account.
 * schedule keeps, replaces or cancels the job based on the notify and notifyEvery settings.
 * onStartJob calls run on a worker thread, and run calls checkOne for each account with a nonempty
 * pass, then MailPush.sync. checkOne holds a process-wide lock, gets new messages from MailService
 * and passes them to post, which builds the notification in one of three forms.
 */
package it.seldero.posta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Controllo periodico in background: se arriva posta nuova mostra una notifica.
 *
 * Se le notifiche sono spente, o non c’è nessuna cassetta, il lavoro di fondo
 * si cancella.
 */
public class MailCheck extends JobService {

    /**
     * The same id is used to schedule, look up and cancel the job, so each call replaces or
     * removes the single registration.
     */
    static final int JOB = 41;
    static final String CHANNEL = "posta";
    private static final Object LOCK = new Object();   // niente controlli doppi in contemporanea

    /**
     * Mette in coda (o toglie) la sveglia in base alle impostazioni.
     */
    static void schedule(Context ctx) {
        try {
            JobScheduler js = ctx.getSystemService(JobScheduler.class);
            Vault vault = new Vault(ctx);
            JSONObject s = vault.settings();
            // A missing notify setting counts as on; with it off or no accounts stored, any
            // pending job is removed instead of scheduled.
            if (!s.optBoolean("notify", true) || vault.accounts().length() == 0) {
                js.cancel(JOB);
                return;
            }
            // For example, notifyEvery 5 is raised to 15, giving 900000 ms, and 30 gives 1800000
            // ms.
            long minuti = Math.max(15, s.optInt("notifyEvery", 15)); // il minimo lo impone Android
            long intervallo = minuti * 60_000;
            JobInfo esistente = js.getPendingJob(JOB);
            // Scheduling the same id again replaces the pending job, so an unchanged interval
            // returns early and the job keeps its current period.
            if (esistente != null && esistente.getIntervalMillis() == intervallo) return;
            js.schedule(new JobInfo.Builder(JOB, new ComponentName(ctx, MailCheck.class))
                    .setPeriodic(intervallo)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)   // sopravvive al riavvio
                    .build());
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // The work runs off the thread that called onStartJob; returning true keeps the job open
        // until jobFinished, whose false means no retry is requested.
        new Thread(() -> {
            try {
                run(getApplicationContext());
            } catch (Throwable ignored) {
            }
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;   // se ci uccidono, riproviamo al prossimo giro
    }

    /** Controlla tutte le cassette e notifica i nuovi arrivi. */
    static void run(Context ctx) throws Exception {
        Vault vault = new Vault(ctx);
        if (!vault.settings().optBoolean("notify", true)) return;
        JSONArray accounts = vault.accounts();
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject acc = accounts.getJSONObject(i);
            // Accounts with an empty pass are never checked.
            if (acc.optString("pass").isEmpty()) continue;
            try {
                // A failure here is swallowed, so the loop goes on and MailPush.sync is still
                // reached.
                checkOne(ctx, acc);
            } catch (Exception ignored) {
                // una cassetta giù non blocca le altre
            }
        }
        MailPush.sync(ctx);
    }

    /**
     * Controlla una cassetta e notifica i nuovi arrivi. Protetto da LOCK per
     * non eseguire due controlli in contemporanea. Ritorna il numero di nuovi.
     */
    static int checkOne(Context ctx, JSONObject acc) throws Exception {
        // LOCK is static, so overlapping checks from the job and other callers in the process run
        // one after another.
        synchronized (LOCK) {
            Vault vault = new Vault(ctx);
            JSONObject s = vault.settings();
            // The setting is read again inside the lock, so turning notifications off after run
            // began still stops this check.
            if (!s.optBoolean("notify", true)) return 0;
            SharedPreferences state = ctx.getSharedPreferences("notify", Context.MODE_PRIVATE);
            MailService svc = new MailService(ctx, vault);
            try {
                List<JSONObject> nuovi = svc.newMail(acc, state);
                if (!nuovi.isEmpty()) post(ctx, acc, nuovi, s.optBoolean("notifyPreview", true));
                return nuovi.size();
            } finally {
                // closeAll is in finally, so it runs whether newMail returns or throws.
                svc.closeAll();
            }
        }
    }

    /** Il canale delle notifiche, creato se manca; usato anche da MailPush e Updater. */
    static NotificationManager channel(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // The channel is created only when missing; an existing channel keeps its current
        // settings.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Nuova posta",
                    NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("Avvisi dei nuovi messaggi in arrivo");
            ch.enableLights(true);
            ch.setLightColor(0xFFC41E3A);
            nm.createNotificationChannel(ch);
        }
        return nm;
    }

    private static void post(Context ctx, JSONObject acc, List<JSONObject> nuovi, boolean preview) {
        NotificationManager nm = channel(ctx);

        String cassetta = acc.optString("label");
        if (cassetta.isEmpty()) cassetta = acc.optString("email");
        int n = nuovi.size();

        Intent open = new Intent(ctx, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT gives every account the same PendingIntent,
        // which simply opens MainActivity.
        PendingIntent tap = PendingIntent.getActivity(ctx, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Versione “senza contenuto” mostrata sulla schermata di blocco.
        Notification privata = new Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_mail)
                .setColor(0xFFC41E3A)
                .setContentTitle("Mailo")
                .setContentText(n == 1 ? "Nuovo messaggio" : n + " nuovi messaggi")
                .build();

        Notification.Builder b = new Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_mail)
                .setColor(0xFFC41E3A)
                .setSubText(cassetta)
                .setNumber(n)
                .setAutoCancel(true)
                .setContentIntent(tap)
                .setCategory(Notification.CATEGORY_EMAIL)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(privata);

        // Without preview only the count and account name are shown; with preview, one message
        // shows sender and subject, and several use the inbox list.
        if (!preview) {
            b.setContentTitle(n == 1 ? "Nuovo messaggio" : n + " nuovi messaggi")
                    .setContentText(cassetta);
        } else if (n == 1) {
            JSONObject m = nuovi.get(0);
            b.setContentTitle(m.optString("from"))
                    .setContentText(m.optString("subject"))
                    .setStyle(new Notification.BigTextStyle().bigText(m.optString("subject")));
        } else {
            Notification.InboxStyle box = new Notification.InboxStyle();
            for (int i = 0; i < Math.min(n, 6); i++) {
                JSONObject m = nuovi.get(i);
                box.addLine(m.optString("from") + "  " + m.optString("subject"));
            }
            if (n > 6) box.setSummaryText("e altri " + (n - 6));
            // This branch only runs with n of at least 2, so index 1 exists; with exactly 2 no
            // ellipsis is added.
            b.setContentTitle(n + " nuovi messaggi")
                    .setContentText(nuovi.get(0).optString("from") + ", "
                            + nuovi.get(1).optString("from") + (n > 2 ? "..." : ""))
                    .setStyle(box);
        }
        try {
            // Using the account id hash as the notification id keeps one notification per account,
            // replaced on each new arrival; a SecurityException is ignored so checkOne can still
            // return its count.
            nm.notify(acc.optString("id").hashCode(), b.build());
        } catch (SecurityException ignored) {
        }
    }
}
