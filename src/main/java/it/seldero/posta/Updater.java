/*
 * The update check: a persisted daily job, kept while the "updateUrl" setting is set, reads the
 * JSON document there ({"versionCode": N, "versionName": "...", "url": "..."}) and, when its
 * versionCode is above the installed one, posts a notification that opens url.
 */
package it.seldero.posta;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Controlla una volta al giorno se c'e' una versione nuova di Mailo. */
public class Updater extends JobService {

    static final int JOB = 42;

    /** Tiene il controllo giornaliero se c'e' un indirizzo, se no lo toglie. */
    static void schedule(Context ctx) {
        try {
            JobScheduler js = ctx.getSystemService(JobScheduler.class);
            if (new Vault(ctx).settings().optString("updateUrl").trim().isEmpty()) {
                js.cancel(JOB);
                return;
            }
            if (js.getPendingJob(JOB) != null) return;
            js.schedule(new JobInfo.Builder(JOB, new ComponentName(ctx, Updater.class))
                    .setPeriodic(24 * 60 * 60_000L)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .build());
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            try {
                check(getApplicationContext());
            } catch (Throwable ignored) {
                // indirizzo irraggiungibile o documento sbagliato: niente avviso
            }
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    /** Legge il documento all'indirizzo e avvisa se la versione e' piu' nuova. */
    static void check(Context ctx) throws Exception {
        String address = new Vault(ctx).settings().optString("updateUrl").trim();
        if (address.isEmpty()) return;
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        JSONObject doc;
        try (InputStream in = c.getInputStream()) {
            doc = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            c.disconnect();
        }
        long installed = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0)
                .getLongVersionCode();
        if (doc.getLong("versionCode") <= installed) return;
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(doc.getString("url")))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification n = new Notification.Builder(ctx, MailCheck.CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_mail)
                .setContentTitle("Aggiornamento disponibile")
                .setContentText("Mailo " + doc.optString("versionName"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(ctx, JOB, view,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        try {
            MailCheck.channel(ctx).notify(JOB, n);
        } catch (SecurityException ignored) {
        }
    }
}
