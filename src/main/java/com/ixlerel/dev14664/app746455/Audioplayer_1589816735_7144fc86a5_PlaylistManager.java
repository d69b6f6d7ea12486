/*
 * Runs playlist work on a background queue: it loads a saved playlist file, expands the current
 * playlist with tracks taken from string-array resources, and saves a playlist back to a file.
 * Each request arrives as an intent carrying one of the action strings below, and onHandleIntent
 * handles the requests one at a time. A cancel request is caught earlier, in onStartCommand, so it
 * can stop the work in progress. The active playlist lives in a static field shared through the
 * static accessors. Every status change is also written to private shared preferences so static
 * helpers can read it without a service instance, and results go out as local broadcasts carrying
 * filename, playlist id and status extras.
 */
package com.ixlerel.dev14664.app746455;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev14664.app746455.Playlist.PlaylistBuilder;
import com.ixlerel.dev14664.app746455.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent runs on a single worker thread and queued intents are
 * processed in order, one after another.
 */
public class Audioplayer_1589816735_7144fc86a5_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD =
            "com.ixlerel.dev14664.app746455.Audioplayer_1589816735_7144fc86a5.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.ixlerel.dev14664.app746455.Audioplayer_1589816735_7144fc86a5.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.ixlerel.dev14664.app746455.Audioplayer_1589816735_7144fc86a5.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.ixlerel.dev14664.app746455.Audioplayer_1589816735_7144fc86a5.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions are sent through the local broadcast manager, and each broadcast also
     * carries the default category.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.ixlerel.dev14664.app746455.Audioplayer_1589816735_7144fc86a5.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.ixlerel.dev14664.app746455.Audioplayer_1589816735_7144fc86a5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.ixlerel.dev14664.app746455.Audioplayer_1589816735_7144fc86a5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.ixlerel.dev14664.app746455.Audioplayer_1589816735_7144fc86a5.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "com.ixlerel.dev14664.app746455.Audioplayer_1589816735_7144fc86a5.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so none of them starts with the string
     * returned by getPrefix.
     */
    private static final String EXTRA_FILENAME =
            "com.ixlerel.dev14664.app746455.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlerel.dev14664.app746455.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.ixlerel.dev14664.app746455.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.ixlerel.dev14664.app746455.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.ixlerel.dev14664.app746455.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.ixlerel.dev14664.app746455.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlerel.dev14664.app746455.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlerel.dev14664.app746455.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlerel.dev14664.app746455.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This shared-preferences file mirrors the status field under a single key, which getStatus
     * reads back.
     */
    private static final String PREFS_NAME =
            "com.ixlerel.dev14664.app746455.Audioplayer_1589816735_7144fc86a5.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Static so the loaded or expanded playlist outlives this service instance, which ends once
     * its queue empties; load and expand replace it, and save reads it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistBuilder playlistBuilder;

    private LocalBroadcastManager localBroadcastManager;

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1589816735_7144fc86a5_PlaylistManager() {
        super("Audioplayer_1589816735_7144fc86a5_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained once here and reused for every broadcast; local broadcasts stay within this
        // app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file being saved is left alone so an in-progress write is not marked cancelled; a file
        // still being read or pending is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
                playlistFile.state = PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // Handled here rather than in onHandleIntent because the worker processes intents in
            // order and would reach a queued cancel only after the current request finishes.
            // Flagging the running reader or builder lets onHandleIntent see the cancellation once
            // its current step returns.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        Playlist loadedPlaylist;
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. Zero or a negative value
            // turns off the age check in loadFile.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            final Playlist playlist;
            // A missing or empty name fails at once with ERROR_LOADING, and no file is opened.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                playlist = loadFile(filename, maxAgeMillis);
            }
            // Cancellation takes priority over the result: even a playlist that loadFile returned
            // is dropped and CANCELLED_LOADING is reported.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                    (playlistBuilder != null && playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                loadedPlaylist = playlist;
            } else {
                // A null result without cancellation carries the status loadFile set (STALE,
                // NOT_FOUND or ERROR_LOADING), or still LOADING when the read itself reported
                // failure.
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            if (loadedPlaylist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before the broadcast is sent, so receivers that
                // call getCurrentPlaylist get the new one.
                currentPlaylist = loadedPlaylist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding works on whatever playlist the last load or expand left in the static
            // field.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;

            // Resource ids default to 0 when absent; callers must supply all four string-array
            // ids, since each one is looked up below.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving follows only when the extra asks for it and the name is not the empty string.
            // A missing name still passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                final Resources resources = playlist != null ? getResources() : null;
                if (resources != null) {
                    playlistBuilder = new PlaylistBuilder(playlist.id, playlist.title);
                    if (playlistBuilder != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Folder, source, shuffle and repeat settings are copied from the current
                        // playlist so the built playlist keeps them; only the id and title go
                        // through the constructor.
                        playlistBuilder.assetPath = playlist.folder;
                        playlistBuilder.source = playlist.source;
                        playlistBuilder.shuffleMode = playlist.shuffleMode;
                        playlistBuilder.repeatMode = playlist.repeatMode;

                        loadedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                    } else {
                        loadedPlaylist = null;
                    }
                } else {
                    loadedPlaylist = null;
                }
            }
            // Checked after build, so a cancel that arrived while tracks were being added discards
            // the result.
            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (loadedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist before currentPlaylist is replaced
                // below.
                AudioService.onPlaylistExpanded(loadedPlaylist);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (loadedPlaylist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = loadedPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            // Saving runs within the same request after the EXPANDED broadcast, so receivers hear
            // of the expansion before the SAVING status is written.
            if (saveAfterExpanding) {
                savePlaylist(loadedPlaylist, filename);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the shared playlist; a null playlist or a missing or empty name ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Reads the file into a new PlaylistFile, kept in the field so cancel and onDestroy can reach
     * it, and converts it only when it is fresh enough. Returns null for stale, missing,
     * unreadable, failed or cancelled files. The reason is left in status, except for failed or
     * cancelled reads.
     */
    private Playlist loadFile(final String filename, final long maxAgeMillis) {
        playlistFile = new PlaylistFile();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // Taken before the read, so time spent reading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    return null;
                }
                final long elapsed = now - playlistFile.timestamp;
                // Example: with a one-day limit, a file stamped 90,000,000 ms ago gives elapsed
                // 90,000,000 > 86,400,000 and is STALE. A timestamp later than now gives a
                // negative elapsed and is also STALE. createLoadIntent passes 0, which skips this
                // check.
                if (maxAgeMillis > 0 && (elapsed < 0 || elapsed > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before onHandleIntent sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass, so a
                // missing file gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistFile built from it and stored in the field, so a
     * cancel request can reach it. Success returns early after SAVED and a saved broadcast. A
     * failed precondition or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status first and then persists it, so broadcasts built afterwards
     * carry the same value that getStatus will read.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_KEY_STATUS, status);
    }

    private void writeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit blocks until the value is written out, which runs on the worker thread
                // because setStatus is only reached from onHandleIntent.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so any component with a context can query it without a service
     * instance; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(
                    prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * These helpers compare against the last persisted status. Nothing resets the stored value
     * when the service stops, so it keeps whatever was last written.
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a load request with a max age of 0, so the file is used however old its timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String filePath) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1589816735_7144fc86a5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The current status name is always included; filename and playlist id are added only when
     * non-null, so receivers must handle their absence.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Matches the start of every ACTION_ string above, but not the EXTRA_ keys.
     */
    public static String getPrefix() {
        return "com.ixlerel.dev14664.app746455.Audioplayer_1589816735_7144fc86a5.PlaylistManager.";
    }

}
