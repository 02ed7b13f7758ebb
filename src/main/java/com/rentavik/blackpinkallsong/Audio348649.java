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
import android.support.v4.content.ContextCompat;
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
 * Receives the player bar's button clicks in onClick and the track list adapter's callbacks:
 * onItemClicked for a tap and populateContextMenu for a long press. Choices from that menu come
 * back to onContextItemSelected as a group id plus the track position.
 */
public class Audio348649 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackLongClickListener {
    /**
     * Returns the constant "Audio" for the superclass's activity type; this override and the three
     * below return constants and keep no state.
     */
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Overrides the hook with an empty body and does not call super, so leaving through the Home
     * key triggers nothing in this class.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    // Station used when there is nothing else to share
    int defaultStationId = -1;

    // Permission-request-related variables
    private int pendingPermissionRequest = -1;
    /**
     * Track position that a ringtone, notification or alarm request applies to; -1 means none. It
     * is set together with pendingPermissionRequest before any permission step, and both go back
     * to -1 once the request is applied, refused or cancelled.
     */
    private int pendingPermissionAction = -1;
    /**
     * Request codes 1 to 3 travel through ActivityCompat.requestPermissions and come back in
     * onRequestPermissionsResult, where each one picks the RingtoneManager type passed to
     * setAsMedia.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Separate request code for the system write-settings screen started with
     * startActivityForResult; onActivityResult reacts only to this value, so it must not collide
     * with 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Track info/dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState captures it,
     * updateTrackInfoViews posts a scroll back to it after layout, and every freshly fetched
     * result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog, one per section; each is saved across recreation, and a
     * null or empty value hides its section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched behind the progress dialog. It is parcelled across
     * recreation, and when it is present on restore, onCreate loads the playlist with a max age of
     * 0.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is cancelled by the progress dialog's cancel listener and in
     * onDestroy, and set back to null when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Location that hasNewHtml compares against: a live item whose location equals it skips the
     * online lookup and shows its own stored info. Saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    // File support/caching
    private AudioCacheService cacheService;
    /**
     * True between the cacheConnection connect and disconnect callbacks.
     */
    private boolean cacheBound;

    // Parent activity check
    private static AndromoActivity.ParentChecker parentCheck = new AndromoActivity.ParentChecker();

    // Instance state support
    private boolean retained;

    // Playlist state
    private boolean playlistExpandable;

    // Toolbar
    private int toolbarColor = 0xdfffffff;
    /**
     * toolbarColor tints active controls, and inactiveColor tints the shuffle and repeat icons
     * while those modes are off. Both start as a translucent white and are recomputed by
     * applyColors.
     */
    private int inactiveColor = 0xdfffffff;

    // Background color of the music controls
    private int controlsBackgroundColor;

    // Runtime state
    private boolean startPending;
    /**
     * True while dialog 2 (track info) is up. It is set just before showDialog(2) and cleared by
     * the dialog's OK button or a cancel; updateTrackInfoViews does nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Context menu and share options
    private boolean ringtoneEnabled = true;
    /**
     * Each flag gates one long-press entry in populateContextMenu and its branch in
     * onContextItemSelected; shareMenuEnabled decides in onCreateOptionsMenu whether the toolbar
     * share action is kept or removed.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    // Receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Receivers are created and registered in onStart only while null, then unregistered and set
     * to null in onStop, so each one lives for a single started period.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop; its onPostExecute checks isCancelled() and then leaves the
     * list alone.
     */
    private CacheStateTask cacheTask;

    // List and adapter
    protected RecyclerView recycler;
    /**
     * Shared by refreshAdapter, which scrolls to the saved listIndex, and savePlaybackState, which
     * records the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    // Toolbar items
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner was requested before refreshItem existed;
     * onCreateOptionsMenu replays the request, and expanding or collapsing the action clears the
     * flag.
     */
    private boolean startProgress;
    /**
     * Whether the refresh item stays in the options menu; true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;

    // Playlist
    private Playlist playlist;
    /**
     * Set back to null when the cache service disconnects.
     */
    private CacheServiceHelper progressHolder;

    // Services
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy. Most uses check it
     * for null, because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * Brings the service and this screen into line once bound; bindService in onStart and in
     * playTrack both use this connection.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the running service; the cast assumes the bound
            // service is an AudioService.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Update the controls
            updateControls();

            // Check for Paused state
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                // A paused service is shown by blinking the elapsed time, the same cue
                // AudioServiceReceiver starts on a Paused broadcast.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three cases. If the service has no playlist, it takes ours without starting. If it
            // holds one with the same tracks, this screen adopts the service's instance so both
            // share one current index and state. If it holds a different playlist, both sides are
            // left untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();
                if ((p == null) || (p.size() == 0)) {
                    // There isn't a playlist - hand ours to the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.hasSameTracks(p)) {
                    // This is the same playlist - just use it as is
                    playlist = p;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    // Refresh the adapter with the audio service's playlist
                    TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
                    // The adapter is pointed at the adopted instance as well, so rows read the
                    // current track from the same object the service uses.
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }

