/*
 * Callback that turns a TrackInfo lookup result into the owner's info fields and opens dialog 2,
 * closing dialog 3 and its progress indicator first.
 */
package com.mivorio.dev893587.app1028214;

/**
 * Fills the activity's track info fields from the lookup result and then shows dialog 2.
 */
final class Audio590963TrackInfoReceiver implements TrackInfoCallback {
    final Audio590963 owner;
    final AudioItem item;
    
    Audio590963TrackInfoReceiver(final Audio590963 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // removeDialog dismisses and discards dialog 3, so a later showDialog(3) rebuilds it.
        owner.removeDialog(3);
        owner.hideInfoProgress();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year. The title and
        // description always come from the audio item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is always blank here, so a stream value from an earlier dialog does not
        // remain.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareInfoViews();
        // All fields are assigned before showDialog so they are in place when the dialog is shown.
        owner.showingTrackInfo = true;
        // The views are refreshed only after prepareInfoViews and the flag, so they show this
        // track's values rather than the previous ones.
        owner.refreshInfoViews();
        owner.showDialog(2);
    }
}
