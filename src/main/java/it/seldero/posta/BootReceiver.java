/*
 * Re-registers background work after boot or after this package is replaced, calling
 * MailCheck.schedule, MailPush.sync and Updater.schedule in order on a worker thread.
 */
package it.seldero.posta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Rimette le sveglie (notifiche, push, aggiornamento) dopo riavvio o aggiornamento dell'app. */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
        Context app = context.getApplicationContext();
        // goAsync keeps the broadcast alive past onReceive; finish follows the catch so it always
        // runs, though one throw skips the later calls.
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                MailCheck.schedule(app);
                MailPush.sync(app);
                Updater.schedule(app);
            } catch (Throwable ignored) {
            }
            pending.finish();
        }).start();
    }
}
