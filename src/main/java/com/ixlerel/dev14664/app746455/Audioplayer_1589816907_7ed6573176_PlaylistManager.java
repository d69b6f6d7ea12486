/*
 * An IntentService that loads a playlist from a file, expands the currently loaded playlist with
 * tracks from string-array resources, and saves a playlist to a file. Requests arrive as intents
 * and run one at a time in onHandleIntent on the worker thread. Results go out as local
 * broadcasts, and the last loaded or expanded playlist is kept in a static field shared with the
 * rest of the app. Each status change is also written to private SharedPreferences, so the static
 * helpers such as isLoadingOrExpanding can answer without a service instance. Cancel intents act
 * at once in onStartCommand on the main thread by flagging the current PlaylistFile and
 * PlaylistBuilder; the worker checks those flags after its step returns.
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
import com.ixlerel.dev14664.app746455.Playlist.PlaylistFile.PlaylistFileState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1589816907_7ed6573176_PlaylistManager extends IntentService {

    // status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // loaded playlist
    private static Playlist loadedPlaylist;

    // the broadcaster to notify the rest of the world
    private LocalBroadcastManager broadcaster;

    // playlist builder used to expand a playlist
    private volatile PlaylistBuilder playlistBuilder;
    // file to load a playlist from or save a playlist to
    private volatile PlaylistFile playlistFile;

    // if a started loading or expanding was cancelled
    private volatile boolean cancelled;

    public Audioplayer_1589816907_7ed6573176_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audioplayer_1589816907_7ed6573176_PlaylistManager");
    }

    /**
     * Sets the loaded or expanded playlist.
     *
     * @param playlist The {@link Playlist} instance to set.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Static, so the playlist outlives any one service instance and is visible to callers that
        // never bind to the service.
        loadedPlaylist = playlist;
    }

    /**
     * Returns the loaded or expanded playlist.
     *
     * @return The {@link Playlist} that was loaded or expanded or null if not available.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcast methods below send through this manager, so results are delivered only
        // inside this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is cancelled, but a save is not, so that stopping the service does
        // not break off a file write. Any pending or running expansion is always cancelled.
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = PlaylistFileState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while a long request is still running instead of waiting behind it. The
            // cancel intent still goes to super and later reaches onHandleIntent, which ignores
            // it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = PlaylistFileState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the default is 86,400,000 ms, which is one day.
                // createLoadIntent passes 0, which turns the age check in loadPlaylist off.
                final long max_age_milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips the read and goes straight to ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, max_age_milliseconds);
                    // Cancellation is checked only after loadPlaylist returns, and it overrides
                    // whatever status the load set. A builder left over from an earlier expansion
                    // counts here as well.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastLoaded(filename, playlist);
                        } else {
                            // The not-loaded broadcast carries the status that loadPlaylist left
                            // behind, for example STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once, so a concurrent setLoadedPlaylist cannot swap the
                // source partway through the expansion.
                final Playlist sourcePlaylist = loadedPlaylist;
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // All four array IDs must be supplied. A missing extra leaves 0, which is not
                    // a valid resource id for getStringArray.
                    final int files_array_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_array_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_array_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int tracktypes_array_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String save_as_filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. When the flag is set, savePlaylist then
                    // rejects the null name and broadcasts ERROR_SAVING.
                    final boolean after_expand_save =
                            !"".equals(save_as_filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist expandedPlaylist;
                    // A cancel that arrived before building starts ends the request here, and
                    // nothing is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder is kept in a field so that onStartCommand and onDestroy
                            // can cancel it from the main thread while addTracks runs.
                            playlistBuilder = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistBuilder != null) {
                                final String[] files = res.getStringArray(files_array_id);
                                final String[] titles = res.getStringArray(titles_array_id);
                                final String[] descriptions = res.getStringArray(descriptions_array_id);
                                final String[] tracktypes = res.getStringArray(tracktypes_array_id);
                                final PlaylistBuilder builder = playlistBuilder;
                                // The expanded playlist keeps the folder, source, shuffle and
                                // repeat settings of the playlist it was built from.
                                builder.assetPath = sourcePlaylist.folder;
                                builder.source = sourcePlaylist.source;
                                builder.shuffleMode = sourcePlaylist.shuffleMode;
                                builder.repeatMode = sourcePlaylist.repeatMode;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, tracktypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // A builder cancelled during addTracks wins over any result it returned.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist here, before broadcastExpanded
                        // makes it the loaded one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);

                        // The save runs after the expanded broadcast, so receivers see EXPANDED
                        // before the status moves to SAVING and then SAVED or ERROR_SAVING.
                        if (after_expand_save) {
                            savePlaylist(expandedPlaylist, save_as_filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String save_as_filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist has been loaded, savePlaylist gets null and reports ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                savePlaylist(playlist, save_as_filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long max_age_milliseconds) {
        Playlist playlist = null;

        // A new PlaylistFile is made for each load and stored in the field, so a cancel marks the
        // file currently being read.
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before the file is read, so the age is measured from when the
                // request started.
                final long current_milliseconds = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (!(playlistFile.isCancelled() || playlistFile.isFailed())) {
                    final long age_milliseconds = current_milliseconds - playlistFile.timestamp;
                    // A max age of 0 or less accepts any age. Otherwise, with a max age of
                    // 86,400,000 and a timestamp 1,000 ms before now, the age is 1,000 and the
                    // playlist is FRESH. A timestamp in the future gives a negative age and counts
                    // as STALE.
                    if (max_age_milliseconds <= 0L || (age_milliseconds >= 0L && age_milliseconds <= max_age_milliseconds)) {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before broadcastLoaded stores it
                        // as the loaded one.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to the error broadcast at
        // the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced so that onDestroy, which skips files while the status is
            // SAVING, leaves this write alone.
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning on success keeps the ERROR_SAVING path below from running.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        // The status field is volatile because onDestroy reads it on the main thread while the
        // worker thread writes it.
        status = playlistStatus;
        persistStatus("STATUS", playlistStatus);
    }

    private void persistStatus(String key, PlaylistStatus playlistStatus) {
        final SharedPreferences prefsPrivate =
                getSharedPreferences("com.ixlerel.dev14664.app746455.Audioplayer_1589816907_7ed6573176.PlaylistManager", Context.MODE_PRIVATE);
        if (prefsPrivate != null) {
            final SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit();
            if (prefsPrivateEditor != null) {
                prefsPrivateEditor.putString(key, playlistStatus.name());
                // commit writes synchronously on the worker thread, so the stored status is on
                // disk before the next step, such as a broadcast, runs.
                prefsPrivateEditor.commit();
            }
        }
    }

    /**
     * Reads the last persisted status, which survives after the service is destroyed. A missing
     * key gives UNKNOWN. valueOf throws if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefsPrivate =
                context.getSharedPreferences("com.ixlerel.dev14664.app746455.Audioplayer_1589816907_7ed6573176.PlaylistManager", Context.MODE_PRIVATE);
        if (prefsPrivate != null && prefsPrivate.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefsPrivate.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These helpers look only at the persisted status. A load that ended in STALE, for
        // example, makes isLoadingOrExpanding return false.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1589816907_7ed6573176_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored before the broadcast is sent, so receivers that call
            // getLoadedPlaylist find it.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Expansion replaces the loaded playlist, so a later ACTION_SAVE or ACTION_EXPAND
            // works on the expanded one.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why the load produced no playlist.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Either argument may be null. Expansion errors pass a playlist id, and load and save errors
     * pass a filename; a null value is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Action and broadcast names share this prefix. Extra keys use a separate, shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev14664.app746455.Audioplayer_1589816907_7ed6573176.PlaylistManager.";
    }

    /**
     * These actions are private constants, and in this class createLoadIntent is the only place
     * that builds a request intent.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * These public names are the actions that receivers register for with the local broadcast
     * manager.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * FILENAME is reused for the load source, the save target and the filename reported in
     * broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Each of these extras carries a string-array resource id. ACTION_EXPAND reads the four arrays
     * and passes them together to addTracks.
     */
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
