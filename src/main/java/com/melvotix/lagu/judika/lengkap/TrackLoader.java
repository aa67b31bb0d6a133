/*
 * Gets a local file for a track, handing a downloaded file from the audio cache straight to the
 * listener, or else asking the cache to download it and registering a Follower for the cache's
 * local broadcasts. The follower narrows the broadcasts to the track's URL, forwards progress
 * statuses, and on success or failure unregisters itself and calls onLoaded once, with null after
 * a failure. AudioCacheApi supplies the lookups and starts the download; the broadcast and extra
 * names are built from the two prefixes.
 */
package com.melvotix.lagu.judika.lengkap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

/**
 * Loads a track through the audio cache: a cached file at once, else a download that it follows
 * through the cache's broadcasts for the track's URL.
 */
final class TrackLoader {

    /**
     * On failure onStatus gets a message with a negative code (-1 failed download, -2 cancelled,
     * -3 download not started) and onLoaded then gets null; progress statuses come with code 0.
     */
    interface Listener {
        void onLoaded(LoadedTrack loadedTrack);

        void onStatus(String message, int code);
    }

    /**
     * Action and extra names are these prefixes plus a suffix, and must equal the names the cache
     * sends.
     */
    private static final String BROADCAST = "com.tunesapp.lagu.judika.lengkap.AudioCache.broadcast.";
    private static final String EXTRA = "com.tunesapp.lagu.judika.lengkap.extra.";

    private final Context context;
    private final AudioCacheApi audioCache;

    TrackLoader(Context context, AudioCacheApi audioCache) {
        this.context = context;
        this.audioCache = audioCache;
    }

    /**
     * The file of a downloaded track that is in the cache, or null.
     */
    static String cachedPath(AudioCacheApi audioCache, String url) {
        final String path = audioCache.getFilePath(url);
        // A path is returned only when the item is marked downloaded and its file still exists, so
        // an entry whose file was removed leads to a new download.
        return audioCache.getItem(url).downloaded && new File(path).exists() ? path : null;
    }

    void load(AudioItem item, Listener listener) {
        final String url = item.path;
        final String path = cachedPath(audioCache, url);
        if (path != null) {
            listener.onLoaded(new LoadedTrack(url, path));
            return;
        }
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        final Follower follower = new Follower(url, listener);
        // The receiver is registered before the download is asked for, so the download's first
        // broadcasts reach it.
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // An intent filter matches only if it lists every category of the intent, and the cache's
        // broadcasts carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(follower, filter);
        // A download that does not start ends the load at once with code -3, after unregistering
        // the follower.
        if (!audioCache.download(url)) {
            follower.fail(context.getString(R.string.no_network), -3);
        }
    }

    /**
     * Follows the cache's broadcasts for one URL until its download ends.
     */
    private final class Follower extends BroadcastReceiver {

        private final String url;
        private final Listener listener;
        /**
         * Set when the item's status turns ERROR: the cache's ERROR broadcast that follows is
         * this download's.
         */
        private boolean failed;

        Follower(String url, Listener listener) {
            this.url = url;
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A status change names its URL in the FILE extra; status changes for other URLs fall
            // through to the later branches, which they do not match.
            if ((BROADCAST + "STATUS_CHANGE").equals(action) && url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                final String status = intent.getStringExtra(EXTRA + "STATUS");
                if (CacheItem.Status.CANCELLED.name().equals(status)) {
                    fail(context.getString(R.string.download_cancelled), -2);
                } else if (CacheItem.Status.ERROR.name().equals(status)) {
                    // An ERROR status ends nothing yet: the cache's ERROR broadcast that follows
                    // brings the message.
                    failed = true;
                } else {
                    listener.onStatus(status, 0);
                }
            } else if ((BROADCAST + "ERROR").equals(action) && failed) {
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                // The message falls back from ERROR_MESSAGE to the FILE extra and then to the
                // download_failed string.
                if (message == null || message.length() == 0) {
                    message = intent.getStringExtra(EXTRA + "FILE");
                }
                fail(message == null || message.length() == 0 ? context.getString(R.string.download_failed) : message, -1);
            } else if (url.equals(intent.getStringExtra(EXTRA + "FROM_URI"))
                    && ((BROADCAST + "DOWNLOADED").equals(action) || (BROADCAST + "ALREADY_IN_CACHE").equals(action))) {
                // Unregistering first means no later broadcast can report a second outcome for
                // this load.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                listener.onLoaded(new LoadedTrack(url, intent.getStringExtra(EXTRA + "TO_PATH")));
            }
        }

        /**
         * Ends a load that failed: unregister, report the message and code, then pass null to
         * onLoaded.
         */
        void fail(String message, int code) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            listener.onStatus(message, code);
            listener.onLoaded(null);
        }
    }
}
