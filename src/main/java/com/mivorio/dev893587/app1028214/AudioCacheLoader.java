/*
 * Loads one saved cache map on the IntentService worker thread, one request at a time, and
 * registers it with AudioCacheService. Every request ends in exactly one local broadcast whose
 * action gives the outcome; the broadcast also carries back the requested file name and merge
 * flag. A receiver can therefore match the reply to its request and decide whether to merge,
 * without the loader knowing what happens next.
 */
package com.mivorio.dev893587.app1028214;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file named by EXTRA_FILENAME from the app's files, registers its map under that
 * name (AudioCacheService.putCacheMap) and answers LOADED, FILE_NOT_FOUND, CANCELLED (no name) or
 * ERROR, with the name and the request's EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.mivorio.dev893587.app1028214.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev893587.app1028214.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev893587.app1028214.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.mivorio.dev893587.app1028214.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action = BROADCAST_LOADED;
        // A missing name and an empty one are both CANCELLED, and no file is touched.
        if (fileName == null || fileName.length() == 0) {
            action = BROADCAST_CANCELLED;
        }
        else {
            try {
                // The FileNotFoundException catch has to come before the general one, which Java
                // would otherwise reject as unreachable; failures such as a ClassNotFoundException
                // or a bad cast reach the general catch as ERROR.
                AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
            } catch (FileNotFoundException e) {
                action = BROADCAST_FILE_NOT_FOUND;
            } catch (Exception e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        // A reply is always sent, whatever the outcome, and it echoes the name (null included) and
        // the merge flag, which defaults to false when the request lacks it.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        result.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        // LocalBroadcastManager delivers only to receivers in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
