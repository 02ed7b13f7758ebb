/*
 * A Runnable that shows track info built from the AudioItem alone: it blanks artist, album, year
 * and shoutcast, then shows dialog 2 after removing dialog 3.
 */
package com.rentavik.blackpinkallsong;

    final class Audio348649ShowTrackInfo
        implements Runnable
    {
        final Audio348649 owner;
        final AudioItem track;

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            owner.clearTrackInfo();
            // Here the dialog is prepared before the fields are set, the reverse of the order in
            // Audio348649TrackDetailsListener.
            owner.prepareTrackInfoDialog();
            owner.trackInfoTitle = track.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = track.description;
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }

        Audio348649ShowTrackInfo(Audio348649 owner, AudioItem track)
        {
            this.owner = owner;
            this.track = track;
        }
    }
