/*
 * Runnable that drops the owner's dialog 3, prepares the track info dialog, fills only title and
 * description from the item with every other field blank, refreshes the views and then shows
 * dialog 2.
 */
package com.rentavik.blackpinkallsong;

// Displays the track info without details
final class Audio348632ShowTrackInfo implements Runnable {
	
	final Audio348632 owner;
	final AudioItem item;
	
	Audio348632ShowTrackInfo(Audio348632 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
