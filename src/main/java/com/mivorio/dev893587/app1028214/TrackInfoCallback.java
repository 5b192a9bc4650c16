/*
 * One-method listener that is handed a track's tags once they have been read.
 */
package com.mivorio.dev893587.app1028214;

/** Receives a track's tags; null when it has none. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
