/*
 * Drives each screen's four track-info helpers directly, all built against one live-stream item,
 * through helpersWork, which checks the contract they share. The online listener must keep the
 * location only for a lookup error that gave no status and must pass a parsed status on to the
 * info dialog; the details listener shows tags or blanks; the no-details runnable shows blanks;
 * the failure runnable closes the progress dialog and shows the error toast. The screens differ
 * only in the field that keeps the location, lastHtml or lastBadHtml. The config reuses
 * TrackInfoTest's managed-dialog shadow and its own sandbox.
 */
package com.rentavik.blackpinkallsong;

import static com.rentavik.blackpinkallsong.TrackInfoTest.NL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J21: the track-info helpers (OnlineInfoListener, TrackDetailsListener, ShowTrackInfo and
 * TrackInfoFailed), each created with its owner screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class, instrumentedPackages = TrackInfoTest.ManagedDialogs.SANDBOX)
public class TrackInfoHelpersTest {
	/**
	 * Its title "Radio" and description "On air" open and close every list that shown() returns.
	 */
	private static final AudioItem LIVE = new AudioItem("Radio", "On air", TrackInfoTest.LIVE, AudioItem.TrackType.STREAM);

	@Before
	public void connectServices() {
		AppServices.connectAudioService();
	}

	private static <T extends Activity> T open(Class<T> screen) {
		T activity = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
		// Work the screen posted while starting runs before its helpers are used.
		TrackInfoTest.idle();
		return activity;
	}

	/**
	 * OnlineInfoListener keeps the location of a lookup that gave no status (ERROR_IO,
	 * ERROR_NOT_SHOUTCAST) but not of an HTTP error, and hands a status on to be shown;
	 * TrackDetailsListener shows details, or blanks for none; ShowTrackInfo shows no details;
	 * TrackInfoFailed closes the progress dialog with the error toast.
	 */
	private static void helpersWork(Activity owner, OnlineTrackInfoTask.ResultListener online, InfoListener details,
			Runnable noDetails, Runnable error, Supplier<String> kept) {
		// The HTTP error comes first, so a null here cannot be a location left over from the IO
		// error that follows.
		online.onHtmlResult(LIVE.location, OnlineTrackInfoTask.ERROR_HTTP);
		assertNull(kept.get());
		online.onHtmlResult(LIVE.location, OnlineTrackInfoTask.ERROR_IO);
		assertEquals(LIVE.location, kept.get());

		// A parsed status shows as title, two line separators and the song, with STATUS in the
		// stream field and the tag fields blank.
		online.onShoutcastInfo(OnlineTrackInfoTask.parse(ShoutcastTest.PAGE));
		TrackInfoTest.idle();
		assertEquals(Arrays.asList("Radio" + NL + NL + "Band, The - Song", "", "", "", TrackInfoTest.STATUS, "On air"), TrackInfoTest.shown());
		// Each info dialog is closed before the next step, so shown() reads the newest one.
		TrackInfoTest.closeInfo();

		TrackDetails tags = new TrackDetails();
		tags.title = "Song";
		tags.artist = "Artist";
		tags.album = "Album";
		tags.year = "2001";
		details.onTrackDetails(tags);
		TrackInfoTest.idle();
		// The first field stays the item's "Radio"; the tag title "Song" is not shown.
		assertEquals(Arrays.asList("Radio", "Artist", "Album", "2001", "", "On air"), TrackInfoTest.shown());
		TrackInfoTest.closeInfo();
		// Null details give blank tag fields, not a failure.
		details.onTrackDetails(null);
		TrackInfoTest.idle();
		assertEquals(Arrays.asList("Radio", "", "", "", "", "On air"), TrackInfoTest.shown());
		TrackInfoTest.closeInfo();

		details.onTrackDetails(tags);
		// Details are delivered and noDetails runs before the looper idles; the dialog then shown
		// must hold blanks.
		noDetails.run();
		TrackInfoTest.idle();
		assertEquals(Arrays.asList("Radio", "", "", "", "", "On air"), TrackInfoTest.shown());
		TrackInfoTest.closeInfo();

		// The owner's managed dialog 3 is shown and taken as the progress dialog the error must
		// close.
		owner.showDialog(3);
		Dialog progress = ShadowDialog.getLatestDialog();
		error.run();
		assertFalse(progress.isShowing());
		assertEquals(owner.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void audio348610Helpers() {
		Audio348610 s = open(Audio348610.class);
		// This screen keeps the location in lastHtml.
		helpersWork(s, new Audio348610OnlineInfoListener(s, LIVE), new Audio348610TrackDetailsListener(s, LIVE), new Audio348610ShowTrackInfo(s, LIVE), new Audio348610TrackInfoFailed(s), () -> s.lastHtml);
	}

	@Test
	public void audio348632Helpers() {
		Audio348632 s = open(Audio348632.class);
		helpersWork(s, new Audio348632OnlineInfoListener(s, LIVE), new Audio348632TrackDetailsListener(s, LIVE), new Audio348632ShowTrackInfo(s, LIVE), new Audio348632TrackInfoFailed(s), () -> s.lastHtml);
	}

	@Test
	public void audio348642Helpers() {
		Audio348642 s = open(Audio348642.class);
		// This screen keeps the location in lastBadHtml, as does Audio348649.
		helpersWork(s, new Audio348642OnlineInfoListener(s, LIVE), new Audio348642TrackDetailsListener(s, LIVE), new Audio348642ShowTrackInfo(s, LIVE), new Audio348642TrackInfoFailed(s), () -> s.lastBadHtml);
	}

	@Test
	public void audio348649Helpers() {
		Audio348649 s = open(Audio348649.class);
		helpersWork(s, new Audio348649OnlineInfoListener(s, LIVE), new Audio348649TrackDetailsListener(s, LIVE), new Audio348649ShowTrackInfo(s, LIVE), new Audio348649TrackInfoFailed(s), () -> s.lastBadHtml);
	}
}
