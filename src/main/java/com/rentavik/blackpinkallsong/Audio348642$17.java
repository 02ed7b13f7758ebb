package com.rentavik.blackpinkallsong;

final class Audio348642$17 implements InfoListener {
    final Audio348642 outer;
    final AudioItem item;

    Audio348642$17(Audio348642 paramAudioMain, AudioItem paramAudioItem)
    {
    	this.outer = paramAudioMain;
    	this.item = paramAudioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 opens. When no details arrive, artist, album and year
     * become empty strings, so this path never leaves them null.
     */
    @Override
    public final void onTrackDetails(TrackDetails paramTrackDetails)
    {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.trackTitle = this.item.title;
        if (paramTrackDetails != null)
        {
            this.outer.trackArtist = paramTrackDetails.artist;
            this.outer.trackAlbum = paramTrackDetails.album;
            this.outer.trackYear = paramTrackDetails.year;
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
