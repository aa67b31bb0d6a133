/*
 * Models a playlist as an id, a name, an unmodifiable track list and the text fields inherited
 * from PlaylistTexts, with two helpers that produce it. PlaylistFile turns a playlist into one
 * JSON object, writes it with a created time through JsonFile, and reads such a file back into a
 * Playlist with toPlaylist. PlaylistBuilder collects tracks from parallel string arrays, and build
 * then copies them and its own text fields into a new Playlist. Both helpers keep a volatile
 * PlaylistFile.State in which CANCELLED, once set, is not overwritten by a finishing step.
 */
package com.melvotix.lagu.judika.lengkap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, name, text fields and tracks. It is read and written by PlaylistFile and
 * expanded from string arrays by PlaylistBuilder.
 */
public class Playlist extends PlaylistTexts {

    public final String id;
    public final String name;
    public final List<AudioItem> tracks;

    /**
     * The base playlist, with no tracks, that an expansion fills.
     */
    public Playlist(String id, String name) {
        // An empty track list, so the playlist has no tracks.
        this(id, name, Collections.<AudioItem>emptyList());
    }

    Playlist(String id, String name, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        // The tracks are copied before being wrapped, so later changes to the caller's list, such
        // as further builder adds, do not reach this playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * A playlist file in the app's files directory: one JSON object holding the playlist and the
     * time it was written.
     */
    public static class PlaylistFile {

        public enum State { NEW, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED while a read or write runs;
         * finish then keeps it.
         */
        public volatile State state = State.NEW;
        /**
         * The time the file was written, in milliseconds.
         */
        public long created;
        /**
         * Set by the playlist constructor or by a successful read; write and toPlaylist use it, so
         * a file made empty needs a read that succeeded first.
         */
        private JSONObject json;

        /**
         * An empty file, to read.
         */
        public PlaylistFile() {
        }

        /**
         * A file of the playlist, to write.
         */
        public PlaylistFile(Playlist playlist) {
            try {
                // Under org.json a put with a null value removes the key, so a null id, name or
                // text field is absent from the file.
                json = new JSONObject().put("id", playlist.id).put("name", playlist.name);
                final String[] texts = playlist.texts();
                // The keys come from NAMES in the same order that texts() returns its values, so
                // texts[i] lands under NAMES[i].
                for (int i = 0; i < NAMES.length; i++) {
                    json.put(NAMES[i], texts[i]);
                }
                final JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    tracks.put(new JSONObject().put("path", track.path).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                json.put("tracks", tracks);
            } catch (JSONException e) {
                // Rethrown unchecked so this constructor declares no exception.
                throw new IllegalArgumentException(e);
            }
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for one that cannot be
         * read. A cancel during the read leaves the state CANCELLED.
         */
        public void read(Context context, String filename) throws IOException {
            state = State.READING;
            try {
                final JSONObject read = JsonFile.read(context, filename);
                // These getters throw JSONException when the key is missing, so a file lacking
                // created, id or tracks fails and json keeps its earlier value.
                created = read.getLong("created");
                read.getString("id");
                read.getJSONArray("tracks");
                // Assigned only after every check passed.
                json = read;
                finish(State.DONE);
            } catch (IOException | JSONException e) {
                finish(State.FAILED);
                // An IOException, including FileNotFoundException, is rethrown as it is; a
                // JSONException is wrapped.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = State.WRITING;
            try {
                // created is stamped and put into json before the write, so even a failed write
                // leaves the new time on this object.
                created = System.currentTimeMillis();
                json.put("created", created);
                JsonFile.write(context, filename, json);
                finish(State.DONE);
            } catch (IOException | JSONException e) {
                finish(State.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * A CANCELLED set during the read or write survives: DONE or FAILED only replace any other
         * state.
         */
        private void finish(State end) {
            if (state != State.CANCELLED) {
                state = end;
            }
        }

        /**
         * The playlist that was read.
         */
        public Playlist toPlaylist(Context context) {
            final List<AudioItem> tracks = new ArrayList<>();
            final JSONArray array = json.optJSONArray("tracks");
            // A missing tracks array gives a playlist with no tracks.
            for (int i = 0; array != null && i < array.length(); i++) {
                final JSONObject track = array.optJSONObject(i);
                tracks.add(new AudioItem(track.optString("path"), track.optString("title"),
                        track.optString("description"), track.optString("type")));
            }
            final Playlist playlist = new Playlist(json.optString("id"), json.optString("name"), tracks);
            final String[] texts = new String[NAMES.length];
            for (int i = 0; i < NAMES.length; i++) {
                // isNull is true for an absent key or a JSON null, so a text field that was null
                // when written, and thus not stored, reads back as null rather than an empty
                // string.
                texts[i] = json.isNull(NAMES[i]) ? null : json.optString(NAMES[i]);
            }
            playlist.setTexts(texts);
            return playlist;
        }
    }

    /**
     * Builds a playlist from parallel arrays, index i of each being one track. A cancel stops
     * addTracks between tracks.
     */
    public static class PlaylistBuilder extends PlaylistTexts {

        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * NEW until addTracks starts, READING while it adds, then DONE, or CANCELLED after cancel.
         */
        private volatile PlaylistFile.State state = PlaylistFile.State.NEW;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a new builder moves to READING, so a cancelled one stays cancelled and adds
            // nothing.
            if (state == PlaylistFile.State.NEW) {
                state = PlaylistFile.State.READING;
            }
            // The shortest array sets the count and extra entries of longer arrays are ignored;
            // for example 3 files, 2 titles, 3 descriptions and 3 types give 2 tracks.
            final int count = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, trackTypes.length));
            // The cancel check runs before each track, so a cancel from another thread stops the
            // loop between tracks.
            for (int i = 0; i < count && state != PlaylistFile.State.CANCELLED; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (state != PlaylistFile.State.CANCELLED) {
                state = PlaylistFile.State.DONE;
            }
            return this;
        }

        public Playlist build() {
            // The track list is copied by the Playlist constructor and the text fields come from
            // this builder's own PlaylistTexts fields.
            final Playlist playlist = new Playlist(id, name, tracks);
            playlist.setTexts(texts());
            return playlist;
        }

        public void cancel() {
            state = PlaylistFile.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.State.CANCELLED;
        }

        /**
         * Made, not yet adding tracks.
         */
        public boolean isPending() {
            return state == PlaylistFile.State.NEW;
        }

        /**
         * Adding tracks.
         */
        public boolean isRunning() {
            return state == PlaylistFile.State.READING;
        }
    }
}
