/*
 * Saves a registered cache map to its file on the IntentService worker thread and answers each
 * request with one local broadcast. The map is found by the same file name it will be written to,
 * so registration must come before the save request. On API 26 and later, every start command
 * first puts the service in the foreground. onDestroy cancels the running save through the shared
 * volatile token and removes the notification.
 */
package com.ixlerel.dev14664.app746455;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with {@link AudioCacheService#registerCache} under a file name (extra
 * FILENAME) to that file on a worker thread, then replies with a local broadcast: SAVED, CANCELLED
 * or ERROR, carrying FILENAME. It is started as a foreground service, so on API 26 and later it
 * shows the "saving" notification, on the channel AudioCacheService (its only starter) made,
 * while it runs.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The reply actions, each sent with CATEGORY_DEFAULT.
     */
    static final String BROADCAST_SAVED =
            "com.ixlerel.dev14664.app746455.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED =
            "com.ixlerel.dev14664.app746455.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR =
            "com.ixlerel.dev14664.app746455.AudioCacheSaver.broadcast.ERROR";

    /** Token of the running save; onDestroy cancels it. */
    private volatile CancelToken activeTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started as a foreground service on API 26+ must call startForeground soon
        // after starting or the system stops it. This runs on the main thread for each request,
        // before the intent is queued.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_save_notification,
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.audio_notification_saving))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(R.drawable.ic_save_white_24dp)
                            .setShowWhen(false)
                            .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Copied into a local because the worker thread may clear the field between the test and
        // the cancel.
        CancelToken task = activeTask;
        if (task != null) {
            task.cancel();
        }
        // true also removes the saving notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // No map registered under the name gives an ERROR reply, and the file is not touched.
        AudioCacheMap map = AudioCacheService.findRegisteredCache(filename);
        // ERROR is the default, covering both a missing map and a failed write.
        String reply = BROADCAST_ERROR;
        if (map != null) {
            CancelToken task = new SimpleCancelToken();
            activeTask = task;
            try {
                map.save(this, filename, task);
                // A cancelled save returned before opening the file, so CANCELLED means the file
                // is unchanged.
                reply = task.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Cleared even when save throws, so onDestroy never cancels a save that has
                // already ended.
                activeTask = null;
            }
        }
        Intent replyIntent = new Intent(reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
