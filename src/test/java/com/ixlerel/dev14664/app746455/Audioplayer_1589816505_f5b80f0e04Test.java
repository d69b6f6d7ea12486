/*
 * Drives the audio player screen the way a user would: through its views, its options menu and the
 * long-press menus of its rows, against AudioDevice and a loopback HTTP server. setUp gives each
 * test a fresh device, marks shared storage as mounted, fetches the playback service, and starts a
 * server. The server answers /7.html with a stream status page and every other path with 20000
 * zero bytes of audio. Each helper that acts on the screen then calls device.run, so the
 * assertions see the state after the device has worked through what the action queued. tearDown
 * destroys the screen, stops the server and clears the DataSource transform that one test
 * installs.
 */
package com.ixlerel.dev14664.app746455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

/** Screen Audioplayer_1589816505_f5b80f0e04 run as a user runs it, with AudioDevice as the device. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1589816505_f5b80f0e04Test {

    /**
     * Prefix of the manager action names, the SetRingtoneService extra keys and the preferences
     * file name that the tests check.
     */
    private static final String PKG = "com.ixlerel.dev14664.app746455";
    /**
     * Asset folder of the screen's playlist; the track-info test opens morning_tone.wav from it to
     * find the asset's start offset.
     */
    private static final String FOLDER = "Audioplayer_1589816505_f5b80f0e04/playlist_0/";

    /**
     * A new device for every test, so services fetched from it never carry state from an earlier
     * test.
     */
    private AudioDevice device;
    private ActivityController<Audioplayer_1589816505_f5b80f0e04> controller;
    private Audioplayer_1589816505_f5b80f0e04 screen;
    /**
     * The playback service the assertions read: whether it is playing, paused or stopped, its
     * current item and its position.
     */
    private AudioService audio;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        device = new AudioDevice(3000);
        // Cache, download and set-as-sound paths need mounted storage; one test later switches the
        // state to MEDIA_REMOVED to reach the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = device.service(AudioService.class);
        // Port 0 binds any free port and backlog 0 takes the system default, so parallel runs do
        // not collide.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the exact path /7.html returns the status page; /live, /remote_tone.mp3 and
            // /missing.mp3 all get the 20000-byte zero body.
            byte[] body = path.equals("/7.html")
                    ? "<html><body>12,1,40,100,9,128,Night Song</body></html>".getBytes("UTF-8")
                    : new byte[20000];
            // The content type follows the path's suffix: .html gives text/html, and anything else
            // gives audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The declared length matches the body exactly, so the client reads the whole body and
            // the exchange closes cleanly.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // A stopped screen leaves the process-wide LocalBroadcastManager, so later tests do not hear it.
        if (controller != null) {
            // controller stays null in the test that builds WithoutRemotePlaylist itself, so that
            // screen is not torn down here.
            controller.pause().stop().destroy();
        }
        server.stop(0);
        // Clears the file-descriptor transform that the track-info test installs, so it cannot
        // change how later tests name asset data sources.
        DataSource.reset();
    }

    private void open(Intent launch) {
        // setup takes the activity through create, start and resume. device.run then lets the
        // playlist work it queued finish before any assertion.
        controller = Robolectric.buildActivity(Audioplayer_1589816505_f5b80f0e04.class, launch).setup();
        screen = controller.get();
        device.run();
    }

    private void open() {
        open(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * The return type is inferred at the call site, so a wrong expected type fails with
     * ClassCastException where the result is used.
     */
    private <V extends View> V view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView list = view(R.id.recycler);
        // Holds only for rows that are laid out; a row that was never bound gives a null holder
        // and a NullPointerException here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private AudioItem item(int position) {
        // Returns the adapter's own item; tests assign its uri field to point a row at the
        // loopback server or at a missing file.
        return ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getItem(position);
    }

    private void click(int id) {
        view(id).performClick();
        // Every click is followed by device.run, so the playback state has settled before the next
        // assertion.
        device.run();
    }

    /** The options menu as the action bar holds it. */
    private Menu menu() {
        // The options menu lives on the appcompat action bar Toolbar inside the decor view, not on
        // the activity.
        Toolbar bar = screen.getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar);
        Menu menu = bar.getMenu();
        // Prepares the menu before it is returned, so checked states and hidden items reflect the
        // screen's current state, as when the menu opens.
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(int id) {
        // If the screen left the item out of the menu, findItem returns null and that null is what
        // the screen receives.
        screen.onOptionsItemSelected(menu().findItem(id));
        device.run();
    }

    /** Long-presses a row and picks the entry of its context menu with the label given. */
    private void selectInRow(int position, int label) {
        MenuItem item = entry(rowMenu(position), label);
        // Uses the label text as the assertion message, so a failure names the entry the row menu
        // lacked.
        assertNotNull(screen.getString(label), item);
        screen.onContextItemSelected(item);
        device.run();
    }

    private Menu rowMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Builds the menu through the row's own long-press listener, so it holds exactly the
        // entries the screen offers for that row.
        row(position).createContextMenu(menu);
        return menu;
    }

    /** The entry of a row menu with the label given, or null. */
    private MenuItem entry(Menu menu, int label) {
        for (int i = 0; i < menu.size(); i++) {
            // Compares against the resolved label string and returns the first entry whose title
            // matches.
            if (screen.getString(label).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view reads as null, so tests can assertNull on a tag the dialog did not show.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithItsTitleAndTheTracksOfItsArraysExpandedSavedAndLoadedAgain() {
        open();
        assertEquals("Audio Player", screen.getSupportActionBar().getTitle());
        // The remote playlist cannot be reached, so the expanded list holds the other four tracks.
        RecyclerView list = view(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Morning Tone", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Remote Tone", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        assertEquals("No track playing", text(R.id.track_title));
        String manager = PKG + ".Audioplayer_1589816505_f5b80f0e04.PlaylistManager.action.";
        // device.started records started actions in order; the index check proves EXPAND came
        // after LOAD.
        int load = device.started.indexOf(manager + "LOAD");
        assertTrue(load >= 0 && device.started.indexOf(manager + "EXPAND") > load);
        // The expanded list was saved to the screen's files directory, which is what lets the next
        // start load it instead of expanding.
        assertTrue(screen.getFileStreamPath("Audioplayer_1589816505_f5b80f0e04_playlist.json").exists());

        // The next time, the saved list is loaded and not expanded.
        controller.pause().stop().destroy();
        // Clears the first start's record, so the checks below see only what the second start
        // sent.
        device.started.clear();
        open();
        assertTrue(device.started.contains(manager + "LOAD"));
        assertFalse(device.started.contains(manager + "EXPAND"));
        list = view(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());

        // Refresh expands the list again, with the spinner on the item until the list is back.
        screen.onOptionsItemSelected(menu().findItem(R.id.refresh));
        assertTrue(MenuItemCompat.isActionViewExpanded(menu().findItem(R.id.refresh)));
        device.run();
        assertFalse(MenuItemCompat.isActionViewExpanded(menu().findItem(R.id.refresh)));
        assertEquals(4, list.getAdapter().getItemCount());
    }

    /** The screen with tracks that hold no remote playlist: the last entry of each array is left out. */
    public static class WithoutRemotePlaylist extends Audioplayer_1589816505_f5b80f0e04 {
        /**
         * Cached so every getResources call returns the same wrapper and the arrays stay cut the
         * same way.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                // An anonymous Resources subclass, so only getStringArray changes and every other
                // lookup goes to the inherited code.
                resources = new Resources(getClassLoader()) {
                    @Override
                    public String[] getStringArray(int id) {
                        String[] all = super.getStringArray(id);
                        String name = getResourceEntryName(id);
                        // Arrays named with the track prefix keep only their first four entries; a
                        // five-entry array loses its last entry, the remote playlist. Other arrays
                        // pass through whole.
                        return name.startsWith("Audioplayer_1589816505_f5b80f0e04_track_") ? Arrays.copyOf(all, 4) : all;
                    }
                };
                // Shares the real implementation with the wrapper, so the same resource ids
                // resolve to the same values.
                resources.setImpl(base.getImpl());
            }
            return resources;
        }
    }

    @Test
    public void aListWithoutRemotePlaylistIsBuiltAtOnceWithoutTheManagerOrRefresh() {
        // Built without controller, so tearDown does not destroy it. The count is read before
        // device.run, which shows the list is built during setup itself.
        screen = Robolectric.buildActivity(WithoutRemotePlaylist.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals(4, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        for (Intent started : shadowOf(screen.getApplication()).getAllStartedServices()) {
            // No started service belongs to a class ending in _PlaylistManager, so this list never
            // goes through the manager.
            assertFalse(started.getComponent().getClassName().endsWith("_PlaylistManager"));
        }
        device.run();
        // With no remote playlist the screen leaves the refresh item out of the menu.
        assertNull(menu().findItem(R.id.refresh));
    }

    @Test
    public void aTapPlaysTheRowAndTheControlsFollowThePlayback() {
        open();
        row(1).performClick();
        device.run();
        assertTrue(audio.isPlaying());
        assertEquals("evening_tone.wav", audio.getCurrentItem().uri);
        assertEquals(audio.getNowPlayingText(), text(R.id.track_title));
        // The total is formatted as minutes and seconds, so 3000 ms shows as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_now_playing).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_now_playing).getVisibility());

        // Advances the main looper clock by one second, which lets the screen's progress updates
        // run and the label read 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));
        SeekBar seekBar = view(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        // Calls the listener as a user drag would, with fromUser true. The label changes at once,
        // while the seek reaches the service only after the looper idles.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        assertEquals("0:02", text(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idle();
        // Integer division to whole seconds: a position of 2000 to 2999 ms gives 2.
        assertEquals(2, audio.getCurrentPosition() / 1000);

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        // Paused, the elapsed time blinks.
        int before = view(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int after = view(R.id.time_current).getVisibility();
        assertTrue(before != after);

        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        // next from row 1 moves to row 2, the live stream. Two prev calls then go back through row
        // 1 to row 0.
        click(R.id.next);
        assertEquals("http://example.com:8000/live", audio.getCurrentItem().uri);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("morning_tone.wav", audio.getCurrentItem().uri);
    }

    @Test
    public void theLaunchExtraAutoPlayTrackPlaysThatRow() {
        // AutoPlayTrack is a row index, and 3 is the last of the four rows, the remote track.
        open(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 3));
        assertTrue(audio.isPlaying());
        assertEquals("https://example.com/audio/remote_tone.mp3", audio.getCurrentItem().uri);
    }

    @Test
    public void repeatCyclesAndShuffleTogglesFromButtonsAndMenuAndAreKept() {
        open();
        // The modes are kept in the preferences named PKG plus .AudioActivity, which the new
        // screen at the end reads back.
        SharedPreferences prefs = screen.getSharedPreferences(PKG + ".AudioActivity", Context.MODE_PRIVATE);
        // The four arrays line up by click index. The first click gives ONE_TRACK, the second
        // ALL_TRACKS, and the third returns to OFF.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // ALL_TRACKS and OFF share one icon; the shadow compares the drawable by the resource id
        // it was created from.
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], latestToast());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(modes[i], audio.getRepeatMode());
            assertEquals(icons[i], shadowOf(((ImageButton) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
            assertTrue(menu().findItem(checked[i]).isChecked());
        }
        // The menu sets a mode directly instead of stepping through the cycle.
        select(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // One click turns shuffle on and stores SHUFFLE; the menu's off entry stores SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", latestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        select(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());

        // A new screen takes the kept modes.
        controller.pause().stop().destroy();
        // The new screen reads the kept modes, so the repeat mode last chosen from the menu is
        // checked again.
        open();
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesWhatPlaysAndARowAndStops() {
        open();
        row(0).performClick();
        device.run();
        select(R.id.share);
        // The share action sends plain text, which is Listening to followed by the service's
        // now-playing text.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + audio.getNowPlayingText(), share.getStringExtra(Intent.EXTRA_TEXT));

        // A row's share uses that row's title and uri, even while row 0 is playing.
        selectInRow(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote Tone https://example.com/audio/remote_tone.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Stopping shows the play button again.
        select(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    /** Robolectric prepares a managed dialog only when it creates it: the info dialog is removed. */
    private void closeTrackInfo() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the dismiss handler runs and clears showingTrackInfo before removeDialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
        // Removing dialog 2 makes the next show create it again, so it is prepared with the next
        // row's tags.
        screen.removeDialog(2);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetARemoteTrackAndALiveStream() throws Exception {
        open();
        // Names every file-descriptor source asset@ plus its offset. The key built below from
        // morning_tone.wav's start offset then matches the source the retriever sees when the
        // screen opens that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor fd = screen.getAssets().openFd(FOLDER + "morning_tone.wav")) {
            DataSource asset = DataSource.toDataSource("asset@" + fd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Tones");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        }
        selectInRow(0, R.string.audio_context_menu_track_info);
        // Polls the device up to 5000 ms, because the lookup completes only after the device runs
        // its work.
        assertTrue(device.runUntil(() -> screen.showingTrackInfo, 5000));
        assertEquals("Morning Tone", dialogText(R.id.title_text));
        assertEquals("Test Tones", dialogText(R.id.artist_text));
        assertEquals("2020", dialogText(R.id.year_text));
        assertNull(dialogText(R.id.album_text));
        closeTrackInfo();

        // Metadata for a remote track is keyed by the row's uri string itself.
        ShadowMediaMetadataRetriever.addMetadata(item(3).uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Far Away");
        selectInRow(3, R.string.audio_context_menu_track_info);
        assertTrue(device.runUntil(() -> screen.showingTrackInfo, 5000));
        assertEquals("Far Away", dialogText(R.id.album_text));
        closeTrackInfo();

        // Points the live row at the loopback server. The title gains Night Song, which only
        // /7.html serves, so the screen reads the status page from the stream's host.
        item(2).uri = base + "/live";
        selectInRow(2, R.string.audio_context_menu_track_info);
        assertTrue(device.runUntil(() -> screen.showingTrackInfo, 5000));
        // The dialog joins the stream name and the song with the platform line separator, two of
        // them in a row.
        String endl = System.getProperty("line.separator");
        assertEquals("Example Live Stream" + endl + endl + "Night Song", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online" + endl + "Listeners: 12"));
    }

    @Test
    public void aTrackInfoLookupThatFailsShowsTheTitleAndDescriptionOnly() {
        open();
        // An asset that does not exist makes the tag lookup fail. The dialog still shows the title
        // and description, and pendingItem is cleared.
        item(1).uri = "missing.wav";
        selectInRow(1, R.string.audio_context_menu_track_info);
        assertTrue(device.runUntil(() -> screen.showingTrackInfo, 5000));
        assertEquals("Evening Tone", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.artist_text));
        assertTrue(dialogText(R.id.description_text).startsWith("A three-second"));
        assertNull(screen.pendingItem);
    }

    @Test
    public void setAsSoundAsksForTheRightsThenStartsSetRingtoneService() {
        open();
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // Denies the write-settings app op, so the screen must ask for it before anything else.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        selectInRow(0, R.string.audio_context_menu_alarm_sound);
        // The write-settings request comes first; its positive button opens the system screen.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Result code 0 is RESULT_CANCELED, yet the flow goes on, so the screen goes by the app-op
        // mode, now allowed, rather than by the result code.
        screen.onActivityResult(50, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // A grant result of 0 is PERMISSION_GRANTED, which lets the screen start
        // SetRingtoneService.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        Intent start = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, start.getIntExtra(PKG + ".SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("morning_tone.wav", ((AudioItem) start.getParcelableExtra(PKG + ".SetRingtoneService.AUDIO_ITEM")).uri);
        // The folder extra is the asset folder without its trailing slash.
        assertEquals("Audioplayer_1589816505_f5b80f0e04/playlist_0", start.getStringExtra(PKG + ".SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void setAsSoundRefusesLiveStreamsMissingStorageAndRingtonesWithoutAPhone() {
        open();
        // Storage is granted, so the first refusal below can only come from the row being a live
        // stream.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        selectInRow(2, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as the notification sound", latestToast());

        // The ringtone entry is taken before the phone type is cleared, because afterwards the
        // menu leaves it out. Selecting it anyway reaches the no-phone refusal.
        MenuItem ringtone = entry(rowMenu(0), R.string.audio_context_menu_ringtone);
        TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(rowMenu(0), R.string.audio_context_menu_ringtone));
        screen.onContextItemSelected(ringtone);
        assertEquals("A ringtone can only be set on a device with a phone", latestToast());

        // With storage removed, the alarm sound is refused even though the permission was granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        selectInRow(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("The alarm sound cannot be set without shared storage", latestToast());
    }

    @Test
    public void downloadAndPlayCachesTheTrackAndPlaysIt() {
        open();
        AudioCacheService cache = device.service(AudioCacheService.class);
        item(3).uri = base + "/remote_tone.mp3";
        Menu menu = rowMenu(3);
        // A remote row offers all of these entries. Row 0, an asset, has no download-and-play
        // entry.
        for (int label : new int[] {R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_cache,
                R.string.audio_context_menu_cancel_cache, R.string.audio_context_menu_delete_cache,
                R.string.audio_context_menu_clear_resume_position, R.string.audio_context_menu_play,
                R.string.audio_context_menu_jump_to}) {
            assertNotNull(screen.getString(label), entry(menu, label));
        }
        assertNull(entry(rowMenu(0), R.string.audio_context_menu_download_and_play));

        selectInRow(3, R.string.audio_context_menu_download_and_play);
        // Download and play first caches the file, then plays it; the wait allows up to 10 seconds
        // for the loopback download.
        assertTrue(device.runUntil(audio::isPlaying, 10000));
        assertTrue(cache.isCached(item(3).uri));
        assertTrue(new File(cache.getFilePath(item(3).uri)).exists());
        assertEquals(item(3).uri, audio.getCurrentItem().uri);

        // Back on the screen, the cache is bound again and its sync sets the playing track's record
        // from the service and keeps its file as cached.
        String uri = item(3).uri;
        // Leaving and coming back binds the cache service again, which runs its sync with the
        // playback service.
        controller.pause().stop().restart().resume();
        assertTrue(device.runUntil(() -> cache.getItem(uri).state != CacheItem.CacheState.DOWNLOADED, 5000));
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void aRefreshWhileARowPlaysKeepsTheServiceOnThatRow() {
        open();
        row(2).performClick();
        device.run();
        select(R.id.refresh);
        // The refresh kept the service's index on row 2, and the list still marks that row.
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_now_playing).getVisibility());
        // At its end the row after it plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(item(3).uri, audio.getCurrentItem().uri);
    }

    @Test
    public void aLastRowThatCannotPlayLeavesItsErrorAsTheTitle() {
        open();
        item(3).uri = base + "/missing.mp3";
        // Makes preparing that data source throw IOException("gone"), so playing the last row
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(item(3).uri), new IOException("gone"));
        row(3).performClick();
        device.run();
        assertTrue(audio.isStopped());
        // With no row after it, playback stops and the title shows Cannot play followed by the
        // row's title.
        assertEquals("Cannot play Remote Tone", text(R.id.track_title));
    }

    @Test
    public void afterStopNextAndPreviousOnlyMoveTheMark() {
        open();
        row(0).performClick();
        device.run();
        select(R.id.stop);
        // After a stop, next moves the now-playing mark to row 1 without starting playback.
        click(R.id.next);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_now_playing).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_now_playing).getVisibility());
        click(R.id.prev);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_now_playing).getVisibility());
    }

    @Test
    public void aCachedTrackPlaysFromItsFileAndDownloadAndPlayPlaysItFromTheCache() {
        open();
        AudioCacheService cache = device.service(AudioCacheService.class);
        String uri = base + "/remote_tone.mp3";
        item(3).uri = uri;
        // Caches the remote track without playing it; the wait ends once the service reports it as
        // cached.
        selectInRow(3, R.string.audio_context_menu_cache);
        assertTrue(device.runUntil(() -> cache.isCached(uri), 10000));
        // Offline, the track still plays, from its file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("offline"));
        row(3).performClick();
        device.run();
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());

        select(R.id.stop);
        selectInRow(3, R.string.audio_context_menu_download_and_play);
        assertTrue(device.runUntil(audio::isPlaying, 5000));
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingRowOrSaysThereIsNone() {
        open();
        // Nothing has been played yet, so there is no current track to scroll to.
        select(R.id.goto_current_track);
        assertEquals("There is no current track", latestToast());
        RecyclerView list = view(R.id.recycler);
        row(3).performClick();
        device.run();
        // Scrolls to the top and lets layout settle, so row 3 starts out not completely visible.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        assertTrue(rows.findLastCompletelyVisibleItemPosition() < 3);
        select(R.id.goto_current_track);
        // After the menu action, the playing row 3 is completely visible.
        assertTrue(rows.findLastCompletelyVisibleItemPosition() >= 3);
    }
}
