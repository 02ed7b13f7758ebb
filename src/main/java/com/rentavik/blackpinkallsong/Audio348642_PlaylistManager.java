/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one queued intent at a time, and reports each outcome by broadcast.
 * onStartCommand handles CANCEL on the main thread before queuing: it sets the cancelled flag and
 * cancels any active loader or builder. onHandleIntent then dispatches LOAD, EXPAND and SAVE.
 * Every status change goes through setStatus, which also writes the status name to private shared
 * preferences so the static helpers can read it with only a ContextWrapper. The static
 * currentPlaylist is replaced by a successful LOAD or EXPAND and read by EXPAND and SAVE, so those
 * two need an earlier load or setCurrentPlaylist.
 */
package com.rentavik.blackpinkallsong;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Service to do work on the playlist in the background:
 * -- Load, save, and expand are all supported
 * -- A cancel request sets a flag and cancels any loading, saving or expanding in progress
 * -- The current status is kept in shared preferences so other components can query it
*/
public class Audio348642_PlaylistManager extends IntentService
{
    /**
     * Loader for the load or save in progress, replaced by each loadPlaylist and savePlaylist
     * call; volatile because onStartCommand and onDestroy read it on the main thread while the
     * worker thread writes it.
     */
    private volatile Playlist.PlaylistLoader storage;

    // Used to build an expanded playlist
    private volatile Playlist.PlaylistBuilder expander;

    // Current status of this service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Flag to cancel any activity
    private volatile boolean cancelled;

    // Current playlist in memory
    private static Playlist currentPlaylist;

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audio348642_PlaylistManager()
    {
        super("Audio348642_PlaylistManager");
    }

