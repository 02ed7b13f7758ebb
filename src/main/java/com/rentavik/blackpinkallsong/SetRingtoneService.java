package com.rentavik.blackpinkallsong;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset, a file,
 * or a remote file, downloaded) into that type's shared folder on external storage, registered
 * with the media store, and sets the copy through RingtoneManager. Replies with RINGTONE_SET, or
 * ERROR with ERROR_MESSAGE. The screens have already checked storage, the write-settings grant
 * and that the track is not a live stream.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.rentavik.blackpinkallsong.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		try {
			InputStream in = open(item, folder);
			Uri uri;
			try {
				uri = save(in, Uri.parse(item.location).getLastPathSegment(), item.title, type);
			} finally {
				in.close();
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			sendBroadcast(broadcast("RINGTONE_SET"));
		} catch (IOException | RuntimeException e) {
			Intent error = broadcast("ERROR");
			error.putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
			sendBroadcast(error);
		}
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(folder == null || folder.length() == 0 ? item.location : folder + "/" + item.location);
		}
		if (item.isRemote()) {
			URLConnection connection = new URL(item.location).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			return connection.getInputStream();
		}
		return new FileInputStream(item.location);
	}

	/**
	 * From Android 10 the media store makes the file in the type's folder and the track is written
	 * through it; before, the track is copied into that folder and the file is registered. The
	 * copy keeps the track's file name (the media store may number it).
	 */
	private Uri save(InputStream in, String name, String title, int type) throws IOException {
		String folder = folderFor(type);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
			values.put(MediaStore.MediaColumns.IS_PENDING, 1);
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				throw new IOException("The media store took no " + name);
			}
			copy(in, resolver.openOutputStream(uri));
			values.clear();
			values.put(MediaStore.MediaColumns.IS_PENDING, 0);
			resolver.update(uri, values, null, null);
		}
		else {
			File dir = Environment.getExternalStoragePublicDirectory(folder);
			dir.mkdirs();
			File file = new File(dir, name);
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (uri == null) {
				throw new IOException("The media store took no " + file);
			}
		}
		return uri;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}

	private static String folderFor(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	private static Intent broadcast(String name) {
		Intent intent = new Intent(PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
