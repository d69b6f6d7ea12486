/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. Each step records its status in a
 * volatile field and in private shared preferences, which the static helpers read back for other
 * components. A load reads a file, checks its age and puts the result in a static cache. An expand
 * rebuilds the cached playlist from four string-array resources, replaces the cache and can then
 * save it, while a save writes the cached playlist to a named file. Cancel requests are handled in
 * onStartCommand on the main thread, so they can flag the loader and builder while they are
 * running.
 */
package com.ixlerel.dev14664.app746455;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1589817890_8ef3efae27_PlaylistManager extends IntentService {

    /**
     * Also used as the shared-preferences file name, and it prefixes every action and broadcast
     * action below.
     */
    private static final String ACTION_BASE = "com.ixlerel.dev14664.app746455.Audioplayer_1589817890_8ef3efae27.PlaylistManager";

    private static final String EXTRA_BASE = "com.ixlerel.dev14664.app746455.PlaylistManager";

    private static final String ACTION_BROADCAST_BASE = ACTION_BASE + ".broadcast";

    private static final String PREFS = ACTION_BASE;

    /**
     * Every action string and broadcast action in this class starts with this prefix, because the
     * broadcast base is built from ACTION_BASE too.
     */
    public static String getActionPrefix() {
        return ACTION_BASE + ".";
    }

    private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";

    // Only for expanding
    private static final String EXTRA_FILES_RESOURCE_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";

    /**
     * Ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * A load request without this extra uses one day, 86,400,000 ms; a value of zero or less turns
     * off the staleness check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";

    /**
     * Preferences key under which setStatus stores the status name.
     */
    private static final String STATUS = "STATUS";

    private static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";

    /**
     * Static, so it outlives a single service instance; load and expand replace it before they
     * broadcast, and expand and save read from it.
     */
    private static Playlist cachedPlaylist;

    private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_BASE + ".PLAYLIST_LOADED";

    /**
     * Package-visible, unlike the other broadcast actions; sent when a load ends without a
     * playlist and without being cancelled.
     */
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE + ".PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_BASE + ".PLAYLIST_SAVED";

    private static final String ACTION_ERROR = ACTION_BROADCAST_BASE + ".ERROR";

    /**
     * Assigned in onCreate; its broadcasts reach only receivers in this app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read in onDestroy on the main thread; it mirrors the value
     * persisted by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Set on the main thread and read on the worker thread. Nothing resets it, so later load and
     * expand requests handled by this instance also report cancellation; save does not check it.
     */
    private volatile boolean cancelled;

    public Audioplayer_1589817890_8ef3efae27_PlaylistManager() {
        super("Audioplayer_1589817890_8ef3efae27_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is in progress is marked cancelled unless a save is running, so a write is
        // left to finish; an active builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null) {
                if (fileLoader.isPending() || fileLoader.isRunning()) {
                    fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Holds the reader during a load and the writer during a save; cancel and onDestroy change its
     * state directly from the main thread.
     */
    private volatile Playlist.PlaylistFile fileLoader;

    private volatile Playlist.PlaylistBuilder playlistBuilder;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the request is queued, so it can reach work that is
            // already running on the worker thread; stopSelf then asks the whole service to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                stopSelf();
            }
        }
        // Cancel intents are still queued by the superclass, and onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxPlaylistAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A missing or empty name fails at once; the error broadcast leaves out the
                // filename extra when the name is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMilliSecs);

                // Cancellation is checked after the load returns and overrides a playlist that was
                // read successfully.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCachedPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a cached playlist; without one the request ends in
                // ERROR_EXPANDING with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCachedPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four resource ids are needed; a missing one defaults to 0, which is not
                    // a valid resource id.
                    int filesResourceId = intent.getIntExtra(
                            EXTRA_FILES_RESOURCE_ID, 0);
                    int titlesResourceId = intent.getIntExtra(
                            EXTRA_TITLES_RESOURCE_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // For example, a filename of "" gives false. A null filename with the flag set
                    // gives true, and savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before building starts ends the request with the
                    // playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the id and title, and the lines below copy the
                            // folder, source, shuffle mode and repeat mode. Only the tracks come
                            // from the resources.
                            playlistBuilder = new Playlist.PlaylistBuilder(playlist.id,
                                    playlist.title);
                            if (playlistBuilder != null) {
                                String[] files = resources
                                        .getStringArray(filesResourceId);
                                String[] titles = resources
                                        .getStringArray(titlesResourceId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResourceId);
                                playlistBuilder.assetPath = playlist.folder;
                                playlistBuilder.source = playlist.source;
                                playlistBuilder.shuffleMode = playlist.shuffleMode;
                                playlistBuilder.repeatMode = playlist.repeatMode;
                                expandedPlaylist = playlistBuilder
                                        .addTracks(files, titles,
                                                descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel sent from the main thread while the build was running wins over a
                    // playlist that was built.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // The status changes to EXPANDED before AudioService is told and before
                        // the cache is replaced and the broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCachedPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs on the same worker thread, so the saved or error broadcast follows
                        // the expanded broadcast, and the status moves on to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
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
                // Saves whatever is cached at this moment; an empty cache leads to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCachedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only if the read was not cancelled or failed and the file is fresh; in
     * every other case it returns null with the status set. For example, with a limit of
     * 86,400,000 ms and a file stamped 90,000,000 ms ago, the result is STALE and null. A
     * timestamp in the future, which gives a negative age, is also stale.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMilliSecs) {
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {
            try {
                // Taken before the read, so the time spent reading does not count toward the age.
                long now = System.currentTimeMillis();
                fileLoader.read(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
                    long playlistAge = now - fileLoader.timestamp;
                    if (maxPlaylistAgeMilliSecs > 0
                            && (playlistAge < 0 || playlistAge > maxPlaylistAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        Playlist playlist = fileLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            } catch (FileNotFoundException e) {
                // Must come before the IOException catch because it is a subclass; in the other
                // order this block could never be reached and would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in fileLoader so a cancel can reach it; onDestroy leaves it alone while the
        // status is SAVING.
        fileLoader = new Playlist.PlaylistFile(playlist);
        if (fileLoader != null) {
            try {
                fileLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every caller runs on the worker thread, so the blocking commit does not delay the UI; other
     * components read the persisted value through getStoredStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The last stored status remains after the
     * service stops.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS)) {
                String playlistStatusName = preferences.getString(STATUS,
                        PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
            }
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, so they work without a reference to a running
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStoredStatus(context);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStoredStatus(context);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check, so a saved playlist loads however old it is;
     * the caller passes the intent to startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1589817890_8ef3efae27_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the current status field, so each caller sets the status first; null filename or id
     * values are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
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
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
