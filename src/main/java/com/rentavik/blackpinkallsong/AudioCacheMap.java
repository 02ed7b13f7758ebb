/*
 * Keeps one mutable CacheItem per name in a HashMap: writes create the entry on first use, and
 * reads of unknown names answer neutral defaults (an empty item, NONE, an empty path). Status
 * changes are stored under the lock but reported to the listener after it is released. Entries
 * move two ways, writeTo and readFrom for the file and writeToParcel with CREATOR for intents,
 * both in the same field order.
 */
package com.rentavik.blackpinkallsong;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The offline cache entries by track location. Every method is synchronized, as the screens'
 * cache tasks call it from background threads.
 */
public class AudioCacheMap implements CacheServiceHelper, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.rentavik.blackpinkallsong/cache/audio").getPath();
	}

	@Override
	public synchronized CacheItem getItem(String name) {
		CacheItem item = items.get(name);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized boolean contains(String name) {
		return items.containsKey(name);
	}

	@Override
	public synchronized boolean isDownloaded(String name) {
		CacheItem item = items.get(name);
		return item != null && item.cached;
	}

	@Override
	public synchronized void setDownloaded(String name, boolean downloaded) {
		// Writing to an unknown name creates its entry, so contains returns true for it
		// afterwards.
		entry(name).cached = downloaded;
	}

	@Override
	public synchronized void setProgress(String name, int progress) {
		entry(name).progress = progress;
	}

	@Override
	public synchronized CacheItem.CacheState getStatus(String name) {
		CacheItem item = items.get(name);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	@Override
	public void setStatus(String name, CacheItem.CacheState status) {
		synchronized (this) {
			entry(name).state = status;
		}
		// The listener is called outside the synchronized block, so its callback does not run
		// while this map is locked.
		notifyListener(name, status);
	}

	@Override
	public void setProgressAndStatus(String name, int progress, CacheItem.CacheState status) {
		synchronized (this) {
			CacheItem item = entry(name);
			item.progress = progress;
			item.state = status;
		}
		notifyListener(name, status);
	}

	@Override
	public synchronized void setPath(String name, String path) {
		entry(name).path = path;
	}

	@Override
	public synchronized String getPath(String name) {
		CacheItem item = items.get(name);
		return item != null && item.path != null ? item.path : "";
	}

	@Override
	public synchronized String getFileName(String name) {
		String path = getPath(name);
		return path.length() > 0 ? new File(path).getName() : "";
	}

	@Override
	public synchronized String getNewPath(String fromURI) {
		String extension = "";
		int slash = fromURI.lastIndexOf('/');
		int dot = fromURI.lastIndexOf('.');
		// The extension is kept only when the last dot follows the last slash and leaves at most
		// four characters after it: for .../song.mp3 the length minus dot is 4, so .mp3 is kept;
		// for .../a.b/track nothing is kept.
		if (dot > slash && fromURI.length() - dot <= 5) {
			extension = fromURI.substring(dot);
		}
		File file;
		int n = Math.abs(fromURI.hashCode());
		// Numbering starts at the absolute hash of the address and counts up until a name neither
		// exists on disk nor is stored as an entry's path, so two addresses with equal hashes get
		// track_N and track_N+1.
		do {
			file = new File(getCacheDirectory(), "track_" + n++ + extension);
		} while (file.exists() || isPathUsed(file.getPath()));
		return file.getPath();
	}

	@Override
	public synchronized void setListener(CacheListener listener) {
		this.listener = listener;
	}

	private boolean isPathUsed(String path) {
		for (CacheItem item : items.values()) {
			if (path.equals(item.path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Every caller holds the lock, which the unsynchronized HashMap needs.
	 */
	private CacheItem entry(String name) {
		CacheItem item = items.get(name);
		if (item == null) {
			item = new CacheItem();
			items.put(name, item);
		}
		return item;
	}

	private void notifyListener(String name, CacheItem.CacheState status) {
		CacheListener l;
		// Only the field read is locked; the copied reference is then checked and called, so a
		// concurrent setListener cannot change it in between.
		synchronized (this) {
			l = listener;
		}
		if (l != null) {
			l.onStatusChange(name, status);
		}
	}

	/**
	 * Writes the entries for AudioCacheSaver; readFrom reads them back.
	 */
	synchronized void writeTo(DataOutputStream out) throws IOException {
		// Count first, then per entry key, cached flag, state name, progress and path; readFrom
		// must read in this same order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeBoolean(item.cached);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
			out.writeUTF(item.path);
		}
	}

	/**
	 * @throws IllegalArgumentException when a saved state name is unknown
	 */
	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less yields an empty map.
		for (int n = in.readInt(); n > 0; n--) {
			CacheItem item = new CacheItem();
			String name = in.readUTF();
			item.cached = in.readBoolean();
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.path = in.readUTF();
			map.items.put(name, item);
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			dest.writeString(e.getKey());
			// The flag is written as 1 or 0 and read back with readInt() != 0.
			dest.writeInt(item.cached ? 1 : 0);
			dest.writeString(item.state.name());
			dest.writeInt(item.progress);
			dest.writeString(item.path);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Reads in the exact order writeToParcel wrote.
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = new CacheItem();
				String name = in.readString();
				item.cached = in.readInt() != 0;
				item.state = CacheItem.CacheState.valueOf(in.readString());
				item.progress = in.readInt();
				item.path = in.readString();
				map.items.put(name, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
