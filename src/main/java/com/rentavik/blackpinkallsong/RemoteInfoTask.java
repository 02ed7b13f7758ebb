/*
 * Reads the title, artist, album and year tags of one track off the UI thread and hands them to
 * the listener on the main thread. Any runtime failure while opening the source or reading its
 * tags becomes a null result, and the retriever is released in every case. readDetails and release
 * are static helpers that take a retriever the caller has already opened.
 */
package com.rentavik.blackpinkallsong;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags embedded in a track at a URL or a file path.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackDetails> {
	private final InfoListener listener;

	public RemoteInfoTask(InfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackDetails doInBackground(String... locations) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			String location = locations[0];
			// Only http and https locations use the overload that takes a header map, which is
			// empty here; anything else is opened as a path.
			if (location.startsWith("http://") || location.startsWith("https://")) {
				retriever.setDataSource(location, new HashMap<String, String>());
			}
			else {
				retriever.setDataSource(location);
			}
			return readDetails(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		listener.onTrackDetails(details);
	}

	static TrackDetails readDetails(MediaMetadataRetriever retriever) {
		TrackDetails details = new TrackDetails();
		details.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return details;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// nothing to do
		}
	}
}
