/*
 * Runs the same playback checks on each of three screens, given by the parameterized runner. The
 * checks run against the AudioService obtained from AppServices.connectAudioService, with the
 * tracks that AudioServiceTest.knowTracks registers. Each check opens a screen with Robolectric
 * and acts on it through view clicks, menu items and row taps, then calls
 * AppServices.runStartedServices before it reads the service and the views. Time is moved with
 * AudioServiceTest.idle, which drives the position, a track's end and the blinking of the time
 * while paused. Rows are addressed by index and compared against rows() read from the same screen,
 * so no check depends on a fixed title.
 */
package com.rentavik.blackpinkallsong;

import static com.rentavik.blackpinkallsong.AudioServiceTest.LENGTH;
import static com.rentavik.blackpinkallsong.AudioServiceTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * J3 to J9 and J13 on each screen, from its start: the music controls, the menus and the rows
 * drive the real AudioService, and its broadcasts drive the controls.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * "{0}" names each run after its screen class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {{Audio348610.class}, {Audio348642.class}, {Audio348649.class}});
	}

	private final Class<? extends Activity> screen;
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private AudioService service;

	public PlaybackTest(Class<? extends Activity> screen) {
		this.screen = screen;
	}

	@Before
	public void connect() throws IOException {
		// Runs before any screen opens, so the tracks are known before a player is made.
		service = AppServices.connectAudioService();
		AudioServiceTest.knowTracks(app);
	}

	/**
	 * Opens the screen; Audio348642 expands its playlist entry from the local server's list.
	 */
	private void open() throws IOException {
		open(screen);
	}

	private void open(Class<? extends Activity> screen) throws IOException {
		// setup() takes the activity through create, start and resume, with a launch intent aimed
		// at the screen itself.
		controller = Robolectric.buildActivity(screen, new Intent(app, screen)).setup();
		activity = controller.get();
		// Only Audio348642 needs the served playlist; the other screens are ready after setup.
		if (screen != Audio348642.class) {
			return;
		}
		// The server lives only while the started services run, then closes so that port 8765 is
		// free for the next open. The list holds two entries of length -1, the remote tone and the
		// live stream, both on the same server.
		try (LocalServer server = new LocalServer()) {
			server.serve("/playlist.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Remote tone\n" + LocalServer.BASE
					+ "/tone_remote.wav\n#EXTINF:-1,Live stream\n" + LocalServer.BASE + "/live\n");
			AppServices.runStartedServices();
		}
	}

	/** Closes the screen and opens it again, as after a restart of the app. */
	private void reopen() {
		// The old screen is taken down fully before a new one is built, so what the new screen
		// shows, such as the shuffle and repeat icons, cannot come from the old instance.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(screen, new Intent(app, screen)).setup();
		activity = controller.get();
		AppServices.runStartedServices();
	}

	private RecyclerView list() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	private String[] rows() {
		return AppServices.rowTitles(list());
	}

	/** The row of the first track at that location. */
	private int rowOf(String location) {
		// Finds the first row whose track location ends with the given text; an unknown location
		// fails with that location as the message.
		TrackListAdapter adapter = (TrackListAdapter) list().getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			if (adapter.getItem(i).location.endsWith(location)) {
				return i;
			}
		}
		throw new AssertionError(location);
	}

	private void tapRow(int index) {
		// rows() is read first, as in rowState; getChildAt counts only rows that are laid out, so
		// the index must be on screen.
		rows();
		list().getChildAt(index).performClick();
		// Lets the service handle what the tap started before the caller checks.
		AppServices.runStartedServices();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		AppServices.runStartedServices();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		AppServices.runStartedServices();
	}

	private String text(int id) {
		return String.valueOf(((TextView) activity.findViewById(id)).getText());
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private SeekBar seekBar() {
		return (SeekBar) activity.findViewById(R.id.seekbar);
	}

	/** The text the share menu or row item sent. */
	private String shared() {
		// Fails unless the next started activity is an ACTION_SEND.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private String rowState(int index) {
		rows();
		View row = list().getChildAt(index);
		// Gives, for example, "current Playing" for the activated row and plain "Stopped" for
		// another row.
		return (row.isActivated() ? "current " : "") + ((TextView) row.findViewById(R.id.row_state)).getText();
	}

	@Test
	public void aRowTapPlaysThatTrackAndTheControlsFollow() throws IOException {
		open();
		String[] rows = rows();
		tapRow(1);
		assertEquals(rows[1], service.getCurrentItem().title);
		assertEquals(rows[1], text(R.id.track_title));
		// A LENGTH of 10000 ms shows as "0:10"; after 2000 ms of looper time the time reads "0:02"
		// and the bar stands at 2000 of a 10000 maximum.
		assertEquals("0:10", text(R.id.time_total));
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		assertEquals("current Playing", rowState(1));
		idle(2000);
		assertEquals("0:02", text(R.id.time_current));
		assertEquals(2, seekBar().getProgress() / 1000);
		assertEquals(LENGTH, seekBar().getMax());
	}

	@Test
	public void aTrackThatCannotBeLoadedShowsTheServicesMessage() throws IOException {
		// Registered before the screen opens, so tapping the remote row fails and the title line
		// shows the service's message with that row's title.
		ShadowMediaPlayer.addException(DataSource.toDataSource(LocalServer.BASE + "/tone_remote.wav"), new IOException("refused"));
		open();
		int row = rowOf("/tone_remote.wav");
		tapRow(row);
		assertEquals(activity.getString(R.string.unable_to_play_track, rows()[row]), text(R.id.track_title));
		assertTrue(service.isStopped() && shown(R.id.play));
	}

	@Test
	public void pauseBlinksTheTimePlayResumesAndStopResets() throws IOException {
		open();
		click(R.id.play);
		assertEquals(rows()[0], text(R.id.track_title));
		idle(3000);
		click(R.id.pause);
		assertTrue(service.isPaused() && shown(R.id.play));
		assertEquals("current Paused", rowState(0));
		// While paused, the time is hidden after 500 ms and shown again after 1000 ms.
		idle(500);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		idle(500);
		assertTrue(shown(R.id.time_current));
		idle(500);

		click(R.id.play);
		assertTrue(service.isPlaying() && shown(R.id.time_current) && shown(R.id.pause));
		idle(1000);
		// Trace: 3000 ms played, 1500 ms paused, then 1000 ms more, so the time reads 0:04; paused
		// time does not count.
		assertEquals("0:04", text(R.id.time_current));

		// Stop resets the time, the bar and the title.
		menu(R.id.stop);
		assertTrue(service.isStopped() && shown(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, seekBar().getProgress());
		assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));

		// Play after a stop starts the current track again.
		click(R.id.play);
		assertEquals(rows()[0], text(R.id.track_title));
		assertTrue(service.isPlaying());
	}

	/** Another screen, and a track of its list that this screen's list does not hold. */
	private Class<? extends Activity> other() {
		// Pairs Audio348610 with Audio348649, and every other screen with Audio348610.
		return screen == Audio348610.class ? Audio348649.class : Audio348610.class;
	}

	private String otherTrack() {
		return screen == Audio348610.class ? "tone_c.wav" : "tone_b.wav";
	}

	@Test
	public void playStartsThisListRatherThanResumingAnotherScreensPausedTrack() throws IOException {
		// The other screen pauses its track part-way and is then destroyed, leaving the service
		// paused on a track that this screen's list does not hold.
		open(other());
		tapRow(rowOf(otherTrack()));
		idle(2000);
		click(R.id.pause);
		controller.pause().stop().destroy();

		open();
		click(R.id.play);
		// Play starts row 0 of this list instead of resuming the other screen's paused track.
		assertEquals(rows()[0] + " Playing", service.getCurrentItem().title + " " + service.getState());
		assertEquals(rows()[0], text(R.id.track_title));
	}

	@Test
	public void aListTheServiceNoLongerPlaysStopsSayingPlaying() throws IOException {
		open();
		tapRow(0);
		// Kept so that the first screen, stopped but not destroyed, can be brought back after the
		// other screen has played.
		ActivityController<? extends Activity> mine = controller;
		controller.pause().stop();
		open(other());
		tapRow(rowOf(otherTrack()));
		controller.pause().stop().destroy();

		controller = mine;
		activity = controller.get();
		// restart then resume brings the same activity back, as returning to it would.
		controller.restart().resume();
		AppServices.runStartedServices();
		click(R.id.next);
		// Audio348642 reloads its list on return; either way the current row says Stopped.
		String states = "";
		for (int i = 0; i < rows().length; i++) {
			states += rowState(i) + ";";
		}
		assertTrue(states, states.contains("current Stopped") && !states.contains("Playing"));
	}

	@Test
	public void nextAndPreviousMoveTheServiceWhenItPlaysThisListOtherwiseTheList() throws IOException {
		open();
		String[] rows = rows();
		int last = rows.length - 1;
		tapRow(0);
		// From row 0, prev wraps to the last row, both in the service and in the row states.
		click(R.id.prev);
		assertEquals(rows[last], text(R.id.track_title));
		assertEquals("current Playing", rowState(last));
		click(R.id.next);
		assertEquals(rows[0], service.getCurrentItem().title);

		// The service now plays no list of this screen: only the list's current row moves.
		menu(R.id.stop);
		// With the service stopped and holding no playlist, next and prev move only this list's
		// current row and start nothing.
		service.setPlaylist(null);
		click(R.id.next);
		// Audio348642 reloads its list on return; either way the current row says Stopped.
		String states = "";
		for (int i = 0; i < rows().length; i++) {
			states += rowState(i) + ";";
		}
		assertTrue(states, states.contains("current Stopped") && !states.contains("Playing"));
		// Trace from row 0: next gives row 1, then two prevs give row 0 and then the last row.
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("current Stopped", rowState(last));
		assertTrue(service.isStopped());
	}

	@Test
	public void aSeekBarDragSeeksTheServiceAndAPositionChangeMovesTheTime() throws IOException {
		open();
		tapRow(0);
		SeekBar bar = seekBar();
		float y = bar.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// A down near the left edge, then a move and an up at half the width, all at the same
		// time, drag the thumb to about the middle.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
		idle(0);
		int dragged = bar.getProgress();
		// About half of the 10000 ms maximum, with room for the bar's padding, so any value
		// between 3000 and 7000 passes.
		assertTrue(dragged > 3000 && dragged < 7000);
		assertEquals(dragged, service.getPosition());
		assertEquals(DurationFormat.format(dragged), text(R.id.time_current));

		// A seek made in the service reaches the screen through its position broadcast, giving
		// "0:08" and a progress of 8000.
		service.seekTo(8000);
		idle(0);
		assertEquals("0:08", text(R.id.time_current));
		assertEquals(8000, bar.getProgress());
	}

	@Test
	public void shuffleTogglesWithToastAndIconIsKeptAndSteersTheService() throws IOException {
		open();
		// The icon's colour filter shows whether shuffle is on, so it is compared before and after
		// each change.
		ColorFilter off = ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		ColorFilter on = ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter();
		assertNotEquals(off, on);
		assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());

		// Both the mode and the icon survive closing and reopening the screen.
		reopen();
		assertEquals(on, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
		menu(R.id.shuffle_mode_off);
		assertEquals(off, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
		// From off, two clicks turn shuffle on and then off, so the last toast is the off one.
		click(R.id.indicator_shuffle);
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		reopen();
		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
	}

	private int repeatIcon() {
		// The resource id the drawable was created from tells which repeat icon is shown.
		return shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void repeatCyclesWithToastsAndIconsIsKeptAndSteersTheService() throws IOException {
		open();
		// Each click moves one step, OFF to ONE_TRACK to all tracks and back to OFF, each with its
		// own toast.
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

		menu(R.id.repeat_mode_single);
		reopen();
		assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
		String[] rows = rows();
		tapRow(0);
		// Under single repeat, the end of row 0's track plays row 0 again.
		idle(LENGTH);
		assertEquals(rows[0] + " Playing", service.getCurrentItem().title + " " + service.getState());

		menu(R.id.repeat_mode_all);
		tapRow(rows.length - 1);
		// Under repeat all, the end of the last row wraps to row 0.
		idle(LENGTH);
		assertEquals(rows[0], text(R.id.track_title));

		menu(R.id.repeat_mode_off);
		tapRow(rows.length - 1);
		// With repeat off, the end of the last row stops the service and resets the time.
		idle(LENGTH);
		assertTrue(service.isStopped());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shareSendsTheNowPlayingTextTheCurrentRowOrTheAppName() throws IOException {
		open();
		// listening_to formatted with an empty string is the prefix that every shared text starts
		// with.
		String listening = activity.getString(R.string.listening_to, "");
		menu(R.id.share);
		// Before anything has played, the app name is shared.
		assertEquals(listening + AppInfo.getAppName(activity, 0), shared());

		String remote = LocalServer.BASE + "/tone_remote.wav";
		int row = rowOf(remote);
		tapRow(row);
		menu(R.id.share);
		// A playing track shares its row title, a space and its location.
		assertEquals(listening + rows()[row] + " " + remote, shared());

		menu(R.id.stop);
		menu(R.id.share);
		// After a stop, the same text is still shared.
		assertEquals(listening + rows()[row] + " " + remote, shared());

		// The row's context item shares that row's track.
		rows();
		list().getChildAt(0).performLongClick();
		// The long click opens the context menu as an AlertDialog whose list items are MenuItems;
		// the loop finds the share item by its title.
		AlertDialog contextMenu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = contextMenu.getListView().getAdapter();
		int share = 0;
		while (!((MenuItem) items.getItem(share)).getTitle().equals(activity.getString(R.string.audio_context_menu_share))) {
			share++;
		}
		shadowOf(contextMenu).clickOnItem(share);
		// The row's own share sends only that row's title, with no location.
		assertEquals(listening + rows()[0], shared());
	}

	@Test
	public void aRotationKeepsTheStatusTextAndTheListPosition() throws IOException {
		open();
		String[] rows = rows();
		int last = rows.length - 1;
		tapRow(last);
		idle(0);
		LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
		// Scrolls the last row to the top; idle(100) lets the layout settle before the check.
		layout.scrollToPositionWithOffset(last, 0);
		idle(100);
		assertEquals(last, layout.findFirstCompletelyVisibleItemPosition());

		controller.recreate();
		// recreate gives a new activity with a new list, so both are fetched again.
		activity = controller.get();
		AppServices.runStartedServices();
		assertEquals(rows[last], text(R.id.track_title));
		layout = (LinearLayoutManager) list().getLayoutManager();
		// The list stays scrolled away from the top, with the last row fully in view.
		assertTrue(layout.findFirstVisibleItemPosition() > 0);
		assertEquals(last, layout.findLastCompletelyVisibleItemPosition());
	}
}
