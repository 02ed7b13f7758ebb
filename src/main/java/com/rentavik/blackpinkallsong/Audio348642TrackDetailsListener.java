/*
 * Callback that, once track details arrive, removes dialog 3, resets the outer screen's track info
 * from the item and the details, refreshes the views and then shows dialog 2.
 */
package com.rentavik.blackpinkallsong;

final class Audio348642TrackDetailsListener implements InfoListener {
    final Audio348642 outer;
    final AudioItem item;

    Audio348642TrackDetailsListener(Audio348642 outer, AudioItem item)
    {
    	this.outer = outer;
    	this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.trackTitle = this.item.title;
        // With null details, artist, album and year are set to empty strings, so no values from an
        // earlier track remain in these fields.
        if (details != null)
        {
            this.outer.trackArtist = details.artist;
            this.outer.trackAlbum = details.album;
            this.outer.trackYear = details.year;
        }
        else
        {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
