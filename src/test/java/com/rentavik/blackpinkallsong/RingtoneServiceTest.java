/*
 * Checks that the ringtone service, started with an audio item and a ringtone type, copies the
 * track into media storage and makes it that type's default, then answers with a broadcast. set()
 * builds the intent the screens send, with every extra named under the P prefix, runs the started
 * service and returns the last broadcast. assertDefault reads the default's media store row and
 * compares the bytes behind its URI with the source. The first test sends an asset, a file in app
 * storage and a track served over HTTP to the three types in turn; the second expects an HTTP 500
 * to give an ERROR reply, no audio rows and no default.
 */
package com.rentavik.blackpinkallsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * J17: SetRingtoneService, driven by its own intent as the screens send it.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneServiceTest {
	/**
	 * Prefix of every extra and reply action, e.g. P + "RINGTONE_SET".
	 */
	private static final String P = "com.rentavik.blackpinkallsong.SetRingtoneService.";
	private Application app;

	@Before
	public void mountStorage() {
		app = RuntimeEnvironment.getApplication();
		AppServices.connectAudioService();
		// The copies are expected under the external storage directory, so storage is reported
		// mounted before each test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Sends the screens' intent, runs the service, and returns its reply. */
	private Intent set(AudioItem item, int type) {
		app.startService(new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
				.putExtra(P + "AUDIO_FOLDER", (String) null).putExtra(P + "RINGTONE_TYPE", type));
		AppServices.runStartedServices();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Earlier calls in the same test also broadcast, so only the newest intent is this call's
		// reply.
		Intent reply = sent.get(sent.size() - 1);
		assertTrue(reply.hasCategory(Intent.CATEGORY_DEFAULT));
		return reply;
	}

	/**
	 * The stream is closed even when readAllBytes throws.
	 */
	private static byte[] read(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/**
	 * The type's default is a finished media store row in the type's folder, marked as that type
	 * only, whose file holds the track's bytes.
	 */
	private Uri assertDefault(int type, String folder, String name, String title, byte[] bytes) throws IOException {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.IS_PENDING, MediaStore.Audio.AudioColumns.IS_RINGTONE,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		try (Cursor row = app.getContentResolver().query(uri, columns, null, null, null)) {
			assertTrue(row.moveToFirst());
			// The media store may number the name.
			File copy = new File(row.getString(0));
			assertEquals(new File(Environment.getExternalStorageDirectory(), folder), copy.getParentFile());
			// Only the prefix and the .wav ending are checked, since the stored name may carry a
			// number.
			assertTrue(copy.getName(), copy.getName().startsWith(name) && copy.getName().endsWith(".wav"));
			assertEquals(title, row.getString(1));
			// IS_PENDING 0 means the row is finished, not still being written.
			assertEquals(0, row.getInt(2));
			// Exactly one flag is 1: for TYPE_NOTIFICATION only IS_NOTIFICATION, while IS_RINGTONE
			// and IS_ALARM stay 0.
			assertEquals(type == RingtoneManager.TYPE_RINGTONE, row.getInt(3) == 1);
			assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, row.getInt(4) == 1);
			assertEquals(type == RingtoneManager.TYPE_ALARM, row.getInt(5) == 1);
		}
		// The bytes are read through the content URI, not the file path, so the resolver must
		// serve the copy.
		assertArrayEquals(bytes, read(app.getContentResolver().openInputStream(uri)));
		return uri;
	}

	@Test
	public void eachSourceBecomesTheDefaultOfItsType() throws Exception {
		byte[] asset = read(app.getAssets().open("tone_a.wav"));
		byte[] remote = read(app.getAssets().open("tone_b.wav"));
		byte[] local = read(app.getAssets().open("tone_c.wav"));
		File file = new File(app.getFilesDir(), "tone_file.wav");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(local);
		}

		assertEquals(P + "RINGTONE_SET", set(new AudioItem("Tone A", "", "tone_a.wav", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE).getAction());
		Uri ringtone = assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_a", "Tone A", asset);

		// A FILE item carries an absolute path, here under the app's files directory.
		assertEquals(P + "RINGTONE_SET", set(new AudioItem("Tone F", "", file.getPath(), AudioItem.TrackType.FILE), RingtoneManager.TYPE_NOTIFICATION).getAction());
		assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "tone_file", "Tone F", local);

		try (LocalServer server = new LocalServer()) {
			server.serve("/tone_remote.wav", "audio/wav", remote);
			AudioItem item = new AudioItem("Remote tone", "", LocalServer.BASE + "/tone_remote.wav", AudioItem.TrackType.URL);
			// The service runs while the server is up; assertDefault runs after it closes, so the
			// stored copy must not depend on the server.
			assertEquals(P + "RINGTONE_SET", set(item, RingtoneManager.TYPE_ALARM).getAction());
		}
		assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "tone_remote", "Remote tone", remote);
		// Setting the notification and alarm defaults must leave the ringtone default as it was.
		assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void aTrackThatCannotBeReadGivesErrorAndChangesNothing() {
		Intent reply;
		try (LocalServer server = new LocalServer()) {
			server.fail("/gone.wav", 500);
			reply = set(new AudioItem("Gone", "", LocalServer.BASE + "/gone.wav", AudioItem.TrackType.URL), RingtoneManager.TYPE_RINGTONE);
		} catch (IOException e) {
			// The test declares no exceptions, so an IOException from the server fails it as an
			// AssertionError.
			throw new AssertionError(e);
		}
		assertEquals(P + "ERROR", reply.getAction());
		// The error message must carry the HTTP status code.
		assertTrue(reply.getStringExtra(P + "ERROR_MESSAGE").contains("500"));
		try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			// A failed download leaves no row in the external audio table.
			assertEquals(0, rows.getCount());
		}
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
