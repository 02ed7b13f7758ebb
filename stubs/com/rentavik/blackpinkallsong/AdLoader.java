// Stand-in for the ad service: it loads and shows no ad, and leaves the ad container empty.
package com.rentavik.blackpinkallsong;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
	private AdLoader() {
	}

	public static void loadAds(Activity activity, LinearLayout container) {
		if (container != null) {
			container.removeAllViews();
		}
	}

	public static void refresh() {
	}
}
