/*
 * Listener bound to one audio item: a loaded result goes to the owner's showTrackInfo together
 * with that item, and onError filters errors by code.
 */
package com.mivorio.dev893587.app1028214;

final class Audio590967TrackLookupListener implements Callbacks.Listener {
	final Audio590967 owner;
	final AudioItem item;

	Audio590967TrackLookupListener(final Audio590967 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackMetadata result) {
		// No check is made on success; only onError filters.
		owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String html, int error) {
		// Only error codes -3 and -1 keep the returned html on the owner; any other code is
		// dropped without effect.
		if (error != -3
			&& error != -1) {
			return;
		}
		owner.lastBadHtml = html;
	}
}
