package com.melvotix.lagu.judika.lengkap;

/**
 * Holds the playlist that the player plays from, as the playlist managers hand it on. It plays
 * nothing itself.
 */
final class AudioService {

    /**
     * Volatile, so a playlist set on one thread is seen on others; the last one handed on wins.
     */
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
