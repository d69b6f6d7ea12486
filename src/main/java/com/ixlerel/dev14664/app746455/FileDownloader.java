/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each
 * broadcast carries the request's extras plus the source URI. onHandleIntent reads the request,
 * and downloadFile resolves the target file, holds a Wi-Fi lock and hands the transfer to
 * ResumableDownloader with a DownloadProgressListener that broadcasts progress. Cancel requests
 * are handled in onStartCommand on the main thread. It matches them against the volatile
 * currentUri and timestamp of the running job and sets the cancelled flags on the service and the
 * listener. The listener returns that flag from onProgress. onCreate must run before any
 * broadcast, since it sets broadcastManager.
 */
package com.ixlerel.dev14664.app746455;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous file downloads
 * via a service with progress notification callbacks.
 */
public class FileDownloader extends IntentService {

    /**
     * Cancel requests are acted on in onStartCommand, not in onHandleIntent, so they take effect
     * while a download is still running.
     */
    private static final String ACTION_CANCEL =
            "com.ixlerel.dev14664.app746455.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI =
            "com.ixlerel.dev14664.app746455.extra.FROM_URI";
    /**
     * A cancel request may carry a timestamp so that it only matches the request it was meant for;
     * 0 means no timestamp.
     */
    private static final String EXTRA_TIMESTAMP =
            "com.ixlerel.dev14664.app746455.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH =
            "com.ixlerel.dev14664.app746455.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER =
            "com.ixlerel.dev14664.app746455.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE =
            "com.ixlerel.dev14664.app746455.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.ixlerel.dev14664.app746455.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES =
            "com.ixlerel.dev14664.app746455.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES =
            "com.ixlerel.dev14664.app746455.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.ixlerel.dev14664.app746455.extra.ERROR_MESSAGE";

    private static final String BROADCAST_DOWNLOADING =
            "com.ixlerel.dev14664.app746455.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS =
            "com.ixlerel.dev14664.app746455.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED =
            "com.ixlerel.dev14664.app746455.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED =
            "com.ixlerel.dev14664.app746455.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR =
            "com.ixlerel.dev14664.app746455.FileDownloader.broadcast.ERROR";

    /**
     * A new listener is made for each download. onStartCommand and onDestroy reach it from the
     * main thread to flag cancellation.
     */
    DownloadProgressListener progressListener;

    private volatile boolean cancelled;
    /**
     * Written by the worker thread in onHandleIntent and read by onStartCommand on the main
     * thread, hence volatile.
     */
    private volatile String currentUri;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // The name is given to the IntentService worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /* Called by the system every time a client starts the service by calling startService(Intent) */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents reach onHandleIntent one after another, so a queued cancel would only be
            // seen after the current download ended; it is checked here instead.
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // Example: a cancel stamped 100 while the running job is stamped 200 gives ageOK
                // false, so an older cancel for the same URI cannot stop a newer request. If
                // either stamp is 0, the check is skipped.
                boolean ageOK = true;
                if (cancelTimestamp != 0 && timestamp != 0) {
                    ageOK = cancelTimestamp >= timestamp;
                }

                // A cancel with no URI matches whatever is running. An empty URI never matches.
                // Otherwise the URI must equal the running one and pass the age check.
                if (cancelUri == null ||
                        (cancelUri.length() > 0 && cancelUri.equals(currentUri) && ageOK)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    sendCancelled(currentUri, intent);
                    // stopSelf() without a start id ends the service even when other start
                    // requests are still pending.
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, is still passed on and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Flags the listener as well, so a transfer still running on the worker thread learns of
        // the shutdown through onProgress.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * This callback is executed on a worker thread, so it is OK to spend
     * significant time doing transfer
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was acted on in onStartCommand; it is queued only so the service stops in turn.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Published before the download starts so that onStartCommand can match cancel requests
        // against this job.
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);

        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Existing files are replaced unless the request sets overwrite to false.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (currentUri == null || toPath == null) {
            sendError(currentUri,
                    getString(R.string.error_invalid_parameters),
                    intent);
            return;
        }

        File downloadedFile = downloadFile(
                currentUri,
                toPath,
                acceptHeader,
                unacceptableMimeTypes,
                overwrite,
                intent);

        // Cancellation wins over a finished result. A cancel matched in onStartCommand has already
        // broadcast CANCELLED once, and this sends it again from the worker.
        if (cancelled) {
            sendCancelled(currentUri, intent);
            return;
        }

