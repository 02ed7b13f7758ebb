package com.rentavik.blackpinkallsong;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a file, a remote file, a live stream, or a playlist that
 * expands into tracks.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kinds named by the screens' *_track_types arrays.
	 */
	public enum TrackType {
		ASSET, FILE, URL, STREAM, PLAYLIST;

		/**
		 * A live stream has no tags, is never cached and cannot be set as a sound.
		 */
		public boolean isLive() {
			return this == STREAM;
		}

		static TrackType parse(String type) {
			for (TrackType t : values()) {
				if (t.name().equalsIgnoreCase(type == null ? "" : type.trim())) {
					return t;
				}
			}
			return URL;
		}
	}

	public String title;
	public String description;
	public String location;
	public String songTitle;
	public String artist;
	public String album;
	public String year;
	public TrackType source = TrackType.URL;

	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.URL);

	public AudioItem(String title, String description, String location, TrackType source) {
		this.title = title;
		this.description = description;
		this.location = location;
		this.source = source;
	}

	/**
	 * The location is a network address.
	 */
	public boolean isRemote() {
		return location != null && (location.startsWith("http://") || location.startsWith("https://"));
	}

	/**
	 * A remote file that may be kept in the offline cache.
	 */
	public boolean isCacheable() {
		return isRemote() && !source.isLive();
	}

	public boolean isAsset() {
		return source == TrackType.ASSET;
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && other != EMPTY && this != EMPTY && location != null && location.equals(other.location);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.equals(b));
	}

	/**
	 * "No current track": it matches no row.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(location);
		dest.writeString(songTitle);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.URL);
			item.songTitle = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.source = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
