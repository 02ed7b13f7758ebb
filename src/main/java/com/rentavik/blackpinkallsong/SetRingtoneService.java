package com.rentavik.blackpinkallsong;

import android.app.IntentService;
import android.content.Intent;

// PLACEHOLDER: to be implemented
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
