/*
 * Callback that copies a TrackInfo lookup result into the owner's info fields and opens dialog 2,
 * after removing dialog 3 and hiding the progress indicator.
 */
package com.mivorio.dev893587.app1028214;

final class Audio590967TrackInfoReceiver implements TrackInfoCallback {
	final Audio590967 owner;
	final AudioItem item;

	Audio590967TrackInfoReceiver(final Audio590967 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.hideInfoProgress();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blanked so values from
		// an earlier track are not shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Title, description and the blank shoutcast never come from trackInfo; the first two
		// always come from the item.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.prepareInfoViews();
		// The flag and all fields are set before the views refresh and dialog 2 opens, so both see
		// this track's values.
		owner.showingTrackInfo = true;
		owner.refreshInfoViews();
		owner.showDialog(2);
	}
}
