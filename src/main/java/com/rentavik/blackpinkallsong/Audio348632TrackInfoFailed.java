/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.rentavik.blackpinkallsong;

import android.widget.Toast;

final class Audio348632TrackInfoFailed implements Runnable {
	
	final Audio348632 owner;
	
	Audio348632TrackInfoFailed(Audio348632 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}

}
