/*
 * Drives the Audio348642 screen under Robolectric with a LocalServer serving its remote list. Each
 * open builds the screen, idles the main looper so posted work runs, and then runs the started
 * services so the manager handles what the screen asked for. Rows are read as titles from the
 * screen's RecyclerView. The first test covers a fresh open that expands and saves, a reopen that
 * loads the saved file even though the server's list has changed, and a refresh that expands
 * again. The second shows that a refresh whose list fetch fails leaves the rows and the saved
 * file's bytes unchanged.
 */
package com.rentavik.blackpinkallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * J2 and J12 on the expandable screen: its playlist entry is fetched from the local server,
 * expanded and saved by its manager, loaded from that file when reopened, and expanded again on
 * refresh while the spinner shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppServices.connectAudioService();
	}

	/**
	 * Order matters: the looper is idled before the services run, so requests the screen sends
	 * from posted callbacks are queued by then.
	 */
	private ActivityController<Audio348642> open() {
		ActivityController<Audio348642> screen = Robolectric.buildActivity(Audio348642.class,
				new Intent(app, Audio348642.class)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		AppServices.runStartedServices();
		return screen;
	}

	private static List<String> rows(ActivityController<Audio348642> screen) {
		return Arrays.asList(AppServices.rowTitles((RecyclerView) screen.get().findViewById(R.id.recycler)));
	}

	@Test
	public void audio348642ExpandsSavesLoadsItsFileWhenReopenedAndRefreshes() throws Exception {
		// Reads the tone asset byte by byte into memory so the server can return it for both
		// remote tracks.
		InputStream in = app.getAssets().open("tone_a.wav");
		ByteArrayOutputStream tone = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read()) {
			tone.write(b);
		}
		in.close();
		try (LocalServer server = new LocalServer()) {
			server.serve("/one.wav", "audio/wav", tone.toByteArray()).serve("/two.wav", "audio/wav", tone.toByteArray());
			server.serve("/playlist.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:1,One\none.wav\n#EXTINF:1,Two\ntwo.wav\n");

			// Opened fresh: nothing saved, so the manager expands the arrays and saves the result.
			ActivityController<Audio348642> first = open();
			// The array track Tone C comes first, followed by the server entries in list order.
			assertEquals(Arrays.asList("Tone C", "One", "Two"), rows(first));
			assertTrue(new File(app.getFilesDir(), "Audio348642_playlist.json").isFile());
			assertEquals(PlaylistStatus.SAVED, Audio348642_PlaylistManager.getStatus(app));
			// Services started while the screen closes are run before it is reopened.
			first.pause().stop().destroy();
			AppServices.runStartedServices();

			// Reopened within the day: the saved file is loaded, not the server's new list.
			server.serve("/playlist.m3u", "audio/x-mpegurl", "#EXTINF:1,Three\nhttp://127.0.0.1:8765/one.wav\n");
			ActivityController<Audio348642> second = open();
			assertEquals(Arrays.asList("Tone C", "One", "Two"), rows(second));

			// Refresh shows the spinner, expands again, replaces the rows and hides the spinner.
			Menu menu = ((Toolbar) second.get().findViewById(R.id.toolbar)).getMenu();
			// The spinner is the refresh item's action view, expanded only while a refresh is
			// running.
			assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
			menu.performIdentifierAction(R.id.refresh, 0);
			assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
			AppServices.runStartedServices();
			// The rows now show the new server list, which has replaced the old one.
			assertEquals(Arrays.asList("Tone C", "Three"), rows(second));
			assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
		}
	}

	@Test
	public void aRefreshWhoseListCannotBeFetchedKeepsTheRowsAndTheSavedFile() throws Exception {
		try (LocalServer server = new LocalServer()) {
			server.serve("/playlist.m3u", "audio/x-mpegurl", "#EXTINF:1,One\none.wav\n#EXTINF:1,Two\ntwo.wav\n");
			ActivityController<Audio348642> screen = open();
			File saved = new File(app.getFilesDir(), "Audio348642_playlist.json");
			byte[] before = Files.readAllBytes(saved.toPath());

			// The list now answers 404, so the refresh's expansion fails.
			server.fail("/playlist.m3u", 404);
			Menu menu = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu();
			menu.performIdentifierAction(R.id.refresh, 0);
			AppServices.runStartedServices();
			assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio348642_PlaylistManager.getStatus(app));
			assertEquals(Arrays.asList("Tone C", "One", "Two"), rows(screen));
			assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
			// Identical bytes show that the failed expansion did not overwrite the saved file.
			assertTrue(Arrays.equals(before, Files.readAllBytes(saved.toPath())));
		}
	}
}
