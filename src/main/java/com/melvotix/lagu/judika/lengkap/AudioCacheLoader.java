/*
 * Runs on the IntentService worker thread, so load requests are served one at a time, in order.
 * The map is built with no delete callback. A missing file gives FILE_NOT_FOUND. A malformed one
 * gives ERROR, because read turns JSON and status-name errors into IOException. In both cases
 * nothing is registered.
 */
package com.melvotix.lagu.judika.lengkap;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map, registers it under the file name and answers LOADED,
 * FILE_NOT_FOUND or ERROR, each with FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.tunesapp.lagu.judika.lengkap.extra.FILENAME");
        String result = "LOADED";
        try {
            final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.read(this, filename);
            // Registration comes only after read returns, so findMap never sees a half-read map
            // from a failing file.
            AudioCacheService.registerMap(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.tunesapp.lagu.judika.lengkap.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tunesapp.lagu.judika.lengkap.extra.FILENAME", filename);
        // Defaults to false when the request lacked it, so receivers always get this extra.
        broadcast.putExtra("com.tunesapp.lagu.judika.lengkap.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.tunesapp.lagu.judika.lengkap.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
