/*
 * Tests Updater against a local HTTP server whose /update.json reports the versionCode field, with
 * versionName "1." plus that code. Before it calls Updater, each test sets the updateUrl setting
 * in the Vault. The tests check three things: schedule keeps a daily job only while that address
 * is non-empty, check posts a notification only for a newer version, and an unreachable address
 * makes check throw IOException without posting anything.
 */
package it.seldero.posta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Notification;
import android.app.job.JobScheduler;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private Servers s;
    private HttpServer http;
    /**
     * Volatile because the test thread writes it while the HttpServer's handler thread reads it.
     */
    private volatile int versionCode;

    @Before
    public void up() throws Exception {
        s = new Servers();
        // Port 0 lets the system pick a free port, which the tests read back through
        // getAddress().getPort().
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/update.json", x -> {
            // For example, versionCode 2 gives {"versionCode":2,"versionName":"1.2",...}, which
            // the test later expects to see as "Mailo 1.2".
            byte[] b = ("{\"versionCode\":" + versionCode + ",\"versionName\":\"1." + versionCode
                    + "\",\"url\":\"http://127.0.0.1/mailo.apk\"}").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        http.start();
    }

    @After
    public void down() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        http.stop(0);
        s.stop();
    }

    private void address(String url) throws Exception {
        s.vault.saveSettings(new JSONObject().put("updateUrl", url));
    }

    @Test
    public void scheduleKeepsTheDailyJobOnlyWithAnAddress() throws Exception {
        JobScheduler js = s.app.getSystemService(JobScheduler.class);
        address("http://127.0.0.1:1/update.json");
        Updater.schedule(s.app);
        // A daily interval is 24 × 60 × 60,000 = 86,400,000 ms.
        assertEquals(24 * 60 * 60_000L, js.getPendingJob(Updater.JOB).getIntervalMillis());
        assertNotNull(js.getPendingJob(Updater.JOB));
        // An empty address must cancel the job that the call above scheduled.
        address("");
        Updater.schedule(s.app);
        assertNull(js.getPendingJob(Updater.JOB));
    }

    @Test
    public void onlyANewerVersionIsAnnounced() throws Exception {
        address("http://127.0.0.1:" + http.getAddress().getPort() + "/update.json");
        // The "same version" assertion assumes that the app's own version code is 1, so a code of
        // 1 must not be announced.
        versionCode = 1;
        Updater.check(s.app);
        assertEquals("same version", 0, s.notifications().size());
        versionCode = 2;
        Updater.check(s.app);
        // Index 0 is the new notice, because the first check posted nothing.
        Notification n = s.notifications().get(0);
        assertEquals("Aggiornamento disponibile", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Mailo 1.2", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void anUnreachableAddressPostsNothing() throws Exception {
        // Nothing listens on port 1, so the connection fails; fail() makes the test fail if check
        // returns normally.
        address("http://127.0.0.1:1/update.json");
        try {
            Updater.check(s.app);
            fail();
        } catch (java.io.IOException expected) {
        }
        assertEquals(0, s.notifications().size());
    }
}
