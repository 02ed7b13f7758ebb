/*
 * Checks which link Market259951.runIntent starts for a given device maker and sublink, by reading
 * the data of the next activity that the shadow application recorded as started. open swaps
 * Build.MANUFACTURER for the call and restores it in finally. When a sublink is given, open passes
 * a context whose resources return that sublink for R.string.Market259951_sublink. A store app is
 * made to exist by giving the shadow package manager an activity with a market-scheme VIEW filter.
 */
package com.rentavik.blackpinkallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * J18: Market259951.runIntent opens the store the device reports, or the web page when no app takes the link.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {
	private static final String ID = "com.rentavik.blackpinkallsong";

	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs runIntent as a device of the given maker; a non-null sublink replaces the shipped one. */
	private String open(String maker, final String sublink) {
		String realMaker = Build.MANUFACTURER;
		// Build.MANUFACTURER is a static final field, so it is set by reflection; the finally
		// block puts the real value back even when runIntent throws.
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
		try {
			new Market259951().runIntent(sublink == null ? app : withSublink(sublink));
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", realMaker);
		}
		Intent started = shadowOf(app).getNextStartedActivity();
		// null means runIntent started nothing.
		return started == null ? null : started.getDataString();
	}

	@SuppressWarnings("deprecation")
	private Context withSublink(final String sublink) {
		Resources real = app.getResources();
		// Only the sublink's string id is answered differently; every other lookup goes to the
		// real resources.
		final Resources res = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == R.string.Market259951_sublink ? sublink : super.getString(id);
			}
		};
		return new ContextWrapper(app) {
			@Override
			public Context getApplicationContext() {
				// Returns itself so that code asking for the application context still gets the
				// replaced resources.
				return this;
			}

			@Override
			public Resources getResources() {
				return res;
			}
		};
	}

	@Test
	public void shippedLinkOpensTheStoreAppOrItsWebPage() {
		// No activity takes a market link yet, so the web address is expected.
		assertEquals("http://play.google.com/store/apps/details?id=" + ID, open("Google", null));

		ComponentName store = new ComponentName("store.app", "store.app.Details");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("market");
		// Registering the activity and a VIEW filter with the market scheme lets the link resolve,
		// so the market link itself is started.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
		assertEquals("market://details?id=" + ID, open("Google", null));
	}

	@Test
	public void webFallbackFollowsTheSublinkKind() {
		// A dev sublink falls back to an https web address and a search sublink to an http one.
		assertEquals("https://play.google.com/store/apps/dev?id=5", open("Google", "dev?id=5"));
		assertEquals("http://play.google.com/store/search?q=tones", open("Google", "search?q=tones"));
	}

	@Test
	public void amazonDeviceOpensItsStoreOrShowsTheToast() {
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + ID, open("Amazon", null));

		// With this maker, a dev sublink starts nothing and shows the unable_to_open_market_link
		// toast instead.
		assertNull(open("Amazon", "dev?id=5"));
		assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alternateStoreOpensOnlyAnEanLink() {
		assertEquals("http://www.barnesandnoble.com/w/?ean=2940000000001", open("BarnesAndNoble", "details?ean=2940000000001"));
		// With this maker only an ean link opens; the shipped link starts nothing and shows no
		// toast.
		assertNull(open("BarnesAndNoble", null));
		assertNull(ShadowToast.getLatestToast());
	}
}
