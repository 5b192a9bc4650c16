/*
 * Groups the per-item queries the cache exposes (tracked, cached, file path, item) with its
 * actions (download, cancel, delete, mark complete), plus a listener told of each state change.
 */
package com.mivorio.dev893587.app1028214;

/**
 * What a bound client asks of the audio cache. Every key is the source URI of an item.
 */
public interface AudioCacheApi {

    /** Told of each change of an item's state. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setCompleted(String key, boolean completed);

    CacheItem getCacheItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    boolean downloadFile(String key);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);
}
