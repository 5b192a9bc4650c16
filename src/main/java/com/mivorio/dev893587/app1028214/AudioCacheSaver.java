/*
 * Saves one registered cache map to its file on the IntentService worker thread and reports the
 * outcome as a single local broadcast carrying the file name. The map is looked up in
 * AudioCacheService at handling time, so the saved content is whatever the map holds then. The
 * service runs in the foreground from onCreate, and workNotification gives the updater the same
 * notification.
 */
package com.mivorio.dev893587.app1028214;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME (AudioCacheService.putCacheMap) to that file in
 * the app's files, and answers SAVED, CANCELLED (no name or no map) or ERROR with the name.
 * Started with startForegroundService, so it enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.mivorio.dev893587.app1028214.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev893587.app1028214.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.mivorio.dev893587.app1028214.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The platform stops an app whose service, started with startForegroundService, does not
        // call startForeground soon enough, so this happens in onCreate, before any intent is
        // handled.
        startForeground(R.id.audio_cache_saver_notification, workNotification(this));
    }

    /** The notification the saver and the updater run in the foreground with. */
    static Notification workNotification(Context context) {
        // The channel is the one AudioCacheService creates
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The map is looked up when the request is handled, not when it was sent, so later changes
        // to it are saved too.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String action = BROADCAST_SAVED;
        if (map == null) {
            action = BROADCAST_CANCELLED;
        }
        else {
            try {
                // write is synchronized on the map, so this save cannot interleave with the
                // updater writing the same map object.
                map.write(this, fileName);
            } catch (IOException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        // A reply is always sent, carrying the file name so the receiver can tell which save
        // finished.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
