/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time, and
 * reports each outcome through local broadcasts. A LOAD intent reads a cached playlist file,
 * rejects it if it is older than a maximum age, and stores the result in the static current
 * playlist. An EXPAND intent rebuilds that current playlist from four string-array resources and
 * can then save it. A SAVE intent writes the current playlist to a named file. Every step records
 * a status both in a field and in SharedPreferences, so static helpers can query progress. A
 * CANCEL intent is acted on in onStartCommand, while earlier work is still running.
 */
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
 * An {@link IntentService} used to load, expand and save the playlist in the background.
 */
public class Audio591024_PlaylistManager extends IntentService {
    // Prefix of the extras put into intents and broadcasts
    private static final String EXTRA_PREFIX = "com.mivorio.dev893587.app1028214.PlaylistManager.extra";
    // Name of the SharedPreferences file holding the persisted status
    private static final String PREFS_NAME = "com.mivorio.dev893587.app1028214.Audio591024.PlaylistManager";
    // The current playlist
    private static Playlist currentPlaylist = null;
    // The status is persisted in SharedPreferences so that it can be read without an instance
    // of this service.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Obtained in onCreate and used by every broadcast, so no intent can be handled before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;
    // These are used to help cancel loading/expansion of playlist
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The same loader field also serves saving, which is why onDestroy looks at the status before
     * cancelling it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent on the thread that delivers start commands. It is read on the worker
     * thread between steps, so it must stay volatile.
     */
    private volatile boolean cancelled;

