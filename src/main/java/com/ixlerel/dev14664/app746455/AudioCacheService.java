/*
 * Keeps one in-memory AudioCacheMap of audio items keyed by source URI, and hands the slow work to
 * other services: AudioCacheSaver and AudioCacheLoader persist and read the map, FileDownloader
 * fetches files, and AudioCacheUpdater applies downloads that belong to a different cache file.
 * Callers drive it with start intents or through the LocalBinder, and the service learns each
 * outcome from local broadcasts, which update the map and are passed on as this service's own
 * broadcasts. Shared state ties the parts together. currentFilename names the live map,
 * loadingFilename and savingFilename guard requests in flight, pendingDownloads and
 * activeDownloads decide when foreground mode ends, and lastUsedTime against lastSavedTime marks
 * unsaved changes. A static registry keyed by cache filename lets the worker services reach a map
 * without holding this instance.
 */
package com.ixlerel.dev14664.app746455;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Central handler of a cache.  The following responsibilities are delegated to it:
 * <p/>
 * - Persisting the cache map
 * - Loading the cache map
 * - Downloading files and saving them into the cache
 * - Deleting files from the cache
 * - Resolving the cache filename to use
 */
public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * Runs once per service instance, before any onStartCommand or bind. It prepares the helpers,
     * the notification channel, the live map and the four local receivers that later deliver every
     * worker outcome.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Initialised first because startDownload and deleteCachedFile both gate on
        // ConnectivityUtil.isConnected().
        ConnectivityUtil.init(this);
        AudioCacheMap.init(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The id "audio_cache" must match the
        // channel id that getNotificationBuilder passes to NotificationCompat.Builder, or download
        // notifications have no channel on those versions. Low importance, secret on the lock
        // screen, no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer already builds a map. It is replaced here only when it has been
        // cleared or is the AudioCacheMap.EMPTY sentinel, so a map the field already holds is
        // kept.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Assigned directly rather than registered. From here on every status change in the map
        // stamps lastUsedTime and is broadcast. onDestroy nulls it again.
        cache.statusCallback = statusBroadcaster;

        // Each action added here must equal a string that FileDownloaderReceiver compares against,
        // or that reply is never delivered to it.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.ixlerel.dev14664.app746455.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ixlerel.dev14664.app746455.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ixlerel.dev14664.app746455.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ixlerel.dev14664.app746455.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ixlerel.dev14664.app746455.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // An empty savingFilename means no save is in progress, so the equality guard in
        // startSaving does not block the first request.
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.ixlerel.dev14664.app746455.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ixlerel.dev14664.app746455.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ixlerel.dev14664.app746455.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFilename = "";
            }
        }

        // An empty loadingFilename means no load is in progress. startLoading and the loader
        // receiver compare against it.
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ixlerel.dev14664.app746455.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ixlerel.dev14664.app746455.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ixlerel.dev14664.app746455.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ixlerel.dev14664.app746455.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        // Receives the outcomes of sendUpdaterRequest, which handles downloads that finished for a
        // cache file other than the current one.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.ixlerel.dev14664.app746455.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ixlerel.dev14664.app746455.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ixlerel.dev14664.app746455.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action. Every branch returns START_NOT_STICKY, so the system does
     * not recreate the service with a null intent after killing it. ACTION_START and
     * ACTION_SET_ITEM only get the service running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {

            // dummy service start

        } else if (action.equals(ACTION_SAVE_CACHE)) {

            // save this cache to the specified location

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without a filename extra, the current cache file is used. If both are empty,
            // startSaving ignores the request.
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // When EXTRA_ONLY_IF_CHANGED is true, the save runs only if a status change came after
            // the last SAVED reply. When it is absent or false, the save always runs.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }

        } else if (action.equals(ACTION_LOAD_CACHE)) {

            // load the specified cache

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving. The reply is matched against the name chosen here.
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // The named file becomes the current cache, so its LOADED reply is taken in.
            if (filename != null && filename.length() > 0) currentFilename = filename;
            // startLoading drops empty names and a name that is already loading.
            startLoading(filename);

        } else if (action.equals(ACTION_SET_ITEM)) {

            // not handled

        } else if (action.equals(ACTION_DOWNLOAD)) {

            // Missing boolean extras default to false, and the autoplay PendingIntent may be
            // absent (null). startDownload handles both.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals(ACTION_DELETE)) {
            // The outcome of the delete arrives later as a DELETED or ERROR broadcast.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // In-process clients reach the public methods, such as selectCache and startDownload,
        // through this LocalBinder wrapper.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // The receivers go first, so no reply that arrives during teardown reaches this instance.
        // That includes the SAVED reply for the save started below, which this instance will never
        // see.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a save only if a status change came after the last SAVED reply. startSaving
        // registers the map under currentFilename first, so AudioCacheSaver can still find it
        // after the cache field is nulled below.
        saveIfChanged();

        // The map may live on in the static registry, so its callbacks are detached to stop it
        // from calling into a destroyed service.
        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    // region Loading and Saving

    private void startDownloadForeground(Notification notification) {
        // Each download start adds one to the counter. The DOWNLOADED, CANCELLED and ERROR
        // handlers take one off for pending downloads and leave foreground mode when it reaches
        // zero. Calling startForeground again with the same id replaces the shown notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Both timestamps start at zero, so a fresh service saves nothing until a status change moves
     * lastUsedTime forward.
     */
    private void saveIfChanged() {
        if (!hasUnsavedChanges()) {
            return;
        }
        startSaving(currentFilename, cache);
    }

    /**
     * Unlike saveIfChanged, this saves whether or not anything changed.
     */
    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * A request goes ahead only with a non-empty filename, a map, and a name other than the one
     * already being saved. Example: two saves for "a.dat" before its SAVED reply arrive, and the
     * second is dropped. A save for "b.dat" in between replaces savingFilename, so the later SAVED
     * for "a.dat" no longer matches and is ignored.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0
                && cache != null
                && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // add map to the registry for AudioCacheSaver to find
            registerCache(filename, cache);

            intent.putExtra(EXTRA_FILENAME, filename);
            // remember which file is being saved
            savingFilename = filename;
            // On Android O and later, a service started this way must itself call startForeground
            // soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Non-empty names only, and never the name already loading. The loader is started as a plain
     * service. Its LOADED, CANCELLED, FILE_NOT_FOUND or ERROR reply later clears loadingFilename.
     * If this name was queued, the queue entry is consumed here.
     */
    void startLoading(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    // endregion Loading and Saving

    // region Inter-service cache map registry

    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Static, so every component in the process shares one registry. It is created lazily as a
     * ConcurrentHashMap, which the worker services can read while this service writes. Passing a
     * null map removes the entry for that name. An empty name is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry != null) {
            if (cache != null) {
                cacheRegistry.put(filename, cache);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, for a name never registered, and before the first
     * registration creates the registry.
     */
    public static AudioCacheMap findRegisteredCache(String filename) {
        if (filename == null || filename.length() == 0) {
            return null;
        }
        if (cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /** The file of the uri's track in the screens' audio cache, or null when it has none on disk. */
    static String findCachedFile(String fromUri) {
        // A result is found only once something has registered a map under "audio_cache.dat". The
        // empty-string fallback keeps the File check from receiving null. A path comes back only
        // when the map has the item and the file is on disk.
        AudioCacheMap cache = findRegisteredCache("audio_cache.dat");
        String path = cache != null && cache.isCached(fromUri) ? cache.getFilePath(fromUri) : "";
        return path.length() > 0 && new File(path).exists() ? path : null;
    }

    // endregion Inter-service cache map registry

    // region Inter-service cache map access for merging and selecting a cache

    public final void mergeAndDelete(String filename) {
        // A null filename throws at this call. An empty one does nothing.
        if (filename.length() > 0) {
            // skip files already known to be missing
            boolean notFound = false;
            if (filename.length() > 0) {
                // The notfound_ flags written by markNotFound sit in private preferences and
                // survive restarts. A file reported missing, or one already merged, is therefore
                // not requested again by this method.
                SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean(KEY_NOTFOUND_PREFIX + filename, false);
                }
            }
            // if not the current cache, load it for merging
            if (!notFound && !filename.equals(currentFilename)) {
                // The EXTRA_MERGE_AND_DELETE flag travels back on the loader's reply. That sends a
                // LOADED reply to mergeCachedFile instead of switchCache, and a FILE_NOT_FOUND
                // reply to markNotFound. Asking for the current file is skipped, since it would
                // merge a map into itself.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Makes newFilename the current cache. If the registry already holds a map for it, that map is
     * adopted, optionally absorbing the old in-memory items. Otherwise a fresh map is created,
     * registered and loaded. In both cases currentFilename changes at once, before any load
     * completes.
     */
    private void switchCache(String newFilename, boolean mergeOldCache) {
        AudioCacheMap newCache = findRegisteredCache(newFilename);
        if (newCache == null) {
            // no registered map for this file yet: start with a new one (holding the old map's
            // items when merging) and load it
            AudioCacheMap oldCache = cache;
            // A new object is created so that the old map, which may still be registered under its
            // own name, is left untouched.
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            if (mergeOldCache && oldCache != null) {
                cache.mergeFrom(oldCache);
            }
            cache.statusCallback = statusBroadcaster;
            // Registered before loading starts. When the LOADED reply calls switchCache again with
            // this name, it finds this map and takes the second branch.
            registerCache(newFilename, cache);
            startLoading(newFilename);
        } else {
            // attach listeners
            newCache.deleteListener = deleteListener;
            // A registered map may have been created elsewhere or detached by onDestroy, so both
            // callbacks are re-attached before it becomes live.
            newCache.statusCallback = statusBroadcaster;
            // if merging is requested
            if (mergeOldCache) {
                // if we already had an in-memory cache
                if (cache != null && newCache != cache) {
                    // merge it into the newly-loaded one
                    newCache.mergeFrom(cache);
                }
            }
            // replace cache with the new one
            cache = newCache;
        }
        // remember the new filename
        currentFilename = newFilename;
    }

    // set and load the cache from the specified filename
    public final void selectCache(String newFilename) {
        // A null name throws at this call, and an empty one is ignored. Choosing the current name
        // again does nothing. With no current name yet, the new cache is adopted and the in-memory
        // items are merged into it. Otherwise the current map is registered and saved under its
        // old name first, then replaced without merging. With no map at all, the new one is
        // adopted directly.
        if (newFilename.length() <= 0) return;
        if (cache != null) {
            if (newFilename.equals(this.currentFilename)) return;
            if (currentFilename == null || currentFilename.length() <= 0) {
                switchCache(newFilename, true);
                return;
            }
            // Keeps the old map findable under its name, both for AudioCacheSaver and for a later
            // switch back through switchCache.
            registerCache(currentFilename, cache);
            saveCache(currentFilename);
        }
        switchCache(newFilename, false);
    }

    // endregion Inter-service cache map access for merging and selecting a cache

    // region Internal helpers

    private String currentFilename = "";
    /**
     * Name of the cache file whose load is in flight. It is null or "" when none is. Duplicate
     * load requests are dropped against it, and loader replies for other files are ignored.
     */
    private String loadingFilename;
    /**
     * A load waiting for the current save to finish. Each saver outcome starts it and then clears
     * it.
     */
    private String queuedFilename = "";
    /**
     * Name of the cache file whose save is in flight. It is null or "" when none is, and saver
     * replies are matched against it.
     */
    private String savingFilename;
    /**
     * Stamped on every status change and on each successful load or merge.
     */
    private long lastUsedTime; // for identifying unsaved changes
    /**
     * Stamped only when a SAVED reply matches savingFilename. A cancelled or failed save leaves
     * the changes counted as unsaved.
     */
    private long lastSavedTime; // for identifying unsaved changes

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Example: a status change at t=1000 with the last save at t=900 gives true. A SAVED reply at
     * t=1200 brings it back to false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return lastUsedTime > lastSavedTime;
    }

    // endregion Internal Helpers

    // region Download handling

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Number of downloads that went through startDownloadForeground and have not yet been counted
     * off. It is clamped at zero, and reaching zero ends foreground mode.
     */
    private int activeDownloads;
    /**
     * Package-private, so it can be read from outside the class as well as by the receivers and
     * broadcast helpers.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Source URIs with a download started or reported as downloading and not yet finished. It is
     * set back to null whenever its last entry is removed, so every reader checks for null.
     */
    private Set<String> pendingDownloads; // source uris
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Adding a URI that is already present leaves the set unchanged, so repeated DOWNLOADING
     * reports do not duplicate it.
     */
    private void markPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe on both the set and the URI, so a null URI is never reported as pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null
                && fromUri != null
                && pendingDownloads.contains(fromUri);
    }

    /**
     * The plain form of startDownload: no forced overwrite, no autoplay.
     */
    public final boolean requestDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused. Callers change its content text and progress before each build, so
     * the last values set carry over into later notifications.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or a download was
     * started. Returns false when there is no map, the URI is null or empty, or the device is
     * offline. In the pending case the autoplay intent is not sent.
     */
    public final boolean startDownload(final String fromUri, boolean overwrite,
            boolean autoPlay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (cache != null
                && fromUri != null && fromUri.length() > 0) {
            // An item the map lists as cached but whose file is gone falls through and is
            // downloaded again.
            if (!overwrite
                    && cache.isCached(fromUri)) {
                final String toPath = cache.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    // already in cache and overwrite not forced
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyCached(fromUri, toPath);
                    if (autoPlay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    return true;
                }
            }

            // When offline, nothing changes: no foreground mode, no status, no pending entry.
            if (ConnectivityUtil.isConnected()) {
                // as soon as the download starts, go into foreground mode
                startDownloadForeground(getNotificationBuilder().setContentText("").build());
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                File cacheDir = new File(cache.getDirectory());
                // The result of mkdirs is not checked. It also returns false when the directory
                // already exists.
                cacheDir.mkdirs(); // ensure the cache directory exists before trying to write to it
                // The map generates the file name and stores it for the URI. The path sent to the
                // downloader is then read back from the map, so both sides agree on where the file
                // goes.
                final String tempPath = cache.newFileName(fromUri);
                cache.setFileName(fromUri, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
                intent.putExtra("com.ixlerel.dev14664.app746455.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // The cache name is sent along and comes back in every reply. That lets
                // FileDownloaderReceiver tell replies for the current cache from replies for a
                // cache that has been switched away from since.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader always receives false here. The caller's overwrite flag only
                // decides whether the already-cached check above is skipped.
                intent.putExtra(EXTRA_OVERWRITE, false);
                // reject HTML responses
                ArrayList<String> errorMimes = new ArrayList<>();
                errorMimes.add("text/html");
                intent.putStringArrayListExtra("com.ixlerel.dev14664.app746455.extra.UNACCEPTABLE_MIME_TYPES", errorMimes);
                startService(intent);
                // The URI is marked only after the service has been started. Any isPending check
                // from here on returns true until a reply removes it.
                markPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items send a cancel to FileDownloader, and any other state is
     * ignored. The outcome arrives as that service's CANCELLED broadcast.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null
                && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState cacheState = cache.getStatus(fromUri);
            if (cacheState == CacheItem.CacheState.QUEUED
                    || cacheState == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.ixlerel.dev14664.app746455.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(intent);
            }
        }
    }

    // endregion Download handling

    // region Cached file handling

    public final boolean deleteCachedFile(final String fromUri) {
        // Also requires connectivity. It returns true whenever the map lists the URI as cached,
        // even though the delete itself finishes later. Success is reported as DELETED and failure
        // as ERROR with a message.
        if (cache != null
                && fromUri != null && fromUri.length() > 0
                && ConnectivityUtil.isConnected()) {
            // check whether the file is cached
            if (cache.isCached(fromUri)) {
                final String path = cache.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    // if the file exists, delete it
                    if (file.exists()) {
                        // On success the item is marked unavailable and READY before DELETED is
                        // broadcast. On failure the map entry is left as it was.
                        new FileDeleteTask(
                                new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public void onDeleteResult(boolean isSuccess) {
                                        if (isSuccess) {
                                            cache.setAvailable(fromUri, false);
                                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                            broadcastDeleted(fromUri, path);
                                        } else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                    } else {
                        // file doesn't exist, make sure status reflects it
                        cache.setAvailable(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    // endregion Cached file handling

    // region Cache map query and update delegates

    public final String getCacheDirectory() {
        // The delegates in this region give neutral answers when there is no map: "" for paths,
        // false for queries, CacheItem.empty() for items. Setters are then silently skipped.
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Asks the map's contains, while isCached below asks isCached. They are separate map queries,
     * and the download receivers use contains to accept replies.
     */
    public final boolean isReady(String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        } else {
            return false;
        }
    }

    public final boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        } else {
            return false;
        }
    }

    public final void setAvailable(String fromUri, boolean isAvailable) {
        if (cache != null) {
            cache.setAvailable(fromUri, isAvailable);
        }
    }

    public final void setSize(String fromUri, int fileSize) {
        if (cache != null) {
            cache.setSize(fromUri, fileSize);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheState cacheState) {
        if (cache != null) {
            cache.setStatus(fromUri, cacheState);
        }
    }

    public final void setSizeAndStatus(String fromUri, int fileSize, CacheItem.CacheState cacheState) {
        if (cache != null) {
            cache.setSizeAndStatus(fromUri, fileSize, cacheState);
        }
    }

    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        } else {
            return "";
        }
    }

    public final String getTempPath(String fromUri) {
        if (cache != null) {
            return cache.getTempPath(fromUri);
        } else {
            return "";
        }
    }

    // endregion Cache map query and update delegates

    // region Static Methods

    private static void markNotFound(Context context, String filename) {
        // apply writes the preferences asynchronously. The flag key is KEY_NOTFOUND_PREFIX
        // followed by the filename, for example "notfound_old.dat".
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(KEY_NOTFOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Folds a map loaded for merging into the service. The loaded map becomes service.cache after
     * absorbing the old in-memory items. It is then registered under the current name, its file is
     * deleted, and the name is flagged not found and removed from the registry. Returns false for
     * an empty name, for the current name, or when no map is registered under it.
     */
    private static boolean mergeCachedFile(AudioCacheService service, String filename) {
        if (filename != null && filename.length() > 0
                && !filename.equals(service.currentFilename)) {
            AudioCacheMap mergeSource = findRegisteredCache(filename);
            if (mergeSource != null) {
                // attach listeners
                mergeSource.deleteListener = service.deleteListener;
                // Callbacks are attached before the map becomes live, so its status changes reach
                // this service from the start.
                mergeSource.statusCallback = service.statusBroadcaster;
                // if we already had an in-memory cache
                if (mergeSource != service.cache
                        && service.cache != null) {
                    // copy it in
                    mergeSource.mergeFrom(service.cache);
                }
                // replace our in-memory cache with the new one
                service.cache = mergeSource;
                // Registered under the current name because the loaded map now stands in for the
                // current cache, and a later save writes it to that file.
                registerCache(service.currentFilename, service.cache);
                // test for physical existence of cache file
                File file = service.getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onDeleteResult(boolean isSuccess) {
                            // nothing to do
                        }
                    });
                    fileDeleteTask.execute(path);
                }
                // The flag is set whether or not the file existed, so mergeAndDelete will not ask
                // for this name again.
                markNotFound(service, filename);
                // merge done, remove the old cache map
                if (filename != null && filename.length() > 0
                        && cacheRegistry != null) {
                    cacheRegistry.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    private static void sendUpdaterRequest(AudioCacheService service, String audioCacheFilename,
            String fromUri, String toPath, Intent fromIntent) {
        // Nothing happens without a cache name, a URI and a path. An empty cache name would give
        // the updater no file to apply the change to.
        if (audioCacheFilename == null || audioCacheFilename.isEmpty()) {
            return;
        }
        if (fromUri != null && !fromUri.isEmpty()) {
            if (toPath != null && !toPath.isEmpty()) {
                Intent intent = new Intent("com.ixlerel.dev14664.app746455.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                        service.getApplicationContext(), AudioCacheUpdater.class);
                if (fromIntent != null) {
                    // Every extra from the downloader's reply is copied first, including autoplay
                    // and timestamp. The three extras set after it then override any entries with
                    // the same keys.
                    intent.putExtras(fromIntent.getExtras());
                }
                intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                intent.putExtra(AudioCacheService.EXTRA_KEY, fromUri);
                intent.putExtra(AudioCacheService.EXTRA_PATH, toPath);
                ContextCompat.startForegroundService(service, intent);
            }
        }
    }

    /**
     * Keeps the part after the last '/', or after the last '\' if there is no '/'. Example:
     * "/data/cache/song.mp3" gives "song.mp3", "C:\x\y.mp3" gives "y.mp3", a name with no
     * separator comes back unchanged, and null gives "".
     */
    private static String fileNameOf(String filename) {
        if (filename == null) {
            return "";
        }
        int pos = filename.lastIndexOf('/');
        if (pos < 0) {
            pos = filename.lastIndexOf('\\');
        }
        if (pos >= 0) {
            filename = filename.substring(pos + 1);
        }
        return filename;
    }

    // endregion Static Methods

    // region Cache map listeners

    private CacheStatusListener.StatusCallback statusListener;
    /**
     * Called by the map with the outcome of each delete it reports. Success is broadcast as
     * DELETED with the path, and failure as ERROR with a formatted message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(final String fromUri, final String path, boolean isSuccess) {
            if (isSuccess) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Java runs field initializers in textual order. deleteListener is declared above this line,
     * so the map receives it and not null.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    private CacheStatusListener.StatusCallback statusBroadcaster = new CacheStatusListener.StatusCallback() {
        // don't register; assign directly to cache in onCreate() and onDestroy()
        @Override
        public void onStatusChanged(final String fromUri, final CacheItem.CacheState cacheState) {
            // This stamp is what hasUnsavedChanges compares against lastSavedTime, so every status
            // change counts as an unsaved change.
            lastUsedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as the enum constant's name, so listeners receive a string and not
            // the enum.
            intent.putExtra(EXTRA_STATUS, cacheState.name());
            intent.putExtra(EXTRA_FILE, fromUri);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, cacheState);
            }
        }
    };

    /**
     * Handles AudioCacheLoader replies. Replies flagged for merging are kept apart from loads of
     * the current cache, and any other reply only counts when it matches the file in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14664.app746455.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // check which file the message is from
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A LOADED reply for a file that is neither being merged nor current is ignored.
                // That happens when selectCache moved to another file while the load ran.
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // On success, lastUsedTime is stamped so the merged map counts as unsaved
                        // and the next saveIfChanged persists it.
                        if (mergeCachedFile(AudioCacheService.this, filename)) {
                            lastUsedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // if our cache has changed in the meantime due to a select, don't load the old one
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastUsedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // loadingFilename is cleared only after a successful load, so repeat
                        // requests for the same file were dropped while it loaded.
                        loadingFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev14664.app746455.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in flight is reported. A stale cancellation leaves the state
                // alone.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.ixlerel.dev14664.app746455.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE, false);
                // For a merge, the missing file is flagged so mergeAndDelete skips it later, and
                // nothing is broadcast. For a normal load, listeners get a generic error with an
                // empty EXTRA_FILE.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.ixlerel.dev14664.app746455.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE, false);
                // Errors during a merge are dropped without setting the not-found flag, so a later
                // mergeAndDelete asks for the same file again.
                if (!mergeAndDelete
                        && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for the file in flight. Each outcome clears savingFilename
     * and then starts any queued load, so loading waits until the save is done. Only SAVED stamps
     * lastSavedTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14664.app746455.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // check which file the message is from
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null
                        && filename.equals(savingFilename)) {
                    lastSavedTime = System.currentTimeMillis();
                    // broadcast completion
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev14664.app746455.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev14664.app746455.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. A reply is accepted when it names the current cache file, or
     * when its URI is in the live map. Accepted replies update the map, the pending set and
     * foreground mode. A DOWNLOADED reply for another cache is also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // identify which cache sent this message
            String audioCacheFilename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // False for a missing cache name, so such replies are accepted only through the map
            // lookup.
            boolean isForCurrentCache = audioCacheFilename != null
                    && audioCacheFilename.equals(currentFilename);
            if ("com.ixlerel.dev14664.app746455.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (isForCurrentCache
                        || (cache.contains(fromUri)))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Also covers downloads this instance did not start itself. They then count as
                    // pending for the completion handling below.
                    markPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // check if it's a completion message
            if ("com.ixlerel.dev14664.app746455.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // check which file it's for
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrentCache
                            || (cache.contains(fromUri))) {
                        // and where it was saved
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The file is marked available before the DOWNLOADED status fires, so
                        // listeners reacting to the status see an available item.
                        cache.setAvailable(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // handle autoplay
                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoPlay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // handle download state
                        boolean wasPending = isForCurrentCache
                                || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // handle foreground state
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // if the file belongs to another cache, handle corresponding updates in that cache
                    if (!isForCurrentCache) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        sendUpdaterRequest(AudioCacheService.this,
                                audioCacheFilename, fromUri, toPath, intent);
                    }
                }
            } else if ("com.ixlerel.dev14664.app746455.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (isForCurrentCache
                        || (cache.contains(fromUri)))) {
                    // Missing byte counts default to zero. Both are cast to int for setProgress,
                    // and the file name is shown as the content text.
                    long currentBytes = intent.getLongExtra("com.ixlerel.dev14664.app746455.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixlerel.dev14664.app746455.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String toName = "";
                    if (toPath != null) {
                        toName = fileNameOf(toPath);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(toName)
                            .setProgress((int) totalBytes, (int) currentBytes, false)
                            .build();
                    // Posted with the same id as the foreground notification, so it updates that
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.ixlerel.dev14664.app746455.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (isForCurrentCache
                        || cache.contains(fromUri))) {
                    // The item is marked CANCELLED for any accepted reply. Only a pending or
                    // current-cache download changes the counter.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isForCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev14664.app746455.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (isForCurrentCache
                        || cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    // The downloader's own message is passed on together with the URI when
                    // present. Otherwise listeners get the generic error with an empty EXTRA_FILE.
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        errorIntent.putExtra(EXTRA_FILE, fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isForCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads applied to another cache file. Only SAVED is
     * broadcast and can autoplay. Every outcome releases the URI from the pending set and the
     * foreground counter if it was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14664.app746455.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
                    // The autoplay flag and intent come back from the downloader's extras, which
                    // sendUpdaterRequest copied into the updater request.
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoPlay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast whether or not the URI was pending. Only a pending
                    // URI is removed and taken off the counter.
                    boolean wasPending = isPending(fromUri);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.ixlerel.dev14664.app746455.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean wasPending = isPending(fromUri);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev14664.app746455.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean wasPending = isPending(fromUri);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // endregion Cache map listeners

    // region Broadcast for local listeners

    final static String ACTION_SAVE_CACHE =
            "com.ixlerel.dev14664.app746455.AudioCache.action.SAVE_CACHE";
    /**
     * The action strings must match those used by callers that start this service. onStartCommand
     * compares them with equals.
     */
    final static String ACTION_LOAD_CACHE =
            "com.ixlerel.dev14664.app746455.AudioCache.action.LOAD_CACHE";
    final static String ACTION_SET_ITEM =
            "com.ixlerel.dev14664.app746455.AudioCache.action.SET_ITEM";
    final static String ACTION_DOWNLOAD =
            "com.ixlerel.dev14664.app746455.AudioCache.action.DOWNLOAD";
    public final static String ACTION_START =
            "com.ixlerel.dev14664.app746455.AudioCache.action.START";
    public final static String ACTION_DELETE =
            "com.ixlerel.dev14664.app746455.AudioCache.action.DELETE";
    /**
     * The extras marked as used by FileDownloader are shared keys, and must match the strings that
     * service reads and sends back.
     */
    final static String EXTRA_AUDIO_CACHE_FILENAME =
            "com.ixlerel.dev14664.app746455.extra.AUDIO_CACHE_FILENAME"; // used by FileDownloader
    final static String EXTRA_FROM_URI =
            "com.ixlerel.dev14664.app746455.extra.FROM_URI"; // used by FileDownloader
    final static String EXTRA_TO_PATH =
            "com.ixlerel.dev14664.app746455.extra.TO_PATH"; // ^
    final static String EXTRA_OVERWRITE =
            "com.ixlerel.dev14664.app746455.extra.OVERWRITE"; // ^
    final static String EXTRA_FILENAME =
            "com.ixlerel.dev14664.app746455.extra.FILENAME";
    final static String EXTRA_ONLY_IF_CHANGED =
            "com.ixlerel.dev14664.app746455.extra.ONLY_IF_CHANGED";
    final static String EXTRA_MERGE_AND_DELETE =
            "com.ixlerel.dev14664.app746455.extra.MERGE_AND_DELETE";

    // remembers cache files known to be missing
    private static final String SHARED_PREFS_NAME = "AudioCacheService";
    /**
     * Combined with a cache filename to form the per-file flag key in the SharedPreferences file
     * named above.
     */
    private static final String KEY_NOTFOUND_PREFIX = "notfound_";

    final static String EXTRA_KEY =
            "com.ixlerel.dev14664.app746455.extra.KEY";
    final static String EXTRA_PATH =
            "com.ixlerel.dev14664.app746455.extra.PATH";
    final static String EXTRA_AUTOPLAY =
            "com.ixlerel.dev14664.app746455.extra.AUTOPLAY";
    final static String EXTRA_AUTOPLAY_INTENT =
            "com.ixlerel.dev14664.app746455.extra.AUTOPLAY_INTENT";
    final static String EXTRA_TIMESTAMP =
            "com.ixlerel.dev14664.app746455.extra.TIMESTAMP";

    /**
     * Outgoing local broadcasts for listeners in the app. Every helper below adds
     * CATEGORY_DEFAULT, so receiver filters need that category too.
     */
    public final static String BROADCAST_SAVED =
            "com.ixlerel.dev14664.app746455.AudioCache.broadcast.SAVED";
    public final static String BROADCAST_LOADED =
            "com.ixlerel.dev14664.app746455.AudioCache.broadcast.LOADED";
    final static String BROADCAST_CANCELLED =
            "com.ixlerel.dev14664.app746455.AudioCache.broadcast.CANCELLED";
    final static String BROADCAST_ERROR =
            "com.ixlerel.dev14664.app746455.AudioCache.broadcast.ERROR";
    public final static String BROADCAST_DOWNLOADING =
            "com.ixlerel.dev14664.app746455.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_DOWNLOADED =
            "com.ixlerel.dev14664.app746455.AudioCache.broadcast.DOWNLOADED";
    public final static String BROADCAST_DELETED =
            "com.ixlerel.dev14664.app746455.AudioCache.broadcast.DELETED";
    final static String BROADCAST_ALREADY_IN_CACHE =
            "com.ixlerel.dev14664.app746455.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Sent by statusBroadcaster with EXTRA_STATUS holding the state's enum name and EXTRA_FILE
     * holding the source URI.
     */
    private final static String BROADCAST_STATUS_CHANGE =
            "com.ixlerel.dev14664.app746455.AudioCache.broadcast.STATUS_CHANGE";
    private final static String EXTRA_STATUS =
            "com.ixlerel.dev14664.app746455.extra.STATUS";
    private final static String EXTRA_FILE =
            "com.ixlerel.dev14664.app746455.extra.FILE";
    final static String EXTRA_ERROR_MESSAGE =
            "com.ixlerel.dev14664.app746455.extra.ERROR_MESSAGE";

    /**
     * Carries the saved cache filename. It is sent only for a SAVED reply that matched
     * savingFilename.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Called for a download of the current cache and for one applied by AudioCacheUpdater to
     * another cache, so listeners cannot tell the two apart from this broadcast.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when startDownload finds the file already on disk.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends no message, and EXTRA_FILE is "". Listeners learn only that something failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers in this class pass a source URI as filename, and it is sent as EXTRA_FILE alongside
     * the message.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // endregion Broadcast for local listeners

    // region Configuration

    static int defaultCacheSize() {
        // The fixed value passed as the size argument to every AudioCacheMap this service creates:
        // in the field initializer, in onCreate and in switchCache.
        return 1024;
    }

    // endregion Configuration
}
