package com.rentavik.blackpinkallsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Joins the app's parts as the system would under Robolectric, which runs no service itself:
 * bindService gets the real AudioService, and started intents reach their real services.
 */
final class AppServices {
	/** The system keeps a bound service alive; the binder holds it only weakly. */
	static AudioService audioService;
	private static final Map<String, Service> running = new HashMap<String, Service>();

	private AppServices() {
	}

	/**
	 * Creates the real AudioService and hands its binder to every bindService the screens make.
	 */
	static AudioService connectAudioService() {
		Application app = RuntimeEnvironment.getApplication();
		running.clear();
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		audioService = service;
		running.put(AudioService.class.getName(), service);
		Intent bind = new Intent("com.rentavik.blackpinkallsong.audio.action.START", null, app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(bind));
		return service;
	}

	/**
	 * Delivers every intent the app has started to its service, creating the service on first
	 * use, until none is left. An IntentService's work is waited for; broadcasts that follow
	 * reach their receivers on the main looper.
	 */
	static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		for (int round = 0; round < 50; round++) {
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				shadowOf(Looper.getMainLooper()).idle();
				intent = shadowOf(app).getNextStartedService();
				if (intent == null) {
					return;
				}
			}
			String name = intent.getComponent().getClassName();
			Service service = running.get(name);
			if (service == null) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
					service = Robolectric.buildService(type).create().get();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				running.put(name, service);
			}
			service.onStartCommand(intent, 0, round + 1);
			if (service instanceof IntentService) {
				Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
				shadowOf(looper).idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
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
