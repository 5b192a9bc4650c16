/*
 * Only nests the listener that a track lookup reports to: metadata on success, or an error code
 * with any server answer.
 */
package com.mivorio.dev893587.app1028214;

/** Callbacks of a track lookup. */
interface Callbacks {

    interface Listener {
        void onTrackInfoLoaded(TrackMetadata result);

        /** html is the server's answer, when there was one. */
        void onError(String html, int errorCode);
    }
}
