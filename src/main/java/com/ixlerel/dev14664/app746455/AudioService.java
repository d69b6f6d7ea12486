/*
 * Plays a playlist's tracks with a MediaPlayer and keeps the screens and a foreground notification
 * in step. Intents to onStartCommand carry play, pause, stop, next and previous. A PLAY for a
 * playlist it does not hold sends the playlist's load PendingIntent and waits until a manager
 * hands the list back through the static onPlaylistLoaded hook. startTrack prepares each track
 * from an asset, the audio cache or the network. onPrepared, onCompletion and onError then drive
 * the next step. Every state change goes through setState, which mirrors the state into the
 * playlist, broadcasts it, schedules the position ticker and starts the foreground notification or
 * stops the service.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer, commanded by explicit intents (the action
 * getters) and bound by the audio screens through a {@link LocalBinder}. What happens is told to
 * the screens by local broadcasts; while a track is on, a notification opens the screen the
 * playlist belongs to ({@link Playlist#id} is that screen's class name).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Playing, Preparing, Stopped, Paused }

    private static final String PACKAGE = "com.ixlerel.dev14664.app746455";

    public static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    public static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    public static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    public static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    /**
     * The manager prefix builds "<prefix>broadcast.ERROR", the action used to hear that a playlist
     * load failed.
     */
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE + ".extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PACKAGE + ".extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

    private static final String TAG = "AudioService";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * While playing, the position is broadcast once a second.
     */
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The running service, for the playlist managers' static hooks. Main thread only. */
    private static AudioService instance;

    /** Failed tracks in a row; when every track of the list has failed, playback stops. */
    public int errorCount;

    private MediaPlayer player;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    /** The current track plays from its file in the audio cache. */
    private boolean fromCache;
    private String nowPlayingText = "";
    private int playerType;
    /** A PLAY of the paused track resumes it; false makes the next PLAY start the track over. */
    private boolean autoResume = true;

    /** A PLAY waiting for the playlist of this id to be loaded by its manager. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private BroadcastReceiver loadErrorReceiver;

    private LocalBroadcastManager broadcastManager;
    private Handler mainHandler;

    /**
     * Reposts itself only while Playing. setState removes it on every change, so at most one tick
     * is queued.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                broadcastPosition();
                mainHandler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /** A manager loaded a playlist: a PLAY waiting for it plays its track now. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Posted to the main looper because the hook may be called from another thread, and
        // instance is read and written only on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.takePendingPlaylist(playlist);
                }
            }
        });
    }

    /** A manager expanded a playlist: a PLAY waiting for it plays its track now. */
    public static void onPlaylistExpanded(Playlist playlist) {
        // An expanded playlist is handled exactly like a loaded one.
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind without the extra keeps the previous player type, which later state broadcasts
        // carry.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A load is sent only when the requested id differs from the held playlist's. For
            // example, holding "A", a PLAY for "B" with a load intent loads B, while a PLAY for
            // "A" or one with no load intent plays from the held list.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                        intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // The track changes only when the playlist reports that it moved.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                changeTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                changeTrack();
            }
        }
        // After the system kills the service, it is not recreated.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unregisterLoadErrorReceiver();
        mainHandler.removeCallbacks(positionTicker);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands the playlist over; the track on goes on, and what follows comes from this list. */
    public void setPlaylist(Playlist playlist) {
        // The player is not touched; only the source of later tracks changes.
        this.playlist = playlist;
        if (playlist != null) {
            // The new list takes on the current state, so it mirrors the player from the start.
            playlist.playerState = state;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Playing a track straight from the network, not from its file in the audio cache. */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.isWebUri() && !fromCache;
    }

    /** A track is on: preparing, playing or paused. */
    public boolean hasTrack() {
        return currentItem != null && state != PlayerState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private boolean isPrepared() {
        // The MediaPlayer can report position and duration only once prepared, so Preparing counts
        // as unknown.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    /** The position in the track in ms; -1 when unknown. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in ms; -1 when unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            // Broadcast at once, so screens update without waiting up to a second for the ticker.
            broadcastPosition();
        }
    }

    /** Plays the track at the index; -1 means the playlist's current track, or the first. */
    private void play(int index) {
        boolean resume = autoResume;
        // autoResume is one-shot: each PLAY reads it and restores the default.
        autoResume = true;
        if (playlist == null || playlist.size() == 0) {
            // With no usable playlist, only an error is sent; the state is unchanged.
            broadcastError(getString(R.string.audio_error_no_playlist));
            return;
        }
        if (index == -1) {
            // For example, a current index of 3 in a 5-track list plays track 3, while -1 or 9
            // falls back to track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resuming needs the paused player and the same track by uri; otherwise the track starts
        // over.
        if (resume && state == PlayerState.Paused && player != null
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlayerState.Playing);
        } else if (playlist.isValidIndex(index)) {
            startTrack(index);
        }
    }

    private void loadAndPlay(String playlistId, int index, String title, String managerPrefix,
                             PendingIntent loadIntent) {
        // Stored before the load is sent, so takePendingPlaylist can match the list that comes
        // back.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        if (title != null) {
            // The title stands in as the now-playing text while the list loads.
            setNowPlayingText(title);
        }
        // Drops any earlier load's receiver, so only the latest pending load listens for errors.
        unregisterLoadErrorReceiver();
        if (managerPrefix != null) {
            loadErrorReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any error from that manager cancels the pending PLAY.
                    unregisterLoadErrorReceiver();
                    pendingPlaylistId = null;
                    broadcastError(getString(R.string.audio_error_no_playlist));
                }
            };
            // The managers send their broadcasts in the default category.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadErrorReceiver, filter);
        }
        try {
            // The manager runs the load; the result comes back through onPlaylistLoaded or as an
            // error broadcast.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlaylistId = null;
            unregisterLoadErrorReceiver();
            broadcastError(getString(R.string.audio_error_no_playlist));
        }
    }

    private void unregisterLoadErrorReceiver() {
        if (loadErrorReceiver != null) {
            broadcastManager.unregisterReceiver(loadErrorReceiver);
            loadErrorReceiver = null;
        }
    }

    private void takePendingPlaylist(Playlist loaded) {
        // A list with another id, or one arriving after the pending PLAY was cleared, is ignored.
        if (loaded != null && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            unregisterLoadErrorReceiver();
            setPlaylist(loaded);
            errorCount = 0;
            // Makes the pending PLAY start its track over even when the same track is paused.
            autoResume = false;
            // The stored index may be -1, meaning the new list's current track or the first.
            play(pendingTrackIndex);
        }
    }

    /** Plays the list's new current track; stopped, only tells that the current track moved. */
    private void changeTrack() {
        // Stopped: the playlist's index has already moved, and screens are only told to refresh,
        // without starting playback.
        if (state == PlayerState.Stopped) {
            broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        } else {
            startTrack(playlist.getCurrentIndex());
        }
    }

    private void startTrack(int index) {
        // The old player is released before the index moves and the new player is made.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(currentItem.title);
        // Also puts the service in the foreground with the new track's notification before
        // preparation starts.
        setState(PlayerState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Null when the uri has no cached file.
        String cachedFile = AudioCacheService.findCachedFile(currentItem.uri);
        fromCache = cachedFile != null;
        try {
            if (currentItem.isAsset()) {
                // Asset uris are relative to the playlist folder: folder "audio/list1" and uri
                // "a.mp3" open "audio/list1/a.mp3". Assets ignore fromCache.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed once setDataSource returns.
                    fd.close();
                }
            } else {
                player.setDataSource(fromCache ? cachedFile : currentItem.uri);
            }
            // Prepares in the background; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            Log.w(TAG, "Cannot play " + currentItem.uri, e);
            // Failures raised here take the same path as errors reported by the player, so
            // skipping and stopping follow one rule.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A track that prepares ends the run of failures.
        errorCount = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        advance(Playlist.AdvanceReason.TRACK_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // For example, in a 3-track list, failures 1 and 2 skip ahead; failure 3 is not below 3,
        // so playback stops.
        errorCount++;
        // The title is taken before startTrack replaces currentItem.
        String message = getString(R.string.audio_error_playing, currentItem.title);
        // Sent before the next track's title, or after the stop, whose Stopped branch in the
        // screens blanks the title.
        if (playlist != null && errorCount < playlist.size() && playlist.next(Playlist.AdvanceReason.ERROR)) {
            broadcastError(message);
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
            broadcastError(message);
        }
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not also
        // called.
        return true;
    }

    /** At a track's end (or failure) moves on by the repeat and shuffle modes, or stops. */
    private void advance(Playlist.AdvanceReason reason) {
        if (playlist != null && playlist.next(reason)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void pause() {
        // Pausing acts only while Playing; a PLAY or STOP during Preparing is the only way out of
        // that state.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // The player is released before the Stopped state ends the service.
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        // Every change cancels the pending tick; only Playing posts a new one.
        mainHandler.removeCallbacks(positionTicker);
        if (newState == PlayerState.Playing) {
            mainHandler.postDelayed(positionTicker, POSITION_INTERVAL_MILLIS);
        }
        if (newState == PlayerState.Stopped) {
            stopForeground(true);
            // The service ends once it is stopped and no screen is still bound.
            stopSelf();
        } else {
            // Each state other than Stopped reposts the same notification id, refreshing its icon
            // and text.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /** The notification of the track on; it opens the screen the playlist belongs to. */
    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not make a second channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // The pause icon shows while paused; the play icon shows in any other state.
        builder.setSmallIcon(state == PlayerState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        if (playlist != null) {
            builder.setContentText(playlist.title);
            if (playlist.id != null) {
                // playlist.id is the class name of the screen that owns the playlist, so tapping
                // the notification opens that screen.
                Intent screen = new Intent().setClassName(this, playlist.id)
                        .putExtra("fromNotification", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused and its
                // extras are replaced on every build.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                        PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        return builder.build();
    }
}
