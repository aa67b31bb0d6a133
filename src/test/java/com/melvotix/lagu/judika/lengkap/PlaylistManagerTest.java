/*
 * Runs one set of tests against two playlist manager services. Each service is described by a
 * Manager record that holds its class, its action and broadcast prefix and its extra prefix. The
 * record also holds a way to build a load intent, accessors for the static current playlist, and
 * the four status readers. ParameterizedRobolectricTestRunner makes one instance per row of
 * managers(), named by class simple name. Tests start the service with intents, then wait until
 * the recorder has caught the expected number of broadcasts. File names carry the class name, so
 * the two managers use different files. Cases cover fresh, stale, missing and malformed loads,
 * expansion from resource arrays, saving, cancelling and status readers backed by
 * SharedPreferences.
 */
package com.melvotix.lagu.judika.lengkap;

import static com.melvotix.lagu.judika.lengkap.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * readers returns, in order, the stored status, isExpanding, isLoadingOrExpanding and
     * isSavingOrExpanding.
     */
    record Manager(Class<? extends Service> cls, String prefix, String extra, BiFunction<Context, String, Intent> loadIntent,
            Supplier<Playlist> current, Consumer<Playlist> setCurrent, Function<ContextWrapper, List<Object>> readers) {
        @Override
        public String toString() {
            // Gives the "{0}" test name, for example the manager's simple class name.
            return cls.getSimpleName();
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The rows differ only in class, prefixes and load-intent factory (newLoadIntent versus
        // createLoadIntent); both factories fit the same BiFunction shape.
        return List.of(new Object[]{new Manager(Audioplayer_1584924207_7f8ec495d7_PlaylistManager.class,
                "com.melvotix.lagu.judika.lengkap.Audioplayer_1584924207_7f8ec495d7.PlaylistManager.",
                "com.melvotix.lagu.judika.lengkap.PlaylistManager.extra.",
                Audioplayer_1584924207_7f8ec495d7_PlaylistManager::newLoadIntent,
                Audioplayer_1584924207_7f8ec495d7_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1584924207_7f8ec495d7_PlaylistManager::setCurrentPlaylist,
                c -> List.of(Audioplayer_1584924207_7f8ec495d7_PlaylistManager.readStatus(c),
                        Audioplayer_1584924207_7f8ec495d7_PlaylistManager.isExpanding(c),
                        Audioplayer_1584924207_7f8ec495d7_PlaylistManager.isLoadingOrExpanding(c),
                        Audioplayer_1584924207_7f8ec495d7_PlaylistManager.isSavingOrExpanding(c)))},
                new Object[]{new Manager(Audioplayer_1584924203_571880e690_PlaylistManager.class,
                "com.sampledev.lagu.judika.lengkap.Audioplayer_1584924203_571880e690.PlaylistManager.",
                "com.sampledev.lagu.judika.lengkap.PlaylistManager.extra.",
                Audioplayer_1584924203_571880e690_PlaylistManager::createLoadIntent,
                Audioplayer_1584924203_571880e690_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1584924203_571880e690_PlaylistManager::setCurrentPlaylist,
                c -> List.of(Audioplayer_1584924203_571880e690_PlaylistManager.readStatus(c),
                        Audioplayer_1584924203_571880e690_PlaylistManager.isExpanding(c),
                        Audioplayer_1584924203_571880e690_PlaylistManager.isLoadingOrExpanding(c),
                        Audioplayer_1584924203_571880e690_PlaylistManager.isSavingOrExpanding(c)))});
    }

    /**
     * A shared two-track playlist; cancelEndsQueuedLoadAndExpansion checks identity against it
     * with assertSame.
     */
    private static final Playlist TWO = new Playlist("pl1", "Songs", List.of(
            new AudioItem("http://h/a.wav", "A", "a", "audio/wav"), new AudioItem("http://h/b.mp3", "B", "b", "audio/mpeg")));

    private final Manager m;
    private AppHost host;
    private Application app;
    private List<Intent> got;

    public PlaylistManagerTest(Manager m) {
        this.m = m;
    }

    @Before
    public void setUp() {
        host = new AppHost();
        app = host.app;
        set(null);
        got = host.record(b("PLAYLIST_LOADED"), b("PLAYLIST_NOT_LOADED"), b("PLAYLIST_EXPANDED"),
                b("PLAYLIST_SAVED"), b("ERROR"));
    }

    @Test
    public void loadsFreshFile() {
        String file = file("fresh");
        save(file, TWO);
        set(null);
        Intent answer = send(1, m.loadIntent().apply(app, file)).get(0);
        assertEquals(b("PLAYLIST_LOADED"), answer.getAction());
        assertEquals("pl1", answer.getStringExtra(e("PLAYLIST_ID")));
        assertEquals(tracks(TWO), tracks(current()));
        // The loaded playlist must be the very object AudioService holds.
        assertSame(current(), AudioService.getPlaylist());
    }

    @Test
    public void staleMissingOrMalformedFileIsNotLoaded() throws Exception {
        String old = file("old"), future = file("future"), bad = file("bad");
        save(old, TWO);
        save(future, TWO);
        // The created field is moved one minute into the past for one file and one minute into the
        // future for the other.
        setCreated(old, System.currentTimeMillis() - 60000);
        setCreated(future, System.currentTimeMillis() + 60000);
        write(bad, "{not json");
        set(null);
        // Five answers in send order. The old file is 60000 ms old against a 1000 ms limit, so it
        // is stale. The future one is stale despite a one-day limit. A missing file gives
        // NOT_FOUND and bad JSON gives ERROR_LOADING. With no filename, the answer is an ERROR
        // broadcast.
        List<Intent> answers = send(5, load(old, 1000), load(future, 86400000L), load(file("missing"), 0),
                load(bad, 0), load(null, 0));
        assertAnswer(answers.get(0), "PLAYLIST_NOT_LOADED", STALE);
        assertAnswer(answers.get(1), "PLAYLIST_NOT_LOADED", STALE);
        assertAnswer(answers.get(2), "PLAYLIST_NOT_LOADED", NOT_FOUND);
        assertAnswer(answers.get(3), "PLAYLIST_NOT_LOADED", ERROR_LOADING);
        assertAnswer(answers.get(4), "ERROR", ERROR_LOADING);
        assertNull(current());
    }

    @Test
    public void expandsFromArraysAndSaves() {
        String file = file("expanded");
        set(new Playlist("base", "Sample"));
        // SAVE_AFTER_EXPANDING makes the manager answer twice: EXPANDED, then SAVED.
        List<Intent> answers = send(2, expand(file));
        assertEquals(b("PLAYLIST_EXPANDED"), answers.get(0).getAction());
        assertEquals("base", answers.get(0).getStringExtra(e("PLAYLIST_ID")));
        assertEquals(b("PLAYLIST_SAVED"), answers.get(1).getAction());
        List<String> expected = new ArrayList<>();
        // Each expected track joins item i of the four resource arrays with "|", in the same form
        // tracks() builds.
        for (int i = 0; i < 4; i++) {
            expected.add(text(R.array.playlist_files, i) + "|" + text(R.array.playlist_titles, i) + "|"
                    + text(R.array.playlist_descriptions, i) + "|" + text(R.array.playlist_track_types, i));
        }
        assertEquals(expected, tracks(current()));
        assertEquals("base", current().id);
        assertSame(current(), AudioService.getPlaylist());
        assertTrue(path(file).exists());
        // Once saved, the status is SAVED and none of the three busy checks holds.
        assertEquals(List.of(SAVED, false, false, false), m.readers().apply(app));
    }

    @Test
    public void expandWithoutPlaylistAnswersError() {
        // With no current playlist, expansion answers ERROR with ERROR_EXPANDING and stores that
        // status.
        assertAnswer(send(1, expand(file("none"))).get(0), "ERROR", ERROR_EXPANDING);
        assertNull(current());
        assertEquals(List.of(ERROR_EXPANDING, false, false, false), m.readers().apply(app));
    }

    @Test
    public void savesCurrentPlaylistOrAnswersErrorSaving() {
        String file = file("saved");
        // The SAVED answer echoes the file name in FILENAME.
        assertEquals(file, save(file, TWO).getStringExtra(e("FILENAME")));
        assertTrue(path(file).exists());
        set(null);
        // With no playlist, SAVE answers ERROR_SAVING and writes no file; a playlist with no
        // filename fails the same way.
        assertAnswer(send(1, intent("SAVE", file("none"))).get(0), "ERROR", ERROR_SAVING);
        set(TWO);
        assertAnswer(send(1, intent("SAVE", null)).get(0), "ERROR", ERROR_SAVING);
        assertFalse(path(file("none")).exists());
    }

    @Test
    public void cancelEndsQueuedLoadAndExpansion() {
        String file = file("cancelled");
        save(file, TWO);
        // CANCEL is sent first, then a load and an expansion. The two answers are
        // CANCELLED_LOADING carrying the file, and CANCELLED_EXPANDING carrying id pl1. The
        // current playlist stays the TWO set by save.
        List<Intent> answers = send(2, intent("CANCEL", null), m.loadIntent().apply(app, file), expand(null));
        assertAnswer(answers.get(0), "ERROR", CANCELLED_LOADING);
        assertEquals(file, answers.get(0).getStringExtra(e("FILENAME")));
        assertAnswer(answers.get(1), "ERROR", CANCELLED_EXPANDING);
        assertEquals("pl1", answers.get(1).getStringExtra(e("PLAYLIST_ID")));
        assertSame(TWO, current());
    }

    @Test
    public void statusReadersAnswerFromStoredStatus() {
        // The preferences name is the prefix without its trailing dot, and the status is stored
        // under "STATUS".
        SharedPreferences prefs = app.getSharedPreferences(m.prefix().substring(0, m.prefix().length() - 1), 0);
        // An empty preferences file reads as UNKNOWN with every check false.
        assertEquals(List.of(UNKNOWN, false, false, false), m.readers().apply(app));
        // Each row holds a stored status and the three check results expected for it; EXPANDING is
        // the only one for which all three hold.
        for (Object[] row : new Object[][]{{EXPANDING, true, true, true}, {LOADING, false, true, false},
                {SAVING, false, false, true}, {FRESH, false, false, false}}) {
            // commit writes synchronously, so the readers see the new value at once.
            prefs.edit().putString("STATUS", row[0].toString()).commit();
            assertEquals(List.of(row), m.readers().apply(app));
        }
    }

    private String b(String name) {
        return m.prefix() + "broadcast." + name;
    }

    private void set(Playlist playlist) {
        m.setCurrent().accept(playlist);
    }

    private Playlist current() {
        return m.current().get();
    }

    private File path(String file) {
        return new File(app.getFilesDir(), file);
    }

    private String e(String name) {
        return m.extra() + name;
    }

    private String file(String name) {
        return name + "-" + m.cls().getSimpleName() + ".json";
    }

    private Intent intent(String action, String file) {
        Intent intent = new Intent(m.prefix() + "action." + action, null, app, m.cls());
        // A null file leaves out the FILENAME extra, which the null-filename cases rely on.
        return file == null ? intent : intent.putExtra(e("FILENAME"), file);
    }

    private Intent load(String file, long maxAge) {
        return intent("LOAD", file).putExtra(e("MAX_AGE_MILLISECS"), maxAge);
    }

    private Intent expand(String file) {
        // The resource ids of the four parallel arrays and the save flag are passed as extras.
        return intent("EXPAND", file).putExtra(e("SAVE_AFTER_EXPANDING"), true)
                .putExtra(e("FILES_RES_ID"), R.array.playlist_files)
                .putExtra(e("TITLES_RES_ID"), R.array.playlist_titles)
                .putExtra(e("DESCRIPTIONS_RES_ID"), R.array.playlist_descriptions)
                .putExtra(e("TRACK_TYPES_RES_ID"), R.array.playlist_track_types);
    }

    /**
     * Clearing first means only answers to this batch count; a copy is returned because the
     * recorder list keeps growing.
     */
    private List<Intent> send(int answers, Intent... intents) {
        got.clear();
        for (Intent intent : intents) {
            app.startService(intent);
        }
        // Waits for at least the given count; more answers may arrive in the copy.
        host.waitFor(() -> got.size() >= answers);
        return new ArrayList<>(got);
    }

    private Intent save(String file, Playlist playlist) {
        set(playlist);
        Intent answer = send(1, intent("SAVE", file)).get(0);
        assertEquals(b("PLAYLIST_SAVED"), answer.getAction());
        return answer;
    }

    private void assertAnswer(Intent answer, String broadcast, PlaylistStatus status) {
        assertEquals(b(broadcast), answer.getAction());
        assertEquals(status.name(), answer.getStringExtra(e("STATUS")));
    }

    private String text(int array, int i) {
        return app.getResources().getStringArray(array)[i];
    }

    private static List<String> tracks(Playlist playlist) {
        // Flattens each track to path|title|description|type so that lists compare with equals.
        return playlist.tracks.stream().map(t -> t.path + "|" + t.title + "|" + t.description + "|" + t.type).toList();
    }

    private void setCreated(String file, long created) throws Exception {
        // Rewrites the saved JSON with a new "created" time, leaving the rest as saved.
        write(file, new JSONObject(Files.readString(path(file).toPath())).put("created", created).toString());
    }

    private void write(String file, String text) throws Exception {
        Files.writeString(path(file).toPath(), text);
    }
}
