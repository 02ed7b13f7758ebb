package com.rentavik.blackpinkallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * J10: the row context item "track info" on each screen, from the progress dialog to the info
 * dialog, for an asset, a remote file and a live stream served from this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class, instrumentedPackages = TrackInfoTest.ManagedDialogs.SANDBOX)
public class TrackInfoTest {
	static final String NL = System.getProperty("line.separator");
	static final String REMOTE = LocalServer.BASE + "/tone_remote.wav";
	static final String LIVE = LocalServer.BASE + "/live";
	/** What the screens make of ShoutcastTest.PAGE. */
	static final String STATUS = "Status: online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL
			+ "Max listeners: 100" + NL + "Bitrate: 128 kbps";

	/**
	 * Robolectric's activity shadow keeps dialogs in a table of its own: a second showDialog skips
	 * onPrepareDialog, removeDialog leaves the dialog showing, and nothing is saved across a
	 * rotation. The screens rest on Activity's own managed dialogs, which this lets run. A
	 * sandbox keeps the shadow type of an activity class from the first test that made one, so
	 * the tests using this ask for a sandbox of their own (SANDBOX names no real package).
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		static final String SANDBOX = "managed.dialogs";

		@RealObject
		private Activity activity;

		@ForType(Activity.class)
		interface Framework {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			return reflector(Framework.class, activity).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void dismissDialog(int id) {
			reflector(Framework.class, activity).dismissDialog(id);
		}

		@Implementation
		@Override
		protected void removeDialog(int id) {
			reflector(Framework.class, activity).removeDialog(id);
		}
	}

	private ActivityController<? extends Activity> controller;
	private final List<Runnable> lookups = new ArrayList<Runnable>();

	@Before
	public void setUp() {
		AppServices.connectAudioService();
		// Lookups wait until the test lets them run.
		ShadowPausedAsyncTask.overrideExecutor(lookups::add);
		// The screen opens its own descriptor of an asset, so the asset's tags are keyed by its offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the started lookups; their results reach the screen through the main looper. */
	private void finishLookups() {
		idle();
		for (Runnable lookup : lookups) {
			lookup.run();
		}
		lookups.clear();
		idle();
	}

	private Activity open(Class<? extends Activity> screen) {
		controller = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup();
		idle();
		AppServices.runStartedServices();
		return controller.get();
	}

	private static void tag(DataSource source, String title) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist of " + title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album of " + title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
	}

	/** Builds the row's context menu as a long press does and picks its "track info" item. */
	private void trackInfo(int row) {
		Activity screen = controller.get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		AppServices.rowTitles(list);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list.getChildAt(row).createContextMenu(menu);
		MenuItem info = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 6) {
				info = menu.getItem(i);
			}
		}
		screen.onContextItemSelected(info);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
	}

	/** The info dialog's title, artist, album, year, stream and description; "" for a hidden one. */
	static List<String> shown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		String[] texts = new String[6];
		int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
		for (int i = 0; i < ids.length; i++) {
			TextView view = (TextView) dialog.findViewById(ids[i]);
			texts[i] = view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : "";
		}
		return Arrays.asList(texts);
	}

	static void closeInfo() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Walks one screen through every kind of track. Its asset and remote rows are tagged; tags
	 * says whether the screen shows them, songTitle whether it adds the embedded title to its own.
	 */
	private void showsTrackInfo(int asset, int remote, int live, boolean tags, boolean songTitle) throws Exception {
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("tone_a.wav");
		tag(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), "Song A");
		DataSource remoteSource = DataSource.toDataSource(REMOTE, Collections.<String, String>emptyMap());
		tag(remoteSource, "Song R");
		try (LocalServer server = new LocalServer()) {
			server.serve("/tone_remote.wav", "audio/wav", new byte[64]).serve("/7.html", "text/html", ShoutcastTest.PAGE);

			trackInfo(asset);
			finishLookups();
			assertEquals(tags ? Arrays.asList(songTitle ? "Tone A" + NL + NL + "Song A" : "Tone A", "Artist of Song A", "Album of Song A", "1999", "", "A short tone")
					: Arrays.asList("Tone A", "", "", "", "", "A short tone"), shown());
			closeInfo();

			trackInfo(remote);
			finishLookups();
			assertEquals(tags ? Arrays.asList(songTitle ? "Remote tone" + NL + NL + "Song R" : "Remote tone", "Artist of Song R", "Album of Song R", "1999", "", "A tone from the local server")
					: Arrays.asList("Remote tone", "", "", "", "", "A tone from the local server"), shown());
			closeInfo();

			// A lookup that fails still shows the title and the description.
			ShadowMediaMetadataRetriever.addException(remoteSource, new IllegalArgumentException("unreadable"));
			trackInfo(remote);
			finishLookups();
			assertEquals(Arrays.asList("Remote tone", "", "", "", "", "A tone from the local server"), shown());
			closeInfo();

			trackInfo(live);
			finishLookups();
			List<String> status = Arrays.asList("Live stream" + NL + NL + "Band, The - Song", "", "", "", STATUS, "A live stream from the local server");
			assertEquals(status, shown());
			// The open dialog survives a rotation.
			controller.recreate();
			idle();
			AppServices.runStartedServices();
			assertEquals(status, shown());
			closeInfo();

			server.fail("/7.html", 500);
			trackInfo(live);
			finishLookups();
			assertEquals(Arrays.asList("Live stream", "", "", "", "", "A live stream from the local server"), shown());
			closeInfo();

			// Cancelling the progress dialog cancels the lookup: no info dialog follows.
			trackInfo(asset);
			Dialog progress = ShadowDialog.getLatestDialog();
			progress.cancel();
			finishLookups();
			assertFalse(progress.isShowing());
			assertEquals(progress, ShadowDialog.getLatestDialog());
		}
	}

	@Test
	public void audio348610() throws Exception {
		open(Audio348610.class);
		showsTrackInfo(0, 2, 3, true, true);
	}

	@Test
	public void audio348632() throws Exception {
		open(Audio348632.class);
		showsTrackInfo(0, 2, 3, true, true);
	}

	@Test
	public void audio348649() throws Exception {
		open(Audio348649.class);
		showsTrackInfo(0, 2, 3, true, false);
	}

	/** Its list expands from the server; here it is the list the screen saved before. */
	@Test
	public void audio348642ShowsNoTagsForFiles() throws Exception {
		Playlist.PlaylistBuilder saved = new Playlist.PlaylistBuilder("Audio348642/playlist_822068_245788_348642", null);
		saved.addTracks(new String[] {"tone_a.wav", REMOTE, LIVE}, new String[] {"Tone A", "Remote tone", "Live stream"},
				new String[] {"A short tone", "A tone from the local server", "A live stream from the local server"},
				new String[] {"asset", "url", "stream"});
		saved.playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
		saved.repeatMode = Playlist.RepeatMode.OFF;
		new Playlist.PlaylistLoader(saved.build()).save(RuntimeEnvironment.getApplication(), "Audio348642_playlist.json");
		Activity screen = open(Audio348642.class);
		assertEquals(Arrays.asList("Tone A", "Remote tone", "Live stream"),
				Arrays.asList(AppServices.rowTitles((RecyclerView) screen.findViewById(R.id.recycler))));
		showsTrackInfo(0, 1, 2, false, false);
	}
}
