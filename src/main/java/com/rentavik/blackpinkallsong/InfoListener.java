package com.rentavik.blackpinkallsong;

/**
 * Receives the embedded tags of a track; null means the lookup failed.
 */
public interface InfoListener {
	void onTrackDetails(TrackDetails details);
}
