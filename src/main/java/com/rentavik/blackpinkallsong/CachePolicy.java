package com.rentavik.blackpinkallsong;

import android.os.Environment;

/**
 * What the offline cache may do now. No Context is needed, so background tasks can ask.
 */
public final class CachePolicy {
	private CachePolicy() {
	}

	/**
	 * Downloaded files keep their cached mark.
	 */
	public static boolean isOfflineCacheEnabled() {
		return isStorageWritable();
	}

	/**
	 * Queued items are not fetched ahead of playback; a download starts only on request.
	 */
	public static boolean isPrecacheEnabled() {
		return false;
	}

	public static boolean isStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
