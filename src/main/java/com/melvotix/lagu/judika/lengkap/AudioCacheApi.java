/*
 * Declares the calls that clients of the audio cache service make once bound. The player screen
 * gets an instance from the service's ServiceBinder in onServiceConnected and calls setCurrentFile
 * on it at once, before any download or lookup goes through it.
 */
package com.melvotix.lagu.judika.lengkap;

import android.app.PendingIntent;

/**
 * The audio cache's operations, as its clients call them through the service's binder.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap.setStatus calls this only when the new status differs from the old one, and
     * only after leaving the map's lock.
     */
    interface StatusListener {
        void onStatusChanged(String from, CacheItem.Status status);
    }

    void setCurrentFile(String filename);

    void mergeAndDelete(String filename);

    boolean download(String from);

    boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    void cancelDownload(String from);

    boolean delete(String from);

    boolean isCached(String from);

    boolean hasFile(String from);

    CacheItem getItem(String key);

    String getFilePath(String from);

    String getFileKey(String path);

    String getCacheDirectory();

    void setStatus(String from, CacheItem.Status status);

    void setProgress(String from, int percentage);

    void setProgress(String from, int percentage, CacheItem.Status status);

    void setDownloaded(String from, boolean downloaded);
}
