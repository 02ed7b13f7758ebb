/*
 * Removes the outer screen's dialog 3 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.rentavik.blackpinkallsong;

import android.widget.Toast;

final class Audio348642TrackInfoFailed implements Runnable
{
    final Audio348642 outer;
    Audio348642TrackInfoFailed(Audio348642 outer)
    {
    	this.outer = outer;
    }
    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
