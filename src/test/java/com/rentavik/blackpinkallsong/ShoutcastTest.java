package com.rentavik.blackpinkallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The live-stream lookup: the status page of the stream's own server, and how it is read.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastTest {
	/** The page a Shoutcast server sends a browser at /7.html. */
	static final String PAGE = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Band, The - Song</body></html>";

	@Test
	public void statusLineIsReadInItsOrder() {
		ShoutcastInfo info = OnlineTrackInfoTask.parse(PAGE);
		assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128, "Band, The - Song"), Arrays.<Object>asList(info.currentListeners,
				info.status, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate, info.getSongTitle()));
		// A bare line reads too; a stream with no song has an empty title.
		assertEquals("", OnlineTrackInfoTask.parse("0,0,0,32,0,0,").getSongTitle());
	}

	@Test
	public void otherPagesAreNoStatus() {
		assertNull(OnlineTrackInfoTask.parse("<html><body>It works</body></html>"));
		assertNull(OnlineTrackInfoTask.parse("<body>12,1,40,100,9,128</body>"));
		assertNull(OnlineTrackInfoTask.parse("<body>12,on,40,100,9,128,Song</body>"));
	}

	/** Runs a lookup of location as a screen does; returns what its listener heard, in order. */
	private static List<Object> lookup(String location) throws Exception {
		final List<Object> heard = new ArrayList<Object>();
		OnlineTrackInfoTask task = new OnlineTrackInfoTask(new OnlineTrackInfoTask.ResultListener() {
			@Override
			public void onShoutcastInfo(ShoutcastInfo info) {
				heard.add(info);
			}

			@Override
			public void onHtmlResult(String location, int err) {
				heard.add(location);
				heard.add(err);
			}
		});
		task.execute(location);
		task.get(20, TimeUnit.SECONDS);
		TrackInfoTest.idle();
		return heard;
	}

	@Test
	public void lookupReadsTheStatusPageOfTheStreamServer() throws Exception {
		try (LocalServer server = new LocalServer()) {
			server.serve("/7.html", "text/html", PAGE);
			List<Object> heard = lookup(TrackInfoTest.LIVE);
			assertEquals(1, heard.size());
			assertEquals("Band, The - Song", ((ShoutcastInfo) heard.get(0)).getSongTitle());
			// The server sends the page, not the stream, only to a browser.
			assertTrue(server.lastHeaders.get("user-agent").startsWith("Mozilla/"));
		}
	}

	@Test
	public void failedLookupsReportLocationAndCodeThenNoStatus() throws Exception {
		List<Object> heard;
		try (LocalServer server = new LocalServer()) {
			server.serve("/7.html", "text/html", "<html><body>It works</body></html>");
			heard = lookup(TrackInfoTest.LIVE);
			server.fail("/7.html", 404);
			heard.addAll(lookup(TrackInfoTest.LIVE));
		}
		heard.addAll(lookup(TrackInfoTest.LIVE));
		assertEquals(Arrays.<Object>asList(TrackInfoTest.LIVE, -1, ShoutcastInfo.empty(), TrackInfoTest.LIVE, -2, ShoutcastInfo.empty(),
				TrackInfoTest.LIVE, -3, ShoutcastInfo.empty()), heard);
	}
}
