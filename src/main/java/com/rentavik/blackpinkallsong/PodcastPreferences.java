package com.rentavik.blackpinkallsong;

import android.content.Context;

/**
 * The player settings; the app has one player type.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
