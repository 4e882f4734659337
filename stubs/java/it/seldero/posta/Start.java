/*
 * Stand-in for the WebView's renderer, for runs on this machine: `mvn test -Pstart`. It starts
 * GreenMail with two mailboxes, creates the real MainActivity under Robolectric and serves its page
 * on http://localhost:8080/, so that a browser shows it. Each call of the page goes to the
 * JavaScript interface that the activity registered, and its answer back as the same
 * posta.done(...) script the activity hands to its WebView. A file chosen in the browser answers
 * the activity's file picker. /update.json serves stubs/update.json for the updateUrl setting.
 * It runs until stopped (Ctrl-C).
 */
package it.seldero.posta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Takes the place of the WebView's Posta object in the browser. */
    private static final String POSTA = "<script>window.Posta = { call: function (id, m, a) {\n"
            + "  if (m === 'pick') {\n"
            + "    var inp = document.createElement('input'); inp.type = 'file';\n"
            + "    inp.onchange = function () { var f = inp.files[0]; if (!f) return;\n"
            + "      fetch('/pick?id=' + encodeURIComponent(id) + '&name=' + encodeURIComponent(f.name),\n"
            + "        { method: 'POST', body: f }).then(function (r) { return r.text(); }).then(eval); };\n"
            + "    inp.click(); return;\n"
            + "  }\n"
            + "  fetch('/call', { method: 'POST', body: JSON.stringify({ id: id, m: m, a: a }) })\n"
            + "    .then(function (r) { return r.text(); }).then(eval);\n"
            + "} };</script>\n";

    private final LinkedBlockingQueue<FutureTask<?>> onMain = new LinkedBlockingQueue<>();

    @Test
    public void run() throws Exception {
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP_POP3_IMAP);
        mail.start();
        mail.setUser("anna@localhost", "anna", "pw");
        mail.setUser("bruno@localhost", "bruno", "pw");
        Downloads downloads = Downloads.install();
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf((WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0));
        MainActivity.Bridge posta = (MainActivity.Bridge) web.getJavascriptInterface("Posta");

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        http.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            if (path.equals("/")) path = "/index.html";
            byte[] b = Files.readAllBytes(Paths.get("src/main/assets" + path));
            if (path.equals("/index.html")) {
                b = new String(b, StandardCharsets.UTF_8).replace("<script src=", POSTA + "<script src=")
                        .getBytes(StandardCharsets.UTF_8);
            }
            send(x, path.endsWith(".js") ? "text/javascript" : "text/html; charset=utf-8", b);
        });
        http.createContext("/update.json", x ->
                send(x, "application/json", Files.readAllBytes(Paths.get("stubs/update.json"))));
        http.createContext("/call", x -> {
            JSONObject c = json(x);
            String answer = posta.run(c.optString("m"), c.optString("a"));
            send(x, "text/javascript", ("posta.done(" + JSONObject.quote(c.optString("id")) + ","
                    + answer + ")").getBytes(StandardCharsets.UTF_8));
        });
        http.createContext("/pick", x -> {
            String id = URLDecoder.decode(x.getRequestURI().getQuery().replaceAll(".*id=([^&]*).*", "$1"), "UTF-8");
            String name = URLDecoder.decode(x.getRequestURI().getQuery().replaceAll(".*name=([^&]*).*", "$1"), "UTF-8");
            byte[] data = x.getRequestBody().readAllBytes();
            String script = main(() -> {
                ContentValues v = new ContentValues();
                v.put(MediaStore.Downloads.RELATIVE_PATH, "Scelti");
                v.put(MediaStore.Downloads.DISPLAY_NAME, name);
                Uri uri = downloads.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                try (OutputStream out = screen.getContentResolver().openOutputStream(uri)) {
                    out.write(data);
                }
                posta.call(id, "pick", "{}");
                shadowOf(Looper.getMainLooper()).idle();
                ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
                shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
                return "posta.done(" + JSONObject.quote(id);
            });
            // Unlike a WebView, which runs the activity's posta.done script inside the page, this
            // polls up to 200 times at 50 ms each (about 10 s) for the last evaluated script to
            // start with posta.done for this id, and then sends that script back. On time-out it
            // sends an empty script, so the page's pick call never gets an answer.
            for (int i = 0; i < 200; i++) {
                String js = main(web::getLastEvaluatedJavascript);
                if (js != null && js.startsWith(script)) {
                    send(x, "text/javascript", js.getBytes(StandardCharsets.UTF_8));
                    return;
                }
                sleep();
            }
            send(x, "text/javascript", new byte[0]);
        });
        http.start();

        System.out.println("\nMailo: apri http://localhost:8080/ nel browser (Ctrl-C per fermare).\n"
                + "Caselle GreenMail (sicurezza \"none\", server 127.0.0.1): anna@localhost e bruno@localhost,\n"
                + "utenti anna e bruno, password pw; IMAP " + ServerSetupTest.IMAP.getPort()
                + ", POP3 " + ServerSetupTest.POP3.getPort() + ", SMTP " + ServerSetupTest.SMTP.getPort() + ".\n"
                + "Indirizzo degli aggiornamenti: http://localhost:8080/update.json\n");
        // Robolectric's main looper advances only when this loop idles it, at least once per poll
        // of up to 20 ms. Main-thread work and the tasks queued by main therefore wait for this
        // loop, whereas a device's looper runs on its own.
        while (true) {
            FutureTask<?> task = onMain.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (task != null) task.run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs on Robolectric's main thread and waits for the result. */
    private <T> T main(Callable<T> job) {
        FutureTask<T> task = new FutureTask<>(job);
        onMain.add(task);
        try {
            return task.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONObject json(HttpExchange x) {
        try {
            return new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static void send(HttpExchange x, String type, byte[] b) throws java.io.IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException ignored) {
        }
    }
}
