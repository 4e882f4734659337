/*
 * Push: a foreground service that keeps one IMAP IDLE connection per account and, when new mail
 * arrives in INBOX, calls MailCheck.checkOne, which posts the usual notification. sync starts the
 * service when push and notifications are on and an IMAP account has a pass, and stops it
 * otherwise. Every start restarts the workers, so account changes are taken in.
 */
package it.seldero.posta;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.sun.mail.imap.IMAPFolder;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Folder;
import javax.mail.Store;

import org.json.JSONArray;
import org.json.JSONObject;

/** Notifiche immediate: resta in ascolto (IMAP IDLE) sulla Posta in arrivo. */
public class MailPush extends Service {

    static final int ONGOING = 43;
    /** Attesa prima di riconnettersi dopo una caduta. */
    private static final long RETRY = 30_000;

    private final List<Store> open = new ArrayList<>();
    private volatile int generation;

    /** Avvia o ferma il servizio secondo impostazioni e cassette. */
    static void sync(Context ctx) {
        Intent i = new Intent(ctx, MailPush.class);
        try {
            if (accounts(ctx).isEmpty()) {
                ctx.stopService(i);
            } else {
                ctx.startForegroundService(i);
            }
        } catch (Exception ignored) {
        }
    }

    /** Le cassette IMAP con password, se push e notifiche sono accese. */
    private static List<JSONObject> accounts(Context ctx) throws Exception {
        Vault vault = new Vault(ctx);
        JSONObject s = vault.settings();
        List<JSONObject> out = new ArrayList<>();
        if (!s.optBoolean("push", false) || !s.optBoolean("notify", true)) return out;
        JSONArray all = vault.accounts();
        for (int i = 0; i < all.length(); i++) {
            JSONObject acc = all.getJSONObject(i);
            if (!"pop3".equals(acc.optString("protocol")) && !acc.optString("pass").isEmpty()) {
                out.add(acc);
            }
        }
        return out;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification n = new Notification.Builder(this, MailCheck.CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_mail)
                .setContentTitle("Mailo")
                .setContentText("Notifiche immediate attive")
                .setOngoing(true)
                .build();
        MailCheck.channel(this);
        startForeground(ONGOING, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        stopWorkers();
        int gen = generation;
        try {
            for (JSONObject acc : accounts(this)) {
                new Thread(() -> watch(acc, gen), "push-" + acc.optString("id")).start();
            }
        } catch (Exception ignored) {
        }
        return START_STICKY;
    }

    /** Una cassetta: IDLE sulla Posta in arrivo, e a ogni novita' il controllo. */
    private void watch(JSONObject acc, int gen) {
        MailService svc = new MailService(this, new Vault(this));
        while (gen == generation) {
            Store store = null;
            try {
                store = svc.openIdle(acc);
                synchronized (open) {
                    if (gen != generation) break;
                    open.add(store);
                }
                IMAPFolder inbox = (IMAPFolder) store.getFolder("INBOX");
                inbox.open(Folder.READ_ONLY);
                MailCheck.checkOne(this, acc);   // quel che e' arrivato mentre non ascoltavo
                int count = inbox.getMessageCount();
                while (gen == generation && inbox.isOpen()) {
                    inbox.idle(true);
                    int now = inbox.getMessageCount();
                    if (now > count) MailCheck.checkOne(this, acc);
                    count = now;
                }
            } catch (Exception e) {
                // connessione caduta: aspetto un po' e riprovo
            } finally {
                close(store);
            }
            try {
                if (gen == generation) Thread.sleep(RETRY);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void close(Store store) {
        if (store == null) return;
        synchronized (open) {
            open.remove(store);
        }
        try {
            store.close();
        } catch (Exception ignored) {
        }
    }

    /** Ferma i worker: chiudere lo store interrompe l'IDLE. */
    private void stopWorkers() {
        List<Store> all;
        synchronized (open) {
            generation++;
            all = new ArrayList<>(open);
        }
        for (Store s : all) close(s);
    }

    @Override
    public void onDestroy() {
        stopWorkers();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
