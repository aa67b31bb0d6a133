package com.melvotix.lagu.judika.lengkap;

/**
 * A track that TrackLoader has loaded: its URL and its local file.
 */
final class LoadedTrack {

    final String url;
    /**
     * The local file, as the cache reported it for the URL.
     */
    final String path;

    LoadedTrack(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
