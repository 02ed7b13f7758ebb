/*
 * Opens each screen from an explicit intent, lets the main looper settle, and compares the action
 * bar title and the RecyclerView's row titles with the screen's string resources. Audio348632 is
 * expected to show Audio348610's title and tracks. Audio348642's rows appear only after the
 * started services run while a local server answers with a playlist file.
 */
package com.rentavik.blackpinkallsong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J2: each screen, started from the manifest, shows the playlist built from its arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void connectServices() {
		// The audio service connection is set up before any screen is built.
		AppServices.connectAudioService();
	}

	private Activity open(Class<? extends Activity> screen) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		// Work the screen posted while starting runs before rows or title are read.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private String[] rows(Activity activity) {
		return AppServices.rowTitles((RecyclerView) activity.findViewById(R.id.recycler));
	}

	private String title(Activity activity) {
		// String.valueOf turns a null title into "null", so a missing title fails the comparison
		// instead of throwing.
		return String.valueOf(((AppCompatActivity) activity).getSupportActionBar().getTitle());
	}

	@Test
	public void audio348610ShowsItsTracks() {
		Activity activity = open(Audio348610.class);
		assertEquals(activity.getString(R.string.Audio348610_activity_title), title(activity));
		assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.Audio348610_track_titles)), Arrays.asList(rows(activity)));
	}

	@Test
	public void audio348632IsAudio348610UnderItsOwnName() {
		Activity activity = open(Audio348632.class);
		// The resources checked are Audio348610's, not ones of its own.
		assertEquals(activity.getString(R.string.Audio348610_activity_title), title(activity));
		assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.Audio348610_track_titles)), Arrays.asList(rows(activity)));
	}

	@Test
	public void audio348649ShowsItsTracks() {
		Activity activity = open(Audio348649.class);
		assertEquals(activity.getString(R.string.Audio348649_activity_title), title(activity));
		assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.Audio348649_track_titles)), Arrays.asList(rows(activity)));
	}

	@Test
	public void audio348642ExpandsItsPlaylistThroughItsManager() throws IOException {
		Activity activity = open(Audio348642.class);
		assertEquals(activity.getString(R.string.Audio348642_activity_title), title(activity));
		// Nothing saved yet: LOAD answers NOT_FOUND, the screen asks for EXPAND, the rows follow.
		try (LocalServer server = new LocalServer()) {
			// A one-entry playlist with its EXTINF title; the rows expected are "Tone C" followed
			// by that title.
			server.serve("/playlist.m3u", "audio/x-mpegurl", "#EXTINF:-1,Remote tone\ntone_remote.wav\n");
			// The services must run inside the try, while the server still answers.
			AppServices.runStartedServices();
		}
		assertEquals(Arrays.asList("Tone C", "Remote tone"), Arrays.asList(rows(activity)));
	}
}
