/*
 * Runs MediaMetadataRetriever over the byte range an asset descriptor marks and gives the parsed
 * tags to the listener. Any runtime failure yields null, and the retriever is released on every
 * path.
 */
package com.rentavik.blackpinkallsong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags embedded in an asset track.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
	private final InfoListener listener;

	public AssetInfoTask(InfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackDetails doInBackground(AssetFileDescriptor... afds) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			AssetFileDescriptor afd = afds[0];
			// Offset and length are passed because an asset descriptor can point into a larger
			// packed file.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return RemoteInfoTask.readDetails(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			RemoteInfoTask.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		listener.onTrackDetails(details);
	}
}
