/*
 * Callback that, once details arrive, drops dialog 3 and fills the owner's track info fields from
 * the item and the details. Unlike the plain runnable, prepareTrackInfoDialog runs after the
 * fields are set, just before dialog 2 is shown.
 */
package com.rentavik.blackpinkallsong;

// Displays the track info with the retrieved details
final class Audio348632TrackDetailsListener implements InfoListener {

	final Audio348632 owner;
	final AudioItem item;
	
	Audio348632TrackDetailsListener(Audio348632 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails details) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = this.item.title;
		// A null details object leaves artist, album and year blank, so the dialog still shows
		// title and description.
		if (details != null) {
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
