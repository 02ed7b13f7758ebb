/*
 * Drives AudioCacheService through the same intents a screen starts and runs each started service
 * in turn. Every AudioCache broadcast is recorded in arrival order, which lets the tests check the
 * download, cache-hit, delete, save and load flows and their error paths. A local HTTP server
 * provides the track; once it is closed any further request fails, which shows whether an answer
 * came from the cache. The last test binds the service and delivers FileDownloader's intents by
 * hand, so it controls the order of a download and its cancel.
 */
package com.rentavik.blackpinkallsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * J16: AudioCacheService driven by the intents the screens send, with FileDownloader,
 * AudioCacheSaver and AudioCacheLoader run as started services.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String P = "com.rentavik.blackpinkallsong.";
	private static final String TRACK = LocalServer.BASE + "/tone_remote.wav";

	private Application app;
	/** The AudioCache broadcasts in their order, as action suffix or "STATUS_CHANGE:<state>". */
	private final List<String> events = new ArrayList<String>();
	private final List<Intent> intents = new ArrayList<Intent>();

	private void clear() {
		events.clear();
		intents.clear();
	}

	@Before
	public void setUp() {
		// Clears the services kept from an earlier test and connects a fresh AudioService.
		AppServices.connectAudioService();
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"}) {
			filter.addAction(P + "AudioCache.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Records the action without the shared prefix, so the lists compare against short
				// names such as DOWNLOADED.
				String name = intent.getAction().substring((P + "AudioCache.broadcast.").length());
				if (name.equals("STATUS_CHANGE")) {
					name += ":" + intent.getStringExtra(P + "extra.STATUS");
				}
				events.add(name);
				intents.add(intent);
			}
		}, filter);
	}

	/** Sends an AudioCache action the way a screen does and runs the services it starts. */
	private void send(String action, String extra, String value) {
		// AUTOPLAY is set on every action so a test can check that it is echoed back, as on
		// DOWNLOADED.
		app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + extra, value).putExtra(P + "extra.AUTOPLAY", true));
		AppServices.runStartedServices();
	}

	private Intent last(String name) {
		// Searches from the newest entry, so a name broadcast more than once yields its latest
		// intent.
		for (int i = events.size() - 1; i >= 0; i--) {
			if (events.get(i).equals(name)) {
				return intents.get(i);
			}
		}
		throw new AssertionError(name + " not in " + events);
	}

	/** DeleteFileTask reports back on the main looper from a pool thread. */
	private void awaitEvent(String name) throws InterruptedException {
		// Polls at most 500 times with 10 ms sleeps, about five seconds, and idles the main looper
		// on each pass. On timeout it returns silently, and the following last call then fails,
		// listing the recorded events.
		for (int i = 0; i < 500 && !events.contains(name); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String[] cacheFolder() {
		String[] names = new File(new AudioCacheMap().getCacheDirectory()).list();
		return names == null ? new String[0] : names;
	}

	private static byte[] audio() {
		byte[] bytes = new byte[20000];
		for (int i = 0; i < bytes.length; i++) {
			// Each byte is its index cast down, so the values cycle through all 256 byte values
			// and a truncated or shifted copy fails the array comparison.
			bytes[i] = (byte) i;
		}
		return bytes;
	}

	@Test
	public void downloadFillsTheCacheThenAnswersFromItAndDeleteRemovesIt() throws Exception {
		String path;
		try (LocalServer server = new LocalServer()) {
			server.serve("/tone_remote.wav", "audio/wav", audio());
			send("DOWNLOAD", "extra.FROM_URI", TRACK);
			assertEquals("audio/*", server.lastHeaders.get("accept"));
		}
		// A new track is queued, then downloading, then downloaded, with a plain broadcast after
		// each of the last two status changes.
		assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"), events);
		Intent downloaded = last("DOWNLOADED");
		assertEquals(TRACK, downloaded.getStringExtra(P + "extra.FROM_URI"));
		assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));
		path = downloaded.getStringExtra(P + "extra.TO_PATH");
		assertEquals(new AudioCacheMap().getCacheDirectory(), new File(path).getParent());
		assertArrayEquals(audio(), Files.readAllBytes(new File(path).toPath()));

		// The server is closed: the answer comes from the cache.
		clear();
		send("DOWNLOAD", "extra.FROM_URI", TRACK);
		// A cached track skips the queue: it goes straight to READY and reports the stored path.
		assertEquals(Arrays.asList("STATUS_CHANGE:READY", "ALREADY_IN_CACHE"), events);
		assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));

		send("DELETE", "extra.FROM_URI", TRACK);
		awaitEvent("DELETED");
		assertEquals(TRACK, last("DELETED").getStringExtra(P + "extra.FROM_URI"));
		assertFalse(new File(path).exists());
	}

	@Test
	public void htmlAnswerFailingServerOrNoServerEndInError() throws Exception {
		try (LocalServer server = new LocalServer()) {
			server.serve("/page.wav", "text/html; charset=utf-8", "<html>sign in</html>");
			server.fail("/gone.wav", 500);
			send("DOWNLOAD", "extra.FROM_URI", LocalServer.BASE + "/page.wav");
			// The status change is second to last, just before the ERROR broadcast itself.
			assertEquals("STATUS_CHANGE:ERROR", events.get(events.size() - 2));
			// A page served as text/html is rejected, and the error message names the content
			// type.
			assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
			assertEquals(LocalServer.BASE + "/page.wav", last("ERROR").getStringExtra(P + "extra.FILE"));
			send("DOWNLOAD", "extra.FROM_URI", LocalServer.BASE + "/gone.wav");
			assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("500"));
		}
		clear();
		send("DOWNLOAD", "extra.FROM_URI", TRACK);
		// With the server closed, the request gets as far as DOWNLOADING before it fails.
		assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE:ERROR", "ERROR"), events);
		// None of the three failed downloads leaves a file in the cache folder.
		assertEquals(0, cacheFolder().length);
	}

	@Test
	public void withoutWritableStorageNothingIsDownloaded() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		send("DOWNLOAD", "extra.FROM_URI", TRACK);
		// Without mounted storage the request is dropped: no status change, no broadcast, and no
		// further service started.
		assertEquals(new ArrayList<String>(), events);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void deleteThatFailsGivesErrorAndKeepsTheTrack() throws Exception {
		try (LocalServer server = new LocalServer()) {
			server.serve("/tone_remote.wav", "audio/wav", audio());
			send("DOWNLOAD", "extra.FROM_URI", TRACK);
		}
		File file = new File(last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		// A directory that is not empty cannot be deleted.
		assertTrue(file.delete() && file.mkdir() && new File(file, "x").createNewFile());
		send("DELETE", "extra.FROM_URI", TRACK);
		awaitEvent("ERROR");
		// The error text is the app's unable_to_delete_file string formatted with the path that
		// could not be removed.
		assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()), last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		clear();
		send("DOWNLOAD", "extra.FROM_URI", TRACK);
		// The failed delete leaves the entry in place, so the track is still answered from the
		// cache.
		assertEquals("ALREADY_IN_CACHE", events.get(events.size() - 1));
	}

	@Test
	public void saveThenLoadRestoresTheMapAndAMissingFileLoadsEmpty() throws Exception {
		try (LocalServer server = new LocalServer()) {
			server.serve("/tone_remote.wav", "audio/wav", audio());
			send("DOWNLOAD", "extra.FROM_URI", TRACK);
		}
		String path = last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		send("SAVE_CACHE", "extra.FILENAME", "test_cache.dat");
		assertEquals("test_cache.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));

		send("LOAD_CACHE", "extra.FILENAME", "missing_cache.dat");
		// Loading a file that does not exist still reports LOADED, and it leaves the map without
		// the track.
		assertEquals("missing_cache.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
		clear();
		send("DOWNLOAD", "extra.FROM_URI", TRACK);
		// With the entry gone, the request is queued as a new download; only the first event is
		// checked, because the server is closed.
		assertEquals("STATUS_CHANGE:QUEUED", events.get(0));

		send("LOAD_CACHE", "extra.FILENAME", "test_cache.dat");
		clear();
		send("DOWNLOAD", "extra.FROM_URI", TRACK);
		// Loading the saved file brings back the entry and its path, so the track is a cache hit
		// again.
		assertEquals(Arrays.asList("STATUS_CHANGE:READY", "ALREADY_IN_CACHE"), events);
		assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void unreadableOrUnwritableCacheFileGivesError() throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "bad_cache.dat"))) {
			out.write("abc".getBytes("UTF-8"));
		}
		send("LOAD_CACHE", "extra.FILENAME", "bad_cache.dat");
		// Three bytes of text are not a saved map, so loading gives ERROR and no LOADED.
		assertEquals(Arrays.asList("ERROR"), events);
		send("SAVE_CACHE", "extra.FILENAME", "no_such_folder/cache.dat");
		// events is not cleared in between, so the second ERROR comes from saving into a folder
		// that does not exist.
		assertEquals(Arrays.asList("ERROR", "ERROR"), events);
	}

	@Test
	public void bindingReturnsTheServiceWhoseCancelStopsTheDownload() throws Exception {
		AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
		AudioCacheService cacheService = (AudioCacheService) ((ServiceBinder) created.onBind(new Intent(app, AudioCacheService.class))).serviceReference.get();
		assertSame(created, cacheService);

		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		// This is FileDownloader's own worker looper, read by reflection so the test can pause it
		// and run it.
		Looper worker = ReflectionHelpers.getField(downloader, "mServiceLooper");
		Intent download;
		try (LocalServer server = new LocalServer()) {
			server.serve("/tone_remote.wav", "audio/wav", audio());
			// download accepts the request and leaves a started FileDownloader intent, which is
			// delivered by hand below.
			assertTrue(cacheService.download(TRACK, false, false));
			download = shadowOf(app).getNextStartedService();
			// Hold the worker so the CANCEL arrives while the download is still queued.
			shadowOf(worker).pause();
			downloader.onStartCommand(download, 0, 1);
			// The cancel arrives as a second started intent and is queued behind the download on
			// the paused worker.
			cacheService.cancelDownload(TRACK);
			downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
			shadowOf(worker).unPause();
			shadowOf(worker).idle();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(CacheItem.CacheState.CANCELLED, cacheService.getStatus(TRACK));
			assertFalse(new File(cacheService.getPath(TRACK)).exists());
			// The server recorded no request headers, so the download ended before it connected.
			assertTrue(server.lastHeaders.isEmpty());

			// The CANCEL was handled after the download, so a new request downloads again.
			downloader.onStartCommand(download, 0, 3);
			shadowOf(worker).idle();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.getStatus(TRACK));
			assertTrue(cacheService.isDownloaded(TRACK));
		}
		// Without OVERWRITE the file already at TO_PATH is kept: no server is asked.
		clear();
		downloader.onStartCommand(download, 0, 4);
		shadowOf(worker).idle();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("DOWNLOADED", events.get(events.size() - 1));
		File file = new File(cacheService.getPath(TRACK));
		assertArrayEquals(audio(), Files.readAllBytes(file.toPath()));

		// A delete that ends after the service is gone still reports DELETED.
		assertTrue(cacheService.deleteCachedFile(TRACK));
		cacheService.onDestroy();
		awaitEvent("DELETED");
		assertFalse(file.exists());
	}
}