    /**
     * Lets other components install the playlist that a later EXPAND or SAVE intent will work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A load in progress is marked CANCELLED only when the service status is not SAVING; the
        // builder below is cancelled in either case.
        if (status != PlaylistStatus.SAVING) // saving is not cancelled
        {
            if (storage != null)
            {
                if (storage.isLoading() || storage.isSaving())  // cancel background processing
                {
                    // The loader is signalled by setting its state field directly rather than
                    // through a method call.
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (expander != null)
        {
            if (expander.isStarted() || expander.isRunning())  // cancel background processing
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if ("com.rentavik.blackpinkallsong.Audio348642.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                if (storage != null)  // cancel background processing
                {
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null)  // cancel background processing
                {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which again cancels any loader or
                // builder still running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            Playlist playlist;
            final String action = intent.getAction();

            if ("com.rentavik.blackpinkallsong.Audio348642.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                // File name of the stored playlist
                final String extra_fileName = intent.getStringExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILENAME");

                // Only load if storage is fresher than this (default: one day)
                final long extra_maxAgeMillisecs = intent.getLongExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // No file name given; post a status
                if ((extra_fileName == null) || "".equals(extra_fileName))
                {
                    // A null name gives an ERROR broadcast without a FILENAME extra, because
                    // broadcastError only adds non-null values.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(extra_fileName, null);
                    return;
                }

                playlist = loadPlaylist(extra_fileName, extra_maxAgeMillisecs);
                // Any of the three cancel sources counts, including a builder left over from an
                // earlier EXPAND. CANCELLED_LOADING replaces whatever status loadPlaylist set.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(extra_fileName, null);
                    return;
                }

                // On success, status stays FRESH as set by loadPlaylist. On failure, the STATUS
                // extra is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.rentavik.blackpinkallsong.Audio348642.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast goes out, so a
                        // receiver calling getCurrentPlaylist gets the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILENAME", extra_fileName);
                        sendBroadcast(broadcastIntent);
                    }

                    return;
                }
                else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.rentavik.blackpinkallsong.Audio348642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name lets receivers tell a missing file from a stale or
                    // unreadable one.
                    broadcastIntent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILENAME", extra_fileName);
                    sendBroadcast(broadcastIntent);
                    return;
                }
            }

            if ("com.rentavik.blackpinkallsong.Audio348642.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy keeps the build on one playlist even if setCurrentPlaylist runs
                // meanwhile from another thread.
                final Playlist original = currentPlaylist;
                if (original == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = original.id;
                // All four resource IDs default to 0, which names no resource, so getStringArray
                // would throw Resources.NotFoundException. Senders must supply every one.
                final int extra_filesResId = intent.getIntExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILES_RES_ID", 0);
                final int extra_titlesResId = intent.getIntExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int extra_descriptionsResId = intent.getIntExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int extra_trackTypesResId = intent.getIntExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String extra_fileName = intent.getStringExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILENAME");
                // A save is requested only when the flag is true and the name is not empty. A null
                // name still passes this check, for example name null with flag true gives true,
                // and savePlaylist then reports ERROR_SAVING.
                boolean extra_saveAfterExpanding = (!"".equals(extra_fileName) && intent.getBooleanExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                Resources resources;
                String src[];
                String title[];
                String description[];
                String trackType[];

                playlist = null;

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                }
                else if (original != null)
                {
                    resources = getResources();
                    if (resources != null)
                    {
                        // The builder is stored in the field so CANCEL or onDestroy can cancel it
                        // mid-build. The header fields are copied from the original playlist, and
                        // the tracks come from the four resource arrays.
                        expander = new Playlist.PlaylistBuilder(original.id, original.title);
                        if (expander != null)
                        {
                            src = resources.getStringArray(extra_filesResId);
                            title = resources.getStringArray(extra_titlesResId);
                            description = resources.getStringArray(extra_descriptionsResId);
                            trackType = resources.getStringArray(extra_trackTypesResId);

                            Playlist.PlaylistBuilder builder = expander;
                            builder.version = original.version;
                            builder.description = original.description;
                            builder.author = original.author;
                            builder.iconName = original.iconName;
                            playlist = builder.addTracks(src, title, description, trackType).build();
                        }
                    }
                }

                // A cancel seen after build wins over a result: even a built playlist is discarded
                // and CANCELLED_EXPANDING is reported.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) // signal success
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.rentavik.blackpinkallsong.Audio348642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(broadcastIntent);
                    }

                    // Optionally save it as well
                    if (extra_saveAfterExpanding)
                    {
                        savePlaylist(playlist, extra_fileName);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }

            if ("com.rentavik.blackpinkallsong.Audio348642.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // A null current playlist or a missing file name ends in ERROR_SAVING inside
                // savePlaylist.
                playlist = currentPlaylist;

                final String extra_fileName = intent.getStringExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, extra_fileName);
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and the stored copy is fresh enough.
     * Otherwise it returns null with the status set to ERROR_LOADING, NOT_FOUND or STALE. On
     * cancel it returns null with the status left at LOADING, so the caller's cancel check sets
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        storage = new Playlist.PlaylistLoader();

        if (storage != null)
        {
            try
            {
                // Use current time to check if storage is fresh
                long now = System.currentTimeMillis();

                storage.load(this, fileName);

                if (storage.isCancelled() || storage.hasFailed())
                {
                    if (storage.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return(null);
                }

                // With the default one-day limit of 86,400,000 ms, a copy written two hours
                // earlier has an age of 7,200,000 ms and is fresh. A negative age, from a
                // modification time later than now, counts as stale unless the limit is zero or
                // less.
                long age = now - storage.lastModified;
                if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) // Storage is fresh, return it
                {
                    Playlist playlist = storage.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    return(playlist);
                }
                else // Storage is stale
                {
                    setStatus(PlaylistStatus.STALE);
                    return(null);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(null);
    }

    /**
     * Checks its inputs, wraps the playlist in a new loader held in storage, writes it, then
     * broadcasts PLAYLIST_SAVED or ERROR with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        // Nothing to save without a playlist and a file name
        if ((playlist == null) || (fileName == null) || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Setting SAVING here also covers the save-after-expand path, and it makes onDestroy leave
        // this loader uncancelled.
        setStatus(PlaylistStatus.SAVING);
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null)
        {
            return;
        }

        try
        {
            storage.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.rentavik.blackpinkallsong.Audio348642.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(broadcastIntent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously on the calling thread, so a getStatus call made right after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.rentavik.blackpinkallsong.Audio348642.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf needs the stored string to be a
     * PlaylistStatus name, which is all setStatus writes. The value persists across service
     * instances, so it is simply the last status any instance wrote.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences("com.rentavik.blackpinkallsong.Audio348642.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return(status);
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Each extra is added only when it is non-null; STATUS always carries the current status
     * field.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.rentavik.blackpinkallsong.Audio348642.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
