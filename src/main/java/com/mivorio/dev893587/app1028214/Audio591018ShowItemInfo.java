/*
 * Runnable that opens info dialog 2 for one item with no lookup: it closes dialog 3 and the
 * progress indicator, takes title and description from the item and empties the owner's artist,
 * album, year and shoutcast fields.
 */
package com.mivorio.dev893587.app1028214;

final class Audio591018ShowItemInfo implements Runnable {
    final Audio591018 owner;
    final AudioItem item;

    Audio591018ShowItemInfo(final Audio591018 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideInfoProgress();
        owner.refreshInfoViews();
        owner.infoTitle = this.item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = this.item.description;

        owner.prepareInfoViews();
        owner.infoShowing = true;
        owner.showDialog(2);
    }
}
