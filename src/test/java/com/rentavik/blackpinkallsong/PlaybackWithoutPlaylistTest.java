package com.rentavik.blackpinkallsong;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * J5: next and previous before an expandable playlist has arrived give the no-playlist toast.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackWithoutPlaylistTest {
	@Test
	public void nextAndPreviousWithNoPlaylistShowTheErrorToast() {
		AppServices.connectAudioService();
		// Audio348642's playlist comes from its manager, which has not run yet.
		Activity activity = Robolectric.buildActivity(Audio348642.class, new Intent(RuntimeEnvironment.getApplication(), Audio348642.class)).setup().get();
		for (int id : new int[] {R.id.next, R.id.prev}) {
			ShadowToast.reset();
			activity.findViewById(id).performClick();
			assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
		}
	}
}
