package com.rentavik.blackpinkallsong;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Owns the in-memory AudioCacheMap and passes saving, loading and downloading to the
 * AudioCacheSaver, AudioCacheLoader and FileDownloader services. It follows their results through
 * broadcasts and re-sends item changes as AudioCache broadcasts.
 */
public class AudioCacheService extends Service implements CacheServiceHelper {

    /**
     * Set only when a LOADED result arrives. While empty, setCacheFile loads at once instead of
     * saving first.
     */
    private String cacheFileName = "";
    /**
     * The file to load once the running save of the current cache ends. Empty when none is
     * waiting.
     */
    private String pendingFileName = "";

    // These are used so that we don't start more than one SAVE or LOAD of the background thread
    private boolean isSaving;
    private boolean isLoading;
    /**
     * Name of the save in flight, empty when none. It blocks a repeat start and filters saver
     * results.
     */
    private String saveFileName;
    /**
     * Name of the load in flight, empty when none. It blocks a repeat start and filters loader
     * results.
     */
    private String loadFileName;


    private CacheServiceHelper cache = new AudioCacheMap();
    /**
     * A single listener that gets every item status change after the broadcast. Each setListener
     * call replaces it.
     */
    private CacheListener listener;

    // We receive broadcasts from the FileDownloader, AudioCacheSaver and AudioCacheLoader to track their state
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    @Override
    public void onCreate() {
        // Makes sure a usable map exists before the listener is attached below.
        if( cache == null || cache == AudioCacheMap.EMPTY ) cache = new AudioCacheMap();

        // This will rebroadcast any item status changes locally
        cache.setListener( new CacheListener() {
            @Override
            public final void onStatusChange( String fileName, CacheItem.CacheState state ) {
                broadcastStatus( fileName, state );
                if( listener != null ) listener.onStatusChange( fileName, state );
            }
        });

        // Each receiver is registered only once per instance and unregistered in onDestroy.
        if( downloaderReceiver == null ) {
            // Set up the filter for all the actions from FileDownloader that we care about
            IntentFilter filter = new IntentFilter( "com.rentavik.blackpinkallsong.FileDownloader.broadcast.DOWNLOADED" );
            filter.addAction( "com.rentavik.blackpinkallsong.FileDownloader.broadcast.DOWNLOADING" );
            filter.addAction( "com.rentavik.blackpinkallsong.FileDownloader.broadcast.CANCELLED" );
            filter.addAction( "com.rentavik.blackpinkallsong.FileDownloader.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the receiver
            downloaderReceiver = new FileDownloaderReceiver();
            if( downloaderReceiver != null ) registerAppReceiver(downloaderReceiver, filter);
        }

        if( saverReceiver == null ) {
            // Set up the filter for all the actions from AudioCacheSaver that we care about
            IntentFilter filter = new IntentFilter( "com.rentavik.blackpinkallsong.AudioCacheSaver.broadcast.SAVED" );
            filter.addAction( "com.rentavik.blackpinkallsong.AudioCacheSaver.broadcast.CANCELLED" );
            filter.addAction( "com.rentavik.blackpinkallsong.AudioCacheSaver.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the receiver
            saverReceiver = new AudioCacheSaverReceiver();
            if( saverReceiver != null ) {
                registerAppReceiver(saverReceiver, filter);
                // A freshly registered receiver starts with no save in flight.
                isSaving = false;
                saveFileName = "";
            }
        }

        if( loaderReceiver == null ) {
            // Set up the filter for all the actions from AudioCacheLoader that we care about
            IntentFilter filter = new IntentFilter( "com.rentavik.blackpinkallsong.AudioCacheLoader.broadcast.LOADED" );
            filter.addAction( "com.rentavik.blackpinkallsong.AudioCacheLoader.broadcast.CANCELLED" );
            filter.addAction( "com.rentavik.blackpinkallsong.AudioCacheLoader.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the receiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            if( loaderReceiver != null ) {
                registerAppReceiver(loaderReceiver, filter);
                // A freshly registered receiver starts with no load in flight.
                isLoading = false;
                loadFileName = "";
            }
        }
    }

    /**
     * Register a receiver that only accepts broadcasts sent from within this app.
     */
    private void registerAppReceiver( BroadcastReceiver receiver, IntentFilter filter ) {
        // The exported flag exists only from API 33. With it, these receivers reject broadcasts
        // from other apps, and apps targeting API 34 must pass it for non-system actions.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            registerReceiver( receiver, filter, Context.RECEIVER_NOT_EXPORTED );
        } else {
            registerReceiver( receiver, filter );
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        String action = intent.getAction();

        if( action.equals( "com.rentavik.blackpinkallsong.AudioCache.action.START" ) ) {
            // This was a simple startService() request
        }
        else if( action.equals( "com.rentavik.blackpinkallsong.AudioCache.action.SAVE_CACHE" ) ) {
            String fileName = intent.getStringExtra( "com.rentavik.blackpinkallsong.extra.FILENAME" );
            // SAVE and LOAD share this default name, so a save and then a load without names use
            // the same file.
            if( fileName == null || fileName.length() == 0 ) fileName = "com.rentavik.blackpinkallsong_cache.dat";

            // Start the out of process save
            saveCache( fileName );

        }
        else if( action.equals( "com.rentavik.blackpinkallsong.AudioCache.action.LOAD_CACHE" ) ) {
            String fileName = intent.getStringExtra( "com.rentavik.blackpinkallsong.extra.FILENAME" );
            if( fileName == null || fileName.length() == 0 ) fileName = "com.rentavik.blackpinkallsong_cache.dat";

            // Start the out of process load
            loadCache( fileName );

        }
        else if( action.equals( "com.rentavik.blackpinkallsong.AudioCache.action.SET_ITEM" ) ) {

        }
        else if( action.equals( "com.rentavik.blackpinkallsong.AudioCache.action.DOWNLOAD" ) ) {
            String from = intent.getStringExtra( "com.rentavik.blackpinkallsong.extra.FROM_URI" );
            boolean force = intent.getBooleanExtra( "com.rentavik.blackpinkallsong.extra.OVERWRITE", false );
            boolean autoplay = intent.getBooleanExtra( "com.rentavik.blackpinkallsong.extra.AUTOPLAY", false );

            download( from, force, autoplay );

        }
        else if( action.equals( "com.rentavik.blackpinkallsong.AudioCache.action.DELETE" ) ) {
            String from = intent.getStringExtra( "com.rentavik.blackpinkallsong.extra.FROM_URI" );
            deleteCachedFile( from );
        }

        // The service is not recreated after being killed unless start requests are still pending.
        return START_NOT_STICKY;
    }

    /**
     *  Save the cache to the specified file.
     *
     * @param fileName The name of the file where the audio cache meta-data should be saved.
     */
    private void saveCache( String fileName ) {
        if( fileName == null || fileName.length() <= 0 || cache == null ) return;

        // So we only start the save once
        if( fileName.equals( saveFileName ) ) return;

        // Start the out of process save
        Intent intent = new Intent( this, AudioCacheSaver.class );
        // The cast relies on cache always holding an AudioCacheMap, which every assignment in this
        // class keeps true.
        intent.putExtra( "com.rentavik.blackpinkallsong.extra.AUDIO_CACHE", (AudioCacheMap)cache );
        intent.putExtra( "com.rentavik.blackpinkallsong.extra.FILENAME", fileName );
        // Recorded so that the receiver accepts only the result for this file.
        isSaving = true;
        saveFileName = fileName;  // so we only start the save once
        this.startService( intent );
    }

    /**
     * Load the cache from the specified file
     * @param fileName The name of the file from where the audio cache meta-data should be loaded.
     */
    final void loadCache( String fileName ) {
        if( fileName == null || fileName.length() <= 0 || cache == null ) return;

        // So we only start the load once
        if( fileName.equals( loadFileName ) ) return;

        // Start the out of process load
        Intent intent = new Intent( this, AudioCacheLoader.class );
        // No map is sent. The loader returns one in the LOADED broadcast, which replaces cache.
        intent.putExtra( "com.rentavik.blackpinkallsong.extra.FILENAME", fileName );
        isLoading = true;
        loadFileName = fileName;  // so we only start the load once
        this.startService( intent );

        // Clear the pendingFileName if it equals the one being loaded
        if( fileName.equals( pendingFileName ) ) pendingFileName = "";
    }

    /**
     * Set the file used to store the AudioCache.
     * @param fileName  The file in which the cache is supposed to be stored.
     */
    public final void setCacheFile( String fileName ){
        // An empty name is ignored.
        if( fileName.length() > 0 ){
            // If there is no current cacheFileName we need to immediately load the file
            if( cacheFileName == null || cacheFileName.length() == 0 ){
                loadCache( fileName );

            } else if( !fileName.equals( cacheFileName ) ) {
                // If the filename doesn't match what is already in use we need to save current cache, and then load the new cache
                pendingFileName = fileName;
                saveCache( cacheFileName );

            } else {
                // We've already been set to use this filename so just clear the pendingFileName
                pendingFileName = "";
            }
        }
    }

    /*********************************************************************************************
     *  The following methods provide the ability to start, cancel and delete downloads
     *  for items in the AudioCache managed by this Service.
     */

    /***
     * Starts the download (if necessary) of the file
     * @param fromURI       The URI of the file to download/retrieve from the cache
     * @param overwrite     Whether to force a file download (true) or use the cache copy (false).
     * @param autoplay      Send an intent to playback as soon as the file is available.
     * @return              true on success.
     */
    public final boolean download( String fromURI, boolean overwrite, boolean autoplay ){
        // Returns false without any broadcast when there is no cache or no URI.
        if( cache == null || fromURI == null || fromURI.length() <= 0 )  return false;

        // The cached copy is used only if the item is flagged downloaded and its file still
        // exists. If the flag is set but the file is gone, a fresh download starts below.
        if( !overwrite && cache.isDownloaded( fromURI ) ) {
            String toPath = cache.getPath( fromURI );
            if( new File( toPath ).exists() ) {
                // Notify whomever is using the media that it is already available
                cache.setStatus( fromURI, CacheItem.CacheState.READY );
                Intent intent = new Intent();
                intent.setAction( "com.rentavik.blackpinkallsong.AudioCache.broadcast.ALREADY_IN_CACHE" );
                intent.addCategory( Intent.CATEGORY_DEFAULT );
                intent.putExtra( "com.rentavik.blackpinkallsong.extra.FROM_URI", fromURI );
                intent.putExtra( "com.rentavik.blackpinkallsong.extra.TO_PATH", toPath );
                intent.putExtra( "com.rentavik.blackpinkallsong.extra.AUTOPLAY", autoplay );
                sendBroadcast( intent );

                return true;
            }
        }

        // Checked only after the cache lookup, so a cached hit is still served when storage is not
        // writable.
        if( !CachePolicy.isStorageWritable() ) return false;

        // Enter the media into the cache, and set request to download the file to the cache
        cache.setStatus( fromURI, CacheItem.CacheState.QUEUED );

        // Send the request to the downloader, writing to the path assigned by the cache
        File dirs = new File( cache.getCacheDirectory() );
        // The result is ignored; the directory may already exist.
        dirs.mkdirs();
        // The new path is stored on the item before the downloader starts, so getPath and the
        // DOWNLOADED handling agree on where the file lands.
        String toPath = cache.getNewPath( fromURI );
        cache.setPath( fromURI, toPath );
        Intent intent = new Intent( this, FileDownloader.class );
        intent.putExtra( "com.rentavik.blackpinkallsong.extra.FROM_URI", fromURI );
        intent.putExtra( "com.rentavik.blackpinkallsong.extra.TO_PATH", cache.getPath( fromURI ) );
        intent.putExtra( "com.rentavik.blackpinkallsong.extra.ACCEPT_HEADER", "audio/*" );
        intent.putExtra( "com.rentavik.blackpinkallsong.extra.AUTOPLAY", autoplay );
        intent.putExtra( "com.rentavik.blackpinkallsong.extra.OVERWRITE", false );
        // Tells the downloader to reject text/html responses, so an HTML page returned in place of
        // audio is not stored as the file.
        ArrayList<String> badTypes = new ArrayList<String>();
        badTypes.add( "text/html" );
        intent.putStringArrayListExtra( "com.rentavik.blackpinkallsong.extra.UNACCEPTABLE_MIME_TYPES", badTypes );
        this.startService( intent );

        return true;
    }

    /***
     * Cancel download
     * @param fromURI       The key (URI) used to get the file from the cache
     */
    public final void cancelDownload( String fromURI ){
        if( cache == null || fromURI == null || fromURI.length() <= 0 )  return;

        // Get the status for this item
        CacheItem.CacheState state = cache.getStatus( fromURI );

        // If it is QUEUED or DOWNLOADING then the downloader has it, so we need to send request
        if( state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING ) {
            Intent intent = new Intent( "com.rentavik.blackpinkallsong.FileDownloader.action.CANCEL",
                    null, this.getApplicationContext(), FileDownloader.class );
            intent.putExtra( "com.rentavik.blackpinkallsong.extra.FROM_URI", fromURI );

            this.startService( intent );
        }
    }

    /***
     *  Deletes the file from the cache
     * @param fromURI       The key (URI) used to get the file from the cache
     * @return              Whether the item was downloaded and the delete was started
     */
    public final boolean deleteCachedFile( final String fromURI ){
        // False unless the item is flagged downloaded and storage is writable. A true result means
        // the delete was started or the missing file was recorded, not that the file is gone yet.
        if( cache == null || fromURI == null || fromURI.length() <= 0 || !CachePolicy.isStorageWritable() || !cache.isDownloaded( fromURI ) )  return false;

        // If the file is actually in the cache, then delete it
        final String path = cache.getPath( fromURI );
        if( path != null && path.length() > 0 ) {
            // See if file exists
            boolean exists = new File( path ).exists();
            if( exists ) {
                // The delete runs asynchronously. The item stays flagged downloaded until the
                // callback reports success, on the map held now, as onDestroy drops the field.
                final CacheServiceHelper cacheMap = cache;
                new DeleteFileTask( new DeleteFileTask.DeleteCallback(){
                    @Override public void onComplete( boolean wasSuccessful) {
                        if( wasSuccessful ) {
                            // The flags are updated before DELETED is sent, so receivers that
                            // query the cache see the item as no longer downloaded.
                            cacheMap.setDownloaded( fromURI, false );
                            cacheMap.setStatus( fromURI, CacheItem.CacheState.READY );
                            Intent intent = new Intent();
                            intent.setAction( "com.rentavik.blackpinkallsong.AudioCache.broadcast.DELETED" );
                            intent.addCategory( Intent.CATEGORY_DEFAULT );
                            intent.putExtra( "com.rentavik.blackpinkallsong.extra.FROM_URI", fromURI );
                            intent.putExtra( "com.rentavik.blackpinkallsong.extra.TO_PATH", path );
                            sendBroadcast( intent );
                        } else {
                            // On failure the item keeps its downloaded flag and status.
                            String msg = getString( R.string.unable_to_delete_file, path );
                            Intent intent = new Intent();
                            intent.setAction( "com.rentavik.blackpinkallsong.AudioCache.broadcast.ERROR" );
                            intent.addCategory( Intent.CATEGORY_DEFAULT );
                            intent.putExtra( "com.rentavik.blackpinkallsong.extra.ERROR_MESSAGE", msg );
                            intent.putExtra( "com.rentavik.blackpinkallsong.extra.FILE", fromURI );
                            sendBroadcast( intent );
                        }
                    }
                }).execute( path );
            } else {
                // The file is no longer available, so just mark the item as not downloaded
                cache.setDownloaded( fromURI, false );
                cache.setStatus( fromURI, CacheItem.CacheState.READY );
            }
        }

        return true;
    }


    /*********************************************************************************************
     *  Implement the CacheServiceHelper interface so that this class can answer any calls about the cache
     */


    /**
     * @return The configured directory for this cache
     */
    @Override
    public final String getCacheDirectory() { return ( cache != null ) ? cache.getCacheDirectory() : ""; }

    /**
     * Get a read only reference to the item
     * <p>
     * Returns an empty item when there is no cache.
     *
     * @param name  Name of item
     * @return      The item, or an empty item
     */
    @Override
    public final CacheItem getItem( String name ) { return ( cache != null ) ? cache.getItem( name ) : CacheItem.empty(); }

    /**
     * True if item is present in AudioCache map
     *
     * @param name  Name of item
     * @return      true if present in cache, else false
     */
    @Override
    public final boolean contains( String name ) { return ( cache != null ) ? cache.contains( name ) : false; }

    /**
     * True if item is present in and downloaded into the AudioCache map
     *
     * @param name  Name of item
     * @return      true if downloaded into cache, else false
     */
    @Override
    public final boolean isDownloaded( String name ) { return ( cache != null ) ? cache.isDownloaded( name ) : false; }
    @Override
    public final void setDownloaded( String name, boolean downloaded ) { if( cache != null ) cache.setDownloaded( name, downloaded ); }

    /**
     * Set the progress for an item in the cache
     *
     * @param name The name of the cache item to set the progress for
     * @param progress The new progress for the cache item
     */
    @Override
    public final void setProgress( String name, int progress ) { if( cache != null ) cache.setProgress( name, progress ); }

    /**
     * Get the status for an item in the cache
     *
     * @param name The name of the cache item to get the status for
     */
    @Override
    public final CacheItem.CacheState  getStatus( String name ) { return ( cache != null ) ? cache.getStatus( name ) : CacheItem.CacheState.NONE; }

    /**
     * Set the status for an item in the cache
     *
     * @param name The name of the cache item to set the status for
     * @param status The new status for the cache item
     */
    @Override
    public final void setStatus( String name, CacheItem.CacheState status ) { if( cache != null ) cache.setStatus( name, status ); }

    /**
     * Set the progress and status for an item in the cache
     *
     * @param name The name of the cache item to set the status for
     * @param progress The new progress for the cache item
     * @param status The new status for the cache item
     */
    @Override
    public final void setProgressAndStatus( String name, int progress, CacheItem.CacheState status) { if( cache != null ) cache.setProgressAndStatus( name, progress, status ); }

    /**
     * Set the path for the item
     *
     * @param name The name of the cache item to set the path for
     * @param path The new path for the cache item
     */
    @Override
    public final void setPath( String name, String path ) { if( cache != null ) cache.setPath( name, path ); }

    /**
     * Get the path of the cached media for an item
     *
     * @param name  Retrieve the path for this item name
     * @return      path of the cached media, empty if there is no cache
     */
    @Override
    public final String getPath( String name ) { return ( cache != null ) ? cache.getPath( name ) : ""; }

    /**
     * Get the filename of the cached media for an item
     *
     * @param name  Retrieve the filename for this item name
     * @return      filename of the cached media, empty if there is no cache
     */
    @Override
    public final String getFileName( String name ) { return ( cache != null ) ? cache.getFileName( name ) : ""; }

    /**
     * Get a new path for media associated with fromURI.
     *
     * @param fromURI  Name of item we wish to retrieve a new path for (to save content)
     * @return      new path, empty if there is no cache
     */
    @Override
    public final String getNewPath( String fromURI ) {
        return ( cache != null ) ? cache.getNewPath( fromURI ) : "";
    }


    /**
     * Set listener
     *
     * @param listener  Listener to receive all audio map status changes
     */
    @Override
    public final void setListener(CacheListener listener) { this.listener = listener; }


    @Override
    public void onDestroy() {
        if( downloaderReceiver != null ) {
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if( saverReceiver != null ) {
            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            saveFileName = "";
        }

        if( loaderReceiver != null ) {
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadFileName = "";
        }

        // Must run before cache is set to null below, since saveCache does nothing once cache is
        // null. saveFileName was just reset, so this save starts even when one for the same file
        // is still running. With no file loaded yet (cacheFileName empty) nothing is saved. The
        // saver receiver is already unregistered, so the result of this save is never handled
        // here.
        saveCache( cacheFileName );

        // Detached so that later status changes on the map no longer broadcast from a destroyed
        // service.
        if( cache != null ) cache.setListener( null );
        cache = null;
    }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>( this ); }

    /**
     * Returning true makes the system call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) { return true;  }

    /********************************************************************************************
     *         Utilities
     ********************************************************************************************/
    /**********************************************************************************************
     * Dispatch a broadcast intent for each Download (or cached) item status change
     * @param state  the state specifying the status change events
     */
    final void broadcastStatus( String fileName, CacheItem.CacheState state ) {
        Intent intent = new Intent();
        intent.setAction( "com.rentavik.blackpinkallsong.AudioCache.broadcast.STATUS_CHANGE" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // The state travels as its enum name, so receivers must map it back by name.
        intent.putExtra( "com.rentavik.blackpinkallsong.extra.STATUS", state.name() );
        intent.putExtra( "com.rentavik.blackpinkallsong.extra.FILE", fileName );

        sendBroadcast( intent );
    }
    /**********************************************************************************************
     * Catch Broadcasts from FileDownloader to handle state for fromURI.  There are four broadcasts
     * that FileDownloader may provide (we assure we are only getting this broadcast through the
     * right intentFilter).  Catch:
     * DOWNLOADING
     * DOWNLOADED
     * CANCELLED
     * ERROR
     **/
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( "com.rentavik.blackpinkallsong.FileDownloader.broadcast.DOWNLOADING".equals( action ) ) {
                // Set the cache status to downloading
                String fromURI = intent.getStringExtra( "com.rentavik.blackpinkallsong.extra.FROM_URI" );
                if( fromURI == null || fromURI.length() <=0 ) return;
                // Broadcasts for URIs missing from the current map are dropped, including ones for
                // downloads started before a different cache file was loaded.
                if( !cache.contains( fromURI ) ) return;

                // Set the status
                String path = intent.getStringExtra( "com.rentavik.blackpinkallsong.extra.TO_PATH" );
                cache.setStatus( fromURI, CacheItem.CacheState.DOWNLOADING );

                // Broadcast the new status to local receivers
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction( "com.rentavik.blackpinkallsong.AudioCache.broadcast.DOWNLOADING" );
                downloadingIntent.addCategory( Intent.CATEGORY_DEFAULT );
                downloadingIntent.putExtra( "com.rentavik.blackpinkallsong.extra.FROM_URI", fromURI );
                downloadingIntent.putExtra( "com.rentavik.blackpinkallsong.extra.TO_PATH", path );
                sendBroadcast( downloadingIntent );

            } else if( "com.rentavik.blackpinkallsong.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {
                // Update the item and status to DOWNLOADED
                String fromURI = intent.getStringExtra( "com.rentavik.blackpinkallsong.extra.FROM_URI" );
                if( fromURI == null || fromURI.length() <=0 ) return;
                if( !cache.contains( fromURI ) ) return;

                // Set the attributes
                String path = intent.getStringExtra( "com.rentavik.blackpinkallsong.extra.TO_PATH" );
                // The downloaded flag is set before the status, so anything reacting to the
                // DOWNLOADED status already sees the item as downloaded.
                cache.setDownloaded( fromURI, true );
                cache.setStatus( fromURI, CacheItem.CacheState.DOWNLOADED );

                // Broadcast the download, passing on the AutoPlay flag
                boolean autoplay = intent.getBooleanExtra( "com.rentavik.blackpinkallsong.extra.AUTOPLAY", false );
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction( "com.rentavik.blackpinkallsong.AudioCache.broadcast.DOWNLOADED" );
                downloadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                downloadedIntent.putExtra( "com.rentavik.blackpinkallsong.extra.FROM_URI", fromURI );
                downloadedIntent.putExtra( "com.rentavik.blackpinkallsong.extra.TO_PATH", path );
                downloadedIntent.putExtra( "com.rentavik.blackpinkallsong.extra.AUTOPLAY", autoplay );
                sendBroadcast( downloadedIntent );

            } else if( "com.rentavik.blackpinkallsong.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
                // Update the item and status to CANCELLED
                String fromURI = intent.getStringExtra( "com.rentavik.blackpinkallsong.extra.FROM_URI" );
                if( fromURI == null || fromURI.length() <=0 ) return;
                if( !cache.contains( fromURI ) ) return;

                // Set CANCELLED status
                cache.setStatus( fromURI, CacheItem.CacheState.CANCELLED );

            } else if( "com.rentavik.blackpinkallsong.FileDownloader.broadcast.ERROR".equals( action ) ) {
                // Update the item and status to ERROR
                String fromURI = intent.getStringExtra( "com.rentavik.blackpinkallsong.extra.FROM_URI" );
                if ( fromURI == null || fromURI.length() <= 0 ) return;
                if ( !cache.contains( fromURI )) return;

                // Set ERROR status
                cache.setStatus( fromURI, CacheItem.CacheState.ERROR );

                // Pass on the error message if it exists
                String errMessage = intent.getStringExtra( "com.rentavik.blackpinkallsong.extra.ERROR_MESSAGE" );
                if ( errMessage != null && errMessage.length() > 0 ) {
                    // notify listeners of the file download error
                    Intent errorIntent = new Intent();
                    errorIntent.setAction( "com.rentavik.blackpinkallsong.AudioCache.broadcast.ERROR" );
                    errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    errorIntent.putExtra( "com.rentavik.blackpinkallsong.extra.ERROR_MESSAGE", errMessage );
                    errorIntent.putExtra( "com.rentavik.blackpinkallsong.extra.FILE", fromURI );
                    sendBroadcast( errorIntent );
                } else {
                    // No message provided by broadcast, notify listeners of the error
                    broadcastError();
                }
            }
        }
    }

    /**********************************************************************************************
     * Catch Broadcasts from AudioCacheSaver to handle state of save.  There are three broadcasts
     * that AudioCacheSaver may provide (we assure we are only getting this broadcast through the
     * right intentFilter).  Catch:
     * SAVED
     * CANCELLED
     * ERROR
     **/
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( "com.rentavik.blackpinkallsong.AudioCacheSaver.broadcast.SAVED".equals( action ) ) {
                // Get the filename of the cache we've now saved
                String fileName = intent.getStringExtra( "com.rentavik.blackpinkallsong.extra.FILENAME" );
                // Results for any save other than the latest one started are ignored.
                if( fileName == null || !fileName.equals( saveFileName ) ) return;

                // Send intent to any receivers notifying the cache save was successful
                Intent savedIntent = new Intent();
                savedIntent.setAction( "com.rentavik.blackpinkallsong.AudioCache.broadcast.SAVED" );
                savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                savedIntent.putExtra( "com.rentavik.blackpinkallsong.extra.FILENAME", fileName );
                sendBroadcast( savedIntent );
                isSaving = false;
                saveFileName = "";

                // If we now have a pending filename to load, do it now.
                if( pendingFileName != null && pendingFileName.length() > 0 ) {
                    loadCache( pendingFileName );
                    pendingFileName = "";
                }

            } else if( "com.rentavik.blackpinkallsong.AudioCacheSaver.broadcast.CANCELLED".equals( action ) ) {
                // Get the filename of the cache whose save was cancelled
                String fileName = intent.getStringExtra( "com.rentavik.blackpinkallsong.extra.FILENAME" );
                if( fileName == null || !fileName.equals( saveFileName ) ) return;

                // Send intent to any receivers notifying the cache save was CANCELLED
                broadcastCancelled( fileName );
                isSaving = false;
                saveFileName = "";

                // If we now have a pending filename to load, do it now.
                if( pendingFileName != null && pendingFileName.length() > 0 ) {
                    loadCache( pendingFileName );
                    pendingFileName = "";
                }

            } else if( "com.rentavik.blackpinkallsong.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {
                // Get the filename of the cache whose save failed
                String fileName = intent.getStringExtra( "com.rentavik.blackpinkallsong.extra.FILENAME" );
                if( fileName == null || !fileName.equals( saveFileName ) ) return;

                // Send intent to any receivers notifying the cache save gave an ERROR
                broadcastError();
                isSaving = false;
                saveFileName = "";

                // If we now have a pending filename to load, do it now.
                if( pendingFileName != null && pendingFileName.length() > 0 ) {
                    loadCache( pendingFileName );
                    pendingFileName = "";
                }
            }
        }
    }


    /*********************************************************************************************
     *
     * Catch Broadcasts from AudioCacheLoader to handle state of Load.  There are three broadcasts
     * that AudioCacheLoader may provide (we assure we are only getting this broadcast through the
     * right intentFilter).  Catch:
     * LOADED
     * CANCELLED
     * ERROR
     **/
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( "com.rentavik.blackpinkallsong.AudioCacheLoader.broadcast.LOADED".equals( action ) ) {
                // Update the cache with what was loaded from binary source
                String fileName = intent.getStringExtra( "com.rentavik.blackpinkallsong.extra.FILENAME" );
                // cacheFileName and cache change only here, and only for the load most recently
                // started. A result for any other name is dropped.
                if( fileName == null || !fileName.equals( loadFileName ) ) return;
                cacheFileName = fileName;
                cache = (AudioCacheMap)intent.getParcelableExtra( "com.rentavik.blackpinkallsong.extra.AUDIO_CACHE" );

                // Already loaded, so clear the pendingFilename if it's the same.
                if( fileName.equals( pendingFileName ) ) pendingFileName = "";

                // Connect the listener to rebroadcast any item status changes locally
                cache.setListener( new CacheListener() {
                    @Override
                    public final void onStatusChange( String fileName, CacheItem.CacheState state ) {
                        broadcastStatus( fileName, state );
                        if( listener != null ) listener.onStatusChange( fileName, state );
                    }
                });

                // Send intent to any local receivers notifying that cache was Loaded
                Intent loadedIntent = new Intent();
                loadedIntent.setAction( "com.rentavik.blackpinkallsong.AudioCache.broadcast.LOADED" );
                loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                loadedIntent.putExtra( "com.rentavik.blackpinkallsong.extra.FILENAME", fileName );
                sendBroadcast( loadedIntent );
                isLoading = false;
                loadFileName = "";

            } else if( "com.rentavik.blackpinkallsong.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {
                // Get and check the source filename
                String fileName = intent.getStringExtra( "com.rentavik.blackpinkallsong.extra.FILENAME" );
                // On a cancelled or failed load, cache and cacheFileName keep their previous
                // values.
                if( fileName == null || !fileName.equals( loadFileName ) ) return;

                // Send intent to any local receivers notifying that cache load was CANCELLED
                broadcastCancelled( fileName );
                isLoading = false;
                loadFileName = "";

            } else if( "com.rentavik.blackpinkallsong.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {
                // Get and check the source filename
                String fileName = intent.getStringExtra( "com.rentavik.blackpinkallsong.extra.FILENAME" );
                if( fileName == null || !fileName.equals( loadFileName ) ) return;

                // Send intent to any local receivers notifying that cache load gave an ERROR
                broadcastError();
                isLoading = false;
                loadFileName = "";
            }
        }
    }

    /**********************************************************************************************
     *  Notify local receivers that a cache save or load was cancelled.
     */
    final void broadcastCancelled( String fileName ) {
        Intent intent = new Intent();
        intent.setAction( "com.rentavik.blackpinkallsong.AudioCache.broadcast.CANCELLED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.rentavik.blackpinkallsong.extra.FILENAME", fileName );

        sendBroadcast( intent );
    }

    /**********************************************************************************************
     *  Notify local receivers of an error without further details.
     */
    final void broadcastError() {
        // FILE is sent as an empty string, so receivers get no detail about what failed.
        Intent intent = new Intent();
        intent.setAction( "com.rentavik.blackpinkallsong.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.rentavik.blackpinkallsong.extra.FILE", "" );

        sendBroadcast( intent );
    }

}
