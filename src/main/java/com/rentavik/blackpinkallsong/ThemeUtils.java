package com.rentavik.blackpinkallsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and styles from the current theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The resource the theme attribute points at, or 0.
	 */
	public static int getAttributeResourceId(Context context, int attrRes) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attrRes, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
			return value.data;
		}
		return 0;
	}

	public static Context obtainStyle(Context context, int styleRes) {
		return new ContextThemeWrapper(context, styleRes);
	}

	/**
	 * The style's primary text color: the color of an active control.
	 */
	public static int getPrimaryTextColor(Context style) {
		return getAttributeColor(style, android.R.attr.textColorPrimary);
	}

	/**
	 * The style's secondary text color, for an inactive control; the fallback when it has none.
	 */
	public static int getSecondaryTextColor(Context style, int fallback) {
		TypedArray a = style.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}

	public static int getAttributeColor(Context context, int attrRes) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attrRes});
		try {
			return a.getColor(0, Color.BLACK);
		} finally {
			a.recycle();
		}
	}
}
