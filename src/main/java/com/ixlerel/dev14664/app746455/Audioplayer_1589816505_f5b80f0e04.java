package com.ixlerel.dev14664.app746455;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The adapter calls back into this activity through the two adapter interfaces, onItemClick for a
 * tapped row and onCreateContextMenu(menu, position) for a long press, while View.OnClickListener
 * serves every button in the music control bar.
 */
public class Audioplayer_1589816505_f5b80f0e04 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean initialized = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate asks AppInfo for it once per instance; the share actions pass it to
     * AppInfo.getAppName for the fallback share text.
     */
    int appNameId = -1;
    
    /**
     * Volatile because it is read from code that may run off the main thread. isNewStreamUri
     * compares live-stream URIs against it, and the value travels through the instance state
     * bundle under "LastBad7Html".
     */
    volatile String lastBad7HtmlUri;

    /**
     * Asks if the parent class can be reached.
     *
     * @return true if reachable, false if not
     */
    @Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
	 * Used for generating analytics page titles
	 * 
	 * @return the activity title for analytics use
	 */
    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1589816505_f5b80f0e04_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
	
	@Override
    protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A color of -1 means none was given, so the primary color comes from the toolbar theme; if
     * that theme attribute does not resolve to a resource (0), primaryColor keeps whatever value
     * it already had. Every view is looked up and null-checked each time because the control bar
     * comes from a ViewStub and may be absent.
     */
    private void applyToolbarColors(int color) {
        // pick the primary color from the toolbar theme unless one was given,
        // then derive the secondary color used by the mode indicators
        if (color == -1) {
            int toolbarTheme = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = DisplayUtils.getTextColor(DisplayUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        // Starting the secondary color equal to the primary one means both match when no toolbar
        // theme exists.
        secondaryColor = primaryColor;

        // The theme is looked up again here, apart from the branch above, because the secondary
        // color is derived both when a color was passed in and when it was taken from the theme.
        int toolbarTheme = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = DisplayUtils.getSecondaryTextColor(DisplayUtils.obtainTheme(this, toolbarTheme), primaryColor);
        }

        // modify the toolbar buttons
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            // SRC_IN replaces the colour of every opaque pixel of the icon with the given colour,
            // so the icon keeps its shape and takes the tint completely.
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators start with the secondary tint; updateShuffleIndicator
        // and updateRepeatIndicator later switch them to the primary tint when their mode is
        // active.
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Called with the colors picked for the toolbar. A background of -1 leaves the control bar
     * background unchanged, and a color of -1 makes applyToolbarColors fall back to the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int color) {
        if (background != -1) {
            toolbarBackgroundColor = background;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyToolbarColors(color);
    }

    /**
     * Written only by onToolbarSwatchReady and used there only to paint the control bar
     * background.
     */
    private int toolbarBackgroundColor;

    /**
     * Mirrors the text setTrackTitle last set, even when the title view was missing. Several
     * handlers compare it with the no_track string to decide whether a new title may replace it,
     * and it is saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Starting tint for the controls; applyToolbarColors overwrites primaryColor only when a color
     * is passed or the toolbar theme resolves, and always overwrites secondaryColor.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: the downloading
     * dialog is the spinner shown while metadata is fetched, the track info dialog shows the
     * result.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_DOWNLOADING_TRACK_INFO = 3;

    /**
     * Null until onServiceConnected; onServiceDisconnected leaves it set, and only onDestroy
     * clears it.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared in onStop, so a second onStart before the
     * connection arrives does not bind again, and onStop unbinds even when the connection never
     * completed.
     */
    private boolean serviceBindRequested = false;
    
    /**
     * Null until the cache connection arrives and again after onStop; every use is guarded because
     * cache actions may run before binding completes.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService, so it is true once the bind is accepted, possibly
     * before audioCacheService is set.
     */
    private boolean cacheServiceBound;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own list. It may be replaced by the service's instance when the two match, or
     * by the PlaylistManager's result, and stays null while an expandable list is still loading.
     */
    private Playlist playlist;
    /**
     * These four flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected; allowRingtone is additionally combined with hasPhoneHardware.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * The trackInfo fields hold the text of the track info dialog apart from the dialog itself, so
     * onSaveInstanceState can save them and onCreate can restore them, and onPrepareDialog can
     * refill the dialog with the same text and scroll offset after recreation.
     */
    int trackInfoScrollY;
    
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The track whose metadata is being fetched; non-null means a fetch is under way. It is saved
     * as "GettingTrackInfo", and finding it on restore makes onCreate ask for a fresh playlist
     * load with maxAge 0.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, kept so the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask currentTask;
    /**
     * The pair records which sound type and which row a permission request is for, with -1 meaning
     * none; it is filled by the two request methods and cleared after a result, a refusal or a
     * cancelled dialog.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionPosition = -1;
    /**
     * One toast is reused by showToast, so quick successive mode changes replace its text instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * These views are cached on first lookup; trackTitleView and seekBar are dropped in onStop
     * (and the title view in playTrackAt) so the next use finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheStatusListener cacheStatusListener;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Tells the next blink tick which visibility to apply; it flips after every tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the
     * metadata result and the dismiss or error runnables, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * When set, the first track is played once the service and playlist are both ready;
     * refreshAdapter and onServiceConnected consume it and set it back to false.
     */
    private boolean autoPlayPending;
    /**
     * Row to play automatically, read from the "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 once used so it plays only once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configRetained;
    /**
     * True when the playlist comes from the PlaylistManager load or expand path instead of being
     * built inline; it decides whether onStop saves the list and onRestart reloads it.
     */
    private boolean playlistIsExpandable;
    /**
     * Records a refresh spinner requested before the options menu existed; onCreateOptionsMenu
     * starts the spinner when it sees this flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    private int lastRotation = -1;
    /**
     * Set the content view for this activity
     */
    @Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Only one of play and pause is visible at a time; updatePlayPauseButtons switches them and
     * looks them up again if they are not cached.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Order matters here: the control bar is inflated before buttons are wired and colors applied,
     * saved state is restored before the playlist decision uses showingTrackInfo and pendingItem,
     * and the playlist is either awaited from a load already running, requested from the
     * PlaylistManager, or built at once from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize the Android support LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1589816505_f5b80f0e04_activity_title);

		// Inflation replaces the stub in the hierarchy; with View.NO_ID the inflated root keeps
		// the id from its own layout instead of taking one from the stub.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsLayout = musicControlsStub.inflate();
            if (musicControlsLayout == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
		}

        // The buttons may already be cached, so they are looked up only when missing.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

        // Fixed size lets RecyclerView skip measuring itself again when rows change, since row
        // changes never alter its own bounds.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean downloadingTrackInfo = false;
        // The application name id is resolved only once per instance; recreation starts again from
        // -1.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7HtmlUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running at save time means the saved playlist may be stale, so the
            // load below uses maxAge 0.
            downloadingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The control bar shows the last title right away, before the service connects and
            // updateSeekBar runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Default -1 means the launching intent asked for no automatic playback.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A load still running, for example when the screen is recreated mid-load, is not started
        // again; its result arrives as a broadcast once onStart registers the receiver. Only a
        // fresh start with no saved state recomputes the expandable flags here.
        if (Audioplayer_1589816505_f5b80f0e04_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1589816505_f5b80f0e04_track_types,
                        R.array.Audioplayer_1589816505_f5b80f0e04_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // When the running job is an expansion, the refresh spinner resumes, or is deferred
            // until the options menu exists.
            if (Audioplayer_1589816505_f5b80f0e04_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1589816505_f5b80f0e04_track_types,
                    R.array.Audioplayer_1589816505_f5b80f0e04_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, passed to loadPlaylist as the
                // MAX_AGE_MILLISECS extra.
                long maxAge = 1000 * 60 * 60 * 24; // 24 hrs in millisecs
                // With the track info dialog open or a fetch pending at save time, maxAge becomes
                // 0 before the load request is sent.
                if (showingTrackInfo || downloadingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Builds the list synchronously from four parallel resource arrays (files, titles,
                // descriptions, types); the asset path gives the folder the tracks are read from.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.assetPath = "Audioplayer_1589816505_f5b80f0e04/playlist_0";
                builder = builder.addTracks(
                        this,
                        R.array.Audioplayer_1589816505_f5b80f0e04_track_files,
                        R.array.Audioplayer_1589816505_f5b80f0e04_track_titles,
                        R.array.Audioplayer_1589816505_f5b80f0e04_track_descriptions,
                        R.array.Audioplayer_1589816505_f5b80f0e04_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from the stored preferences; playlist is still null here, so only
                // a missing preference store would fall back to the service or the defaults.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, the same id expandPlaylist gives the
                // playlist it seeds.
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }

        // Make sure volume control affects the stream we play on
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // A content ad is loaded into the layout here and again in onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // The display rotation at creation is stored in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // setup some default colors
        applyToolbarColors(-1);
    }


    /**
     * Always yields "audio_event", the lower-cased activity type plus a suffix.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get the service instance
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            // Brings the seek bar, times, title and buttons in line with the service as soon as it
            // is available.
            updateSeekBar();

            // A paused track of this playlist makes the current time blink again, as the Paused
            // broadcast would.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            // An empty service takes this playlist. A service already holding a matching playlist
            // is adopted instead, so activity and service share one instance with one current
            // index and state. A service playing some other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                if (svcList == null || svcList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(svcList)) {
                    playlist = svcList;
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcList);
                    }
                }
                // Auto-play waits for the connection because playTrackAt needs audioService; an
                // explicit index wins over the play-first request, and both are cleared after use.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are repainted once the service is connected, from the same mode
            // lookups the menus use.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty grantResults, meaning the request was interrupted, counts as denied.
        // pendingPermissionPosition holds the playlist position stored by requestWritePermission.
        switch (requestCode) {
            // A granted storage permission finishes the request by setting the sound for the row
            // saved in pendingPermissionPosition.
            case SET_RINGTONE_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionPosition, TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionPosition, TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_SOUND_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionPosition, TYPE_ALARM);
                }
                break;
            }
            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared whatever the outcome, so a later result cannot reuse a
        // stale row.
        pendingPermissionRequestCode = -1;
        pendingPermissionPosition = -1;
    }
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get the service instance
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is selected before the per-activity cache file is merged into
            // it, so the sync task started next sees the merged entries.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1589816505_f5b80f0e04_cache.dat");
            // A fresh task for each connection; the reference is kept so onStop can cancel it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1589816505_f5b80f0e04.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioCacheService itself is left set here and cleared only in onStop.
            cacheServiceBound = false;
            // cacheStatusListener is dropped together with the connection.
            cacheStatusListener = null;
        }
    };

    // toggles the current time display on and off while blinking
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current flag and then flips it: starting from false the time
            // hides, on the next tick it shows, and so on; stopTimeBlink ends this and leaves it
            // shown.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Aliases of the RingtoneManager constants; being compile-time constants they can serve as
     * switch cases in getRingtoneTypeName.
     */
    private final static int TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private final static int TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private final static int TYPE_ALARM = RingtoneManager.TYPE_ALARM;

    /**
     * Maps one of the three sound types to its localized label for toast messages; any other value
     * throws IllegalArgumentException, so callers must pass only these constants.
     */
    private String getRingtoneTypeName(int type) {
        String ret;
        switch (type) {
            case TYPE_RINGTONE:
                ret = getString(R.string.ringtone);
                break;
            case TYPE_NOTIFICATION:
                ret = getString(R.string.notification_sound);
                break;
            case TYPE_ALARM:
                ret = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return ret;
    }

    /**
     * Registered in onStart for the ringtone-set and error actions from SetRingtoneService and
     * unregistered in onStop; neither action changes anything in the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev14664.app746455.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev14664.app746455.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * These codes go both to requestPermissions and to the dialog flows, so they must stay unique;
     * codes not listed here go to the base class in onRequestPermissionsResult.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_SOUND_PERMISSION_REQUEST = 3;
    
    /**
     * Registered in onStart and unregistered in onStop, so the activity hears playback broadcasts
     * only while started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about playback of another screen's playlist are ignored, so these
            // controls show only this list's playback.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev14664.app746455.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev14664.app746455.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev14664.app746455.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlayerState name, since Enum.valueOf throws on null
                // or unknown text.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // updateSeekBar also restarts the once-a-second progress updater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // The title comes straight from the service, and progress and time restart at
                    // zero for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop drops the cached one.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A real title is blanked on stop while the no-track text is left: "Song
                        // A" becomes "", whereas the no_track string stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Pausing shows play again and makes the current time blink until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        // do nothing
                        break;
                }
                // Rows are redrawn after every state change so their playing or paused marks
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev14664.app746455.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the seek bar's maximum, which updateSeekBar
                // takes from getDuration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev14664.app746455.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.ixlerel.dev14664.app746455.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty title falls back to the no_track text. While stopped, a new title is
                // blanked when the bar already shows real text: statusText "Song A" plus incoming
                // "Song B" gives "", but incoming text replaces no_track or a null statusText.
                String title = intent.getStringExtra("com.ixlerel.dev14664.app746455.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped) {
                        boolean showTitle = statusText != null && !statusText
                                .equals(getString(R.string.no_track));
                        if (showTitle) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.ixlerel.dev14664.app746455.broadcast.TRACK_CHANGED".equals(action)) {
                // The row mark follows the service's current track, also while it is stopped.
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev14664.app746455.broadcast.ERROR".equals(action)) {
                // The message becomes the title, which also sets statusText, so a later
                // now-playing broadcast while stopped blanks it.
                String message = intent.getStringExtra("com.ixlerel.dev14664.app746455.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The same file name is used to load, to save after expansion, to save, and by the load intent
     * for download-and-play, so all of them refer to one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1589816505_f5b80f0e04_playlist.json";

    /**
     * Hands a freshly loaded or expanded playlist to the audio service,
     * keeping the service's current track and state where it matches.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens until both the service and a loaded list exist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.getMetrics();
                // The callers have already stored the loaded list in playlist, so this compares
                // the service list against the new list itself.
                if (!svcList.contentEquals(playlist)) {
                    if (!svcList.matches(loadedPlaylist)) {
                        return;
                    }
                    int index = svcList.getCurrentIndex();
                    // Example: service list index 3 points at track X but the service plays Y; Y
                    // is looked up in the new list, say at 5, and 5 becomes the new current index.
                    // A -1 from both searches leaves the index unchanged.
                    if (index == -1
                            || !AudioItem.areSame(svcList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loadedPlaylist.indexOf(item);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the new list report the service's playing, paused or
                // stopped state.
                loadedPlaylist.playerState = audioService.getState();
            }
            // A service with no list at all takes the new one directly, skipping the index
            // matching above.
            audioService.setPlaylist(loadedPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Registered in onStart for the PlaylistManager's loaded, not-loaded, saved, expanded and
     * error actions, and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev14664.app746455.Audioplayer_1589816505_f5b80f0e04.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: true when the service has no list or still
                // holds a list that matches the old one.
                boolean playWhenLoaded = audioService != null && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));
                // The stored modes are applied to the loaded list so they win over any modes saved
                // with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1589816505_f5b80f0e04_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    // The loaded list is saved again right away, with the stored modes applied.
                    savePlaylist();

                    // The service gets the list a second time here, unconditionally, when it had
                    // none or held the old matching list.
                    if (playWhenLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // Same refresh as on connection: seek bar and labels, and the blinking time
                    // when this list is paused.
                    updateSeekBar();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev14664.app746455.Audioplayer_1589816505_f5b80f0e04.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list came back, so the list is built anew by expansion, which answers
                // with the expanded or error action.
                expandPlaylist();
            } else if ("com.ixlerel.dev14664.app746455.Audioplayer_1589816505_f5b80f0e04.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded list except the save, since the expansion request
                // already asked the manager to save after expanding.
                boolean playWhenLoaded = audioService != null && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1589816505_f5b80f0e04_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playWhenLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops even when no list came back.
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev14664.app746455.Audioplayer_1589816505_f5b80f0e04.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev14664.app746455.Audioplayer_1589816505_f5b80f0e04.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must hold a PlaylistStatus name for valueOf to accept it; only
                // an expansion error changes anything here, by stopping the spinner.
                String message = intent.getStringExtra("com.ixlerel.dev14664.app746455.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBad7HtmlUri.
     */
    private boolean isNewStreamUri(String uri) {
        boolean isNew = false;
        
        // Example: with lastBad7HtmlUri null, "a" gives true; once it holds "a", "a" gives false
        // and "b" true; a null URI always gives false.
        if (uri != null && !uri.equals(lastBad7HtmlUri)) {
            isNew = true;
        }
        
        return isNew;
    }
    

    /**
     * Runs off the main thread to bring each playlist entry's cache record in line with the files
     * on disk and, when the audio service is known, with what it is playing. The result is true
     * when any record changed, which makes onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        /**
         * Set by the cache connection before execute and read from the background thread.
         */
        Audioplayer_1589816505_f5b80f0e04 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean cachePrefs = false;
            // Nothing is checked when the playlist or cache service is missing at the start; the
            // result is then false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The retention and on-demand settings are read once per run.
                boolean cacheRetention = CacheSettings.isRetentionEnabled();
                boolean cacheDemand = CacheSettings.isDownloadOnDemand();
                // With the audio service known, entries are also reconciled with playback; without
                // it only file existence is checked.
                if (activity.audioService != null) {
                    // serviceItem is an empty placeholder when the service plays another list, so
                    // isSameTrack matches no real entry.
                    boolean playlistActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (playlistActive) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked per item so the cancel(true) in onStop ends the loop at the next
                        // entry.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Decided before the cache record is read, and used again after it for
                            // the playback states.
                            boolean isCurrentTrack = item.isSameTrack(serviceItem);
                            // Entries the cache does not report as ready are skipped entirely.
                            if (activity.audioCacheService.isReady(uri)) {
                                boolean fileExists = false;
                                CacheItem cacheItem = activity.audioCacheService
                                        .getItem(uri);
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A cached entry counts only with retention on and its file
                                // present; otherwise it is marked unavailable. With retention off
                                // every cached entry is therefore marked unavailable.
                                if (cacheItem.isCached) {
                                    if (cacheRetention && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        if (new File(activity.audioCacheService
                                                .getFilePath(uri)).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    // setAvailable(false) counts as a change, so the list is
                                    // redrawn after the run.
                                    if (!fileExists) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        cachePrefs = true;
                                    }
                                } else if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheRetention && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        if (new File(activity.audioCacheService
                                                .getFilePath(uri)).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cachePrefs = true;
                                }
                                // re-read, the updates above may have changed the state
                                cacheState = cacheItem.state;
                                // With download on demand, queued entries are requested, except
                                // live streams and tracks that are not cacheable.
                                if (cacheDemand
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Example: track 2 still marked PLAYING while the service is
                                    // on track 5 becomes STOPPED, and so does any such entry when
                                    // another list is active.
                                    if (!playlistActive || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        cachePrefs = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in other states it is left as
                            // is.
                            if (playlistActive) {
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(
                                                    uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(
                                                    uri, CacheItem.CacheState.PLAYING);
                                        }
                                        cachePrefs = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(
                                                uri, CacheItem.CacheState.PAUSED);
                                        cachePrefs = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; no downloads are
                    // requested and no playback states change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isReady(uri)) {
                                boolean fileExists = false;
                                CacheItem cacheItem = activity.audioCacheService
                                        .getItem(uri);
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (cacheItem.isCached) {
                                    if (cacheRetention && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        if (new File(activity.audioCacheService
                                                .getFilePath(uri)).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setAvailable(uri,
                                                false);
                                        cachePrefs = true;
                                    }
                                } else if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheRetention && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        if (new File(activity.audioCacheService
                                                .getFilePath(uri)).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setAvailable(uri,
                                                true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cachePrefs = true;
                                }
                            }
                        }
                    }
                }
            }
            // True when any record was changed above.
            return cachePrefs;
        }
        
        /*
         * @see
         * android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread; a cancelled task skips the redraw, and an unchanged cache
            // needs none.
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        
        /*
         * @see android.os.AsyncTask#onCancelled()
         */
        @Override
        protected void onCancelled() {
        }
    
    }


    /**
     * Binding and registration are guarded by their flags and null checks, so repeated starts bind
     * and register only once; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read fresh at each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            // Set before bindService so a start arriving before the connection completes does not
            // bind again.
            serviceBindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev14664.app746455.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev14664.app746455.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type ride along in the bind intent.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag takes bindService's result, so a refused bind is tried again at the next
            // start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are created and registered only when null; onStop unregisters them and
        // sets them back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app746455.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app746455.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app746455.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app746455.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app746455.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app746455.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev14664.app746455.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app746455.Audioplayer_1589816505_f5b80f0e04.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev14664.app746455.Audioplayer_1589816505_f5b80f0e04.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev14664.app746455.Audioplayer_1589816505_f5b80f0e04.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev14664.app746455.Audioplayer_1589816505_f5b80f0e04.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev14664.app746455.Audioplayer_1589816505_f5b80f0e04.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until the service connects, this puts the bar into its idle state; onServiceConnected
        // runs it again.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return; inline lists are already complete.
        if (playlistIsExpandable) {
            AdManager.reset();

            // After an expansion the list is expanded again; after a save it is reloaded,
            // accepting a file up to DateUtils.DAY_IN_MILLIS (86,400,000 ms) old; other statuses
            // do nothing.
            PlaylistStatus status = Audioplayer_1589816505_f5b80f0e04_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback cursor are stored at every pause, for restoreListScroll
        // and later launches.
        saveListState();
        configRetained = false;
    }

    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        // Loads the content ad into the same layout used in onCreate.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

	@Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved here unless the manager is already saving one.
        if (playlistIsExpandable) {
            if (!Audioplayer_1589816505_f5b80f0e04_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled before audioCacheService is cleared below; its loop checks
        // isCancelled before each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
    
        // Unbinding also runs when only the request was made, since bindService registered the
        // connection either way.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            // Unlike audioService, the cache service reference is dropped here.
            audioCacheService = null;
        }

        // Each receiver is unregistered and set to null so onStart registers a new one next time.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next lookup finds the views of the current layout.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner; a result broadcast arriving after this point is not received
        // because the receiver is gone.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A metadata fetch still running is cancelled so it does not report back to a destroyed
        // activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        
        pendingItem = null;
        audioService = null;
        
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the stop as part of a configuration change; onPause sets the flag back to false.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Written only when a fetch is in progress; onCreate treats its presence as an interrupted
        // fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBad7HtmlUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last known trackInfoScrollY is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    int scrollY = view.getScrollY();
                    trackInfoScrollY = scrollY;
                    outState.putInt("TrackInfoScrollY", scrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        // These three flags let a recreated activity keep its refresh item and spinner without
        // asking the manager again.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Seeds the manager with an empty list carrying the folder, source, modes and id, then asks it
     * to expand the resource arrays into it. The intent passes the array resource ids and the file
     * name, and asks for a save afterwards; the outcome arrives as the expanded or error
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev14664.app746455.Audioplayer_1589816505_f5b80f0e04.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1589816505_f5b80f0e04_PlaylistManager.class);

        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.assetPath = "Audioplayer_1589816505_f5b80f0e04/playlist_0";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.id = getClass().getName();
        // The list is stored in the manager before the intent is sent, because the intent carries
        // only resource ids and the file name.
        Audioplayer_1589816505_f5b80f0e04_PlaylistManager.setCurrentPlaylist(pb.build());

        intent.putExtra("com.ixlerel.dev14664.app746455.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1589816505_f5b80f0e04_track_files);
        intent.putExtra("com.ixlerel.dev14664.app746455.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1589816505_f5b80f0e04_track_titles);
        intent.putExtra("com.ixlerel.dev14664.app746455.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1589816505_f5b80f0e04_track_descriptions);
        intent.putExtra("com.ixlerel.dev14664.app746455.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1589816505_f5b80f0e04_track_types);
        intent.putExtra("com.ixlerel.dev14664.app746455.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlerel.dev14664.app746455.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the spinner now, or defers it if the options menu has not been built.
        startRefreshAnimation();
    }

    /**
     * The adapter is created on first use and afterwards only given the new list, then the saved
     * scroll position is restored. Auto-play runs only when the service is stopped, or paused on
     * another list, so a paused track of this same list is not restarted.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audioplayer_1589816505_f5b80f0e04));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            boolean playlistActive = false;
            // Example: with autoPlayTrackIndex 2 and the service paused on this list, nothing
            // plays, yet the index is still reset to -1 so it is not tried again.
            if (autoPlayTrackIndex >= 0) {
                playlistActive = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !playlistActive)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                playlistActive = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !playlistActive)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as the -1 RecyclerView reports for a detached row, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        // analytics event
        buildEventName();
        this.getActivityTitleForAnalytics();
    }

    private void playTrackAt(final int position) {
        if (playlist != null) {
            // The cursor is set first so the list handed to the service already points at the
            // chosen row; without an item or a service, only the cursor moves.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            // The play action comes from the service instance, and the index travels as the
            // TRACK_INDEX extra.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev14664.app746455.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // A service that is no longer bound is bound again with the same play intent;
            // otherwise the bar is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * A named preferences file, unlike the per-activity getPreferences store used for the scroll
     * position, so the modes are shared by any code that opens the same name.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.ixlerel.dev14664.app746455.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode goes to the service, the local list, the indicator and the stored preferences in
     * turn; commit writes synchronously, and the toast appears only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the local list; the service's list is reshuffled only when
     * hasSameShuffle says it does not already have the local list's order. The choice is then
     * shown and stored like the repeat mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcList = audioService != null ? audioService.getPlaylist() : null;
        if (svcList != null) {
            svcList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean samePlaylist = false;
                if (playlist != null) {
                    samePlaylist = svcList.hasSameShuffle(playlist);
                }
                if (!samePlaylist) {
                    svcList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        // loadRepeatModePref returns null only when no preferences store is obtained, since
        // valueOf either returns a constant or throws; only then do the list, the service and OFF
        // serve as fallbacks.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            // A missing key yields OFF, while a stored name that is not a RepeatMode constant
            // makes valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Reads the first visible row saved by saveListState, defaulting to 0.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        // save the current list position
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example an empty list or rows taller than
            // the screen, so the top row is stored instead.
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    // The player state name and current index are stored alongside the scroll
                    // position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Null until the options menu keeps the refresh item; the spinner methods check it and defer
     * when it is missing.
     */
    private MenuItem refreshMenuItem;

    /**
     * Generate the options menu...
     */
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {	
        // get the menu inflater
        MenuInflater inflater = getMenuInflater();
        
        // inflate our menu to the top level menu
        inflater.inflate(R.menu.audio_list_options_menu, menu); 
        
        // show the SHARE action as ALWAYS so it appears on the action bar
        if (showShareAction) {
            // Shown always on the action bar with the share icon, or removed entirely when sharing
            // is off.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item exists only for expandable lists, and a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// The submenu item for the current mode is checked each time the menu opens, so it
				// follows changes made from the control bar.
				int shuffleModeItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				shuffleItem = subMenu.findItem(shuffleModeItemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeItemId;

				// OFF and any unlisted mode both map to the off item.
				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeItemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						repeatModeItemId = R.id.repeat_mode_off;
						break;
				}

				repeatItem = subMenu.findItem(repeatModeItemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
     * Handle action bar item clicks here. The action bar will automatically handle
     * clicks on the Home/Up button, so long as you specify a parent activity in AndroidManifest.xml
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
        boolean handled = false;
        
        switch (item.getItemId()) {
            // Scrolls to the current track when the list has a valid one, otherwise shows a toast.
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
    				.show();
                }
            	handled = true;
                break;
            case R.id.refresh:
				// The scroll position is saved first because refreshAdapter restores it when the
				// expanded list arrives.
				saveListState();
                expandPlaylist();

                // analytics event
				buildEventName();
				this.getActivityTitleForAnalytics();

                handled = true;
            	break;
            case R.id.share:
                // get the track being played or if none, the current track
				String titleForShare = "";
				// build a message to share
				if (audioService != null && audioService.hasTrack()) {
					// The service's track is shared even when it belongs to another list; the
					// no_track text never counts as a title.
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						titleForShare = getString(R.string.listening_to, nowPlaying);
					}
					// For a web URI the address is appended after a space, so "Song A" with
					// address U gives the listening_to text followed by U.
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isWebUri()) {
						if (titleForShare.length() > 0) {
							titleForShare = titleForShare + " ";
						}
						titleForShare = titleForShare + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a track in the service, the list's current item is described by
					// buildShareText.
					titleForShare = buildShareText(playlist.getCurrentItem());
				}
				// An empty result falls back to the listening_to text with the app name.
				String shareText = titleForShare.length() == 0
					? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId))
					: titleForShare;
                // setup the share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                // launch the share activity
                startActivity(shareIntent);
                handled = true;
				break;
            // The shuffle items leave handled false, so the base class also receives them after
            // the mode is set.
            case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
            // The repeat items act, and count as handled, only when a playlist exists.
            case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
                break;
            case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
                break;
            case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
                break;
            // Sends the stop action whenever a service is known, whatever list it plays.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
            	// leave unhandled
                break;
        }
        
        // if action item was handled, we are done
        if (handled) {
            return true;
        } else {
            // otherwise return what super returned
            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Used as menu group ids while each item id carries the row position; onContextItemSelected
     * switches on the group, so the values must stay distinct.
     */
    private static final int CT_ID_RINGTONE = 1;
    private static final int CT_ID_NOTIFICATION_SOUND = 2;
    private static final int CT_ID_ALARM_SOUND = 3;
    private static final int CT_ID_SHARE = 4;
    private static final int CT_ID_TRACK_INFO = 6;
    private static final int CT_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CT_ID_CACHE = 12;
    private static final int CT_ID_CANCEL_CACHE = 13;
    private static final int CT_ID_PLAY_TRACK = 14;
    private static final int CT_ID_JUMP_TO = 15;
    private static final int CT_ID_PAUSE_TRACK = 16;
    private static final int CT_ID_STOP_PLAYING = 17;
    private static final int CT_ID_CLEAR_RESUME_POSITION = 18;
    private static final int CT_ID_DELETE_CACHE = 19;
    
    /**
     * Decided by Playlist.matches, not by identity, so a reloaded copy of the same list still
     * counts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }
    
    /**
     * Each entry is added with the action as group id and the row as item id. Track info needs a
     * real item; the ringtone entry also needs phone hardware. Pause and stop appear only for the
     * current row of the active list, cache entries only for cacheable tracks that are not live
     * streams, and cancel only with the cache service bound.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu,
            final int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CT_ID_TRACK_INFO, position, Menu.NONE,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (allowRingtone && hasPhoneHardware()) {
                    menu.add(CT_ID_RINGTONE, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
                }
                if (allowNotificationSound) {
                    menu.add(CT_ID_NOTIFICATION_SOUND, position, Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }
                if (allowAlarmSound) {
                    menu.add(CT_ID_ALARM_SOUND, position, Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (allowShare) {
                    menu.add(CT_ID_SHARE, position, Menu.NONE,
                            R.string.audio_context_menu_share);
                }
                // The actions onContextItemSelected handles, each for the rows it acts on.
                boolean cacheable = item != null && item.isCacheable() && !item.trackType.isLiveStream();
                boolean currentPlaying = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
                menu.add(CT_ID_PLAY_TRACK, position, Menu.NONE, R.string.audio_context_menu_play);
                menu.add(CT_ID_JUMP_TO, position, Menu.NONE, R.string.audio_context_menu_jump_to);
                if (currentPlaying) {
                    menu.add(CT_ID_PAUSE_TRACK, position, Menu.NONE, R.string.audio_context_menu_pause);
                    menu.add(CT_ID_STOP_PLAYING, position, Menu.NONE, R.string.audio_context_menu_stop);
                }
                if (cacheable) {
                    menu.add(CT_ID_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(CT_ID_CACHE, position, Menu.NONE, R.string.audio_context_menu_cache);
                    if (audioCacheService != null) {
                        menu.add(CT_ID_CANCEL_CACHE, position, Menu.NONE, R.string.audio_context_menu_cancel_cache);
                    }
                    menu.add(CT_ID_DELETE_CACHE, position, Menu.NONE, R.string.audio_context_menu_delete_cache);
                }
                // Clear-resume is offered when it can act: for the current row of the active list,
                // or for a cacheable row while the cache service is bound.
                if (currentPlaying || (cacheable && audioCacheService != null)) {
                    menu.add(CT_ID_CLEAR_RESUME_POSITION, position, Menu.NONE, R.string.audio_context_menu_clear_resume_position);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position; -1 marks an item without a row, which goes to the base
        // class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Every group handled here returns true, even when a guard inside stops the action.
        switch (item.getGroupId()) {
            case CT_ID_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The fetch itself starts in onPrepareDialog, which reads pendingItem when
                        // the progress dialog is shown.
                        pendingItem = audioItem;
                        showDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                    }
                }
                break;
            }
            case CT_ID_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.trackType.isLiveStream()) {
                            // Fresh ids from IdGenerator give each PendingIntent its own request
                            // code; with flags 0 a PendingIntent matching an existing one, extras
                            // aside, would otherwise be reused.
                            int requestCode = IdGenerator.next();

                            // The intent is complete on its own so the service can play the track
                            // later, after the download, without this activity.
                            final Playlist currentPlaylist = playlist;
                            final String title = audioItem.title;
                            // Need to be complete since this is run when
                            // another activity is also running
                            Intent serviceIntent = new Intent(
                                    "com.ixlerel.dev14664.app746455.audio.action.PLAY",
                                    null, this, AudioService.class);
                            serviceIntent.putExtra("com.ixlerel.dev14664.app746455.extra.TRACK_INDEX",
                                    position);
                            serviceIntent.putExtra("com.ixlerel.dev14664.app746455.extra.PLAYER_TYPE",
                                    0);

                            if (currentPlaylist != null) {
                                serviceIntent.putExtra("com.ixlerel.dev14664.app746455.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }

                            serviceIntent.putExtra(
                                    "com.ixlerel.dev14664.app746455.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1589816505_f5b80f0e04_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.ixlerel.dev14664.app746455.extra.TITLE",
                                        title);
                            }

                            // A second PendingIntent lets the download side reload the saved
                            // playlist from PLAYLIST_FILENAME before playing.
                            Intent loadIntent = Audioplayer_1589816505_f5b80f0e04_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent loadPendingIntent = PendingIntent
                                    .getService(this, IdGenerator.next(),
                                            loadIntent,
                                            0);
                            serviceIntent.putExtra(
                                    "com.ixlerel.dev14664.app746455.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent
                                    .getService(this,
                                            requestCode,
                                            serviceIntent,
                                            0);
                            if (pendingIntent != null) {
                                // With the cache service bound the download starts directly;
                                // otherwise a DOWNLOAD intent with the autoplay extras starts the
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService
                                            .startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheServiceIntent = new Intent(
                                            "com.ixlerel.dev14664.app746455.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheServiceIntent.putExtra(
                                            "com.ixlerel.dev14664.app746455.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheServiceIntent.putExtra(
                                            "com.ixlerel.dev14664.app746455.extra.AUTOPLAY",
                                            true);
                                    cacheServiceIntent
                                            .putExtra(
                                                    "com.ixlerel.dev14664.app746455.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);
                                    startService(cacheServiceIntent);
                                }

                                // analytics event
                                buildEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case CT_ID_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // Only cacheable tracks that are not live streams are requested; the
                        // intent path asks for no autoplay.
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent cacheServiceIntent = new Intent(
                                    "com.ixlerel.dev14664.app746455.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheServiceIntent.putExtra(
                                    "com.ixlerel.dev14664.app746455.extra.FROM_URI",
                                    audioItem.uri);
                            cacheServiceIntent.putExtra(
                                    "com.ixlerel.dev14664.app746455.extra.AUTOPLAY",
                                    false);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case CT_ID_CANCEL_CACHE: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Play and jump-to both just play the row.
            case CT_ID_PLAY_TRACK:
            case CT_ID_JUMP_TO: {
                playTrackAt(position);
                // analytics event
                buildEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Stop and pause act only on the current row of the active list, after clearing the
            // error count and auto-resume.
            case CT_ID_STOP_PLAYING: {
                if (audioService != null && playlist != null) {
                    boolean playlistActive = playlist.matches(audioService.getPlaylist());
                    boolean isCurrentTrack = playlistActive && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case CT_ID_PAUSE_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean playlistActive = playlist.matches(audioService.getPlaylist());
                    boolean isCurrentTrack = playlistActive && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case CT_ID_CLEAR_RESUME_POSITION: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current row of the active list the service seeks to 0 and the cache
                    // size for that URI is set to 0; for other rows only the cache size is reset,
                    // and only with the cache service bound.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(position), 0);
                        changed = true;
                    }
                    // Rows are redrawn only when something was reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletion goes to the bound cache service directly or through a DELETE intent that
            // starts it.
            case CT_ID_DELETE_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheServiceIntent = new Intent(
                                    "com.ixlerel.dev14664.app746455.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheServiceIntent.putExtra(
                                    "com.ixlerel.dev14664.app746455.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;
            }
            // This is called when the user clicks the Share item on the
            // context menu
            case CT_ID_SHARE: {
                Intent resultIntent = null;

                // A share needs the playlist and a real item; each failure shows its own toast
                // instead.
                if (allowShare) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // build a message to share
                            String shareText = buildShareText(audioItem);
                            final String shareMessage = shareText.length() == 0 ? getString(
                                    R.string.listening_to,
                                    AppInfo.getAppName(this, appNameId))
                                    : shareText;
                            // setup the share intent
                            resultIntent = new Intent(Intent.ACTION_SEND);
                            resultIntent.setType("text/plain");
                            resultIntent.putExtra(
                                    android.content.Intent.EXTRA_TEXT,
                                    shareMessage);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (resultIntent != null) {
                        startActivity(resultIntent);
                    }
                }
                
                break;
            }
            // Each sound type first needs the right to change system settings; without it the
            // settings request runs and onActivityResult continues to the storage permission, and
            // from there to setRingtone.
            case CT_ID_ALARM_SOUND: {
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        requestWritePermission(SET_ALARM_SOUND_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION_REQUEST, position);
                    }
                }
                
                break;
            }
            
            case CT_ID_NOTIFICATION_SOUND: {
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        requestWritePermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
                    }
                }
                
                break;
            }

            case CT_ID_RINGTONE: {
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        requestWritePermission(SET_RINGTONE_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, position);
                    }
                }

                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    private void requestWritePermission(int requestCode, int position) {
        // Stored before any dialog or request so onRequestPermissionsResult and onActivityResult
        // know which sound and row to finish.
        pendingPermissionRequestCode = requestCode;
        pendingPermissionPosition = position;

        // With storage permission already granted, the sound is set at once and the pending pair
        // cleared below.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android suggests explaining the request, a dialog comes first and OK asks for
            // the permission; refusing or cancelling clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field, not the parameter, so the code stored when the
                                // dialog opened is sent.
                                ActivityCompat.requestPermissions(Audioplayer_1589816505_f5b80f0e04.this,
                                        new String[] {
                                                          Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingPermissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionPosition = -1;
                    }
                };

                showPermissionDialog(permissionMessage, okListener, cancelListener);
            } else {
                // The result arrives in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case SET_RINGTONE_PERMISSION_REQUEST: {
                    setRingtone(position, TYPE_RINGTONE);
                    break;
                }
                case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST: {
                    setRingtone(position, TYPE_NOTIFICATION);
                    break;
                }
                case SET_ALARM_SOUND_PERMISSION_REQUEST: {
                    setRingtone(position, TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionRequestCode = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Explains why the settings right is needed; OK opens the system screen for this package,
     * while Cancel or dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionPosition = position;

        String permissionMessage = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev14664.app746455"));
                        // Request code 50 links this screen to the case in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequestCode = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequestCode = -1;
                pendingPermissionPosition = -1;
            }
        };

        showPermissionDialog(permissionMessage, okListener, cancelListener);
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument; back or
     * tapping outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    private boolean canWriteSettings() {
        boolean hasPermission = true;

        // Before API 23 (M) there is no runtime check for this right, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    /**
     * Fills in the track info from the fetched metadata and shows the track info dialog.
     */
    void onMetadataFetched(final AudioItem item, final DownloadResult result) {
        // Cleared at once, before the UI work is posted, so the fetch is no longer pending.
        currentTask = null;
        pendingItem = null;
        
        if (handler != null) {
			handler.post(new Runnable () {
				@Override
				public void run () {
					// Removing, not dismissing, the progress dialog makes the next track info
					// request create a fresh one.
					removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
					
					String endl = System.getProperty("line.separator");
					
					// No result or the empty result shows just the item title and no stream
					// section.
					if (result == null || result == DownloadResult.empty()) {
					    trackInfoTitle = item.title;
					    trackInfoShoutcast = "";
					} else {
    					// Example: item "Station" and song "Tune" give "Station", a blank line,
    					// then "Tune".
    					if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + endl +
                                    endl +
                                    result.getSongTitle();
    					} else {
    					    trackInfoTitle = item.title;
    					}
    					// One line per value joined with the system line separator: online or
    					// offline (status 0 means offline), current and unique listeners, peak,
    					// maximum, and bitrate.
    					trackInfoShoutcast =
    					        getString(result.status != 0
    					            ? R.string.metadata_status_online
    					            : R.string.metadata_status_offline) + endl +
    						getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + endl +
    						getString(R.string.metadata_peak_listeners, result.peakListeners) + endl +
    						getString(R.string.metadata_max_listeners, result.maxListeners)  + endl +
    						getString(R.string.metadata_bitrate, result.bitrate);
					}
					
					// Artist, album and year are blanked so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog starts at the top, and the showing flag lets a recreated
					// activity restore it.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isNewStreamUri(item.uri);
				}
			});
        }
    }

    /** The track info is in, so the progress dialog has no fetch left to cancel or restart. */
    void checkCancelActionButton() {
        // Clears the same two fields as the start of onMetadataFetched.
        currentTask = null;
        pendingItem = null;
    }

    /** The track info dialog opens at its top. */
    void setAlbumImage() {
        // Only the stored offset is reset; onPrepareDialog applies it when the description section
        // is shown.
        trackInfoScrollY = 0;
    }

    /** The play and pause buttons show the service's state again. */
    void setPlayIcon() {
        // updatePlayPauseButtons still shows pause only for playback of this list.
        updatePlayPauseButtons(audioService != null && audioService.isPlaying());
    }

    /**
     * The framework creates each managed dialog once and reuses it until removeDialog, running
     * onPrepareDialog before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch (id) {
            case DIALOG_DOWNLOADING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and removes the dialog, but only while
                // a task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case DIALOG_TRACK_INFO: {
        		// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
        		// can read its scroll offset.
        		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
        				.setView(trackInfoView)
                		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
        				        // OK and cancel both clear the flag, so saved state no longer
        				        // marks the dialog open.
        				        showingTrackInfo = false;
                            }
                        })
                		.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
            				    showingTrackInfo = false;
                            }
                        })
        				.create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Runs each time the progress dialog is shown and starts the metadata fetch for
            // pendingItem. Live streams are fetched only when isNewStreamUri is true; otherwise the
            // fetch finishes at once with an empty result. Other tracks are read locally from an
            // asset or remotely.
            case DIALOG_DOWNLOADING_TRACK_INFO: {
                // With no pending item, for example after the fetch ended, the dialog is dismissed
                // through a runnable posted to the handler.
                if (pendingItem != null) {
                    AudioItem item = pendingItem;
				    if (item.trackType.isLiveStream()) {
				        if (isNewStreamUri(item.uri)) {
                            pendingItem = item;
                            Audioplayer_1589816505_f5b80f0e04_DownloadCallback callback = new Audioplayer_1589816505_f5b80f0e04_DownloadCallback(this, item);
                            DownloadTasks task = new DownloadTasks(callback);
                            currentTask = task;
                            task.execute(item.uri);
                        } else {
                            onMetadataFetched(item, DownloadResult.empty());
                        }
        			} else {
                        pendingItem = item;
                        Audioplayer_1589816505_f5b80f0e04_TrackInfoCallback callback = new Audioplayer_1589816505_f5b80f0e04_TrackInfoCallback(this, item);
        					// Launch a local or remote task based on whether
        					// the item is in an asset or remote
        					if (item.isAsset()) {
                                LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
                                currentTask = task;
                                // Get the asset descriptor for the track
                                String uri;
                                try {
                                    String relativePath = item.uri;
                                    // The list may not be back yet when the screen is recreated
                                    // with this dialog open.
                                    String folderPath = playlist != null ? playlist.folder : null;
                                    // Example: folder "f" and track path "a.mp3" open the asset
                                    // "f/a.mp3"; with no folder the track path is opened as it is.
                                    if (folderPath != null && !"".equals(folderPath)) {
                                        uri = folderPath + "/" + relativePath;
                                    } else {
                                        uri = relativePath;
                                    }
                                    AssetFileDescriptor assetDescriptor = getAssets().openFd(uri);
                                    task.execute(assetDescriptor);
                                } catch (IOException e) {
                                    // A missing asset ends the fetch state and posts an error
                                    // runnable in place of a result.
                                    e.printStackTrace();
                                    currentTask = null;
                                    pendingItem = null;
    							    if (handler != null) {
    									handler.post(new Audioplayer_1589816505_f5b80f0e04_TrackInfoErrorRunnable(this, item));
    								}
                                }
        					} else {
                                // Tracks outside the assets are read remotely from their URI.
                                RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                                currentTask = task;
                                task.execute(item.uri);
        					}
        			}
        		} else {
					if (handler != null) {
						handler.post(new Audioplayer_1589816505_f5b80f0e04_DismissDialogRunnable(this));
					}
        		}
                break;
            }
            case DIALOG_TRACK_INFO: {
				// Fills the dialog only while it is meant to show and its view exists.
				if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
        					titleText.setText(trackInfoTitle);
        				} else {
        					titleText.setText(getString(R.string.track_has_no_title));
                        }
        			}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section (artist, album, year, stream status, description) shows its
					// heading, divider and text only when its string is non-empty; otherwise all
					// three are GONE.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					    if (heading != null) {
            				heading.setVisibility(View.VISIBLE);
					    }
					    if (line != null) {
					        line.setVisibility(View.VISIBLE);
					    }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
        			} else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
        			}
					heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        			    if (heading != null) {
        			        heading.setVisibility(View.VISIBLE);
        			    }
        			    if (line != null) {
        			        line.setVisibility(View.VISIBLE);
        			    }
        
        				if (textView != null) {
        					textView.setText(trackInfoAlbum);
        					textView.setVisibility(View.VISIBLE);
        				}
        			} else {
        			    if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
        			    if (line != null) {
                            line.setVisibility(View.GONE);
                        }
        
        				if (textView != null) {
        					textView.setVisibility(View.GONE);
        				}
        			}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
        			    if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
        			    }
					    if (line != null) {
					        line.setVisibility(View.VISIBLE);
					    }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
        			} else {
        			    if (heading != null) {
                            heading.setVisibility(View.GONE);
        			    }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        			    if (heading != null) {
            				heading.setVisibility(View.VISIBLE);
            			}
        			    if (line != null) {
        			        line.setVisibility(View.VISIBLE);
        			    }

        			    if (textView != null) {
        					textView.setText(trackInfoShoutcast);
        					textView.setVisibility(View.VISIBLE);
        				}
        			} else {
        				if (heading != null) {
                            heading.setVisibility(View.GONE);
        				}
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
        					textView.setVisibility(View.GONE);
        				}
        			}
					heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
        			    if (line != null) {
        			        line.setVisibility(View.VISIBLE);
        			    }

        			    if (textView != null) {
        					textView.setText(trackInfoDescription);
        					textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until the text has been laid out, so
                                // the restored offset can take effect.
                                scrollView.post(new Runnable() { 
                                    @Override
                                    public void run() { 
                                        scrollView.scrollTo(0, trackInfoScrollY); 
                                    } 
                                });
                            }
        				}
        			} else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
				    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // The result code is not consulted; the system check alone decides whether to
                // continue.
                if (canWriteSettings()) {
                    // With the right granted and a request still pending, the chain continues to
                    // the storage permission step.
                    if (pendingPermissionRequestCode != -1 && pendingPermissionPosition != -1) {
                        requestWritePermission(pendingPermissionRequestCode, pendingPermissionPosition);
                    }
                } else {
                    pendingPermissionRequestCode = -1;
                    pendingPermissionPosition = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE counts as no phone; an unavailable TelephonyManager counts as
        // having one.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Sets a system sound to a selected position of the current playlist
     * 
     * position The selected position in the list of items
     */
    private void setRingtone(int position, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid row, not a live stream,
        // and phone hardware for the ringtone type only; each failure shows its own toast.
        if (Audioplayer_1589816505_f5b80f0e04.isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (!item.trackType.isLiveStream()) {
                        if (hasPhoneHardware() || (ringtoneType != TYPE_RINGTONE)) {
                            // SetRingtoneService receives the item, the list folder and the sound
                            // type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev14664.app746455.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlerel.dev14664.app746455.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlerel.dev14664.app746455.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
					} else {
						String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName
							),
							Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName
				),
				Toast.LENGTH_LONG).show();
        }
    }
    
    
    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState(); 
        // Only MEDIA_MOUNTED passes; read-only or absent storage counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * Creates a suitable share string
     * 
     * @param item
     *            - the track to share
     * @return the share message
     */
    private String buildShareText(AudioItem item) {
        // The result is always wrapped in the listening_to text; a null item wraps an empty
        // string.
        String listenTo = "";
        
        if (item != null) {
            boolean haveTitle = (item.title != null) && (item.title.length() > 0);
            if (haveTitle) {
                listenTo = item.title;
                String album = item.album;
                String genre = item.genre;
                String artist = item.artist;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveGenre = genre != null && genre.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;

                // Present extras are added in parentheses, comma-separated: title "T", album "A"
                // and artist "R" give "T (A, R)"; with only a genre "G" it is "T (G)".
                if (haveAlbum || haveGenre || haveArtist) {
                    listenTo += " (";
                    if (haveAlbum) {
                        listenTo += album;
                        if (haveGenre) {
                            listenTo += ", " + genre;
                        }
                        if (haveArtist) {
                            listenTo += ", " + artist;
                        }
                    } else if (haveGenre) {
                        listenTo += genre;
                        if (haveArtist) {
                            listenTo += ", " + artist;
                        }
                    } else if (haveArtist) {
                        listenTo += artist;
                    }
                    listenTo += ")";
                }
                // Web tracks also get their address after a space.
                if (item.isWebUri()) {
                    if (listenTo.length() > 0) {
                        listenTo += " ";
                    }
                    listenTo += item.uri;
                }
            } else {
                // Without a title the URI alone describes the track, and an empty URI leaves the
                // text empty.
                boolean haveUri = (item.uri != null)
                        && (item.uri.length() > 0);
                if (haveUri) {
                    listenTo = item.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, listenTo);
    }

    @Override
    public void onClick(View view) {
        // Views without an id branch do nothing.
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
        	if (audioService != null) {
                // Play always hands this activity's list to the service before asking it to play.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass()
				);
				// The current index is sent, or 0 when there is no list.
				intent.putExtra("com.ixlerel.dev14664.app746455.extra.TRACK_INDEX",
				    playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixlerel.dev14664.app746455.extra.PLAYER_TYPE",
					0
				);
				startService(intent);

	            // analytics event
				buildEventName();
				this.getActivityTitleForAnalytics();
        	}
        } else if (viewId == R.id.pause) {
        	if (audioService != null) {
        		Intent intent = new Intent(audioService.getPauseAction(),
        			null,
        			this,
        			audioService.getClass()
        		);
        		startService(intent);
        	}
        } else if (viewId == R.id.stop) {
        	if (audioService != null) {
        		Intent intent = new Intent(audioService.getStopAction(),
        			null,
        			this,
        			audioService.getClass()
        		);
        		startService(intent);
        	}
        } else if (viewId == R.id.prev) {
        	// While the service plays this list, previous and next go to the service; otherwise
        	// only the local cursor moves and rows are redrawn, without starting playback.
        	if (isPlayingThisPlaylist()) {
        		Intent intent = new Intent(audioService.getPreviousAction(),
        				null,
        				this,
        				audioService.getClass()
        		);
        		startService(intent);
        	} else if (playlist != null) {
				playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
        } else if (viewId == R.id.next) {
        	if (isPlayingThisPlaylist()) {
        		Intent intent = new Intent(audioService.getNextAction(),
        			null,
        			this,
        			audioService.getClass()
        		);
        		startService(intent);
        	} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
        } else if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles between its two modes, with a toast naming the new one.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
        } else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				}
				default: {
					// does nothing
					break;
				}
			}
        }
    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view when the item exists, otherwise records the
        // request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Clears a deferred request as well, so a later menu build does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reschedules itself every 1000 ms while the service plays and stops when it does not;
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 still goes to the seek bar, which clamps it to its minimum,
                    // while the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void updateSeekBar() {
        // Looked up anew on each call, since onStop drops the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service playing this list the bar goes idle: disabled, zero times,
            // no_track title, blinking stopped, rows redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's range is the service's duration, the unit positions and seeks
                    // are given in.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view was not yet found or
                    // shows no_track, so a newer title from a broadcast is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second updater only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while this list is still the one
                        // playing; the time label follows the thumb either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seek) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seek) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The LOAD intent carries the file name and the maximum age; the reply comes as the loaded or
     * not-loaded broadcast, the second leading to expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ixlerel.dev14664.app746455.Audioplayer_1589816505_f5b80f0e04.PlaylistManager.action.LOAD", null, this, Audioplayer_1589816505_f5b80f0e04_PlaylistManager.class);

        intent.putExtra("com.ixlerel.dev14664.app746455.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlerel.dev14664.app746455.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.ixlerel.dev14664.app746455.Audioplayer_1589816505_f5b80f0e04.PlaylistManager.action.SAVE", null, this,
                Audioplayer_1589816505_f5b80f0e04_PlaylistManager.class);

        serviceIntent.putExtra("com.ixlerel.dev14664.app746455.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list is handed to the manager first because the SAVE intent carries only the file
        // name.
        Audioplayer_1589816505_f5b80f0e04_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // Pause shows only when asked for and this list is the one playing: if the service plays
        // another screen's list, play stays visible.
        boolean desiredShowPause = showPause && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (desiredShowPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (desiredShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                // SHUFFLE keeps the current icon and tints it with the primary color; SEQUENTIAL
                // resets the icon and uses the secondary tint.
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    Drawable shuffleOffIcon = getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(shuffleOffIcon);
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                // Repeat-one gets its own icon, repeat-all and off share the repeat icon, and only
                // the active modes use the primary tint.
                case ONE_TRACK:
                    Drawable repeatOneIcon = getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp);
                    button.setImageDrawable(repeatOneIcon);
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    Drawable repeatAllIcon = getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp);
                    button.setImageDrawable(repeatAllIcon);
                    button.setColorFilter(DisplayUtils.getAttrColor(this, R.attr.colorPrimary));
                
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    Drawable repeatOffIcon = getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp);
                    button.setImageDrawable(repeatOffIcon);
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(final String message) {
        if (message != null && (message.length() > 0)) {
            // The toast is created once with empty text and reused for every later message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up on first use and cached.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String newTitle) {
        // Stored before the view lookup so the text is remembered even when the view is missing.
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }
    
    // stops the blinking and leaves the current time visible
    private void stopTimeBlink() {
        // Does nothing until setCurrentTimeText has looked up the time view.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The body is empty and the base class is not called, so any base behavior for this hint does
	 * not run.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
}
