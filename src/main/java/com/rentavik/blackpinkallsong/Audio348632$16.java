package com.rentavik.blackpinkallsong;

// Handles the results of a track info lookup
final class Audio348632$16 implements OnlineTrackInfoTask.ResultListener {

	final Audio348632 owner;
	final AudioItem item;
	
	Audio348632$16(Audio348632 audio348632, AudioItem item) {
		this.owner = audio348632;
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
	public final void onHtmlResult(String html, int err) {
		// Keep the html for the error codes -3 and -1
		if (err == -3 || err == -1)
			owner.lastHtml = html;
	}

}
