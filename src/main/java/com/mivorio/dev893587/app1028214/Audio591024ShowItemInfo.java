/*
 * Runnable that opens info dialog 2 for an item with no lookup, closing dialog 3 and the progress
 * indicator and filling the activity's fields only from the item.
 */
package com.mivorio.dev893587.app1028214;

final class Audio591024ShowItemInfo
    implements Runnable {
    final Audio591024 activity;
    final AudioItem item;

    Audio591024ShowItemInfo(Audio591024 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.hideInfoProgress();
        activity.refreshInfoViews();
        activity.trackTitle = item.title;
        // Artist, album and year are always empty here.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        // Shoutcast is blanked too, and showingTrackInfo is set before showDialog(2).
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.prepareInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
