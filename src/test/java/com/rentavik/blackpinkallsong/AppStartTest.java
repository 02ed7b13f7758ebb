/*
 * Resolves the launcher activity from the manifest, binds it to a real AudioService and starts it.
 * It then checks that the screen shows the app title, one row per entry of the track-title array
 * in the same order, and the play button, seek bar and track title view.
 */
package com.rentavik.blackpinkallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher would: the manifest's MAIN/LAUNCHER activity, under Robolectric.
 * It prints what the screen shows: its title and one line per row.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherActivityShowsTitleRowsAndControls() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		// Exactly one launcher activity must match, so the class loaded below is unambiguous.
		assertEquals(1, found.size());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
		// The service is connected before the activity is built, so the bindService call made
		// during setup is answered with the real binder.
		AppServices.connectAudioService();

		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs the work that setup posted to the main looper, such as the bound service's
		// connection callback, before the screen is read.
		shadowOf(Looper.getMainLooper()).idle();

		String title = String.valueOf(((AppCompatActivity) activity).getSupportActionBar().getTitle());
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// rowTitles first lays the list out at 480 by 4000 pixels, so each row exists as a child
		// view that can be read.
		String[] rows = AppServices.rowTitles(list);
		System.out.println(title);
		for (String row : rows) {
			System.out.println("  " + row);
		}

		assertEquals(activity.getString(R.string.Audio348610_activity_title), title);
		assertEquals(java.util.Arrays.asList(activity.getResources().getStringArray(R.array.Audio348610_track_titles)),
				java.util.Arrays.asList(rows));
		assertNotNull(activity.findViewById(R.id.play));
		assertNotNull(activity.findViewById(R.id.seekbar));
		assertNotNull((TextView) activity.findViewById(R.id.track_title));
	}
}
