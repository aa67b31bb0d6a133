/*
 * Each start command puts the service in the foreground at once; the write itself runs later on
 * the worker thread, one request after another. Nothing is written when no map is registered under
 * the file name. That case and any write failure both answer ERROR.
 */
package com.melvotix.lagu.judika.lengkap;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a file name to that file, in the foreground, and answers SAVED
 * or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService shows its notification on the "audio_cache"
     * channel, which AudioCacheService creates.
     */
    static void showForeground(Service service) {
        // Called from onStartCommand, on the main thread, so the service goes foreground for each
        // start without waiting behind earlier queued writes. AudioCacheUpdater shows the same
        // notification id through this method.
        service.startForeground(R.id.audio_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setOnlyAlertOnce(true)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.FILENAME");
        // Null when no map is registered under that name, which leaves result as ERROR without
        // touching the file.
        final AudioCacheMap map = AudioCacheService.findMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // The trace is printed and result stays ERROR; the broadcast still goes out, so
                // receivers hear of the failure.
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent("com.tunesapp.lagu.judika.lengkap.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tunesapp.lagu.judika.lengkap.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