                // A start requested before the service was ready plays position 0 here; the flag
                // is cleared so the start runs only once.
                if (startPending) {
                    // Start the playlist
                    playTrack(0);
                    startPending = false;
                }
            }

            // Update the shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            // The indicators show the modes read from preferences, not modes read back from the
            // service.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Stores the cache service and points it at this screen's cache file; setCacheFile runs on
     * every connect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service from the binder
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCacheFile("Audio348649_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // progressHolder is dropped together with the connection.
            progressHolder = null;
        }
    };

    // Controls
    private TextView titleView, currentTimeView, totalTimeView;
    /**
     * seekBar is looked up again by every updateControls call and set to null in onStop. titleView
     * is set to null in onStop and playTrack so that the next updateControls refills the title
     * from the service.
     */
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    /**
     * Each Blinker tick flips the elapsed-time view between visible and invisible, which makes it
     * blink while paused. Callers that stop the blinker set the view visible themselves, since a
     * tick may have left it hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped only while the view exists, so ticks before the controls are found
                // change nothing.
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    // Status text shown in the track title
    private String statusText;

    // Toasts
    private Toast toast = null;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once per second while it plays. Each run moves the seek bar and elapsed
     * text to getPosition() and reposts itself only while isPlaying(), so a pause or stop ends the
     * loop; updateControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 marks an unknown position, and the elapsed text then falls back to 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(DurationFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass that brings the cache service's per-track records into line with the cache
     * policies and with what the audio service is playing. It returns true when any record
     * changed, so that onPostExecute redraws the list. The activity field must be set before
     * execute(), because doInBackground reads it with no null check.
     */
    final class CacheStateTask extends AsyncTask {
        Audio348649 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true at the first record this pass changes and is returned as the task
            // result.
            boolean refresh = false;

            // Nothing is checked until both a playlist and a bound cache service exist; the result
            // is then false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // The offline cache decides whether downloaded files may stay marked as cached.
                // Precaching decides whether queued downloads may start. The two checks are separate,
                // so one can be true while the other is false.
                boolean allowCaching = CachePolicy.isOfflineCacheEnabled();
                boolean allowDownloading = CachePolicy.isPrecacheEnabled();

                // Loop through each item
                if (activity.audioService != null) {
                    AudioItem currentItem;
                    AudioItem item;
                    String url;

                    boolean isCurrent;
                    // When this activity's playlist is not the one the service holds,
                    // AudioItem.empty() stands in for the current item. No track then matches, and
                    // every PLAYING or STREAMING entry below is set to STOPPED.
                    boolean isCurrentPlaylist = (activity.playlist.hasSameTracks(activity.audioService.getPlaylist()));
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int size = activity.playlist.size();
                    // isCancelled() is tested on each step, so a cancel from onStop ends the scan
                    // early; null entries are skipped.
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        item = activity.playlist.getItem(i);
                        if (item == null)   { continue; }

                        url = item.location;
                        // isSameAs picks out the current track; when AudioItem.empty() stands in,
                        // no track matches.
                        isCurrent = item.isSameAs(currentItem);

                        // If the track is cached, see if it needs to be uncached
                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // The downloaded flag is cleared when caching is off or when the file is
                            // no longer on disk, so the row stops offering the cached copy.
                            if (cacheItem.cached && ((!allowCaching) || (!activity.isFileCached(url)))) {
                                activity.cacheService.setDownloaded(url, false);
                                refresh = true;
                            }

                            // Start queued downloads, or stop tracks that are no longer current
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued record starts downloading only when precaching is on and
                            // the track is cacheable and not live. The trailing false matches the
                            // cache-only menu action, which downloads without starting playback.
                            if (allowDownloading && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && (!item.source.isLive())) {
                                    activity.cacheService.download(item.location, false, false);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    && (!isCurrentPlaylist || !isCurrent)) {
                                // Example: track 3 is marked PLAYING but the service now plays
                                // track 5, so isCurrent is false for track 3 and its record
                                // becomes STOPPED.
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                refresh = true;
                            }
                        }

                        // Mirror the state of the current track
                        if (isCurrentPlaylist && isCurrent) {
                            // The current track's record follows the service: STREAMING when
                            // playing a stream, PLAYING when playing otherwise, PAUSED when
                            // paused. In any other state the record keeps the value set above.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                refresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                refresh = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cached-flag check runs, once per track.
                    AudioItem item;
                    String url;

                    // Loop through each item
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        item = activity.playlist.getItem(i);
                        if (item == null)   { continue; }

                        url = item.location;

                        // If the track is cached, see if it needs to be uncached
                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.cached && ((!allowCaching) || (!activity.isFileCached(url)))) {
                                activity.cacheService.setDownloaded(url, false);
                                refresh = true;
                            }
                        }
                    }
                }
            }

            // The boolean is boxed as the task result, and onPostExecute unboxes it.
            return refresh;
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean) result;
            // isCancelled() is tested again because a cancel can land after the background work
            // has finished; the recycler may also be gone by then.
            if (!isCancelled() && needsRefresh && (activity.recycler != null)) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() { return parentCheck.isReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens come from the activity_000_classes resource
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio348649_activity_title);
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as this screen's layout.
        setContentView(R.layout.audio_main);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the player bar and the list, restores the saved dialog and status state, then
        // either starts a playlist load through the playlist manager or builds the playlist
        // directly.
        super.onCreate(savedInstanceState);

        // Toolbar title
        setToolbarTitle(R.string.Audio348649_activity_title);

        // Create/inflate the player
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        // The music_controls layout replaces the stub. NO_ID leaves the inflated root with
        // whatever id its own layout gives it, and a null inflate result hides the stub.
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(View.NO_ID);
            View inflated = controlsView.inflate();
            if (inflated == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        // Bind to controls
        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        // Play and pause are kept in fields for updatePlayButtons; previous, next, shuffle and
        // repeat only get this activity as click listener, and onClick tells them apart by view
        // id.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton control = (ImageButton) findViewById(R.id.prev);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = (ImageButton) findViewById(R.id.next);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = (ImageButton) findViewById(R.id.indicator_repeat);
        if (control != null) {
            control.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since it is used here and in playTrack without a
        // null check. Fixed size tells the RecyclerView that adapter changes do not change its own
        // size.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Look up the default station if not already set
        if (defaultStationId == -1) {
            // When unset, this field is filled from AppInfo.getAccentColor; its only later use is
            // as the argument to AppInfo.getAppName in the share fallback text.
            defaultStationId = AppInfo.getAccentColor(this);
        }

        // Becomes true when a saved track-info fetch was pending; it then forces the playlist load
        // below to use a max age of 0.
        boolean executeAllowed = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                executeAllowed = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Defaults to 0 when the key is missing, which happens when the dialog was not showing
            // at save time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A saved status line is shown at once instead of waiting for the service's
            // broadcasts.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get defaults
        startPending = false;

        // Playlist support
        boolean isManagerBusy = Audio348649_PlaylistManager.isLoadingOrExpanding(this);
        if (!isManagerBusy) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio348649_track_types, R.array.Audio348649_track_files);
            // The LOAD request is answered by PLAYLIST_LOADED, or by PLAYLIST_NOT_LOADED, on which
            // the receiver falls back to expandPlaylist.
            if (playlistExpandable) {
                // Expandable: load the saved playlist
                needRefresh = true;
                // The max age is one day. A value of 0 is passed instead when the track-info
                // dialog is open or a fetch is pending.
                loadPlaylist((showingTrackInfo || executeAllowed) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Create the playlist directly and refresh the adapter
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                // Same cache file name as in expandPlaylist, so both ways of building the playlist
                // share it.
                expander.cacheFileName = "Audio348649/playlist_822068_245788_348649";
                Playlist.PlaylistBuilder tracks = expander.addTracks(this, R.array.Audio348649_track_files,
                        R.array.Audio348649_track_titles,
                        R.array.Audio348649_track_descriptions,
                        R.array.Audio348649_track_types);
                // Shuffle and repeat come from the saved preferences, so the list opens in the
                // last chosen modes.
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.playlistMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.callbackClassName = getClass().getName();
                playlist = tracks.build();
                // Creates the adapter for the new playlist and scrolls to the saved row.
                refreshAdapter();
            }
        } else {
            // A busy manager on a fresh start: the expandable flag is recomputed so the refresh
            // item is kept when needed. After recreation, the saved flags are kept instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio348649_track_types,
                        R.array.Audio348649_track_files);
                needRefresh = playlistExpandable;
            }

            // If the expander is busy, show the running animation
            if (Audio348649_PlaylistManager.isExpanding(this)) {
                // Starts the spinning refresh action while an expand runs; before the menu exists,
                // this only sets startProgress.
                expandRefreshAction();
            }
        }

        // Set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        AdLoader.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Check rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Stored as displayRotation; the field stays -1 when no display is returned.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set the default colors until they can be replaced by the image colors
        applyColors(-1);
    }

    /**
     * Rotation from Display.getRotation(), or -1 when unknown.
     */
    private int displayRotation = -1;

    // Applies the colors to the player controls
    private void applyColors(int color) {
        // Recolours the player bar. -1 means use the primary text colour of the toolbar theme, and
        // if that theme attribute is missing, toolbarColor keeps its previous value. Since -1 is
        // also the int form of opaque white, an explicit opaque white is read as this default
        // request.
        if (color == -1) {
            // Use the toolbar theme's primary color
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainStyle(this, resId));
            }
        } else {
            toolbarColor = color;
        }

        // inactiveColor starts as toolbarColor and is replaced by the theme's secondary text
        // colour when the theme attribute resolves.
        inactiveColor = toolbarColor;
        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, resId), toolbarColor);
        }

        // Set the accent color of the playbar
        ImageView control = (ImageView) findViewById(R.id.play);
        if (control != null) {
            // SRC_IN keeps each icon's shape and replaces its colour with the filter colour.
            control.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView) findViewById(R.id.pause);
        if (control != null) {
            control.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(toolbarColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(toolbarColor);
        }

        control = (ImageView) findViewById(R.id.prev);
        if (control != null) {
            control.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView) findViewById(R.id.next);
        if (control != null) {
            control.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive colour; updateShuffleIndicator and
        // updateRepeatIndicator switch them to toolbarColor for active modes.
        control = (ImageView) findViewById(R.id.indicator_shuffle);
        if (control != null) {
            control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView) findViewById(R.id.indicator_repeat);
        if (control != null) {
            control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(toolbarColor);
        }
    }

    /**
     * A swatch colour of -1 leaves the bar background as it is. The status bar colour then drives
     * the control colours, where -1 again means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int statusBarColor) {
        // Use the toolbar swatch as the background of the audio controls
        if (toolbarSwatchColor != -1) {
            controlsBackgroundColor = toolbarSwatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyColors(statusBarColor);
    }

    /**
     * Builds the fixed string "audio_event".
     */
    private static String getEventName() { return "Audio" .toLowerCase() + "_event"; }

    /**
     * Loads the player type, binds the service, registers the three receivers and refreshes the
     * controls; onStop undoes the binding and the registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Load the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to the service
        if ((!serviceBound) && (!serviceBinding)) {
            // serviceBinding marks a bind in flight, so a second onStart does not bind again
            // before onServiceConnected. BIND_AUTO_CREATE creates the service if it is not running
            // yet.
            serviceBinding = true;
            Intent i = new Intent("com.rentavik.blackpinkallsong.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.rentavik.blackpinkallsong.extra.PLAYER_TYPE", 0);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers
        if (audioReceiver == null) {
            // Listens for the service's state, title, position, track and error broadcasts;
            // AudioServiceReceiver ignores them unless the service is playing this screen's
            // playlist.
            IntentFilter intentFilter = new IntentFilter("com.rentavik.blackpinkallsong.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.rentavik.blackpinkallsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.rentavik.blackpinkallsong.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.rentavik.blackpinkallsong.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.rentavik.blackpinkallsong.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Listens for the ringtone service's success and error actions.
            IntentFilter intentFilter = new IntentFilter("com.rentavik.blackpinkallsong.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.rentavik.blackpinkallsong.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Listens for the five playlist manager results. Results sent while this receiver is
            // unregistered after onStop do not reach it, which is why onRestart asks the manager's
            // status.
            IntentFilter intentFilter = new IntentFilter("com.rentavik.blackpinkallsong.Audio348649.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.rentavik.blackpinkallsong.Audio348649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.rentavik.blackpinkallsong.Audio348649.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.rentavik.blackpinkallsong.Audio348649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.rentavik.blackpinkallsong.Audio348649.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refresh the controls
        updateControls();
    }

    /**
     * After a stop and restart, an expandable playlist is refreshed: status EXPANDED starts a new
     * expand, SAVED loads the saved file if it is at most a day old, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload the playlist if needed
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio348649_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist again
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist if it is not older than a day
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

    /**
     * Saves the list position and player state on every pause. retained is cleared here and set
     * again only by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the ad
        AdLoader.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, then unbinds and unregisters what onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio348649_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still in flight, since serviceBinding counts too; both
            // flags are cleared so the next onStart binds anew.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister receivers
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Remove member variables that may cause leaks
        titleView = null;
        // Views dropped here are looked up again by updateControls and setTrackTitle.
        seekBar = null;

        // Collapse the refresh action
        collapseRefreshAction();
    }

    /**
     * Cancels a pending info fetch, forgets the pending item and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * Marks this instance as kept across a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, status and menu state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Put only when present, so getParcelable in onCreate returns null otherwise.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // not written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * All restoring is done in onCreate from its Bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager a playlist built from a builder with no tracks added, carrying the cache
     * file, modes and callback class, then sends EXPAND with the resource ids of the four track
     * arrays. The manager answers with PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs
     * until then.
     */
    private void expandPlaylist() {
        // Ask the playlist manager to expand the playlist and save it afterwards
        Intent i = new Intent("com.rentavik.blackpinkallsong.Audio348649.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio348649_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.cacheFileName = "Audio348649/playlist_822068_245788_348649";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.callbackClassName = getClass().getName();
        Audio348649_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio348649_track_files);
        i.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio348649_track_titles);
        i.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio348649_track_descriptions);
        i.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio348649_track_types);
        // The same JSON file name is used by loadPlaylist and savePlaylist.
        i.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILENAME", "Audio348649_playlist.json");
        i.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        expandRefreshAction();
    }

    /**
     * maxAge is in milliseconds: DAY_IN_MILLIS accepts a file up to a day old, and onCreate passes
     * 0 when track info is showing or being fetched.
     */
    private void loadPlaylist(long maxAge) {
        // Ask the playlist manager to load the saved playlist if it is not older than maxAge
        Intent i;
        i = new Intent("com.rentavik.blackpinkallsong.Audio348649.PlaylistManager.action.LOAD", null, this,
                Audio348649_PlaylistManager.class);
        i.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILENAME", "Audio348649_playlist.json");
        i.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist, then
     * scrolls to the saved row and handles a deferred start. Returns early when the recycler is
     * missing.
     */
    private void refreshAdapter() {
        if (recycler == null) {
            return;
        }

        // Create the adapter if it doesn't exist already
        if (recycler.getAdapter() == null) {
            // This activity fills the context parameter and both listener parameters, since it
            // implements the adapter's two listener interfaces.
            TrackListAdapter adapter = new TrackListAdapter(this,
                    this,
                    this,
                    playlist, R.layout.audio_list_row_audio348649);
            recycler.setAdapter(adapter);
        } else {
            // If the adapter has already been created, refresh the playlist
            TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the last saved position
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // listIndex comes from getPreferences, a file private to this activity and separate from
        // the named file that getPrefs uses; it is 0 when nothing was saved.
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If the activity is set for post-load start, start the playlist
        if (startPending && (playlist != null) && (audioService != null)) {
            // A deferred start plays position 0 when the service has an active track, or when it
            // is paused on a different playlist; in every case the flag is cleared.
            Playlist p = audioService.getPlaylist();
            boolean isSamePlaylist = playlist.hasSameTracks(p);
            boolean isTrackActive = audioService.hasActiveTrack();
            if (isTrackActive || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
            startPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClicked(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track as current in this playlist, hands the playlist to the service and asks it
     * to play that position. The position travels in TRACK_INDEX, while the startPosition field is
     * reset to 0.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is read from the adapter, so the recycler must exist; with no item or no bound
        // service, nothing is sent.
        TrackListAdapter trackAdapter = (TrackListAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (trackAdapter != null) {
            item = trackAdapter.getItem(position);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            // The play action and service class come from the service object, and TRACK_INDEX
            // tells the service which position to play.
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.rentavik.blackpinkallsong.extra.TRACK_INDEX", position);
            startService(i);

            // Set to null so that updateControls reloads the title from the service's now-playing
            // text.
            titleView = null;
            // When unbound, binding with the play intent lets onServiceConnected set up the
            // controls later.
            if (!serviceBound) {
                // The service is not bound - bind to it
                serviceBinding = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // The service is bound - update the controls
                updateControls();
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, read by getRepeatMode and
     * getShuffleMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.rentavik.blackpinkallsong.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and to this playlist, redraws the indicator, stores the
     * mode and shows msg when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit() writes at once, so the next getRepeatMode reads the new mode.
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Sets the mode on this playlist, reshuffling it for SHUFFLE, then on the service's playlist.
     * The service's list is reshuffled only when its order differs from ours: when both fields
     * hold one object, the first shuffle already covers it and a second one is skipped.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String msg) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            switch (mode) {
                case SHUFFLE:
                    playlist.shuffle();
                    break;

                default:
                    break;
            }
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.playlistMode = mode;
            switch (mode) {
                case SHUFFLE:
                    if ((playlist == null) || (!p.hasSameOrder(playlist))) {
                        p.shuffle();
                    }
                    break;

                default:
                    break;
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Preferences take priority. A missing key yields OFF, so the playlist and service fallbacks
     * run only when getPrefs returns null. A stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default name.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row plus the playlist's player state and current index.
     * Example: with row 3 half scrolled off and row 4 fully shown, 4 is saved; when no row is
     * fully visible, NO_POSITION gives 0.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // Save the first completely visible item in the list
        int listIndex = 0;
        int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstIndex != RecyclerView.NO_POSITION) {
            listIndex = firstIndex;
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                // Save the player state and current track
                if (playlist != null) {
                    // The player state is stored by its enum name.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Inflates the list menu, keeps or drops the share and refresh items, and remembers
     * refreshItem for the spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // If sharing is enabled, always show the share item as an action
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set the refresh action to reflect current task state
        if (needRefresh) {
            // refreshItem lets expandRefreshAction and collapseRefreshAction reach the action
            // view; a spinner requested earlier is started now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                expandRefreshAction();
            }
        } else {
            // Without the refresh item, refreshItem stays null and later expand requests only set
            // startProgress.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry for the stored shuffle and repeat modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem subitem = null;
                Playlist.PlaylistMode mode = getShuffleMode();
                switch (mode) {
                    case SHUFFLE:
                        subitem = submenu.findItem(R.id.shuffle_mode_on);
                        break;
                    default:
                        subitem = submenu.findItem(R.id.shuffle_mode_off);
                        break;
                }
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        // Repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem subitem = null;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        subitem = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subitem = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        subitem = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Shows the no_current_track message whatever is playing.
            case R.id.goto_current_track:
                String msg;
                msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the list position before asking the manager to rebuild the playlist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            // Shuffle items leave handled false, so super.onOptionsItemSelected also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            // Repeat items act only when a playlist exists; otherwise handled stays false and
            // super gets the item.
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

            case R.id.share:
                /* If the service has a track, share it. Otherwise, share the current item in the playlist.
                 */
                AudioItem currentItem;

                String nowPlayingText = "";

                // The service's active track takes priority. Its now-playing title, unless empty
                // or equal to the no_track text, goes into listening_to, and a remote item's
                // location is appended. Otherwise the playlist's current item is described by
                // buildNowPlayingText.
                if ((audioService != null) && (audioService.hasActiveTrack())) {
                    // Get the title and URL
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if ((nowPlayingTitle != null) && (nowPlayingTitle.length() > 0) && (!nowPlayingTitle.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.location;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)){
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // When both sources give nothing, the text names the app through
                // AppInfo.getAppName.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultStationId));
                }

                // A plain-text ACTION_SEND intent, started directly.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service holds a playlist with the same tracks as this screen's; false
     * when the service or the playlist field is null.
     */
    private boolean isPlayingPlaylist() {
        boolean activePlaylist = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist p = audioService.getPlaylist();
            activePlaylist = playlist.hasSameTracks(p);
        }
        return activePlaylist;
    }

    /**
     * Adds entries only for a valid position. Each entry uses its action's group id and the track
     * position as item id, which onContextItemSelected decodes. The ringtone entry needs a phone
     * radio, and the info entry needs a non-null item.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            String title = "";
            if (item != null) {
                title = item.title;
                menu.setHeaderTitle(title);
                menu.add(GROUP_TRACK_INFO_SELECTED, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(GROUP_RINGTONE_SELECTED, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION_SELECTED, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM_SELECTED, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(GROUP_SHARE_SELECTED, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track position and the group id names the action; id -1 and unknown
     * groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Check to see if the option belongs to this activity. If not, call up to super class (AndromoActivity)
        boolean isLocalSelected = true;
        int id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem = null;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Setting a sound needs write-settings access first. With it, the storage permission
            // is checked and the sound applied; without it, the user is offered the system
            // settings screen and onActivityResult retries.
            case GROUP_NOTIFICATION_SELECTED:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermissionCheck(REQUEST_NOTIFICATION, id);
                    } else {
                        requestWriteSettings(REQUEST_NOTIFICATION, id);
                    }
                }
                break;
            case GROUP_RINGTONE_SELECTED:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermissionCheck(REQUEST_RINGTONE, id);
                    } else {
                        requestWriteSettings(REQUEST_RINGTONE, id);
                    }
                }
                break;
            case GROUP_ALARM_SELECTED:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermissionCheck(REQUEST_ALARM, id);
                    } else {
                        requestWriteSettings(REQUEST_ALARM, id);
                    }
                }
                break;
            case GROUP_SHARE_SELECTED:
                // Shares one track's description, with the app-name text as fallback; a missing
                // playlist or item shows an error toast instead.
                if (shareContextEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(id);
                        if (i != null) {
                            String nowPlayingText = buildNowPlayingText(i);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultStationId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case GROUP_TRACK_INFO_SELECTED:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if ((audioItem != null)) {
                        if (audioItem.source.isLive()) {
                            // Show the dialog
                            pendingItem = audioItem;
                            // pendingItem is set first, because onPrepareDialog(3) reads it to
                            // start the fetch; live and other items take the same path here.
                            showDialog(3);
                        } else {
                            // Show the dialog
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;
            case GROUP_CACHE_AND_PLAY_SELECTED:
                // Cache the track for future listening, and play
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if ((audioItem != null)) {
                        // Only cacheable, non-live tracks are downloaded. A bound cache service is
                        // called directly; otherwise a DOWNLOAD intent with AUTOPLAY true starts
                        // the cache service.
                        if (audioItem.isCacheable() && (!audioItem.source.isLive())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.location, false, true);
                            } else {
                                Intent i = new Intent("com.rentavik.blackpinkallsong.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.rentavik.blackpinkallsong.extra.FROM_URI", audioItem.location);
                                i.putExtra("com.rentavik.blackpinkallsong.extra.AUTOPLAY", true);
                                this.startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            case GROUP_CACHE_TRACK_ONLY_SELECTED:
                // Cache the track for future listening without playing it
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if ((audioItem != null)) {
                        // Same as cache-and-play, but with autoplay false in both paths.
                        if (audioItem.isCacheable() && (!audioItem.source.isLive())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.location, false, false);
                            } else {
                                Intent i = new Intent("com.rentavik.blackpinkallsong.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.rentavik.blackpinkallsong.extra.FROM_URI", audioItem.location);
                                i.putExtra("com.rentavik.blackpinkallsong.extra.AUTOPLAY", false);
                                this.startService(i);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent path here.
            case GROUP_CANCEL_CACHE_SELECTED:
                // Cancel the download of the track
                if ((playlist != null) && (cacheService != null)) {
                    audioItem = playlist.getItem(id);
                    if ((audioItem != null)) {
                        cacheService.cancelDownload(audioItem.location);
                    }
                }
                break;
            // Play and play-paused both start the chosen position.
            case GROUP_PLAY_SELECTED:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_PLAY_PAUSED_SELECTED:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Acts only when the service plays this playlist and the position is its current one;
            // other rows are ignored.
            case GROUP_PAUSE_SELECTED:
                // Pause the current track
                if ((audioService != null) && (playlist != null)) {
                    Playlist p = audioService.getPlaylist();
                    boolean isActive = (playlist.hasSameTracks(p) && playlist.isCurrentIndex(id));
                    if (isActive) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent i = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            case GROUP_STOP_SELECTED:
                // Stop the current track
                if ((audioService != null) && (playlist != null)) {
                    Playlist p = audioService.getPlaylist();
                    boolean isActive = (playlist.hasSameTracks(p) && playlist.isCurrentIndex(id));
                    if (isActive) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent i = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            // The active track is sought to 0 in the player. For any track, the cache progress is
            // reset to 0 when the cache service is bound, and the rows are redrawn after such a
            // change.
            case GROUP_STOP_AND_SEEK_TO_ZERO_SELECTED:
                // Rewind the track to the start
                if ((audioService != null) && (playlist != null)) {
                    Playlist p = audioService.getPlaylist();
                    boolean isActive = (playlist.hasSameTracks(p) && playlist.isCurrentIndex(id));
                    boolean changedId = false;
                    if (isActive) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemLocation(id), 0);
                        }
                        changedId = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemLocation(id), 0);
                        changedId = true;
                    }
                    if (changedId) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, either directly or through a DELETE intent to the cache
            // service.
            case GROUP_DELETE_SELECTED:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Delete the cached file
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.location);
                        } else {
                            Intent i = new Intent("com.rentavik.blackpinkallsong.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.rentavik.blackpinkallsong.extra.FROM_URI", audioItem.location);
                            startService(i);
                        }
                    }
                }
                break;
            default:
                isLocalSelected = false;
        }

        // Handled groups consume the event; only the default case reaches super.
        if (isLocalSelected) {
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * True for a non-null location that differs from lastBadHtml; null never counts as new.
     */
    private boolean hasNewHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /** Called by the track-info helpers before they fill the fields: blanks all six. */
    void clearTrackInfo() {
        // The chained assignment sets all six fields to the empty string.
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    /** A newly shown info dialog starts at the top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** Copies the track-info fields into the open info dialog; a section with no text is hidden. */
    void updateTrackInfoViews() {
        // Nothing happens unless dialog 2 is showing and its view has been inflated.
        if (!showingTrackInfo) {
            return;
        }

        if (trackInfoView != null) {
            /* Title
             */
            TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
            // An empty title shows the track_has_no_title text instead of hiding the field.
            if (text != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    text.setText(trackInfoTitle);
                } else {
                    text.setText(getString(R.string.track_has_no_title));
                }
            }

            /* Artist
             */
            View textHeading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textInfo = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, trackInfoShoutcast and description each show their heading,
            // divider and text only when the string is non-empty. Example: artist "" sets all
            // three artist views to GONE, which also removes their space.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (textHeading != null) {
                    textHeading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textInfo != null) {
                    textInfo.setText(trackInfoArtist);
                    textInfo.setVisibility(View.VISIBLE);
                }
            } else {
                if (textHeading != null) {
                    textHeading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textInfo != null) {
                    textInfo.setVisibility(View.GONE);
                }
            }

            /* Album
             */
            textHeading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textInfo = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (textHeading != null) {
                    textHeading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textInfo != null) {
                    textInfo.setText(trackInfoAlbum);
                    textInfo.setVisibility(View.VISIBLE);
                }
            } else {
                if (textHeading != null) {
                    textHeading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textInfo != null) {
                    textInfo.setVisibility(View.GONE);
                }
            }

            /* Year
             */
            textHeading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textInfo = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (textHeading != null) {
                    textHeading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textInfo != null) {
                    textInfo.setText(trackInfoYear);
                    textInfo.setVisibility(View.VISIBLE);
                }
            } else {
                if (textHeading != null) {
                    textHeading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textInfo != null) {
                    textInfo.setVisibility(View.GONE);
                }
            }

            /* Shoutcast info
             */
            textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textInfo = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (textHeading != null) {
                    textHeading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textInfo != null) {
                    textInfo.setText(trackInfoShoutcast);
                    textInfo.setVisibility(View.VISIBLE);
                }
            } else {
                if (textHeading != null) {
                    textHeading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textInfo != null) {
                    textInfo.setVisibility(View.GONE);
                }
            }

            /* Description
             */
            textHeading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textInfo = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (textHeading != null) {
                    textHeading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textInfo != null) {
                    textInfo.setText(trackInfoDescription);
                    textInfo.setVisibility(View.VISIBLE);

                    // Restore the scroll position after layout
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is posted so it runs after the new text is laid out; it happens
                    // only when a description is shown.
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (textHeading != null) {
                    textHeading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textInfo != null) {
                    textInfo.setVisibility(View.GONE);
                }
            }
        }
    }

    // Returns whether the cached file for the url exists
    private boolean isFileCached(String url) {
        // True only when the cache service is bound, the url is non-empty and a file exists at the
        // cache path.
        return (cacheService != null) && (url != null) && (url.length() > 0)
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Fills the dialog fields for an item plus optional stream info. Example: title "Radio" with
     * song "Tune" gives "Radio", two line separators, then "Tune". A non-zero status picks the
     * online string.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        // empty() is compared by reference, so only that instance, or null, counts as no info;
        // then only the title and description are filled.
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String newLine = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast =
                    getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are blanked in both branches.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Result callback for live items, which may run off the main thread. The pending fields are
     * cleared at once, while the dialog swap is posted to the handler so it runs on the main
     * thread.
     */
    void onTrackInfoReady(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Force onCreateDialog() to be called and then onPrepareDialog()
                    removeDialog(3);

                    setTrackInfo(item, info);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.location);
                }
            });
        }
    }

    /**
     * Id 2 is the track-info dialog and id 3 the fetch progress dialog; other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2:
                /* Track info dialog
                 */
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept for updateTrackInfoViews and for the scroll save in
                // onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) { showingTrackInfo = false; }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface d) { showingTrackInfo = false; }
                        })
                        .create();
                break;

            case 3:
                /* Progress dialog shown while the track info is fetched
                */
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so a
                // later showDialog(3) builds it again; without a pending task nothing is reset.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * onPrepareDialog runs on every showDialog, so each showDialog(3) starts a new fetch and each
     * showDialog(2) refills the info views.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                /* Update the track info
                 */
                updateTrackInfoViews();
                break;

            case 3:
                /* Fetch the track info
                 */
                final AudioItem item = pendingItem;
                // With no pending item, the progress dialog is removed through a post, outside
                // this prepare call.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                if (item.source.isLive()) {
                    /* Shoutcast check
                     */
                    if (hasNewHtml(item.location)) {
                        // A live location that differs from lastBadHtml is queried online, and the
                        // task's callback routes to onTrackInfoReady.
                        pendingItem = item;

                        // Start the task, which will dismiss the dialog on completion
                        OnlineTrackInfoTask.ResultListener shoutcastListener = new OnlineTrackInfoTask.ResultListener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                onTrackInfoReady(item, info);
                            }
                        };
                        OnlineTrackInfoTask shoutcastTask = new OnlineTrackInfoTask(shoutcastListener);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(item.location);
                        return;
                    }

                    // Show the item's own info
                    onTrackInfoReady(item, ShoutcastInfo.empty());
                    return;
                }

                // Non-live tracks: the listener copies artist, album and year from TrackDetails
                // (blanks for null) and shows dialog 2 through the handler.
                pendingItem = item;
                InfoListener listener = new InfoListener() {
                    @Override
                    public void onTrackDetails(final TrackDetails info) {
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Force onCreateDialog() to be called and then onPrepareDialog()
                                    removeDialog(3);

                                    trackInfoTitle = item.title;
                                    trackInfoShoutcast = "";
                                    if (info != null) {
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                    } else {
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                    }
                                    trackInfoDescription = item.description;

                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // Assets are opened by file descriptor at folder/location. Example: folder "music"
                // and location "a.mp3" open "music/a.mp3"; a null or empty folder opens "a.mp3".
                if (item.isAsset()) {
                    // Read the info from the file in the assets
                    AssetInfoTask localTask = new AssetInfoTask(listener);
                    pendingTask = localTask;
                    try {
                        String url = item.location;
                        String folder = playlist.folder;
                        String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + url : url;
                        localTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException ioException) {
                        // When the asset cannot be opened, the item's own title and description
                        // are shown without a task.
                        ioException.printStackTrace();

                        // Remove all task-related info and show the item's own info
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override public void run() {
                                    removeDialog(3);

                                    setTrackInfo(item, ShoutcastInfo.empty());

                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // All other tracks are looked up from their location by RemoteInfoTask.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(item.location);
                break;
        }
    }

    /**
     * Applies the saved action for a granted storage permission, using the track index in
     * pendingPermissionAction; only the first result is checked. Both pending fields are reset
     * whatever the outcome, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Given the request code, use the previously-saved permission action
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsMedia(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsMedia(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsMedia(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        // Reset the pending request
        pendingPermissionRequest = -1;
        pendingPermissionAction = -1;
    }

    /**
     * Records the request, then applies it at once if storage write is already granted. Otherwise
     * it shows a rationale dialog or asks directly, and onRequestPermissionsResult completes the
     * action.
     */
    private void applyWithPermissionCheck(int permissionRequest, int trackIndex) {
        // Set pending permission request and trigger
        pendingPermissionRequest = permissionRequest;
        pendingPermissionAction = trackIndex;

        // Check for write access to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user confirms first: OK asks
            // for the permission, while cancel or dismiss clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request write permissions
                                ActivityCompat.requestPermissions(Audio348649.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel the request
                                pendingPermissionRequest = -1;
                                pendingPermissionAction = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionAction = -1;
                    }
                };

                showPermissionDialog(msg, dialogClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        } else {
            // Permission already granted - apply now
            switch (pendingPermissionRequest) {
                // Permission already held: the sound is applied with the stored type and the
                // request is cleared.
                case REQUEST_RINGTONE:
                    setAsMedia(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION:
                    setAsMedia(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM:
                    setAsMedia(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionAction = -1;
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the user to allow writing system settings. OK opens the platform's
     * manage-write-settings screen for this package, and its return arrives in onActivityResult
     * under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int permissionRequest, int trackIndex) {
        // Set pending permission request and trigger
        pendingPermissionRequest = permissionRequest;
        pendingPermissionAction = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission to write system settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.rentavik.blackpinkallsong"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel the request
                                pendingPermissionRequest = -1;
                                pendingPermissionAction = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionAction = -1;
                    }
                });
    }

    /**
     * Below API level M there is no separate write-settings grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean isKeepGoing = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isKeepGoing = Settings.System.canWrite(this);
        }

        return isKeepGoing;
    }

    /**
     * resultCode is not used; write access is checked again instead. If it is now allowed and a
     * request is still pending, the storage-permission step runs; otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Re-try the action
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionAction != -1)) {
                    applyWithPermissionCheck(pendingPermissionRequest, pendingPermissionAction);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionAction = -1;
            }
        }

        // Always call base method
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Counts as having a radio when no TelephonyManager is returned; otherwise PHONE_TYPE_NONE
     * means no radio.
     */
    private boolean hasPhoneRadio () {
        boolean hasRadio = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasRadio = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasRadio;
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid with an
     * item, the item is not a live stream, and a phone radio exists when setting a ringtone. Each
     * failure shows a toast; on success, SetRingtoneService receives the item, folder and type.
     */
    private void setAsMedia(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Don't allow live streams to be set
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Verify that this is a phone/radio if setting ringtone
                    if (!hasPhoneRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.rentavik.blackpinkallsong.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.rentavik.blackpinkallsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.rentavik.blackpinkallsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getMediaTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        }
        return name;
    }

    /**
     * Builds "title (album, artist, year) url", leaving out empty parts. For example, a title
     * "Song" with only the artist "Band" and a url gives "Song (Band) <url>". An item without a
     * title uses its url alone. An item with neither gives "", for the callers' fallback; any
     * other result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                String title = "";
                // Example: title "Song" with album "A" and artist "B" gives "Song (A, B)".
                if (hasAlbum || hasArtist || hasYear) {
                    title = item.title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                } else {
                    title = item.title;
                }

                nowPlayingText = title;
                // Only remote items get their location appended, after a space.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + item.location;
                }
            } else if ((item.location != null) && (item.location.length() > 0)) {
                nowPlayingText = item.location;
            }
        }
        // Non-empty text is wrapped in listening_to here, so callers use the result as it is.
        if (nowPlayingText.length() > 0) {
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        }
        return nowPlayingText;
    }

    /**
     * Dispatches the player bar buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands the service this playlist and asks it to play the playlist's current index,
        // or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent i = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                i.putExtra("com.rentavik.blackpinkallsong.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.rentavik.blackpinkallsong.extra.PLAYER_TYPE", 0);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, it is told to go back. Otherwise only the
            // local cursor moves and the list redraws, without starting playback.
            if ((audioService != null) && (isPlayingPlaylist())) {
                Intent i = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Same split as for previous: the service's next action, or a manual advance of the
            // local cursor.
            if ((audioService != null) && (isPlayingPlaylist())) {
                Intent i = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE with a toast; any mode other than SEQUENTIAL
            // turns shuffle off.
            Playlist.PlaylistMode mode = getShuffleMode();
            switch (mode) {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;

                case SHUFFLE:
                default:
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle repeat modes
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise records the request in
     * startProgress for onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * Collapses the refresh action if present and clears any recorded request.
     */
    private void collapseRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    /**
     * Looks up the seek bar again. When the service plays this playlist, it enables the bar and
     * loads duration, position, title and buttons, starting the once-per-second updater while
     * playing; otherwise the bar is disabled.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean pp = isPlayingPlaylist();
            if ((audioService != null) && pp) {
                seekBar.setEnabled(true);
                if (audioService.hasActiveTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service only when titleView was set to null,
                    // as playTrack and onStop do.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(DurationFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    if (duration != -1) {
                        setTotalTime(DurationFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. A user drag seeks the service only while
                // it plays this playlist, and the elapsed text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(DurationFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Passes the current playlist through the manager's static slot, then sends SAVE with the
     * shared JSON file name.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.rentavik.blackpinkallsong.Audio348649.PlaylistManager.action.SAVE", null, this,
                Audio348649_PlaylistManager.class);
        i.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILENAME", "Audio348649_playlist.json");

        Audio348649_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    // Points the audio service at the given playlist, keeping the current track where possible
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (!audioServicePlaylist.isSame(playlist)) {
                    if (!audioServicePlaylist.hasSameTracks(newPlaylist)) {
                        return;
                    }
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || (!AudioItem.areSame(
                            audioServicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            // Check to see if same url
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfLocation(currentItem.location);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new playlist takes over the service's player state.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached whether or not the service had a playlist; the service moves to the new
            // playlist with start position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the flag says playing and the
     * service plays this playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean hidePlay = (isPlaying && (isPlayingPlaylist()));
        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it toolbarColor; other modes set the shuffle
     * icon in inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the repeat icon in inactiveColor; ONE_TRACK uses the repeat-one icon and ALL_TRACKS
     * the repeat icon, both ending in toolbarColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the current one; null or empty
     * messages are dropped.
     */
    private void showToast(String msg) {
        if ((msg == null) || (msg.length() == 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * The view is found lazily and cached; onStop does not clear it.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) { currentTimeView = (TextView) findViewById(R.id.time_current); }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Also stores the text in statusText, which is saved across recreation and compared with
     * no_track by the service receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // Context menu group IDs for media settings and sharing
    private final static int GROUP_NOTIFICATION_SELECTED = 2;
    /**
     * Group ids must stay distinct, because populateContextMenu adds entries under them and
     * onContextItemSelected switches on them.
     */
    private final static int GROUP_RINGTONE_SELECTED     = 1;
    private final static int GROUP_ALARM_SELECTED        = 3;
    private final static int GROUP_SHARE_SELECTED        = 4;
    private final static int GROUP_TRACK_INFO_SELECTED = 6;

    // Group IDs for cache
    private final static int GROUP_CACHE_AND_PLAY_SELECTED = 11;
    private final static int GROUP_CACHE_TRACK_ONLY_SELECTED = 12;
    private final static int GROUP_CANCEL_CACHE_SELECTED = 13;
    private final static int GROUP_DELETE_SELECTED = 19;

    // Group IDs for playback
    private final static int GROUP_PLAY_SELECTED = 14;
    private final static int GROUP_PLAY_PAUSED_SELECTED = 15;
    private final static int GROUP_PAUSE_SELECTED = 16;
    private final static int GROUP_STOP_SELECTED = 17;
    private final static int GROUP_STOP_AND_SEEK_TO_ZERO_SELECTED = 18;

    // Receiver classes
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.rentavik.blackpinkallsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.rentavik.blackpinkallsong.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Updates the player bar from the service's broadcasts, returning at once unless the service
     * is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.rentavik.blackpinkallsong.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlayerState constant; valueOf throws on null or on
                // an unknown name.
                String stateName = intent.getStringExtra("com.rentavik.blackpinkallsong.extra.STATE");
                intent.getIntExtra("com.rentavik.blackpinkallsong.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {
                    // Preparing: shows the now-playing text and the pause button, stops blinking
                    // with the time visible, and resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTime("0:00");
                        break;

                    // Playing: updateControls restarts the position updater, and blinking stops.
                    case Playing:
                        // Update the controls to ensure that the seekbar follows the audio player
                        updateControls();
                        updatePlayButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused: play shows again and the elapsed time blinks.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped: resets the bar to 0:00 and shows play; the title is blanked unless
                    // it is the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Notify adapter
                RecyclerView.Adapter adapter = recycler.getAdapter();
                // Rows are redrawn after every state change, so per-track markers follow the
                // service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.rentavik.blackpinkallsong.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position arrives as an extra, defaulting to 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.rentavik.blackpinkallsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(DurationFormat.format(seekPosition));
                }
            } else if ("com.rentavik.blackpinkallsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. If the service is stopped and the shown title is
                // anything other than no_track, the title is blanked instead.
                String newTitle = intent.getStringExtra("com.rentavik.blackpinkallsong.extra.NOW_PLAYING_TEXT");
                if ((newTitle == null) || (newTitle.length() == 0)) {
                    newTitle = getString(R.string.no_track);
                } else if (audioService != null) {
                    String cTitle = statusText;
                    if ((audioService.getState() == AudioService.PlayerState.Stopped) &&
                            (cTitle != null) && (!cTitle.equals(getString(R.string.no_track)))) {
                        newTitle = "";
                    }
                }
                setTrackTitle(newTitle);
            } else if ("com.rentavik.blackpinkallsong.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.rentavik.blackpinkallsong.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String msg = intent.getStringExtra("com.rentavik.blackpinkallsong.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }
    /**
     * Takes the playlist manager's results. Load and expand results replace this screen's playlist
     * from the manager's static slot, a failed load falls back to expanding, and an expand error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rentavik.blackpinkallsong.Audio348649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced: true when the bound service has no
                // playlist or one with the same tracks as the old playlist. && binds tighter than
                // ||, so each null check guards its own half.
                boolean isPlaying = ((audioService != null) && (audioService.getPlaylist() == null) || (audioService != null) && (audioService.getPlaylist().hasSameTracks(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                // The loaded playlist comes from the manager's static slot, not from the intent.
                Playlist p = Audio348649_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // The stored modes override the ones in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // If in progress, set the current index based on the current track
                    syncWithServicePlaylist(playlist);

                    // Refresh the adapter
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // A service that had no playlist or held the old tracks is moved to the new
                    // instance.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    // A paused service showing this playlist restarts the blinker.
                    if ((audioService != null) && (isPlayingPlaylist())) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.rentavik.blackpinkallsong.Audio348649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file the manager did not load leads to a fresh expand, which saves its result.
                expandPlaylist();
            } else if ("com.rentavik.blackpinkallsong.Audio348649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for PLAYLIST_LOADED; the playlist is not saved here, because the
                // EXPAND request already asked the manager to save after expanding.
                boolean isPlaying = ((audioService != null) && (audioService.getPlaylist() == null) || (audioService != null) && (audioService.getPlaylist().hasSameTracks(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                Playlist p = Audio348649_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // If in progress, set the current index based on the current track
                    syncWithServicePlaylist(playlist);

                    // Refresh the adapter
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop the spinning refresh icon
                collapseRefreshAction();
            } else if ("com.rentavik.blackpinkallsong.Audio348649.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.rentavik.blackpinkallsong.Audio348649.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING has an effect,
                // collapsing the spinner.
                String statusName = intent.getStringExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Stop the spinning refresh icon
                            collapseRefreshAction();
                            break;
                    }
                }
            }
        }
    }
}
