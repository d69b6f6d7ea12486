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
import android.content.res.Resources;
import android.graphics.PorterDuff;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Acts as its own click listener for the control bar and as the adapter's row-click and
 * context-menu listener, so all user input reaches the playlist and services through this one
 * class.
 */
@SuppressWarnings("unused")
public class Audioplayer_1589816907_7ed6573176 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// Parent Checker
	private static boolean isParentReachableEnabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	// Instance variables
	private LocalBroadcastManager broadcastManager;
	/**
	 * Receivers are non-null only between onStart and onStop; null doubles as the "not registered"
	 * flag that stops a second registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private int toolbarColor;
	/**
	 * Scroll offset of the track-info dialog; written in onSaveInstanceState, applied in
	 * onPrepareDialog and reset to 0 whenever new info is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track-info dialog, filled by fillTrackInfo and kept across recreation through
	 * the saved Bundle; an empty or null value hides its row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info the progress dialog is fetching; non-null while that fetch runs and saved
	 * under "GettingTrackInfo", so onPrepareDialog starts the fetch again after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Last text passed to setTrackTitle, also when the view was missing; comparing it with the
	 * no_track string decides whether the title is refreshed or blanked.
	 */
	private String statusText;
	/**
	 * Running track-info task; cancelled in onDestroy and when the progress dialog is cancelled.
	 */
	TrackInfoTask currentTask;
	/**
	 * volatile because the stream listener may write it off the main thread, while isNewStreamUri
	 * reads it on the main thread.
	 */
	volatile String lastBad7HtmlUri;
	/**
	 * Set in playerConnection.onServiceConnected and cleared only in onDestroy, so after onStop
	 * unbinds it still refers to the last service object.
	 */
	private AudioService audioService;
	private PlaylistCacheTask cacheTask;
	private View trackInfoView;
	/**
	 * -1 means the app-name resource id has not been looked up yet.
	 */
	int appNameId = -1;
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True when the track arrays need the PlaylistManager; selects the load, save and refresh
	 * paths in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Ringtone request carried across the write-settings screen, the rationale dialog and the
	 * system permission prompt: type 1, 2 or 3 and the list row, both -1 when nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingRingtonePosition = -1;
	/**
	 * Refresh item of the current menu; null before the menu is built or when needRefresh removed
	 * it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps the refresh item; saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * Set when a refresh animation was requested before the menu existed; onCreateOptionsMenu
	 * starts the animation and clears it.
	 */
	private boolean startProgressWhenReady;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Mirrors the result of bindService for the cache; reset in onStop so the next onStart binds
	 * again.
	 */
	private boolean cacheBound;
	/**
	 * When true, the first track is played as soon as both the playlist and the service are
	 * available.
	 */
	private boolean pendingPlaylistLoad;
	private boolean retainingInstance;
	boolean showingTrackInfo;
	private Toast toast = null;
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBinding means bindService was called but onServiceConnected has not run yet; onStop
	 * unbinds in either state.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Visibility the elapsed-time view takes on the next blink tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread.
	 */
	private final Handler handler = new Handler();
	private Playlist playlist;
	private CacheStatusListener cacheStatusTask;
	/**
	 * Display rotation read in onCreate; stays -1 if no display was returned.
	 */
	private int rotation = -1;
	/**
	 * Row from the "AutoPlayTrack" extra, played once by updatePlaylistView or onServiceConnected
	 * and then reset to -1.
	 */
	private int autoPlayIndex = -1;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		// Class names this activity treats as its parents, taken from a string-array resource.
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1589816907_7ed6573176_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1589816907_7ed6573176_activity_title);

		// The control bar is inflated on demand from a ViewStub; if the stub is missing nothing is
		// inflated and the later lookups find no buttons.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated view keeps the id given in its own layout.
			// onToolbarSwatchReady later looks up R.id.music_controls.
			stub.setInflatedId(View.NO_ID);

			// A null inflate result hides the stub so it takes no space.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are cached in fields; setPlayPauseVisible repeats the lookup lazily in case
		// they are still null.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton b = findViewById(R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = findViewById(R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}

		b = findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}

		recycler = findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size, so adapter changes skip a full relayout.
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		// True when a track-info fetch was running at save time; it then also forces a fresh
		// playlist load below.
		boolean gettingTrackInfo = false;
		// Restores dialog text, title and menu flags from the Bundle written by
		// onSaveInstanceState; the keys must match exactly.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7HtmlUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle also stores the text back into statusText.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, which disables autoplay.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingPlaylistLoad = false;

		// If the manager is already loading or expanding, its broadcast will deliver the playlist
		// later, so nothing is built here.
		if (!Audioplayer_1589816907_7ed6573176_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1589816907_7ed6573176_track_types, R.array.Audioplayer_1589816907_7ed6573176_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				// Max age passed to the manager: 24 * 60 * 60 * 1000 = 86,400,000 ms (one day)
				// normally, but 0 while the info dialog is open or being fetched.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000 : 0);
			}
			else {
				// Non-expandable playlists are built synchronously from the asset folder and the
				// four parallel resource arrays, then shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.assetPath = "Audioplayer_1589816907_7ed6573176/playlist_2";
				builder = builder.addTracks(this, R.array.Audioplayer_1589816907_7ed6573176_track_files, R.array.Audioplayer_1589816907_7ed6573176_track_titles,
					R.array.Audioplayer_1589816907_7ed6573176_track_descriptions, R.array.Audioplayer_1589816907_7ed6573176_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				// The class name is the playlist id, the same value expandPlaylist gives the
				// template it builds.
				builder.id = getClass().getName();
				playlist = builder.build();

				updatePlaylistView();
			}
		}
		else {
			// With a saved Bundle the restored playlistExpandable and needRefresh values are kept;
			// only a fresh start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1589816907_7ed6573176_track_types, R.array.Audioplayer_1589816907_7ed6573176_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audioplayer_1589816907_7ed6573176_PlaylistManager.isExpanding(this)) {
				// The menu usually does not exist yet here, so this only records the request in
				// startProgressWhenReady.
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyColorTheme to derive colours from the toolbar theme rather than an accent.
		applyColorTheme(-1);
	}

	/**
	 * Computes the active colour (contrast to the toolbar background, or the given accent) and a
	 * muted inactive colour, then tints the controls; the shuffle and repeat indicators get the
	 * inactive colour until updateShuffleIcon or updateRepeatIcon marks them on. An accent of -1,
	 * which is also opaque white 0xFFFFFFFF, is treated as "no accent".
	 */
	private void applyColorTheme(int accentColor) {
		if (accentColor == -1) {
			int toolbarThemeResId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				int toolbarBkd = DisplayUtils.getToolbarBackground(this, toolbarThemeResId);
				// Without a toolbar theme activeColor keeps its previous value, initially
				// 0xDFFFFFFF.
				activeColor = DisplayUtils.getContrastColor(toolbarBkd);
			}
		}
		else {
			activeColor = accentColor;
		}

		// inactiveColor starts equal to activeColor and is muted only when a toolbar theme is
		// found.
		inactiveColor = activeColor;
		int toolbarThemeResId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			int toolbarBkd = DisplayUtils.getToolbarBackground(this, toolbarThemeResId);
			inactiveColor = DisplayUtils.getMutedColor(toolbarBkd, activeColor);
		}

		ImageView playImg = findViewById(R.id.play);
		if (playImg != null) {
			playImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		playImg = findViewById(R.id.pause);
		if (playImg != null) {
			playImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		playImg = findViewById(R.id.prev);
		if (playImg != null) {
			playImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		playImg = findViewById(R.id.next);
		if (playImg != null) {
			playImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicator = findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		tv = findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int bkdColor, int accentColor) {
		// -1 means no background swatch; the controls keep their background and only the accent is
		// applied.
		if (bkdColor != -1) {
			this.toolbarColor = bkdColor;

			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(accentColor);
	}

	/**
	 * Builds the fixed name "audio_event" by lowercasing "Audio" and appending a suffix.
	 */
	private static String getEventName() {
		String eventName = "Audio".toLowerCase();
		eventName += "_event";
		return eventName;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read on every start so a changed preference is seen after returning to the screen.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding is set before bindService so a second onStart before the connection
		// arrives does not bind twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent service = new Intent("com.ixlerel.dev14664.app746455.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.ixlerel.dev14664.app746455.extra.PLAYER_TYPE", 0);
			bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// Stays false if bindService fails, so the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Registered with LocalBroadcastManager, so only broadcasts sent inside this app reach
		// these receivers.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app746455.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev14664.app746455.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev14664.app746455.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev14664.app746455.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev14664.app746455.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app746455.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev14664.app746455.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app746455.Audioplayer_1589816907_7ed6573176.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev14664.app746455.Audioplayer_1589816907_7ed6573176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev14664.app746455.Audioplayer_1589816907_7ed6573176.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev14664.app746455.Audioplayer_1589816907_7ed6573176.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev14664.app746455.Audioplayer_1589816907_7ed6573176.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs before the new connection arrives, so it may use the service object kept from the
		// previous binding; onServiceConnected refreshes again.
		refreshPlayerState();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are reloaded after the activity was stopped and restarted.
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Audioplayer_1589816907_7ed6573176_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// EXPANDED status expands again; SAVED status reloads the saved file with a
				// one-day max age (86,400,000 ms); any other status leaves the list as is.
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

		// Stores the scroll position so restoreListPosition can return to it after a reload or
		// recreation.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves the current list through the manager unless it is already saving or expanding,
		// when that run's own result would clash.
		if (playlistExpandable && !Audioplayer_1589816907_7ed6573176_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding covers a still-pending bind too; clearing both flags lets the next onStart
		// bind again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes setTrackTitle and refreshPlayerState look them up again,
		// and a null trackTitleView forces the title to be rewritten; progressRunnable stops once
		// seekBar is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Stops a running info fetch so its callback does not reach a destroyed activity.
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
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved only while a fetch runs; its presence on restore is what marks a fetch as
		// interrupted.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBad7HtmlUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is shown; otherwise the key
		// is not written and restore falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays, whose ids go in the
	 * extras. The manager gets an empty template with the asset path, modes and id through the
	 * static setLoadedPlaylist before the service starts, and SAVE_AFTER_EXPANDING makes it store
	 * the result; the new list arrives later as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlerel.dev14664.app746455.Audioplayer_1589816907_7ed6573176.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1589816907_7ed6573176_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.assetPath = "Audioplayer_1589816907_7ed6573176/playlist_2";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audioplayer_1589816907_7ed6573176_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.ixlerel.dev14664.app746455.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1589816907_7ed6573176_track_files);
		intent.putExtra("com.ixlerel.dev14664.app746455.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1589816907_7ed6573176_track_titles);
		intent.putExtra("com.ixlerel.dev14664.app746455.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1589816907_7ed6573176_track_descriptions);
		intent.putExtra("com.ixlerel.dev14664.app746455.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1589816907_7ed6573176_track_types);
		intent.putExtra("com.ixlerel.dev14664.app746455.PlaylistManager.extra.FILENAME", "Audioplayer_1589816907_7ed6573176_playlist.json");
		intent.putExtra("com.ixlerel.dev14664.app746455.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Attaches the playlist to the list (creating the adapter the first time), restores the scroll
	 * position and, when the service is known, starts autoplay. Example: autoPlayIndex 3 with the
	 * service stopped plays row 3; with the service paused on another playlist it also plays;
	 * paused on this same playlist it does not play, but the index is still reset to -1.
	 */
	private void updatePlaylistView() {
		if (recycler == null) {
			return;
		}

		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1589816907_7ed6573176));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Without a service nothing is played and autoPlayIndex is kept, so onServiceConnected can
		// act on it later.
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayIndex);
				}

				autoPlayIndex = -1;
			}
			else {
				// Without autoplay this returns early unless a pending load asked to play, which
				// also leaves pendingPlaylistLoad untouched.
				if (!pendingPlaylistLoad) {
					return;
				}

				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}

			pendingPlaylistLoad = false;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist cursor, then, when both the adapter row and the service exist, hands the
	 * playlist to the service, resets its error count and auto-resume, and sends the play action
	 * with the row index. Without a service only the cursor moves; the index is not range-checked
	 * here, the adapter's getItem decides.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null) {
			AudioService service = audioService;
			if (service != null) {
				service.setPlaylist(playlist);
				service.errorCount = 0;
				service.setAutoResume(false);

				Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
				intent.putExtra("com.ixlerel.dev14664.app746455.extra.TRACK_INDEX", position);

				startService(intent);

				// Forces the next refreshPlayerState to rewrite the title for the new track.
				trackTitleView = null;

				// If the binding was lost, the play intent itself is used to bind again;
				// onServiceConnected then refreshes the UI.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlayerState();
				}
			}
		}
	}

	/**
	 * App-wide preferences file holding the shuffle and repeat modes; the list position uses
	 * getPreferences instead, which is private to this activity.
	 */
	private SharedPreferences getAppPrefs() {
		return getSharedPreferences("com.ixlerel.dev14664.app746455.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Pushes a repeat mode to the service, the playlist, the indicator and the preferences, then
	 * shows the optional message; commit writes synchronously so getRepeatMode reads the new value
	 * at once.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
		AudioService service = audioService;
		if (service != null) {
			service.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences appPrefs = getAppPrefs();
		if (appPrefs != null) {
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the shuffle mode on the activity's and the service's playlists, reshuffling only when
	 * switching to SHUFFLE; SEQUENTIAL only changes the mode field. The choice is stored under
	 * "PLAYLIST_MODE".
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		AudioService service = audioService;
		if (service != null) {
			servicePlaylist = service.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// The service may hold the same Playlist object as the activity. In that case it was
			// already shuffled above, and hasSameShuffle stops a second shuffle. A separate list is
			// shuffled only when its order differs.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameShuffle(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences appPrefs = getAppPrefs();
		if (appPrefs != null) {
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Saved preference first, then the playlist, then the service, then OFF. loadSavedRepeatMode
	 * returns OFF when nothing is stored, so the later fallbacks are reached only if getAppPrefs
	 * gives null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode: saved preference, playlist, service, SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode;
		mode = loadSavedPlaylistMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences appPrefs = getAppPrefs();
		if (appPrefs != null) {
			String modeName = appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	private Playlist.ShuffleMode loadSavedPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences appPrefs = getAppPrefs();
		if (appPrefs != null) {
			String modeName = appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
			// constant.
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return mode;
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to row 0 when no position was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// First fully visible row; -1 (empty list or no fully visible row) is stored as 0.
			int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (idx == -1) {
				idx = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", idx);
					if (playlist != null) {
						// The player state and current track are written together with the scroll
						// position in the same commit.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled the share item always sits in the toolbar with its own icon;
		// otherwise it is removed.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item survives only for expandable playlists; a refresh animation asked for
		// before this point starts now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs before each display of the menu, so the checked radio items follow the current modes;
	 * any shuffle mode other than SEQUENTIAL checks "on", and any repeat mode other than
	 * ALL_TRACKS or ONE_TRACK checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				item = sub.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				item = sub.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = true;

		switch (item.getItemId()) {
			// Shuffle items set itemHandled to false, so the base class also sees them after the
			// mode is applied.
			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				itemHandled = false;
				break;
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				itemHandled = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat modes change only when a playlist exists; otherwise the item goes to the
				// base class.
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					itemHandled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					itemHandled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					itemHandled = false;
				}
				break;
			case R.id.goto_current_track:
				// Scrolls to the current track only when the index is valid; otherwise a toast
				// says there is none.
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.share:
				String shareText = "";
				// Share text: with a loaded track the service's now-playing text is wrapped in
				// listening_to, with the stream address appended for web items. Example: title
				// "Song A" on a web item gives the formatted string followed by a space and the
				// item's uri. Without a track the playlist's current item is used, and an empty
				// result falls back to the app name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isWebUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += item1.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.refresh:
				// Stores the scroll position before expanding, so the refreshed list returns to
				// the same rows.
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;
			default:
				itemHandled = false;
				break;
		}

		if (itemHandled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * True only when a service object exists and its playlist matches this one; most
	 * service-driven UI updates are gated on it.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Builds the row menu: the group id names the action and the item id carries the row index,
	 * which onContextItemSelected reads back. Invalid rows get no menu.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int index) {
		if (this.playlist == null || !this.playlist.isValidIndex(index)) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the row has an item.
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone is offered only on devices with a phone radio.
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
		// The actions onContextItemSelected handles (groups 11 to 19), each for the rows it acts on.
		boolean cacheable = item != null && item.isCacheable() && !item.trackType.isLiveStream();
		// Pause and stop apply only to the row the service is currently playing from this
		// playlist.
		boolean currentPlaying = isPlaylistPlaying() && playlist.isCurrentIndex(index);
		menu.add(14, index, 0, R.string.audio_context_menu_play);
		menu.add(15, index, 0, R.string.audio_context_menu_jump_to);
		if (currentPlaying) {
			menu.add(16, index, 0, R.string.audio_context_menu_pause);
			menu.add(17, index, 0, R.string.audio_context_menu_stop);
		}
		if (cacheable) {
			menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, index, 0, R.string.audio_context_menu_cache);
			if (audioCacheService != null) {
				menu.add(13, index, 0, R.string.audio_context_menu_cancel_cache);
			}
			menu.add(19, index, 0, R.string.audio_context_menu_delete_cache);
		}
		// Clearing the resume position needs either the current track (to seek) or a bound cache
		// service (to reset the stored size).
		if (currentPlaying || (cacheable && audioCacheService != null)) {
			menu.add(18, index, 0, R.string.audio_context_menu_clear_resume_position);
		}
	}

	/**
	 * Dispatches on the group id set in onCreateContextMenu; the item id is the row index. Handled
	 * groups return true even when a guard skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;

		switch (item.getGroupId()) {
			// Groups 1 to 3 (ringtone, notification, alarm) first need WRITE_SETTINGS on Android
			// 6.0+; without it requestWriteSettings opens the system screen, and onActivityResult
			// continues with the storage permission step.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, position);
					}
					else {
						requestWriteSettings(1, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, position);
					}
					else {
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, position);
					}
					else {
						requestWriteSettings(3, position);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem item1;
						item1 = playlist.getItem(position);
						if (item1 != null) {
							String shareText = buildNowPlayingText(item1);

							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						// The progress dialog's onPrepareDialog starts the fetch for pendingItem,
						// so it must be set before showDialog(3).
						pendingItem = item1;
						showDialog(3);
					}
				}
				break;
			// Download and play: builds a PLAY intent for AudioService carrying the row, playlist
			// id, manager prefix, title and a PendingIntent that reloads the saved playlist file,
			// then gives it to the cache service as the action to run after download.
			case 11:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null && item1.isCacheable() && !item1.trackType.isLiveStream()) {
						// A fresh request code from IdGenerator keeps this PendingIntent distinct
						// from earlier ones, since PendingIntents differing only in extras would
						// otherwise be matched to the same one.
						int requestCode = IdGenerator.next();

						Playlist currentPlaylist = playlist;
						String title = item1.title;
						Intent action = new Intent("com.ixlerel.dev14664.app746455.audio.action.PLAY", null, this, AudioService.class);
						action.putExtra("com.ixlerel.dev14664.app746455.extra.TRACK_INDEX", position);
						action.putExtra("com.ixlerel.dev14664.app746455.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							action.putExtra("com.ixlerel.dev14664.app746455.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						action.putExtra("com.ixlerel.dev14664.app746455.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1589816907_7ed6573176_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							action.putExtra("com.ixlerel.dev14664.app746455.extra.TITLE", title);
						}
						Intent load = Audioplayer_1589816907_7ed6573176_PlaylistManager.createLoadIntent(this, "Audioplayer_1589816907_7ed6573176_playlist.json");
						action.putExtra("com.ixlerel.dev14664.app746455.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), load, 0));

						PendingIntent download = PendingIntent.getService(this, requestCode, action, 0);
						if (download != null) {
							// Calls the bound cache service directly when available; otherwise
							// starts it with a DOWNLOAD intent and AUTOPLAY true.
							if (audioCacheService != null) {
								audioCacheService.startDownload(item1.uri, false, true, download);
							}
							else {
								intent = new Intent("com.ixlerel.dev14664.app746455.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlerel.dev14664.app746455.extra.FROM_URI", item1.uri);
								intent.putExtra("com.ixlerel.dev14664.app746455.extra.AUTOPLAY", true);
								intent.putExtra("com.ixlerel.dev14664.app746455.extra.AUTOPLAY_INTENT", download);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Cache only: the same download path without autoplay.
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null && item1.isCacheable() && !item1.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.requestDownload(item1.uri);
						}
						else {
							intent = new Intent("com.ixlerel.dev14664.app746455.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev14664.app746455.extra.FROM_URI", item1.uri);
							intent.putExtra("com.ixlerel.dev14664.app746455.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service; there is no startService fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						audioCacheService.cancelDownload(item1.uri);
					}
				}
				break;
			case 14:
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);

						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);

						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 18:
				// Resetting the resume position: for the current track the player seeks to 0 and
				// the cached size is set to 0; for other rows only the cached size is reset, which
				// needs the cache service. The list is redrawn when either happened.
				if (audioService != null && playlist != null) {
					boolean setCacheSize = false;

					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setSize(playlist.getUri(position), 0);
						}

						setCacheSize = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setSize(playlist.getUri(position), 0);

						setCacheSize = true;
					}

					if (setCacheSize) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Deletes through the bound cache service or, if it is not bound, through a DELETE
				// intent to it.
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item1.uri);
						}
						else {
							intent = new Intent("com.ixlerel.dev14664.app746455.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev14664.app746455.extra.FROM_URI", item1.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets the track as ringtone, notification or alarm once WRITE_EXTERNAL_STORAGE is granted;
	 * otherwise asks for it, showing a rationale dialog first when the system says so. The request
	 * code equals the type (1 to 3), which onRequestPermissionsResult maps back to a
	 * RingtoneManager type.
	 */
	private void requestRingtonePermission(int permissionType, int position) {
		// Save the permission type so we can handle the request automatically in Android 6.0+
		pendingPermissionType = permissionType;
		// The list position is kept with it. The RingtoneManager type comes from
		// pendingPermissionType (1 ringtone, 2 notification, 3 alarm).
		pendingRingtonePosition = position;

		int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses pendingPermissionType at click time as the request code;
								// the dialog handlers clear the pending request on cancel or any
								// other button.
								ActivityCompat.requestPermissions(Audioplayer_1589816907_7ed6573176.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingRingtonePosition = -1;
								break;
							default:
								pendingPermissionType = -1;
								pendingRingtonePosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingRingtonePosition = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
			}
		}
		else {
			// Permission is already held, so the track is set at once and the pending request is
			// cleared.
			switch (permissionType) {
				case 1:
					setTrackAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingPermissionType = -1;
			pendingRingtonePosition = -1;
		}
	}

	/**
	 * The same listener serves both buttons; the which argument tells them apart.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Request codes 1 to 3 come from requestRingtonePermission. An empty grantResults (an
	 * interrupted request) or a denial does nothing, and the pending request is cleared in every
	 * case, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingRingtonePosition = -1;
	}

	/**
	 * Opens the system WRITE_SETTINGS screen for this package with request code 50;
	 * onActivityResult resumes the pending request if the permission is now granted.
	 */
	private void requestWriteSettings(int permissionType, int position) {
		// Save the permission type so we can handle the request automatically in Android 6.0+
		pendingPermissionType = permissionType;
		pendingRingtonePosition = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlerel.dev14664.app746455"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingRingtonePosition = -1;
						break;
					default:
						pendingPermissionType = -1;
						pendingRingtonePosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingRingtonePosition = -1;
			}
		});
	}

	/**
	 * Below Android 6.0 the permission comes from the manifest, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Called by the info callbacks with the fetch result. It clears the task and pending item at
	 * once, then on the main thread swaps the progress dialog for the info dialog, starting at the
	 * top.
	 */
	void prepareTrackInfo(final AudioItem item, final DownloadResult result) {
		currentTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					fillTrackInfo(item, result);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					// The result is not used. lastBad7HtmlUri is updated by the stream listener
					// before this runs.
					isNewStreamUri(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields. With a non-empty result the title becomes item title, two line
	 * separators and the stream's song title; example: "Station" and "Tune" give "Station\n\nTune"
	 * on Android. The status block has five lines: online when status is non-zero, then listeners,
	 * peak, max and bitrate. Artist, album and year are set empty, so their rows are hidden.
	 */
	private void fillTrackInfo(AudioItem item, DownloadResult result) {
		// The result is compared by reference with DownloadResult.empty().
		if (result != null && result != DownloadResult.empty()) {
			String separator = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + result.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}

			trackInfoShoutcast = new StringBuilder()
				.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(separator)
				.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(separator)
				.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(separator)
				.append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Hooks of the local/remote helpers TrackInfoCallback and TrackInfoErrorRunnable: the fetch is over, so it is no longer saved
	// or cancelled; a new info dialog opens at the top; the play and pause buttons show the
	// service's state again.
	void checkCancelActionButton() {
		currentTask = null;
		pendingItem = null;
	}

	void setAlbumImage() {
		trackInfoScrollY = 0;
	}

	/**
	 * Shows the pause button only while the service plays this playlist, through
	 * setPlayPauseVisible's own check.
	 */
	void setPlayIcon() {
		setPlayPauseVisible(audioService != null && audioService.isPlaying());
	}

	/**
	 * A null uri counts as not new, so a live stream without a uri goes straight to the title-only
	 * dialog.
	 */
	private boolean isNewStreamUri(String uri) {
		return uri != null && !uri.equals(lastBad7HtmlUri);
	}

	/**
	 * Managed dialogs: 2 is the track-info view, 3 the indeterminate progress shown while info
	 * loads. The info view is inflated fresh each time and kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3: {
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch, and removeDialog drops it so the
				// next showDialog(3) creates a new one.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface di) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Runs before each display. For dialog 2 it copies the stored strings into the view, hiding
	 * every row whose text is empty. For dialog 3 it starts the fetch for pendingItem, which is
	 * also how a fetch interrupted by recreation restarts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = null;
				View artistRow = null;
				View artistLine = null;
				TextView artistText = null;
				View albumRow = null;
				View albumLine = null;
				TextView albumText = null;
				View yearRow = null;
				View yearLine = null;
				TextView yearText = null;
				View shoutcastRow = null;
				View shoutcastLine = null;
				TextView shoutcastText = null;
				View descriptionRow = null;
				View descriptionLine = null;
				TextView descriptionText = null;

				// A missing title shows the "no title" text instead of a blank line.
				tv = trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					}
					else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				artistRow = trackInfoView.findViewById(R.id.artist_heading);
				artistLine = trackInfoView.findViewById(R.id.artist_line);
				artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistRow != null) {
						artistRow.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistRow != null) {
						artistRow.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				albumRow = trackInfoView.findViewById(R.id.album_heading);
				albumLine = trackInfoView.findViewById(R.id.album_line);
				albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumRow != null) {
						albumRow.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumRow != null) {
						albumRow.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				yearRow = trackInfoView.findViewById(R.id.year_heading);
				yearLine = trackInfoView.findViewById(R.id.year_line);
				yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearRow != null) {
						yearRow.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearRow != null) {
						yearRow.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				shoutcastRow = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastRow != null) {
						shoutcastRow.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastRow != null) {
						shoutcastRow.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				descriptionRow = trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView.findViewById(R.id.description_line);
				descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionRow != null) {
						descriptionRow.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the description text has been
							// laid out; restoring before layout would have no height to scroll
							// into.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionRow != null) {
						descriptionRow.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			if (pendingItem != null) {
				final AudioItem item = pendingItem;

				if (item.trackType.isLiveStream()) {
					// For live streams, lastBad7HtmlUri holds the uri whose status page failed
					// last (DownloadCallback). A repeat request for that uri skips the network and shows only
					// title and description.
					if (isNewStreamUri(item.uri)) {
						// The live-stream status page is fetched by DownloadTasks, whose listener
						// later calls prepareTrackInfo.
						pendingItem = item;

						final Audioplayer_1589816907_7ed6573176_DownloadCallback listener = new Audioplayer_1589816907_7ed6573176_DownloadCallback(this, item);

						DownloadTasks task = new DownloadTasks(listener);
						this.currentTask = task;
						task.execute(item.uri);
					}
					else {
						prepareTrackInfo(item, DownloadResult.empty());
					}
				}
				else {
					pendingItem = item;

					final TrackInfoListener listener = new Audioplayer_1589816907_7ed6573176_TrackInfoCallback(this, item);

					// Bundled assets are read through an AssetFileDescriptor; anything else is
					// fetched from its uri by RemoteTrackInfoTask.
					if (item.isAsset()) {
						LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
						this.currentTask = task;
						try {
							String fileName = item.uri;
							// The list may not be back yet when the screen is recreated with this
							// dialog open.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							// openFd throws IOException when the asset is missing or stored
							// compressed in the package.
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							task.execute(afd);
						}
						catch (IOException e) {
							e.printStackTrace();

							currentTask = null;
							pendingItem = null;

							// The removal and the title-only info dialog are posted, not called
							// directly, because this code runs inside onPrepareDialog for the same
							// dialog. It runs after the current show finishes.
							if (handler != null) {
								handler.post(new Audioplayer_1589816907_7ed6573176_TrackInfoErrorRunnable(this, item));
							}
						}
					}
					else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						this.currentTask = task;
						task.execute(item.uri);
					}
				}
			}
			else {
				// No item to look up, for example after the fetch was cancelled. The empty
				// progress dialog is taken down on the next loop pass, with a toast.
				if (handler != null) {
					handler.post(new Audioplayer_1589816907_7ed6573176_DismissDialogRunnable(this));
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettings; the decision is based on
		// canWriteSettings, not on resultCode.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingRingtonePosition != -1) {
					// Writing settings is now allowed, so the pending request moves on to the
					// storage permission step.
					requestRingtonePermission(pendingPermissionType, pendingRingtonePosition);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingRingtonePosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A null TelephonyManager is treated as having a phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Calls startService so the selected audio can be set as one of the ringtone types.
	 */
	private void setTrackAsRingtone(int position, int ringtoneType) {
		// Checks, in order: mounted storage, a playlist, a valid row, not a live stream, and a
		// phone radio for the ringtone type; each failure shows its own toast. The service gets
		// the item, the playlist folder and the type, and reports back through SetRingtoneReceiver
		// broadcasts.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ixlerel.dev14664.app746455.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ixlerel.dev14664.app746455.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ixlerel.dev14664.app746455.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used here are valid; any other throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only or absent storage fails.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Formats an item for sharing: the title with the non-empty parts of artist, album and year in
	 * parentheses, then the uri for web items, or just the uri when there is no title. Example:
	 * title "Song", artist "Band", year "1999", no album gives "Song (Band, 1999)". The result is
	 * wrapped in listening_to even when empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String shareText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isWebUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				shareText = title;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					shareText = item.uri;
				}
			}
		}
		shareText = getString(R.string.listening_to, shareText);
		return shareText;
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		// Play resends the playlist and starts at its current index, or at 0 without a playlist.
		if (id == R.id.play) {
			AudioService service = audioService;
			if (service != null) {
				service.setPlaylist(playlist);
				service.errorCount = 0;

				Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
				intent.putExtra("com.ixlerel.dev14664.app746455.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixlerel.dev14664.app746455.extra.PLAYER_TYPE", 0);

				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			AudioService service = audioService;
			if (service != null) {
				startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
			}
		}
		else if (id == R.id.stop) {
			AudioService service = audioService;
			if (service != null) {
				startService(new Intent(service.getStopAction(), null, this, service.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// While this playlist is playing, prev and next go to the service; otherwise only the
			// playlist's cursor moves and the list is redrawn, without starting playback.
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			switch (mode) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Expands the refresh item's action view; before the menu exists only the request is recorded
	 * for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared in both cases so a menu built later does not start a stopped animation.
		startProgressWhenReady = false;
	}

	/**
	 * Rebuilds the control bar from the service. The seek bar is enabled only while the service
	 * plays this playlist; a position or duration of -1 shows 0:00. While playing,
	 * progressRunnable is scheduled one second (1000 ms) ahead. Otherwise everything resets to the
	 * no-track state and the list is redrawn.
	 */
	private void refreshPlayerState() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten when its view was dropped, nothing was shown yet, or
					// only the no-track text is showing, so a newer error text is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setElapsedTime(TimeFormat.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setElapsedTime("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTime(TimeFormat.format(total));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this playlist is the one playing;
						// programmatic progress updates are ignored.
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setElapsedTime(TimeFormat.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				setPlayPauseVisible(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setElapsedTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON file if it is no older than maxAgeMilliseconds; the
	 * answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.ixlerel.dev14664.app746455.Audioplayer_1589816907_7ed6573176.PlaylistManager.action.LOAD", null, this, Audioplayer_1589816907_7ed6573176_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev14664.app746455.PlaylistManager.extra.FILENAME", "Audioplayer_1589816907_7ed6573176_playlist.json");
		intent.putExtra("com.ixlerel.dev14664.app746455.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * The manager reads the list to save from its static slot, so setLoadedPlaylist must run
	 * before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlerel.dev14664.app746455.Audioplayer_1589816907_7ed6573176.PlaylistManager.action.SAVE", null, this, Audioplayer_1589816907_7ed6573176_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev14664.app746455.PlaylistManager.extra.FILENAME", "Audioplayer_1589816907_7ed6573176_playlist.json");
		Audioplayer_1589816907_7ed6573176_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * isVisible means "show pause"; it is forced false unless this playlist is playing, and play
	 * and pause are always shown one at a time.
	 */
	private void setPlayPauseVisible(boolean isVisible) {
		isVisible = isVisible && isPlaylistPlaying();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isVisible) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE only tints the button active; the other modes reset the icon and tint it inactive.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Chooses the repeat or repeat-one icon and tints it active for ALL_TRACKS and ONE_TRACK,
	 * inactive for OFF.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(DisplayUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reuses one Toast, so quick taps replace the text instead of queueing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setElapsedTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Leaves the elapsed time visible, as a stop can land in the hidden half of a blink.
	 */
	private void stopTimeBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The file name is only checked for being non-empty; the path comes from the cache service for
	 * the uri. Called from PlaylistCacheTask's background thread.
	 */
	private boolean isCachedFileExists(String fromUri, String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fromUri)).exists();
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setElapsedTime("0:00");
	}

	private void startTimeBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With a service playlist that differs in content, the new list is handed over only if it
		// matches the service's. The selected row is then the service's index, or, when that index
		// is -1 or points to another item, the playing item found by identity and then by uri.
		// Example: service at row 4 playing T, new list has T at row 6, so row 6 becomes current.
		// The service's player state is copied across.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.getMetrics();
				if (!servicePlaylist.contentEquals(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int position = servicePlaylist.getCurrentIndex();
					if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem itemPlaying = audioService.getCurrentItem();
						if (itemPlaying != null) {
							position = newPlaylist.indexOf(itemPlaying);
							if (position == -1) {
								position = newPlaylist.indexOfUri(itemPlaying.uri);
							}
						}
						else {
							position = -1;
						}
					}
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				// With no service playlist the new list is handed over as is, without copying the
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Each tick flips the elapsed-time view between visible and invisible; the tick rate is set by
	 * BlinkController. Started when playback pauses and stopped when it plays or stops.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});


	/**
	 * On connect it selects the shared cache file, passes the activity's own cache file to
	 * mergeAndDelete, and starts PlaylistCacheTask to reconcile cache states; onStop cancels that
	 * task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audioplayer_1589816907_7ed6573176_cache.dat");
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = Audioplayer_1589816907_7ed6573176.this;
			cacheTask.execute();
		}

		// audioCacheService is not cleared here, only in onStop.
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheStatusTask = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		// On connect it refreshes the UI, adopts the service's playlist object when it matches so
		// both share one cursor and state, or hands ours over when the service has none. Then any
		// autoplay runs. A non-empty service list that does not match is left playing and ours
		// stays separate.
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			serviceBound = true;

			refreshPlayerState();

			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
				startTimeBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.matches(serviceList)) {
						// From here on the activity and the service modify the same Playlist
						// object.
						playlist = serviceList;

						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				}
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					pendingPlaylistLoad = false;
				}
				else if (pendingPlaylistLoad) {
					playTrack(0);
					pendingPlaylistLoad = false;
				}
			}

			updateModeIcons();
		}

		// audioService is kept, so later calls still reach the old object.
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * Re-posts itself every 1000 ms while the service plays; the chain ends when playback stops,
	 * the service is gone, or onStop drops seekBar.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			AudioService service = audioService;
			if (service != null) {
				if (seekBar != null) {
					int position = service.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setElapsedTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setElapsedTime("0:00");
					}
					if (service.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Applies service broadcasts to the control bar, ignoring all of them unless the service is
	 * playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.ixlerel.dev14664.app746455.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ixlerel.dev14664.app746455.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev14664.app746455.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is null or not a PlayerState name.
				switch (AudioService.PlayerState.valueOf(state)) {
					// Preparing shows the pause button early and resets the time for the new
					// track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayPauseVisible(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setElapsedTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						setPlayPauseVisible(false);
						stopTimeBlink();
						// A stop blanks the title unless the no-track text is already shown.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlayerState();
						setPlayPauseVisible(true);
						stopTimeBlink();
						break;
					case Paused:
						setPlayPauseVisible(false);
						startTimeBlink();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixlerel.dev14664.app746455.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ixlerel.dev14664.app746455.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setElapsedTime(TimeFormat.format(position));
				}
			}
			else if ("com.ixlerel.dev14664.app746455.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.ixlerel.dev14664.app746455.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string; while stopped a new text is blanked
				// unless no-track is showing.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.ixlerel.dev14664.app746455.broadcast.TRACK_CHANGED".equals(action)) {
				// The row mark follows the service's current track, also while it is stopped.
				if (recycler.getAdapter() != null) {
					recycler.getAdapter().notifyDataSetChanged();
				}
			}
			else if ("com.ixlerel.dev14664.app746455.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ixlerel.dev14664.app746455.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if (!"com.ixlerel.dev14664.app746455.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlerel.dev14664.app746455.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Background pass over the playlist that corrects cache states; the activity field must be set
	 * before execute, and its fields are read from the worker thread. It returns whether any state
	 * changed, which onPostExecute uses to redraw.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audioplayer_1589816907_7ed6573176 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			return doInBackground();
		}

		private Boolean doInBackground() {
			Playlist playlist = activity.playlist;
			boolean needsUIRefresh = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = ConnectivityUtil.isStorageAvailable();
				boolean downloadAllowed = ConnectivityUtil.isDownloadAllowed();
				if (activity.audioService != null) {
					// Without playback of this playlist, an empty AudioItem stands in for the
					// current item, so no row counts as current.
					boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentTrack = item.isSameTrack(currentItem);
							if (activity.audioCacheService.isReady(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Cached entries whose file is gone, or whose storage is
								// unavailable, are marked unavailable.
								if (cacheItem.isCached) {
									if (!(storageAvailable && activity.isCachedFileExists(uri, cacheItem.fileName))) {
										activity.audioCacheService.setAvailable(uri, false);

										needsUIRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileExists(uri, cacheItem.fileName)) {
										activity.audioCacheService.setAvailable(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									needsUIRefresh = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start only when downloads are allowed and the
								// track is cacheable and not live.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.trackType.isLiveStream()) {
										activity.audioCacheService.requestDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !currentTrack)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

									needsUIRefresh = true;
								}
							}

							// The current row's state mirrors the service: STREAMING, PLAYING or
							// PAUSED; a service neither playing nor paused leaves it unchanged
							// without asking for a redraw.
							if (isPlaylistPlaying && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}

								needsUIRefresh = true;
							}
						}
					}
				}
				else {
					// Without a service, only the file-availability checks run.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isReady(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.isCached) {
									if (storageAvailable && activity.isCachedFileExists(uri, cacheItem.fileName)) {
										continue;
									}

									activity.audioCacheService.setAvailable(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileExists(uri, cacheItem.fileName)) {
										activity.audioCacheService.setAvailable(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								needsUIRefresh = true;
							}
						}
					}
				}
			}

			return needsUIRefresh;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needsRefresh = (Boolean)result;
			// A cancelled task or an unchanged cache skips the redraw.
			if (!isCancelled() && needsRefresh) {
				if (activity.recycler != null) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Applies PlaylistManager results: a loaded or expanded list replaces the current one while
	 * keeping the saved shuffle and repeat modes, is synced to the service and shown; a missing
	 * file starts an expansion; an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if ("com.ixlerel.dev14664.app746455.Audioplayer_1589816907_7ed6573176.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updatePlayer = true;
				// Decided before the list is replaced: the service is updated only if it exists
				// and has no playlist or plays one matching the old list.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
					updatePlayer = false;
				}

				// Modes are read before the swap, so a reload does not change the user's shuffle
				// or repeat choice.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audioplayer_1589816907_7ed6573176_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();

					updateModeIcons();

					// A freshly loaded list is saved back through the manager; expanded lists are
					// not, as SAVE_AFTER_EXPANDING already asked the manager to save.
					savePlaylist();

					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					refreshPlayerState();

					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
						startTimeBlink();
					}
				}
			}
			else if ("com.ixlerel.dev14664.app746455.Audioplayer_1589816907_7ed6573176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from the resources.
				expandPlaylist();
			}
			else if ("com.ixlerel.dev14664.app746455.Audioplayer_1589816907_7ed6573176.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updatePlayer = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
					updatePlayer = false;
				}

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audioplayer_1589816907_7ed6573176_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();

					updateModeIcons();

					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.ixlerel.dev14664.app746455.Audioplayer_1589816907_7ed6573176.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.ixlerel.dev14664.app746455.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the STATUS extra is not a PlaylistStatus name; only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus error = PlaylistStatus.valueOf(status);
					switch (error) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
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
}
