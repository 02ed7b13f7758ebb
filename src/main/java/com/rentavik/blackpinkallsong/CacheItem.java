package com.rentavik.blackpinkallsong;

/**
 * One entry of the offline cache: where the file is, how far it got and whether it is usable.
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, READY, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public boolean cached;
	public CacheState state = CacheState.NONE;
	public int progress;
	public String path = "";

	public static CacheItem empty() {
		return new CacheItem();
	}
}
