package com.miritix.petertosh;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups, kept by the screens in infoTask so that closing the
 * progress dialog or the screen can cancel the one running.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