        // A null result means downloadFile already broadcast an error.
        if (downloadedFile != null) {
            final String sFromUri = currentUri;
            final String sToPath = downloadedFile.getAbsolutePath();

            final Intent dIntent = new Intent();
            dIntent.setAction(BROADCAST_DOWNLOADED);
            dIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) { // add all extras from incoming intent
                dIntent.putExtras(intent.getExtras());
            }
            dIntent.putExtra(EXTRA_FROM_URI, sFromUri);
            dIntent.putExtra(EXTRA_TO_PATH, sToPath);
            broadcastManager.sendBroadcast(dIntent);
        }
    }

    /**
     * Download a file to the destination while holding a Wi-Fi lock.
     */
    private File downloadFile(String source, String destination, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent) {
        // onHandleIntent checks the same parameters earlier, so this only matters for other
        // callers.
        if (source == null || destination == null) return null;

        File result = null;
        File destinationFile = new File(destination);
        // Detect a download case when "destinationFile" denotes a directory
        if (destinationFile.isDirectory()) {
            String filename = URLUtil.guessFileName(source, null, null);
            if (filename == null) {
                // This is not an IOException, so it is not caught below and leaves onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                destinationFile = new File(destinationFile, filename);
            }
        }

        // If "overwrite" is not allowed and our file is already here - return
        if (!overwrite && destinationFile.exists()) {
            // An existing file counts as success: no DOWNLOADING or progress is sent, but
            // onHandleIntent still broadcasts DOWNLOADED.
            return destinationFile;
        }

        // Keeps the Wi-Fi radio fully active for the length of the transfer.
        final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, a single release frees the lock however many times
                // it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring fails, the error is only logged and the download goes on
                    // without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException exception) {
                    exception.printStackTrace();
                }
            }

            final String sFromUri = source;
            final String sToPath = destinationFile.getAbsolutePath();

            // Announces the start with the resolved absolute path, which may differ from the
            // requested one when a directory was given.
            final Intent dIntent = new Intent();
            dIntent.setAction(BROADCAST_DOWNLOADING);
            dIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) { // add all extras from incoming intent
                dIntent.putExtras(originalIntent.getExtras());
            }
            dIntent.putExtra(EXTRA_FROM_URI, sFromUri);
            dIntent.putExtra(EXTRA_TO_PATH, sToPath);
            broadcastManager.sendBroadcast(dIntent);

            // Gets its own copy of the request intent, whose extras are added to every progress
            // broadcast.
            progressListener = new DownloadProgressListener(sFromUri, new Intent(originalIntent));
            ResumableDownloader.download(source, destinationFile, acceptHeader,
                    unacceptableMimeTypes,
                    progressListener);
            // Reached only if download returns without throwing an IOException.
            result = destinationFile;
        } catch (IOException e) {
            e.printStackTrace();
            // The exception message becomes the error text; result stays null.
            sendError(source,
                    e.getMessage(),
                    originalIntent);
        } finally {
            // Runs on every path, including runtime exceptions, so the lock is never left held
            // after this method.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return result;
    }

    private void sendCancelled(String uri, Intent intent) {
        final Intent sIntent = new Intent();
        sIntent.setAction(BROADCAST_CANCELLED);
        sIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // Copies all extras of the request, then replaces FROM_URI with the URI being
            // reported.
            sIntent.putExtras(intent);
        }
        sIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastManager.sendBroadcast(sIntent);
    }

    private void sendError(String uri, String message, Intent intent) {
        final Intent sIntent = new Intent();
        sIntent.setAction(BROADCAST_ERROR);
        sIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            sIntent.putExtras(intent);
        }
        sIntent.putExtra(EXTRA_FROM_URI, uri);
        // The message may be null when the exception carried none.
        sIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(sIntent);
    }

    /**
     * Internal listener that broadcasts the download progress of one file
     * and reports whether the download was cancelled.
     */
    final class DownloadProgressListener implements ResumableDownloader.DownloadCallback {

        private String fromUri;
        /**
         * Written from the main thread by the service while the worker thread reads it in
         * onProgress.
         */
        volatile boolean cancelled;
        /**
         * Stays 0 until setTotalBytes is called, and is then sent with every progress broadcast.
         */
        private long totalBytes;

        private Intent originalIntent;

        DownloadProgressListener(String uri, Intent originalIntent) {
            fromUri = uri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total, but never under 2 MiB. A 100 MiB file gives 5 MiB chunks; a 10 MiB
            // file, or an unknown total of 0, gives 2 MiB. Beyond an int, the cast caps the value
            // at Integer.MAX_VALUE.
            return (int) Math.max(totalBytes * 0.05, 2.0 * 1024.0 * 1024.0);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After cancellation no more progress is broadcast, and the returned true reports the
            // cancel to the caller.
            if (!cancelled) {
                sendProgress(fromUri, progressBytes, totalBytes);
            }
            return cancelled;
        }

        void sendProgress(String uri, long progressBytes, long totalBytes) {
            final Intent sIntent = new Intent();
            sIntent.setAction(BROADCAST_PROGRESS);
            sIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                // Extras come from the copy made when the listener was created, so later changes
                // to the request do not show up here.
                sIntent.putExtras(originalIntent.getExtras());
            }
            sIntent.putExtra(EXTRA_FROM_URI, uri);
            sIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            sIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(sIntent);
        }
    }
}
