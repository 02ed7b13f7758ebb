package com.rentavik.blackpinkallsong;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its Shoutcast server's /7.html page, which holds
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class OnlineTrackInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
	/** The server answered with something other than the status line. */
	static final int ERROR_NOT_SHOUTCAST = -1;
	/** The server answered with an HTTP error. */
	static final int ERROR_HTTP = -2;
	/** The server could not be reached or read. */
	static final int ERROR_IO = -3;

	public interface ResultListener {
		/**
		 * Called once per finished lookup; ShoutcastInfo.empty() when it failed.
		 */
		void onShoutcastInfo(ShoutcastInfo info);

		/**
		 * Called before onShoutcastInfo when the lookup of location failed with err.
		 */
		default void onHtmlResult(String location, int err) {
		}
	}

	private final ResultListener listener;
	private String location;
	private int error;

	public OnlineTrackInfoTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... locations) {
		location = locations[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(location);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Shoutcast servers send the status page only to browsers
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				error = ERROR_HTTP;
				return ShoutcastInfo.empty();
			}
			StringBuilder text = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null && !isCancelled()) {
					text.append(line);
				}
			} finally {
				reader.close();
			}
			ShoutcastInfo info = parse(text.toString());
			if (info == null) {
				error = ERROR_NOT_SHOUTCAST;
				return ShoutcastInfo.empty();
			}
			return info;
		} catch (IOException e) {
			error = ERROR_IO;
			return ShoutcastInfo.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (error != 0) {
			listener.onHtmlResult(location, error);
		}
		listener.onShoutcastInfo(info);
	}

	/**
	 * The status line from the page's body; null when the page holds no such line.
	 */
	static ShoutcastInfo parse(String page) {
		String body = page.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
		String[] fields = body.split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			ShoutcastInfo info = new ShoutcastInfo();
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			info.songTitle = fields[6].trim();
			return info;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
