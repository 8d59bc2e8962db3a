/*
 * Closes the track-info fetch dialog and shows a long toast saying the track info could not be
 * obtained.
 */
package com.miritix.petertosh;

import android.widget.Toast;

final class Audio541658$19 implements Runnable {
	final Audio541658 owner;

    Audio541658$19(final Audio541658 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio541658.DIALOG_GET_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
