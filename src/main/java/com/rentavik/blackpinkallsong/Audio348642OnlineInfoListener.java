/*
 * Passes one OnlineTrackInfoTask lookup back to an Audio348642 for the track it was started for;
 * on failure, onHtmlResult runs first and then onShoutcastInfo runs with an empty result.
 */
package com.rentavik.blackpinkallsong;

final class Audio348642OnlineInfoListener implements OnlineTrackInfoTask.ResultListener {
    final Audio348642 outer;
    final AudioItem item;

    Audio348642OnlineInfoListener(Audio348642 outer, AudioItem item)
    {
    	this.outer = outer;
    	this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcast)
    {
        // ShoutcastInfo.empty() also arrives here after a failed lookup, so showTrackInfo handles
        // failures too.
        this.outer.showTrackInfo(this.item, shoutcast);
    }

    @Override
    public final void onHtmlResult(String location, int err)
    {
    	// Only ERROR_IO and ERROR_NOT_SHOUTCAST keep the location in lastBadHtml; all other codes are ignored.
    	if(err==OnlineTrackInfoTask.ERROR_IO || err==OnlineTrackInfoTask.ERROR_NOT_SHOUTCAST) {
    		outer.lastBadHtml = location;
    	}
    }
}
