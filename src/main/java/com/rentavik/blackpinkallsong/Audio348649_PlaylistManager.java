/*
 * Loads, expands and saves a playlist on a worker thread, keeps the working playlist in a static
 * field shared between requests, and reports each outcome by broadcast. onStartCommand runs on the
 * main thread and handles cancel requests at once by raising a flag and marking the active loader
 * or builder. onHandleIntent then takes load, expand and save requests one at a time. Every status
 * change goes through setStatus, which updates the in-memory field and writes the enum name to
 * private shared preferences, so the static getStatus helpers can read it from other components.
 * Expanding needs a current playlist, set by an earlier load or by setCurrentPlaylist.
 */
package com.rentavik.blackpinkallsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.rentavik.blackpinkallsong.Playlist.PlaylistBuilder;
import com.rentavik.blackpinkallsong.Playlist.PlaylistLoader;
import com.rentavik.blackpinkallsong.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio348649_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance: successful load and expand requests replace it, and save requests
	 * read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistLoader store;
	private volatile PlaylistBuilder expander;
	/**
	 * Once a cancel request sets this flag it stays set for this service instance, so later load
	 * or expand requests handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio348649_PlaylistManager() {
		super("Audio348649_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Stops a load still in progress and cancels a builder that has started or is running before
	 * the service goes away.
	 */
	@Override
	public void onDestroy() {
		// an unfinished save is left to complete
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isLoading() || store.isSaving()) {
					// Marking the loader's state directly is what loadPlaylist and onHandleIntent
					// later see through isCancelled.
					store.state = LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isStarted() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect during a
	 * running request instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
		// arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Requests are handled one at a time, in the order they arrive.
		if (intent != null) {
			String filename;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A maxAge of zero or less turns off the freshness check in loadPlaylist.
				final long maxAge = intent.getLongExtra(
						EXTRA_ALLOWABLE_MAX_AGE, DEFAULT_ALLOWABLE_MAX_AGE);
				// A missing or empty filename is rejected before any loader is made, and the error
				// broadcast carries ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loading returns and outranks the result, so even a
				// loaded playlist is dropped. A builder left cancelled by an earlier expand
				// request also counts.
				if (cancelled || (store != null && store.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					Intent loadFailedIntent = new Intent();
					loadFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
					loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(loadFailedIntent);
				} else if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast, so receivers calling
					// getCurrentPlaylist see the new one.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(loadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String oldPlaylistId;
				Playlist newPlaylist;
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] tracktypes;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int tracktypesResId;
				boolean saveNow;

				// The new playlist copies the current one's id, title and metadata and adds tracks
				// from four string-array resources whose ids come from the extras, each defaulting
				// to 0.
				if (currentPlaylist != null) {
					oldPlaylistId = currentPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					tracktypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. For example, with no filename and the
					// save flag true, saveNow is true and savePlaylist then reports ERROR_SAVING.
					saveNow = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						newPlaylist = null;
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistBuilder(currentPlaylist.id,
									currentPlaylist.title);
							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources
										.getStringArray(descriptionsResId);
								tracktypes = resources
										.getStringArray(tracktypesResId);
								expander.description = currentPlaylist.description;
								expander.version = currentPlaylist.version;
								expander.author = currentPlaylist.author;
								expander.iconName = currentPlaylist.iconName;
								// The four arrays are passed together as parallel track data.
								newPlaylist = expander.addTracks(files, titles,
										descriptions, tracktypes).build();
							} else {
								newPlaylist = null;
							}
						} else
							newPlaylist = null;
					} else
						newPlaylist = null;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A builder cancelled during the build takes the cancelled branch even when build
				// returned a playlist.
				if (expander == null || !expander.isCancelled()) {
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						// The save comes after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
						if (saveNow) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// If there is no current playlist, or the filename is null or empty, savePlaylist
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when the load finished without failing or being cancelled and the
	 * data is fresh enough. Otherwise it returns null and leaves a status explaining why.
	 */
	private Playlist loadPlaylist(String filename, long storedMaxAgeInMillisecs) {
		store = new PlaylistLoader();
		Playlist thisList = null;
		if (store != null) {
			try {
				// The time is read before loading, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					long age = now - store.lastModified;
					// With the one-day default of 86,400,000 ms and data modified two hours ago,
					// the age is 7,200,000 and the data is FRESH. A lastModified later than now
					// gives a negative age and counts as STALE unless the check is off.
					if (storedMaxAgeInMillisecs <= 0
							|| (age >= 0 && age <= storedMaxAgeInMillisecs)) {
						thisList = store.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return thisList;
	}

	/**
	 * Replacing store with a loader that wraps the playlist lets onDestroy and cancel requests see
	 * the save in progress. Success returns early, while rejected input or an IOException falls
	 * through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist newPlaylist, String filename) {
		if (newPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistLoader(newPlaylist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so by the time a caller sends its broadcast the stored status
	 * already matches.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences info = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (info != null) {
			SharedPreferences.Editor editor = info.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status that setStatus stored and gives UNKNOWN when the key is absent. A stored
	 * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences info = wrapper.getSharedPreferences(PREF_FILE,
				Context.MODE_PRIVATE);
		if (info != null) {
			if (info.contains(PREF_KEY_STATUS)) {
				final String strStatus = info.getString(PREF_KEY_STATUS,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(strStatus);
			}
		}
		return status;
	}

	/**
	 * These checks read the stored status rather than the in-memory field, so they work from any
	 * ContextWrapper without a service instance.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sends the current status field, so callers set the status first. The filename and id extras
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(errorIntent);
	}

	/**
	 * One day, used when a load request gives no max age.
	 */
	private static final long DEFAULT_ALLOWABLE_MAX_AGE = DateUtils.DAY_IN_MILLIS;

	/**
	 * Request actions matched in onStartCommand and onHandleIntent.
	 */
	private static final String ACTION_LOAD = "com.rentavik.blackpinkallsong.Audio348649.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.rentavik.blackpinkallsong.Audio348649.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.rentavik.blackpinkallsong.Audio348649.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.rentavik.blackpinkallsong.Audio348649.PlaylistManager.action.CANCEL";

	/**
	 * Result actions for receivers. Every broadcast is sent with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.rentavik.blackpinkallsong.Audio348649.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.rentavik.blackpinkallsong.Audio348649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.rentavik.blackpinkallsong.Audio348649.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.rentavik.blackpinkallsong.Audio348649.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.rentavik.blackpinkallsong.Audio348649.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by requests and result broadcasts. EXTRA_STATUS holds a PlaylistStatus
	 * name.
	 */
	public static final String EXTRA_FILENAME = "com.rentavik.blackpinkallsong.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.rentavik.blackpinkallsong.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.rentavik.blackpinkallsong.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rentavik.blackpinkallsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.rentavik.blackpinkallsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.rentavik.blackpinkallsong.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.rentavik.blackpinkallsong.PlaylistManager.extra.STATUS";
	public static final String EXTRA_ALLOWABLE_MAX_AGE = "com.rentavik.blackpinkallsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rentavik.blackpinkallsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Private preferences file and key under which the status name is stored.
	 */
	private static final String PREF_FILE = "com.rentavik.blackpinkallsong.Audio348649.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

}