    public Audio591024_PlaylistManager() {
        // The string passed here names the IntentService worker thread that runs onHandleIntent.
        super("Audio591024_PlaylistManager");
    }
    // Used to create an Intent for loading a playlist file
    static Intent createLoadIntent(Context context, String filename) {
        // The action string matches the LOAD branch in onHandleIntent: prefix() followed by
        // "action.LOAD".
        Intent loadPlaylistIntent = new Intent(prefix() + "action.LOAD", null,
                context, Audio591024_PlaylistManager.class);
        loadPlaylistIntent.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
        // A maximum age of 0 turns off the age check in loadPlaylistFile, so a cached file of any
        // age is accepted.
        loadPlaylistIntent.putExtra(EXTRA_PREFIX + ".MAX_AGE_MILLISECS", 0L);
        return loadPlaylistIntent;
    }
    /**
     * Returns the loaded playlist, or null when loading is cancelled or fails, or when the file is
     * stale, missing or unreadable. Each null case except cancellation leaves a matching status.
     * The caller tells these cases apart by the cancel flags and the stored status.
     */
    private Playlist loadPlaylistFile(String filename, long validitySpan) {
        // Loads the playlist from the filename
        Playlist tempPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so the age is measured against the start of the
                // load and does not include the time spent reading.
                long currentTimeMillis = System.currentTimeMillis();
                loader.loadFromCache(this, filename);
                // If loading was cancelled, then return without setting final status
                if (loader.isCancelled() || loader.isFailed()) {
                    // A cancelled load returns without a status and keeps LOADING, so
                    // onHandleIntent can set CANCELLED_LOADING itself.
                    if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return tempPlaylist;
                }
                // Example: with the default span of 86,400,000 ms, a file saved 90,000,000 ms ago
                // is STALE. A negative age means the saved time lies after the current time, and
                // that file is treated as stale as well.
                long playlistAbsoluteAge = currentTimeMillis - loader.savedTimeMillis;
                if (validitySpan > 0) {
                    // Return null result if age is negative or is greater than valid age
                    if (playlistAbsoluteAge < 0 || playlistAbsoluteAge > validitySpan) {
                        setStatus(PlaylistStatus.STALE);
                        return tempPlaylist;
                    }
                }
                // FRESH is set only after the playlist is built, so a query during the build still
                // sees LOADING.
                tempPlaylist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is given the playlist before onHandleIntent checks for cancellation
                // and broadcasts it.
                AudioService.onPlaylistLoaded(tempPlaylist);

            } catch (FileNotFoundException e) {
                // A missing file is not printed, unlike other IO errors. It gets its own NOT_FOUND
                // status, which reaches listeners through the STATUS extra of the not-loaded
                // broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return tempPlaylist;
    }
    /**
     * Reads the status that setStatus last committed, so it works from any context without a
     * running service. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException unless the stored text is the exact name of
            // a PlaylistStatus constant.
            currentStatus = PlaylistStatus.valueOf(statusString);
        }
        return currentStatus;
    }
    /**
     * Base of all action names, such as prefix() + "action.SAVE". It is not the same string as
     * EXTRA_PREFIX, which names the extras.
     */
    public static String prefix() {
        return "com.mivorio.dev893587.app1028214.Audio591024.PlaylistManager.";
    }
    /**
     * Replaces the shared static playlist that the EXPAND and SAVE actions read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Writes the playlist to the named cache file and broadcasts PLAYLIST_SAVED with the filename.
     * A null playlist, a null or empty filename, or an IOException each give ERROR_SAVING and an
     * error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean errorOccurred = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            errorOccurred = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reassigning loader means that a CANCEL arriving now marks this save loader as
            // cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.saveToCache(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast filename of saved playlist
                    Intent playlistSavedBroadcastIntent = new Intent();
                    playlistSavedBroadcastIntent.setAction(prefix() + "broadcast" + ".PLAYLIST_SAVED");
                    playlistSavedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedBroadcastIntent.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
                    broadcastManager.sendBroadcast(playlistSavedBroadcastIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                    errorOccurred = true;
                }
            }
        }
        // The status must be set before broadcastError, because broadcastError copies the current
        // status into its STATUS extra.
        if (errorOccurred) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * Updates the volatile field for this instance and persists the same value for the static
     * readers.
     */
    private void setStatus(PlaylistStatus newStatus) {
         status = newStatus;
         SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so once setStatus returns, readStatus in another
                // component already sees the new value.
                editor.commit();
            }
        }
    }
    /**
     * Sends the ERROR broadcast, carrying the status at the time of the call. The filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        // Broadcast error
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(prefix() + "broadcast" + ".ERROR");
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read here, so every caller sets the error status first.
        errorBroadcastIntent.putExtra(EXTRA_PREFIX + ".STATUS", status.name());
        if (filename != null) {
            errorBroadcastIntent.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
        }
        if (currentPlaylistId != null) {
            errorBroadcastIntent.putExtra(EXTRA_PREFIX + ".PLAYLIST_ID", currentPlaylistId);
        }
        broadcastManager.sendBroadcast(errorBroadcastIntent);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Like the other static checks below, this reads the persisted status and does not need a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // The local broadcast manager keeps every broadcast from this service within the app's own
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // If not saving, ensure loader cancels loading
        if (status != PlaylistStatus.SAVING) {
            // An active loader is cancelled by setting its state directly, because the loader is
            // only cancelled through that state here.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, since expansion never shares the field
        // with saving.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Intents are handled one after another on the worker thread, so two LOAD, EXPAND or
            // SAVE actions never run at once.
            if ((prefix() + "action" + ".LOAD").equals(action)) {

                // LOADING is committed before the intent is checked, so a rejected intent still
                // moves through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + ".FILENAME");
                // The 24-hour default (86,400,000 ms) applies only when the extra is absent.
                // createLoadIntent always sends 0.
                long validityTimespanMillisecs = intent.getLongExtra(EXTRA_PREFIX + ".MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after the load, because a CANCEL may set the flags while
                // loadPlaylistFile is still running.
                Playlist playlist = loadPlaylistFile(filename, validityTimespanMillisecs);
                // If the playlist has been loaded and not been cancelling or in the process
                // of cancelling, broadcast it, otherwise broadcast errors.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        // Broadcast playlist
                        Intent playlistLoadedBroadcastIntent = new Intent();
                        playlistLoadedBroadcastIntent.setAction(prefix() + "broadcast" + ".PLAYLIST_LOADED");
                        playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared current playlist only when it is
                        // not cancelled, so a later EXPAND or SAVE works on it.
                        currentPlaylist = playlist;
                        playlistLoadedBroadcastIntent.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
                        playlistLoadedBroadcastIntent.putExtra(EXTRA_PREFIX + ".PLAYLIST_ID", playlist.playlistId);
                        broadcastManager.sendBroadcast(playlistLoadedBroadcastIntent);
                    }
                } else {
                    // Broadcast playlist not found error
                    Intent notFoundBroadcastIntent = new Intent();
                    // The STATUS extra lets listeners tell NOT_FOUND, STALE and ERROR_LOADING
                    // apart, because all three reach this branch.
                    notFoundBroadcastIntent.setAction(prefix() + "broadcast" + ".PLAYLIST_NOT_LOADED");
                    notFoundBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notFoundBroadcastIntent.putExtra(EXTRA_PREFIX + ".STATUS", status.name());
                    notFoundBroadcastIntent.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
                    broadcastManager.sendBroadcast(notFoundBroadcastIntent);
                }
            } else if ((prefix() + "action" + ".EXPAND").equals(action)) {
                // Expansion works on whatever currentPlaylist holds, which is set by a finished
                // LOAD, an earlier EXPAND or setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = currentPlaylist;
                String currentPlaylistId = null;
                if (loadedPlaylist != null) {
                    currentPlaylistId = loadedPlaylist.playlistId;
                } else {
                    // Broadcast playlist not loaded error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A missing resource id stays 0. getStringArray then throws
                // Resources.NotFoundException, because 0 is never a valid resource id.
                int filesResId = intent.getIntExtra(EXTRA_PREFIX + ".FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(EXTRA_PREFIX + ".TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + ".TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(EXTRA_PREFIX + ".FILENAME");
                boolean saveAfterExpanding = false;
                // Only an empty string turns off saving after expansion. A null filename still
                // reads the flag, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING", false);
                }
                Playlist playlist = null;
                // This checks only a CANCEL already received. A CANCEL that arrives during
                // expansion is caught by the expander check after the build.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                } else {
                    if (loadedPlaylist != null) {
                        // Expand the version of the playlist that references Android resources as the sources of the
                        // playlist track files.
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander is stored in the field before it runs, so
                            // onStartCommand or onDestroy can cancel it while it works.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.playlistId, loadedPlaylist.audioFolder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The sort settings are copied from the loaded playlist, so the
                                // expanded playlist keeps the same order.
                                expander.sortOrder = loadedPlaylist.sortOrder;
                                expander.sortField = loadedPlaylist.sortField;
                                expander.sortReversed = loadedPlaylist.sortReversed;
                                expander.sortGroup = loadedPlaylist.sortGroup;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // If playlist has not been cancelled or in the process of cancelling, broadcast it.
                if (expander != null && expander.isCancelled()) {
                    // A cancelled expansion is reported as an error, carrying the id of the
                    // playlist that was being expanded.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told about the new playlist before any listener gets the
                    // broadcast, and before any save begins.
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast playlist
                    Intent playlistExpandedBroadcastIntent = new Intent();
                    playlistExpandedBroadcastIntent.setAction(prefix() + "broadcast" + ".PLAYLIST_EXPANDED");
                    playlistExpandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    playlistExpandedBroadcastIntent.putExtra(EXTRA_PREFIX + ".PLAYLIST_ID", playlist.playlistId);
                    broadcastManager.sendBroadcast(playlistExpandedBroadcastIntent);
                    // Saving runs on the same worker thread right after the broadcast, so the
                    // SAVING status follows EXPANDED at once.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if ((prefix() + "action" + ".SAVE").equals(action)) {
                // SAVING is committed before the arguments are checked, so the static checks
                // report saving until savePlaylist sets SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + ".FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ((prefix() + "action" + ".CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a CANCEL can reach the
        // running work at once, without waiting in the queue.
        if (intent != null) {
            String action = intent.getAction();
            if ((prefix() + "action" + ".CANCEL").equals(action)) {
                // The flag and the loader and expander states are set before stopSelf, so the
                // running task sees them at its next check.
                cancelled = true;
                // In the case a loader/expander is working cancel its task
                if (loader != null) {
                    // If loading, cancel it
                    loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop. IntentService also stops by itself once its
                // queue is empty.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued. onHandleIntent later reaches it and
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
