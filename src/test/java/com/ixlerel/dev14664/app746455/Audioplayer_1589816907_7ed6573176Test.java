/*
 * Checks the second audio screen only where its code differs: the intents it sends its own
 * playlist manager, its track-info callbacks, its cache sync and the colours of its controls.
 * Instead of letting the manager service run, each test takes the next intent the screen started
 * for the manager and calls onHandleIntent on one manager instance on the test thread. This makes
 * the LOAD, EXPAND and SAVE order visible step by step. launch keeps every controller so tearDown
 * can destroy them all. The manager's static loaded playlist is cleared after each test, and some
 * tests start their own loopback server.
 */
package com.ixlerel.dev14664.app746455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Screen Audioplayer_1589816907_7ed6573176 where its code differs from the first audio screen's:
 * the calls into its own playlist manager (load, expand from the screen's template, save), its
 * track-info helpers (download, track-info and error callbacks), its cache sync, and the colours of its controls.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1589816907_7ed6573176Test {

    private static final String PACKAGE = "com.ixlerel.dev14664.app746455";
    private static final String SCREEN = "Audioplayer_1589816907_7ed6573176";
    /**
     * Name of the saved playlist in the app's files directory. One test writes it before launch so
     * that LOAD finds a list.
     */
    private static final String SAVED = SCREEN + "_playlist.json";
    /**
     * Prefix of the manager's action strings; LOAD, EXPAND and SAVE are appended to it.
     */
    private static final String ACTION = PACKAGE + "." + SCREEN + ".PlaylistManager.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One manager per test instance, created but never started. The tests feed it intents by hand,
     * so its work runs on the test thread.
     */
    private final Audioplayer_1589816907_7ed6573176_PlaylistManager manager =
            Robolectric.buildService(Audioplayer_1589816907_7ed6573176_PlaylistManager.class).create().get();
    /**
     * Every controller launch made, so tearDown can destroy the screens in turn.
     */
    private final List<ActivityController<Audioplayer_1589816907_7ed6573176>> screens = new ArrayList<>();
    private AudioDevice device;
    private HttpServer server;

    /** The device's part: media, and the playback and cache services the screen binds. */
    @Before
    public void setUp() {
        device = new AudioDevice(3000);
    }

    @After
    public void tearDown() {
        // Stopped screens leave the process-wide LocalBroadcastManager.
        for (ActivityController<Audioplayer_1589816907_7ed6573176> screen : screens) {
            screen.pause().stop().destroy();
        }
        // The loaded playlist is static, so it would carry into the next test without this reset.
        Audioplayer_1589816907_7ed6573176_PlaylistManager.setLoadedPlaylist(null);
        // Only tests that need a server create one; the others leave the field null.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void firstStartExpandsTheScreensTemplateAndTheNextStartLoadsTheSavedList() {
        Audioplayer_1589816907_7ed6573176 screen = launch();
        // runManager handles the first intent, which must be LOAD.
        assertEquals(ACTION + "LOAD", runManager().getAction());

        // No saved list: the screen hands its template to the manager and asks it to expand.
        Intent expand = nextManagerIntent();
        assertEquals(ACTION + "EXPAND", expand.getAction());
        // Before asking for EXPAND, the screen already put its template, with id PACKAGE.SCREEN,
        // into the manager's loaded playlist.
        assertEquals(PACKAGE + "." + SCREEN, Audioplayer_1589816907_7ed6573176_PlaylistManager.getLoadedPlaylist().id);
        manager.onHandleIntent(expand);
        // Idles so the manager's result reaches the screen and fills the adapter.
        idle();

        // The remote playlist has no server here, so the six other tracks make the list.
        PlaylistAdapter rows = adapter(screen);
        assertEquals(6, rows.getItemCount());
        assertEquals("Tone A", rows.getItem(0).title);
        assertEquals("Remote Chime", rows.getItem(5).title);
        // After the expand, the loaded playlist's folder is playlist_2 under the screen's asset
        // folder.
        assertEquals(SCREEN + "/playlist_2", Audioplayer_1589816907_7ed6573176_PlaylistManager.getLoadedPlaylist().folder);
        assertTrue(new File(app.getFilesDir(), SAVED).exists());

        // The refresh item expands again.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals(ACTION + "EXPAND", nextManagerIntent().getAction());

        // The next start takes the saved list and expands nothing.
        screen = launch();
        assertEquals(ACTION + "LOAD", runManager().getAction());
        assertEquals(6, adapter(screen).getItemCount());
        // After loading the saved list, the next manager intent is SAVE rather than EXPAND.
        assertEquals(ACTION + "SAVE", nextManagerIntent().getAction());
    }

    @Test
    public void trackInfoComesThroughTheScreensOwnHelpers() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,40,100,9,128,Evening Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // A stream url on the loopback host; the status page for it is served at /7.html on the
        // same host and port.
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        String remote = "http://127.0.0.1:" + server.getAddress().getPort() + "/chime.mp3";
        // Tags for the remote track are keyed by its url, so the info dialog for row 2 finds the
        // artist.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Chimers");
        // The saved list is built before launch. addTracks takes four parallel arrays of uris,
        // titles, descriptions and types, one entry per row.
        Playlist.PlaylistBuilder saved = new Playlist.PlaylistBuilder(PACKAGE + "." + SCREEN, "Saved");
        saved.assetPath = SCREEN + "/playlist_2";
        new Playlist.PlaylistFile(saved.addTracks(new String[]{stream, "gone.wav", remote},
                new String[]{"Loopback Radio", "Gone Tone", "Remote Chime"},
                new String[]{"On the air", "No such asset", "Far away"},
                new String[]{"LIVE_STREAM", "FILE", "FILE"}).build()).write(app, SAVED);
        Audioplayer_1589816907_7ed6573176 screen = launch();
        // Handles the LOAD, which finds the file written above.
        runManager();
        String endl = System.getProperty("line.separator");

        // DownloadCallback: the stream's status page.
        View info = trackInfo(screen, 0);
        assertEquals("Loopback Radio" + endl + endl + "Evening Song", text(info, R.id.title_text));
        // The bitrate line is the screen's own format string filled with 128.
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));

        // TrackInfoErrorRunnable: an asset that cannot be opened still shows its title and description.
        info = trackInfo(screen, 1);
        assertEquals("Gone Tone", text(info, R.id.title_text));
        assertEquals("No such asset", text(info, R.id.description_text));
        // Status-page details are hidden for a track that is not a stream.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // TrackInfoCallback: a remote track's tags.
        info = trackInfo(screen, 2);
        assertEquals("The Chimers", text(info, R.id.artist_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aTurnWhileAnAssetsInfoLoadsBeforeTheListIsBackShowsItsTitle() {
        Audioplayer_1589816907_7ed6573176 screen = launch();
        runManager();
        manager.onHandleIntent(nextManagerIntent());
        idle();
        // Group 6 is the track-info entry. The turn below comes while the asset's info is still
        // loading.
        select(screen, 0, 6);
        // The turned screen asks its manager for the list again; the manager has not answered.
        screens.get(0).recreate();
        // A device brings the progress dialog back with the turned screen; Robolectric does not.
        screens.get(0).get().showDialog(3);
        // Idles so the pending info result reaches the recreated screen.
        idle();
        assertEquals("Tone A", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getRootView(), R.id.title_text));
    }

    @Test
    public void aDownloadedTrackStaysCachedWhenTheScreenComesBack() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Every path gets 20000 zero bytes as audio/mpeg, with the declared length equal to
            // the body.
            exchange.sendResponseHeaders(200, 20000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[20000]);
            }
        });
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audioplayer_1589816907_7ed6573176 screen = launch();
        device.run();
        // Row 5 is the remote track, pointed at the loopback server before it is downloaded.
        AudioItem remote = adapter(screen).getItem(5);
        remote.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote_chime.mp3";

        // Download and play (group 11): cached, then played.
        select(screen, 5, 11);
        // Both services come from the device, which the screen bound when it resumed.
        AudioService audio = device.service(AudioService.class);
        AudioCacheService cache = device.service(AudioCacheService.class);
        assertTrue(device.runUntil(audio::isPlaying, 10000));
        assertTrue(new File(cache.getFilePath(remote.uri)).exists());

        // Back on the screen, its cache sync finds the file by the track's uri and keeps it cached.
        screens.get(0).pause().stop().restart().resume();
        device.run();
        // SERIAL_EXECUTOR runs tasks one at a time in order, so the latch counts down only after
        // the sync queued before it has finished.
        CountDownLatch synced = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(synced::countDown);
        assertTrue(synced.await(10, TimeUnit.SECONDS));
        assertTrue(cache.isCached(remote.uri));
    }

    @Test
    public void controlsTakeTheToolbarThemesContrastAndMutedColours() {
        Audioplayer_1589816907_7ed6573176 screen = launch();
        ImageView play = screen.findViewById(R.id.play);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        TextView title = screen.findViewById(R.id.track_title);

        // White at 87% on the toolbar's blue (#1565C0); indicators that are off halfway to the blue.
        assertEquals(new PorterDuffColorFilter(0xDFFFFFFF, PorterDuff.Mode.SRC_IN), play.getColorFilter());
        assertEquals(0xDFFFFFFF, title.getCurrentTextColor());
        assertEquals(new PorterDuffColorFilter(0xDF8AB2DF, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());

        shuffle.performClick();
        // Turning shuffle on gives the indicator the full contrast colour, the same as the play
        // button.
        assertEquals(new PorterDuffColorFilter(0xDFFFFFFF, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
    }

    /** Scrolls the list to the row and taps it; the device plays it. */
    private void tap(Audioplayer_1589816907_7ed6573176 screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Scrolls and idles first, so the row has a laid-out holder before it is clicked.
        list.scrollToPosition(row);
        idle();
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        device.run();
    }

    @Test
    public void afterStopNextOnlyMovesTheMark() {
        Audioplayer_1589816907_7ed6573176 screen = launch();
        device.run();
        tap(screen, 0);
        // Stops playback from the menu, so the next tap moves only the mark.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        device.run();
        screen.findViewById(R.id.next).performClick();
        device.run();
        assertTrue(device.service(AudioService.class).isStopped());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Rows 0 and 1: only row 1, where next moved the mark, shows it.
        for (int row = 0; row < 2; row++) {
            View mark = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_now_playing);
            assertEquals(row == 1 ? View.VISIBLE : View.INVISIBLE, mark.getVisibility());
        }
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingRowOrSaysThereIsNone() {
        Audioplayer_1589816907_7ed6573176 screen = launch();
        device.run();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Taps the last of the six rows, so the screen has a current track far down the list.
        tap(screen, 5);
        RecyclerView list = screen.findViewById(R.id.recycler);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        list.scrollToPosition(0);
        idle();
        assertTrue(rows.findLastCompletelyVisibleItemPosition() < 5);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        idle();
        // Scrolling to the current track brings row 5, the last row, fully into view.
        assertEquals(5, rows.findLastCompletelyVisibleItemPosition());
    }

    private Audioplayer_1589816907_7ed6573176 launch() {
        // setup takes the screen through create, start and resume; the idle lets the first posted
        // work run before the test looks at it.
        screens.add(Robolectric.buildActivity(Audioplayer_1589816907_7ed6573176.class).setup());
        idle();
        return screens.get(screens.size() - 1).get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next intent the screen sent its playlist manager. */
    private Intent nextManagerIntent() {
        // Drains started services in order and skips those for other classes, such as the playback
        // and cache services. Each call therefore consumes and returns the next manager intent.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getComponent().getClassName().equals(Audioplayer_1589816907_7ed6573176_PlaylistManager.class.getName())) {
                return i;
            }
        }
        throw new AssertionError("the manager got no intent");
    }

    /** Runs the manager on the next intent the screen sent it. */
    private Intent runManager() {
        Intent intent = nextManagerIntent();
        // Runs the manager synchronously on the test thread, then idles so its result reaches the
        // screen.
        manager.onHandleIntent(intent);
        idle();
        return intent;
    }

    private static PlaylistAdapter adapter(Audioplayer_1589816907_7ed6573176 screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /** Picks "Track info" in the row's menu and waits for the info dialog; returns its view. */
    private static View trackInfo(Audioplayer_1589816907_7ed6573176 screen, int row) throws Exception {
        Dialog open = ShadowDialog.getLatestDialog();
        // A showing info dialog is closed first, then dialog 2 is removed, so the next show builds
        // and fills it again for the new row.
        if (open instanceof AlertDialog && open.isShowing()) {
            ((AlertDialog) open).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // A device prepares the info dialog on every show; Robolectric only when it makes one.
            screen.removeDialog(2);
        }
        select(screen, row, 6);
        // Polls for up to 10 seconds, idling the main looper each pass and sleeping 5 ms between
        // passes, so results posted from other threads can arrive.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return dialog.findViewById(R.id.scrollview).getRootView();
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no track info for row " + row);
    }

    /** Picks the entry of the given group in the row's long-press menu. */
    private static void select(Audioplayer_1589816907_7ed6573176 screen, int row, int group) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        idle();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        // Every entry in the group is selected, not only the first one found.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
            }
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
