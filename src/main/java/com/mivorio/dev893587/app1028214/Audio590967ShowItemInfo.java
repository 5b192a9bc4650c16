/*
 * Runnable that shows info dialog 2 for an audio item with no lookup: it closes dialog 3 and the
 * progress indicator, takes title and description from the item and blanks artist, album, year and
 * shoutcast.
 */
package com.mivorio.dev893587.app1028214;

final class Audio590967ShowItemInfo implements Runnable {
	final Audio590967 owner;
	final AudioItem item;

	Audio590967ShowItemInfo(final Audio590967 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideInfoProgress();
		owner.refreshInfoViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.prepareInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
