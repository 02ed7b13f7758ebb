/*
 * Removes the owner's dialog 3, then shows the unable_to_get_track_info string as a long toast on
 * the owner screen.
 */
package com.rentavik.blackpinkallsong;

import android.widget.Toast;

    final class Audio348649TrackInfoFailed
        implements Runnable
    {
        final Audio348649 owner;

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        Audio348649TrackInfoFailed(Audio348649 owner)
        {
            this.owner = owner;
        }
    }
