/*
 * The app's one screen: a WebView showing src/main/assets/index.html, joined to the Java side by
 * one JavaScript interface, "Posta". The page calls Posta.call(id, method, argsJson); the work
 * runs on a worker thread and the answer comes back as posta.done(id, {"ok": ...}) or
 * posta.done(id, {"error": "..."}), with errors in MailService.friendly form. "pick" opens the
 * system file picker and answers with the chosen files' fileInfo.
 */
package it.seldero.posta;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** La schermata: la pagina in una WebView e il ponte verso MailService e Vault. */
public class MainActivity extends Activity {

    /**
     * Request code for the file picker; onActivityResult drops every result that arrives with
     * another code.
     */
    private static final int PICK = 7;

    private WebView web;
    private Bridge bridge;
    /**
     * Three worker threads carry every page call and picker answer, so mail and disk work stays
     * off the UI thread; a fourth call waits in the queue until one finishes.
     */
    private final ExecutorService work = Executors.newFixedThreadPool(3);
    /**
     * Id of the page call waiting on the picker. It is written on the WebView's bridge thread and
     * read on the UI thread, hence volatile. Only one is held, so a second pick before the first
     * result replaces it.
     */
    private volatile String pickId;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        // JavaScript is switched on and the interface added before loadUrl, because WebView
        // exposes an added object only from the next page load on.
        web.getSettings().setJavaScriptEnabled(true);
        bridge = new Bridge();
        web.addJavascriptInterface(bridge, "Posta");
        web.loadUrl("file:///android_asset/index.html");
        setContentView(web);
    }

    @Override
    protected void onDestroy() {
        work.shutdownNow();
        bridge.svc.closeAll();
        web.destroy();
        super.onDestroy();
    }

    /** La risposta alla pagina, sul thread dell'interfaccia. */
    private void answer(String id, String json) {
        // WebView calls must run on the UI thread. The id goes through JSONObject.quote so any
        // text becomes a valid script string, while json is already a JSON object and is inserted
        // as is: id "1" with {"ok":[]} runs posta.done("1",{"ok":[]}).
        runOnUiThread(() -> web.evaluateJavascript(
                "posta.done(" + JSONObject.quote(id) + "," + json + ")", null));
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // The id is taken and cleared before the work is queued, so a result with no waiting pick,
        // or a second delivery of the same one, gets no answer.
        String id = pickId;
        if (request != PICK || id == null) return;
        pickId = null;
        work.execute(() -> answer(id, reply(() -> {
            JSONArray out = new JSONArray();
            // A multiple selection comes back in ClipData and a single file in getData. A
            // cancelled picker or an empty result answers {"ok":[]}, and two chosen files give an
            // array of two fileInfo objects.
            if (result == RESULT_OK && data != null && data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    out.put(bridge.svc.fileInfo(data.getClipData().getItemAt(i).getUri()));
                }
            } else if (result == RESULT_OK && data != null && data.getData() != null) {
                out.put(bridge.svc.fileInfo(data.getData()));
            }
            return out;
        })));
    }

    /** {"ok": valore} oppure {"error": testo leggibile}. */
    static String reply(Callable<Object> job) {
        // Throwable is caught, not only Exception, so any failure in the job still reaches the
        // page as {"error": ...}. A job returning null leaves "ok" out, since JSONObject.put with
        // null removes the key, and the answer is then {}.
        try {
            return new JSONObject().put("ok", job.call()).toString();
        } catch (Throwable e) {
            return "{\"error\":" + JSONObject.quote(MailService.friendly(e)) + "}";
        }
    }

    /** Con le notifiche accese, chiede il permesso (Android 13 e oltre). */
    private void askNotify() throws Exception {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33, and an unset "notify"
        // counts as on. The request is posted to the UI thread because askNotify runs from
        // dispatch on a worker.
        if (Build.VERSION.SDK_INT >= 33 && bridge.vault.settings().optBoolean("notify", true)
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            runOnUiThread(() -> requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1));
        }
    }

    /** L'interfaccia JavaScript: ogni metodo della pagina passa da qui. */
    class Bridge {
        final Vault vault = new Vault(MainActivity.this);
        final MailService svc = new MailService(MainActivity.this, vault);

        @JavascriptInterface
        public void call(String id, String method, String args) {
            // The picker needs an activity result, so it does not go to the pool; its answer is
            // sent from onActivityResult.
            if ("pick".equals(method)) {
                pickId = id;
                runOnUiThread(() -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK));
                return;
            }
            work.execute(() -> answer(id, run(method, args)));
        }

        /** Esegue un metodo della pagina e ritorna la risposta in JSON. */
        String run(String method, String args) {
            return reply(() -> dispatch(method, new JSONObject(args == null || args.isEmpty() ? "{}" : args)));
        }

        private Object dispatch(String method, JSONObject a) throws Exception {
            // Names not handled here fall through to mail, which first looks up "acct". "read"
            // with acct "nessuno" answers "Account non trovato", and an unknown name without
            // "acct" fails on the missing key before "Operazione sconosciuta" is reached.
            switch (method) {
                case "accounts":
                    return vault.accounts();
                case "saveAccount": {
                    String id = vault.saveAccount(a.getJSONObject("account"));
                    // After the save commits, MailPush.sync starts or stops push for the new list.
                    // askNotify comes last, so if it throws, the page gets an error even though
                    // the account is already saved.
                    svc.forget(id);
                    MailCheck.schedule(MainActivity.this);
                    MailPush.sync(MainActivity.this);
                    askNotify();
                    return id;
                }
                case "removeAccount":
                    // Vault.removeAccount does nothing for an unknown id, so this still answers
                    // true.
                    vault.removeAccount(a.getString("id"));
                    svc.forget(a.getString("id"));
                    MailCheck.schedule(MainActivity.this);
                    MailPush.sync(MainActivity.this);
                    return true;
                case "test":
                    svc.test(a.getJSONObject("account"));
                    return "Connessione riuscita: arrivo e uscita funzionano.";
                case "settings":
                    return vault.settings();
                case "saveSettings":
                    // Vault stores the object whole, replacing the old one, so the page must send
                    // every key; a missing "push" then reads as false and stops push.
                    // Updater.schedule follows because "updateUrl" lives in these same settings.
                    vault.saveSettings(a.getJSONObject("settings"));
                    MailCheck.schedule(MainActivity.this);
                    MailPush.sync(MainActivity.this);
                    Updater.schedule(MainActivity.this);
                    askNotify();
                    return true;
                case "openLink":
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(a.getString("url")))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return true;
                default:
                    return mail(method, vault.account(a.getString("acct")), a);
            }
        }

        /** I metodi che lavorano su una cassetta e, quasi tutti, su una cartella. */
        private Object mail(String method, JSONObject acc, JSONObject a) throws Exception {
            String folder = a.optString("folder", "INBOX");
            switch (method) {
                case "folders":
                    return svc.folders(acc);
                case "list":
                    return svc.list(acc, folder, a.optInt("page"), a.optString("query"));
                case "read":
                    return svc.read(acc, folder, a.getString("uid"));
                case "saveAttachment":
                    return svc.saveAttachment(acc, folder, a.getString("uid"), a.getString("part")).toString();
                case "flag":
                    svc.flag(acc, folder, a.getJSONArray("uids"), a.getString("kind"), a.getBoolean("value"));
                    return true;
                case "move":
                    svc.move(acc, folder, a.getJSONArray("uids"), a.getString("target"));
                    return true;
                case "archive":
                    svc.archive(acc, folder, a.getJSONArray("uids"));
                    return true;
                case "delete":
                    return svc.delete(acc, folder, a.getJSONArray("uids"));
                case "emptyFolder":
                    return svc.emptyFolder(acc, folder);
                case "send":
                    svc.send(acc, a.getJSONObject("message"));
                    return true;
                default:
                    throw new Exception("Operazione sconosciuta: " + method);
            }
        }
    }
}
