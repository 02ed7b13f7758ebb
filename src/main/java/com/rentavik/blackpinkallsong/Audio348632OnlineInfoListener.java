package com.rentavik.blackpinkallsong;

// Handles the results of a track info lookup
final class Audio348632OnlineInfoListener implements OnlineTrackInfoTask.ResultListener {

	final Audio348632 owner;
	final AudioItem item;
	
	Audio348632OnlineInfoListener(Audio348632 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * A Shoutcast result starts the detail load for the same item.
	 */
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcast) {
		owner.startTrackInfoLoad(this.item, shoutcast);
	}

	/**
	 * Any other error code leaves lastHtml as it was.
	 */
	@Override
	public final void onHtmlResult(String location, int err) {
		// Keep the location for ERROR_IO and ERROR_NOT_SHOUTCAST
		if (err == OnlineTrackInfoTask.ERROR_IO || err == OnlineTrackInfoTask.ERROR_NOT_SHOUTCAST)
			owner.lastHtml = location;
	}

}
