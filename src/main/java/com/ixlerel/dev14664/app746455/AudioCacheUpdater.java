/*
 * Records one finished audio download in an on-disk cache map: it loads the map from the named
 * file, marks the key as downloaded under the base name of the given path, and saves the map back.
 * Each load or save runs with a new cancel token, which is stored in activeTask. A CANCEL intent
 * on the main thread or destruction of the service can then stop the step in progress on the
 * worker thread. Outcomes go out as local saved, cancelled or error broadcasts that carry the
 * request's extras. On Android O and later the service stays in the foreground with a quiet
 * notification while an intent is being handled.
 */
package com.ixlerel.dev14664.app746455;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService
{
    private static final String ACTION_SET_DOWNLOADED = "com.ixlerel.dev14664.app746455.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_CANCEL = "com.ixlerel.dev14664.app746455.AudioCacheUpdater.action.CANCEL";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlerel.dev14664.app746455.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.ixlerel.dev14664.app746455.extra.KEY";
    private static final String EXTRA_PATH = "com.ixlerel.dev14664.app746455.extra.PATH";
    /**
     * Each of these three broadcasts copies the extras of the request that caused it, so receivers
     * can match a result to its key and path.
     */
    private static final String BROADCAST_SAVED = "com.ixlerel.dev14664.app746455.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.ixlerel.dev14664.app746455.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev14664.app746455.AudioCacheUpdater.broadcast.ERROR";

    /**
     * True between startForeground and stopForeground, so each place that leaves the foreground
     * does so only once.
     */
    private boolean foreground;
    private LocalBroadcastManager broadcastManager;
    /**
     * Token of the load or save now running in onHandleIntent; onStartCommand and onDestroy read
     * it on the main thread to cancel that step, and it is null between steps.
     */
    private CancelToken activeTask;

    /**
     * The same channel and notification id are used on every start, so repeated startForeground
     * calls update one notification instead of adding new ones.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26, and this one must be registered before onStartCommand
        // builds a notification that names channelId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel ch = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Hidden on the lock screen, with no badge, light or vibration, so the save status
            // stays silent.
            ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            ch.setShowBadge(false);
            ch.enableLights(false);
            ch.enableVibration(false);
            notificationManager.createNotificationChannel(ch);
        }
    }

    @Override
    public void onDestroy()
    {
        // A load or save still running on the worker thread is told to stop rather than carry on
        // after the service is torn down.
        if (activeTask != null)
        {
            activeTask.cancel();
            activeTask = null;
        }
        if (foreground)
        {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // On O and later every non-null start, CANCEL included, enters the foreground before
            // the intent is queued; the end of onHandleIntent or the cancel branch below leaves it
            // again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(notificationId, notification);
            }
            final String action = intent.getAction();
            if (action != null)
            {
                // IntentService handles queued intents one at a time, so a CANCEL that waited in
                // the queue would only run after the save it targets; it is therefore acted on
                // here, on arrival.
                if (ACTION_CANCEL.equals(action))
                {
                    if (activeTask != null)
                        activeTask.cancel();
                    stopForeground(true);
                    foreground = false;
                    // stopSelf with no start id stops the service even while more intents are
                    // queued, which leads to onDestroy.
                    stopSelf();
                }
            }
        }

        // The superclass queues the intent for onHandleIntent, so CANCEL also arrives there, where
        // it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The label lets each outcome jump straight to the foreground teardown at the end of the
        // method.
        handling:
        if (intent != null)
        {
            final String action = intent.getAction();
            // The file name, key and path must each be present and non-empty; a missing or empty
            // value sends the error broadcast instead.
            if (ACTION_SET_DOWNLOADED.equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                if (filename != null && filename.length() > 0)
                {
                    final String key = intent.getStringExtra(EXTRA_KEY);
                    if (key != null && key.length() > 0)
                    {
                        final String path = intent.getStringExtra(EXTRA_PATH);
                        if (path != null && path.length() > 0)
                        {
                            final AudioCacheMap map = new AudioCacheMap();
                            // The token is stored in activeTask before load starts, so a CANCEL
                            // that arrives during the load can reach it.
                            CancelToken task = activeTask = new SimpleCancelToken();
                            try
                            {
                                map.load(this, filename, task);
                                // load can return normally after being cancelled, so the token is
                                // checked afterwards; onDestroy may have cleared the field by then.
                                if (task.isCancelled())
                                {
                                    sendCancelledBroadcast(intent);
                                    activeTask = null;
                                    break handling;
                                }
                                else
                                {
                                    activeTask = null;
                                }
                            }
                            catch (FileNotFoundException e)
                            {
                                // Continue without an existing cache file
                            }
                            catch (IOException e)
                            {
                                // Any read failure other than a missing file ends the request with
                                // an error broadcast, and the map is not written.
                                e.printStackTrace();
                                sendErrorBroadcast(intent);
                                activeTask = null;
                                break handling;
                            }
                            // Only the last path segment is stored; a path of /a/b/track.mp3
                            // records track.mp3 for the key.
                            map.setFileName(key, new File(path).getName());
                            map.setAvailable(key, true);
                            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                            if (filename != null && filename.length() > 0)
                            {
                                // The save gets its own token, so a cancel aimed at the finished
                                // load cannot affect it.
                                task = activeTask = new SimpleCancelToken();
                                try
                                {
                                    map.save(this, filename, task);
                                    if (task.isCancelled())
                                    {
                                        sendCancelledBroadcast(intent);
                                        break handling;
                                    }
                                    else
                                    {
                                        activeTask = null;
                                    }
                                    // Reached only when save returned without being cancelled.
                                    Intent savedIntent = new Intent();
                                    savedIntent.setAction(BROADCAST_SAVED);
                                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null)
                                        savedIntent.putExtras(intent.getExtras());
                                    broadcastManager.sendBroadcast(savedIntent);
                                    break handling;
                                }
                                catch (IOException e)
                                {
                                    // A failed save falls out of the if and reaches the error
                                    // broadcast below.
                                    e.printStackTrace();
                                }
                            }
                            // Reached only when save threw an IOException.
                            sendErrorBroadcast(intent);
                        }
                        else
                            sendErrorBroadcast(intent);
                    }
                    else
                        sendErrorBroadcast(intent);
                }
                else
                    sendErrorBroadcast(intent);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
        // Runs after every handled intent, including the queued CANCEL, so the notification goes
        // away once the work ends.
        if (foreground)
        {
            stopForeground(true);
            foreground = false;
        }
    }

    /**
     * Reports that the load or save stopped on a cancel and carries the request's extras.
     */
    private void sendCancelledBroadcast(Intent intent)
    {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_CANCELLED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            messageIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Reports a missing argument or a failed read or write, with the request's extras attached.
     */
    private void sendErrorBroadcast(Intent intent)
    {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            messageIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(messageIntent);
    }
}
