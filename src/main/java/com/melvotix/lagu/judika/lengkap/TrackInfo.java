/*
 * An immutable holder for a track file's artist, album and genre.
 */
package com.melvotix.lagu.judika.lengkap;

/**
 * The metadata of a track's file.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
