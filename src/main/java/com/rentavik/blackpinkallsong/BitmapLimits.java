package com.rentavik.blackpinkallsong;

/**
 * The largest bitmap the hardware canvas takes, as last recorded by MaxTextureSizeLinearLayout.
 */
public final class BitmapLimits {
	public static int maxWidth = 2048;
	public static int maxHeight = 2048;

	private BitmapLimits() {
	}
}
