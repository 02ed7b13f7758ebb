/*
 * Tests setting a row's track as ringtone, notification sound or alarm sound from its long-press
 * context menu on three screens. Helpers open a screen, read and pick items from the menu dialog,
 * and answer the confirm dialogs. They also set the write-settings app-op mode, check the intent
 * for the system settings screen, and answer the storage permission request through an activity
 * result. chain makes three attempts on one row: a refused write-settings grant, a refused storage
 * permission, then both held, after which the default sound must match the asset's bytes. The
 * refusal test checks the toast for each case on each screen and that no default is set.
 */
package com.rentavik.blackpinkallsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * J11: set as ringtone, notification or alarm sound from a row's context menu, on each screen:
 * the write-settings confirm dialog, the system screen, the storage permission with its
 * rationale, then SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneChainTest {
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppServices.connectAudioService();
		// Storage starts mounted for every test, since the refusal test removes it and then
		// restores it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private Activity open(Class<? extends Activity> screen) throws IOException {
		Activity activity = Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Audio348642 loads or expands its playlist through its manager first.
		try (LocalServer server = new LocalServer()) {
			server.serve("/playlist.m3u", "audio/x-mpegurl", "#EXTINF:-1,Remote tone\ntone_remote.wav\n");
			AppServices.runStartedServices();
		}
		return activity;
	}

	/** Long-presses the row and returns the context menu the screen filled. */
	private android.app.AlertDialog menu(Activity activity, int row) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		AppServices.rowTitles(list);
		// The long press opens the row's context menu as an alert dialog; idling the looper lets
		// it show before it is read.
		list.getChildAt(row).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private List<String> items(android.app.AlertDialog menu) {
		// Each adapter entry is a MenuItem, and its title is what pick matches against.
		ListAdapter adapter = menu.getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(String.valueOf(((MenuItem) adapter.getItem(i)).getTitle()));
		}
		return titles;
	}

	private void pick(android.app.AlertDialog menu, int titleRes) {
		// Picks by title rather than position, because the menu's items vary, for example with no
		// ringtone item on a device without a phone radio.
		shadowOf(menu).clickOnItem(items(menu).indexOf(app.getString(titleRes)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers OK to the confirm dialog showing, which must carry this message. */
	private void confirm(int messageRes) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(messageRes), String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText()));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The grant the system screen gives or takes. */
	private void writeSettings(int mode) {
		// The write-settings grant is an app-op mode for this uid and package: MODE_ERRORED
		// withholds it and MODE_ALLOWED gives it.
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	private ShadowActivity.IntentForResult systemScreen(ShadowActivity screen) {
		ShadowActivity.IntentForResult shown = screen.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shown.intent.getAction());
		// The settings intent must name this package through a package: data URI.
		assertEquals("package:" + app.getPackageName(), shown.intent.getDataString());
		assertEquals(50, shown.requestCode);
		return shown;
	}

	/** Answers the storage request as the system does, through the activity result. */
	private void answerStorage(ShadowActivity screen, int result) {
		// Robolectric records the permission request as an activity started for result with
		// ACTION_REQUEST_PERMISSIONS, and it must ask for storage only.
		ShadowActivity.IntentForResult ask = screen.getNextStartedActivityForResult();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.intent.getAction());
		String[] names = ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		assertArrayEquals(new String[]{STORAGE}, names);
		// The grant is recorded only on PERMISSION_GRANTED, so later permission checks match the
		// answer.
		if (result == PackageManager.PERMISSION_GRANTED) {
			shadowOf(app).grantPermissions(STORAGE);
		}
		screen.receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
		// Runs any service the screen started after the answer, such as the one that sets the
		// sound.
		AppServices.runStartedServices();
	}

	/**
	 * Walks the whole chain on one row. The user first leaves the system screen without the
	 * grant, then gives it but refuses storage after the rationale; each ends quietly. The third
	 * time, with write settings held, storage is granted and the track becomes the default.
	 */
	private void chain(Class<? extends Activity> type, int row, int itemRes, int soundType, String asset) throws Exception {
		Activity activity = open(type);
		ShadowActivity screen = shadowOf(activity);
		// Start without the write-settings grant and with the storage rationale to be shown.
		writeSettings(AppOpsManager.MODE_ERRORED);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);

		pick(menu(activity, row), itemRes);
		confirm(R.string.write_settings_permission_request);
		// The user returns without the grant: nothing more is requested, and the confirm dialog is
		// no longer showing.
		screen.receiveResult(systemScreen(screen).intent, Activity.RESULT_CANCELED, null);
		assertNull(screen.getNextStartedActivityForResult());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		pick(menu(activity, row), itemRes);
		confirm(R.string.write_settings_permission_request);
		ShadowActivity.IntentForResult shown = systemScreen(screen);
		writeSettings(AppOpsManager.MODE_ALLOWED);
		// The result code is still RESULT_CANCELED, yet the chain goes on to storage, so the
		// screen checks the grant itself rather than the result code.
		screen.receiveResult(shown.intent, Activity.RESULT_CANCELED, null);
		confirm(R.string.file_save_permission_request);
		answerStorage(screen, PackageManager.PERMISSION_DENIED);
		// Refusing storage leaves this sound type's default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, soundType));

		pick(menu(activity, row), itemRes);
		// Write settings is now held, so only the storage rationale is shown before the request.
		confirm(R.string.file_save_permission_request);
		answerStorage(screen, PackageManager.PERMISSION_GRANTED);

		// Success shows no toast, and the default sound's content must equal the asset's bytes.
		assertEquals(0, ShadowToast.shownToastCount());
		InputStream set = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, soundType));
		InputStream track = app.getAssets().open(asset);
		assertArrayEquals(track.readAllBytes(), set.readAllBytes());
		set.close();
		track.close();
	}

	@Test
	public void audio348610SetsTheRingtone() throws Exception {
		chain(Audio348610.class, 1, R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE, "tone_b.wav");
	}

	@Test
	public void audio348642SetsTheNotificationSound() throws Exception {
		chain(Audio348642.class, 0, R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION, "tone_c.wav");
	}

	@Test
	public void audio348649SetsTheAlarmSound() throws Exception {
		chain(Audio348649.class, 1, R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM, "tone_c.wav");
	}

	/**
	 * With the grants held: a live stream, storage that is not mounted, and a ringtone once the
	 * device reports no phone radio each give the screen's toast and set nothing. Without a radio
	 * the menu no longer offers the ringtone. Audio348642's data holds no live stream.
	 */
	@Test
	public void refusalsGiveTheirToastsOnEveryScreen() throws IOException {
		shadowOf(app).grantPermissions(STORAGE);
		Class<?>[] screens = {Audio348610.class, Audio348642.class, Audio348649.class};
		// Row index of a live stream on each screen; -1 skips that check for Audio348642.
		int[] liveRows = {3, -1, 3};
		for (int s = 0; s < screens.length; s++) {
			@SuppressWarnings("unchecked")
			Activity activity = open((Class<? extends Activity>) screens[s]);
			if (liveRows[s] >= 0) {
				// Asking for a live stream as the alarm sound gives the toast naming the alarm
				// sound.
				pick(menu(activity, liveRows[s]), R.string.audio_context_menu_alarm_sound);
				assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
			}

			// With storage removed, setting the notification sound is refused; storage is then
			// mounted again for the next steps.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			pick(menu(activity, 0), R.string.audio_context_menu_notification_sound);
			assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

			// This menu is taken while the device still reports a radio, so it still offers the
			// ringtone item that is picked after the phone type changes.
			android.app.AlertDialog menu = menu(activity, 0);
			shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
			pick(menu, R.string.audio_context_menu_ringtone);
			assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
			// A menu opened after the change no longer offers the ringtone.
			assertFalse(items(menu(activity, 0)).contains(app.getString(R.string.audio_context_menu_ringtone)));
			// Restores a GSM radio so the next screen starts with the ringtone offered.
			shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		}
		// Services are run once after every screen, so any refusal that had still started a
		// service would show up as a set default.
		AppServices.runStartedServices();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
