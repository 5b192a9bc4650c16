/*
 * Callback that turns a TrackInfo lookup result into the activity's track fields and opens dialog
 * 2, once dialog 3 has been removed and the progress indicator hidden.
 */
package com.mivorio.dev893587.app1028214;

final class Audio591024TrackInfoReceiver
    implements TrackInfoCallback {
    final Audio591024 activity;
    final AudioItem item;

    Audio591024TrackInfoReceiver(Audio591024 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 goes away and the progress indicator is hidden before any field changes.
        activity.removeDialog(3);
        activity.hideInfoProgress();
        activity.trackTitle = item.title;
        // A null trackInfo clears artist, album and year, so nothing from a previous track
        // remains.
        if (trackInfo != null)
        {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // Always cleared. Title and description come from the item, never from trackInfo.
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.prepareInfoViews();
        // Set before showDialog(2) is called.
        activity.showingTrackInfo = true;
        // The views refresh after prepareInfoViews, once all fields and the flag hold this item's
        // values.
        activity.refreshInfoViews();
        activity.showDialog(2);
    }
}
