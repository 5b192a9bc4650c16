package com.mivorio.dev893587.app1028214;

/**
 * Fills the activity's track info fields from the lookup result and then shows dialog 2.
 */
final class Audio590963TrackInfoReceiver implements TrackInfoCallback {
    final Audio590963 this$0;
    final AudioItem val$audioItem;
    
    Audio590963TrackInfoReceiver(final Audio590963 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.hideInfoProgress();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // A null result still shows the dialog, with empty artist, album and year. The title and
        // description always come from the audio item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.prepareInfoViews();
        // All fields are assigned before showDialog so they are in place when the dialog is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshInfoViews();
        this.this$0.showDialog(2);
    }
}
