package com.rentavik.blackpinkallsong;

import android.app.IntentService;
import android.content.Intent;

// PLACEHOLDER: to be implemented
public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
