/*
 * onCreate builds the screen, starts and binds the audio cache service, registers for the playlist
 * manager's broadcasts, then asks it to load the saved playlist. NOT_LOADED leads to
 * expandPlaylist; LOADED and EXPANDED both lead to showPlaylist, which fills the grid. audioCache
 * stays null until the binding connects, and taps and long presses do nothing with the cache until
 * then. Track info is read on its own thread and posted back through the main-thread handler. A
 * timeout runnable races that read, and dialogs 3 (progress) and 2 (info) show the state.
 */
package com.melvotix.lagu.judika.lengkap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.List;

/**
 * The player screen, the app's start. It shows the playlist that its playlist manager loads or
 * expands, plays a tapped track through the audio cache and shows a long-pressed track's info.
 */
public class Audioplayer_1584924207_7f8ec495d7 extends Activity {

    /**
     * Number of columns in the track grid.
     */
    private static final int COLUMNS = 2;
    /**
     * How long the info read may run before the timeout runnable fires.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    /**
     * Shown by access$3300 when no track could be loaded; showMessage ignores it while it is null.
     */
    String lastErrorMessage;
    /**
     * These package-visible fields feed dialog 2: access$5100 builds its text from them, and
     * trackInfoShown decides whether it gets a title and message.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoPath;
    boolean trackInfoShown;

    /**
     * The info dialog's message, rebuilt by access$5100.
     */
    private String trackInfoText = "";
    /**
     * Main-looper handler, so results posted from the info thread and the timeout both run on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The pending timeout; it is kept so that a later long press or a finished read can remove it.
     */
    private Runnable trackInfoTimeout;
    /**
     * Null before onServiceConnected and after onServiceDisconnected; each use checks for null
     * first.
     */
    private AudioCacheApi audioCache;
    private MediaPlayer mediaPlayer;
    private TextView statusView;
    private RecyclerView trackList;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service's binder is a ServiceBinder of AudioCacheApi; the generic cast cannot be
            // checked at run time.
            audioCache = ((ServiceBinder<AudioCacheApi>) binder).getService();
            // Chooses the cache file as soon as the cache is reachable, before any track is
            // loaded.
            audioCache.setCurrentFile(getString(R.string.audio_cache_filename));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only NOT_LOADED leads to expansion; LOADED and EXPANDED both refresh the list.
            if (Audioplayer_1584924207_7f8ec495d7_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusView = new TextView(this);
        statusView.setPadding(24, 24, 24, 24);
        trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(statusView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the list fill what the status text leaves.
        layout.addView(trackList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        // Starting the service, as well as binding it, keeps it running after this activity
        // unbinds.
        startService(new Intent("com.tunesapp.lagu.judika.lengkap.AudioCache.action.START", null, this, AudioCacheService.class));
        // BIND_AUTO_CREATE creates the service if needed; connection then fills audioCache.
        bindService(new Intent(this, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);

        final IntentFilter filter = new IntentFilter(Audioplayer_1584924207_7f8ec495d7_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1584924207_7f8ec495d7_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1584924207_7f8ec495d7_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request below, so an answer that comes quickly is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1584924207_7f8ec495d7_PlaylistManager.newLoadIntent(this, getString(R.string.playlist_filename)));
    }

    @Override
    protected void onDestroy() {
        // Unregisters and unbinds first. The handler is then cleared of the timeout and of any
        // info results still queued, and the player is released.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(connection);
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * No saved playlist: the base playlist is set and expanded from the string arrays, and saved
     * after.
     */
    private void expandPlaylist() {
        final Playlist base = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name));
        base.title = getString(R.string.playlist_title);
        // Set before the expand request, so the manager has a playlist to expand into.
        Audioplayer_1584924207_7f8ec495d7_PlaylistManager.setCurrentPlaylist(base);
        final Intent intent = new Intent(Audioplayer_1584924207_7f8ec495d7_PlaylistManager.ACTION_EXPAND, null,
                this, Audioplayer_1584924207_7f8ec495d7_PlaylistManager.class);
        // Only resource ids travel in the intent; the manager reads the arrays itself.
        intent.putExtra(Audioplayer_1584924207_7f8ec495d7_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1584924207_7f8ec495d7_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1584924207_7f8ec495d7_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1584924207_7f8ec495d7_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1584924207_7f8ec495d7_PlaylistManager.EXTRA_FILENAME, getString(R.string.playlist_filename));
        // After expanding, the playlist is saved under the same file name that onCreate loads.
        intent.putExtra(Audioplayer_1584924207_7f8ec495d7_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist() {
        // The title comes from AudioService and the tracks from the manager; each is null-checked
        // on its own.
        final Playlist shown = AudioService.getPlaylist();
        if (shown != null) {
            setTitle(shown.title);
        }
        final Playlist playlist = Audioplayer_1584924207_7f8ec495d7_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            // A new adapter is set on each broadcast, replacing the earlier list.
            trackList.setAdapter(new TrackAdapter(playlist.tracks));
        }
    }

    private void loadTrack(AudioItem item) {
        if (audioCache != null) {
            // Does nothing while the cache is unbound.
            new TrackLoader(this, audioCache).load(item, new Audioplayer_1584924207_7f8ec495d7$16(this, item));
        }
    }

    /**
     * Reads the metadata of a cached track in the background; a track not in the cache shows its
     * title and path only.
     */
    private void showTrackInfo(AudioItem item) {
        // The progress dialog stays up until the read or the timeout ends it.
        showDialog(3);
        // Removing the old timeout first keeps at most one pending when long presses follow each
        // other.
        handler.removeCallbacks(trackInfoTimeout);
        trackInfoTimeout = new Audioplayer_1584924207_7f8ec495d7$19(this);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        // Null when the cache is unbound or the track is not cached; either way no read is
        // started.
        final String path = audioCache != null ? TrackLoader.cachedPath(audioCache, item.path) : null;
        if (path == null) {
            // Run at once on this thread, instead of reading metadata.
            new Audioplayer_1584924207_7f8ec495d7$18(this, item).run();
            return;
        }
        final TrackInfoListener listener = new Audioplayer_1584924207_7f8ec495d7$17(this, item);
        new Thread(() -> {
            try {
                final TrackInfo info = readTrackInfo(path);
                // The result is handed back through the handler, so the listener runs on the main
                // thread.
                handler.post(() -> listener.onTrackInfo(info));
            } catch (RuntimeException e) {
                handler.post(() -> {
                    access$5300(this);
                    new Audioplayer_1584924207_7f8ec495d7$19(this).run();
                });
            }
        }).start();
    }

    /**
     * Returns null when artist, album and genre are all missing; any single missing one becomes an
     * empty string. For example, artist "A" with no album or genre gives TrackInfo("A", "", "").
     */
    private static TrackInfo readTrackInfo(String path) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (artist == null && album == null && genre == null) {
                return null;
            }
            return new TrackInfo(artist != null ? artist : "", album != null ? album : "", genre != null ? genre : "");
        } finally {
            // release is always called, whether extraction returned or threw.
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 is the indeterminate progress dialog shown while info is read.
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        // Id 2 is the info dialog. showDialog reuses a built dialog, so access$5500 removes it
        // before new text can appear.
        if (id == 2) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok, null);
            // Without trackInfoShown the dialog has only its OK button.
            if (trackInfoShown) {
                builder.setTitle(trackInfoTitle).setMessage(trackInfoText);
            }
            return builder.create();
        }
        return super.onCreateDialog(id);
    }

