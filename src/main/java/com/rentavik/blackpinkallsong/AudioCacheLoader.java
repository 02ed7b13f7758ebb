package com.rentavik.blackpinkallsong;

import android.app.IntentService;
import android.content.Intent;

// PLACEHOLDER: to be implemented
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
