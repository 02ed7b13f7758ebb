package com.rentavik.blackpinkallsong;

import android.app.IntentService;
import android.content.Intent;

// PLACEHOLDER: to be implemented
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
