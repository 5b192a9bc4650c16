package com.mivorio.dev893587.app1028214;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio591018_PlaylistManager extends IntentService {
    // Playlist Load Action
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String EXTRA_FILENAME = "com.mivorio.dev893587.app1028214.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev893587.app1028214.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Playlist Expand Action
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev893587.app1028214.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev893587.app1028214.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev893587.app1028214.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev893587.app1028214.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev893587.app1028214.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Playlist Save As Action
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    // Playlist Cancel Action
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Playlist Loaded Broadcast
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    // Playlist Saved Broadcast
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Playlist Expanded Broadcast
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // Error Broadcast
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev893587.app1028214.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev893587.app1028214.PlaylistManager.extra.STATUS";

    public static final String STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Never reset in this class, so once set it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    // the current playlist, kept so that other components can get it back later
    private static Playlist currentPlaylist;

    // storage for the playlist loader and expander
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    public Audio591018_PlaylistManager() {
        super("Audio591018_PlaylistManager");
    }

    // create a load playlist intent with default parameters
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio591018_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the age check off. Without this extra the handler applies a 24-hour limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load playlist from filename
     * @param filename the playlist file to load
     * @param maxAgeMillis maximum allowed age of the file, or 0 for no limit
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null when the file is stale, missing, unreadable or cancelled, or when the
        // loader failed.
        Playlist playlist = null;

        // create a playlist loader to handle loading of the file
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // try to load the playlist
                long nowMillis = System.currentTimeMillis();
                // nowMillis is taken before loading, so time spent reading the file does not add
                // to its age.
                loader.loadFromCache(this, filename);

                // only build a playlist if the loader was neither cancelled nor failed
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // calculate the age of the file and check it is not older than maxAgeMillis
                    // but only if maxAgeMillis is greater than 0 otherwise always return
                    // the loaded file
                    long loadMillis = loader.savedTimeMillis;
                    // For example, with maxAgeMillis 86400000 and a timestamp 25 hours old,
                    // ageMillis is 90000000, so the result is STALE. A timestamp in the future
                    // gives a negative age and is also STALE.
                    long ageMillis = nowMillis - loadMillis;
                    if (maxAgeMillis > 0  && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // No playlist is built. The caller then broadcasts NOT_LOADED with status
                        // STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // call the playlist loader to create the playlist object
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // pass the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // the playlist file could not be found so set loader status accordingly
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is caught first because it is a subclass of IOException.
                // Every other I/O failure lands here.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so other components can query it without a reference to the
     * service. Returns UNKNOWN if nothing is stored. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one used in setStatus.
        SharedPreferences sp = contextWrapper.getSharedPreferences(
                "com.mivorio.dev893587.app1028214.Audio591018.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS)) {
            String name = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(name);
        }
        return playlistStatus;
    }

    /**
     * A static method, so the static field initializers above can use it. All actions and
     * broadcasts share this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev893587.app1028214.Audio591018.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
        // without touching any file.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field so that onDestroy sees the saving loader. onDestroy skips it
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.saveToCache(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // broadcast saved playlist
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }

        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Set both the status attribute and store the status in shared preferences
    private void setStatus(PlaylistStatus status) {
        // The field is set first, then the value is persisted. commit() blocks until written, and
        // it runs on the worker thread.
        this.status = status;

        SharedPreferences sp = getSharedPreferences(
                "com.mivorio.dev893587.app1028214.Audio591018.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        // notify listeners about the error and the current status
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status field, so setStatus must run before every broadcastError
        // call.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus ps = readStatus(contextWrapper);
        return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus ps = readStatus(contextWrapper);
        return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so that every handler can broadcast. onCreate runs before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // turn off playlist loader
        if (status != PlaylistStatus.SAVING && loader != null) {
            // notify it to finish, but not while saving so that the
            // playlist file is written completely
            if (loader.isRunning() || loader.isPending()) {
                loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // turn off playlist expander
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The cancel action is handled here rather than in onHandleIntent(), because
     * onHandleIntent() only runs after the intent currently being handled has finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // check to see if a Cancel Playlist Load intent has been send
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // yep, so signal canceled
                cancelled = true;
                // if the loader is running, signal it to shutdown
                if (loader != null) {
                    loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                // if the expander is running, signal it to shutdown
                if (expander != null) {
                    expander.cancel();
                }

                // stop the service
                stopSelf();
            }
        }

        // Every intent, including CANCEL, is passed on and queued. The queued CANCEL later reaches
        // onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the filename check, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                // The 24-hour default below applies only when the extra is absent.
                // createLoadIntent always sends 0.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is 24 hours in milliseconds
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns. A cancelled
                    // expander left from an earlier EXPAND in this service instance also marks the
                    // load as cancelled.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Null means STALE, NOT_FOUND or ERROR_LOADING. The broadcast carries the
                        // status so listeners can tell these cases apart.
                        if (playlist == null) {
                            Intent broadcast = new Intent();
                            // notify main activity that the playlist could not be loaded
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                            	Intent broadcast = new Intent();
                                // notify main activity that the playlist has been loaded/reloaded
                            	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before broadcasting so that receivers calling
                                // getCurrentPlaylist get this playlist. Only its id travels in the
                                // intent.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

                                broadcaster.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String id = null;

                // A local copy, so later changes to the static field do not affect this expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    id = playlist.playlistId;

                    // A missing extra gives 0, which is never a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // check if cancel was just requested
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    } else {

                        Resources res = getResources();
                        if (res != null) {
                            // create the expander
                            expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.audioFolder);

                            if (expander != null) {

                                // create arrays on-the-fly from string array resources
                                String[] fileNames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(trackTypesResId);

                                // pass the playlist's sort settings to the expander
                                expander.sortOrder = playlist.sortOrder;
                                expander.sortField = playlist.sortField;
                                expander.sortReversed = playlist.sortReversed;
                                expander.sortGroup = playlist.sortGroup;

                                // call expand with the string arrays
                                expandedPlaylist = expander.expand(fileNames, titles, descriptions, types).build();
                            }
                        }
                    }

                    // check if cancel was requested while busy expanding
                    boolean wasCancelled = (expander != null && expander.isCancelled());
                    if (wasCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // tell the AudioService that the playlist has been modified
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                // notify main activity that the playlist has been expanded
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // make sure that the main activity gets the newly expanded
                                // playlist
                                currentPlaylist = expandedPlaylist;
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // get the expanded playlist through getCurrentPlaylist.
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                                broadcaster.sendBroadcast(broadcast);
                            }

                            // The save runs after the EXPANDED broadcast, so the status moves on
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist. If it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here: by the time this intent is handled the
                // previous one has already finished, so cancelling is done in
                // onStartCommand
            }
        }
    }
}
