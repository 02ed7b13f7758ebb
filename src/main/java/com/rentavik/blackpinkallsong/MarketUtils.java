package com.rentavik.blackpinkallsong;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Picks the app store the device reports and opens store links.
 */
public final class MarketUtils {
	private MarketUtils() {
	}

	/**
	 * An Amazon device, whose store takes amzn:// links.
	 */
	public static boolean isAmazon() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * The Amazon id of the app a "details?id=" sublink names, or "".
	 */
	public static String getAmazonId(String sublink) {
		String id = Uri.parse("market://" + sublink).getQueryParameter("id");
		return id == null || sublink.startsWith("details?") == false ? "" : "android?p=" + id;
	}

	/**
	 * A Barnes & Noble device, whose store takes its own links.
	 */
	public static boolean isAlternateMarket() {
		return "BarnesAndNoble".equalsIgnoreCase(Build.MANUFACTURER.replaceAll("[^A-Za-z]", ""));
	}

	/**
	 * The alternate store's link for the sublink's "ean" parameter, or "" when it has none.
	 */
	public static String getAlternateMarketId(Context context, String sublink) {
		String ean = Uri.parse("market://" + sublink).getQueryParameter("ean");
		return ean == null ? "" : "bnmarket://apps/details?ean=" + ean;
	}

	/**
	 * Opens uri, or fallbackUrl when no app handles it.
	 */
	public static void openLink(Context context, String uri, String fallbackUrl) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			intent.setData(Uri.parse(fallbackUrl));
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			intent.setData(Uri.parse(fallbackUrl));
			context.startActivity(intent);
		}
	}
}
