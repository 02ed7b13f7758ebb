/*
 * Fills the outer screen's track fields with the item's title and description and blank details,
 * then shows dialog 2. Dialog 3 is removed first, and showingTrackInfo is set just before the
 * dialog opens.
 */
package com.rentavik.blackpinkallsong;

final class Audio348642ShowTrackInfo implements Runnable {
    final Audio348642 outer;
    final AudioItem item;

    Audio348642ShowTrackInfo(Audio348642 outer, AudioItem item)
    {
    	this.outer = outer;
    	this.item = item;
    }

    @Override
    public final void run()
    {
    	this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.prepareTrackInfoDialog();
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
