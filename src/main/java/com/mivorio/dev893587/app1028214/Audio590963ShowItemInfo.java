/*
 * Runnable that turns the pending dialog 3 into info dialog 2 for one audio item, filling the
 * owner's fields straight from the item with no lookup.
 */
package com.mivorio.dev893587.app1028214;

/**
 * Shows the track info dialog with only the item's title and description. Every looked-up field is
 * emptied, matching a null lookup result.
 */
final class Audio590963ShowItemInfo implements Runnable {
    final Audio590963 owner;
    final AudioItem item;
    
    Audio590963ShowItemInfo(final Audio590963 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // removeDialog dismisses dialog 3 and discards it, so the next showDialog(3) builds it
        // afresh.
        owner.removeDialog(3);
        owner.hideInfoProgress();
        owner.refreshInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // prepareInfoViews runs once every field is assigned, and showingTrackInfo is set before
        // showDialog(2), so the dialog opens with this item's values.
        owner.prepareInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
