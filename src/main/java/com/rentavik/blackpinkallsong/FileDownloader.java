package com.rentavik.blackpinkallsong;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR. A response whose MIME type is in UNACCEPTABLE_MIME_TYPES is an ERROR, and
 * no file is left behind by a download that does not end in DOWNLOADED.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.rentavik.blackpinkallsong.FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = "com.rentavik.blackpinkallsong.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.rentavik.blackpinkallsong.extra.TO_PATH";

	/**
	 * URIs named by a CANCEL. Every download of such a URI requested before the CANCEL stops; the
	 * mark is dropped when the CANCEL itself is handled, after those downloads.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * CANCEL is marked here because queued intents reach onHandleIntent only after the running
	 * download ends.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			if (fromUri != null) {
				cancelled.add(fromUri);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			if (fromUri != null) {
				cancelled.remove(fromUri);
			}
			return;
		}
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		File file = new File(toPath);
		String error = null;
		boolean stopped = cancelled.contains(fromUri);
		if (!stopped) {
			Intent downloading = broadcastIntent("DOWNLOADING", fromUri);
			downloading.putExtra(EXTRA_TO_PATH, toPath);
			sendBroadcast(downloading);
			// An existing file is kept unless OVERWRITE asks for a fresh copy.
			if (!file.exists() || intent.getBooleanExtra("com.rentavik.blackpinkallsong.extra.OVERWRITE", false)) {
				error = fetch(fromUri, file, intent.getStringExtra("com.rentavik.blackpinkallsong.extra.ACCEPT_HEADER"),
						intent.getStringArrayListExtra("com.rentavik.blackpinkallsong.extra.UNACCEPTABLE_MIME_TYPES"));
				stopped = cancelled.contains(fromUri);
				if (error != null || stopped) {
					file.delete();
				}
			}
		}
		if (error != null) {
			Intent failed = broadcastIntent("ERROR", fromUri);
			failed.putExtra("com.rentavik.blackpinkallsong.extra.ERROR_MESSAGE", error);
			sendBroadcast(failed);
		}
		else if (stopped) {
			sendBroadcast(broadcastIntent("CANCELLED", fromUri));
		}
		else {
			Intent downloaded = broadcastIntent("DOWNLOADED", fromUri);
			downloaded.putExtra(EXTRA_TO_PATH, toPath);
			downloaded.putExtra("com.rentavik.blackpinkallsong.extra.AUTOPLAY",
					intent.getBooleanExtra("com.rentavik.blackpinkallsong.extra.AUTOPLAY", false));
			sendBroadcast(downloaded);
		}
	}

	/**
	 * Copies the response body into file, stopping early when the URI is cancelled.
	 *
	 * @return null on success or cancellation, else what went wrong
	 */
	private String fetch(String fromUri, File file, String accept, ArrayList<String> unacceptableTypes) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				return "HTTP " + code + " for " + fromUri;
			}
			String type = connection.getContentType();
			if (type != null && unacceptableTypes != null) {
				String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableTypes.contains(mimeType)) {
					return "Unacceptable content type " + mimeType + " for " + fromUri;
				}
			}
			InputStream in = connection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return null;
		} catch (IOException e) {
			return e.toString();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private Intent broadcastIntent(String name, String fromUri) {
		Intent intent = new Intent("com.rentavik.blackpinkallsong.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		return intent;
	}
}
