package com.rentavik.blackpinkallsong;

    final class Audio348649$17
        implements InfoListener
    {
        final Audio348649 owner;
        final AudioItem track;

        @Override
        public final void onDetails(TrackDetails trackdetails)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            owner.removeDialog(3);
            Audio348649.access$4300(owner);
            owner.trackInfoTitle = track.title;
            // With no details, the fields are emptied so values from an earlier track don't show.
            if (trackdetails != null)
            {
                owner.trackInfoArtist = trackdetails.artist;
                owner.trackInfoAlbum = trackdetails.album;
                owner.trackInfoYear = trackdetails.year;
            } else
            {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = track.description;
            Audio348649.access$4100(owner);
            // All fields are set before showDialog(2), so the dialog reads this track's values.
            owner.showingTrackInfo = true;
            Audio348649.access$4500(owner);
            owner.showDialog(2);
        }

        Audio348649$17(Audio348649 audio, AudioItem audioitem)
        {
            owner = audio;
            track = audioitem;
        }
    }
