package com.rentavik.blackpinkallsong;

import android.widget.Toast;

    final class Audio348649$19
        implements Runnable
    {
        final Audio348649 owner;

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            // A duration of 1 is Toast.LENGTH_LONG.
            Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
        }

        Audio348649$19(Audio348649 audio)
        {
            owner = audio;
        }
    }
