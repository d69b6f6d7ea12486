/*
 * Background service that loads a saved playlist file, expands the current playlist from
 * string-array resources, and saves a playlist to a file, reporting each outcome as an in-process
 * broadcast. Intents are handled one at a time on the IntentService worker thread through
 * onHandleIntent. A CANCEL intent is acted on at once in onStartCommand on the main thread by
 * flagging and cancelling the running loader or expander. The static currentPlaylist is shared
 * with callers: EXPAND and SAVE read it, and the loaded and expanded broadcasts replace it just
 * before sending. Each status change is stored in the volatile status field and also committed to
 * private SharedPreferences, so other components can poll it through readStatus, isLoading,
 * isSaving and isExpanding.
 */
package com.ixlerel.dev14664.app746455;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589816505_f5b80f0e04_PlaylistManager extends IntentService {

    /**
     * Prefix for the action and broadcast strings only. The extra keys below use their own fixed
     * prefix, so senders and receivers must use these constants rather than build names from
     * ACTION_PREFIX.
     */
    public static final String ACTION_PREFIX =
        "com.ixlerel.dev14664.app746455.Audioplayer_1589816505_f5b80f0e04.PlaylistManager.";

    public static final String PLAYLIST_MANAGER_ACTION_LOAD
        = ACTION_PREFIX + "action.LOAD";

    public static final String PLAYLIST_MANAGER_ACTION_CANCEL
        = ACTION_PREFIX + "action.CANCEL";

    public static final String PLAYLIST_MANAGER_ACTION_EXPAND
        = ACTION_PREFIX + "action.EXPAND";

    public static final String PLAYLIST_MANAGER_ACTION_SAVE
        = ACTION_PREFIX + "action.SAVE";

    public static final String PLAYLIST_MANAGER_EXTRA_FILENAME
        = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.FILENAME";

    public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID
        = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Long extra for LOAD. A value of 0 or less turns off the age check in loadPlaylist.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS
        = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * These four int extras name string-array resources for EXPAND, and the arrays are passed to
     * addTracks in this order: files, titles, descriptions, track types.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID
        = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.FILES_RES_ID";

    public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID
        = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.TITLES_RES_ID";

    public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID
        = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID
        = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String PLAYLIST_MANAGER_BROADCAST_ERROR
        = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Status name, taken from PlaylistStatus.name(), sent with the error and not-loaded
     * broadcasts.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_STATUS
        = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.STATUS";

    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED
        = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED
        = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED
        = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Boolean extra for EXPAND asking for the built playlist to be written to the FILENAME extra.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING
        = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED
        = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Playlist shared with callers across service instances. EXPAND and SAVE read it, and a
     * successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile. It
     * always mirrors the STATUS preference because both change only in setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds whichever PlaylistFile was created last, either for reading in loadPlaylist or for
     * writing in savePlaylist. onDestroy uses status to tell the two apart.
     */
    private volatile Playlist.PlaylistFile    loader;
    /**
     * Builder for the running EXPAND. Both fields are volatile because onStartCommand and
     * onDestroy cancel them from the main thread while the worker thread uses them.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by a CANCEL intent on the main thread and read on the worker thread. It is only ever set
     * to true in this class, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1589816505_f5b80f0e04_PlaylistManager() {
        super("Audioplayer_1589816505_f5b80f0e04_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in a field initializer, because the service is not yet attached
        // to its Context when initializers run. Every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * When status is SAVING the loader is writing, so it is left alone and only a pending or
     * running read is marked CANCELLED. A pending or running expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        // PlaylistFile's work must be stopped if it is still running.
        if (status != PlaylistStatus.SAVING
            && loader != null
            && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;

        // PlaylistBuilder's work must be stopped if it is still running.
        if (expander != null
            && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL reach work that
     * onHandleIntent is already doing on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // A cancel request stops all processing.

                cancelled = true;
                // Stop loading and expanding.

                if (loader  != null)
                    loader.state   = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }
        // Every intent, CANCEL included, is passed to IntentService here and queued for
        // onHandleIntent. CANCEL matches no branch there, so it does nothing more.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single IntentService worker thread, one intent at a time, so LOAD, EXPAND and
     * SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // Defaults to 86400000 ms, which is 24 hours, when the extra is absent.
                // createLoadIntent sends 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips loading, and the status moves from LOADING
                // straight to ERROR_LOADING.
                if (playlistFilename != null && !"".equals(playlistFilename)) {

                    final Playlist newPlaylist = loadPlaylist(playlistFilename, maxAgeMillisecs);

                    // Cancellation is checked only after loadPlaylist returns, so a cancelled
                    // request is reported as CANCELLED_LOADING even when a playlist was read.
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);

                    } else if (newPlaylist != null) {

                        broadcastPlaylistLoaded(playlistFilename, newPlaylist);

                    } else {

                        // Reached when loadPlaylist returned null without a cancel. The status
                        // extra then carries STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when read left the loader failed.
                        broadcastPlaylistNotLoaded(playlistFilename);

                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }

            } else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds on currentPlaylist, so a LOAD or setCurrentPlaylist must have
                // supplied it first. With none, there is no playlist id to report.
                final Playlist template = Audioplayer_1589816505_f5b80f0e04_PlaylistManager.currentPlaylist;
                if (template == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept for the error broadcasts below, which report the template's id.
                final String playlistId = template.id;

                // Callers must pass all four array IDs. A missing extra gives 0, which is not a
                // valid resource ID, and getStringArray throws Resources.NotFoundException for it.
                int filesResId        = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                int titlesResId       = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId   = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);

                final String playlistFilename    = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // Only an empty filename turns saving off here. A null filename with the flag set
                // still reaches savePlaylist, which reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded = null;
                // A CANCEL that arrived before this point ends the request before any builder is
                // made.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, template.id);
                    return;
                } else if (template != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so that onStartCommand and onDestroy can cancel it
                        // while addTracks or build runs.
                        expander = new Playlist.PlaylistBuilder(template.id, template.title);
                        if (expander != null) {
                            String[] filenames        = res.getStringArray(filesResId);
                            String[] titles           = res.getStringArray(titlesResId);
                            String[] descriptions     = res.getStringArray(descriptionsResId);
                            String[] trackTypeStrings = res.getStringArray(trackTypesResId);
                            final Playlist.PlaylistBuilder builder = expander;
                            // The builder gets only id and name from its constructor, so the
                            // template's folder, source, shuffle and repeat modes are copied over
                            // here.
                            builder.assetPath = template.folder;
                            builder.source = template.source;
                            builder.shuffleMode = template.shuffleMode;
                            builder.repeatMode = template.repeatMode;
                            // A null result from build falls through to ERROR_EXPANDING below.
                            expanded = builder.
                                addTracks(filenames, titles, descriptions, trackTypeStrings).
                                build();
                        }
                    }
                }
                // The builder's own cancel flag is checked first, so a CANCEL during build
                // overrides any playlist it returned.
                if (expander != null && expander.isCancelled()) {
                    // It has been cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, which the broadcast makes current.
                    AudioService.onPlaylistExpanded(expanded);
                    // broadcastPlaylistExpanded replaces currentPlaylist. The optional save then
                    // moves status on from EXPANDED to SAVING, and then to SAVED or ERROR_SAVING.
                    broadcastPlaylistExpanded(expanded);
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds. savePlaylist reports ERROR_SAVING if
                // the playlist or the filename is missing.
                final Playlist newPlaylist = Audioplayer_1589816505_f5b80f0e04_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                savePlaylist(newPlaylist, filename);

            }
        }
    }

    /**
     * Reads the file into a PlaylistFile and returns a Playlist only when the read was neither
     * cancelled nor failed and the file is young enough. Every other path returns null, with
     * status set to the outcome, or left at LOADING for a cancelled or failed read.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before read, so the age is measured from the start of this request, not
                // from the end of a slow read.
                long timestamp = System.currentTimeMillis();
                loader.read(this, playlistFilename);

                if (loader.isCancelled()) {
                    // Loading is cancelled.

                } else if (loader.isFailed()) {
                    // Reading did not complete.

                } else {
                    // Example: a time of 100,000,000 and a file stamp of 10,000,000 give an age of
                    // 90,000,000 ms, which exceeds the 86,400,000 default and marks the file
                    // STALE. A stamp later than the time taken gives a negative age, which also
                    // counts as stale, while a maxAge of 0 skips the test.
                    long playlistAgeMillisecs = timestamp - loader.timestamp;
                    if (maxAgeMillisecs > 0
                        && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
                        // The saved playlist is too old to be used.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the loaded broadcast is sent and before
                        // broadcastPlaylistLoaded replaces currentPlaylist.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }

            } catch (FileNotFoundException fnfe) {

                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING. This catch
                // must stay before the IOException one, since FileNotFoundException extends
                // IOException.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Writes the playlist through a new PlaylistFile, which replaces loader, and sends the saved
     * broadcast on success. A null playlist, a null or empty filename, or an IOException all fall
     * through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist newPlaylist, final String filename) {
        if (newPlaylist != null
            && filename != null
            && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(newPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;

            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the STATUS preference stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        final SharedPreferences prefs = getSharedPreferences(
            "com.ixlerel.dev14664.app746455.Audioplayer_1589816505_f5b80f0e04.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Static so activities can poll the service state without a reference to it. It returns
     * UNKNOWN when nothing has been stored. The preferences file name must match the one in
     * saveStatus, and valueOf throws IllegalArgumentException for a stored name that is no
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus prefStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
            "com.ixlerel.dev14664.app746455.Audioplayer_1589816505_f5b80f0e04.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null
            && prefs.contains("STATUS")) {

            final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            prefStatus = PlaylistStatus.valueOf(statusName);
        }
        return prefStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus prefStatus = readStatus(contextWrapper);
        return prefStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus prefStatus = readStatus(contextWrapper);
        return prefStatus == PlaylistStatus.LOADING
            || prefStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here as well as in isLoading, so during an expand both isLoading and
     * isSaving return true.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus prefStatus = readStatus(contextWrapper);
        return prefStatus == PlaylistStatus.SAVING
            || prefStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent aimed at this service class, carrying the given filename.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent =
            new Intent(
            PLAYLIST_MANAGER_ACTION_LOAD,
            null,
            context,
            Audioplayer_1589816505_f5b80f0e04_PlaylistManager.class);

        loadIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        loadIntent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L); // Loads without timestamp limitation.
        return loadIntent;
    }

    /**
     * currentPlaylist is replaced before sending, so receivers that call getCurrentPlaylist get
     * the new playlist. Nothing is sent for a null playlist.
     */
    private void broadcastPlaylistLoaded(final String playlistFileName, final Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, playlistFileName);
            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Carries the current status name, so receivers can tell STALE, NOT_FOUND and ERROR_LOADING
     * apart.
     */
    private void broadcastPlaylistNotLoaded(final String playlistFileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Like broadcastPlaylistLoaded, it replaces currentPlaylist before sending, but it carries
     * only the playlist id.
     */
    private void broadcastPlaylistExpanded(final Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra is always present, while filename and playlist id are added only when
     * non-null. So LOAD and SAVE errors carry the filename, and EXPAND errors carry the id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
