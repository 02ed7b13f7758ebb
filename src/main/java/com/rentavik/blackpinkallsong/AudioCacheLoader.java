package com.rentavik.blackpinkallsong;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap saved under FILENAME in the app's files and answers LOADED with it, or
 * ERROR. A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.rentavik.blackpinkallsong.extra.FILENAME");
		File file = new File(getFilesDir(), fileName);
		AudioCacheMap cache = null;
		if (!file.exists()) {
			cache = new AudioCacheMap();
		} else {
			try {
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				try {
					cache = AudioCacheMap.readFrom(in);
				} finally {
					in.close();
				}
			} catch (IOException | IllegalArgumentException e) {
				// cache stays null: the file is unreadable and ERROR is sent
			}
		}
		Intent broadcast = new Intent();
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.rentavik.blackpinkallsong.extra.FILENAME", fileName);
		if (cache != null) {
			broadcast.setAction("com.rentavik.blackpinkallsong.AudioCacheLoader.broadcast.LOADED");
			broadcast.putExtra("com.rentavik.blackpinkallsong.extra.AUDIO_CACHE", cache);
		} else {
			broadcast.setAction("com.rentavik.blackpinkallsong.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(broadcast);
	}
}
