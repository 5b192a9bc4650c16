package com.mivorio.dev893587.app1028214;

final class Audio591024$18
    implements Runnable {
    final Audio591024 activity;
    final AudioItem item;

    Audio591024$18(Audio591024 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio591024.access$5300(activity);
        Audio591024.access$5500(activity);
        activity.trackTitle = item.title;
        // Artist, album and year are always empty here.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio591024.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
