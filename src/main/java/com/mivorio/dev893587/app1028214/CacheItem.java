/*
 * A plain serializable record with public, mutable fields. Its defaults describe a source that
 * nothing tracks: empty path, NONE, not completed, progress 0.
 */
package com.mivorio.dev893587.app1028214;

import java.io.Serializable;

/**
 * One source tracked by the audio cache: its file, relative to the cache directory, whether that
 * file is complete, its state and the playback position kept for it.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * empty() always returns this one instance, so every caller shares it.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean completed;
    public String filePath = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    /** The item given for a key nothing tracks. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
