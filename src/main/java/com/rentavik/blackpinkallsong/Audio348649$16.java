package com.rentavik.blackpinkallsong;

    final class Audio348649$16
        implements OnlineTrackInfoTask.ResultListener
    {
        final Audio348649 owner;
        final AudioItem track;

        @Override
        public final void onShoutcastInfo(ShoutcastInfo si)
        {
            // Hands the loaded info and the track it belongs to back to the owner.
            owner.onTrackInfoReady(track, si);
        }

        @Override
        public final void onHtmlResult(String s, int i)
        {
            // Only codes -3 and -1 keep the failure text; other codes are ignored.
            if (i == -3 || i == -1)
            {
                this.owner.lastBadHtml = s;
            }
        }

        Audio348649$16(Audio348649 audio, AudioItem audioitem)
        {
            owner = audio;
            track = audioitem;
        }
    }
