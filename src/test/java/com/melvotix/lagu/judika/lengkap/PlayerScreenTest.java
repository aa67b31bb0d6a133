/*
 * Drives the player activity under Robolectric, using a local HTTP server that serves a short WAV
 * body and ShadowMediaPlayer to collect each created player. setUp binds the cache service and
 * sets the current playlist and the cache map for the app's cache file name to null. Each test
 * starts the activity either with no saved playlist, so it builds the sample tracks from
 * resources, or with a one-track playlist file pointing at the server. It then taps or
 * long-presses a row and checks playback, toasts or the info dialog. cacheSong writes a map
 * marking the track as downloaded, which ShadowMediaMetadataRetriever is primed for by path. The
 * last test checks ColumnGridLayoutManager's span count at a phone width and a tablet width.
 */
package com.melvotix.lagu.judika.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    private static final byte[] SONG = "a short song".getBytes();

    private AppHost host;
    private HttpServer server;
    private String url;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        host.bindCache();
        // Both are static calls, so each test resets them to null before its activity starts.
        Audioplayer_1584924207_7f8ec495d7_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerMap(host.app.getString(R.string.audio_cache_filename), null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.wav";
        // Every data source reports a duration of 1000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Shadows are collected in creation order, so players.get(0) is the first player created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Audioplayer_1584924207_7f8ec495d7 start() {
        final Audioplayer_1584924207_7f8ec495d7 activity =
                Robolectric.buildActivity(Audioplayer_1584924207_7f8ec495d7.class).setup().get();
        // The adapter is set later than activity setup, so the list is measured only once it
        // exists.
        host.waitFor(() -> list(activity).getAdapter() != null);
        final RecyclerView list = list(activity);
        // Measuring and laying out at 480×800 makes the RecyclerView create its row views; without
        // this, getChildCount would be 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        // Relies on the layout order: the content view's first child is a group whose second child
        // is the track list and whose first child is the now-playing text.
        return (RecyclerView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    }

    private static TextView track(Activity activity, int index) {
        // The index is that of laid-out row views, which matches track positions only while every
        // row is on screen.
        return (TextView) list(activity).getChildAt(index);
    }

    /** A start that finds this playlist saved, with the song of the test server. */
    private Audioplayer_1584924207_7f8ec495d7 startWithSavedSong() throws IOException {
        // The playlist is written under the app's playlist file name before the activity starts,
        // so it loads this one track instead of the samples.
        new Playlist.PlaylistFile(new Playlist("test", "test",
                Arrays.asList(new AudioItem(url, "Test Song", "From the test server", "audio/wav"))))
                .write(host.app, host.app.getString(R.string.playlist_filename));
        return start();
    }

    /** A file of the test song that the app's cache file records as downloaded. */
    private String cacheSong() throws IOException {
        // The song is written at the temp path for the URL, that path is recorded as the file path
        // and marked downloaded, and the map is written under the app's cache file name.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        final String path = map.getTempPath(url);
        // The cache directory may not exist yet.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(SONG);
        }
        map.setFilePath(url, path);
        map.setDownloaded(url, true);
        map.write(host.app, host.app.getString(R.string.audio_cache_filename));
        return path;
    }

    @Test
    public void firstStartExpandsAndSavesTheTracksAndLaterStartLoadsThem() {
        final Audioplayer_1584924207_7f8ec495d7 first = start();
        assertEquals("Sample Songs", first.getTitle().toString());
        // Four rows come from the sample resource arrays.
        assertEquals(4, list(first).getChildCount());
        assertTrue(track(first, 0).getText().toString().startsWith("Morning Song"));
        assertTrue(track(first, 3).getText().toString().startsWith("Closing Song"));
        // The test waits for SAVED so the second start finds the saved file.
        host.waitFor(() -> Audioplayer_1584924207_7f8ec495d7_PlaylistManager.readStatus(first) == PlaylistStatus.SAVED);

        // Clearing the current playlist makes the second start read the file, which must produce
        // exactly one LOADED broadcast.
        Audioplayer_1584924207_7f8ec495d7_PlaylistManager.setCurrentPlaylist(null);
        final List<?> loaded = host.record(Audioplayer_1584924207_7f8ec495d7_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        final Audioplayer_1584924207_7f8ec495d7 activity = start();
        assertEquals(1, loaded.size());
        assertEquals(4, list(activity).getChildCount());
        assertTrue(track(activity, 1).getText().toString().startsWith("Evening Hymn"));
    }

    @Test
    public void tapDownloadsAndPlaysTheTrack() throws IOException {
        final Audioplayer_1584924207_7f8ec495d7 activity = startWithSavedSong();
        track(activity, 0).performClick();
        // Waits until the first created player has reached STARTED.
        host.waitFor(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        final String path = host.service(AudioCacheService.class).getFilePath(url);
        // The player is fed the local cache path, not the server URL, and the file holds the
        // served bytes.
        assertEquals(DataSource.toDataSource(path), players.get(0).getDataSource());
        assertEquals(new String(SONG), new String(java.nio.file.Files.readAllBytes(new File(path).toPath())));
        // The now-playing text beside the list shows the track's title.
        assertTrue(((TextView) ((ViewGroup) list(activity).getParent()).getChildAt(0)).getText().toString().contains("Test Song"));
    }

    @Test
    public void tapWithNoNetworkShowsTheMessageAndPlaysNothing() throws IOException {
        // Set before the activity starts, so the tap finds no network.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final Audioplayer_1584924207_7f8ec495d7 activity = startWithSavedSong();
        track(activity, 0).performClick();
        host.drain();
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        // No MediaPlayer is created when the network is missing.
        assertTrue(players.isEmpty());
    }

    @Test
    public void longPressOnACachedTrackShowsItsInfo() throws IOException {
        final String path = cacheSong();
        // Metadata is keyed by the cached file's path; no comment is added, so that line stays
        // empty in the message.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Choir");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hymns");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Gospel");
        final Audioplayer_1584924207_7f8ec495d7 activity = startWithSavedSong();
        // Waits until the service reports the file from the written map.
        host.waitFor(() -> host.service(AudioCacheService.class).hasFile(url));
        track(activity, 0).performLongClick();
        // trackInfoShown is the activity's flag for the dialog having been shown.
        host.waitFor(() -> activity.trackInfoShown);
        final ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Test Song", dialog.getTitle().toString());
        // The message lists artist, album, genre and comment, then the track's URL rather than its
        // local path.
        assertEquals("Artist: The Choir\nAlbum: Hymns\nGenre: Gospel\nComment: \nFile: " + url, dialog.getMessage().toString());
    }

    @Test
    public void longPressOnATrackNotCachedShowsTitleAndPathOnly() throws IOException {
        final Audioplayer_1584924207_7f8ec495d7 activity = startWithSavedSong();
        track(activity, 0).performLongClick();
        host.drain();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Without a cached file, every metadata field is empty and only the URL is filled.
        assertEquals("Artist: \nAlbum: \nGenre: \nComment: \nFile: " + url, shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void failedInfoReadShowsTheToast() throws IOException {
        final String path = cacheSong();
        // Reading metadata for this data source throws, which should end in the toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        final Audioplayer_1584924207_7f8ec495d7 activity = startWithSavedSong();
        host.waitFor(() -> host.service(AudioCacheService.class).hasFile(url));
        track(activity, 0).performLongClick();
        host.waitFor(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
        // The flag stays false when the read fails.
        assertFalse(activity.trackInfoShown);
    }

    @Test
    public void gridPicksTheNearestSpanCountOnATabletAndKeepsItOnAPhone() {
        // At the default configuration, 3 × 320 = 960 px keeps the starting count of 2; at
        // sw600dp, 3 × 600 = 1800 px gives 6.
        assertEquals(2, spanCountAtWidth(3 * 320));
        RuntimeEnvironment.setQualifiers("sw600dp-w600dp-h900dp-mdpi");
        assertEquals(6, spanCountAtWidth(3 * 600));
    }

    private static int spanCountAtWidth(int width) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView list = new RecyclerView(activity);
        // Starts at 2 spans inside a frame of the given width.
        final ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(layout);
        final FrameLayout frame = new FrameLayout(activity);
        frame.addView(list, new FrameLayout.LayoutParams(width, 100));
        activity.setContentView(frame);
        // Idling the main looper runs the layout passes in which the manager can change its span
        // count.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return layout.getSpanCount();
    }
}
