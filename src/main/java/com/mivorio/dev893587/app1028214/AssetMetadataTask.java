/*
 * Checks that a bundled track can be opened by the media retriever and reports an empty metadata
 * result, as the load step of a ContentLoaderTask that takes an AssetFileDescriptor.
 */
package com.mivorio.dev893587.app1028214;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Opens a bundled track with MediaMetadataRetriever, then closes its descriptor. A track has no
 * stream data, so a readable one completes with TrackMetadata.empty(): the screens then show its
 * title and description. An unreadable one fails with the retriever's message.
 */
final class AssetMetadataTask extends ContentLoaderTask<AssetFileDescriptor> {

    AssetMetadataTask(RequestCallbacks callbacks) {
        super(callbacks);
    }

    @Override
    TrackMetadata load(AssetFileDescriptor track) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this track's part of the descriptor's
            // file.
            retriever.setDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength());
            return TrackMetadata.empty();
        } finally {
            // The finally block frees the retriever and closes the descriptor whether or not
            // setDataSource throws, so load always closes the track it is given.
            retriever.release();
            track.close();
        }
    }
}
