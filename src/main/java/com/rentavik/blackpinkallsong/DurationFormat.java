package com.rentavik.blackpinkallsong;

import java.util.Locale;

/**
 * Formats a duration in milliseconds as m:ss.
 */
public final class DurationFormat {
	private DurationFormat() {
	}

	public static String format(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
