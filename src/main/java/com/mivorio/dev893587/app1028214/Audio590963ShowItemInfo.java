package com.mivorio.dev893587.app1028214;

/**
 * Shows the track info dialog with only the item's title and description. Every looked-up field is
 * emptied, matching a null lookup result.
 */
final class Audio590963ShowItemInfo implements Runnable {
    final Audio590963 this$0;
    final AudioItem val$audioItem;
    
    Audio590963ShowItemInfo(final Audio590963 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideInfoProgress();
        this.this$0.refreshInfoViews();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.prepareInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
