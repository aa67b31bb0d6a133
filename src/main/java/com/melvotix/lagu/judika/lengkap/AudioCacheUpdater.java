/*
 * Handles only the SET_DOWNLOADED action, on the worker thread, after going foreground through
 * AudioCacheSaver.showForeground. The map comes from the registry, else from a fresh read of the
 * file, else starts empty. The key's path, downloaded flag and DOWNLOADED status are then set, and
 * the whole map is written back. Any other read failure, or a write failure, skips the remaining
 * steps and answers ERROR with KEY alone.
 */
package com.melvotix.lagu.judika.lengkap;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it belongs to, when that is not the current one,
 * and answers SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for each start, so the service goes foreground before its queued work runs.
        AudioCacheSaver.showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is dropped with no broadcast at all.
        if (intent == null || !"com.tunesapp.lagu.judika.lengkap.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.KEY");
        final String path = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.PATH");
        // The action is set later because it depends on the outcome; KEY goes in first, so SAVED
        // and ERROR both carry it.
        final Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tunesapp.lagu.judika.lengkap.extra.KEY", key);
        try {
            // The registered map of that file, else the file itself, else a new map.
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    // Only FileNotFoundException is swallowed here; a malformed file raises
                    // IOException and ends in ERROR without a write.
                    map.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A new cache file
                }
            }
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
            // A freshly read map has no status listener, so this only records the status. On a
            // registered map, its listener hears of the change if the status was something else.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The whole map is written, so the file keeps every other item it held.
            map.write(this, filename);
            broadcast.setAction("com.tunesapp.lagu.judika.lengkap.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.tunesapp.lagu.judika.lengkap.extra.PATH", path);
            broadcast.putExtra("com.tunesapp.lagu.judika.lengkap.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.tunesapp.lagu.judika.lengkap.extra.AUTOPLAY", false));
            // The cast picks putExtra's Parcelable overload; a missing extra is passed on as null.
            broadcast.putExtra("com.tunesapp.lagu.judika.lengkap.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("com.tunesapp.lagu.judika.lengkap.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            broadcast.setAction("com.tunesapp.lagu.judika.lengkap.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
