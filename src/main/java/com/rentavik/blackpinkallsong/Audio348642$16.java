package com.rentavik.blackpinkallsong;

/**
 * Passes online track info results to the outer activity.
 */
final class Audio348642$16 implements OnlineTrackInfoTask.ResultListener {
    final Audio348642 outer;
    final AudioItem item;

    Audio348642$16(Audio348642 paramAudioMain, AudioItem paramAudioItem)
    {
    	this.outer = paramAudioMain;
    	this.item = paramAudioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo paramShoutcastInfo)
    {
        this.outer.showTrackInfo(this.item, paramShoutcastInfo);
    }

    @Override
    public final void onHtmlResult(String paramString, int paramInt)
    {
    	// Only codes -3 and -1 keep the error text in lastBadHtml; all other codes are ignored.
    	if(paramInt==-3 || paramInt==-1) {
    		outer.lastBadHtml = paramString;
    	}
    }
}
