/*
 * Takes the file name and the parceled map from the intent, writes the map with writeTo into that
 * file under getFilesDir, and broadcasts an action ending in SAVED, or ERROR when an IOException
 * is thrown. The broadcast carries the file name so a receiver can tell which save finished.
 */
package com.rentavik.blackpinkallsong;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given to FILENAME in the app's files and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.rentavik.blackpinkallsong.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.rentavik.blackpinkallsong.extra.AUDIO_CACHE");
		String result = "SAVED";
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(getFilesDir(), fileName)));
			try {
				cache.writeTo(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.rentavik.blackpinkallsong.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.rentavik.blackpinkallsong.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
