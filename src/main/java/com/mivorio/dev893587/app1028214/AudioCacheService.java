/*
 * Keeps an in-memory cache map of audio items keyed by source URI and drives the helper services
 * that download files and save, load or update cache files, updating item states from their local
 * broadcasts and re-broadcasting results to the app. startDownload raises activeDownloadCount,
 * enters the foreground and records the URI in pendingDownloads. The downloader and updater
 * receivers lower the count on each result, and at zero they save if changed and leave the
 * foreground. currentFileName picks which named map is live, and the static cacheMaps holds maps
 * by name so the saver and loader are sent only a file name. lastChangeTime against lastSaveTime
 * decides whether a save is needed.
 */
package com.mivorio.dev893587.app1028214;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a bound service, returning itself through LocalBinder for direct AudioCacheApi
 * calls, and as a started service driven by action intents in onStartCommand. All state is plain
 * fields touched from the main thread by binder calls, onStartCommand and the local broadcast
 * receivers.
 */
public class AudioCacheService extends Service
        implements AudioCacheApi
{
    // These are the broadcasts from this service
    public static final String BROADCAST_ERROR = "com.mivorio.dev893587.app1028214.AudioCache.broadcast.ERROR";
    /**
     * Sent by statusCallback on every item state change, with EXTRA_STATUS holding the CacheState
     * enum name and EXTRA_FILE holding the item key.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev893587.app1028214.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Re-sent when the downloader reports it has started a file for a tracked key, carrying
     * EXTRA_FROM_URI and EXTRA_TO_PATH.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev893587.app1028214.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev893587.app1028214.AudioCache.broadcast.DOWNLOADED";
    /**
     * Sent by startDownload in place of a download when the item is cached, overwrite was not
     * asked for and its file still exists on disk.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev893587.app1028214.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.mivorio.dev893587.app1028214.AudioCache.broadcast.DELETED";
    /**
     * Sent only when the saver reports SAVED for the file name in savingFileName.
     */
    public static final String BROADCAST_SAVED = "com.mivorio.dev893587.app1028214.AudioCache.broadcast.SAVED";
    /**
     * Shared by the loader and saver receivers, so listeners tell the two cases apart only by the
     * EXTRA_FILENAME they carry.
     */
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev893587.app1028214.AudioCache.broadcast.CANCELLED";
    /**
     * Sent both after a normal load of the current file and after a merge load, with
     * EXTRA_FILENAME set to the name that was loaded.
     */
    public static final String BROADCAST_LOADED = "com.mivorio.dev893587.app1028214.AudioCache.broadcast.LOADED";

    // Commands to this service
    public static final String ACTION_START = "com.mivorio.dev893587.app1028214.AudioCache.action.START";
    /**
     * Action for onStartCommand that saves the map under EXTRA_FILENAME, or under currentFileName
     * when that extra is missing or empty.
     */
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev893587.app1028214.AudioCache.action.SAVE_CACHE";
    /**
     * Action for onStartCommand that loads EXTRA_FILENAME, falling back to currentFileName the
     * same way as a save.
     */
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev893587.app1028214.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.mivorio.dev893587.app1028214.AudioCache.action.SET_ITEM";
    /**
     * Action that reads EXTRA_FROM_URI, EXTRA_OVERWRITE, EXTRA_AUTOPLAY and EXTRA_AUTOPLAY_INTENT
     * and passes them on to startDownload.
     */
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev893587.app1028214.AudioCache.action.DOWNLOAD";
    /**
     * Action that takes the cache key from EXTRA_FROM_URI, not from EXTRA_FILE, and hands it to
     * deleteCachedFile.
     */
    private static final String ACTION_DELETE = "com.mivorio.dev893587.app1028214.AudioCache.action.DELETE";

    // These are the Intent extra strings for the above Intent broadcasts
    public static final String EXTRA_FILE = "com.mivorio.dev893587.app1028214.extra.FILE";
    public static final String EXTRA_STATUS = "com.mivorio.dev893587.app1028214.extra.STATUS";
    /**
     * Source URI of a download, which is also the key of its item in the cache map.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev893587.app1028214.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev893587.app1028214.extra.TO_PATH";
    public static final String EXTRA_FILENAME = "com.mivorio.dev893587.app1028214.extra.FILENAME";
    /**
     * When true on a save request, the save is skipped unless lastChangeTime is later than
     * lastSaveTime.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev893587.app1028214.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev893587.app1028214.extra.ERROR_MESSAGE";
    /**
     * Set by requestLoad on the loader intent and read back from the loader's broadcasts, to tell
     * a merge-and-delete load from a load of the current file.
     */
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev893587.app1028214.extra.MERGE_AND_DELETE";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev893587.app1028214.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev893587.app1028214.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev893587.app1028214.extra.AUTOPLAY_INTENT";

    /**
     * Used both to create the low-importance channel on Android O and later and to build the
     * download notification, so the two must stay equal.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Built once and reused, so each progress update changes the same foreground notification
     * rather than making a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Number of downloads this service has started and not yet seen finish, be it downloaded,
     * cancelled or failed. The receivers clamp it at zero, and reaching zero is what ends the
     * foreground state.
     */
    private int activeDownloadCount;

    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file a save is running for, or empty when none is. It stops a second save
     * of the same name and filters the saver's broadcasts.
     */
    private String savingFileName;
    /**
     * Name of the cache file the live cacheMap belongs to; empty means none has been chosen yet.
     * Downloads are tagged with it so later results can be matched to it.
     */
    private String currentFileName = "";
    /**
     * A cache file to load once the running save ends. The saver receiver loads it after any
     * SAVED, CANCELLED or ERROR for savingFileName, and loadFile clears it when it starts that
     * name.
     */
    private String nextFileName = "";
    /**
     * Name the loader is working on, or empty. loadFile uses it to skip a repeat, and the loader
     * receiver matches CANCELLED, FILE_NOT_FOUND and ERROR against it.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs with a download queued or running. The set is dropped to null whenever it becomes
     * empty, so every reader goes through isPendingDownload or checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Wall-clock milliseconds of the last SAVED result for savingFileName; 0 until the first save.
     */
    private long lastSaveTime;
    /**
     * Wall-clock milliseconds of the last item state change, merge or load. A change made after
     * the last save makes isChangedSinceSave true.
     */
    private long lastChangeTime;

    // Use this static map to keep the caches in memory
    private static Map<String, AudioCacheMap> cacheMaps;

    // This makes it easier to set the current map
    public static void putCacheMap(String filename, AudioCacheMap map) {
        // A null or empty name is ignored outright, and a null map removes the entry for that name
        // instead of storing null, which ConcurrentHashMap would reject.
        if (filename != null && filename.length() > 0) {
            // Created lazily, as a concurrent map because it is reached from the helper services
            // as well as from this one.
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    // This makes it easier to get a map from file name
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, for a name with no entry, and before any map has
        // ever been stored.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        else
            return null;
    }

    /**
     * Records in the private "AudioCacheService" preferences that this name was merged or missing;
     * requestLoad reads the same "notfound_" key and skips such names from then on. apply() writes
     * the change to disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts. It is attached to every map
     * this service makes current, and cleared in onDestroy.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The live map for currentFileName. It starts with no status listener; onCreate attaches
     * statusCallback, and switchCurrentFile or a merge may later replace the map with another one.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Saves only under currentFileName; startSaver also does nothing while that name is empty or a
     * save of it is already running.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Bound clients get this instance itself, so AudioCacheApi calls run in process on the service
     * without any IPC.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when a client binds again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        // ConnectivityUtils must be set up before startDownload or deleteCachedFile call
        // ConnectivityUtils.isConnected().
        super.onCreate();
        // ConnectivityUtils answers with no Context from the one stored here
        ConnectivityUtils.init(this);
        // Must be set before the receivers are registered below and before any broadcast helper
        // runs, since all of them use it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; on older versions the channel id given
        // to the builder has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Download progress is kept off the lock screen and quiet, with no badge, lights or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map or the shared AudioCacheMap.emptyMap with a new map, so the status
        // listener set next is not attached to the shared empty one.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // From here on every state change in the live map runs statusCallback, which stamps
        // lastChangeTime and broadcasts STATUS_CHANGE.
        cacheMap.statusListener = statusCallback;

        // Register the FileDownloader receiver
        if (downloaderReceiver == null) {
            // The five downloader actions listed here are the ones FileDownloaderReceiver handles;
            // an action missing here would never reach it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev893587.app1028214.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev893587.app1028214.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev893587.app1028214.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev893587.app1028214.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev893587.app1028214.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register the AudioCacheSaver receiver
        if (saverReceiver == null) {
            // The saver's results clear savingFileName and may start the queued nextFileName load.
            IntentFilter filter = new IntentFilter("com.mivorio.dev893587.app1028214.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev893587.app1028214.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev893587.app1028214.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // Empty means no save is running, so the first startSaver call is not blocked.
                savingFileName = "";
            }
        }

        // Register the AudioCacheLoader receiver
        if (loaderReceiver == null) {
            // Includes FILE_NOT_FOUND, which only the loader sends and which merge loads use to
            // mark a name as not to be tried again.
            IntentFilter filter = new IntentFilter("com.mivorio.dev893587.app1028214.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev893587.app1028214.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev893587.app1028214.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev893587.app1028214.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                // Empty means no load is running, so the first loadFile call proceeds.
                loadingFileName = "";
            }
        }

        // Register the AudioCacheUpdater receiver
        if (updaterReceiver == null) {
            // The updater reports on downloads recorded into a cache file other than the current
            // one.
            IntentFilter filter = new IntentFilter("com.mivorio.dev893587.app1028214.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev893587.app1028214.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev893587.app1028214.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; an action not matched by any branch is ignored and the
        // service still returns START_NOT_STICKY.
        String action = intent.getAction();

        // Starting with this action only creates the service, which runs onCreate and registers
        // the receivers.
        if (action.equals(ACTION_START)) {
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing name falls back to currentFileName; if both are empty the name
            // stays empty and startSaver ignores it.
            if ((filename == null || filename.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0))
                filename = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Example: with onlyIfChanged true, lastChangeTime 1000 and lastSaveTime 2000 the save
            // is skipped, while lastChangeTime 3000 would start it.
            if (!onlyIfChanged || isChangedSinceSave())
                saveFile(filename);
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0))
                filename = currentFileName;
            // loadFile ignores an empty name and a name that is already loading.
            loadFile(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwriteIfExists = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The result is discarded here; startDownload itself sends ALREADY_IN_CACHE or starts
            // the downloader.
            startDownload(fromUri, overwriteIfExists, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(key);
        }

        // After a kill the system does not recreate the service until it is started again; bound
        // clients keep it alive meanwhile.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper result can reach the service after
        // cacheMap is cleared below.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save starts before cacheMap is cleared. startSaver stores the map in the static
        // cacheMaps under its name, so the saver can still reach it afterwards.
        saveIfChanged();

        // The map may live on in the static cacheMaps, so its listeners are cut to stop it calling
        // back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private boolean isChangedSinceSave() {
        // Strictly greater, so a change and a save stamped in the same millisecond count as saved.
        return (lastChangeTime > lastSaveTime);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Ongoing and alerting only once, so each progress update refreshes silently. The
            // ticker is empty and the content text is set by each caller.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every broadcast this service sends or receives goes through this in-process
     * LocalBroadcastManager, never the system-wide broadcasts.
     */
    private LocalBroadcastManager localBroadcaster;

    /**
     * Carries the key in EXTRA_FILE and a readable message in EXTRA_ERROR_MESSAGE.
     */
    void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Error with an empty EXTRA_FILE and no message, used when the failing key or text is unknown,
     * such as a failed load or save.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcaster.sendBroadcast(intent);
    }

    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            // Stamping the time here is what makes isChangedSinceSave true until the next SAVED
            // result, so saveIfChanged will write the file.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcaster.sendBroadcast(intent);

            // Then forwards the change to the optional second listener, if one is set.
            if (statusListener != null)
                statusListener.onStatusChanged(key, state);
        }
    };

    /**
     * Optional listener that receives every change after the STATUS_CHANGE broadcast; null means
     * none.
     */
    private StatusListener statusListener;

    @Override
    public void setCompleted(String key, boolean completed) {
        // Each AudioCacheApi method here delegates to cacheMap and does nothing, or returns a
        // neutral value, when cacheMap is null after onDestroy.
        if (cacheMap != null)
            cacheMap.setCompleted(key, completed);
    }

    @Override
    public CacheItem getCacheItem(String key) {
        // Returns CacheItem.empty() instead of null when there is no map, so callers can use the
        // result without a null check.
        if (cacheMap != null)
            return cacheMap.getItem(key);
        else
            return CacheItem.empty();
    }

    @Override
    public boolean isTracked(String key) {
        if (cacheMap != null)
            return cacheMap.contains(key);
        else
            return false;
    }

    @Override
    public boolean isCached(String key) {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        else
            return false;
    }

    @Override
    public String getFilePath(String key) {
        // An empty string, not null, is returned when there is no map.
        if (cacheMap != null)
            return cacheMap.getPath(key);
        else
            return "";
    }

    @Override
    public boolean downloadFile(String key) {
        // The plain API path, with no overwrite and no autoplay intent.
        return startDownload(key, false, false, null);
    }

    /**
     * Start the downloader service in the background to save the single track to cache
     * @param fromUri - The source of the file to download
     * @param overwriteIfExists - Download even if the file is already cached
     * @return true if the download is pending or started, or the file is already cached
     */
    public final boolean startDownload(String fromUri, boolean overwriteIfExists, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already pending returns true before anything else, so repeat requests
        // never raise activeDownloadCount twice for one download.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        // This check comes after the pending check, so a pending URI returns true even when the
        // map is gone.
        if (cacheMap == null || fromUri == null || fromUri.length() == 0)
            return false;

        // A cached item whose file still exists is only marked READY and announced. If the file
        // has gone, the code falls through and downloads it again.
        if (!overwriteIfExists && cacheMap.isCached(fromUri)) {
            // Check that the file still exists
            String toPath = cacheMap.getPath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                // Send broadcast to say the download is complete (since it was already there)
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, toPath);
                localBroadcaster.sendBroadcast(intent);
                return true;
            }
        }

        // The check comes before the counter and foreground call, so an offline request changes no
        // state and returns false.
        if (!ConnectivityUtils.isConnected())
            return false;

        // Content text starts empty; PROGRESS broadcasts later fill it with the file name and
        // progress bar.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The count goes up and the service enters the foreground only once a download is sent.
        // Every download counted relies on a later DOWNLOADED, CANCELLED or ERROR result to bring
        // it back down.
        activeDownloadCount++;

        // Make this a foreground service and generate the notification
        startForeground(R.id.audio_download_notification, notification);

        // Setting QUEUED runs statusCallback, so the map counts as changed and will be saved.
        cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
        // Make sure the directory exists
        new File(cacheMap.getDirectory()).mkdirs();

        // Generate the destination path
        String toPath = cacheMap.getTempPath(fromUri);
        cacheMap.setPath(fromUri, toPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
        intent.putExtra("com.mivorio.dev893587.app1028214.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tags the download with the cache file that was current at request time, so the receiver
        // can tell whether a result still belongs to the live map after a file switch.
        intent.putExtra("com.mivorio.dev893587.app1028214.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.mivorio.dev893587.app1028214.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

        // Never overwrite an existing file
        intent.putExtra(EXTRA_OVERWRITE, false);
        // The downloader is given text/html as an unacceptable MIME type, alongside the audio
        // accept header above.
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev893587.app1028214.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);
        // Recorded after the service is started, so the later DOWNLOADED, CANCELLED or ERROR for
        // this URI counts against activeDownloadCount.
        addPendingDownload(fromUri);
        return true;
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // Example: while savingFileName is "a", a second save of "a" is ignored, but a save of "b"
        // starts and replaces savingFileName, so later saver results for "a" no longer match.
        if (filename != null && filename.length() > 0 && map != null // Parms are OK
                && !filename.equals(savingFileName)) { // Not already saving that file

            // Start the saver service
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Set the map
            AudioCacheService.putCacheMap(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFileName = filename;
            // Started as a foreground service, which on Android O and later obliges the saver to
            // call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Handles results from FileDownloader. A result applies to the live map only when its tagged
     * cache file is current or the map already tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrent = false;

            // A missing tag leaves isCurrent false, so only URIs the map already contains are
            // updated.
            String fileName = intent.getStringExtra("com.mivorio.dev893587.app1028214.extra.AUDIO_CACHE_FILENAME");
            if (fileName != null && fileName.equals(currentFileName))
                isCurrent = true;

            if ("com.mivorio.dev893587.app1028214.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    String destPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Re-adding a URI that is already pending leaves the set unchanged, so it is
                    // never counted twice.
                    addPendingDownload(fromUri);

                    Intent message = new Intent();
                    message.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                    message.putExtra(AudioCacheService.EXTRA_TO_PATH, destPath);
                    localBroadcaster.sendBroadcast(message);
                }
            }

            if ("com.mivorio.dev893587.app1028214.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String destPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is marked completed before its state becomes DOWNLOADED, so a
                        // listener reacting to the state change sees it as cached.
                        cacheMap.setCompleted(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent throws here; the catch lets the
                                    // download finish without playing.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Intent was cancelled in which case it just won't autoplay
                                }
                            }
                        }

                        // Worked out before the URI is removed below, since isPendingDownload
                        // would be false afterwards and the download would never be counted down.
                        boolean counted = (isCurrent || isPendingDownload(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Tell the app that the download is complete
                        broadcastDownloaded(fromUri, destPath);

                        // Example: two downloads raise the count to 2. The first DOWNLOADED drops
                        // it to 1 and keeps the notification; the second drops it to 0, saves if
                        // changed and leaves the foreground.
                        if (counted) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                // Remove the foreground notification
                                stopForeground(true);
                            }
                        }
                    }

                    // Not for the current cache file, so have the updater record it in that file's cache
                    if (!isCurrent) {
                        // The updater records the path into the cache file named by the download's
                        // tag, and its SAVED result comes back through AudioCacheUpdaterReceiver.
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        setDownloadedFileName(fileName, fromUri, toPath, intent);
                    }
                }
            }

            if ("com.mivorio.dev893587.app1028214.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    // Both values default to 0 when the extras are missing.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev893587.app1028214.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev893587.app1028214.extra.TOTAL_BYTES", 0);
                    // Generate the filename so you don't show the complete path
                    String filename = intent.getStringExtra(EXTRA_TO_PATH);
                    if (filename == null)
                        filename = "";
                    else {
                        // Keeps only the last path segment and tries a backslash when there is no
                        // slash; for example "/data/cache/song.mp3" becomes "song.mp3".
                        int index = filename.lastIndexOf('/');
                        if (index < 0)
                            index = filename.lastIndexOf('\\');
                        if (index >= 0) {
                            filename = filename.substring(index + 1);
                        }
                    }
                    // Both byte counts are cast to int for the progress bar, and the same
                    // notification id as startForeground is reused so the foreground notification
                    // itself updates.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.mivorio.dev893587.app1028214.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    // The state changes for any tracked URI, but the count only drops for
                    // downloads that are current or pending.
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Same counting rule as DOWNLOADED: at zero the map is saved if changed
                        // and the notification removed.
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            // Remove the foreground notification
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev893587.app1028214.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    // The error is broadcast with the downloader's message and URI when it has a
                    // message, and as a generic error otherwise.
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent message = new Intent();
                        message.setAction(BROADCAST_ERROR);
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        message.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        message.putExtra(EXTRA_FILE, fromUri);
                        localBroadcaster.sendBroadcast(message);
                    }
                    else {
                        broadcastError();
                    }
                    // Same counting rule as DOWNLOADED and CANCELLED.
                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            // Remove the foreground notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The key goes in EXTRA_FROM_URI and the local path in EXTRA_TO_PATH, the same layout as
     * ALREADY_IN_CACHE.
     */
    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcaster.sendBroadcast(intent);
    }

    // Track a download that has been queued or started
    private void addPendingDownload(String fromUri) {
        // The set is created on first use, since removals elsewhere set it back to null when it
        // becomes empty.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Sent by the map's delete listener and by the delete task in deleteCachedFile when a delete
     * succeeds.
     */
    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcaster.sendBroadcast(intent);
    }

    boolean isPendingDownload(String key) {
        // Null-safe for both the set and the key, so it works both before any download and after
        // the set has been dropped.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    @Override
    public void cancelDownload(String key) {
        // Only a QUEUED or DOWNLOADING item sends a cancel to the downloader. The count is not
        // changed here; it drops when the downloader replies with CANCELLED.
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = cacheMap.getState(key);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                // This can only be cancelled if the task is already queued
                Intent intent = new Intent("com.mivorio.dev893587.app1028214.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra("com.mivorio.dev893587.app1028214.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev893587.app1028214.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    @Override
    public boolean deleteCachedFile(String key) {
        // Returns false for no map, an empty key, no connection or an item that is not cached.
        // After those checks it always returns true, before the delete has finished.
        if (cacheMap == null || key == null || key.length() == 0)
            return false;

        if (!ConnectivityUtils.isConnected())
            return false;

        if (!cacheMap.isCached(key))
            return false;

        final String path = cacheMap.getPath(key);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                // The item has a local file, so delete the file, then update the map and broadcast the item
                // Delete using a task
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (success) {
                            cacheMap.setCompleted(key, false);
                            cacheMap.setState(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, path);
                        }
                        else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleteTask.execute(path);
                // The cleanup and broadcast happen when the delete completes.
            }
            else {
                // The file is already gone, so the item is reset at once and no DELETED broadcast
                // is sent.
                cacheMap.setCompleted(key, false);
                cacheMap.setState(key, CacheItem.CacheState.READY);
            }
        }

        // Immediately return since we can't know if the call was successful until its complete
        return true;
    }

    private void saveFile(String filename) {
        // Saved by the AudioCacheSaver service
        startSaver(filename, cacheMap);
    }

    private void switchCurrentFile(String filename, boolean allowMerge) {
        // Either adopts the map already stored under the name, or starts an empty one and loads
        // the file into it.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // The new empty map is registered under the name at once, so a later LOADED for this
            // name calls back here and picks up whatever map is then stored under it, merging the
            // current items into it.
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusCallback;
            AudioCacheService.putCacheMap(filename, cacheMap);
            // Load it from its file
            loadFile(filename);
        }
        else {
            // Set the deleteListener and statusListener for the loaded cacheMap
            map.deleteListener = deleteListener;
            map.statusListener = statusCallback;
            if (allowMerge && cacheMap != null && map != cacheMap) {
                // Move any existing ones to the new map so they don't get deleted
                map.mergeFrom(cacheMap);
            }
            // Set the cacheMap to the one that was already in our cache
            cacheMap = map;
        }
        // Set in both branches, so a LOADED broadcast for this name counts as the current file.
        currentFileName = filename;
    }

    // A file downloaded for a cache file that is not the current one is
    // recorded in that file's cache by the AudioCacheUpdater service.
    private void setDownloadedFileName(String cacheFileName, String key, String toPath, Intent intent) {
        // Nothing is sent unless the file name, key and path are all present.
        if (cacheFileName == null || cacheFileName.isEmpty() || key == null
                || key.isEmpty() || toPath == null || toPath.isEmpty())
            return;

        // Copies every extra of the downloader's broadcast, including autoplay, then sets the
        // cache file name, key and path explicitly.
        Intent updateIntent = new Intent("com.mivorio.dev893587.app1028214.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        // Pass on the extras, like autoplay, of the download
        if (intent != null)
            updateIntent.putExtras(intent.getExtras());
        updateIntent.putExtra("com.mivorio.dev893587.app1028214.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        updateIntent.putExtra("com.mivorio.dev893587.app1028214.extra.KEY", key);
        updateIntent.putExtra("com.mivorio.dev893587.app1028214.extra.PATH", toPath);

        // Started as a foreground service, like the saver.
        ContextCompat.startForegroundService(this, updateIntent);
    }

    /**
     * Handles two kinds of load: a normal load of currentFileName, and a merge load from
     * requestLoad that folds another file's items into the live map and deletes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev893587.app1028214.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // A merge load of the current file itself is skipped.
                        if (filename.length() > 0 && !filename.equals(currentFileName)) { // Not the current file
                            // Merge it into the current cache and delete the file
                            AudioCacheMap mergeMap = AudioCacheService.getCacheMap(filename);
                            if (mergeMap != null) {
                                // Set the deleteListener and statusListener for the loaded cacheMap
                                mergeMap.deleteListener = deleteListener;
                                mergeMap.statusListener = statusCallback;
                                // The current items go into the loaded map, which then replaces
                                // cacheMap, so items from both files are kept.
                                if (mergeMap != cacheMap && cacheMap != null) {
                                    // Move any existing ones to the new map so they don't get deleted
                                    mergeMap.mergeFrom(cacheMap);
                                }
                                // The merged map is stored under currentFileName, so the next save
                                // of the current file writes the merged result.
                                cacheMap = mergeMap;
                                putCacheMap(currentFileName, cacheMap);

                                // Delete the merged file
                                File file = getFileStreamPath(filename);
                                // Delete using a task
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(file.getAbsolutePath());
                                }
                                // Mark this file name so you never try to load it again
                                markNotFound(AudioCacheService.this, filename);
                                // Remove this one from the map too
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // Drops the merged name from the static cache, so only
                                    // currentFileName still points at the merged map.
                                    cacheMaps.remove(filename);
                                }

                                // Marks the map as changed, so the merged items are saved by the
                                // next saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFileName)) {
                        // Merging is allowed, so items already in memory, such as downloads
                        // started before the load ended, are kept.
                        switchCurrentFile(filename, true);
                        if (filename.equals(nextFileName)) // Consume it if it was queued
                            nextFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev893587.app1028214.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only a cancel for the load in flight is reported, and it clears loadingFileName.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev893587.app1028214.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge load a missing file is only marked so requestLoad will skip it; a
                // missing current file is reported as a generic error.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev893587.app1028214.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are dropped without clearing loadingFileName, since
                // merge loads never set it.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                    // Errors while merging are ignored
                    return;
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads into a cache file other than
     * the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev893587.app1028214.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev893587.app1028214.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                String path = intent.getStringExtra("com.mivorio.dev893587.app1028214.extra.PATH");

                // Autoplay arrives here because setDownloadedFileName copied the download's extras
                // into the updater intent.
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Intent was cancelled in which case it just won't autoplay
                        }
                    }
                }

                // Worked out before the URI is removed, so the count below drops only for a
                // download this service counted.
                boolean isPendingDownload = isPendingDownload(key);
                if (isPendingDownload)
                    pendingDownloads.remove(key);
                if (pendingDownloads != null && pendingDownloads.isEmpty()) {
                    pendingDownloads = null;
                }

                // DOWNLOADED is broadcast even for keys that were not pending, so the app hears
                // about every recorded download.
                broadcastDownloaded(key, path);

                if (isPendingDownload) {
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        // Remove the foreground notification if no more downloads
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev893587.app1028214.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev893587.app1028214.extra.KEY");
                // CANCELLED and ERROR only lower the count for keys still pending; others are
                // ignored without any broadcast.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads != null && pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        // Remove the foreground notification if no more downloads
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev893587.app1028214.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev893587.app1028214.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads != null && pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        // Remove the foreground notification if no more downloads
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Carries the loaded name in EXTRA_FILENAME.
     */
    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Carries the cancelled name in EXTRA_FILENAME.
     */
    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Example: requestLoad("old") with no "notfound_old" flag and a different current file starts
     * a merge load; when LOADED arrives the live items go into old's map, that map becomes current
     * and the "old" file is deleted and marked.
     */
    public void requestLoad(String fileName) {
        if (fileName.length() > 0) {
            // Check that it wasn't previously not found
            boolean previouslyMerged = false;
            SharedPreferences pref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            // A missing flag reads as false, so names never marked are loaded.
            if (pref != null)
                previouslyMerged = pref.getBoolean("notfound_" + fileName, false);
            // Ignore previously merged or equal to currentFileName
            if (!previouslyMerged && !fileName.equals(currentFileName)) {
                // Load the cache and merge it into the current one
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    public void setProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setState(key, state);
    }

    /**
     * Example: with current "a", setCurrentFile("b") stores a's map under "a", starts its save and
     * switches to "b" without merging; with no current file the items in memory are merged into
     * "b".
     */
    public void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                // Choosing the current file again does nothing, so it neither saves nor reloads.
                if (fileName.equals(currentFileName)) // Already set for this one
                    return;
                else if (currentFileName == null || currentFileName.length() <= 0) {
                    // No current file yet, so keep the items already in memory
                    switchCurrentFile(fileName, true);
                    return;
                }
                else { // If changing files, save your current one first
                    // The map is stored under the old name before the save, so the saver still
                    // reaches it after cacheMap moves to the new file.
                    AudioCacheService.putCacheMap(currentFileName, cacheMap);
                    saveFile(currentFileName);
                }
            }
            // We don't care about preserving items that may already have been in the old cache
            switchCurrentFile(fileName, false);
        }
    }

    /**
     * Only results for savingFileName count. Each one clears it and then starts the load queued in
     * nextFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev893587.app1028214.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // The save time is stamped when the saver reports back, not when the save
                    // started, so a change made while saving still counts as saved.
                    lastSaveTime = System.currentTimeMillis();
                    // Re-broadcast the save to the caller
                    Intent message = new Intent();
                    message.setAction(BROADCAST_SAVED);
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra(EXTRA_FILENAME, filename);
                    localBroadcaster.sendBroadcast(message);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev893587.app1028214.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev893587.app1028214.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // A failed save leaves lastSaveTime unchanged, so the next saveIfChanged tries
                    // again.
                    broadcastError();
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    // Start the loader service for a cache file unless it is already loading
    final void loadFile(String filename) {
        // An empty or null name is ignored, as is the name already loading.
        if (filename == null || filename.length() <= 0) // Nothing to do
            return;
        if (filename.equals(loadingFileName)) // Already loading
            return;

        // Just start the load on the service
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Set before the service starts, so a repeat call for the same name returns early until
        // the loader reports back.
        loadingFileName = filename;
        startService(intent);

        // If this is the one that was queued..done
        if (filename.equals(nextFileName))
            nextFileName = "";
    }
}
