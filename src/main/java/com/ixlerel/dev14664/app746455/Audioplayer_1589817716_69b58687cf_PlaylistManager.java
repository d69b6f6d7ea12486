/*
 * Runs playlist jobs one intent at a time on a background worker: it loads a playlist from a file,
 * expands the current playlist with tracks from string-array resources, or saves it to a file.
 * Each step records a status in private shared preferences, which other components can read
 * through the static status helpers. Outcomes go out as local broadcasts whose actions are built
 * from getActionPrefix(). A static current playlist links the jobs: successful load and expand
 * broadcasts set it, and expand and save read it. A cancel intent is handled on the main thread in
 * onStartCommand, setting flags that the worker checks after loading or expanding.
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

public class Audioplayer_1589817716_69b58687cf_PlaylistManager
    extends IntentService
{
    /**
     * Request action suffixes; the full action string is getActionPrefix() followed by one of
     * these.
     */
    private static final String ACTION_LOAD   = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE   = "action.SAVE";
    private static final String ACTION_CANCEL = "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Broadcast action suffixes, also appended to getActionPrefix() when sent.
     */
    private static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.ixlerel.dev14664.app746455.PlaylistManager.extra.STATUS";
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistFile fileStore;
    /**
     * Mirrors the last value written by setStatus and is sent as EXTRA_STATUS in not-loaded and
     * error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared here, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance and is shared with any class that uses the
     * accessors below.
     */
    private static Playlist currentPlaylist = null;
    static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}
    static Playlist getCurrentPlaylist() {return currentPlaylist;}

    public Audioplayer_1589817716_69b58687cf_PlaylistManager() {
        super("Audioplayer_1589817716_69b58687cf_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts send through this manager, so it must exist before onHandleIntent runs;
        // onCreate precedes it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active file operation is cancelled unless the status is SAVING, which lets an
        // in-progress save reach the file; a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING &&
                fileStore != null && (fileStore.isPending() || fileStore.isRunning()))
            fileStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is checked here because onHandleIntent works through intents one at a time,
            // so a cancel handled there would only run after the current job had finished.
            if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                cancelled = true;

                if (fileStore != null)
                    fileStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        // The super call still queues the intent, including a cancel, which later reaches the
        // empty cancel branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24*60*60*1000 = 86,400,000 ms, one day; createLoadIntent sends 0,
                // which turns the age check off in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L); // > max age of file in millisecs
                // A missing or empty filename ends the job with ERROR_LOADING before any file
                // object is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
                // depending on how the read went.
                playlist = loadPlaylist(filename, maxAge);

                // stop if the service, the file store or the expander was cancelled while loading
                if (cancelled
                        || (fileStore != null && fileStore.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist produces a not-loaded broadcast, and the status it carries tells
                // receivers why.
                if (playlist != null) {
                    broadcastLoaded(playlist, filename);
                } else
                    broadcastNotLoaded(filename);
            } else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on whatever playlist the last load or expand stored; without one
                // there is nothing to extend.
                final Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = original.id;
                // Absent resource ids default to 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string blocks saving here; with a null filename and the flag true,
                // this is true and savePlaylist then rejects the name and broadcasts ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(original.id, original.title);
                        if (expander != null) {
                            // All four arrays are handed to addTracks together.
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The builder takes the folder, source, shuffle and repeat settings
                            // from the original, so the expanded playlist keeps them.
                            expander.assetPath = original.folder;
                            expander.source = original.source;
                            expander.shuffleMode = original.shuffleMode;
                            expander.repeatMode = original.repeatMode;
                            playlist = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        } else
                            playlist = null;
                    } else
                        playlist = null;
                }

                // stop if the expander was cancelled while expanding
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // AudioService is notified and the broadcast updates currentPlaylist before any
                // save, so receivers see the expanded playlist even if saving later fails.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpanded(playlist);

                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {};
        }
    }

    /**
     * Reads the file into fileStore, then accepts it only if its stored timestamp is within
     * maxAge; a cancelled or failed read returns null without changing the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        fileStore = new Playlist.PlaylistFile();
        Playlist playlist = null;
        try {
            if (fileStore != null) {
                // The time is taken before reading, so the time spent reading does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                fileStore.read(this, filename);
                if (fileStore.isCancelled() || fileStore.isFailed())
                    return playlist;
                final long age = now - fileStore.timestamp;
                // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
                // maxAge and the result is STALE with no playlist; a timestamp in the future
                // (negative age) is stale too, and maxAge 0 or less skips the check.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = fileStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Success sets SAVED and broadcasts the filename; every other path, whether a null playlist, a
     * null or empty filename or a write IOException, ends with ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveOk = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistFile(playlist);
            if (fileStore != null) {
                try {
                    fileStore.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    saveOk = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saveOk) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change is persisted so that code outside the service can query progress through
     * readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", this.status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences("com.ixlerel.dev14664.app746455.Audioplayer_1589817716_69b58687cf.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is current before the worker
                // moves on to the next step.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been saved yet; otherwise returns the enum constant named
     * by the stored string.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences("com.ixlerel.dev14664.app746455.Audioplayer_1589817716_69b58687cf.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, matching the optional save that can follow an expand.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Shared by request intents, broadcasts and receivers, so a change here changes every action
     * string consistently.
     */
    static public String getActionPrefix() {
        return "com.ixlerel.dev14664.app746455.Audioplayer_1589817716_69b58687cf.PlaylistManager.";
    }

    /**
     * Sends max age 0, so any file that can be read is loaded regardless of how old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Audioplayer_1589817716_69b58687cf_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Stores the playlist as currentPlaylist before sending, so receivers can fetch it with
     * getCurrentPlaylist; only the filename and playlist id travel in the intent.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sent without a playlist; the status name lets receivers tell, for example, STALE from
     * NOT_FOUND.
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like broadcastLoaded, it updates currentPlaylist first so later expand or save jobs work on
     * the expanded playlist.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is always included, while filename and playlist id are added only when non-null,
     * so receivers must check for their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
