/*
 * Answers static network and storage checks from a Context kept in a static field; init must run
 * before isConnected can report true. isDownloadAllowed combines both checks and asks the network
 * first. Storage is judged on AudioCacheMap's directory field, read again at each call.
 */
package com.ixlerel.dev14664.app746455;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Whether the network and the cache storage can be used. The callers pass no Context, so
 * AudioCacheService hands the application context over once, in its onCreate.
 */
public final class ConnectivityUtil {

    private static Context appContext;

    private ConnectivityUtil() {
    }

    static void init(Context context) {
        // Keeps the application context rather than the caller's, so the static field holds no
        // activity or service alive.
        appContext = context.getApplicationContext();
    }

    /** True when a network is up. */
    public static boolean isConnected() {
        // Before init every network check answers false, so isDownloadAllowed is false too.
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** True when the cache directory is there, or can be made, and can be written. */
    public static boolean isStorageAvailable() {
        File directory = AudioCacheMap.directory;
        // Creates the directory as a side effect when it is missing; a null directory counts as
        // unavailable.
        return directory != null && (directory.isDirectory() || directory.mkdirs()) && directory.canWrite();
    }

    /** A download needs both a network and somewhere to store the file. */
    public static boolean isDownloadAllowed() {
        // When there is no network, the storage check and its mkdirs are skipped.
        return isConnected() && isStorageAvailable();
    }
}
