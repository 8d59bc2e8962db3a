/*
 * Shows the track-info dialog with only the item's title and description. The $16 load callback
 * posts it to the owner's handler when loading fails.
 */
package com.miritix.petertosh;

final class Audio541658$18 implements Runnable {
	final Audio541658 owner;
	final AudioItem item;

   Audio541658$18(final Audio541658 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Artist, album, year and shoutcast are blanked, since the load produced no data.
		owner.removeDialog(Audio541658.DIALOG_GET_TRACK_INFO);
		Audio541658.dismissProgress(owner);
		Audio541658.refreshTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio541658.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(Audio541658.DIALOG_TRACK_INFO);
	}
}
