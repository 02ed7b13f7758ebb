/*
 * Shows a playlist of audio tracks in a list and drives playback through a bound AudioService,
 * sending it start intents for play, pause, stop, next and previous. The playlist is either built
 * directly from parallel track arrays or, when expandable, obtained from the playlist manager
 * service, which loads, expands and saves it and reports back by broadcast. The playlist field is
 * the shared state: receivers, the service connection and menu handlers replace it or hand it to
 * the service, and isPlayingPlaylist decides whether service broadcasts concern this list. Binding
 * and receiver registration happen in onStart and are undone in onStop, while shuffle and repeat
 * choices persist in shared preferences. Long-press menus set a track as a system sound after
 * permission checks, share it, or fetch track info shown in dialogs.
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
 * Listens to its own control-bar buttons and serves as both the row-click and the long-press
 * listener given to TrackListAdapter, so list taps and context menu building both call back into
 * this activity.
 */
public class Audio348642 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackLongClickListener
{
    //--------------------------------------------------------------------------------------------
    //  Checks whether the parent activity is reachable
    //--------------------------------------------------------------------------------------------
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        // The checker is a single static instance shared by every instance of this activity; the
        // string key is passed through unchanged.
        return parentChecker.isReachable(this, "material");
    }

    //--------------------------------------------------------------------------------------------
    //  Non-Activity Variables
    //--------------------------------------------------------------------------------------------
    private static boolean firstLaunch = true;
    /**
     * Holds the track list; onCreate requires it in the layout and uses it without a null check,
     * and playTrack and the receivers read its adapter later.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list currently shown. It is built in onCreate for non-expandable lists, replaced when a
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives, and swapped for the service's own
     * instance on connect when both hold the same tracks; it can stay null until one of those
     * happens.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    /**
     * Text for the track-info dialog. showTrackInfo fills it, onSaveInstanceState and onCreate
     * carry it across recreation, and updateTrackInfoViews hides any section whose text is null or
     * empty.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast,
            trackDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view; it is captured only while the
     * dialog is showing and is reset to 0 whenever new track info is shown.
     */
    int trackInfoScrollY;
    /**
     * Set by showTrackInfo and cleared by the info dialog's OK button or cancel; it also gates
     * updateTrackInfoViews and the scroll capture on save.
     */
    boolean showingTrackInfo;
    /**
     * Records a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu honours it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists; when false, onCreateOptionsMenu removes the refresh item
     * entirely.
     */
    private boolean needRefreshAction;
    /**
     * Null until the menu is created or when the refresh item was removed, in which case
     * showRefreshItem falls back to the startProgressWhenReady flag.
     */
    private MenuItem refreshMenuItem;
    /**
     * Track whose info is being fetched. A non-null value means the progress dialog is up with a
     * fetch outstanding; it is saved in the bundle and onCreate treats its presence as a pending
     * fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against a live track's location in hasNewHtml; a match skips the online statistics
     * fetch. It is restored from and saved to the instance state.
     */
    volatile String lastBadHtml;
    /**
     * When true, the next updateList or service connection plays track 0 once and then clears it;
     * onCreate resets it to false.
     */
    private boolean startPlaybackOnLoad;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the playlist must come from the playlist manager; it decides what onRestart and
     * onStop do and is kept in the saved state.
     */
    private boolean playlistExpandable;

    //--------------------------------------------------------------------------------------------
    //  Activity Overrides
    //--------------------------------------------------------------------------------------------
    @Override
    public String[] getParentClassNamesArray()
    {
        // Reads the parent class names from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio348642_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void onUserLeaveHint() { }


    /**
     * Builds the control bar, restores dialog and menu state from the bundle, then obtains a
     * playlist by one of three routes: waiting on a load or expansion already running, asking the
     * manager to load an expandable list, or building the list directly from the track arrays. The
     * restored flags must be set before the max-age choice below reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio348642_activity_title);

        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout instead of
            // replacing it.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            // An inflation that returns no view leaves the stub hidden rather than taking layout
            // space.
            if (view == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because setPlayButtonsVisible toggles them later; the
        // null check avoids a second lookup when they are already cached.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // The other control buttons are looked up fresh and not cached; any button missing from
        // the layout is simply skipped.
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that item changes do not alter its own size, so it can skip a
        // full layout pass on adapter updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks themeColor as not yet set; the accent color is then used.
        if (themeColor == -1)
        {
            themeColor = AppInfo.getAccentColor(this);
        }

        // Becomes true when the previous instance left a fetch pending, which forces a fresh
        // playlist load below.
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");

            // The key must match the one written in onSaveInstanceState exactly, spelling
            // included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (pendingItem != null)
            {
                wasShowingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status line is pushed straight into the title view so the control bar
            // shows it before the service connects.
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");

        }

        startPlaybackOnLoad = false;
        // When the manager is idle, the playlist is obtained here. When it is busy, its pending
        // broadcast will deliver the playlist, so only the menu flags are set.
        if (! Audio348642_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is judged from the track types and files arrays together.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio348642_track_types,
                    R.array.Audio348642_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A cached playlist up to one day old is accepted. An age of
                // 0 is passed instead when the previous instance had the track-info dialog open or
                // a fetch pending.
                long maxAge = (!showingTrackInfo && !wasShowingTrackInfo)
                        ? DateUtils.DAY_IN_MILLIS : 0;
                // The manager answers with PLAYLIST_LOADED, handled by adopting the list, or
                // PLAYLIST_NOT_LOADED, which starts an expansion.
                loadPlaylist(maxAge);
            }
            else
            {
                // Non-expandable route: a playlist is built synchronously from the four parallel
                // arrays of files, titles, descriptions and types, with the stored shuffle and
                // repeat modes, and shown at once through updateList.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses this same cache file name, so both routes share one cache.
                builder.cacheFileName = "Audio348642/playlist_822068_245788_348642";
                builder = builder.addTracks(this, R.array.Audio348642_track_files,
                        R.array.Audio348642_track_titles,
                        R.array.Audio348642_track_descriptions,
                        R.array.Audio348642_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.callbackClassName = getClass().getName();
                playlist = builder.build();
                updateList();
            }
        }
        else
        {
            // With no saved state nothing was restored, so the flags are recomputed; on recreation
            // the restored values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio348642_track_types,
                        R.array.Audio348642_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh progress, which PLAYLIST_EXPANDED or an
            // expansion error hides.
            if (Audio348642_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(
                R.id.contentAdLayout);
        AdLoader.loadAds(this, adLayout);

        WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            // getRotation returns one of the Surface rotation constants; the field stays -1 when
            // no display is returned.
            displayRotation = display.getRotation();
        }

        // -1 makes applyColors take its colors from the toolbar theme rather than from an image.
        applyColors(-1);
    }

    //--------------------------------------------------------------------------------------------

    private int swatchColor;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int highColor)
    {
        // A swatch of -1 leaves the control bar background unchanged; highColor is still applied,
        // and -1 there again means theme colors.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyColors(highColor);
    }

    /**
     * -1 means unset; onCreate replaces it with the app accent color.
     */
    int themeColor = -1;
    /**
     * ARGB colors used until applyColors runs; icons and text are tinted with these.
     */
    private int normalColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * Decides two colors and tints the controls: normalColor for play, pause, previous, next, the
     * title and both times; accentColor for the shuffle and repeat indicators, which marks their
     * off state. A bitmapColor of -1 takes the toolbar theme's primary text color, keeping the old
     * value when the theme attribute resolves to 0.
     */
    private void applyColors(int bitmapColor)
    {
        if (bitmapColor == -1)
        {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                normalColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.obtainStyle(this, theme));
            }
        }
        else
        {
            normalColor = bitmapColor;
        }

        // Without a toolbar theme, the accent equals normalColor and the indicators look the same
        // in every mode.
        accentColor = normalColor;
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            accentColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.obtainStyle(this, theme),
                    normalColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            // SRC_IN paints the color only where the icon has opaque pixels, keeping the icon's
            // shape.
            imageView.setColorFilter(normalColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(normalColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(normalColor);
        }

        titleView = (TextView) findViewById(R.id.time_current);
        if (titleView != null)
        {
            titleView.setTextColor(normalColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(normalColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(normalColor,
                    PorterDuff.Mode.SRC_IN);
        }

        // Indicators start in the accent color; updateShuffleIcon and updateRepeatIcon switch them
        // to normalColor when a mode is active.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        titleView = (TextView) findViewById(R.id.time_total);
        if (titleView != null)
        {
            titleView.setTextColor(normalColor);
        }
    }

    //---------------------------------------------------------------------------------------------

    private static String getEventName()
    {
        // Lower-cases the literal and appends a suffix, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        // Binds the service, registers the three receivers and refreshes the seek bar. Each step
        // is paired with its undo in onStop, so a stop-and-start cycle binds and registers again.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first connection is still pending; onStop
        // clears both flags together.
        if (! serviceBound && ! bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.rentavik.blackpinkallsong.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.rentavik.blackpinkallsong.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection then
            // arrives in audioConnection.onServiceConnected.
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The receivers are set back to null in onStop, so each start registers fresh ones exactly
        // once.
        if (audioReceiver == null)
        {
            // Create and register an AudioServiceReceiver.
            // This is for control messages from the AudioService.

            IntentFilter filter = new IntentFilter(
                    "com.rentavik.blackpinkallsong.broadcast.STATE_CHANGED");
            filter.addAction("com.rentavik.blackpinkallsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rentavik.blackpinkallsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.rentavik.blackpinkallsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.rentavik.blackpinkallsong.broadcast.ERROR");
            // Every category on an incoming intent must appear in the filter, so adding the
            // default category lets intents that carry it still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Register for RINGTONE_SET messages.

            IntentFilter filter = new IntentFilter(
                    "com.rentavik.blackpinkallsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rentavik.blackpinkallsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Covers loaded, not loaded, saved, expanded and error results from the playlist manager,
        // all handled by PlaylistManagerReceiver.
        if (playlistReceiver == null)
        {
            // Register for playlist expand / save / load messages

            IntentFilter filter = new IntentFilter(
                    "com.rentavik.blackpinkallsong.Audio348642.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rentavik.blackpinkallsong.Audio348642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rentavik.blackpinkallsong.Audio348642.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rentavik.blackpinkallsong.Audio348642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rentavik.blackpinkallsong.Audio348642.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // onStop drops the seek bar reference, so it is found again and synced with the service
        // here.
        bindSeekBar();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status starts a new
        // expansion and skips the load; a SAVED status reloads the saved file if it is at most a
        // day old; any other status does nothing here.
        if (playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus status = Audio348642_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);  // 1 day
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        // The scroll position and player state are written on every pause, so they survive even if
        // the process is later killed.
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads ads into the same container that onCreate uses.
        super.onDelayedAdLoad();

        // Load ads here...
        LinearLayout adLayout = (LinearLayout)findViewById(
                R.id.contentAdLayout);
        AdLoader.loadAds(this, adLayout);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved on each stop, except while the manager is already saving or
        // expanding; an expansion saves by itself because expandPlaylist asks it to save
        // afterwards.
        if (playlistExpandable)
        {
            if (! Audio348642_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            // cancel(true) may interrupt the background thread, and the task's loop also checks
            // isCancelled after each item.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds a requested binding, connected or not. Both flags are reset so that the next
        // onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so each call is guarded and followed by a reset to null.
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear references to views
        titleText = null;
        // With titleText null, the next bindSeekBar takes the now-playing text from the service
        // again; the seek bar is found again by bindSeekBar in onStart.
        seekBar = null;

        // Remove the refresh symbol
        hideRefreshItem();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels an unfinished info fetch and drops the service reference; the unbinding itself
        // happens in onStop.
        super.onDestroy();
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Sets the flag, which onPause clears again, and returns whatever the parent class
        // returns.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Writes the state that onCreate reads back; the keys on both sides must match.
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only when a fetch is running, because onCreate treats its
        // mere presence as a pending fetch.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable(
                    "GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the open dialog; when the dialog is closed nothing
        // is written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // All restoration happens in onCreate; this only calls the parent.
        super.onRestoreInstanceState(savedInstanceState);
    }

    //---------------------------------------------------------------------------------------------

    private void expandPlaylist()
    {
        // Starts the manager's EXPAND action. A playlist built with the same cache name and modes,
        // but with no tracks added here, becomes the manager's current playlist; the ids of the
        // four track arrays, the output file name and a save-afterwards flag go in the intent. The
        // result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
        Intent intent = new Intent(
                "com.rentavik.blackpinkallsong.Audio348642.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(),
                Audio348642_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.cacheFileName = "Audio348642/playlist_822068_245788_348642";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.callbackClassName = this.getClass().getName();
        Playlist activePlaylist = builder.build();
        // The playlist is passed through a static setter because the intent carries only ids and
        // flags.
        Audio348642_PlaylistManager.setCurrentPlaylist(activePlaylist);

        intent.putExtra(
                "com.rentavik.blackpinkallsong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio348642_track_files);
        intent.putExtra(
                "com.rentavik.blackpinkallsong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio348642_track_titles);
        intent.putExtra(
                "com.rentavik.blackpinkallsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio348642_track_descriptions);
        intent.putExtra(
                "com.rentavik.blackpinkallsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio348642_track_types);
        intent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILENAME",
                "Audio348642_playlist.json");
        intent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(intent);

        // The progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshItem();
    }

    //---------------------------------------------------------------------------------------------

    @SuppressWarnings("ConstantConditions")
    private void updateList()
    {
        // Called before the list exists, there is nothing to update.
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as context and as both listeners;
        // later calls only swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio348642));
        }
        else
        {
            TrackListAdapter adapter =
                    (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Restores the row saved by saveListState, falling back to the top row, 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play of track 0 happens at most once, and only when the service is stopped, or
        // paused on a different playlist; a paused session on this same list is left to resume.
        if (startPlaybackOnLoad && playlist != null && audioService != null)
        {
            boolean playingPlaylist = playlist.hasSameTracks(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && (!playingPlaylist)))
            {
                playTrack(0);
            }
            startPlaybackOnLoad = false;
        }
    }

    //---------------------------------------------------------------------------------------------
    //  TrackClickListener and TrackLongClickListener methods
    //---------------------------------------------------------------------------------------------

    @Override
    public final void onItemClicked(int index)
    {
        // Negative positions such as RecyclerView.NO_POSITION, -1, are ignored.
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local playlist to the index, resolves the row's item through the adapter, and if a
     * service reference exists hands over the playlist and sends a play intent with the track
     * index. A row with no item returns before the service is touched. The recycler view is used
     * without a null check.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }
        if (item == null)
        {
            return;
        }

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            // A fresh start on request: the start position resets and autoStart is turned off
            // before the play intent goes out.
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.rentavik.blackpinkallsong.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleText makes the next bindSeekBar take the now-playing text from the
            // service.
            titleText = null;
            // audioService can still be set after an unexpected disconnect, which clears only
            // serviceBound; in that case binding is requested again with the play intent,
            // otherwise the seek bar is synced at once.
            if (! serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                bindSeekBar();
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    private SharedPreferences getAudioPrefs()
    {
        // A named preferences file holding the repeat and shuffle settings, separate from the
        // activity-private preferences that saveListState uses for the list position.
        return getSharedPreferences(
                "com.rentavik.blackpinkallsong.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the indicator and
     * persists the mode name. The toast appears only for a non-empty message, so menu selections,
     * which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {

        // Set repeatMode for audioService.

        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        // Set repeatMode for playlist.

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Update icon in control bar.

        updateRepeatIcon(repeatMode);

        // Save setting for future instances of AudioActivity.

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously and returns whether the write succeeded; that result
                // is not checked.
                editor.commit();
            }
        }

        // Show toast, if specified.

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service playlist, updates the indicator,
     * persists the mode name and optionally shows a toast. Choosing shuffle reshuffles the local
     * list, and the service list is shuffled separately only when there is no local list or the
     * two orders differ, so one shared order is not shuffled twice.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message)
    {

        // Update shuffle mode on local and service playlists.

        if (playlist != null)
        {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist activePlaylist = null;
        if (audioService != null)
        {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null)
        {
            activePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                if ((playlist == null) || (! activePlaylist.hasSameOrder(playlist)))
                {
                    activePlaylist.shuffle();
                }
            }
        }

        // Update icon in control bar.

        updateShuffleIcon(mode);

        // Save setting for future instances of AudioActivity.

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show toast, if specified.

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            // valueOf either returns a constant or throws IllegalArgumentException for an unknown
            // name, so the fallback chain below runs only when no preferences object is returned.
            // A missing key gives OFF.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.PlaylistMode getShuffleMode()
    {

        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            // Same pattern as getRepeatMode, with SEQUENTIAL as the default when no mode has been
            // saved.
            mode = Playlist.PlaylistMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.playlistMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getPlaylistMode();
            }
            else
            {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    //---------------------------------------------------------------------------------------------

    private void saveListState()
    {
        // Saves the first fully visible row (0 when none is, since NO_POSITION is -1), plus the
        // playlist's player state name and current index, into this activity's private
        // preferences. It runs on each pause and before a refresh.
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is either pinned to the toolbar with its icon or removed from the menu
        // altogether.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // Keeping the item lets showRefreshItem and hideRefreshItem expand and collapse it
            // later; a pending progress request is honoured now that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshItem();
            }
        }
        else
        {
            // With the item removed, later showRefreshItem calls only set the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the parent class's three-argument menu setup with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu is shown, so the checked submenu entries always reflect the stored
     * modes rather than any earlier tap.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set shuffle mode menu item

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the on entry.
                int viewId = getShuffleMode() ==
                        Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = subMenu.findItem(viewId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        // Set repeat mode menu items

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default; the switch changes it only for ALL_TRACKS and ONE_TRACK.
                int viewId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        viewId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        viewId = R.id.repeat_mode_single;
                        break;
                }
                item = subMenu.findItem(viewId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // True marks the item as handled so the parent handler is skipped. Repeat entries without
        // a playlist, and both shuffle entries, leave it false and also reach the parent handler.
        boolean eventSent = false;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventSent = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventSent = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventSent = true;
                }
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    // The stop intent goes through the service's own action, and the item counts
                    // as handled even without a service.
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                eventSent = true;
                break;
            }

            case R.id.share:
            {
                String text = "";
                // Prefers what the service is playing: its now-playing text in the listening-to
                // format, unless it is the no-track placeholder, followed by the stream location
                // for remote items. Otherwise the local current item's share text is used, and the
                // app name as a last resort. Example: title Song on a remote item gives the
                // listening-to text for Song, a space, then the item's location.
                if ((audioService != null) && audioService.hasActiveTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            (! title.equals(getString(R.string.no_track))))
                    {

                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote()))
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += currentItem.location;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    text = buildShareText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    // Didn't find anything to share, so fall-back to using
                    // the app name.
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }

                // Share the text or URL.
                Intent shareIntent = new Intent(
                        Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                eventSent = true;
                break;
            }

            case R.id.goto_current_track:
            {
                // Shows only a toast; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventSent = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before the playlist is expanded again.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                eventSent = true;
                break;
            }
        }

        return eventSent || super.onOptionsItemSelected(item);
    }

    //---------------------------------------------------------------------------------------------

    private boolean isPlayingPlaylist()
    {
        // True only when a service reference exists and it holds the same tracks as the local
        // playlist; it gates service broadcasts, seeking and the previous and next buttons.
        return ((audioService != null) && (playlist != null) &&
                (playlist.hasSameTracks(audioService.getPlaylist())));
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        // Builds a menu for the long-pressed row. Each entry's group picks the action (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share) and its item id carries the row position,
        // which onContextItemSelected uses as the playlist index.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony support, which isPhoneCapable also assumes when
            // no telephony manager is available.
            if (ringtoneMenuEnabled && isPhoneCapable())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist row and the group picks the action. Any recognised group
        // returns true; unknown groups and an id of -1 go to the parent handler.
        final int id = item.getItemId();
        if (id != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                {
                    if (ringtoneMenuEnabled)
                    {
                        // The ringtone, notification and alarm entries need the write-settings
                        // permission first; without it the system settings screen is offered, and
                        // onActivityResult resumes with saveTrack.
                        if (canWriteSettings())
                        {
                            saveTrack(1, id);
                        }
                        else
                        {
                            requestWriteSettings(1, id);
                        }
                    }
                    break;
                }

                case 2:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveTrack(2, id);
                        }
                        else
                        {
                            requestWriteSettings(2, id);
                        }
                    }
                    break;
                }

                case 3:
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveTrack(3, id);
                        }
                        else
                        {
                            requestWriteSettings(3, id);
                        }
                    }
                    break;
                }

                case 4:
                {
                    // Shares the long-pressed row rather than the playing track, falling back to
                    // the app name when the built text is empty.
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(id);
                            if (trackItem != null)
                            {
                                String text = buildShareText(trackItem);
                                if (text.length() == 0)
                                {
                                    // Didn't find anything to share, so
                                    // fall-back to using the app name.
                                    text = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeColor));
                                }

                                // Share the text or URL.
                                shareIntent = new Intent(
                                        Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null)
                        {
                            trackItem.source.isLive();
                            // pendingItem must be set before showDialog, since onPrepareDialog for
                            // the progress dialog reads it to start the fetch.
                            pendingItem = trackItem;

                            // Get and display track info in onPrepareDialog
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the given row.
                case 14:
                {
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15:
                {
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16:
                {
                    // Pauses only when the row is the current track of the playlist that the
                    // service is playing; other rows are ignored.
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            if (playlist.hasSameTracks(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(id))
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);

                                startService(new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                }

                case 17:
                {
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            if (playlist.hasSameTracks(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(id))
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);

                                startService(new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                }

                case 18:
                {
                    // Restarts the row from the beginning: for the track being played it seeks to
                    // 0 and clears its saved cache progress, for any other row it clears only the
                    // cache progress. Both need a service reference, and a change redraws the
                    // list.
                    boolean listChanged = false;

                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            if (playlist.hasSameTracks(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(id))
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (cacheService != null)
                                {
                                    cacheService.setProgress(playlist.getItemLocation(id), 0);
                                }
                                listChanged = true;
                            }
                            else if (cacheService != null)
                            {
                                String fromUri = playlist.getItemLocation(id);
                                cacheService.setProgress(fromUri, 0);
                                listChanged = true;
                            }
                        }
                    }

                    if (listChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                case 11:
                {
                    // Downloads cacheable, non-live tracks with autoplay through the bound cache
                    // service, or, when that is not bound, through a DOWNLOAD start intent to
                    // AudioCacheService with AUTOPLAY true.
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(id);
                        if ((trackItem != null) && (trackItem.isCacheable()) && (! trackItem.source.isLive()))
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(trackItem.location, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.rentavik.blackpinkallsong.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.rentavik.blackpinkallsong.extra.FROM_URI",
                                        trackItem.location);
                                intent.putExtra(
                                        "com.rentavik.blackpinkallsong.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case 12:
                {
                    // Same as the previous group but with autoplay off in both paths.
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(id);
                        if ((trackItem != null) && (trackItem.isCacheable()) && (! trackItem.source.isLive()))
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(trackItem.location, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.rentavik.blackpinkallsong.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.rentavik.blackpinkallsong.extra.FROM_URI",
                                        trackItem.location);
                                intent.putExtra(
                                        "com.rentavik.blackpinkallsong.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 13:
                {
                    // A download can only be cancelled through a bound cache service; without one
                    // nothing happens.
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null)
                        {
                            cacheService.cancelDownload(trackItem.location);
                        }
                    }
                    break;
                }

                case 19:
                {
                    // Deletes the cached file through the bound service, or through a DELETE start
                    // intent when the service is not bound.
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(trackItem.location);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.rentavik.blackpinkallsong.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.rentavik.blackpinkallsong.extra.FROM_URI",
                                        trackItem.location);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    //---------------------------------------------------------------------------------------------

    private int pendingPermissionType = -1;
    /**
     * Both are -1 when nothing is pending. The type is 1 for ringtone, 2 for notification and 3
     * for alarm, and doubles as the permission request code so onRequestPermissionsResult can
     * switch on it.
     */
    private int pendingItemIndex = -1;

    /**
     * Records type and index first, because the rationale dialog, the permission callback and
     * onActivityResult read them later. Example: ringtone for row 4 with storage denied after a
     * rationale is due shows the dialog; OK requests the permission with code 1, and a grant calls
     * setSystemSound(4, TYPE_RINGTONE). With permission already granted the sound is set right
     * away.
     */
    private void saveTrack(int type, int itemIndex)
    {
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                switch (id)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type is the request code, matching the cases
                                        // in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(
                                                Audio348642.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request so a later result
                                        // cannot act on it.
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            switch (type)
            {
                case 1:
                    setSystemSound(itemIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSystemSound(itemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSystemSound(itemIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after a direct set so no later callback repeats it.
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the button id; dismissing the
        // dialog goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestType, String[] permissions,
                                           int[] grantResults)
    {
        // The request code is the sound type. Only the first grant result is checked, and an empty
        // result array, as from an interrupted request, does nothing. The pending state is cleared
        // on every path, including the default case.
        switch(requestType) {

            case 1:
            {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSystemSound(pendingItemIndex,
                                RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSystemSound(pendingItemIndex,
                                RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSystemSound(pendingItemIndex,
                                RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestType, permissions,
                        grantResults);
        }

        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Opens the system screen for granting write-settings with request code 50; onActivityResult
     * re-checks and resumes saveTrack, while declining or cancelling clears the pending state.
     */
    private void requestWriteSettings(int type, int itemIndex)
    {
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI limits the settings screen to this app.
                                intent.setData(Uri.parse(
                                        "package:com.rentavik.blackpinkallsong"));
                                Audio348642.this.startActivityForResult(
                                        intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 (API 23) write-settings is granted at install, so true is returned
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    void showTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        // Called from fetch callbacks. The handler was created on the main thread, so the dialog
        // work is posted there. The progress dialog is removed first, the fields are filled, and
        // showDialog(2) makes onPrepareDialog copy them into the views.
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    if ((info != null) && (info !=
                            ShoutcastInfo.empty()))
                    {
                        // Example: item title Radio with stream song Song gives Radio, a blank
                        // line, then Song; without a song title it is just Radio.
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            trackTitle = item.title + nl + nl +
                                    info.getSongTitle();
                        }
                        else
                        {
                            trackTitle = item.title;
                        }

                        // A non-zero status reads as online. Each statistic goes on its own
                        // line.
                        trackShoutcast = getString(
                                info.status != 0
                                        ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    else
                    {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Artist, album and year are always cleared, so those sections stay hidden for
                    // every track.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    hasNewHtml(item.location);
                }
            });
        }
    }

    //---------------------------------------------------------------------------------------------

    private boolean hasNewHtml(String html)
    {
        // True for a non-null location that differs from lastBadHtml; while lastBadHtml is null,
        // any non-null location counts as new.
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    void clearTrackInfo()
    {
        // Empty strings hide every section in updateTrackInfoViews, and the title then shows the
        // no-title placeholder.
        trackTitle = trackArtist = trackAlbum = trackYear = trackShoutcast = trackDescription = "";
    }

    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    // Copies the track-info fields into the open info dialog; a section with no text is hidden.
    void updateTrackInfoViews()
    {
        // Only acts while the dialog is marked showing and its view has been inflated.
        if (showingTrackInfo && (trackInfoView != null))
        {
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null)
            {
                // An empty or null title shows the no-title placeholder rather than hiding the
                // title.
                if ((trackTitle != null) && (trackTitle.length() > 0))
                {
                    titleView.setText(trackTitle);
                }
                else
                {
                    titleView.setText(getString(R.string.track_has_no_title));
                }
            }

            // Each section's heading, divider and text are shown or hidden together; the same
            // pattern repeats for album, year, stream statistics and description.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if ((trackArtist != null) && (trackArtist.length() > 0))
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null)
                {
                    text.setText(trackArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackAlbum != null) && (trackAlbum.length() > 0))
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null)
                {
                    text.setText(trackAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackYear != null) && (trackYear.length() > 0))
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null)
                {
                    text.setText(trackYear);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null)
                {
                    text.setText(trackShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackDescription != null) && (trackDescription.length() > 0))
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null)
                {
                    text.setText(trackDescription);
                    text.setVisibility(View.VISIBLE);

                    // Restore the previous scroll position
                    final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so the scroll runs after layout has measured the new text; it is
                        // only done when there is a description.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    //  Dialogs
    //---------------------------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Dialog 2 shows track info and dialog 3 is the fetch progress; any other id goes to the
        // parent class.
        switch (id)
        {
            case 2:
            {
                // The info view is kept in a field because updateTrackInfoViews and
                // onSaveInstanceState read it; the dialog is created once and refilled in
                // onPrepareDialog on each show.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // OK or back both clear the flag, which stops later view updates
                                // and the scroll capture.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // creates a fresh one; with no task running, cancel has no extra effect.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For dialog 2 it refreshes the views. For dialog 3 it starts the fetch for pendingItem:
        // live items with a new location use OnlineTrackInfoTask, live items with an unchanged
        // location are shown at once with empty statistics, assets use AssetInfoTask on an asset
        // file descriptor, and others use RemoteInfoTask on the location. Every callback goes to
        // showTrackInfo, which removes the progress dialog.
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            updateTrackInfoViews();
        }
        else if (id == 3)
        {
            final AudioItem trackItem = pendingItem;
            if (trackItem != null)
            {
                if (trackItem.source.isLive())
                {
                    if (hasNewHtml(trackItem.location))
                    {
                        pendingItem = trackItem;
                        OnlineTrackInfoTask.ResultListener onlineCallback = new OnlineTrackInfoTask.ResultListener()
                        {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info)
                            {
                                showTrackInfo(trackItem, info);
                            }
                        };
                        OnlineTrackInfoTask task = new OnlineTrackInfoTask(onlineCallback);
                        infoTask = task;
                        task.execute(trackItem.location);
                        return;
                    }
                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = trackItem;
                InfoListener fileCallback = new InfoListener()
                {
                    @Override
                    public void onTrackDetails(TrackDetails info)
                    {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                };
                if (trackItem.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(fileCallback);
                    infoTask = task;
                    try
                    {
                        String uri = trackItem.location;
                        String folder = playlist.folder;
                        // Example: folder music and location a.mp3 give music/a.mp3; a null or
                        // empty folder leaves a.mp3. The playlist must be non-null here.
                        String path = ((folder != null) && (! "".equals(folder)))
                                ? folder + "/" + uri : uri;
                        task.execute(getAssets().openFd(path));
                        return;
                    }
                    catch (IOException e)
                    {
                        // A failed asset open clears the fetch state; the removal is posted so it
                        // runs after the current showDialog call returns.
                        e.printStackTrace();

                        infoTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask task = new RemoteInfoTask(fileCallback);
                infoTask = task;
                task.execute(trackItem.location);
                return;
            }

            // With no pending item there is nothing to fetch, so the progress dialog is removed on
            // the next pass of the main loop.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code used by requestWriteSettings. If the permission is now held, saveTrack
        // resumes and goes on to check storage permission; if not, the pending request is dropped.
        // The result is always forwarded to the parent.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionType != -1) && (pendingItemIndex != -1))
                {
                    saveTrack(pendingPermissionType, pendingItemIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //---------------------------------------------------------------------------------------------

    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager is treated as phone-capable; only PHONE_TYPE_NONE counts as
        // no phone.
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index with an item, a
     * non-live track, and a phone for ringtones. Each failure shows a toast and returns. On
     * success SetRingtoneService gets the item, the playlist folder and the sound type, and
     * reports back with RINGTONE_SET or ERROR broadcasts.
     */
    private void setSystemSound(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (! isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.rentavik.blackpinkallsong.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.rentavik.blackpinkallsong.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.rentavik.blackpinkallsong.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException. Callers pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * Builds a share line wrapped in the listening-to format. A titled item gets its non-empty
     * artist, album and year in parentheses, and remote items append the location. Examples: title
     * T with artist A and album B gives T (A, B); with only a year Y it gives T (Y). An untitled
     * item uses its location alone.
     */
    private String buildShareText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }
                    title = details + ")";
                }

                if (item.isRemote())
                {
                    // The title is non-empty in this branch, so a space always separates it from
                    // the location.
                    text = (title.length() > 0 ? title + " " : title) + item.location;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                String uri = item.location;
                if ((uri != null) && (uri.length() > 0))
                {
                    text = item.location;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void onClick(View view)
    {
        // Dispatches by view id; a null view is ignored.
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands the local playlist to the service and plays its current index from
                // the start, or index 0 when there is no playlist, with player type 0.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.rentavik.blackpinkallsong.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.rentavik.blackpinkallsong.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is playing this list it moves tracks itself. Otherwise only the
            // local index moves and the list is redrawn, and with no playlist a toast is shown.
            // The next button below follows the same pattern.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
            // each.
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    private void showRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            // Expanding the item's action view shows the progress; the pending flag is cleared
            // because the request is now fulfilled.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        // Menu not created yet; show the progress once it is
        startProgressWhenReady = true;
    }

    private void hideRefreshItem()
    {
        // The flag is also cleared, so a menu created later does not show stale progress.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Finds the seek bar again and enables it only while the service plays this list. With an
     * active track it sets the maximum and both time labels, shows a missing position or duration
     * (-1) as 0:00, starts the once-a-second progressUpdater while playing, installs the user-seek
     * listener and updates play and pause. Otherwise the bar is disabled.
     */
    private void bindSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        if ((audioService != null) && isPlayingPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.hasActiveTrack())
            {
                seekBar.setMax(audioService.getDuration());
                if (titleText == null)
                {
                    setStatusText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(DurationFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1)
                {
                    setTotalTime(DurationFormat.format(duration));
                }
                else
                {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    // progressUpdater reposts itself every 1000 ms while the service keeps
                    // playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    // Only user drags seek; programmatic setProgress calls from the updater would
                    // otherwise feed back into seekTo.
                    if (fromUser && (audioService != null))
                    {
                        if (isPlayingPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(DurationFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) { }

                @Override
                public void onStopTrackingTouch(SeekBar bar) { }
            });

            setPlayButtonsVisible(audioService.isPlaying());
            return;
        }

        seekBar.setEnabled(false);
    }

    private void loadPlaylist(long maxAge)
    {
        // Asks the manager to load the saved playlist file if it is no older than maxAge
        // milliseconds, where 0 requests a fresh load. The answer arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(
                "com.rentavik.blackpinkallsong.Audio348642.PlaylistManager.action.LOAD",
                null, this, Audio348642_PlaylistManager.class);
        intent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILENAME",
                "Audio348642_playlist.json");
        intent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.rentavik.blackpinkallsong.Audio348642.PlaylistManager.action.SAVE",
                null, this, Audio348642_PlaylistManager.class);
        intent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILENAME",
                "Audio348642_playlist.json");
        // The playlist is published through the static setter before the service starts, because
        // the intent carries only the file name.
        Audio348642_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayButtonsVisible(boolean playing)
    {
        // Pause shows only while playing and the service holds this list; otherwise play shows, so
        // exactly one of the two is visible.
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.PlaylistMode mode)
    {
        // SHUFFLE tints the indicator with normalColor and keeps its current drawable; SEQUENTIAL
        // and any other value restore the shuffle drawable in the dimmer accent color.
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // OFF uses the dimmer accent color; ONE_TRACK and ALL_TRACKS both end up tinted with
        // normalColor and differ only by drawable.
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // One Toast is reused, so quick repeated toggles replace the message instead of
            // queueing several toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text)
    {
        // The view is found once and cached; a missing view makes the call a no-op.
        if (totalTimeText == null)
        {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(text);
        }
    }

    private void setStatusText(String text)
    {
        // The text is stored even when the view is missing, so onSaveInstanceState still keeps it.
        statusText = text;
        if (titleText == null)
        {
            titleText = (TextView)findViewById(R.id.track_title);
        }
        if (titleText != null)
        {
            titleText.setText(text);
        }
    }

    private boolean isCacheFileAvailable(String fromUri)
    {
        // True only with a cache service reference, a non-empty URI, and a file existing at the
        // path that the service maps the URI to.
        return (cacheService != null) && (fromUri != null) && (fromUri.length() > 0) &&
                new File(cacheService.getPath(fromUri)).exists();
    }

    private void stopBlinking()
    {
        // After stopping, the time is forced visible, since the blinker may have stopped on its
        // hidden phase.
        if ((blinker != null) && (currentTimeText != null))
        {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar()
    {
        // Falls back to a fresh lookup because onStop clears the seek bar field.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    // Hands the new playlist to the AudioService, keeping the current track if it is still there.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Called after the activity has already switched to the new playlist, so the
        // isSame check compares against newPlaylist itself. If the service holds a
        // different playlist (hasSameTracks false), the method returns without handing anything
        // over, and the service keeps playing what it has.
        if ((audioService != null) && (newPlaylist != null))
        {
            // With no service playlist the checks are skipped and the new list is simply handed
            // over below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (! servicePlaylist.isSame(playlist))
                {
                    if (! servicePlaylist.hasSameTracks(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is used only when its item matches what the service is
                    // actually playing; otherwise the playing item is looked up in the new list by
                    // identity, then by location. Example: the playing location sits at row 3 of
                    // the new list, so row 3 becomes current. An index of -1 leaves the new list's
                    // index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            (! AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfLocation(item.location);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state, so list rows reflect
                // playback.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service has no playlist at all, or after the checks above passed.
            // The start position goes back to zero for the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    //---------------------------------------------------------------------------------------------
    //  Service connections
    //---------------------------------------------------------------------------------------------

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Takes the service instance from the binder's reference, then syncs the seek bar and
            // blinking and reconciles playlists: an empty service gets this list, and a service
            // holding the same tracks lends its instance so both share one index and state. A
            // service playing some other list is left alone.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            bindSeekBar();

            if (audioService.getState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) ||
                        (servicePlaylist.size() == 0))
                {
                    // Start new playlist on AudioService
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.hasSameTracks(servicePlaylist))
                {
                    // Update this activity with the service playlist
                    playlist = servicePlaylist;

                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    TrackListAdapter adapter =
                            (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending auto-play runs now that the service is available.
                if (startPlaybackOnLoad)
                {
                    playTrack(0);
                    startPlaybackOnLoad = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared and the service reference is kept; playTrack uses that
            // state to bind again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // Once connected, the cache service loads this activity's cache file.
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            cacheService.loadCache(
                    "Audio348642_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The pending handle is dropped with the connection.
            pendingCacheHandle = null;
        }
    };

    //---------------------------------------------------------------------------------------------

    // Toggles the current-time text while playback is paused.
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                // blinkOn is a field, so the visibility alternates across runs.
                if (blinkOn)
                {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Each stays null while unregistered; onStart and onStop rely on that to pair registration
     * with unregistration.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Refreshes the bar and current time from the service. A position of -1 is passed to
            // setProgress, which clamps it to the bar's minimum of 0, and the label reads 0:00.
            // Rescheduling stops once playback stops or the seek bar field is cleared.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(DurationFormat.format(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //---------------------------------------------------------------------------------------------
    //  BroadcastReceivers
    //---------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every message is dropped unless the service is playing this activity's list, so
            // broadcasts about another list never touch these controls.
            String action = intent.getAction();

            // Ignore message if not our playlist.

            if (! isPlayingPlaylist())
            {
                return;
            }

            if ("com.rentavik.blackpinkallsong.broadcast.STATE_CHANGED".equals(
                    action))
            {
                String stateName = intent.getStringExtra(
                        "com.rentavik.blackpinkallsong.extra.STATE");
                intent.getIntExtra(
                        "com.rentavik.blackpinkallsong.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name, so the service must send an
                // exact PlayerState name.
                switch (AudioService.PlayerState.valueOf(stateName))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setStatusText(audioService.getNowPlayingText());
                        }

                        // Preparing already shows pause and resets the time, so the buttons react
                        // before playback actually starts.
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        bindSeekBar();
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        break;

                    case Paused:
                        setPlayButtonsVisible(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetSeekBar();
                        setPlayButtonsVisible(false);
                        stopBlinking();
                        // Stopping clears a real track title but leaves the no-track placeholder
                        // as it is.
                        if ((statusText != null) &&
                                (! statusText.equals(getString(R.string.no_track))))
                        {
                            setStatusText("");
                        }
                        break;

                    default:
                        break;
                }

                // Update list because play-status may have changed.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.rentavik.blackpinkallsong.broadcast.POSITION_CHANGED".equals(
                    action))
            {
                if (seekBar != null)
                {
                    // Position updates move the bar and the label; without a seek bar the update
                    // is dropped.
                    int position = intent.getIntExtra(
                            "com.rentavik.blackpinkallsong.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTime(DurationFormat.format(position));
                }
            }
            else if ("com.rentavik.blackpinkallsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action))
            {
                String text = intent.getStringExtra(
                        "com.rentavik.blackpinkallsong.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track placeholder. A real text arriving while
                // stopped blanks the status, unless the status already is the placeholder.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getState() ==
                                AudioService.PlayerState.Stopped) &&
                        (statusText != null) &&
                        (! statusText.equals(getString(R.string.no_track))))
                {
                    text = "";
                }

                setStatusText(text);
            }
            else if ("com.rentavik.blackpinkallsong.broadcast.TRACK_CHANGED".equals(
                    action))
            {
            }
            else if ("com.rentavik.blackpinkallsong.broadcast.ERROR".equals(
                    action))
            {
                String errorMessage = intent.getStringExtra(
                        "com.rentavik.blackpinkallsong.extra.ERROR_MESSAGE");
                // Errors replace the status line; an error with no message changes nothing.
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    //---------------------------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.rentavik.blackpinkallsong.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.rentavik.blackpinkallsong.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // PLAYLIST_LOADED adopts the manager's list, re-applies the stored modes, syncs it
            // with the service, refreshes the list and icons, saves it, hands it to the service if
            // it was on air, and resyncs the seek bar and blinking. PLAYLIST_NOT_LOADED starts an
            // expansion. PLAYLIST_EXPANDED adopts the same way without saving or seek bar work,
            // then hides the progress.
            String action = intent.getAction();
            if ("com.rentavik.blackpinkallsong.Audio348642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when a service reference exists
                // and it either has no playlist or holds the same tracks as the old list. Example:
                // the service playing the old list hands over to the new one; the service playing
                // another list does not.
                boolean isOnAir = ! ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                ! audioService.getPlaylist().hasSameTracks(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio348642_PlaylistManager.
                        getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back with its updated modes.
                    savePlaylist();

                    if (isOnAir)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    bindSeekBar();

                    if ((audioService != null) && isPlayingPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.rentavik.blackpinkallsong.Audio348642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to building the list through expansion.
                expandPlaylist();
            }
            else if ("com.rentavik.blackpinkallsong.Audio348642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isOnAir = ! ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                ! audioService.getPlaylist().hasSameTracks(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio348642_PlaylistManager.
                        getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isOnAir)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.rentavik.blackpinkallsong.Audio348642.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.rentavik.blackpinkallsong.Audio348642.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra(
                        "com.rentavik.blackpinkallsong.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name. Only an expansion error hides the
                    // refresh progress; save and load errors change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                        }
                        break;
                    }
                }
            }
        }
    }

    //-------------------------------------------------------------------------------------------
    //  CacheSyncTask
    //-------------------------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * All state is read through this reference, which must be set before the task runs.
         */
        Audio348642 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Returns whether any cache entry changed. Per item it clears the downloaded mark when
            // cached files are not kept or the file is gone, queues downloads for queued items
            // when precaching, resets PLAYING or STREAMING on other items to STOPPED, and gives
            // the current item the service's state. onPostExecute redraws the list when something
            // changed.
            boolean filesChanged = false;
            if ((activity.playlist != null) &&
                    (activity.cacheService != null))
            {
                boolean keepCachedFiles = CachePolicy.isOfflineCacheEnabled();
                boolean precache = CachePolicy.isPrecacheEnabled();

                if (activity.audioService != null)
                {
                    boolean isPlaying = activity.playlist.hasSameTracks(
                            activity.audioService.getPlaylist());
                    // When the service plays another list, a placeholder item is used as the
                    // current item for the comparisons in the loop.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel from onStop ends the loop
                    // early.
                    for (int jj = 0; (jj < count) && ! isCancelled(); jj++)
                    {
                        AudioItem item = activity.playlist.getItem(jj);
                        if (item == null)
                        {
                            continue;
                        }

                        String fromUri = item.location;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.cacheService.contains(fromUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                            // cached is kept only while cached files are kept and the file is present
                            // on disk.
                            if (cacheItem.cached &&
                                    ! (keepCachedFiles && activity.isCacheFileAvailable(fromUri)))
                            {
                                activity.cacheService.setDownloaded(fromUri, false);

                                // Update file status in interface.
                                filesChanged = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // If precache then queue items for download.
                            if (precache && (cacheState == CacheItem.CacheState.QUEUED))
                            {
                                // Queued items are downloaded only when precaching is enabled,
                                // and never for live or non-cacheable tracks.
                                if ((item.isCacheable()) && (! item.source.isLive()))
                                {
                                    activity.cacheService.download(item.location, false, false);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING))
                            {
                                if ((! isPlaying) || (! isCurrentItem))
                                {
                                    activity.cacheService.setStatus(
                                            fromUri, CacheItem.CacheState.STOPPED);

                                    // Update file status in interface.
                                    filesChanged = true;
                                }
                            }
                        }

                        // Set cacheState to player state (PLAYING, STREAMING or PAUSED).
                        if (isPlaying && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setStatus(
                                            fromUri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(
                                            fromUri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else
                            {
                                if (! activity.audioService.isPaused())
                                {
                                    // A current item that is neither playing nor paused keeps its
                                    // cache state and does not count as a change.
                                    continue;
                                }
                                activity.cacheService.setStatus(
                                        fromUri, CacheItem.CacheState.PAUSED);
                            }

                            // Update file status in interface.
                            filesChanged = true;
                        }
                    }
                }
                else
                {
                    // AudioService is not running so just sync against cached files.
                    int count = activity.playlist.size();
                    for (int jj = 0; (jj < count) && ! isCancelled(); jj++)
                    {
                        AudioItem item = activity.playlist.getItem(jj);
                        if (item != null)
                        {
                            String fromUri = item.location;
                            // Without a service only the cached rule applies. No state changes
                            // and no downloads happen.
                            if (activity.cacheService.contains(fromUri) &&
                                    activity.cacheService.getItem(fromUri).cached &&
                                    ! (keepCachedFiles && activity.isCacheFileAvailable(fromUri)))
                            {
                                activity.cacheService.setDownloaded(fromUri, false);
                                filesChanged = true;
                            }
                        }
                    }
                }
            }

            return filesChanged;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The result is the Boolean from doInBackground; nothing is redrawn after a cancel or
            // without a list view.
            boolean changed = (Boolean) result;
            if (! isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Set on connect and cleared in onDestroy; it can remain set after an unexpected disconnect.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleText;
    private Toast toast = null;
    /**
     * serviceBound is true only while connected; bindRequested covers the time between bindService
     * and the connection callback.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * All default to true; they gate both adding the context menu entries and acting on them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    private CacheServiceHelper pendingCacheHandle;
    private boolean blinkOn = false;
    /**
     * The status line text, kept so onSaveInstanceState can store it and the receivers can compare
     * it with the no-track placeholder.
     */
    private String statusText;

    /**
     * Created with the activity on the main thread, so posted runnables run where views may be
     * touched.
     */
    final private Handler handler = new Handler();

    /**
     * -1 until onCreate reads it from the default display.
     */
    private int displayRotation = -1;  // rotation of device screen
}
