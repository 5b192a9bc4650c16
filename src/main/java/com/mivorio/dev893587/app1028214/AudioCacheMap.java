/*
 * Keeps per-item cache state (completion, download state, file path, playback progress) in a
 * ConcurrentHashMap keyed by source URI. Writers go through item(), which adds the key on first
 * use; readers go through getItem, getPath or contains, which never add one. setState is the one
 * place where side effects happen: it deletes the leftover file of a failed or cancelled download
 * and then notifies the listeners. read and write move the whole map to and from a serialized file
 * in the app's files.
 */
package com.mivorio.dev893587.app1028214;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one cache file, keyed by source URI. Each state change is reported to
 * statusListener. Saved as a serialized object in the app's files, under the cache file's name;
 * the listeners are not saved. Item files live in getDirectory(), and items store their path
 * relative to it.
 */
public class AudioCacheMap implements Serializable {
    /**
     * The fixed id lets a file written before a compatible class change still be read.
     */
    private static final long serialVersionUID = 1L;

    /** Shared placeholder for "no map": never given items. */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    /** Told of each file this map deletes itself. */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    // Read on the saver's and updater's threads while the service changes it
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    /**
     * Transient, so both listeners are null on a map returned by read until they are set again.
     */
    transient AudioCacheApi.StatusListener statusListener;
    transient DeleteListener deleteListener;

    /**
     * A null delete listener is allowed; setState checks it before each use.
     */
    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The cast fails with ClassCastException if the file holds another type, and a missing file
     * surfaces as FileNotFoundException from openFileInput.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return (AudioCacheMap) in.readObject();
        }
    }

    // Synchronized, as the saver and the updater may write the same map to its file at once
    synchronized void write(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file rather than appending.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(this);
        }
    }

    // The item for a key, added when new
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // When two threads add the same key at once, putIfAbsent keeps one item and the loser
            // adopts it, so every caller writes to the same CacheItem.
            CacheItem previous = items.putIfAbsent(key, item);
            if (previous != null)
                item = previous;
        }
        return item;
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Lookups never add an item, so asking about an unknown key leaves the map unchanged.
        return item != null ? item : CacheItem.empty();
    }

    public boolean contains(String key) {
        return items.containsKey(key);
    }

    public boolean isCached(String key) {
        return getItem(key).completed;
    }

    public void setCompleted(String key, boolean completed) {
        // Goes through item(), so marking an unknown key creates its entry.
        item(key).completed = completed;
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * A download that ends CANCELLED or ERROR must leave no partial file, which the downloader (it
     * never overwrites) would report as downloaded on the next try, so its file is deleted here
     * too; the downloader also deletes one that it is still writing when it stops.
     */
    public void setState(String key, CacheItem.CacheState state) {
        CacheItem item = item(key);
        // Setting the same state again returns here, so neither deletion nor the status listener
        // runs.
        if (item.state == state)
            return;
        item.state = state;
        // Example: an item with filePath "ab_x.mp3", not completed, moving to ERROR has
        // getDirectory()/ab_x.mp3 deleted if it exists; a completed item keeps its file.
        if (!item.completed && (state == CacheItem.CacheState.CANCELLED || state == CacheItem.CacheState.ERROR)) {
            String path = getPath(key);
            File file = new File(path);
            // An empty path means no file was ever set, so nothing is deleted and the delete
            // listener is not told.
            if (path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null)
                    deleteListener.onDeleted(key, path, success);
            }
        }
        // The status listener is told after any deletion, so it sees the file already gone.
        if (statusListener != null)
            statusListener.onStatusChanged(key, state);
    }

    /** The playback position kept for the item. */
    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public String getDirectory() {
        // The platform points java.io.tmpdir at the app's cache directory
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** A file name of its own for the key's download, relative to getDirectory(). */
    public String getTempPath(String key) {
        // toHexString treats the hash as unsigned, so a key hashing to -1 gives the prefix
        // "ffffffff_"; the prefix keeps apart keys whose URLs guess the same file name.
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    /** Stores the item's file path, relative to getDirectory(). */
    public void setPath(String key, String path) {
        item(key).filePath = path;
    }

    /**
     * The full path of the item's file, or "" when it has none. A string that is no key is taken
     * as an item's stored path itself, as the screens pass an item's filePath.
     */
    public String getPath(String key) {
        CacheItem item = items.get(key);
        // Example: an unknown key "ab_x.mp3" yields getDirectory()/ab_x.mp3, while a known key
        // whose item has a null or empty path yields "".
        String path = item != null ? item.filePath : key;
        if (path == null || path.length() == 0)
            return "";
        return new File(getDirectory(), path).getPath();
    }

    /** Takes in the other map's items; they replace this map's items of the same key. */
    public void mergeFrom(AudioCacheMap other) {
        // putAll stores the other map's CacheItem objects themselves, so the two maps then share
        // them.
        items.putAll(other.items);
    }
}
