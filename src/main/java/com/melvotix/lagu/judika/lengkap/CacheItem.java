package com.melvotix.lagu.judika.lengkap;

/**
 * The record of one cached file: its path, whether it is downloaded, its status and its progress.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * An empty path means no file, as hasFile and the map's eviction treat it.
     */
    public String filePath = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    /**
     * The item of a key that a map does not hold.
     */
    public static CacheItem empty() {
        // A new item each call, so a caller that changes it touches no other.
        return new CacheItem();
    }
}
