package com.melvotix.lagu.judika.lengkap;

/**
 * Answers a read of a track's metadata, with null when the file holds none of it.
 */
interface TrackInfoListener {
    /**
     * Check trackInfo for null before reading its fields.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
