/*
 * Tests four playlist manager services by starting them with action intents, running the queued
 * services, and then checking three things: the broadcasts they sent, the status each one reports
 * and its current playlist. The manager class, its actions and its extras are all built from a
 * screen number under one package prefix. The current playlist and the status are read and set
 * through static methods called by reflection. Tests therefore set the current playlist before
 * each request. Every request uses the same file, list.json, in the app's files directory, so a
 * test deletes or overwrites it as it goes. The expand tests serve /playlist.m3u from a
 * LocalServer, and the expected rows show its entries added after the track from the resource
 * arrays.
 */
package com.rentavik.blackpinkallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * J15: each of the four PlaylistManagers, started by intent, answers LOAD, EXPAND, SAVE and
 * CANCEL with the status it keeps in its preferences and the broadcasts it sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * Package prefix shared by manager class names, action strings, broadcast actions and extra
	 * keys.
	 */
	private static final String P = "com.rentavik.blackpinkallsong.";
	private static final String EXTRA = P + "PlaylistManager.extra.";
	/**
	 * One number per manager: "348642" names the class Audio348642_PlaylistManager.
	 */
	private static final String[] NUMBERS = { "348610", "348632", "348642", "348649" };
	private static final String FILE = "list.json";
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), used as the max age of a load.
	 */
	private static final long DAY = 86400000L;

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppServices.connectAudioService();
	}

	/**
	 * Resolves a number to its manager class, for example "348610" to
	 * com.rentavik.blackpinkallsong.Audio348610_PlaylistManager; a number with no such class
	 * throws ClassNotFoundException.
	 */
	private static Class<?> manager(String number) throws ClassNotFoundException {
		return Class.forName(P + "Audio" + number + "_PlaylistManager");
	}

	/**
	 * The current playlist is static on the manager class, so a value set here is still there when
	 * the service later runs; null clears it.
	 */
	private static void setCurrent(String number, Playlist playlist) throws Exception {
		ReflectionHelpers.callStaticMethod(manager(number), "setCurrentPlaylist", ClassParameter.from(Playlist.class, playlist));
	}

	private static Playlist current(String number) throws Exception {
		return ReflectionHelpers.callStaticMethod(manager(number), "getCurrentPlaylist");
	}

	/**
	 * ClassParameter gives the declared parameter type, ContextWrapper, so reflection finds
	 * getStatus even though the argument is an Application.
	 */
	private PlaylistStatus status(String number) throws Exception {
		return ReflectionHelpers.callStaticMethod(manager(number), "getStatus", ClassParameter.from(ContextWrapper.class, app));
	}

	/**
	 * The explicit component sends the action, such as
	 * com.rentavik.blackpinkallsong.Audio348649.PlaylistManager.action.SAVE, straight to that
	 * manager class.
	 */
	private Intent intent(String number, String action) throws Exception {
		return new Intent(P + "Audio" + number + ".PlaylistManager.action." + action, null, app, manager(number));
	}

	/**
	 * The tests show a maxAge of 0 sets no age limit on the saved file.
	 */
	private Intent load(String number, long maxAge) throws Exception {
		return intent(number, "LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/**
	 * Every manager is given the Audio348642 arrays, so the expected rows are the same for all
	 * four; SAVE_AFTER_EXPANDING adds a PLAYLIST_SAVED broadcast after a successful expansion.
	 */
	private Intent expand(String number) throws Exception {
		return intent(number, "EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio348642_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio348642_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio348642_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio348642_track_types)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * Starts the intents as the screens do and returns the broadcasts that follow, each as its
	 * action's last part plus any STATUS and PLAYLIST_ID extras.
	 */
	private List<String> run(String number, Intent... intents) {
		// Clearing first makes the returned list hold only the broadcasts caused by these intents.
		shadowOf(app).clearBroadcastIntents();
		for (Intent intent : intents) {
			app.startService(intent);
		}
		// Under Robolectric, startService only records the intents; the managers' work and
		// broadcasts are read after this call.
		AppServices.runStartedServices();
		List<String> sent = new ArrayList<String>();
		for (Intent b : shadowOf(app).getBroadcastIntents()) {
			String prefix = P + "Audio" + number + ".PlaylistManager.broadcast.";
			// A broadcast from any other prefix, or another manager, fails the test with its
			// action as the message.
			assertTrue(b.getAction(), b.getAction().startsWith(prefix));
			String text = b.getAction().substring(prefix.length());
			// Extras are appended STATUS first, then PLAYLIST_ID, giving strings such as "ERROR
			// CANCELLED_EXPANDING id".
			for (String extra : new String[] { "STATUS", "PLAYLIST_ID" }) {
				if (b.hasExtra(EXTRA + extra)) {
					text += " " + b.getStringExtra(EXTRA + extra);
				}
			}
			sent.add(text);
		}
		return sent;
	}

	private static List<String> list(String... items) {
		return Arrays.asList(items);
	}

	/**
	 * Field 0 is the title, 1 the location and 2 the description; any other value gives the source
	 * enum name, so field 3 gives "ASSET" or "URL".
	 */
	private static List<String> column(Playlist playlist, int field) {
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < playlist.size(); i++) {
			AudioItem item = playlist.getItem(i);
			values.add(field == 0 ? item.title : field == 1 ? item.location : field == 2 ? item.description : item.source.name());
		}
		return values;
	}

	@Test
	public void expandBuildsTheListFromTheArraysThenSavesIt() throws Exception {
		try (LocalServer server = new LocalServer()) {
			// The first entry has a title and a relative path; the second has no #EXTINF and is an
			// absolute URL. Expected: the path is resolved against LocalServer.BASE, and the
			// untitled entry uses its URL as its title.
			server.serve("/playlist.m3u", "audio/x-mpegurl",
					"#EXTM3U\n#EXTINF:3,Remote One\nremote_one.wav\n\nhttp://127.0.0.1:8765/two.wav?take=2\n");
			for (String number : NUMBERS) {
				Playlist.PlaylistBuilder base = new Playlist.PlaylistBuilder(app);
				// The tests expect this cache file name as the PLAYLIST_ID of the
				// PLAYLIST_EXPANDED broadcast.
				base.cacheFileName = "Audio" + number + "/base";
				base.author = "author";
				base.version = "2";
				Playlist basePlaylist = base.build();
				setCurrent(number, basePlaylist);

				assertEquals(number, list("PLAYLIST_EXPANDED Audio" + number + "/base", "PLAYLIST_SAVED"), run(number, expand(number)));
				assertEquals(PlaylistStatus.SAVED, status(number));
				Playlist expanded = current(number);
				assertEquals(list("Tone C", "Remote One", LocalServer.BASE + "/two.wav?take=2"), column(expanded, 0));
				assertEquals(list("tone_c.wav", LocalServer.BASE + "/remote_one.wav", LocalServer.BASE + "/two.wav?take=2"), column(expanded, 1));
				assertEquals(list("ASSET", "URL", "URL"), column(expanded, 3));
				// Expansion keeps the base playlist's id, title, author and version and only adds
				// tracks.
				assertEquals(list(basePlaylist.id, basePlaylist.title, "author", "2"),
						list(expanded.id, expanded.title, expanded.author, expanded.version));
				// The delete checks that SAVE wrote the file, and it leaves the next manager
				// starting without one.
				assertTrue(new File(app.getFilesDir(), FILE).delete());

				// Nothing to expand from: the error comes without a playlist id.
				setCurrent(number, null);
				// With no current playlist, the ERROR broadcast carries no playlist id.
				assertEquals(list("ERROR ERROR_EXPANDING"), run(number, expand(number)));
				assertEquals(PlaylistStatus.ERROR_EXPANDING, status(number));
			}
		}
	}

	@Test
	public void expandReadsAPlsListToo() throws Exception {
		try (LocalServer server = new LocalServer()) {
			// A PLS body under the .m3u path: the expected rows show it is read by its PLS content
			// type, entries are ordered by number (File1 before File2), and /b.wav is resolved
			// against the server base.
			server.serve("/playlist.m3u", "audio/x-scpls",
					"[playlist]\nNumberOfEntries=2\nFile2=/b.wav\nTitle2=Bee\nFile1=http://127.0.0.1:8765/a.wav\nLength1=-1\nVersion=2\n");
			setCurrent("348642", new Playlist.PlaylistBuilder("id", "title").build());
			// Turning saving off leaves the status at EXPANDED and sends no PLAYLIST_SAVED.
			run("348642", expand("348642").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", false));
			assertEquals(list("Tone C", LocalServer.BASE + "/a.wav", "Bee"), column(current("348642"), 0));
			assertEquals(list("tone_c.wav", LocalServer.BASE + "/a.wav", LocalServer.BASE + "/b.wav"), column(current("348642"), 1));
			assertEquals(PlaylistStatus.EXPANDED, status("348642"));
		}
	}

	@Test
	public void saveThenLoadKeepsTracksModesAndMetadata() throws Exception {
		for (String number : NUMBERS) {
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).addTracks(app, R.array.Audio348610_track_files,
					R.array.Audio348610_track_titles, R.array.Audio348610_track_descriptions, R.array.Audio348610_track_types);
			builder.cacheFileName = "Audio" + number + "/saved";
			builder.playlistMode = Playlist.PlaylistMode.SHUFFLE;
			builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			builder.description = "description";
			builder.iconName = "icon";
			Playlist saved = builder.build();
			// folder is set on the built playlist rather than the builder, and the load must still
			// bring it back.
			saved.folder = "music";
			setCurrent(number, saved);
			assertEquals(list("PLAYLIST_SAVED"), run(number, intent(number, "SAVE").putExtra(EXTRA + "FILENAME", FILE)));
			assertEquals(PlaylistStatus.SAVED, status(number));

			setCurrent(number, null);
			// With the current playlist cleared, the playlist compared next can only come from the
			// file.
			assertEquals(list("PLAYLIST_LOADED"), run(number, load(number, DAY)));
			assertEquals(PlaylistStatus.FRESH, status(number));
			Playlist loaded = current(number);
			for (int field = 0; field < 4; field++) {
				assertEquals(column(saved, field), column(loaded, field));
			}
			assertEquals(list(saved.id, saved.title, "description", "icon", "music", "SHUFFLE", "ALL_TRACKS"),
					list(loaded.id, loaded.title, loaded.description, loaded.iconName, loaded.folder,
							loaded.playlistMode.name(), loaded.repeatMode.name()));

			// Nothing current to save.
			setCurrent(number, null);
			// Saving with no current playlist gives ERROR with no playlist id.
			assertEquals(list("ERROR ERROR_SAVING"), run(number, intent(number, "SAVE").putExtra(EXTRA + "FILENAME", FILE)));
			assertEquals(PlaylistStatus.ERROR_SAVING, status(number));
		}
	}

	@Test
	public void loadIsStaleByAgeNotFoundWithoutAFileAndAnErrorWithoutAName() throws Exception {
		File file = new File(app.getFilesDir(), FILE);
		for (String number : NUMBERS) {
			setCurrent(number, new Playlist.PlaylistBuilder("id", "title").build());
			run(number, intent(number, "SAVE").putExtra(EXTRA + "FILENAME", FILE));

			// One day plus one hour (3600000 ms) old is past the one-day max age, so the load
			// reports STALE.
			assertTrue(file.setLastModified(System.currentTimeMillis() - DAY - 3600000L));
			assertEquals(list("PLAYLIST_NOT_LOADED STALE"), run(number, load(number, DAY)));
			assertEquals(PlaylistStatus.STALE, status(number));
			// A max age of 0 sets no limit.
			assertEquals(list("PLAYLIST_LOADED"), run(number, load(number, 0)));
			// A save time ahead of the clock counts as stale.
			assertTrue(file.setLastModified(System.currentTimeMillis() + 3600000L));
			assertEquals(list("PLAYLIST_NOT_LOADED STALE"), run(number, load(number, DAY)));

			// A file that is not a saved playlist is not loaded, and that is an error.
			FileOutputStream out = new FileOutputStream(file);
			// Overwrites the saved file with text that cannot be read as a playlist.
			out.write("not a playlist".getBytes("UTF-8"));
			out.close();
			assertEquals(list("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(number, load(number, DAY)));
			assertEquals(PlaylistStatus.ERROR_LOADING, status(number));

			assertTrue(file.delete());
			assertEquals(list("PLAYLIST_NOT_LOADED NOT_FOUND"), run(number, load(number, DAY)));
			assertEquals(PlaylistStatus.NOT_FOUND, status(number));

			// With no FILENAME extra, the load fails outright with ERROR rather than
			// PLAYLIST_NOT_LOADED.
			assertEquals(list("ERROR ERROR_LOADING"), run(number, intent(number, "LOAD")));
			assertEquals(PlaylistStatus.ERROR_LOADING, status(number));
		}
	}

	@Test
	public void afterCancelLoadAndExpandReportCancelled() throws Exception {
		for (String number : NUMBERS) {
			setCurrent(number, new Playlist.PlaylistBuilder("id", "title").build());
			run(number, intent(number, "SAVE").putExtra(EXTRA + "FILENAME", FILE));

			// CANCEL sends nothing itself; its effect shows in the next two requests, even a load
			// with no age limit.
			assertEquals(list(), run(number, intent(number, "CANCEL")));
			assertEquals(list("ERROR CANCELLED_LOADING"), run(number, load(number, 0)));
			assertEquals(PlaylistStatus.CANCELLED_LOADING, status(number));
			assertEquals(list("ERROR CANCELLED_EXPANDING id"), run(number, expand(number)));
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(number));
			// A cancelled expansion keeps the current playlist as it was.
			assertEquals("id", current(number).id);
		}
	}

	@Test
	public void aCancelledBuildOrSaveGivesNoResult() throws Exception {
		// How CANCEL stops a running expansion or save; the manager then reports no result.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
		// Cancelling before tracks are added makes build return null.
		builder.cancel();
		assertNull(builder.addTracks(new String[] { "a.wav" }, new String[] { "A" }, new String[] { "" }, new String[] { "asset" }).build());
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder("id", "title").build());
		// The state is set directly to stand where a CANCEL would stop the save midway; save then
		// throws InterruptedIOException and writes no file.
		saver.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		try {
			saver.save(app, FILE);
			fail();
		} catch (InterruptedIOException e) {
			assertFalse(new File(app.getFilesDir(), FILE).exists());
		}
	}
}
