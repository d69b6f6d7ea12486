/*
 * Parameterised over six playlist manager IntentServices, each test drives one manager by calling
 * onStartCommand directly. Its intents have actions and extras built from that manager's own
 * prefix. The test then waits on LocalBroadcastManager for the broadcast the manager posts and
 * checks the STATUS string it stores in SharedPreferences. Each manager keeps its current playlist
 * in a static field reached through reflection, so setUp registers the receiver and creates the
 * service, and tearDown unregisters the receiver and clears that static. Broadcasts queue up in
 * received, and await takes them off in the order they arrived.
 */
package com.ixlerel.dev14664.app746455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The six playlist managers, each run through its own intents on its IntentService worker, with the
 * results read from its local broadcasts and its stored STATUS.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    private static final String PACKAGE = "com.ixlerel.dev14664.app746455";
    /**
     * Extra keys share this one prefix for every manager, whereas actions and broadcasts use the
     * per-manager prefix.
     */
    private static final String EXTRA = PACKAGE + ".PlaylistManager.extra.";
    /**
     * Every manager is fed this screen's resource arrays and asset folder, whichever manager is
     * under test.
     */
    private static final String SCREEN = "Audioplayer_1589816907_7ed6573176";
    private static final String FILENAME = "test_playlist.json";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        for (Class<?> c : Arrays.asList(
                Audioplayer_1589816505_f5b80f0e04_PlaylistManager.class,
                Audioplayer_1589816735_7144fc86a5_PlaylistManager.class,
                Audioplayer_1589816907_7ed6573176_PlaylistManager.class,
                Audioplayer_1589817533_5176bb5d76_PlaylistManager.class,
                Audioplayer_1589817716_69b58687cf_PlaylistManager.class,
                Audioplayer_1589817890_8ef3efae27_PlaylistManager.class)) {
            // The simple name serves both as the test's display name and as the source of the
            // prefix built in the constructor.
            managers.add(new Object[]{c.getSimpleName(), c});
        }
        return managers;
    }

    private final Class<? extends IntentService> managerClass;
    /** "com.ixlerel.dev14664.app746455.Audioplayer_<id>.PlaylistManager." */
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private IntentService manager;
    private int startId;

    @SuppressWarnings("unchecked")
    public PlaylistManagersTest(String name, Class<?> managerClass) {
        this.managerClass = (Class<? extends IntentService>) managerClass;
        // For example, Audioplayer_1589816505_f5b80f0e04_PlaylistManager becomes PACKAGE +
        // ".Audioplayer_1589816505_f5b80f0e04.PlaylistManager.".
        prefix = PACKAGE + "." + name.replace("_PlaylistManager", "") + ".PlaylistManager.";
    }

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // Every category an intent carries must appear in the filter, so this lets broadcasts that
        // carry CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only create() runs here; each start() then calls onStartCommand, and the IntentService
        // hands the intent to its worker thread, so the results arrive asynchronously.
        manager = Robolectric.buildService(managerClass).create().get();
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The current playlist is static, so without this it would carry over into the next test
        // or the next parameter.
        setCurrentPlaylist(null);
    }

    /** The manager's own static setter of the current playlist (its name differs among them). */
    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        // This takes the first static set* method whose only parameter is a Playlist, so each
        // manager must declare exactly one such method for the choice to be deterministic.
        for (Method m : managerClass.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getName().startsWith("set")
                    && Arrays.equals(m.getParameterTypes(), new Class<?>[]{Playlist.class})) {
                m.setAccessible(true);
                m.invoke(null, playlist);
                return;
            }
        }
        throw new AssertionError("no setter of the current playlist");
    }

    private Playlist getCurrentPlaylist() throws Exception {
        for (Method m : managerClass.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getName().startsWith("get")
                    && m.getParameterTypes().length == 0 && m.getReturnType() == Playlist.class) {
                m.setAccessible(true);
                return (Playlist) m.invoke(null);
            }
        }
        throw new AssertionError("no getter of the current playlist");
    }

    private Intent intent(String action) {
        return new Intent(prefix + "action." + action, null, app, managerClass)
                .putExtra(EXTRA + "FILENAME", FILENAME);
    }

    private void start(Intent intent) {
        // IntentService ends each handled intent with stopSelf(startId), which stops the service
        // only for the latest id, so increasing ids keep it alive while later intents are still
        // queued.
        manager.onStartCommand(intent, 0, ++startId);
    }

    /** Waits (running the main looper) for the next broadcast and checks its action and status. */
    private Intent await(String broadcast, PlaylistStatus status) throws InterruptedException {
        // The wait is bounded at 10 seconds, so a missing broadcast fails the assertion below
        // rather than hanging the test.
        long end = System.currentTimeMillis() + 10000;
        while (received.isEmpty() && System.currentTimeMillis() < end) {
            // LocalBroadcastManager delivers broadcasts sent from the worker through the main
            // looper, and Robolectric runs that looper only when the test idles it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("no broadcast " + broadcast, !received.isEmpty());
        Intent intent = received.remove(0);
        assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
        // Passing a null status skips the check, for steps whose stored STATUS the test does not
        // pin down.
        if (status != null) {
            assertEquals(status.name(), status());
        }
        return intent;
    }

    private String status() {
        // The preferences file is named by the prefix without its trailing dot, for example
        // "....Audioplayer_<id>.PlaylistManager".
        return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1),
                Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /**
     * The template carries an asset folder, an AUTOMATIC source, modes and an id but no tracks, so
     * EXPAND must keep these fields and fill in the tracks.
     */
    private Playlist template() {
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(app);
        pb.assetPath = SCREEN + "/playlist_2";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        pb.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        pb.id = PACKAGE + "." + SCREEN;
        return pb.build();
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception {
        // EXPAND starts from the current playlist, so the template has to be in place before the
        // intent is sent.
        setCurrentPlaylist(template());
        start(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1589816907_7ed6573176_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1589816907_7ed6573176_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1589816907_7ed6573176_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1589816907_7ed6573176_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(PACKAGE + "." + SCREEN,
                await("PLAYLIST_EXPANDED", null).getStringExtra(EXTRA + "PLAYLIST_ID"));
        await("PLAYLIST_SAVED", PlaylistStatus.SAVED);
        // The expanded playlist is read straight from the manager's static, which the EXPAND
        // replaced.
        Playlist expanded = getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(R.array.Audioplayer_1589816907_7ed6573176_track_files);
        // A remote playlist among the entries adds no track: there is no server for it here.
        assertEquals(files.length - Collections.frequency(Arrays.asList(app.getResources().getStringArray(
                R.array.Audioplayer_1589816907_7ed6573176_track_types)), "PLAYLIST"), expanded.size());
        assertEquals(files[0], expanded.getItem(0).uri);
        // The template's folder and modes are carried into the expanded playlist.
        assertEquals(SCREEN + "/playlist_2", expanded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);

        // Clearing the static forces LOAD to read the saved file rather than hand back the object
        // it already holds.
        setCurrentPlaylist(null);
        start(intent("LOAD"));
        assertEquals(PACKAGE + "." + SCREEN,
                await("PLAYLIST_LOADED", PlaylistStatus.FRESH).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = getCurrentPlaylist();
        // Beyond matches and contentEquals, the folder and one track's type are compared directly,
        // so that both survive the save and load round trip.
        assertTrue(loaded.matches(expanded) && loaded.contentEquals(expanded));
        assertEquals(expanded.folder, loaded.folder);
        assertEquals(expanded.getItem(1).trackType, loaded.getItem(1).trackType);

        // Older than the maximum age: stale.
        Thread.sleep(5);
        // The 5 ms sleep guarantees that the saved file is older than a MAX_AGE_MILLISECS of 1, so
        // the load refuses it and reports STALE both in its broadcast's STATUS extra and in
        // preferences.
        start(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(PlaylistStatus.STALE.name(),
                await("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void reportsWhatFails() throws Exception {
        // No file has been saved yet, so this is reported as NOT_FOUND through PLAYLIST_NOT_LOADED
        // rather than through ERROR.
        start(intent("LOAD"));
        await("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        // Unparsable JSON still ends in PLAYLIST_NOT_LOADED, but with the stored status
        // ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput(FILENAME, Context.MODE_PRIVATE)) {
            out.write("{not a playlist".getBytes("UTF-8"));
        }
        start(intent("LOAD"));
        await("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);

        // An empty file name is reported differently, through the ERROR broadcast.
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
        await("ERROR", PlaylistStatus.ERROR_LOADING);

        // With no resource-array extras and no current playlist set, the expand fails, and so does
        // the save that follows.
        start(intent("EXPAND"));
        await("ERROR", PlaylistStatus.ERROR_EXPANDING);

        start(intent("SAVE"));
        await("ERROR", PlaylistStatus.ERROR_SAVING);
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        // The playlist file is a pipe: the load blocks in it until the test writes.
        File fifo = new File(app.getFilesDir(), FILENAME);
        // mkfifo needs a Unix host; the exit code is asserted so that a failure shows up here
        // rather than as a hung load.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        start(intent("LOAD"));
        // Opening the pipe for writing returns once the load has opened it for reading.
        try (FileOutputStream writer = new FileOutputStream(fifo)) {
            // The CANCEL reaches onStartCommand while the worker is still blocked in the pipe, so
            // the test relies on it taking effect outside the worker's queue.
            start(new Intent(prefix + "action.CANCEL", null, app, managerClass));
            // This is a minimal valid playlist, so only the cancel can make the load fail once the
            // read returns.
            writer.write("{\"timestamp\":1,\"items\":[],\"order\":[]}".getBytes("UTF-8"));
        }
        await("ERROR", PlaylistStatus.CANCELLED_LOADING);
    }

    @Test
    public void anExpandAfterACancelReportsOnlyTheCancel() throws Exception {
        setCurrentPlaylist(template());
        // The cancel comes first, with nothing running yet; the test expects the next EXPAND to
        // report it once, and the SAVE after that then saves the template.
        start(new Intent(prefix + "action.CANCEL", null, app, managerClass));
        start(intent("EXPAND"));
        start(intent("SAVE"));
        // The stored status is left unchecked at this step.
        await("ERROR", null);
        // The save's broadcast comes next: no second error for the expand.
        await("PLAYLIST_SAVED", PlaylistStatus.SAVED);
    }
}
