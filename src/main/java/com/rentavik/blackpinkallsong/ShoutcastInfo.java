package com.rentavik.blackpinkallsong;

/**
 * The status a Shoutcast server reports for its stream.
 */
public class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	/** Non-zero when the stream is online. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String songTitle = "";

	/**
	 * "No status": compared by reference.
	 */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle == null ? "" : songTitle;
	}
}
