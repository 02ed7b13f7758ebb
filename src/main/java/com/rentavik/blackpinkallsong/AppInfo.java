package com.rentavik.blackpinkallsong;

import android.content.Context;

/**
 * The app's name and accent color.
 */
public final class AppInfo {
	private AppInfo() {
	}

	public static int getAccentColor(Context context) {
		return ThemeUtils.getAttributeColor(context, R.attr.colorAccent);
	}

	/**
	 * The app's label; the accent color is not part of it.
	 */
	public static String getAppName(Context context, int accentColor) {
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
