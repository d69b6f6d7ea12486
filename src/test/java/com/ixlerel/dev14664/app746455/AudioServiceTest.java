/*
 * Drives AudioService directly, without AudioDevice. setUp registers each media source's length or
 * failure with ShadowMediaPlayer and listens for five of the service's local broadcasts. Each test
 * builds a playlist, sends start commands the way a screen does and idles the main looper so
 * playback callbacks and broadcasts run. takeBroadcasts turns what was heard into short name:extra
 * strings that are compared in order. The last two tests also run the playlist manager
 * IntentService with the intent the service started, so a PLAY for a playlist the service lacks
 * goes through loading or expanding first.
 */
package com.ixlerel.dev14664.app746455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService driven by its intents as the screens send them, watched through its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PACKAGE = "com.ixlerel.dev14664.app746455";
    private static final String SCREEN = "Audioplayer_1589816505_f5b80f0e04";
    private static final String ASSET = "tone_a.wav";
    private static final String FOLDER = "Audioplayer_1589816907_7ed6573176/playlist_2";
    private static final String REMOTE = "https://example.com/audio/two.mp3";
    private static final String FAILING = "https://example.com/audio/missing.mp3";
    private static final String LIVE = "http://example.com:8000/live";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper; read and emptied by takeBroadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private AudioService service;
    /**
     * Increases with each command so every start carries a new id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // The device's part: the media it can play, and how long each track lasts.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The transform set just above keys asset file descriptors by their start offset, so the
        // info has to be registered under the same asset@offset string the player will see for
        // this asset.
        try (AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/" + ASSET)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                    new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        // The remote track lasts 1000 ms, so a little over a second of looper time ends it; the
        // repeat-mode test depends on this.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Preparing this source throws, which the service reports as an error before moving on.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FAILING), new IOException("gone"));

        IntentFilter filter = new IntentFilter();
        // Only these five actions are heard; any other broadcast from the service never reaches
        // received.
        for (String b : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PACKAGE + ".broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // A new service for each test, while LocalBroadcastManager stays one per process.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Undoes the file descriptor transform set in setUp.
        DataSource.reset();
    }

    private static Playlist playlist(String... files) {
        // Every track is of type FILE and is named "Track i", so a two-file playlist has Track 0
        // and Track 1.
        String[] types = new String[files.length];
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            types[i] = "FILE";
            titles[i] = "Track " + i;
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(PACKAGE + "." + SCREEN, "Tones");
        // The folder the asset file names are found in.
        builder.assetPath = FOLDER;
        return builder.addTracks(files, titles, titles, types).build();
    }

    private void send(String action, int trackIndex) {
        // Built like a screen's command: track index and player type 0 as extras, and a new start
        // id each time.
        service.onStartCommand(new Intent(action, null, app, AudioService.class)
                .putExtra(PACKAGE + ".extra.TRACK_INDEX", trackIndex)
                .putExtra(PACKAGE + ".extra.PLAYER_TYPE", 0), 0, ++startId);
        // Idling runs what the command posted, so its broadcasts are in received before the caller
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The extras of the broadcasts received so far, in order, e.g. "STATE_CHANGED:Playing". */
    private List<String> takeBroadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent i : received) {
            // Drops the broadcast prefix, leaving a name such as STATE_CHANGED.
            String name = i.getAction().substring((PACKAGE + ".broadcast.").length());
            String extra = i.getStringExtra(PACKAGE + ".extra.STATE");
            if (extra == null) extra = i.getStringExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT");
            if (extra == null) extra = i.getStringExtra(PACKAGE + ".extra.ERROR_MESSAGE");
            // A seek position replaces any string extra and is shown as a number, e.g.
            // POSITION_CHANGED:1003.
            if (i.hasExtra(PACKAGE + ".extra.SEEK_POSITION")) {
                extra = String.valueOf(i.getIntExtra(PACKAGE + ".extra.SEEK_POSITION", -1));
            }
            // Without an extra the bare name is kept, e.g. TRACK_CHANGED.
            names.add(extra == null ? name : name + ":" + extra);
        }
        // Cleared so the next call sees only broadcasts sent after this one.
        received.clear();
        return names;
    }

    @Test
    public void playsPausesResumesAndReports() {
        LocalBinder<?> binder = (LocalBinder<?>) service.onBind(
                new Intent(PACKAGE + ".audio.action.START", null, app, AudioService.class));
        // The binder holds a reference back to the service that returned it.
        assertSame(service, binder.serviceRef.get());
        Playlist playlist = playlist(ASSET, REMOTE);
        service.setPlaylist(playlist);

        // -1: the playlist's current track, and with none the first; an asset from the folder.
        send(service.getPlayAction(), -1);
        // PLAY with -1 gives these four broadcasts in this order, and the 5000 ms length is the
        // one registered for the asset in setUp.
        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED:Track 0, STATE_CHANGED:Preparing, "
                + "STATE_CHANGED:Playing]", takeBroadcasts().toString());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(5000, service.getDuration());

        // The notification opens the screen the playlist belongs to.
        PendingIntent open = shadowOf(service).getLastForegroundNotification().contentIntent;
        // The foreground notification's content intent targets the class named by the playlist id.
        assertEquals(PACKAGE + "." + SCREEN,
                shadowOf(open).getSavedIntent().getComponent().getClassName());

        // One second of looper time moves the position to at least 1000 but under 2000, and it
        // must arrive as exactly one POSITION_CHANGED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(takeBroadcasts().toString().matches("\\[POSITION_CHANGED:1\\d\\d\\d]"));

        send(service.getPauseAction(), -1);
        assertEquals("[STATE_CHANGED:Paused]", takeBroadcasts().toString());
        // The pause is mirrored in the playlist's own playerState, not only in the service.
        assertEquals(AudioService.PlayerState.Paused, playlist.playerState);

        // PLAY of the paused track resumes it where it was.
        send(service.getPlayAction(), 0);
        assertEquals("[STATE_CHANGED:Playing]", takeBroadcasts().toString());
        // A resume keeps the played second: the position is at least 1000 and under 2000.
        int resumedAt = service.getCurrentPosition();
        assertTrue(resumedAt >= 1000 && resumedAt < 2000);

        // After setAutoResume(false) the track starts over.
        send(service.getPauseAction(), -1);
        service.setAutoResume(false);
        send(service.getPlayAction(), 0);
        // Starting over means a new prepare, which puts the position back below where the resume
        // left it.
        assertTrue(takeBroadcasts().contains("STATE_CHANGED:Preparing"));
        assertTrue(service.getCurrentPosition() < resumedAt);

        // NEXT and PREVIOUS move the playlist's index and update the now-playing text from the
        // track titles.
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track 1", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());

        // Drops the broadcasts of the track changes so the stop's own broadcast can be compared
        // alone.
        takeBroadcasts();
        send(service.getStopAction(), -1);
        assertEquals("[STATE_CHANGED:Stopped]", takeBroadcasts().toString());
        // STOP also drops the current track, not only the playback state.
        assertTrue(service.isStopped() && !service.hasTrack());
    }

    @Test
    public void movesOnAtATracksEndByTheRepeatMode() {
        // modes and expected are paired by position, so this follows the enum's declared order.
        Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
        // After the last track ends: OFF stops, ONE_TRACK plays it again, ALL_TRACKS starts over.
        String[] expected = {"Stopped -1", "Playing 1", "Playing 0"};
        for (int m = 0; m < modes.length; m++) {
            // Two 1000 ms tracks, starting at index 1, the last; 1100 ms of looper time lets it
            // end so the repeat mode decides, e.g. ALL_TRACKS goes back to index 0 and plays.
            Playlist playlist = playlist(REMOTE, REMOTE);
            playlist.repeatMode = modes[m];
            service.setPlaylist(playlist);
            // The same service is reused for every mode, so without this a PLAY of index 1 could
            // resume the previous round's track.
            service.setAutoResume(false);
            send(service.getPlayAction(), 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertEquals(modes[m].name(), expected[m], service.getState() + " "
                    + (service.isStopped() ? -1 : playlist.getCurrentIndex()));
        }
    }

    @Test
    public void skipsFailingTracksAndStopsWhenAllFail() {
        Playlist playlist = playlist(FAILING, REMOTE);
        service.setPlaylist(playlist);
        // Track 0 throws at prepare, so the service broadcasts the error, moves to track 1 and
        // plays it; errorCount is back at 0 after that success.
        send(service.getPlayAction(), 0);
        assertTrue(takeBroadcasts().contains("ERROR:Cannot play Track 0"));
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(0, service.errorCount);

        service.setPlaylist(playlist(FAILING, FAILING));
        service.setAutoResume(false);
        send(service.getPlayAction(), 0);
        // Both tracks throw, so the count reaches 2, one per track, and the service stops instead
        // of trying them again.
        assertEquals(2, service.errorCount);
        assertTrue(service.isStopped());
    }

    /** Runs the manager with the intent as the system starts it, then the main thread. */
    private void runManager(Intent intent) {
        // The manager's work runs synchronously here; idling afterwards delivers what it sent to
        // the service.
        Robolectric.buildIntentService(Audioplayer_1589816505_f5b80f0e04_PlaylistManager.class, intent)
                .create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The next service started with the action. Others are passed over: screens of earlier tests
     * still hear the managers (LocalBroadcastManager is one per process) and start their own.
     */
    private Intent nextStarted(String action) {
        Intent intent;
        do {
            // Takes intents off the started list until one has the action, discarding the rest.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !action.equals(intent.getAction()));
        // The action is the failure message when no such intent was started.
        assertNotNull(action, intent);
        return intent;
    }

    /** The PLAY a screen sends after a download: track 1 of its playlist, loaded by the intent. */
    private void playAfterDownload(Intent load) {
        // The PLAY names track 1 and the playlist by id, the manager's action prefix, a title to
        // show while loading, and a PendingIntent wrapping the load intent for the service to
        // send.
        service.onStartCommand(new Intent(PACKAGE + ".audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PACKAGE + ".extra.TRACK_INDEX", 1)
                .putExtra(PACKAGE + ".extra.PLAYLIST_ID", PACKAGE + "." + SCREEN)
                .putExtra(PACKAGE + ".extra.PLAYLIST_MANAGER_PREFIX",
                        Audioplayer_1589816505_f5b80f0e04_PlaylistManager.getActionPrefix())
                .putExtra(PACKAGE + ".extra.TITLE", "Downloaded")
                .putExtra(PACKAGE + ".extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, 0)), 0, ++startId);
        // The system starts the manager with the intent the service sent.
        runManager(nextStarted(load.getAction()));
    }

    @Test
    public void playLoadsTheMissingPlaylistThroughItsManager() {
        // Registered so the live URL in the expanded list can prepare; it is not part of setUp.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The load names the file the manager reads the screen's list from.
        Intent load = Audioplayer_1589816505_f5b80f0e04_PlaylistManager.createLoadIntent(app, SCREEN + "_playlist.json");
        // No list is saved yet: the load finds none, and the screen has the manager expand and
        // save it from the template.
        playAfterDownload(load);
        // While no playlist has arrived, the TITLE extra is the now-playing text and the service
        // stays stopped.
        assertEquals("Downloaded", service.getNowPlayingText());
        assertTrue(service.isStopped());
        // The template gives the expanded list its id and asset folder; the manager reads it as
        // its current playlist.
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.id = PACKAGE + "." + SCREEN;
        template.assetPath = FOLDER;
        Audioplayer_1589816505_f5b80f0e04_PlaylistManager.setCurrentPlaylist(template.build());
        String extra = PACKAGE + ".PlaylistManager.extra.";
        // EXPAND fills the template from the resource arrays and, with the save flag, writes it
        // under the file name before handing it to the service.
        runManager(new Intent(Audioplayer_1589816505_f5b80f0e04_PlaylistManager.getActionPrefix() + "action.EXPAND")
                .setClass(app, Audioplayer_1589816505_f5b80f0e04_PlaylistManager.class)
                .putExtra(extra + "FILENAME", SCREEN + "_playlist.json")
                .putExtra(extra + "FILES_RES_ID", R.array.Audioplayer_1589816907_7ed6573176_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audioplayer_1589816907_7ed6573176_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1589816907_7ed6573176_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1589816907_7ed6573176_track_types)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true));

        // The manager hands the expanded list to the service, which plays the track asked for.
        Audioplayer_1589816505_f5b80f0e04_PlaylistManager.setCurrentPlaylist(null);
        // The list the service now holds is the expanded one, at the index the PLAY asked for.
        assertEquals(PACKAGE + "." + SCREEN, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Example Live Stream", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlaylistItsManagerCannotLoadEndsInError() {
        // An empty file name gives the manager nothing to load, so the PLAY ends with an error
        // broadcast and a stopped service.
        playAfterDownload(Audioplayer_1589816505_f5b80f0e04_PlaylistManager.createLoadIntent(app, ""));
        assertTrue(takeBroadcasts().contains("ERROR:No playlist to play"));
        assertTrue(service.isStopped());
    }
}
