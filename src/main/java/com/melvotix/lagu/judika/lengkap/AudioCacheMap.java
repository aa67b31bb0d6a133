package com.melvotix.lagu.judika.lengkap;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by key, the key being the track's URL. Past its size the least recently used item
 * is dropped and its file deleted. The map is kept as one JSON file in the app's files directory.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String from, String path, boolean result);
    }

    /**
     * With size 0 every put is evicted at once, so this map never holds an item and deletes the
     * file of any item put in.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteCallback deleteCallback;
    public AudioCacheApi.StatusListener statusListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items;
    private String directory;

    public AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
        // Access order, so the eldest entry is the least recently used one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With size 3, a fourth distinct key drops the least recently
                // used item and deletes its file in the background. get counts as a use, so
                // getItem, getStatus and getFilePath refresh a key.
                if (size() > AudioCacheMap.this.size) {
                    deleteFile(eldest.getKey(), eldest.getValue().filePath);
                    return true;
                }
                return false;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        // An item with an empty or null path is dropped from the map without any deletion.
        if (path != null && path.length() > 0) {
            // Read once here, so a later change of deleteCallback does not reach this deletion.
            final DeleteCallback callback = deleteCallback;
            new FileDeleteTask(result -> {
                if (callback != null) {
                    callback.onDeleteResult(key, path, result);
                }
            }).execute(path);
        }
    }

    /**
     * Creating the item may evict the eldest one when the map is full.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * containsKey does not change the access order, unlike get.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean hasFile(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.filePath != null && item.filePath.length() > 0;
    }

    /**
     * A miss returns a fresh empty item, not null, and stores nothing, so changes to it are lost.
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public synchronized void setFilePath(String key, String path) {
        obtain(key).filePath = path;
    }

    /**
     * The key whose file is at that path, or an empty string.
     */
    public synchronized String getFileKey(String path) {
        // A linear scan in least recently used order. If two items share a path, the first found
        // wins. A null path matches no item.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (path != null && path.equals(entry.getValue().filePath)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * The path in the map's directory that a download of the key is written to: a hash of the key
     * and the last part of its URL.
     */
    public String getTempPath(String key) {
        // A key with no '/' is used whole. For a key ending in /Song 1.mp3?x=1, the name becomes
        // the hash in hex, then _Song_1.mp3.
        String name = key.substring(key.lastIndexOf('/') + 1);
        final int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // The hash keeps equal last parts of different URLs apart. Any character outside letters,
        // digits, '.', '_' and '-' becomes '_'.
        name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * The app's external music files directory, asked of the application context when first
     * needed, since maps are made where no Context is at hand.
     */
    public synchronized String getDirectory() {
        if (directory == null) {
            final File dir = AudioPlayerApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            // With no external storage the directory is the empty string, and it is kept, so it is
            // not asked for again.
            directory = dir != null ? dir.getAbsolutePath() : "";
        }
        return directory;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Creates the item when needed; the status listener is told when the status changes.
     */
    public void setStatus(String key, CacheItem.Status status) {
        final boolean changed;
        synchronized (this) {
            final CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        final AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int percentage) {
        obtain(key).progress = percentage;
    }

    /**
     * Two separate steps, so another thread may see the new progress with the old status.
     */
    public void setProgress(String key, int percentage, CacheItem.Status status) {
        setProgress(key, percentage);
        setStatus(key, status);
    }

    /**
     * Takes in the other map's items that this one lacks.
     */
    public void merge(AudioCacheMap other) {
        final Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Reads the items of a cache file into this map, the least recently used first.
     */
    public void read(Context context, String filename) throws IOException {
        final JSONObject json = JsonFile.read(context, filename);
        try {
            final JSONArray array = json.getJSONArray("items");
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject object = array.getJSONObject(i);
                    final CacheItem item = new CacheItem();
                    item.filePath = object.getString("filePath");
                    item.downloaded = object.getBoolean("downloaded");
                    // valueOf throws IllegalArgumentException for an unknown name, which is caught
                    // below.
                    item.status = CacheItem.Status.valueOf(object.getString("status"));
                    item.progress = object.getInt("progress");
                    items.put(object.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Written from least to most recently used, the order read expects. The JSON is built under
     * the lock and written to the file outside it.
     */
    public void write(Context context, String filename) throws IOException {
        final JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    final CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("filePath", item.filePath)
                            .put("downloaded", item.downloaded)
                            .put("status", item.status.name())
                            .put("progress", item.progress));
                }
            }
            JsonFile.write(context, filename, new JSONObject().put("items", array));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
