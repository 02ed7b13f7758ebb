package com.rentavik.blackpinkallsong;

import android.widget.Toast;

final class Audio348642$19 implements Runnable
{
    final Audio348642 outer;
    Audio348642$19(Audio348642 paramAudioMain)
    {
    	this.outer = paramAudioMain;
    }
    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        // Closes dialog 3 first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
