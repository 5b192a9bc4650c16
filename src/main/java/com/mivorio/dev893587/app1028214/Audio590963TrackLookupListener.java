/*
 * Adapter from Callbacks.Listener to the activity: a successful load goes, with its item, to
 * showTrackInfo, and an error may store the returned html.
 */
package com.mivorio.dev893587.app1028214;

/**
 * Listener for a track lookup on one audio item. The result is handed to the activity with that
 * item.
 */
final class Audio590963TrackLookupListener implements Callbacks.Listener {
    final Audio590963 owner;
    final AudioItem item;
    
    Audio590963TrackLookupListener(final Audio590963 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackMetadata result) {
        // The item captured at construction goes along, so the activity knows which track the
        // result belongs to.
        owner.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int error) {
        // Only codes -3 and -1 keep the response.
        if (error != -3 && error != -1) {
            return;
        }
        // Any other error code leaves the previously stored lastBadHtml unchanged.
        owner.lastBadHtml = lastBadHtml;
    }
}
