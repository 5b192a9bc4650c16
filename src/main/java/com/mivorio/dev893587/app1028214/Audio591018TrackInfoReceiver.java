/*
 * Callback that writes a TrackInfo lookup result into the owner's info fields, then opens dialog 2
 * after dialog 3 is removed and the progress indicator hidden.
 */
package com.mivorio.dev893587.app1028214;

final class Audio591018TrackInfoReceiver implements TrackInfoCallback {
    final Audio591018 owner;
    final AudioItem item;

    Audio591018TrackInfoReceiver(final Audio591018 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.hideInfoProgress();
        owner.infoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so values from a previous track never remain visible.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // Shoutcast is always cleared, and the description always comes from the item, whatever
        // trackInfo holds.
        owner.infoShoutcast = "";
        owner.infoDescription = this.item.description;

        owner.prepareInfoViews();
        // infoShowing is set before the refresh and showDialog(2), so both run with the filled
        // fields.
        owner.infoShowing = true;
        owner.refreshInfoViews();
        owner.showDialog(2);
    }
}
