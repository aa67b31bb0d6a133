/*
 * Tests how the audio cache service downloads files, against a local HTTP server that is started
 * fresh for each test. Each test sends a DOWNLOAD intent through the host and waits for the cache
 * item's status or for recorded broadcasts. It then checks the stored file, the broadcasts and the
 * saved map file. The server picks its answer from the path's ending: missing.mp3 gets a 404,
 * slow.mp3 gets half a body and then blocks on a latch, and any other path gets the full body.
 * Paths ending in .html are labelled text/html. A static run counter gives each test its own URL
 * prefix and map file name.
 */
package com.melvotix.lagu.judika.lengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String P = "com.tunesapp.lagu.judika.lengkap.";
    /**
     * Broadcast action prefix; every recorded action is B plus a name such as DOWNLOADED, SAVED or
     * ERROR.
     */
    private static final String B = P + "AudioCache.broadcast.";
    /**
     * Only compared byte for byte; slow.mp3 sends it twice, once before and once after the release
     * latch.
     */
    private static final byte[] BODY = "ID3 audio bytes".getBytes();
    /**
     * Static because JUnit makes a new instance per test; it keeps counting so each test's URLs
     * and map file differ.
     */
    private static int run;

    private final AppHost host = new AppHost();
    /**
     * sent opens once slow.mp3 has flushed its first half; release holds back the second half
     * until the test lets it go.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final CountDownLatch sent = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService cache;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets a handler blocked on slow.mp3 sit without stopping other requests
        // from being served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final boolean html = path.endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.endsWith("missing.mp3")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.endsWith("slow.mp3")) {
                // The header announces 2 × 15 = 30 bytes, but only 15 go out before the latch, so
                // the client sees an unfinished transfer.
                exchange.sendResponseHeaders(200, 2 * BODY.length);
                final OutputStream out = exchange.getResponseBody();
                out.write(BODY);
                // Flushing before counting down makes sure the client can already read the first
                // half when the test goes on.
                out.flush();
                sent.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag instead of swallowing it; the second half is
                    // still written.
                    Thread.currentThread().interrupt();
                }
                out.write(BODY);
            } else {
                exchange.sendResponseHeaders(200, BODY.length);
                exchange.getResponseBody().write(BODY);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/t" + (++run);
        cache = host.service(AudioCacheService.class);
        // A map file name unique to this run, read back from the app's file area in the first
        // test.
        cache.setCurrentFile("dl" + run + ".json");
        host.drain();
    }

    @After
    public void tearDown() {
        // Opens the latch in case a test failed before releasing it, so a blocked slow handler can
        // return.
        release.countDown();
        server.stop(0);
    }

    private void startDownload(String url, PendingIntent autoplay) {
        // An explicit intent aimed at AudioCacheService; the AUTOPLAY flag is true only when a
        // PendingIntent is given.
        final Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        intent.putExtra(P + "extra.AUTOPLAY", autoplay != null);
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        host.app.startService(intent);
        host.drain();
    }

    private void awaitStatus(String url, CacheItem.Status status) {
        // Waits through the host until the cache item for url reports the wanted status.
        host.waitFor(() -> cache.getItem(url).status == status);
    }

    @Test
    public void downloadStoresFileBroadcastsAutoplaysAndSavesMap() throws Exception {
        // Two items means both DOWNLOADED and SAVED have arrived; the test expects DOWNLOADED
        // first.
        final List<Intent> got = host.record(B + "DOWNLOADED", B + "SAVED");
        final String url = base + "/song.mp3";
        // The autoplay intent broadcasts test.PLAY, which the shadow's broadcast list later shows
        // was sent.
        final PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        startDownload(url, autoplay);
        host.waitFor(() -> got.size() == 2);

        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);
        assertTrue(cache.getItem(url).downloaded);
        assertArrayEquals(BODY, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
        assertEquals(B + "DOWNLOADED", got.get(0).getAction());
        assertEquals(url, got.get(0).getStringExtra(P + "extra.FROM_URI"));
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
        // The saved map must hold the DOWNLOADED status and the URL's file name.
        final String saved = new String(Files.readAllBytes(host.app.getFileStreamPath("dl" + run + ".json").toPath()));
        assertTrue(saved, saved.contains("\"DOWNLOADED\"") && saved.contains("song.mp3"));
    }

    @Test
    public void secondDownloadOfCachedUrlAnswersAlreadyInCache() {
        final List<Intent> got = host.record(B + "ALREADY_IN_CACHE");
        final String url = base + "/again.mp3";
        startDownload(url, null);
        // The second request is sent only after the first finished, so it meets an item already
        // cached.
        awaitStatus(url, CacheItem.Status.DOWNLOADED);
        startDownload(url, null);
        host.waitFor(() -> got.size() == 1);
        // The ALREADY_IN_CACHE answer carries the cache path in TO_PATH.
        assertEquals(cache.getFilePath(url), got.get(0).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void htmlAnswerAndHttpErrorEndInErrorWithoutFile() {
        final List<Intent> errors = host.record(B + "ERROR");
        final String html = base + "/page.html";
        final String missing = base + "/missing.mp3";
        startDownload(html, null);
        startDownload(missing, null);
        awaitStatus(html, CacheItem.Status.ERROR);
        awaitStatus(missing, CacheItem.Status.ERROR);
        // Error broadcasts carry their message in the FILE extra; exactly two must mention the
        // HTML content type or the 404 status.
        host.waitFor(() -> errors.stream().filter(i -> i.getStringExtra(P + "extra.FILE").contains("text/html")
                || i.getStringExtra(P + "extra.FILE").contains("404")).count() == 2);
        // Neither failure may leave a file at its cache path.
        assertFalse(new File(cache.getFilePath(html)).exists());
        assertFalse(new File(cache.getFilePath(missing)).exists());
    }

    @Test
    public void cancelWhileTransferringEndsCancelledWithoutFile() throws Exception {
        final String url = base + "/slow.mp3";
        startDownload(url, null);
        // Waits up to 10 seconds for the first half, so the cancel lands mid-transfer.
        assertTrue(sent.await(10, java.util.concurrent.TimeUnit.SECONDS));
        awaitStatus(url, CacheItem.Status.DOWNLOADING);
        // The order matters: cancel and drain while the server is blocked, then release so the
        // handler can finish.
        cache.cancelDownload(url);
        host.drain();
        release.countDown();
        awaitStatus(url, CacheItem.Status.CANCELLED);
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void downloadWithoutNetworkReturnsFalseAndLaterDownloadStillSavesTheMap() {
        final ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the offline check.
        final NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        final String url = base + "/offline.mp3";
        // With no active network, download answers false at once and no file appears.
        assertFalse(cache.download(url));
        assertFalse(cache.hasFile(url));
        shadowOf(network).setActiveNetworkInfo(connected);
        // Recorded only after the offline attempt, so the single SAVED counted comes from the
        // later download.
        final List<Intent> saved = host.record(B + "SAVED");
        startDownload(url, null);
        host.waitFor(() -> saved.size() == 1);
    }
}
