package com.rentavik.blackpinkallsong;

/**
 * The tags embedded in a track; each is null when absent.
 */
public class TrackDetails {
	public String title;
	public String artist;
	public String album;
	public String year;
}
