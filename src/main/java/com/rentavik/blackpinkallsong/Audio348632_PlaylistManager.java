package com.rentavik.blackpinkallsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves one shared playlist on its worker thread. Each
 * outcome is reported by broadcast, and the current status is also kept in shared preferences so
 * other components can poll it.
 */
public class Audio348632_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives any one service instance. Loading and expanding replace it;
	 * expanding and saving read it.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist pl){ currentPlaylist = pl; }
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	// Instance Fields
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Every change goes through setStatus so the field and the stored preference stay in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
    public Audio348632_PlaylistManager() {
        super("Audio348632_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
	
    /**
     * A save already under way (status SAVING) is left to run; only loads and expansions are
     * preempted here.
     */
    @Override
    public void onDestroy() {
		// Preempt loading or saving of the playlist file
		if(status!=PlaylistStatus.SAVING && storage!=null && (storage.isLoading() || storage.isSaving())) {
			// Try to prevent loading or saving of the file
			storage.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander!=null && (expander.isStarted() || expander.isRunning())) {
			// Try to stop expanding the playlist
			expander.cancel();
		}
    	super.onDestroy();
    }
    
    /**
     * CANCEL is acted on here because IntentService runs queued intents one at a time. In
     * onHandleIntent it would only arrive after the running load or expansion had finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent!=null) {
	    	final String action = intent.getAction();
	        if (Audio348632_PlaylistManager.ACTION_CANCEL.equals(action)) {
	        	cancelled=true;
	        	if(storage!=null) {
		        	// Preempt loading or saving of the playlist file
		        	storage.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
	        	}
	        	if(expander!=null) {
		        	// Preempt expanding of the playlist
	        		expander.cancel();
	        	}
	        	stopSelf();
	        }
    	}
        // Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    //////////////////////////////////////////////////////////////
    ///// IntentService Method //////////////////////////////////
    ////////////////////////////////////////////////////////////     

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	
            	// Validate input parameters
            	if(filename==null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	// Tell the UI that we have encountered an error
                	broadcastError(filename, null);
            		return;
            	}
            	
                final Playlist playlist = loadPlaylist(filename, maxMilliseconds);
                // paranoid although we really should have this and it shouldn't be cancelled
                // at this point
                if(cancelled || (storage!=null && storage.isCancelled()) || (expander!=null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	// Tell the UI that we have encountered an error
                	broadcastError(filename, null);
                	return;
                }
                
                // Broadcast the results to the UI thread
            	if(playlist!=null) {
					// Broadcast intent to signal to UI that playlist loaded
					if(playlist!=null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast is sent.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
            	}
            	// Otherwise the playlist was not loaded, possibly because the playlist file is missing
            	// or expired
            	else {
					// Broadcast intent to signal to UI that playlist did not load
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// Status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            		sendBroadcast(broadcastIntent);
            	}
            } 
            
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlist = null;
            	// Expansion builds on the current playlist, so a load or expansion must have
            	// succeeded first.
            	final Playlist sourcePlaylist = Audio348632_PlaylistManager.getCurrentPlaylist();
            	if(sourcePlaylist!=null) {
	            	final String playlistId = sourcePlaylist.id;
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String responseFileName = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename passes this test; savePlaylist then rejects it with
	            	// ERROR_SAVING.
	            	final boolean saveAfterExpanding = (!"".equals(responseFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	                	
	            	// Handle a cancellation requested before expanding
	            	if(cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	// Tell the UI that we have encountered an error
	                	broadcastError(null, sourcePlaylist.id);
	                	return;
	            	}
	            	// Expand the playlist, but only if the original playlist was loaded
	            	else if(sourcePlaylist!=null ) {
	                	Resources res = getResources();
	                	if(res!=null) {	    	                		
	        	            // Stored in the field before the tracks are added so a cancel from
	        	            // onStartCommand or onDestroy can reach the running builder.
	        	            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
	    	            	
	        	            if(expander!=null) {
		    	            	// Get strings
		    	            	String[] files = res.getStringArray(filesResId);
		    	            	String[] titles = res.getStringArray(titlesResId);
		    	            	String[] descriptions = res.getStringArray(descriptionsResId);
		    	            	String[] trackTypes = res.getStringArray(trackTypesResId);
	    	            		
		    	            	// Expand the playlist
		    	            	final Playlist.PlaylistBuilder pb = expander;
		    	            	pb.author = sourcePlaylist.author;
		    	            	pb.version = sourcePlaylist.version;
		    	            	pb.description = sourcePlaylist.description;
		    	            	pb.iconName = sourcePlaylist.iconName;
		    	            	playlist = pb.addTracks(files, titles, descriptions, trackTypes).build();
	        	            }
		            	}
	            	}
	            	// A cancel during the build is reported as CANCELLED_EXPANDING even if a
	            	// playlist came back; nothing is broadcast as expanded or saved.
	            	if(expander!=null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	// Tell the UI that we have encountered an error
	                	broadcastError(null, playlistId);
	            		return;
	            	}
	            	if(playlist!=null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	
		                // Broadcast the results to the UI thread
						// Broadcast intent to signal to UI that playlist loaded
						if(playlist!=null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current, so a later ACTION_SAVE writes
							// it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// Saving happens after the EXPANDED broadcast, and status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(playlist, responseFileName);
						}
	            	}
	            	else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	// Tell the UI that we have encountered an error
	                	broadcastError(null, playlistId);
	            	}
            	}
            	else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	// Tell the UI that we have encountered an error
                	broadcastError(null, null);
            	}
            } 
            
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	// Writes whichever playlist is current from the last load or expansion.
            	Playlist pl = Audio348632_PlaylistManager.getCurrentPlaylist();
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(pl, filename);
            } 
            
            else if(ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
	}
    
	// Input: filename
	private Playlist loadPlaylist(String filename, long maxMilliseconds) {
    	// Returns a playlist only if the file loaded and is fresh. Otherwise it returns null with
    	// status STALE, NOT_FOUND or ERROR_LOADING, or leaves status unchanged when the loader
    	// was cancelled.
    	Playlist playlist = null;
    	// Kept in the field before loading so a cancel can reach it.
    	storage = new Playlist.PlaylistLoader();
        if (storage != null) {
        	try {            		
        		// Load file and get the last modified date		
        		long nowMillis = System.currentTimeMillis();
        		storage.load(this, filename);
        		
        		// Loading may have been cancelled or may have failed
                if (storage.isCancelled() || storage.hasFailed()) {
                    if (storage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                else {
                	// Time elapsed since last saved in milliseconds
                	long elapsed = nowMillis-storage.lastModified;
                	// A maxMilliseconds of zero or less turns off the age check. Example: a file
                	// saved 25 h ago gives 90000000 ms elapsed, above the 86400000 default, so it
                	// is STALE. A save time in the future is also STALE.
                	if(maxMilliseconds > 0 && (elapsed < 0 || elapsed > maxMilliseconds)) {
                		// Either the clock went back or the elapsed time is greater than the max allowed
                		setStatus(PlaylistStatus.STALE);
                	}
                	else {
                		playlist = storage.createPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
                	}
                }
        	}
        	catch (FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
        	}
        	catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. Success
	 * broadcasts SAVED and returns; an IOException falls through to the error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
        if(pl!=null && filename!=null && !"".equals(filename)) {
        	// With status SAVING, onDestroy leaves this save alone.
        	setStatus(PlaylistStatus.SAVING);
    		// Save the playlist to file
    		storage = new Playlist.PlaylistLoader(pl);
            if (storage==null) {
            	return;
            }
	    	try {
            	storage.save(this, filename);
            	setStatus(PlaylistStatus.SAVED);
                // Broadcast that the playlist has been saved
        		Intent broadcastIntent = new Intent();
        		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        		sendBroadcast(broadcastIntent);
            	return;
	    	}
	    	catch(IOException e) {
	        	e.printStackTrace();
	    	}
        }
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	// Tell the UI that we have encountered an error
    	broadcastError(filename, null);
	} 
	
    /**
     * The field is set first because broadcastError reads it. commit() writes synchronously on the
     * worker thread, so a later getStatus sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
    	// Set the status field
    	this.status = status;
    	// Record the status in the Android-specific shared preferences
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(settings!=null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if(editor!=null) {
    			editor.putString(PREF_STATUS, status.name());
    			// Commit the edits!
    			editor.commit();
    		}
    	}
    }
	
    /**
     * Returns UNKNOWN when no status was ever stored. The stored string is always an enum name
     * written by setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// Get the status field
    	SharedPreferences settings = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(settings!=null && settings.contains(PREF_STATUS)) {
    		status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    static boolean isExpanding(ContextWrapper ctxWrapper) {
    	return (getStatus(ctxWrapper)==PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(ContextWrapper ctxWrapper) {
    	final PlaylistStatus status = getStatus(ctxWrapper);
    	// EXPANDING also counts as loading.
    	return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
    	final PlaylistStatus status = getStatus(ctxWrapper);
    	return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }
    
	/**
	 * Sends the status current at the time, so callers set the error status first. Filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(final String requestedFilename, final String sourcePlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Broadcast the status in which the error occurred
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Broadcast the filename that represents the requested playlist
    	if(requestedFilename!=null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, requestedFilename);
    	}
    	// Broadcast the playlist ID of the source playlist
    	if(sourcePlaylistId!=null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
    	}
		sendBroadcast(broadcastIntent);
	}

	////////////////////////////////////////////////////////
	///// Public Constants ////////////////////////////////
    //////////////////////////////////////////////////////
	
	static final String PREFS_NAME = "com.rentavik.blackpinkallsong.Audio348632.PlaylistManager";
	
	/**
	 * setStatus and getStatus must use the same file and key, or stored status is lost.
	 */
	static final String PREF_STATUS = "STATUS";
	
	/**
	 * Senders and receivers must use these exact extra keys.
	 */
	static final String EXTRA_STATUS = "com.rentavik.blackpinkallsong.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.rentavik.blackpinkallsong.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.rentavik.blackpinkallsong.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.rentavik.blackpinkallsong.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rentavik.blackpinkallsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.rentavik.blackpinkallsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = "com.rentavik.blackpinkallsong.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.rentavik.blackpinkallsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rentavik.blackpinkallsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Actions the service accepts. All broadcasts below carry CATEGORY_DEFAULT.
	 */
	public static final String ACTION_LOAD = "com.rentavik.blackpinkallsong.Audio348632.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.rentavik.blackpinkallsong.Audio348632.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.rentavik.blackpinkallsong.Audio348632.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.rentavik.blackpinkallsong.Audio348632.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.rentavik.blackpinkallsong.Audio348632.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.rentavik.blackpinkallsong.Audio348632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.rentavik.blackpinkallsong.Audio348632.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.rentavik.blackpinkallsong.Audio348632.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.rentavik.blackpinkallsong.Audio348632.PlaylistManager.broadcast.ERROR";	
}
