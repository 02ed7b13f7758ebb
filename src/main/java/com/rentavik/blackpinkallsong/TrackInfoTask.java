package com.rentavik.blackpinkallsong;

import android.os.AsyncTask;

/**
 * A background lookup of a track's details; a cancelled one reports nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
