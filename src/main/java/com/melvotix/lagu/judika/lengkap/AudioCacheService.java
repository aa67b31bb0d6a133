/*
 * Keeps a map of cached audio items keyed by source URI, stores that map in named cache files, and
 * drives downloads into it, all by starting helper services and listening for their local
 * broadcasts. Four inner receivers, registered in onCreate and removed in onDestroy, turn the
 * loader, saver, updater and downloader results into changes of currentMap and into AudioCache
 * broadcasts for the rest of the app. The fields currentFile, loadingFile, savingFile and
 * queuedFile keep a load and a save of the same file from overlapping. pendingDownloads and
 * activeDownloads track the downloads that hold the service in the foreground. When the last of
 * them ends, the map is saved if it changed and the service leaves the foreground. Maps are also
 * kept in a static registry by file name, so switching back to a file reuses its map.
 */
package com.melvotix.lagu.judika.lengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through onBind and started clients reach it through
 * onStartCommand, so the public methods, the start actions and the receivers all work on the same
 * currentMap and the same bookkeeping fields.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    // Size passed to every newly created cache map.
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Obtained in onCreate; progress updates are posted with the same id that startForeground
     * uses, so they replace the foreground notification instead of adding a second one.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily and then reused, so every progress update changes this one builder; the content
     * text set by the last call stays until a later call overwrites it.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the cache file that currentMap belongs to; it stays empty until a file is selected,
     * and while it is empty the SAVE_CACHE and LOAD_CACHE start actions given no file name do
     * nothing, because startSave and loadFile reject empty names.
     */
    private String currentFile = "";
    /**
     * File whose load was asked for while a save of that same file was running; the saver receiver
     * loads it once that save ends with any of its three results.
     */
    private String queuedFile = "";
    /**
     * File of the save in flight, set by startSave and reset to empty when the saver reports
     * SAVED, CANCELLED or ERROR for that name; while it matches, a new save of that name is
     * dropped and a load of it is queued.
     */
    private String savingFile;
    /**
     * File of the load in flight; loadFile skips a request for this same name until the loader
     * reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for it.
     */
    private String loadingFile;
    /**
     * Keys of the downloads whose end releases the foreground count; the set is created by the
     * first addPending and set back to null when its last key is removed, so null is the empty
     * state.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised only in showForeground and lowered when a tracked download ends, with a floor of
     * zero. Example: two downloads start, giving 2; the first DOWNLOADED gives 1 and nothing else
     * happens; the second gives 0, which saves the map if it changed and stops the foreground.
     */
    private int activeDownloads;

    /**
     * Set on every status change and after a map is loaded; hasChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Only a successful save moves this value, and it moves it to the start time of that save.
     * Example: a save starts at 1000, a status changes at 1500 and SAVED arrives at 2000;
     * lastSaveTime becomes 1000, which is still below 1500, so the change is saved next time.
     */
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Assigned in onCreate; every broadcast helper and every receiver registration uses it, so
     * none of them may run before onCreate.
     */
    androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is non-null only while it is registered; onCreate skips one that already
     * exists, and onDestroy unregisters each one and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Optional outside listener that gets every status change after the service has handled it
     * itself.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * Attached to whichever map is current. It stamps lastChangeTime, so that hasChanges sees the
     * change, then broadcasts STATUS_CHANGE, then forwards the change to the outside listener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(final String from, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(from, status);
            // Read into a local variable so that the null check and the call both use the same
            // reference.
            final AudioCacheApi.StatusListener listener = AudioCacheService.this.listener;
            if (listener != null) {
                listener.onStatusChanged(from, status);
            }
        }
    };

    /**
     * Given to every map that this service creates or takes over; a delete that the map itself
     * carries out is reported as DELETED, or as ERROR with the formatted message when it fails.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String from, String path, boolean result) {
            if (result) {
                broadcastDeleted(from, path);
            } else {
                broadcastError(from, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Static, so the registry is shared by every instance of the service in the process and
     * outlives onDestroy. ConcurrentHashMap accepts no null keys or values, which is why
     * registerMap ignores empty keys and removes the entry for a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * A null or empty key is ignored; a null map removes the entry, so registerMap("a", null)
     * forgets "a"; any other map replaces whatever was stored under the key.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }
    /**
     * Returns null for an empty key or before the first registerMap call, as well as for a name
     * that was never registered.
     */
    public static AudioCacheMap findMap(String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Stores a flag named "notfound_" plus the file name in the private preferences file, the same
     * key that markedAsNotFound reads; once set, mergeAndDelete skips that name, and this class
     * never clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes to disk in the background, but the in-memory preferences change
                    // at once, so a markedAsNotFound call that follows already sees the flag.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Field initializers run in order of declaration, so deleteCallback is already set here; the
     * status listener is attached later, in onCreate.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);

    /**
     * Like every broadcast helper, this sends through LocalBroadcastManager, so only receivers in
     * this app process get the source URI and the cached path.
     */
    final void broadcastDownloaded(final String from, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.tunesapp.lagu.judika.lengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.FROM_URI",from);
        intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.TO_PATH",path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String from, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.tunesapp.lagu.judika.lengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.FROM_URI",from);
        intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.TO_PATH",path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * status must not be null, because its name() is what goes into the STATUS extra.
     */
    private void broadcastStatusChange(final String from, final CacheItem.Status status) {
        final Intent intent = new Intent();
        intent.setAction("com.tunesapp.lagu.judika.lengkap.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.STATUS",status.name());
        intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.FILE",from);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the answers of AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to another cache file. Only a key held in pendingDownloads releases the
     * foreground count; a SAVED result for any other key is still broadcast as DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tunesapp.lagu.judika.lengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String from = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.KEY");
                if (from != null && from.length() > 0) {
                    final String path = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.PATH");
                    // Autoplay is fired before any bookkeeping, so playback can start even when
                    // the key is not tracked here.
                    if (intent.getBooleanExtra("com.tunesapp.lagu.judika.lengkap.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplay = intent.getParcelableExtra("com.tunesapp.lagu.judika.lengkap.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            // Fire and forget.
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException exc) {
                                // ignored
                            }
                        }
                    }
                    // Finish the download tracked by this service.
                    if (isPending(from)) {
                        // Removing the last key sets the set back to null, which keeps null the
                        // one empty state that isPending and addPending expect.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // If this is the last download still in progress, now is a good time to save the map.
                            activeDownloads = 0;
                            saveCurrent();
                            // Passing true also removes the notification, which carries the same
                            // id as the progress notifications.
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // Otherwise let everyone know this file was downloaded.
                        broadcastDownloaded(from, path);
                    }
                }
            } else if ("com.tunesapp.lagu.judika.lengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only releases the count; clients get no broadcast from this
                // branch.
                final String from = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.KEY");
                if (from != null && from.length() > 0 && isPending(from)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        // If this is the last download still in progress, now is a good time to save the map.
                        activeDownloads = 0;
                        saveCurrent();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.tunesapp.lagu.judika.lengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one: the count is released and no
                // error broadcast is sent.
                final String from = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.KEY");
                if (from != null && from.length() > 0 && isPending(from)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        // If this is the last download still in progress, now is a good time to save the map.
                        activeDownloads = 0;
                        saveCurrent();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * A downloader broadcast concerns this service when its AUDIO_CACHE_FILENAME equals
     * currentFile or when the current map holds the key. That file name is taken from currentFile
     * when the download starts, so after a switch a download matches only through its key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String filename = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.AUDIO_CACHE_FILENAME");
            // A missing file name makes this false, leaving the map lookup as the only way a
            // broadcast can match.
            boolean isCurrentFile = filename != null && filename.equals(currentFile);
            // This test stands outside the else-if chain below, but an action equals at most one
            // of these strings, so at most one branch runs for a broadcast.
            if ("com.tunesapp.lagu.judika.lengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.FROM_URI");
                // Marks the item as DOWNLOADING, tracks the key and tells clients; the set ignores
                // a key it already holds, and the foreground count is raised only in
                // showForeground.
                if (from != null && from.length() > 0 && (isCurrentFile || currentMap.contains(from))) {
                    final String path = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.TO_PATH");
                    // Update the status in the currently active cache.
                    currentMap.setStatus(from, CacheItem.Status.DOWNLOADING);
                    addPending(from);
                    AudioCacheService.this.broadcastDownloading(from, path);
                }
            }
            if ("com.tunesapp.lagu.judika.lengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // Worked out before the map is touched: a download of the current file counts
                    // as tracked even when its key was never added, so it too releases a count.
                    boolean pendingDown = isCurrentFile || isPending(from);
                    if (isCurrentFile || currentMap.contains(from)) {
                        final String path = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.TO_PATH");
                        // Update the status in the currently active cache.
                        currentMap.setDownloaded(from, true);
                        currentMap.setStatus(from, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.tunesapp.lagu.judika.lengkap.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplay = intent.getParcelableExtra("com.tunesapp.lagu.judika.lengkap.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                // Fire and forget.
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException exc) {
                                    // ignored
                                }
                            }
                        }
                        // Finish the download tracked by this service.
                        if (pendingDown) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            broadcastDownloaded(from, path);

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // If this is the last download still in progress, now is a good time to save the map.
                                activeDownloads = 0;
                                saveCurrent();
                                AudioCacheService.this.stopForeground(true);
                            }
                        } else {
                            // Otherwise let everyone know this file was downloaded.
                            broadcastDownloaded(from, path);
                        }
                    } else {
                        // A download for another cache file, whose key the current map does not
                        // hold, is handed to the updater, which stores it in that file and then
                        // answers with AudioCacheUpdater SAVED. All three values must be
                        // non-empty, or the result is dropped.
                        final String path = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                            from != null && !from.isEmpty() &&
                            path != null && !path.isEmpty()) {
                            // Start the update service with the cache filename, key and path
                            // of a download that belongs to another cache.
                            final Intent serviceIntent = new Intent("com.tunesapp.lagu.judika.lengkap.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, AUTOPLAY and AUTOPLAY_INTENT
                                // included, into the updater intent; the three puts below then add
                                // or overwrite the file name, KEY and PATH.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.KEY", from);
                            serviceIntent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.PATH", path);
                            // On Android O and later a service started this way has to call
                            // startForeground soon after it starts.
                            androidx.core.content.ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.tunesapp.lagu.judika.lengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrentFile || currentMap.contains(from))) {
                    // Both counts default to 0 when the extra is missing.
                    long count = intent.getLongExtra("com.tunesapp.lagu.judika.lengkap.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.tunesapp.lagu.judika.lengkap.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.TO_PATH");
                    String fileName = "";
                    if (path != null) {
                        // Show only the file name part in the notification
                        int separator = path.lastIndexOf('/');
                        // The backslash is tried only when the path has no slash. Examples:
                        // "/x/cache/a.mp3" gives "a.mp3"; "c:\x\b.mp3" gives "b.mp3"; a bare
                        // "c.mp3" is kept whole.
                        if (separator < 0) {
                            separator = path.lastIndexOf('\\');
                        }
                        if (separator >= 0) {
                            fileName = path.substring(separator + 1);
                        } else {
                            fileName = path;
                        }
                    }
                    // The byte counts are cast to int, so the bar is exact only for sizes up to
                    // Integer.MAX_VALUE bytes, about 2 GB.
                    Notification downloading = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) count, false)
                            .build();
                    // Posting with the foreground id updates the notification that startForeground
                    // showed, without adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, downloading);
                }
            } else if ("com.tunesapp.lagu.judika.lengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancel sets the item's status and, for a tracked download, releases the count;
                // clients learn of it only through the STATUS_CHANGE that the status listener
                // sends.
                final String from = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrentFile || currentMap.contains(from))) {
                    // Update the status in the currently active cache.
                    currentMap.setStatus(from, CacheItem.Status.CANCELLED);
                    if (isCurrentFile || isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // If this is the last download still in progress, now is a good time to save the map.
                            activeDownloads = 0;
                            saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.tunesapp.lagu.judika.lengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrentFile || currentMap.contains(from))) {
                    // Update the status in the currently active cache.
                    currentMap.setStatus(from, CacheItem.Status.ERROR);
                    // A non-empty message goes out in the FILE extra through the one-argument
                    // broadcastError; otherwise FILE is sent empty.
                    final String text = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.ERROR_MESSAGE");
                    if (text != null && text.length() > 0) {
                        broadcastError(text);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentFile || isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // If this is the last download still in progress, now is a good time to save the map.
                            activeDownloads = 0;
                            saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the answers for the save that startSave began. A result for any name other than
     * savingFile is ignored, so a late answer for an earlier save leaves the current state alone.
     * After any of the three results, a load queued for that file is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tunesapp.lagu.judika.lengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only a successful save moves lastSaveTime, to the time the save started, so
                    // changes made while it ran still count; after cancel or error hasChanges
                    // stays true and the next saveCurrent tries again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    // Reset before loadFile is called, because loadFile would queue the name again
                    // while it still equals savingFile.
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        // loadFile clears the queue itself only when it starts a load; this reset
                        // also covers the case where it returns early, for example when that name
                        // is already loading.
                        queuedFile = "";
                    }
                }
            } else if ("com.tunesapp.lagu.judika.lengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.tunesapp.lagu.judika.lengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's answers. A plain load is accepted only for currentFile, while a merge
     * request takes over a map that is already registered under the loaded name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tunesapp.lagu.judika.lengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Set by mergeAndDelete on its loader request; plain loads from loadFile leave
                    // it out, so it reads false.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.tunesapp.lagu.judika.lengkap.extra.MERGE_AND_DELETE", false);
                    boolean mergeAndDeleteNeeded = false;
                    if (mergeAndDelete) {
                        // Merge the loaded map into the current one and delete its file.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            // Only a map found in the registry under the loaded name is used; if
                            // none is found, nothing changes and no broadcast is sent.
                            AudioCacheMap anotherMap = AudioCacheService.findMap(filename);
                            if (anotherMap != null) {
                                anotherMap.deleteCallback = deleteCallback;
                                anotherMap.statusListener = statusListener;
                                // anotherMap.merge is given the current map, and anotherMap then
                                // replaces it as the current map and is registered under
                                // currentFile.
                                if (anotherMap != currentMap && currentMap != null) {
                                    anotherMap.merge(currentMap);
                                }
                                currentMap = anotherMap;
                                AudioCacheService.registerMap(currentFile, currentMap);
                                // Go ahead and delete it on the filesystem
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Listener() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // The result is not needed
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Mark as not found to prevent future activity
                                markNotFound(AudioCacheService.this, filename);
                                // Remove the old cache map
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // Once this entry is gone, findMap returns null for the old
                                    // name.
                                    cacheMaps.remove(filename);
                                }
                                mergeAndDeleteNeeded = true;
                            }
                        }
                    }
                    if (mergeAndDeleteNeeded) {
                        // Result of an explicit merge and delete request
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    } else if (!mergeAndDelete && filename.equals(currentFile)) {
                        // loadingFile still holds this name during switchTo, so if the registry
                        // held no map and switchTo called loadFile, that duplicate request would
                        // be skipped. With set true, a registered map is merged with the current
                        // one and becomes the current map.
                        switchTo(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.tunesapp.lagu.judika.lengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.FILENAME");
                // Only the load in flight is matched, so a late cancel for an earlier request is
                // ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.tunesapp.lagu.judika.lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.tunesapp.lagu.judika.lengkap.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Remember the missing file so it is not requested for merging again.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    // A plain load of a missing file ends with a generic ERROR broadcast, and
                    // clearing loadingFile lets the name be requested again.
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.tunesapp.lagu.judika.lengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.tunesapp.lagu.judika.lengkap.extra.MERGE_AND_DELETE", false);
                // A failed merge request is dropped and its file is not flagged, so a later
                // mergeAndDelete may try the same file again.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Like the other delegating methods, this does nothing once onDestroy has set currentMap to
     * null.
     */
    public void setProgress(String from, int percentage) {
        if (this.currentMap != null) {
            this.currentMap.setProgress(from, percentage);
        }
    }

    public void setProgress(String from, int percentage, CacheItem.Status status) {
        if (this.currentMap != null) {
            this.currentMap.setProgress(from, percentage, status);
        }
    }

    public void setStatus(String from, CacheItem.Status status) {
        if (this.currentMap != null) {
            this.currentMap.setStatus(from, status);
        }
    }

    public void setDownloaded(String from, boolean downloaded) {
        if (this.currentMap != null) {
            this.currentMap.setDownloaded(from, downloaded);
        }
    }

    /**
     * Returns an empty string once onDestroy has set currentMap to null.
     */
    public String getCacheDirectory() {
        if (this.currentMap != null) {
            return this.currentMap.getDirectory();
        }
        return "";
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later; the same
     * builder serves the foreground start and the progress updates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The count rises on every call, even when the service is already in the foreground; calling
     * startForeground again with the same id only replaces the notification.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null-safe on both the set and the key, so download can call it before checking its argument.
     */
    final boolean isPending(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * ArraySet ignores a key it already holds, so download and the DOWNLOADING broadcast may both
     * add the same key and one removal still clears it.
     */
    private void addPending(final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new androidx.collection.ArraySet<>();
        }
        pendingDownloads.add(key);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(AudioCacheService.this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A null map or the shared AudioCacheMap.EMPTY instance is replaced by a new map of the
        // default size.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
        }
        // Status changes of the starting map reach the service's listener only from this point on.
        currentMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tunesapp.lagu.judika.lengkap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.tunesapp.lagu.judika.lengkap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.tunesapp.lagu.judika.lengkap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.tunesapp.lagu.judika.lengkap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.tunesapp.lagu.judika.lengkap.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tunesapp.lagu.judika.lengkap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.tunesapp.lagu.judika.lengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.tunesapp.lagu.judika.lengkap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from empty means that no earlier save blocks the first save or load of
                // this instance.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tunesapp.lagu.judika.lengkap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.tunesapp.lagu.judika.lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.tunesapp.lagu.judika.lengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.tunesapp.lagu.judika.lengkap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tunesapp.lagu.judika.lengkap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.tunesapp.lagu.judika.lengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.tunesapp.lagu.judika.lengkap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Both the intent and its action must be non-null, because getAction is called without a
     * check; START_NOT_STICKY means the system does not restart the service with a null intent
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.tunesapp.lagu.judika.lengkap.AudioCache.action.START")) {
            // No-op action used to simply make sure the service starts
            // (to prepare for later commands)
        } else if (action.equals("com.tunesapp.lagu.judika.lengkap.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.FILENAME");
            // Falls back to currentFile; when both names are empty, startSave ignores the request.
            if ((filename == null || filename.length() == 0) &&
                currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasChanges is true; either way
            // currentMap is the map that gets saved under the chosen name.
            boolean onlyIfChanged = intent.getBooleanExtra("com.tunesapp.lagu.judika.lengkap.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                save(filename);
            }
        } else if (action.equals("com.tunesapp.lagu.judika.lengkap.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.FILENAME");
            // If no filename specified, go ahead and attempt to load the currently selected one.
            if ((filename == null || filename.length() == 0) &&
                currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.tunesapp.lagu.judika.lengkap.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.tunesapp.lagu.judika.lengkap.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.tunesapp.lagu.judika.lengkap.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.tunesapp.lagu.judika.lengkap.extra.AUTOPLAY", false);
            // Optional intent sent when the download completes and autoplay is requested.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.tunesapp.lagu.judika.lengkap.extra.AUTOPLAY_INTENT");
            download(from, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.tunesapp.lagu.judika.lengkap.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.FROM_URI");
            // The boolean result of delete is not used here; clients learn the outcome from the
            // DELETED or ERROR broadcast.
            delete(from);
        }
        // START_NOT_STICKY: after the process is killed the service stays stopped until someone
        // starts it again.
        return START_NOT_STICKY;
    }

    /**
     * The receivers are removed before the final save, so the saver's answer to that save never
     * reaches this instance. savingFile is reset first, so a save of currentFile that is still
     * running does not block the new one.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveCurrent();
        if (this.currentMap != null) {
            // A map that stays in the static registry no longer calls back into this destroyed
            // service.
            this.currentMap.statusListener = null;
            this.currentMap.deleteCallback = null;
        }
        this.currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Asks the loader service to read the file; the answer comes back through
     * AudioCacheLoaderReceiver. loadingFile is set first so a second request for the same name is
     * skipped until a result arrives. A file that is being saved is queued until its save ends.
     */
    final void loadFile(final String filename) {
        // A load asked for while the same file is saving is not started here; the save's result
        // starts it later.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            if (filename.equals(savingFile)) {
                // Read once the running save of this file ends.
                queuedFile = filename;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            // A load started directly also satisfies an earlier queued request for the same name.
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * With set true, a registered map is merged with the current one before it takes over; with
     * false, the current map is simply left behind. A name with no map gets a new empty map, and
     * its contents arrive later through LOADED.
     */
    private void switchTo(final String filename, boolean set) {
        // Use the registered map for this file, or start a fresh one and load it.
        AudioCacheMap foundMap = findMap(filename);
        if (foundMap == null) {
            this.currentMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
            this.currentMap.statusListener = statusListener;
            AudioCacheService.registerMap(filename, this.currentMap);
            loadFile(filename);
        } else {
            foundMap.deleteCallback = deleteCallback;
            foundMap.statusListener = statusListener;
            if (set && currentMap != null && foundMap != currentMap) {
                foundMap.merge(currentMap);
            }
            this.currentMap = foundMap;
        }
        // currentFile changes only after the map switch; the LOADED answer for a load started here
        // then passes the check that the name equals currentFile.
        this.currentFile = filename;
    }

    /**
     * filename must be non-null, because length is called on it. The same name does nothing; with
     * no file selected yet, the current map is merged into the new one; otherwise the current map
     * is registered and saved under its old name, and the switch runs without merging.
     */
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (this.currentMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    // No file selected yet: merge what the current map holds into the new one.
                    switchTo(filename, true);
                    return;
                }
                // The outgoing map stays in the registry under its old name, so switching back
                // finds it through findMap instead of loading it again.
                AudioCacheService.registerMap(currentFile, this.currentMap);
                // Saved without checking hasChanges, so that the old file holds this map before it
                // is left.
                save(currentFile);
            }
            switchTo(filename, false);
        }
    }

    /**
     * Example: a change at 1500 after a save that began at 1000 gives true; with no change since
     * that save started, the result is false.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves whether or not anything changed; saveCurrent is the variant that checks first.
     */
    private void save(String filename) {
        startSave(filename, currentMap);
    }

    private void saveCurrent() {
        if (hasChanges()) {
            startSave(currentFile, this.currentMap);
        }
    }

    /**
     * The map is registered under the file name before the saver starts, and saveStartTime is
     * stamped so that a successful result can move lastSaveTime to it.
     */
    private void startSave(final String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            // A second request for a name that is already saving is dropped, not queued; changes
            // made meanwhile keep hasChanges true for a later save.
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerMap(filename, map);
                intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.FILENAME", filename);
                savingFile = filename;
                saveStartTime = System.currentTimeMillis();
                androidx.core.content.ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns true whenever the map has a file entry for the key, even if the delete later fails
     * or the path is empty; the outcome arrives later as DELETED or ERROR. When the file is
     * already gone from disk, the item is reset to READY and no broadcast is sent.
     */
    public boolean delete(String from) {
        if (this.currentMap != null && from != null && from.length() > 0) {
            if (this.currentMap.hasFile(from)) {
                final String path = this.currentMap.getFilePath(from);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // Delete the file in the background and broadcast the result.
                        FileDeleteTask deleteFile = new FileDeleteTask(new FileDeleteTask.Listener() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    currentMap.setDownloaded(from, false);
                                    currentMap.setStatus(from, CacheItem.Status.READY);
                                    broadcastDeleted(from, path);
                                } else {
                                    broadcastError(from, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteFile.execute(path);
                    } else {
                        currentMap.setDownloaded(from, false);
                        currentMap.setStatus(from, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public boolean download(String from) {
        // No pending auto-play needed.
        return download(from, false, false, null);
    }

    /**
     * Returns true when the download is already tracked, the file is already cached, or a new
     * download was started; returns false for an empty key, a null map or no network connection.
     */
    public boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(from)) {
            return true;
        }
        if (this.currentMap != null && from != null && from.length() > 0) {
            // Skip the download if the file is already cached on disk.
            if (!overwrite && currentMap.hasFile(from)) {
                final String path = currentMap.getFilePath(from);
                if (new File(path).exists()) {
                    currentMap.setStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from, path);
                    return true;
                }
            }
            // With no connection, nothing is started and the item's status stays as it was.
            if (NetworkUtils.isConnected()) {
                NotificationCompat.Builder builder = getNotificationBuilder();
                // The service enters the foreground for a download that starts, which keeps it
                // alive while the download is under way; its end releases the count.
                showForeground(builder.setContentText("").build());
                currentMap.setStatus(from, CacheItem.Status.QUEUED);
                // The result of mkdirs is ignored; an existing directory is fine.
                new File(currentMap.getDirectory()).mkdirs();
                final String path = currentMap.getTempPath(from);
                // The item's file path becomes the temp path, and TO_PATH below is read back from
                // that recorded value.
                currentMap.setFilePath(from, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.FROM_URI", from);
                intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.TO_PATH", currentMap.getFilePath(from));
                intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.AUTOPLAY", autoplay);
                // Identify the cache file this download belongs to
                intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.OVERWRITE", false);
                // The downloader is given text/html as the one content type it should refuse.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.tunesapp.lagu.judika.lengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Until this key is removed, further download calls for it return true at once.
                addPending(from);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item sends a cancel request; nothing changes here, since status
     * and count are updated by FileDownloaderReceiver when a CANCELLED broadcast arrives.
     */
    public void cancelDownload(final String from) {
        if (this.currentMap != null && from != null && from.length() > 0) {
            final CacheItem.Status status = this.currentMap.getStatus(from);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.tunesapp.lagu.judika.lengkap.FileDownloader.action.CANCEL", null,
                                           getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.FROM_URI", from);
                intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Each query below falls back to false, an empty item or an empty string once currentMap is
     * null.
     */
    public boolean isCached(String from) {
        return this.currentMap != null ? this.currentMap.contains(from) : false;
    }

    public boolean hasFile(String from) {
        return this.currentMap != null ? this.currentMap.hasFile(from) : false;
    }

    public CacheItem getItem(String key) {
        return this.currentMap != null ? this.currentMap.getItem(key) : CacheItem.empty();
    }

    public String getFilePath(final String from) {
        return this.currentMap != null ? this.currentMap.getFilePath(from) : "";
    }

    public String getFileKey(final String path) {
        return this.currentMap != null ? this.currentMap.getFileKey(path) : "";
    }

    /**
     * filename must be non-null. A flagged name and the current file are skipped; the result comes
     * back to AudioCacheLoaderReceiver with MERGE_AND_DELETE set.
     */
    public void mergeAndDelete(String filename) {
        if (filename.length() > 0 && !markedAsNotFound(filename) && !filename.equals(currentFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.FILENAME", filename);
            intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Returns false for a null or empty name, without reading the preferences.
     */
    private boolean markedAsNotFound(String filename) {
        boolean isMarked = false;
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                isMarked = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return isMarked;
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.tunesapp.lagu.judika.lengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.FILENAME",filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The message goes into the FILE extra, while the two-argument form puts it in ERROR_MESSAGE
     * and the file name in FILE; a receiver can tell them apart by whether ERROR_MESSAGE is
     * present.
     */
    final void broadcastError(String error) {
        Intent intent = new Intent();
        intent.setAction("com.tunesapp.lagu.judika.lengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.FILE",error);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.tunesapp.lagu.judika.lengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.FILE","");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for failed deletes, with the key as FILE and the formatted text as ERROR_MESSAGE.
     */
    final void broadcastError(final String filename, final String error) {
        Intent intent = new Intent();
        intent.setAction("com.tunesapp.lagu.judika.lengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.ERROR_MESSAGE",error);
        intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.FILE",filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after the saver reports success for the file that was being saved.
     */
    final void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.tunesapp.lagu.judika.lengkap.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.FILENAME",filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a plain load of the current file and for a completed merge request.
     */
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.tunesapp.lagu.judika.lengkap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.FILENAME",filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports that a key of the current cache has started downloading.
     */
    final void broadcastDownloading(final String from, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.tunesapp.lagu.judika.lengkap.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.FROM_URI",from);
        intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.TO_PATH",path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a successful delete, whether started by delete or by the map through
     * deleteCallback.
     */
    final void broadcastDeleted(final String from, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.tunesapp.lagu.judika.lengkap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.FROM_URI",from);
        intent.putExtra("com.tunesapp.lagu.judika.lengkap.extra.TO_PATH",path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again after
     * all clients had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each bind gets a ServiceBinder built around this instance, so the client calls the
     * AudioCacheApi methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

}
