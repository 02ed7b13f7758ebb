package com.rentavik.blackpinkallsong;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen with the play cursor, the play order and the shuffle and repeat modes.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

	public enum LoadMode { AUTOMATIC }

	/**
	 * MANUAL is a user's next; AUTOMATIC follows the end of a track and obeys the repeat mode.
	 */
	public enum AdvanceType { MANUAL, AUTOMATIC }

	public String id;
	public String title;
	public String description;
	public String author;
	public String iconName;
	public String version;
	public String folder;
	public String callbackClassName;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** Item indexes in shuffled play order, followed while playlistMode is SHUFFLE. */
	private final List<Integer> order = new ArrayList<Integer>();
	private int currentIndex = -1;

	/**
	 * True when the arrays hold a playlist entry, which is expanded into its tracks in the
	 * background. The arrays are passed types first, then files.
	 */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArrayRes);
		String[] files = res.getStringArray(filesArrayRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before two playlists are compared; the comparisons need no preparation.
	 */
	public static void prepare() {
	}

	/**
	 * The same tracks by location, in any order. False for null.
	 */
	public boolean hasSameTracks(Playlist other) {
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		List<String> mine = locations(items);
		List<String> theirs = locations(other.items);
		Collections.sort(mine);
		Collections.sort(theirs);
		return mine.equals(theirs);
	}

	/**
	 * The same tracks in the same play order.
	 */
	public boolean hasSameOrder(Playlist other) {
		if (other == this) {
			return true;
		}
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			String a = items.get(indexAt(i)).location;
			String b = other.items.get(other.indexAt(i)).location;
			if (a == null ? b != null : !a.equals(b)) {
				return false;
			}
		}
		return true;
	}

	public boolean isSame(Object other) {
		return this == other;
	}

	/**
	 * A new random play order; the current track moves to its front.
	 */
	public void shuffle() {
		Collections.shuffle(order, new Random());
		if (currentIndex != -1) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * An invalid index clears the current track.
	 */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public String getItemLocation(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.location;
	}

	/**
	 * Moves to the previous track in play order, from the first to the last.
	 */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		int position = positionOf(currentIndex);
		position = position <= 0 ? items.size() - 1 : position - 1;
		currentIndex = indexAt(position);
	}

	/**
	 * Moves to the next track in play order. A manual move goes from the last track to the first.
	 * After a track ends, ONE_TRACK stays, ALL_TRACKS goes round, and OFF stops after the last
	 * track, leaving no current track.
	 */
	public void next(AdvanceType type) {
		if (items.isEmpty()) {
			return;
		}
		if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return;
		}
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
				currentIndex = -1;
				return;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
	}

	/**
	 * The item index at a place in play order: the shuffled order in SHUFFLE, the list's own
	 * order otherwise.
	 */
	private int indexAt(int position) {
		return playlistMode == PlaylistMode.SHUFFLE ? order.get(position) : position;
	}

	/**
	 * The place of an item index in play order; -1 for -1.
	 */
	private int positionOf(int index) {
		return playlistMode == PlaylistMode.SHUFFLE ? order.indexOf(index) : index;
	}

	public int size() {
		return items.size();
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfLocation(String location) {
		for (int i = 0; i < items.size(); i++) {
			String l = items.get(i).location;
			if (l != null && l.equals(location)) {
				return i;
			}
		}
		return -1;
	}

	private void add(AudioItem item) {
		order.add(items.size());
		items.add(item);
	}

	private static List<String> locations(List<AudioItem> list) {
		List<String> result = new ArrayList<String>();
		for (AudioItem item : list) {
			result.add(String.valueOf(item.location));
		}
		return result;
	}

	/**
	 * Builds a playlist: on a screen from its resource arrays, or in a PlaylistManager from
	 * arrays whose playlist entries are expanded into their tracks.
	 */
	public static class PlaylistBuilder {
		public String cacheFileName;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String callbackClassName;
		public String description;
		public String version;
		public String author;
		public String iconName;

		private String id;
		private String title;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		/** From the first addTracks until build returns. */
		private volatile boolean started;
		/** While addTracks reads the entries. */
		private volatile boolean running;
		private volatile boolean cancelled;
		/** A playlist entry could not be fetched or read. */
		private volatile boolean failed;

		public PlaylistBuilder(Context context) {
			title = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds one track per entry of the four arrays, which have the same length.
		 */
		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/**
		 * Adds one track per entry. A playlist entry is fetched and its tracks are added in its
		 * place; one that cannot be fetched or read makes build return null. Runs on a worker thread.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.parse(i < types.length ? types[i] : null);
					String trackTitle = i < titles.length ? titles[i] : "";
					String trackDescription = i < descriptions.length ? descriptions[i] : "";
					if (type == AudioItem.TrackType.PLAYLIST) {
						expand(files[i], trackDescription);
					}
					else {
						tracks.add(new AudioItem(trackTitle, trackDescription, files[i], type));
					}
				}
			} finally {
				running = false;
			}
			return this;
		}

		/**
		 * Null when cancelled or when a playlist entry could not be fetched or read.
		 */
		public Playlist build() {
			try {
				return cancelled || failed ? null : newPlaylist();
			} finally {
				started = false;
			}
		}

		private Playlist newPlaylist() {
			Playlist playlist = new Playlist();
			playlist.id = id != null ? id : cacheFileName;
			playlist.title = title;
			playlist.description = description;
			playlist.version = version;
			playlist.author = author;
			playlist.iconName = iconName;
			playlist.loadMode = loadMode;
			playlist.playlistMode = playlistMode;
			playlist.repeatMode = repeatMode;
			playlist.callbackClassName = callbackClassName;
			for (AudioItem track : tracks) {
				playlist.add(track);
			}
			if (playlistMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public boolean isStarted() {
			return started;
		}

		public boolean isRunning() {
			return running;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * Reads an M3U or PLS playlist and adds its entries, relative ones resolved against it.
		 */
		private void expand(String location, String trackDescription) {
			BufferedReader reader = null;
			try {
				URL base = new URL(location);
				URLConnection connection = base.openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String extInfTitle = null;
				List<String> plsFiles = new ArrayList<String>();
				List<String> plsTitles = new ArrayList<String>();
				String line;
				while ((line = reader.readLine()) != null && !cancelled) {
					line = line.trim();
					if (line.length() == 0) {
						continue;
					}
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						extInfTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
					}
					else if (line.startsWith("#") || line.startsWith("[")) {
						continue;
					}
					else if (line.matches("(?i)File\\d+=.*")) {
						setAt(plsFiles, line);
					}
					else if (line.matches("(?i)Title\\d+=.*")) {
						setAt(plsTitles, line);
					}
					else if (!line.matches("[A-Za-z]+\\d*=.*")) {
						String url = new URL(base, line).toString();
						tracks.add(new AudioItem(extInfTitle != null ? extInfTitle : url, trackDescription, url, AudioItem.TrackType.URL));
						extInfTitle = null;
					}
				}
				for (int i = 0; i < plsFiles.size(); i++) {
					if (plsFiles.get(i) == null) {
						continue;
					}
					String url = new URL(base, plsFiles.get(i)).toString();
					String plsTitle = i < plsTitles.size() && plsTitles.get(i) != null ? plsTitles.get(i) : url;
					tracks.add(new AudioItem(plsTitle, trackDescription, url, AudioItem.TrackType.URL));
				}
			} catch (IOException e) {
				failed = true;
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						// nothing to do
					}
				}
			}
		}

		private static void setAt(List<String> list, String line) {
			int eq = line.indexOf('=');
			int n = Integer.parseInt(line.substring(0, eq).replaceAll("\\D", "")) - 1;
			while (list.size() <= n) {
				list.add(null);
			}
			if (n >= 0) {
				list.set(n, line.substring(eq + 1).trim());
			}
		}
	}

	/**
	 * Saves a playlist to, and loads one from, a JSON file in the app's files.
	 */
	public static class PlaylistLoader {
		public enum LoadState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.IDLE;
		/** When the loaded file was saved, in milliseconds. */
		public long lastModified;

		private final Playlist source;
		private JSONObject data;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			source = playlist;
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isSaving() {
			return state == LoadState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		public void load(Context context, String fileName) throws IOException {
			setState(LoadState.LOADING);
			File file = new File(context.getFilesDir(), fileName);
			InputStream in = new FileInputStream(file);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				StringBuilder text = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					if (isCancelled()) {
						return;
					}
					text.append(line).append('\n');
				}
				data = new JSONObject(text.toString());
				lastModified = file.lastModified();
				setState(LoadState.DONE);
			} catch (JSONException e) {
				setState(LoadState.FAILED);
			} finally {
				in.close();
			}
		}

		public Playlist createPlaylist(Context context) {
			if (data == null) {
				return null;
			}
			try {
				PlaylistBuilder builder = new PlaylistBuilder(data.optString("id", null), data.optString("title", null));
				builder.description = data.optString("description", null);
				builder.author = data.optString("author", null);
				builder.iconName = data.optString("iconName", null);
				builder.version = data.optString("version", null);
				builder.callbackClassName = data.optString("callbackClassName", null);
				builder.playlistMode = PlaylistMode.valueOf(data.getString("playlistMode"));
				builder.repeatMode = RepeatMode.valueOf(data.getString("repeatMode"));
				JSONArray tracks = data.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(t.optString("title", null), t.optString("description", null),
							t.optString("location", null), AudioItem.TrackType.valueOf(t.getString("source")));
					builder.tracks.add(item);
				}
				Playlist playlist = builder.build();
				playlist.folder = data.optString("folder", null);
				return playlist;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.FAILED;
				return null;
			}
		}

		/**
		 * @throws java.io.InterruptedIOException when cancelled before the file is written
		 */
		public void save(Context context, String fileName) throws IOException {
			setState(LoadState.SAVING);
			try {
				JSONObject json = new JSONObject();
				json.put("id", source.id);
				json.put("title", source.title);
				json.put("description", source.description);
				json.put("author", source.author);
				json.put("iconName", source.iconName);
				json.put("version", source.version);
				json.put("folder", source.folder);
				json.put("callbackClassName", source.callbackClassName);
				json.put("playlistMode", source.playlistMode.name());
				json.put("repeatMode", source.repeatMode.name());
				JSONArray tracks = new JSONArray();
				for (AudioItem item : source.items) {
					JSONObject t = new JSONObject();
					t.put("title", item.title);
					t.put("description", item.description);
					t.put("location", item.location);
					t.put("source", item.source.name());
					tracks.put(t);
				}
				json.put("tracks", tracks);
				if (isCancelled()) {
					throw new java.io.InterruptedIOException("cancelled");
				}
				Writer out = new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(), fileName)), "UTF-8");
				try {
					out.write(json.toString());
				} finally {
					out.close();
				}
				setState(LoadState.DONE);
			} catch (JSONException e) {
				setState(LoadState.FAILED);
				throw new IOException(e);
			}
		}

		/**
		 * A cancel from another thread is never overwritten.
		 */
		private void setState(LoadState result) {
			if (state != LoadState.CANCELLED) {
				state = result;
			}
		}
	}
}
