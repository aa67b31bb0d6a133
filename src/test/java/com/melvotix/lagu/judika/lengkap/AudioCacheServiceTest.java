/*
 * Drives AudioCacheService under Robolectric through its start commands and public methods, then
 * checks the local broadcasts it sends, the cache map files it writes to the app's files
 * directory, and its in-memory items. Each test gets a fresh AppHost whose AudioCacheService
 * instance is the same one that drain and waitFor hand later start intents to, so commands sent
 * directly and work the service starts itself act on one cache. waitFor polls for up to ten
 * seconds while draining, since saves, loads and downloads end asynchronously.
 */
package com.melvotix.lagu.judika.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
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

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PKG = "com.tunesapp.lagu.judika.lengkap.";
    private static final String BC = PKG + "AudioCache.broadcast.";
    private static final String EX = PKG + "extra.";

    /**
     * A new host per test also resets LocalBroadcastManager, so no receiver from an earlier test
     * sees these broadcasts.
     */
    private AppHost host;
    private AudioCacheService cache;
    private HttpServer server;

    @Before
    public void setUp() {
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private Intent cmd(String action) {
        return new Intent(PKG + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    /**
     * Calls onStartCommand directly on the test thread with start id 1, bypassing the
     * started-service queue that drain reads.
     */
    private void send(Intent intent) {
        cache.onStartCommand(intent, 0, 1);
    }

    /**
     * A three-byte file in the files directory that a map item can point to, so a delete can be
     * seen on disk.
     */
    private File file(String name) throws Exception {
        File file = new File(host.app.getFilesDir(), name);
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    // Pairs of key and file path, as a cache map file holds them.
    private void writeMap(String name, String... keyAndPath) throws Exception {
        // Arguments are taken two at a time, so an odd count throws; each item is written as
        // downloaded, with status DOWNLOADED and progress 100.
        JSONArray items = new JSONArray();
        for (int i = 0; i < keyAndPath.length; i += 2) {
            items.put(new JSONObject().put("key", keyAndPath[i]).put("filePath", keyAndPath[i + 1])
                    .put("downloaded", true).put("status", "DOWNLOADED").put("progress", 100));
        }
        try (OutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(new JSONObject().put("items", items).toString().getBytes("UTF-8"));
        }
    }

    private JSONObject firstItem(String name) throws Exception {
        // Reads the map straight from disk so the assertions check what was saved, not the items
        // in memory.
        String text = new String(Files.readAllBytes(host.app.getFileStreamPath(name).toPath()), "UTF-8");
        return new JSONObject(text).getJSONArray("items").getJSONObject(0);
    }

    @Test
    public void saveCacheOnlyIfChangedSkipsUnchangedMap() throws Exception {
        List<Intent> saved = host.record(BC + "SAVED");
        Intent onlyIfChanged = cmd("SAVE_CACHE").putExtra(EX + "FILENAME", "save.json")
                .putExtra(EX + "ONLY_IF_CHANGED", true);
        send(onlyIfChanged);
        // Nothing has changed, so the save starts no service and nothing is queued.
        assertNull(shadowOf(host.app).getNextStartedService());
        cache.setStatus("http://x/s.mp3", CacheItem.Status.DOWNLOADED);
        send(onlyIfChanged);
        // After a status change the same command saves, and SAVED names the file given in
        // FILENAME.
        host.waitFor(() -> saved.size() == 1);
        assertEquals("save.json", saved.get(0).getStringExtra(EX + "FILENAME"));
        assertEquals("DOWNLOADED", firstItem("save.json").getString("status"));
        send(onlyIfChanged);
        // The map is unchanged since that save, so again nothing starts.
        assertNull(shadowOf(host.app).getNextStartedService());
        // A change made while a save runs is still unsaved when that save ends.
        cache.setStatus("http://x/s.mp3", CacheItem.Status.READY);
        send(onlyIfChanged);
        // The short sleep lets the save begin before the next change is made.
        Thread.sleep(5);
        cache.setStatus("http://x/s.mp3", CacheItem.Status.ERROR);
        host.waitFor(() -> saved.size() == 2);
        // The ERROR change made during the second save makes this third save run, and the file
        // then holds ERROR.
        send(onlyIfChanged);
        host.waitFor(() -> saved.size() == 3);
        assertEquals("ERROR", firstItem("save.json").getString("status"));
        // Without ONLY_IF_CHANGED the map is saved even though nothing changed since the third
        // save.
        send(cmd("SAVE_CACHE").putExtra(EX + "FILENAME", "save.json"));
        host.waitFor(() -> saved.size() == 4);
    }

    @Test
    public void loadOfTheFileBeingSavedStartsAfterTheSave() {
        List<Intent> got = host.record(BC + "ERROR", BC + "SAVED", BC + "LOADED");
        cache.setCurrentFile("queued.json");
        // queued.json does not exist yet, so the load that setCurrentFile starts answers ERROR.
        host.waitFor(() -> got.size() == 1);
        cache.setStatus("http://x/q.mp3", CacheItem.Status.DOWNLOADED);
        // Without FILENAME both commands act on the current file, queued.json.
        send(cmd("SAVE_CACHE"));
        send(cmd("LOAD_CACHE"));
        // Only one start intent is pending after both commands: the load of the file being saved
        // does not start work of its own beside the save.
        assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
        host.waitFor(() -> got.size() == 3);
        assertEquals(BC + "SAVED", got.get(1).getAction());
        assertEquals(BC + "LOADED", got.get(2).getAction());
        // The load reads the file the save just wrote, so the item keeps DOWNLOADED.
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem("http://x/q.mp3").status);
    }

    @Test
    public void loadCacheAnswersErrorWhenMissingAndLoadedWithItems() throws Exception {
        List<Intent> got = host.record(BC + "LOADED", BC + "ERROR");
        cache.setCurrentFile("load.json");
        host.waitFor(() -> got.size() == 1);
        // A missing map file is answered with ERROR, not LOADED.
        assertEquals(BC + "ERROR", got.get(0).getAction());
        // An empty file path is enough for the item to load with downloaded true.
        writeMap("load.json", "http://x/l.mp3", "");
        send(cmd("LOAD_CACHE"));
        host.waitFor(() -> got.size() == 2);
        assertEquals(BC + "LOADED", got.get(1).getAction());
        assertEquals("load.json", got.get(1).getStringExtra(EX + "FILENAME"));
        assertTrue(cache.getItem("http://x/l.mp3").downloaded);
    }

    @Test
    public void setCurrentFileSavesOldAndLoadsNew() throws Exception {
        writeMap("old.json", "http://x/old.mp3", "");
        writeMap("new.json", "http://x/new.mp3", "");
        List<Intent> got = host.record(BC + "LOADED", BC + "SAVED");
        cache.setCurrentFile("old.json");
        host.waitFor(() -> got.size() == 1);
        // Changes the old map after it loaded, so the switch below must save it.
        cache.setStatus("http://x/old.mp3", CacheItem.Status.CANCELLED);
        cache.setCurrentFile("new.json");
        // Three broadcasts: the first LOADED, SAVED of old.json, and LOADED of new.json.
        host.waitFor(() -> got.size() == 3);
        assertTrue(cache.isCached("http://x/new.mp3"));
        // The old map's keys are gone from memory once the new map loaded, while old.json on disk
        // keeps the change.
        assertFalse(cache.isCached("http://x/old.mp3"));
        assertEquals("CANCELLED", firstItem("old.json").getString("status"));
    }

    @Test
    public void mergeAndDeleteTakesItemsAndDeletesFileOnce() throws Exception {
        List<Intent> loaded = host.record(BC + "LOADED");
        cache.setStatus("http://x/mine.mp3", CacheItem.Status.DOWNLOADED);
        writeMap("other.json", "http://x/other.mp3", "");
        cache.mergeAndDelete("other.json");
        // Waits both for LOADED of the merged file and for its removal from disk.
        host.waitFor(() -> loaded.size() == 1 && !host.app.getFileStreamPath("other.json").exists());
        assertEquals("other.json", loaded.get(0).getStringExtra(EX + "FILENAME"));
        assertTrue(cache.isCached("http://x/mine.mp3"));
        // The merge adds the file's items to those already in memory rather than replacing them.
        assertTrue(cache.isCached("http://x/other.mp3"));
        writeMap("other.json", "http://x/other.mp3", "");
        cache.mergeAndDelete("other.json");
        // Merging a name already merged starts no service, even though a file of that name exists
        // again.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherFileIsRecordedThereByUpdater() throws Exception {
        // Port 0 lets the system choose a free port; the handler serves four bytes as audio.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[] {1, 2, 3, 4});
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        // The cache should send this intent when the download ends, which the broadcast check
        // below confirms.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        List<Intent> downloaded = host.record(BC + "DOWNLOADED");
        cache.setCurrentFile("first.json");
        assertTrue(cache.download(url, false, true, play));
        // Switching maps while the download runs: the result must still be recorded in first.json.
        cache.setCurrentFile("second.json");
        host.waitFor(() -> !downloaded.isEmpty());
        assertEquals(url, downloaded.get(0).getStringExtra(EX + "FROM_URI"));
        JSONObject item = firstItem("first.json");
        assertEquals(url, item.getString("key"));
        assertEquals("DOWNLOADED", item.getString("status"));
        assertTrue(item.getBoolean("downloaded"));
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The current map is second.json, which never held the URL.
        assertFalse(cache.isCached(url));
    }

    @Test
    public void downloadForAnotherFileOfAKeyInTheCurrentMapIsAnnouncedOnce() {
        List<Intent> downloaded = host.record(BC + "DOWNLOADED");
        cache.setStatus("http://x/both.mp3", CacheItem.Status.DOWNLOADING);
        // Sent as the file downloader's DOWNLOADED broadcast, naming other.json as its map though
        // the key is also in the current map.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(PKG + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EX + "FROM_URI", "http://x/both.mp3")
                .putExtra(EX + "TO_PATH", "/tmp/both.mp3").putExtra(EX + "AUDIO_CACHE_FILENAME", "other.json"));
        // Idling the main looper delivers the broadcast and the cache's answer to it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, downloaded.size());
        // The cache announces the download once and no service start follows, while the item in
        // the current map becomes DOWNLOADED.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem("http://x/both.mp3").status);
    }

    @Test
    public void deleteRemovesFileAndResetsItem() throws Exception {
        File song = file("del.mp3");
        // One key points at the real file and the other at a path with no file.
        writeMap("del.json", "http://x/del.mp3", song.getPath(), "http://x/gone.mp3", song.getPath() + ".gone");
        List<Intent> got = host.record(BC + "LOADED", BC + "DELETED");
        cache.setCurrentFile("del.json");
        host.waitFor(() -> got.size() == 1);
        // Deleting a local file needs no network.
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Sent as a start command, with the key in FROM_URI.
        send(cmd("DELETE").putExtra(EX + "FROM_URI", "http://x/del.mp3"));
        host.waitFor(() -> got.size() == 2);
        assertEquals("http://x/del.mp3", got.get(1).getStringExtra(EX + "FROM_URI"));
        assertFalse(song.exists());
        // A deleted item stays in the map but returns to READY and is no longer downloaded.
        assertEquals(CacheItem.Status.READY, cache.getItem("http://x/del.mp3").status);
        assertFalse(cache.getItem("http://x/del.mp3").downloaded);
        // A file already gone on disk: the item is reset without a DELETED.
        assertTrue(cache.delete("http://x/gone.mp3"));
        host.drain();
        // Still two broadcasts: LOADED and the first DELETED.
        assertEquals(2, got.size());
        assertEquals(CacheItem.Status.READY, cache.getItem("http://x/gone.mp3").status);
    }

    @Test
    public void statusChangeIsBroadcastOnlyWhenStatusChanges() {
        List<Intent> got = host.record(BC + "STATUS_CHANGE");
        cache.setStatus("http://x/st.mp3", CacheItem.Status.DOWNLOADING);
        // The same status again sends nothing.
        cache.setStatus("http://x/st.mp3", CacheItem.Status.DOWNLOADING);
        // setProgress with a new status both sets the progress and sends a status change.
        cache.setProgress("http://x/st.mp3", 50, CacheItem.Status.DOWNLOADED);
        host.drain();
        assertEquals(2, got.size());
        assertEquals("DOWNLOADING", got.get(0).getStringExtra(EX + "STATUS"));
        // The URL travels in the FILE extra, as TrackLoader's follower reads it.
        assertEquals("http://x/st.mp3", got.get(0).getStringExtra(EX + "FILE"));
        assertEquals("DOWNLOADED", got.get(1).getStringExtra(EX + "STATUS"));
        assertEquals(50, cache.getItem("http://x/st.mp3").progress);
    }

    @Test
    public void mapPastItsSizeDropsLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        File song = file("lru.mp3");
        writeMap("lru.json", "http://x/used.mp3", song.getPath() + ".gone", "http://x/idle.mp3", song.getPath());
        List<Intent> got = host.record(BC + "LOADED", BC + "DELETED", BC + "ERROR");
        cache.setCurrentFile("lru.json");
        host.waitFor(() -> got.size() == 1);
        // Touching it leaves idle.mp3 the least recently used.
        cache.getItem("http://x/used.mp3");
        // Adds defaultCacheSize() - 1 keys to the two loaded ones, one over the size; with a size
        // of 100, 99 new keys make 101.
        for (int i = 2; i < AudioCacheService.defaultCacheSize() + 1; i++) {
            cache.setDownloaded("http://x/" + i, true);
        }
        host.waitFor(() -> got.size() == 2);
        assertEquals(BC + "DELETED", got.get(1).getAction());
        // idle.mp3 was least recently used, so it is dropped and its file deleted.
        assertEquals("http://x/idle.mp3", got.get(1).getStringExtra(EX + "FROM_URI"));
        assertFalse(song.exists());
        assertFalse(cache.isCached("http://x/idle.mp3"));
        assertTrue(cache.isCached("http://x/used.mp3"));
        // One more key drops used.mp3, now the oldest; its file does not exist, so the cache
        // answers ERROR naming it in FILE.
        cache.setDownloaded("http://x/last", true);
        host.waitFor(() -> got.size() == 3);
        assertEquals(BC + "ERROR", got.get(2).getAction());
        assertEquals("http://x/used.mp3", got.get(2).getStringExtra(EX + "FILE"));
    }

    @Test
    public void bindingHandsOutTheService() {
        // Registers the binder from the service's own onBind for bindService to return.
        host.bindCache();
        IBinder[] bound = new IBinder[1];
        host.app.bindService(new Intent(host.app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Draining delivers the connection callback.
        host.drain();
        // The binder hands out the very instance the host runs, not a copy.
        assertSame(cache, ((ServiceBinder<?>) bound[0]).getService());
    }
}
