/*
 * Marks one downloaded key in a named cache file and saves that file, on the IntentService worker
 * thread in the foreground. The map comes from AudioCacheService when it is registered there, is
 * otherwise read from the file, and is otherwise created new. A registered map is changed in
 * place, so the service's copy stays in step with the file. The reply broadcast echoes all request
 * extras so the sender can match it.
 */
package com.mivorio.dev893587.app1028214;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks
 * KEY complete and DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else
 * the file's, else a new one) and saves that file. Answers SAVED, CANCELLED (something missing)
 * or ERROR with the request's extras, among them KEY, PATH and the download's. Started with
 * startForegroundService, so it enters the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev893587.app1028214.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.mivorio.dev893587.app1028214.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev893587.app1028214.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.mivorio.dev893587.app1028214.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev893587.app1028214.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.mivorio.dev893587.app1028214.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev893587.app1028214.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.workNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action = BROADCAST_SAVED;
        // A wrong action or any missing or empty name, key or path cancels the request before any
        // map or file is touched.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || fileName == null || fileName.length() == 0
                || key == null || key.length() == 0 || path == null || path.length() == 0) {
            action = BROADCAST_CANCELLED;
        }
        else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        // A missing file is not an error: a new map is created, with no delete
                        // listener, and the write below creates the file.
                        map = new AudioCacheMap(null);
                    }
                }
                // The downloader wrote to the map's directory, which items are relative to
                map.setPath(key, new File(path).getName());
                // Example: path "/…/audio/1f_song.mp3" is stored as "1f_song.mp3", so getPath
                // rebuilds the full path from getDirectory(); marking the item completed makes
                // isCached report true for it.
                map.setCompleted(key, true);
                // A map just read or created has null listeners, since they are transient, so this
                // state change notifies no one.
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // The map is written back whichever source it came from.
                map.write(this, fileName);
            } catch (Exception e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so KEY, PATH and the file name come back to the sender
        // with the outcome.
        result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
