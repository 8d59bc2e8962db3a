/*
 * Completes a track-info expansion by filling the owner's track-info fields and opening the
 * track-info dialog.
 */
package com.miritix.petertosh;

final class Audio541642$17 implements ExpandCallback {
	final Audio541642 owner;
	final AudioItem item;

   Audio541642$17(final Audio541642 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onExpanded(final ExpansionResult result) {
		// The fetch dialog and progress are closed before the result dialog opens.
		owner.removeDialog(Audio541642.DIALOG_GET_TRACK_INFO);
		Audio541642.dismissProgress(owner);
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank, and the item's title and description
		// are still shown.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio541642.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio541642.refreshTrackInfo(owner);
		owner.showDialog(Audio541642.DIALOG_TRACK_INFO);
	}
}
