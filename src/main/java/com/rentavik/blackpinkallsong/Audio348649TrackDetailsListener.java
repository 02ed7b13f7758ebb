/*
 * An InfoListener callback that fills the owner's track-info fields from the AudioItem plus any
 * received details, refreshes the views, and shows dialog 2 after removing dialog 3.
 */
package com.rentavik.blackpinkallsong;

    final class Audio348649TrackDetailsListener
        implements InfoListener
    {
        final Audio348649 owner;
        final AudioItem track;

        @Override
        public final void onTrackDetails(TrackDetails details)
        {
            owner.removeDialog(3);
            owner.clearTrackInfo();
            owner.trackInfoTitle = track.title;
            // With null details the dialog is still shown, using empty strings for artist, album
            // and year, so values left over from a previous track never appear.
            if (details != null)
            {
                owner.trackInfoArtist = details.artist;
                owner.trackInfoAlbum = details.album;
                owner.trackInfoYear = details.year;
            } else
            {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = track.description;
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            // Here the dialog is prepared after the views are updated, the reverse of
            // Audio348649ShowTrackInfo.
            owner.prepareTrackInfoDialog();
            owner.showDialog(2);
        }

        Audio348649TrackDetailsListener(Audio348649 owner, AudioItem track)
        {
            this.owner = owner;
            this.track = track;
        }
    }