    private void showMessage(String message) {
        // A null message, such as an unset lastErrorMessage, shows nothing.
        if (message != null) {
            statusView.setText(message);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays a loaded track, the previous player released, or shows the last error for none.
     */
    static void access$3300(Audioplayer_1584924207_7f8ec495d7 activity, AudioItem item, LoadedTrack loadedTrack) {
        // No loaded track means the load failed, so the last error is shown instead.
        if (loadedTrack == null) {
            activity.showMessage(activity.lastErrorMessage);
            return;
        }
        if (activity.mediaPlayer != null) {
            // Only one player is kept; the old one is freed before a new one is made.
            activity.mediaPlayer.release();
        }
        activity.mediaPlayer = new MediaPlayer();
        try {
            activity.mediaPlayer.setDataSource(loadedTrack.path);
            // prepare returns only when the source is ready, so start can follow directly.
            activity.mediaPlayer.prepare();
            activity.mediaPlayer.start();
            activity.statusView.setText(activity.getString(R.string.now_playing, item.title));
        } catch (IOException | RuntimeException e) {
            // The failed player is released and cleared, so onDestroy and the next play skip it.
            activity.mediaPlayer.release();
            activity.mediaPlayer = null;
            activity.showMessage(activity.getString(R.string.unable_to_play_track));
        }
    }

    /**
     * Composes the info dialog's text from the track info fields.
     */
    static void access$5100(Audioplayer_1584924207_7f8ec495d7 activity) {
        // Format arguments go in this order: artist, album, genre, comment, path.
        activity.trackInfoText = activity.getString(R.string.track_info, activity.trackInfoArtist, activity.trackInfoAlbum,
                activity.trackInfoGenre, activity.trackInfoComment, activity.trackInfoPath);
    }

    /**
     * Removes the pending timeout of the info read.
     */
    static void access$5300(Audioplayer_1584924207_7f8ec495d7 activity) {
        activity.handler.removeCallbacks(activity.trackInfoTimeout);
    }

    /**
     * Removes the earlier info dialog, so that the next showDialog(2) builds it with the new text.
     */
    static void access$5500(Audioplayer_1584924207_7f8ec495d7 activity) {
        activity.removeDialog(2);
    }

    /**
     * Binds each track to a text cell: a tap loads it and a long press shows its info.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        private final List<AudioItem> tracks;

        TrackAdapter(List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final TextView view = new TextView(parent.getContext());
            view.setPadding(24, 32, 24, 32);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new TrackHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            // Title and description on two lines of one cell.
            holder.title.setText(item.title + "\n" + item.description);
            holder.title.setOnClickListener(view -> loadTrack(item));
            // Returning true consumes the long press, so the tap handler does not also fire.
            holder.title.setOnLongClickListener(view -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * Holds the cell's TextView so that binding need not look it up.
     */
    static final class TrackHolder extends RecyclerView.ViewHolder {

        final TextView title;

        TrackHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }
}
