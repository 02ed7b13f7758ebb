/*
 * Shows a playlist built from string-array resources and drives a bound AudioService to play it,
 * with play, pause, next, previous, shuffle and repeat controls above a RecyclerView track list.
 * The playlist is built directly in onCreate, or, when it is expandable, loaded or expanded by the
 * Audio348610_PlaylistManager service, whose results come back as broadcasts to
 * PlaylistManagerReceiver; that receiver swaps the playlist, aligns it with the service's copy and
 * refreshes the adapter. onStart binds the player service and registers three receivers, and
 * onStop undoes both, so UI updates arrive only while the activity is visible. Shuffle and repeat
 * choices persist in SharedPreferences. Context-menu actions set a track as ringtone, notification
 * or alarm sound through SetRingtoneService after a write-settings and storage-permission
 * sequence, or open a track-info dialog filled by a background info task.
 */
package com.rentavik.blackpinkallsong;

import android.Manifest;
import android.app.Dialog;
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
 * Acts as its own click listener for the transport buttons and as the row click and long-click
 * listener handed to TrackListAdapter, so clicks on rows and buttons all come back into this
 * class.
 */
public class Audio348610 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackLongClickListener {
	private static boolean sInitialized = true;
	/**
	 * Shared by every instance because it is static; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo once, and the share paths pass it
	 * to AppInfo.getAppName for the fallback message.
	 */
	int accentColor = -1;
	/**
	 * Set only by onToolbarSwatchReady when a real swatch colour arrives, then painted onto the
	 * music controls.
	 */
	private int toolbarBackgroundColor;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio348610_activity_title);
	}

	/**
	 * Last text given to setTrackTitle, kept even when no title view exists, so it can be saved in
	 * the bundle and compared with the no_track string by the service receiver.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner made before the menu item existed;
	 * onCreateOptionsMenu consumes it once the item is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource playlist must go through the playlist manager; gates the load on
	 * restart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshPlaylistAdapter or service connection starts playback at track 0
	 * and then clears it.
	 */
	private boolean pendingPlaylistSync;
	private CacheServiceHelper cacheServiceHandle;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private CacheStateTask cacheStateTask;

	@Override
	protected void setContentView() {
		// Called by the base activity to install the layout before the view lookups in onCreate.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Local copy, separate from the field, that also turns true when a pending info fetch is
		// restored; it only decides the cache age passed to loadPlaylist.
		boolean showingTrackInfo = false;

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio348610_activity_title);

		// Set up the controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
            if (inflated == null) {
                // Hide the ViewStub if it failed to inflate the layout
                stub.setVisibility(View.GONE);
            }
		}
		// The buttons are cached in fields so setPlayPauseVisible can toggle them without another
		// lookup; the null check keeps a value already set.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout of itself when only item contents change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved lazily so the AppInfo lookup runs at most once per instance.
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		// Restores the track-info dialog state, the status text and the refresh-spinner flags
		// written by onSaveInstanceState under the same keys.
		if (savedInstanceState != null) {
			this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			this.lastHtml = savedInstanceState.getString(KEY_CACHED_HTML);
			this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			// A saved in-progress fetch means the progress dialog will be shown again, so it
			// counts as showing track info for the cache-age choice below.
			if (this.gettingTrackInfoItem != null) {
				showingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_Y, 0);
			this.statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (this.statusText != null) {
				// Pushes the saved title straight into the view so the controls show it before the
				// service reconnects.
				setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean(KEY_PROGRESS_ACTIVE);
			this.needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		// A fresh activity never starts with a pending sync.
		pendingPlaylistSync = false;
 		// When the manager is already busy, no second request is started; its result will still
 		// arrive by broadcast once onStart registers the receiver.
 		if (Audio348610_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// Only a fresh start computes the flags here; on recreation they were restored
				// from the bundle just above.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio348610_track_types, R.array.Audio348610_track_files);
			}
			// A running expansion needs the spinner shown; if the menu does not exist yet,
			// showRefreshButton records the request for later.
			if (Audio348610_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio348610_track_types, R.array.Audio348610_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Accept a cached playlist up to one day old unless track info is being restored
				long maxPlaylistAge = !this.showingTrackInfo && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxPlaylistAge);
			}
			else {
		        // Create the playlist and set it up in the list view
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same cache file name as expandPlaylist uses, so both paths describe one cached
				// playlist.
				builder.cacheFileName = "Audio348610/playlist_822068_245788_348610";
				// The four arrays are passed together as the track files, titles, descriptions and
				// types; the returned builder carries the settings that follow.
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio348610_track_files, R.array.Audio348610_track_titles, R.array.Audio348610_track_descriptions, R.array.Audio348610_track_types);
				trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Modes come from the saved preferences so a rebuilt playlist keeps the user's
				// last shuffle and repeat choices.
				trackBuilder.playlistMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				// Records this activity's class name on the playlist as its callback class.
				trackBuilder.callbackClassName = getClass().getName();
				playlist = trackBuilder.build();

		        // Installs or updates the adapter and restores the saved scroll position.
		        refreshPlaylistAdapter();
			}
		}

		// Request that media volume changes affect the music/media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the display rotation for detecting future changes (for the control layout)
		Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != disp) {
			displayRotation = disp.getRotation();
		}

		// -1 asks applyToolbarColors to use the toolbar theme's text colours until a swatch
		// arrives.
		applyToolbarColors(-1);
	}

	/**
	 * Tints the transport controls: -1 means take the primary text colour from the toolbar theme,
	 * any other value is used as is; the inactive colour is the theme's secondary text colour
	 * derived from it, or the active colour when no toolbar theme is set.
	 */
	private void applyToolbarColors(int swatchTextColor) {
		if (swatchTextColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			// With no toolbar theme and -1 passed, activeColor keeps its previous value, initially
			// 0xDFFFFFFF.
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
			}
		}
		else {
			activeColor = swatchTextColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarTheme), activeColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// later switch them to the active tint when their mode is on.
		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		// -1 means the swatch has no background colour, so only the text colours are reapplied.
		if (swatchColor != -1) {
			toolbarBackgroundColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarBackgroundColor);
			}
		}
		applyToolbarColors(swatchTextColor);
    }

	/**
	 * Returns "audio_event": "Audio".toLowerCase() gives "audio", then "_event" is appended.
	 */
	private static String getAudioEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read on each start, so a player-type preference changed elsewhere applies the next time
		// the activity becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);
		// The two flags stop a second bindService while a bind is in flight or active;
		// BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.rentavik.blackpinkallsong.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.rentavik.blackpinkallsong.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so registrations pair with unregistrations across start and stop.
		if (audioServiceReceiver == null) {
			// Set up a receiver to get status broadcasts from the service
			IntentFilter filter = new IntentFilter("com.rentavik.blackpinkallsong.broadcast.STATE_CHANGED");
			filter.addAction("com.rentavik.blackpinkallsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.rentavik.blackpinkallsong.broadcast.POSITION_CHANGED");
			filter.addAction("com.rentavik.blackpinkallsong.broadcast.TRACK_CHANGED");
			filter.addAction("com.rentavik.blackpinkallsong.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Receives the outcome of a SetRingtoneService request started by setAsSound.
			IntentFilter filter = new IntentFilter("com.rentavik.blackpinkallsong.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.rentavik.blackpinkallsong.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Receives the results of the LOAD, SAVE and EXPAND requests made to the playlist manager.
		if (playlistManagerReceiver == null) {
			// Set up a receiver to get status broadcasts from the playlist manager
			IntentFilter filter = new IntentFilter("com.rentavik.blackpinkallsong.Audio348610.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.rentavik.blackpinkallsong.Audio348610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.rentavik.blackpinkallsong.Audio348610.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.rentavik.blackpinkallsong.Audio348610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.rentavik.blackpinkallsong.Audio348610.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

        // audioService still holds the reference from any earlier binding (it is cleared only in
        // onDestroy), so the controls can be drawn before the new connection arrives.
        refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists depend on the manager; a fixed resource playlist is kept in
		// memory as is.
		if (playlistExpandable) {
			AdLoader.refresh();

			// EXPANDED reruns the expansion; SAVED reloads the saved copy if it is under a day
			// old; any other status leaves the playlist unchanged.
			PlaylistStatus status = Audio348610_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Accept a cached playlist up to one day old
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the list scroll position and the current track so a later refreshPlaylistAdapter
		// can scroll back.
		savePlaylistPosition();
		// Cleared here; onRetainCustomNonConfigurationInstance sets it again when the activity is
		// being recreated for a configuration change.
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is not saved while the manager is already saving or expanding it.
		if (playlistExpandable && !Audio348610_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

		// Unbind from the AudioService but don't stop it, so playback can continue in the background
		if (serviceBound || serviceBindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

		// Dropping the cached views forces fresh findViewById lookups; progressUpdater also stops
		// rescheduling once seekBar is null.
		trackTitleView = null;
		seekBar = null;

		// Collapses the spinner and clears any deferred request so a stale spinner is not
		// restored.
		hideRefreshButton();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels an info fetch that would otherwise post results to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; a key changed on one side only loses
	 * that value on recreation.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_CACHED_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_Y = "TrackInfoScrollY";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_PROGRESS_ACTIVE = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved only when a fetch is in progress, so onCreate treats a
		// restored non-null item as a fetch to restart.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfoItem);
		}
		outState.putString(KEY_CACHED_HTML, lastHtml);

		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// no offset is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
	        View scrollingContents = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollingContents != null) {
	        	trackInfoScrollY = scrollingContents.getScrollY();
				outState.putInt(KEY_TRACK_INFO_Y, trackInfoScrollY);
	        }
		}

		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(KEY_PROGRESS_ACTIVE, startProgressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;

	// ============================================
	// = Audio Service and Playback Functionality =
	// ============================================

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Remember which action (1 ringtone, 2 notification, 3 alarm) and which track to apply once
	 * permissions arrive; -1 means nothing pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The playlist the list shows; it can be replaced by the manager's loaded playlist or by the
	 * service's instance when both hold the same tracks.
	 */
	private Playlist playlist;

	/**
	 * Hands the manager an empty base playlist with this activity's settings, then asks it to fill
	 * it from the resource arrays and save the result; PLAYLIST_EXPANDED reports completion.
	 */
	private void expandPlaylist() {
		// Start the playlist manager service to expand the playlist data
		Intent intent = new Intent("com.rentavik.blackpinkallsong.Audio348610.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio348610_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.cacheFileName = "Audio348610/playlist_822068_245788_348610";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.callbackClassName = getClass().getName();
		Playlist basePlaylist = builder.build();
		// Set before startService so the manager finds the base playlist when it handles the
		// EXPAND action.
		Audio348610_PlaylistManager.setCurrentPlaylist(basePlaylist);

		intent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio348610_track_files);
		intent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio348610_track_titles);
		intent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio348610_track_descriptions);
		intent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio348610_track_types);
		intent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILENAME", "Audio348610_playlist.json");
		intent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshButton();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, so the RecyclerView
	 * keeps its layout state.
	 */
	private void refreshPlaylistAdapter() {
        RecyclerView rv = recyclerView;
        if (rv == null) {
            return;
        }
        if (rv.getAdapter() == null) {
            rv.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio348610));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) rv.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the playlist's scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

		// A pending sync starts track 0 when the service is stopped, or when it is paused on a
		// playlist with different tracks; a paused service on the same tracks is left as is.
		if (pendingPlaylistSync && playlist != null && audioService != null) {
			Playlist basePlaylist = audioService.getPlaylist();
			boolean isAudioPlaylistSame = playlist.hasSameTracks(basePlaylist);
			if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlaylistSame)) {
				playTrackAt(0);
			}
			pendingPlaylistSync = false;
		}
	}

	protected LinearLayoutManager layoutManager;
	/**
	 * The item whose info is being fetched; non-null while the progress dialog (id 3) is the
	 * current step.
	 */
	AudioItem gettingTrackInfoItem;
	boolean showingTrackInfo;
	private View trackInfoView;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewHtml with a live item's location; an equal location skips the online fetch.
	 */
	volatile String lastHtml;
	/**
	 * The trackInfo fields hold the text shown by dialog 2 and are saved in the bundle so the
	 * dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	@Override
	public final void onItemClicked(int itemIndex) {
		// A negative index, such as -1 for no position, is ignored.
		if (itemIndex < 0) {
			return;
		}
		playTrackAt(itemIndex);
		getAudioEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the local playlist to the index first so the list can mark it; playback starts only
	 * when the adapter holds an item there and the service reference is set.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter == null ? null : adapter.getItem(trackIndex);
		if (item != null && audioService != null) {
	        // The service is given this playlist before the play action so TRACK_INDEX refers to
	        // the same track order.
	        audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.rentavik.blackpinkallsong.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Force setTrackTitle to look up the title view again
			trackTitleView = null;
			// Rebinds with the same intent when not bound; onServiceConnected then refreshes the
			// controls, otherwise they are refreshed at once.
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * A named preferences file for the playback modes, separate from getPreferences, which holds
	 * the list position and current track.
	 */
	private static final String PREFS_NAME = "com.rentavik.blackpinkallsong.AudioActivity";
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode to the service, the local playlist, the icon and the preferences in
	 * turn; the toast appears only for non-empty text, and menu callers pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String notificationText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
        if (playlist != null) {
			playlist.repeatMode = repeatMode;
        }
		updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                // commit writes synchronously, so getRepeatMode reads the new value straight
                // after.
                editor.commit();
            }
        }
        if (notificationText != null && notificationText.length() > 0) {
			showToast(notificationText);
		}
	}

	/**
	 * Reshuffles the local playlist when shuffle is chosen, then the service's playlist only when
	 * its order differs from the local one, so a playlist already in that order is not shuffled
	 * again.
	 */
	private void setShuffleMode(Playlist.PlaylistMode playlistMode, String notificationText) {
		if (playlist != null) {
			playlist.playlistMode = playlistMode;
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = audioService == null ? null : audioService.getPlaylist();
		if (audioPlaylist != null) {
			audioPlaylist.playlistMode = playlistMode;
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
				boolean needsShuffle = playlist == null ? true : !audioPlaylist.hasSameOrder(playlist);
				if (needsShuffle) {
					audioPlaylist.shuffle();
				}
			}
		}
    	updateShuffleIcon(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(KEY_PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }
		if (notificationText != null && notificationText.length() > 0) {
			showToast(notificationText);
		}
	}

	/**
	 * Reads the saved name, defaulting to "OFF"; valueOf throws IllegalArgumentException for a
	 * stored name that is not a RepeatMode. The fallback chain runs only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
        	if (playlist != null) {
				repeatMode = playlist.repeatMode;
        	}
        	else if (audioService != null) {
        		repeatMode = audioService.getRepeatMode();
        	}
        	else {
        		repeatMode = Playlist.RepeatMode.OFF;
        	}
        }
        return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode with SEQUENTIAL as the default name.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.playlistMode;
			}
			else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
            }
			else {
				playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Saves the first fully visible row; findFirstCompletelyVisibleItemPosition gives NO_POSITION
	 * (-1) when no row is fully visible, and that is stored as 0.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// Remember our place (this will be needed to restore the playlist's view)
			int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// Check for an invalid position
			if (topPosition == RecyclerView.NO_POSITION){
				topPosition = 0;
			}
	        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	        if (prefs != null) {
	            SharedPreferences.Editor editor = prefs.edit();
	            if (editor != null) {
	            	editor.putInt("listIndex", topPosition);

	                if (playlist != null) {
						// Player state name and current index are stored with the scroll position
						// in the same commit.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
	                }
	                editor.commit();
	            }
	        }
		}
	}

	// ====================
	// = Preference Menus =
	// ====================
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Sharing is always enabled here, so the share item is shown as a toolbar action with the
		// share icon.
		if (shareOptionEnabled) {
			// Set up the share menu item
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// Get the Refresh button if it needs to be set up
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshButton();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the base class overload taking the inflater and a false flag.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int checkedMenuItem;
		// Checks the radio item matching the saved shuffle mode; any mode other than SEQUENTIAL
		// checks "on".
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu shuffleMenu = shuffle.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.PlaylistMode mode = getShuffleMode();
				if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
					checkedMenuItem = R.id.shuffle_mode_off;
				} else {
					checkedMenuItem = R.id.shuffle_mode_on;
				}
				MenuItem selectedShuffleMode = shuffleMenu.findItem(checkedMenuItem);
				if (selectedShuffleMode != null) {
					selectedShuffleMode.setChecked(true);
				}
			}
		}
		// Now set up the repeat menu options
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu repeatMenu = repeat.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// An unexpected repeat mode falls back to checking "off".
				switch (mode) {
					case OFF:
						checkedMenuItem = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedMenuItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedMenuItem = R.id.repeat_mode_all;
						break;
					default:
						checkedMenuItem = R.id.repeat_mode_off;
				}
				MenuItem selectedRepeatMode = repeatMenu.findItem(checkedMenuItem);
				if (selectedRepeatMode != null) {
					selectedRepeatMode.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// This option always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
                {
					String sharingMessage = "";
					// Builds the share text from the service's now-playing text, skipping the
					// no_track placeholder, then appends the location of a remote item. Example:
					// title "Song" at location L gives listening_to("Song") + " " + L.
					if (audioService != null && audioService.hasActiveTrack()) {
						String trackTitle = audioService.getNowPlayingText();
						if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                            sharingMessage = getString(R.string.listening_to, trackTitle);
						}
						AudioItem dynamicTrack = audioService.getCurrentItem();
						if (dynamicTrack != null && dynamicTrack.isRemote()) {
                    		String nowPlaying = dynamicTrack.location;
							sharingMessage += (sharingMessage.length() > 0 ? " " : "") + nowPlaying;
						}
					}
					else if (playlist != null) {
						int trackIndex = playlist.getCurrentIndex();
						if (trackIndex != -1) {
							sharingMessage = buildNowPlayingText(playlist.getCurrentItem());
						}
					}
					// When nothing describes the track, the share text names the app instead.
					if (sharingMessage.length() == 0) {
						sharingMessage = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
					}
                	Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, sharingMessage);
					startActivity(intent);
					handled = true;
                }
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			// The shuffle items leave handled false, so the base class also sees the selection.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat changes apply only when a playlist exists; otherwise the base class
				// handles the item.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				// Saves the scroll position first so the refreshed list can return to it after the
				// expansion.
				savePlaylistPosition();
				/* Now start a service to expand the playlist data */
                expandPlaylist();
				getAudioEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			default:
				break;
		}
		// Unhandled items fall through to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isCurrentPlaylistPlaying() {
		// True only when the service is bound and its playlist holds the same tracks as the local
		// one; a true result also means audioService is not null.
		return (audioService != null && playlist != null && playlist.hasSameTracks(audioService.getPlaylist()));
	}

	@Override
	public final void populateContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				// The ringtone entry is offered only where supportsRingtone finds a phone radio.
				if (supportsRingtone()) {
					menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index set in populateContextMenu; -1 means the item
		// was not added by this activity.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch(item.getGroupId()) {
			case 1:
				// Set as Ringtone
				if (ringtoneMenuEnabled) {
					// Without write-settings access the system settings screen is visited first;
					// onActivityResult then continues to the storage permission.
					if (canWriteSettings()) {
						requestStoragePermission(1, trackIndex);
					}
					else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				// Set as Notification Sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, trackIndex);
					}
					else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				// Set as Alarm Sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, trackIndex);
					}
					else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4:
				// Share track
				if (shareContextEnabled) {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							String sharingMessage = buildNowPlayingText(trackItem);
							if (sharingMessage.length() == 0) {
								sharingMessage = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, sharingMessage);
							startActivity(intent);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 6:
				{
					// Track details
					if (playlist != null) {
		            	AudioItem trackItem = playlist.getItem(trackIndex);
		            	if (trackItem != null) {
							trackItem.source.isLive();
							gettingTrackInfoItem = trackItem;
							// onPrepareDialog for id 3 reads gettingTrackInfoItem to start the
							// fetch, so it must be set before showDialog.
							showDialog(3);
						}
					}
				}
				break;
			case 11:
				{
	                // Offline Cache this track
					if (playlist != null) {
	                	AudioItem trackItem = playlist.getItem(trackIndex);
					    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
	                    	// Uses the bound cache service when present; otherwise sends the
	                    	// DOWNLOAD action to AudioCacheService with AUTOPLAY true.
	                    	if (cacheService != null) {
                            	cacheService.download(trackItem.location, false, true);
	                    	}
	                    	else {
	                            Intent intent = new Intent("com.rentavik.blackpinkallsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                		    intent.putExtra("com.rentavik.blackpinkallsong.extra.FROM_URI", trackItem.location);
	                            intent.putExtra("com.rentavik.blackpinkallsong.extra.AUTOPLAY", true);
	                            startService(intent);
	                    	}
							getAudioEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case 12:
				{
                    // Precache this track
					if (playlist != null) {
	                	AudioItem trackItem = playlist.getItem(trackIndex);
					    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
	                    	// Same as the offline-cache case but with autoplay false in both
	                    	// branches.
	                    	if (cacheService != null) {
                            	cacheService.download(trackItem.location, false, false);
	                    	}
	                    	else {
	                            Intent intent = new Intent("com.rentavik.blackpinkallsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                		    intent.putExtra("com.rentavik.blackpinkallsong.extra.FROM_URI", trackItem.location);
	                            intent.putExtra("com.rentavik.blackpinkallsong.extra.AUTOPLAY", false);
	                            startService(intent);
	                    	}
						}
					}
				}
				break;
			case 13:
				{
                    // Stop caching this track
					if (playlist != null && cacheService != null) {
	                	AudioItem trackItem = playlist.getItem(trackIndex);
					    if (trackItem != null) {
        					cacheService.cancelDownload(trackItem.location);
	        			}
					}
				}
				break;
			case 14:
				// Play this track immediately
				playTrackAt(trackIndex);
				getAudioEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				// Play this track next
				playTrackAt(trackIndex);
				getAudioEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause current track
	            if (audioService != null) {
	            	// Pause and stop apply only when the clicked row is the current track of the
	            	// playlist the service is playing.
	            	if (playlist != null && isCurrentPlaylistPlaying() && playlist.isCurrentIndex(trackIndex)) {
		                audioService.startPosition = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	            	}
				}
				break;
			case 17:
				// Stop current track
	            if (audioService != null) {
	            	if (playlist != null && isCurrentPlaylistPlaying() && playlist.isCurrentIndex(trackIndex)) {
		                audioService.startPosition = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	            	}
				}
				break;
			case 18:
				// Rewind current track
	            if (audioService != null) {
	            	if (playlist != null) {
	            		boolean rewound = false;
						// On the playing track it seeks to 0 and resets the stored progress; on
						// another track it only resets the stored progress, which needs the cache
						// service.
						if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(trackIndex)) {
			                audioService.startPosition = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemLocation(trackIndex), 0);
							}
							rewound = true;
						}
						else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemLocation(trackIndex), 0);
								rewound = true;
							}
						}
		                // The list is redrawn so rows show the reset progress.
		                if (rewound) {
		                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                	if (adapter != null) {
		                		adapter.notifyDataSetChanged();
		                	}
		                }
	            	}
				}
				break;
			case 19:
				{
                    // Delete this track from the cache
					if (playlist != null) {
	                	AudioItem trackItem = playlist.getItem(trackIndex);
					    if (trackItem != null) {
	        				// Uses the bound cache service when present, otherwise sends the
	        				// DELETE action.
	        				if (cacheService != null) {
	            				cacheService.deleteCachedFile(trackItem.location);
	        				}
	        				else {
	                            Intent intent = new Intent("com.rentavik.blackpinkallsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                		    intent.putExtra("com.rentavik.blackpinkallsong.extra.FROM_URI", trackItem.location);
	        					startService(intent);
	                    	}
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
	 * Records the pending action, then takes one of three paths: permission held acts now and
	 * clears the pending state, a rationale case asks first, otherwise the system prompt is shown
	 * directly.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request the permission
										ActivityCompat.requestPermissions(Audio348610.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									default:
										// Cancel or any non-positive button clears the pending
										// action, so a later result cannot apply it.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case 1:
					// Set as Ringtone
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					// Set as Notification Sound
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					// Set as Alarm Sound
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves OK and Cancel and tells them apart by the button id; dismissing
		// with back or outside the dialog goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Set as Ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// Set as Notification Sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// Set as Alarm Sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Explains why write-settings access is needed, then opens the system screen for this package;
	 * request code 50 brings control back through onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								// Send the user to the system screen that grants the permission
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.rentavik.blackpinkallsong"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Before Android M (API 23) no runtime check is needed, so it returns true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Called from an info task's callback; clearing the task and item first marks the fetch
	 * finished, and the dialog swap is posted to the main-thread handler.
	 */
	void startTrackInfoLoad(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
            handler.post(new Runnable() {
	            @Override
	            public void run() {
		 			removeDialog(3);
		 			ShoutcastInfo info = shoutcastInfo;
					// A null result or the one returned by ShoutcastInfo.empty() (compared by
					// reference) shows only the item's own title and no stream section.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}
					else {
                        // Example: item "Radio" with song title "Hit" gives "Radio", two line
                        // separators, then "Hit".
                        String crLf = System.getProperty("line.separator");
						String songTitle = info.getSongTitle();
						if (songTitle.length() > 0) {
							trackInfoTitle = trackItem.title + crLf + crLf + songTitle;
						}
						else {
							trackInfoTitle = trackItem.title;
						}
						// Stream text is five lines: status (online when status is non-zero),
						// current and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString(info.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + crLf
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crLf
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + crLf
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + crLf
								+ getString(R.string.metadata_bitrate, info.bitrate);

					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;

					// Set before showDialog so onPrepareDialog for id 2 fills the views.
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(trackItem.location);
				}
            });
        }
	}

	private boolean isNewHtml(String url) {
		// True for any non-null location that differs from lastHtml, including when lastHtml is
		// still null.
		return url != null && !url.equals(lastHtml);
	}

	/** Called by the track-info helpers before they fill the fields: blanks all six. */
	void clearTrackInfo() {
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
	}

	/** A newly shown info dialog starts at the top (same as the inline "trackInfoScrollY = 0"). */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/** Copies the track-info fields into the open info dialog; a section with no text is hidden. */
	void updateTrackInfoViews() {
		// Does nothing until dialog 2 has inflated trackInfoView; a missing title falls back to
		// track_has_no_title.
		if (showingTrackInfo && trackInfoView != null) {
			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (title != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					title.setText(trackInfoTitle);
				}
				else {
					title.setText(getString(R.string.track_has_no_title));
				}
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText =(TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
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
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText =(TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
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
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText =(TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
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
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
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
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
			        // The scroll is posted so it runs after layout; trackInfoScrollY is 0 for a
			        // new dialog and the saved offset after recreation. It runs only when a
			        // description is shown.
			        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			        if (scrollView != null) {
			            scrollView.post(new Runnable() {
			                @Override
			                public void run() {
			                    scrollView.scrollTo(0, trackInfoScrollY);
			                }
			            });
				    }
				}
			}
			else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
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

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Inflates the info view once and keeps it in trackInfoView for updateTrackInfoViews
			// and onSaveInstanceState; OK or cancel clears showingTrackInfo so it is not restored.
			case 2:
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);

		        dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
		               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		                   @Override
		                   public void onClick(DialogInterface dialog, int which) {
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
	        case 3:
	            // Indeterminate progress dialog; cancelling aborts the running fetch and removes
	            // the dialog so the next showDialog(3) builds it again.
	            ProgressDialog progressDialog = new ProgressDialog(this);
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							Audio348610.this.removeDialog(3);
						}
					}
				});
	            dialog = progressDialog;
				break;
	        default:
	        	dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			updateTrackInfoViews();
		}
		else if (id == 3) {
			final AudioItem trackItem = gettingTrackInfoItem;
			if (trackItem != null) {
				// Live items: a new location fetches stream metadata online; a repeated location
				// goes straight to the info dialog with empty stream info.
				if (trackItem.source.isLive()) {
					if (isNewHtml(trackItem.location)) {
						gettingTrackInfoItem = trackItem;
						final OnlineTrackInfoTask.ResultListener callback = new OnlineTrackInfoTask.ResultListener() {
							@Override
							public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
								startTrackInfoLoad(trackItem, shoutcastInfo);
							}
						};
						OnlineTrackInfoTask task = new OnlineTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(trackItem.location);
					}
					else {
						startTrackInfoLoad(trackItem, ShoutcastInfo.empty());
					}
				}
				else {
					gettingTrackInfoItem = trackItem;
					final InfoListener callback = new InfoListener() {
						@Override
						public void onTrackDetails(final TrackDetails metaData) {
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
		                        handler.post(new Runnable() {
			                        @Override
			                        public void run() {
										removeDialog(3);

										String title = null;
										String artist = null;
										String album = null;
										String year = null;
										if (metaData != null) {
											title = metaData.title;
											artist = metaData.artist;
											album = metaData.album;
											year = metaData.year;
										}

										if (title != null && title.length() > 0) {
			                                String crLf = System.getProperty("line.separator");
											trackInfoTitle = trackItem.title + crLf + crLf + title;
										}
										else {
											trackInfoTitle = trackItem.title;
										}

										trackInfoArtist = artist == null ? "" : artist;
										trackInfoAlbum = album == null ? "" : album;
										trackInfoYear = year == null ? "" : year;
										trackInfoShoutcast = "";
										trackInfoDescription = trackItem.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(2);
									}
                                });
							}
						}
					};
					// Assets are opened by file descriptor under the playlist folder. Example:
					// folder "music" and location "a.mp3" give "music/a.mp3"; an empty or null
					// folder uses the location alone.
					if (trackItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;

						try {
							String pathName = trackItem.location;
							String assetDirectory = "";
							if (playlist != null) {
								assetDirectory = playlist.folder;
							}
							if (assetDirectory != null && !"".equals(assetDirectory)) {
								pathName = assetDirectory + "/" + pathName;
							}
							task.execute(getAssets().openFd(pathName));
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
	                            handler.post(new Runnable() {
								    @Override
								    public void run() {
										Audio348610.this.removeDialog(3);

										trackInfoTitle = trackItem.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = trackItem.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(2);
									}
	                            });
							}
						}
					}
					else {
						// Any other non-live item has its tags read from its location by
						// RemoteInfoTask.
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(trackItem.location);
					}
				}
			}
			else {
	            // With no pending item, as after a restore with none, the progress dialog is
	            // swapped for the info dialog built from the saved fields.
	            if (handler != null) {
		            handler.post(new Runnable() {
					    @Override
					    public void run() {
					    	Audio348610.this.removeDialog(3);
				           	Audio348610.this.showDialog(2);
		            	}
					});
	        	}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch(requestCode) {
			case 50:
				// Coming back from the settings screen, access is checked again; granted continues
				// to the storage step, refused drops the pending action.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;

		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private boolean supportsRingtone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as support; only a reported PHONE_TYPE_NONE rules
		// ringtones out.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setAsSound(int trackIndex, int type) {
		// Needs mounted external storage, a playlist and a valid index; live streams are refused,
		// and a ringtone on a device without a phone radio gets the unable_to_set_ringtone_on_wifi
		// toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem trackItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (trackItem != null) {
					if (trackItem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else if (supportsRingtone() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.rentavik.blackpinkallsong.SetRingtoneService.AUDIO_ITEM", trackItem);
                        // The playlist folder is passed with the item so the service can resolve
                        // an asset path as onPrepareDialog does.
                        intent.putExtra("com.rentavik.blackpinkallsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.rentavik.blackpinkallsong.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
					}
                    else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSetTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Only the three RingtoneManager types have labels; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Example: title "Intro", songTitle "A", songArtist "B", empty album gives "Intro (A, B)". A
	 * remote item then appends " " and its location, and an item without a title uses just its
	 * location. An item with neither gives "", for the callers' fallback; any other result is
	 * wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String shareText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
	            String songTitle = audioItem.songTitle;
	            String songArtist = audioItem.artist;
	            String songAlbum = audioItem.album;
	            boolean hasSongTitle = (songTitle != null && songTitle.length() > 0);
	            boolean hasSongArtist = (songArtist != null && songArtist.length() > 0);
	            boolean hasSongAlbum = (songAlbum != null && songAlbum.length() > 0);
	            // Whatever parts exist are joined with ", " inside one pair of parentheses.
	            // Example: only album "Alb" gives "Intro (Alb)"; artist "B" and album "Alb" give
	            // "Intro (B, Alb)".
	            if (hasSongTitle || hasSongArtist || hasSongAlbum) {
	                title += " (";
	                if (hasSongTitle) {
	                    title += songTitle;
	                    if (hasSongArtist) {
	                        title += ", " + songArtist;
	                    }
	                    if (hasSongAlbum) {
	                        title += ", " + songAlbum;
	                    }
	                }
	                else if (hasSongArtist) {
	                    title += songArtist;
	                    if (hasSongAlbum) {
	                        title += ", " + songAlbum;
	                    }
	                }
	                else if (hasSongAlbum) {
	                    title += songAlbum;
	                }
                    title += ")";
	            }
	            if (audioItem.isRemote()) {
					shareText = (title.length() > 0 ? title + " " : title) + audioItem.location;
	            }
	            else {
	            	shareText = title;
	            }
			}
			else {
				String location = audioItem.location;
				if (location != null && location.length() > 0) {
					shareText = audioItem.location;
				}
			}
		}
		return shareText.length() == 0 ? shareText : getString(R.string.listening_to, shareText);
	}

	@Override
	public void onClick(View view) {
		// Buttons without a case here fall into default and do nothing; the position of default in
		// the switch does not change the matching.
		if (view == null) {
			return;
		}
        switch (view.getId()) {
            default:
                break;
        	case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            		// Plays the playlist's current index, or 0 without a playlist.
            		intent.putExtra("com.rentavik.blackpinkallsong.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
			        intent.putExtra("com.rentavik.blackpinkallsong.extra.PLAYER_TYPE", 0);
					startService(intent);
        			getAudioEventName();
					getActivityTitleForAnalytics();
				}
				break;
        	case R.id.pause:
                if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
        	case R.id.stop:
                if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
        	case R.id.prev:
				// With the service on this playlist, previous and next go to the service;
				// otherwise only the local index moves and the list is redrawn.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();
	                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                	if (adapter != null) {
	                		adapter.notifyDataSetChanged();
	                	}
	                }
	                else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                }
				}
				break;
        	case R.id.next:
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceType.MANUAL);
	                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                	if (adapter != null) {
	                		adapter.notifyDataSetChanged();
	                	}
	                }
	                else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                }
				}
				break;
        	case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE, announcing the new state with a toast.
				if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
                break;
        	case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast per step.
                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
				break;
		}
	}

	/**
	 * Expands the refresh action view as a spinner; without the menu item yet, it records the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshButton() {
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshButton() {
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void refreshPlaybackUi() {
        // Looks the seek bar up on every call because onStop nulls the cached one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service is on this playlist; otherwise it is
			// greyed out.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasActiveTrack()) {
					seekBar.setMax(audioService.getDuration());
		            if (trackTitleView == null) {
						// The title is taken from the service only when no title view is cached,
						// which is the case after onStop or playTrackAt cleared it.
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					// A position of -1 means none is known, shown as 0 and "0:00"; the duration
					// uses the same rule.
					if (currentPosition != -1) {
	        			seekBar.setProgress(currentPosition);
	        			setCurrentTime(DurationFormat.format(currentPosition));
					}
					else {
	        			seekBar.setProgress(0);
	        			setCurrentTime("0:00");
					}
					int trackLength = audioService.getDuration();
					if (trackLength != -1) {
						setTotalTime(DurationFormat.format(trackLength));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the once-per-second progress updates while playing;
						// progressUpdater keeps rescheduling itself.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
		        	seekBar.setProgress(0);
				}
	        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	        		@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
	        		@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only on this playlist; programmatic
						// setProgress calls arrive with fromUser false and are ignored.
						if (fromUser && audioService != null) {	// only if the listener was originated by a user action
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(DurationFormat.format(progress));
						}
	                }
	        	});
				setPlayPauseVisible(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
        }
	}

	/**
	 * Asks the manager to load the saved JSON file if no older than maxAgeMillis; PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED comes back by broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
        // Start the playlist manager service to load the playlist data
        Intent intent = new Intent("com.rentavik.blackpinkallsong.Audio348610.PlaylistManager.action.LOAD", null, this, Audio348610_PlaylistManager.class);
		intent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILENAME", "Audio348610_playlist.json");
		intent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
        // Start the playlist manager service to save the playlist data
        Intent intent = new Intent("com.rentavik.blackpinkallsong.Audio348610.PlaylistManager.action.SAVE", null, this, Audio348610_PlaylistManager.class);
		intent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILENAME", "Audio348610_playlist.json");
		// The playlist is handed over before the service starts so it is in place when the SAVE
		// action is handled.
		Audio348610_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setPlayPauseVisible(boolean isPlaying) {
		// Pause shows only when playing on this playlist; every other case shows play. Example:
		// service playing another playlist gives play visible, pause gone.
		boolean showPlay = true;
		if (isPlaying && isCurrentPlaylistPlaying()) {
			showPlay = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlay) {
				playButton.setVisibility(View.VISIBLE);
			}
			else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlay) {
				pauseButton.setVisibility(View.GONE);
			}
			else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
    }

	/**
	 * Hands newPlaylist to the service, carrying over the service's current track and state; if
	 * the service's playlist is a different instance with different tracks, it returns without
	 * changing anything.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist basePlaylist = audioService.getPlaylist();
			if (basePlaylist != null) {
				Playlist.prepare();
				if (!basePlaylist.isSame(playlist)) {
					if (!basePlaylist.hasSameTracks(newPlaylist)) {
						return;
					}
					// The audio service's playlist has the same tracks but is another instance,
					// so carry its current track over to the new playlist
					int itemPosition = basePlaylist.getCurrentIndex();
					// The service playlist's index is trusted only when it points at the service's
					// current item; otherwise the item is searched in newPlaylist, first as an
					// item, then by location.
					if (itemPosition == -1 || !AudioItem.areSame(basePlaylist.getItem(itemPosition), audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							itemPosition = newPlaylist.indexOf(nowPlaying);
							if (itemPosition == -1) {
								itemPosition = newPlaylist.indexOfLocation(nowPlaying.location);
							}
						}
						else {
							itemPosition = -1;
						}
					}
					// An index that is not valid in newPlaylist, such as -1 from a failed search,
					// leaves its current index unchanged.
					if (newPlaylist.isValidIndex(itemPosition)) {
						newPlaylist.setCurrentIndex(itemPosition);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * bindService sets serviceBindPending; onServiceConnected sets serviceBound; onStop clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;

    private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Takes the service from the binder's serviceReference; later calls in this method use
			// that reference.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A service already paused starts the blinking time display straight away.
			if (audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
                Playlist basePlaylist = audioService.getPlaylist();
                if (basePlaylist != null && basePlaylist.size() != 0) {
                	// Adopts the service's playlist instance when the tracks match, so the list
                	// and the service share one current index and state.
                	if (playlist.hasSameTracks(basePlaylist)) {
						// Use the service's playlist instance
						playlist = basePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
	                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(basePlaylist);
						}
                	}
				}
				else {
            		// A service with no playlist or an empty one is given the local playlist
            		// without autostart.
            		audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				if (pendingPlaylistSync) {
					playTrackAt(0);
					pendingPlaylistSync = false;
				}
			}

			// Icons are refreshed after the playlist choice so they reflect the modes of the
			// playlist now in use.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Once connected, the cache service is pointed at this activity's cache file.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
            cacheService.setCacheFile("Audio348610_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheServiceHandle = null;
		}
	};

	/**
	 * Both start as 0xDFFFFFFF until applyToolbarColors assigns theme or swatch colours.
	 */
	private int activeColor = -1 ^ (1 << 29);
	private int inactiveColor = -1 ^ (1 << 29);
	/**
	 * One Toast object is reused, its text replaced for each message.
	 */
	private Toast toast = null;

	private void updateShuffleIcon(Playlist.PlaylistMode playlistMode) {
	    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch(playlistMode) {
	            // Any mode other than SHUFFLE gets the sequential look: plain drawable, inactive
	            // tint; SHUFFLE keeps the drawable and takes the active tint.
	            default:
				case SEQUENTIAL:
		            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		            break;
	            case SHUFFLE:
		            shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		            break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
	    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
            // ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain drawable
            // and end with the inactive and active tints respectively.
            switch(repeatMode) {
	            default:
	            case OFF:
	            	repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		            break;
	            case ONE_TRACK:
	            	repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		            repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		            break;
	            case ALL_TRACKS:
	            	repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		            repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
		            repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		            break;
			}
		}
	}

	private void showToast(String s) {
		// Empty or null text shows nothing.
		if (s == null || s.length() == 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(s);
			toast.show();
		}
	}

	private void setTotalTime(String time) {
		// Each time setter looks its view up once and caches it; onStop does not clear these two.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// The text is stored even when the view is missing, so it can still be saved and restored.
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
        }
	}

	/**
	 * Static so the background task can call it with its activity; true only when the cache
	 * service is bound and the file at its cache path exists.
	 */
	private static boolean isCachedFile(Audio348610 activity, String location) {
		return activity.cacheService != null && location != null && location.length() > 0 && new File(activity.cacheService.getPath(location)).exists();
	}

	/**
	 * The Blinker repeatedly runs this toggle, alternating the current-time view between visible
	 * and invisible; it is started on pause and stopped, with the view forced visible, on stop,
	 * play and preparing.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
            /**
             * Make the current time visible or invisible
             */
        @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Fixed flags gating the context-menu entries and the share option.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;

	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
					int trackTime;
					trackTime = audioService.getPosition();
					if (trackTime != -1) {
						seekBar.setProgress(trackTime);
						setCurrentTime(DurationFormat.format(trackTime));
            		}
            		else {
            			seekBar.setProgress(trackTime);
						setCurrentTime("0:00");
                    }

					if (audioService.isPlaying()) {
					    seekBar.postDelayed(progressUpdater, 1000L);
	                }
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;	// Only react to broadcasts for this activity's playlist
			}
            if ("com.rentavik.blackpinkallsong.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateAsText = intent.getStringExtra("com.rentavik.blackpinkallsong.extra.STATE");
				intent.getIntExtra("com.rentavik.blackpinkallsong.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name, so the service must send an
				// exact PlayerState name.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateAsText);
				switch (playerState) {
                    case Stopped:
                        if (seekBar == null) {
                        	seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayPauseVisible(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
						}

						// Stopping clears the title unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
                    case Paused:
						setPlayPauseVisible(false);
						if (blinkTimer != null) {
                            blinkTimer.start();
						}
						break;
                    case Playing:
						refreshPlaybackUi();
						setPlayPauseVisible(true);
						if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
                    case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
                        }
						setPlayPauseVisible(true);
						if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
						setCurrentTime("0:00");
						break;
					default:
						break;
                }

				// Every state change redraws the list so rows show the new playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
					adapter.notifyDataSetChanged();
                }
			}
			else if ("com.rentavik.blackpinkallsong.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar is cached.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.rentavik.blackpinkallsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
					setCurrentTime(DurationFormat.format(seekPosition));
                }
			}
            else if ("com.rentavik.blackpinkallsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("com.rentavik.blackpinkallsong.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; when the service is stopped and a
                // real title is on screen, the title is cleared instead.
                if (statusText == null || statusText.length() == 0) {
					statusText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && Audio348610.this.statusText != null && !Audio348610.this.statusText.equals(getString(R.string.no_track))) {
                    statusText = "";
                }
                setTrackTitle(statusText);
			}
			else if ("com.rentavik.blackpinkallsong.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			}
			else if ("com.rentavik.blackpinkallsong.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.rentavik.blackpinkallsong.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (message != null) {
					setTrackTitle(message);
                }
			}
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rentavik.blackpinkallsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.rentavik.blackpinkallsong.SetRingtoneService.ERROR".equals(action)) {
            }
        }
	}

    public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the manager's results: loaded or expanded playlists replace the local one, a
		 * failed load falls back to expansion, and only ERROR_EXPANDING changes the UI.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rentavik.blackpinkallsong.Audio348610.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateServicePlaylist = true;
                // Decided before the playlist is replaced: the service is updated only when it
                // exists and has no playlist or one with the same tracks as the old local
                // playlist.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameTracks(playlist)) {
                	updateServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Audio348610_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The saved shuffle and repeat modes override whatever the loaded file
                    // carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back through the manager after it is
                    // installed.
                    savePlaylist();
	                if (updateServicePlaylist) {
	                    audioService.setPlaylist(playlist);
	                    audioService.startPosition = 0;
	                }

					refreshPlaybackUi();
					// A service already paused on this playlist starts the time display blinking.
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
                }
			}
			else if ("com.rentavik.blackpinkallsong.Audio348610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load rebuilds the playlist from resources by expanding it.
				expandPlaylist();
			}
			else if ("com.rentavik.blackpinkallsong.Audio348610.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateServicePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameTracks(playlist)) {
                	updateServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Audio348610_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
	                // Same steps as a load, except the manager has already saved the result
	                // because SAVE_AFTER_EXPANDING was set; the spinner is hidden afterwards.
	                if (updateServicePlaylist) {
	                    audioService.setPlaylist(playlist);
	                    audioService.startPosition = 0;
	                }
                }
				hideRefreshButton();
			}
			else if ("com.rentavik.blackpinkallsong.Audio348610.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}
			else if ("com.rentavik.blackpinkallsong.Audio348610.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.STATUS");
                if (error != null) {
					// valueOf throws for a status name that is not a PlaylistStatus; only
					// ERROR_EXPANDING collapses the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshButton();
							break;
						default:
							break;
					}
                }
			}
        }
    }

	/**
	 * Reconciles the cache service's per-track state with the files on disk and the player, off
	 * the main thread; the activity field must be set before execute, and the Boolean result tells
	 * onPostExecute whether to redraw.
	 */
	final class CacheStateTask extends AsyncTask {

		Audio348610 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist basePlaylist = activity.playlist;
            boolean isDirtyPlaylist = false;
            // With no playlist or no bound cache service there is nothing to check, so the result
            // is false.
            if (basePlaylist == null || activity.cacheService == null) {
				return isDirtyPlaylist;
            }
            boolean keepCachedFiles = CachePolicy.isOfflineCacheEnabled();
            boolean precache = CachePolicy.isPrecacheEnabled();

            // With a player bound, each track gets three checks: a stale cached mark is cleared,
            // queued tracks are downloaded when precaching is on, and playing marks follow the
            // player.
            if (activity.audioService != null) {
				// Update the cache status of each track from the player's state
				AudioItem currentTrack = null;
				AudioItem playlistItem = null;
				boolean currentPlaylist = activity.playlist.hasSameTracks(activity.audioService.getPlaylist());
				if (currentPlaylist) {
					currentTrack = activity.audioService.getCurrentItem();
				}
				else {
					// When another playlist is playing, currentPlaylist is false, so every PLAYING
					// or STREAMING entry here is stopped whatever isSameAs returns.
					currentTrack = AudioItem.empty();
				}
                for (int i = 0, count = activity.playlist.size(); i < count; i++) {
                    // Checked once per track so a cancel from onStop ends the loop early.
                    if (isCancelled()) {
                        break;
                    }
					playlistItem = activity.playlist.getItem(i);
					if (playlistItem == null) {
						continue;
					}
					String track = playlistItem.location;
                    boolean isCurrentTrack = playlistItem.isSameAs(currentTrack);
                    if (activity.cacheService.contains(track)) {
                        // The cache contains the track URI
                        CacheItem cache = activity.cacheService.getItem(track);
                        if (cache.cached) {
                            // The track is marked as cached; clear the mark if the file isn't usable
                            if (!keepCachedFiles || !Audio348610.isCachedFile(activity, track)) {
                                activity.cacheService.setDownloaded(track, false);
                                isDirtyPlaylist = true;
                            }
                        }

                        CacheItem.CacheState cacheStatus = cache.state;
                        if (precache && cacheStatus == CacheItem.CacheState.QUEUED) {
							if (playlistItem.isCacheable() && !playlistItem.source.isLive()) {
								activity.cacheService.download(playlistItem.location, false, false);
							}
                        }
                        else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                        		&& (!currentPlaylist || !isCurrentTrack)) {
							activity.cacheService.setStatus(track, CacheItem.CacheState.STOPPED);
							isDirtyPlaylist = true;
                        }
                    }
					// The current track's mark follows the player: STREAMING or PLAYING while
					// playing, PAUSED while paused.
					if (currentPlaylist && isCurrentTrack) {
						// Get currently playing track
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.cacheService.setStatus(track, CacheItem.CacheState.STREAMING);
								isDirtyPlaylist = true;
							}
							else {
								activity.cacheService.setStatus(track, CacheItem.CacheState.PLAYING);
								isDirtyPlaylist = true;
							}
						}
						else if (activity.audioService.isPaused()) {
							activity.cacheService.setStatus(track, CacheItem.CacheState.PAUSED);
							isDirtyPlaylist = true;
						}
					}
                }
			}
            else {
                // Without a player, only the stale cached marks are cleared.
                for (int i = 0, count = activity.playlist.size(); i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
					AudioItem playlistItem = activity.playlist.getItem(i);
					if (playlistItem == null) {
						continue;
					}
					String track = playlistItem.location;
					if (activity.cacheService.contains(track)) {
						// The cache contains the track URI
						CacheItem cache = activity.cacheService.getItem(track);
						if (cache.cached) {
							// The track is marked as cached; clear the mark if the file isn't usable
							if (!keepCachedFiles || !Audio348610.isCachedFile(activity, track)) {
								activity.cacheService.setDownloaded(track, false);
								isDirtyPlaylist = true;
							}
						}
					}
                }
            }

			return isDirtyPlaylist;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean isDirtyPlaylist = (Boolean) result;
			// A cancelled task, a false result or a missing list causes no redraw.
			if (!isCancelled() && isDirtyPlaylist && activity.recyclerView != null) {
		        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			    if (adapter != null) {
		            adapter.notifyDataSetChanged();
		    	}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
}
