package com.rentavik.blackpinkallsong;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Picks the app store from the maker the device reports and opens store links.
 */
public final class MarketUtils {
	private MarketUtils() {
	}

	/**
	 * A device whose store takes amzn:// links.
	 */
	public static boolean isAmazon() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * The store path ("android?p=" and the id) of the app a "details?id=" sublink names, or "".
	 */
	public static String getAmazonId(String sublink) {
		String id = sublink.startsWith("details?") ? Uri.parse("market://" + sublink).getQueryParameter("id") : null;
		return id == null ? "" : "android?p=" + id;
	}

	/**
	 * A device whose own store finds apps by their "ean" number.
	 */
	public static boolean isAlternateMarket() {
		return "BarnesAndNoble".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * The web link of the product the sublink's "ean" parameter names, or "" when it has none.
	 */
	public static String getAlternateMarketUrl(Context context, String sublink) {
		String ean = Uri.parse("market://" + sublink).getQueryParameter("ean");
		return ean == null ? "" : "http://www.barnesandnoble.com/w/?ean=" + ean;
	}

	/**
	 * Opens uri, or fallbackUrl when no app handles uri. The context may be any context, so the
	 * activity starts in a new task.
	 */
	public static void openLink(Context context, String uri, String fallbackUrl) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			intent.setData(Uri.parse(fallbackUrl));
		}
		context.startActivity(intent);
	}
}
