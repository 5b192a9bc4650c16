/*
 * A Callbacks.Listener made for each lookup, holding the activity and the item so that both
 * callbacks reach the right activity.
 */
package com.mivorio.dev893587.app1028214;

/**
 * Passes the lookup result back to the activity together with the item this listener was created
 * for.
 */
final class Audio591024TrackLookupListener implements Callbacks.Listener {
    final Audio591024 activity;
    final AudioItem item;

    Audio591024TrackLookupListener(Audio591024 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackMetadata result)
    {
        // Success goes straight to the activity with no check; only onError filters by code.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // only error codes -3 and -1 keep the returned html
        if (errorCode != -3 && errorCode != -1)
        {
            return;
        }
        // Any other error code leaves the previous lastBadHtml unchanged.
        activity.lastBadHtml = html;
    }
}
