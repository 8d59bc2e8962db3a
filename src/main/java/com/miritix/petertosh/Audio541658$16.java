package com.miritix.petertosh;

/**
 * Only status codes -3 and -1 record the URL in lastFailedUrl; every failure then shows
 * the title and description ($18).
 */
final class Audio541658$16 implements LoadTask.LoadCallback {
	final Audio541658 owner;
	final AudioItem item;

   Audio541658$16(final Audio541658 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStatusLoaded(final TrackInfo status) {
		Audio541658.showTrackInfo(owner, item, status);
	}

	@Override
	public final void onLoadFailed(String url, int statusCode) {
		if (statusCode == LoadTask.BAD_PAGE || statusCode == LoadTask.NO_PAGE) {
			owner.lastFailedUrl = url;
		}
		owner.handler.post(new Audio541658$18(owner, item));
	}
}
