/*
 * Hands each finished OnlineTrackInfoTask lookup for one track to an Audio348649's
 * onTrackInfoReady; when the lookup failed, onHtmlResult runs first, so lastBadHtml may already be
 * updated by the time onTrackInfoReady receives the empty result.
 */
package com.rentavik.blackpinkallsong;

    final class Audio348649OnlineInfoListener
        implements OnlineTrackInfoTask.ResultListener
    {
        final Audio348649 owner;
        final AudioItem track;

        @Override
        public final void onShoutcastInfo(ShoutcastInfo shoutcast)
        {
            owner.onTrackInfoReady(track, shoutcast);
        }

        @Override
        public final void onHtmlResult(String location, int err)
        {
            // Only ERROR_IO and ERROR_NOT_SHOUTCAST keep the location; other codes are ignored.
            if (err == OnlineTrackInfoTask.ERROR_IO || err == OnlineTrackInfoTask.ERROR_NOT_SHOUTCAST)
            {
                // An ERROR_HTTP failure leaves the previous value of lastBadHtml in place.
                this.owner.lastBadHtml = location;
            }
        }

        Audio348649OnlineInfoListener(Audio348649 owner, AudioItem track)
        {
            this.owner = owner;
            this.track = track;
        }
    }
