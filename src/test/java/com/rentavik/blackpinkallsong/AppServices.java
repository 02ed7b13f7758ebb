package com.rentavik.blackpinkallsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Joins the app's parts as the system would under Robolectric, which creates no service itself.
 */
final class AppServices {
	/** The system keeps a bound service alive; the binder holds it only weakly. */
	static AudioService audioService;

	private AppServices() {
	}

	/**
	 * Creates the real AudioService and hands its binder to every bindService the screens make.
	 */
	static AudioService connectAudioService() {
		Application app = RuntimeEnvironment.getApplication();
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		audioService = service;
		Intent bind = new Intent("com.rentavik.blackpinkallsong.audio.action.START", null, app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(bind));
		return service;
	}

	/**
	 * Lays the list out and reads the title of each row.
	 */
	static String[] rowTitles(RecyclerView list) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		String[] titles = new String[list.getChildCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = String.valueOf(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
		}
		return titles;
	}
}
