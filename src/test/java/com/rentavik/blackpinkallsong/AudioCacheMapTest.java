/*
 * Checks two AudioCacheMap rules. A parcelled copy keeps each entry's status, progress, downloaded
 * flag and path, but not the listener. getNewPath picks a file in the cache directory that matches
 * neither an existing file nor a path already assigned.
 */
package com.rentavik.blackpinkallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of AudioCacheMap that AudioCacheService relies on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	private static final String TRACK = "http://127.0.0.1:8765/tone_remote.wav";

	@Test
	public void parcelCarriesTheEntriesButNotTheListener() {
		final List<String> heard = new ArrayList<String>();
		AudioCacheMap map = new AudioCacheMap();
		map.setListener(new CacheListener() {
			@Override
			public void onStatusChange(String fileName, CacheItem.CacheState state) {
				heard.add(fileName + " " + state);
			}
		});
		map.setProgressAndStatus(TRACK, 7, CacheItem.CacheState.PAUSED);
		map.setDownloaded(TRACK, true);
		map.setPath(TRACK, "/cache/track.wav");
		// Only the status change is heard; setting the downloaded flag or the path notifies
		// nothing.
		assertEquals(Arrays.asList(TRACK + " PAUSED"), heard);

		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertTrue(copy.isDownloaded(TRACK));
		assertEquals(CacheItem.CacheState.PAUSED, copy.getStatus(TRACK));
		assertEquals(7, copy.getItem(TRACK).progress);
		assertEquals("/cache/track.wav", copy.getPath(TRACK));
		// The file name is the last segment of the stored path.
		assertEquals("track.wav", copy.getFileName(TRACK));
		assertFalse(copy.contains("other"));
		copy.setStatus(TRACK, CacheItem.CacheState.STOPPED);
		// A status change on the copy reaches no listener, so the original's log keeps its single
		// entry.
		assertEquals(1, heard.size());
	}

	@Test
	public void newPathAvoidsExistingFilesAndPathsInUse() throws Exception {
		AudioCacheMap map = new AudioCacheMap();
		String first = map.getNewPath(TRACK);
		assertEquals(map.getCacheDirectory(), new File(first).getParent());
		assertTrue(first.endsWith(".wav"));
		new File(first).getParentFile().mkdirs();
		// Creating the file on disk makes that path unusable for the next call.
		assertTrue(new File(first).createNewFile());
		String second = map.getNewPath(TRACK);
		assertNotEquals(first, second);
		map.setPath("other", second);
		// With second held by another key and first present on disk, the third path must differ
		// from both.
		String third = map.getNewPath(TRACK);
		assertNotEquals(first, third);
		assertNotEquals(second, third);
	}
}
