package com.miritix.petertosh;

/**
 * Fills the track fields from the expansion result, or clears artist, album and year when it is
 * null. Then dialog 3 gives way to dialog 2.
 */
final class Audio541658$17 implements ExpandCallback {
	final Audio541658 owner;
	final AudioItem item;

   Audio541658$17(final Audio541658 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onExpanded(final ExpansionResult result) {
		owner.removeDialog(3);
		Audio541658.dismissProgress(owner);
		owner.trackTitle = item.title;
		if (result != null) {
			owner.trackArtist = result.artist;
			owner.trackAlbum = result.album;
			owner.trackYear = result.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio541658.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio541658.refreshTrackInfo(owner);
		owner.showDialog(2);
	}
}
