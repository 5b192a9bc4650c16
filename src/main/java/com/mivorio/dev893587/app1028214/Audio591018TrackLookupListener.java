/*
 * Listener tied to one audio item: on success it hands the item and the loaded metadata to the
 * owner's showTrackInfo, and on error it may keep the returned html.
 */
package com.mivorio.dev893587.app1028214;

final class Audio591018TrackLookupListener implements Callbacks.Listener {
    final Audio591018 owner;
    final AudioItem item;

    Audio591018TrackLookupListener(final Audio591018 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackMetadata result) {
        // The captured item tells the owner which track this result is for.
        owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the returned html on the owner as lastHtml; every other
        // code is ignored without effect.
        if (error != -3
    && error != -1) {
            return;
        }
        owner.lastHtml = html;
    }
}
