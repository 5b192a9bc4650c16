/*
 * Checks that a remote URL can be opened as media, without reading any tags from it. load receives
 * the URL as its request and returns TrackMetadata.empty() only after setDataSource succeeds. Any
 * exception propagates out of load, and the retriever is released in either case.
 */
package com.mivorio.dev893587.app1028214;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Opens a remote track by its URL with MediaMetadataRetriever. A track has no stream data, so a
 * readable one completes with TrackMetadata.empty(): the screens then show its title and
 * description. An unreachable or unreadable one fails with the retriever's message.
 */
final class RemoteMetadataTask extends ContentLoaderTask<String> {

    RemoteMetadataTask(RequestCallbacks callbacks) {
        super(callbacks);
    }

    @Override
    TrackMetadata load(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The one-argument form takes only local paths.
            retriever.setDataSource(url, new HashMap<String, String>());
            return TrackMetadata.empty();
        } finally {
            // Frees the retriever's native resources whether setDataSource succeeded or threw.
            retriever.release();
        }
    }
}
