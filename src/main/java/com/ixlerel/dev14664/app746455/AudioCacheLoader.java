/*
 * Loads a saved cache map on the IntentService worker thread, one request at a time, and answers
 * each request with exactly one local broadcast. A new map is filled from the file and registered
 * only if the load neither failed nor was cancelled. onDestroy reaches the running load through
 * the shared volatile token and cancels it, which turns the reply into CANCELLED.
 */
package com.ixlerel.dev14664.app746455;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map file (extra FILENAME) on a worker thread, registers the map with
 * {@link AudioCacheService#registerCache} under that name and then replies with a local broadcast:
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, carrying FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The reply actions; each reply also carries CATEGORY_DEFAULT, which receivers' filters must
     * include.
     */
    static final String BROADCAST_LOADED =
            "com.ixlerel.dev14664.app746455.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND =
            "com.ixlerel.dev14664.app746455.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED =
            "com.ixlerel.dev14664.app746455.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR =
            "com.ixlerel.dev14664.app746455.AudioCacheLoader.broadcast.ERROR";

    /** Token of the running load; onDestroy cancels it. */
    private volatile CancelToken activeTask;

    public AudioCacheLoader() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Copied into a local because the worker thread may clear the field between the null test
        // and the cancel.
        CancelToken task = activeTask;
        if (task != null) {
            // Makes load return before its next item, so the reply becomes CANCELLED.
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String reply;
        // A fresh map for every request; on success, this map is the one registered under the file
        // name.
        AudioCacheMap map = new AudioCacheMap();
        CancelToken task = new SimpleCancelToken();
        // Published before load starts, so onDestroy can cancel a load in progress.
        activeTask = task;
        try {
            map.load(this, filename, task);
            // A cancelled load leaves the map part-filled, so it is never registered.
            if (task.isCancelled()) {
                reply = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.registerCache(filename, map);
                reply = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            reply = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            reply = BROADCAST_ERROR;
        } finally {
            // Cleared even when load throws, so onDestroy never cancels a load that has already
            // ended.
            activeTask = null;
        }
        Intent replyIntent = new Intent(reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // MERGE_AND_DELETE is copied from the request unchanged (false when absent), so the
        // receiver knows what the load was for.
        replyIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
