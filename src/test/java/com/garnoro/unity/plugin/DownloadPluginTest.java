/*
 * Runs DownloadPlugin against a local HTTP server and checks the messages it sends Unity, the
 * cached file and its notification. serve starts the server on a free port and returns a unique
 * URL prefix. Each test appends a file name whose words steer the handler: "missing" answers 404,
 * and "slow" holds back the second half of the body until a permit is released on rest. stop shuts
 * the server down after every test.
 */
package com.garnoro.unity.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class DownloadPluginTest extends AppTestBase {

    /**
     * 20000 zero bytes are served as the apk body, and the tests check the cached file's size
     * against this length.
     */
    private final byte[] apk = new byte[20000];
    private HttpServer server;
    /** Permits for "slow" files: each sends half, then waits for one before the rest. */
    private final Semaphore rest = new Semaphore(0);

    private String serve() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/", exchange -> {
            if (exchange.getRequestURI().getPath().contains("missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The full 20000-byte length is declared up front, before any body bytes are written.
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 10000 bytes are flushed at once, so the client sees progress before a
                // slow file stalls.
                out.write(apk, 0, apk.length / 2);
                out.flush();
                if (exchange.getRequestURI().getPath().contains("slow")) {
                    // Waits at most five seconds for a permit and then sends the rest anyway, so a
                    // test that never releases one still ends.
                    rest.tryAcquire(5, TimeUnit.SECONDS);
                }
                out.write(apk, apk.length / 2, apk.length - apk.length / 2);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        // A thread pool keeps a stalled slow response from blocking the next request, which the
        // restart test depends on.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // A new file name each time: the download folder outlives a single test.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + System.nanoTime() + "-";
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void downloadReportsProgressNotifiesAndCaches() throws Exception {
        String base = serve();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Before any download, hasCacheFile answers null for the URL.
        assertNull(call("DownloadPlugin", "hasCacheFile", base + "game.apk"));

        // The fourth argument asks for callbacks under the event name dl.
        call("DownloadPlugin", "startDownload",
                "{\"url\":\"" + base + "game.apk\",\"title\":\"Update\",\"pfmt\":\"%d%%\",\"error_title\":\"Failed\"}", "dl");
        String completed = awaitMessage("completed");
        // The first message is the start event, and some later message reports all 20000 bytes as
        // downloaded.
        assertTrue(unityMessages().get(0).contains("\"eventName\":\"start\""));
        assertTrue(unityMessages().toString().contains("\"downloaded\":\"20000\""));

        String path = call("DownloadPlugin", "hasCacheFile", base + "game.apk");
        assertNotNull(path);
        // Slashes in the JSON message appear escaped as \/, so the path is escaped the same way
        // before the match.
        assertTrue(completed.contains(path.replace("/", "\\/")));
        assertEquals(apk.length, Files.size(new File(path).toPath()));

        // The notification uses DownloadPlugin.ID and carries the given title, a tap intent and a
        // channel.
        Notification notification = shadowOf(notifications()).getNotification(DownloadPlugin.ID);
        assertEquals("Update", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(notification.contentIntent);
        assertNotNull(notifications().getNotificationChannel(DownloadPlugin.ChannelId));
    }

    @Test
    public void aRestartedDownloadReplacesTheInterruptedOne() throws Exception {
        String url = serve() + "slow.apk";
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        call("DownloadPlugin", "startDownload", "{\"url\":\"" + url + "\"}", "dl");
        awaitMessage("progress");
        // The second start for the same URL comes while the first download is stalled halfway.
        call("DownloadPlugin", "startDownload", "{\"url\":\"" + url + "\"}", "dl");
        // The first download's part is no finished file.
        assertFalse(unityMessages().toString().contains("completed"));
        // A URL that was never downloaded has no cache file.
        assertNull(call("DownloadPlugin", "hasCacheFile", url.replace("slow", "other")));

        // Two permits free both stalled responses: one download completes with the full file and
        // the other ends with the cancel code.
        rest.release(2);
        String completed = awaitMessage("completed");
        // awaitMessage scans every message so far, so the cancel error is found whichever of the
        // two came first.
        awaitMessage("\"code\":\"" + DownloadPlugin.ERROR_CANCEL + "\"");
        String path = call("DownloadPlugin", "hasCacheFile", url);
        assertTrue(completed.contains(path.replace("/", "\\/")));
        assertEquals(apk.length, Files.size(new File(path).toPath()));
    }

    @Test
    public void httpErrorReportsANetworkError() throws Exception {
        String base = serve();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        call("DownloadPlugin", "startDownload", "{\"url\":\"" + base + "missing.apk\",\"error_title\":\"Failed\"}", "dl");
        // A 404 reports ERROR_NETWORK, and error_title becomes the notification text.
        assertTrue(awaitMessage("error").contains("\"code\":\"" + DownloadPlugin.ERROR_NETWORK + "\""));
        Notification notification = shadowOf(notifications()).getNotification(DownloadPlugin.ID);
        assertEquals("Failed", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void withoutInstallPermissionItOpensTheSettingsScreen() {
        // Nothing listens on port 1; without the install permission the call opens the settings
        // screen and sends Unity no message.
        call("DownloadPlugin", "startDownload", "{\"url\":\"http://127.0.0.1:1/files/game.apk\"}", "dl");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void startNotificationShowsTheProgressNotification() {
        call("DownloadPlugin", "startNotification", null);
        // startNotification posts its notification under id 0.
        assertNotNull(shadowOf(notifications()).getNotification(0));
    }
}
