/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while CANCEL is acted on in onStartCommand on the main thread so it can reach work already
 * running. The static currentPlaylist is the shared result: EXPAND and SAVE read it, and a
 * successful LOAD or EXPAND replaces it before broadcasting. Each step records a PlaylistStatus
 * both in the status field and in private SharedPreferences, which other components read through
 * the static getStatus helpers. Outcomes go out as default-category broadcasts: loaded, not
 * loaded, expanded, saved, or an error carrying the status and the filename or playlist id.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio348610_PlaylistManager extends IntentService {
	
	/**
	 * Static so it survives between service instances and can be set or read by other classes
	 * without binding to the service.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy, on the
	 * main thread, read them to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true here, so once CANCEL arrives every later LOAD or EXPAND handled by
	 * this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
		
	}

	public Audio348610_PlaylistManager() {
		super("Audio348610_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Stop unfinished work, unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, even while saving.
		if (expander != null) {
			if (expander.isStarted() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL still goes on to super, so it is queued and later reaches onHandleIntent, where
		// it does nothing.
		if (intent != null) {
			if ("com.rentavik.blackpinkallsong.Audio348610.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.rentavik.blackpinkallsong.Audio348610.PlaylistManager.action.LOAD".equals(action)) {
				// LOAD PLAYLIST
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILENAME");
				// Get the maximum age that the playlist can be before it is considered "stale"
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.rentavik.blackpinkallsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);
				// A maximum age of 0 or less turns the staleness check off in loadPlaylist; a null
				// or empty filename is reported as ERROR_LOADING without reading storage.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Make sure that we're still not cancelled after loading
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						// Cancellation wins over the load result, replacing whatever status
						// loadPlaylist set.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Send the broadcast indicating
						// that the playlist was loaded successfully
						if (playlist != null) {
							// Status is still FRESH from loadPlaylist; currentPlaylist is replaced
							// before sending so receivers calling getCurrentPlaylist see the new
							// one.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.rentavik.blackpinkallsong.Audio348610.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Remember the playlist
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILENAME", 
									filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Here loadPlaylist has left STALE, NOT_FOUND or ERROR_LOADING, which
						// receivers get in the status extra.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.rentavik.blackpinkallsong.Audio348610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.STATUS", 
								status.name());
						broadcastIntent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILENAME", 
								filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.rentavik.blackpinkallsong.Audio348610.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND PLAYLIST
				setStatus(PlaylistStatus.EXPANDING);
				// Copied once so the whole expansion works on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist localPlaylist = currentPlaylist;
				if (localPlaylist != null) {
					Playlist playlist = null;
					boolean saveAfterExpanding = false;
					final String localPlaylistId = localPlaylist.id;
					// All four resource ids must be supplied: a missing extra reads as 0, and
					// getStringArray throws Resources.NotFoundException for that id.
					final int filesResId = intent.getIntExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILENAME");
					// A null filename passes this test too; savePlaylist then rejects it and
					// reports ERROR_SAVING after the expanded broadcast.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, localPlaylist.id);
						return;
					} else if (localPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Kept in the field so CANCEL or onDestroy can stop the build; the
							// builder gets the current playlist's id, title and metadata plus the
							// four resource arrays.
							expander = new Playlist.PlaylistBuilder(localPlaylist.id, localPlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder builder = expander;
								builder.description = localPlaylist.description;
								builder.version = localPlaylist.version;
								builder.author = localPlaylist.author;
								builder.iconName = localPlaylist.iconName;
								playlist = builder
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Make sure that we haven't been cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, localPlaylistId);
					} else if (playlist != null) {
						// EXPANDED is set before the broadcast; an optional save afterwards moves
						// the status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// Remember the playlist
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.rentavik.blackpinkallsong.Audio348610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.PLAYLIST_ID", 
									playlist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// SAVE PLAYLIST
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, localPlaylistId);
					}
				} else {
					// With no current playlist the error broadcast carries neither filename nor
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.rentavik.blackpinkallsong.Audio348610.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE PLAYLIST
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds now; a null playlist or a null or empty
				// filename ends in ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.rentavik.blackpinkallsong.Audio348610.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
		Playlist playlist = null;
		// Each load gets a fresh loader, stored in the field so CANCEL can mark it cancelled
		// mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Set the time that we're checking the freshness against
				final long curTimeMillisecs = System.currentTimeMillis();
				// The time was read before loading so the load's own duration never adds to the
				// age. A cancelled but not failed load returns null with status still LOADING, and
				// onHandleIntent reports the cancellation.
				loader.load(this, filename);
				// Make sure that we're still not cancelled
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check the playlist age
					final long modifiedTimeMillisecs = loader.lastModified;
					// Example: with the default one-day limit, a file modified 25 hours ago is
					// STALE and no playlist is returned; a modification time in the future gives a
					// negative difference and is STALE too.
					long millisecsSinceUpdate = curTimeMillisecs - modifiedTimeMillisecs;
					final long maxAge = maxPlaylistAge;
					// Ignore this if 0 used
					// Ignore silly date differences
					if (maxAge > 0 && (millisecsSinceUpdate < 0 || millisecsSinceUpdate > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist, a null or empty filename, or an IOException from save all leave saved
		// false and end in the single error path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save gets its own loader in the field; onDestroy leaves it alone because the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				// Send the broadcast indicating that the playlist was successfully saved
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.rentavik.blackpinkallsong.Audio348610.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILENAME", 
						filename);
				sendBroadcast(broadcastIntent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component right after sees the
	 * new value; the field copy feeds broadcasts and onDestroy.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences appSettings = getSharedPreferences(
				"com.rentavik.blackpinkallsong.Audio348610.PlaylistManager", Context.MODE_PRIVATE);
		if (appSettings != null) {
			final SharedPreferences.Editor ed = appSettings.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Reads the same preferences file setStatus writes; UNKNOWN means no status has been stored
	 * yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences appSettings = cw.getSharedPreferences(
				"com.rentavik.blackpinkallsong.Audio348610.PlaylistManager", Context.MODE_PRIVATE);
		if (appSettings != null && 
				appSettings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(appSettings.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These checks reflect only the last stored status, which stays in preferences across process
	 * restarts.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The status extra comes from the status field, so each caller sets the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.rentavik.blackpinkallsong.Audio348610.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.rentavik.blackpinkallsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}

}
