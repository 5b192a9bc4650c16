/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome as a LocalBroadcastManager intent. Progress is recorded as a PlaylistStatus both in
 * a field and in private SharedPreferences, so other components can poll it through the static is*
 * helpers. A load reads a cached playlist through PlaylistLoader, rejects it if too old, and
 * stores it in the static currentPlaylist. An expand builds a new playlist from four string-array
 * resources with PlaylistExpander, then may save it; a save writes currentPlaylist to a named
 * cache file. Cancel requests are handled on the main thread by setting flags that the worker
 * checks after each step.
 */
package com.mivorio.dev893587.app1028214;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev893587.app1028214.Playlist.PlaylistExpander;
import com.mivorio.dev893587.app1028214.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
Actions for loading, saving, and expanding playlists.
*/
public class Audio590963_PlaylistManager extends IntentService {
	/**
	 * Preferences file in which the shown code stores only the status under STATUS_KEY, so the
	 * status outlives the service between requests.
	 */
	private static final String PREFS_NAME =
			"com.mivorio.dev893587.app1028214.Audio590963.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Every action and broadcast string begins with the value returned by getActionPrefix.
	 */
	private static final String ACTION_LOAD =
			"com.mivorio.dev893587.app1028214.Audio590963.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.mivorio.dev893587.app1028214.Audio590963.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.mivorio.dev893587.app1028214.Audio590963.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.mivorio.dev893587.app1028214.Audio590963.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev893587.app1028214.Audio590963.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev893587.app1028214.Audio590963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev893587.app1028214.Audio590963.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev893587.app1028214.Audio590963.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			"com.mivorio.dev893587.app1028214.Audio590963.PlaylistManager.broadcast.ERROR";

	/**
	 * Extras use a shorter prefix without the Audio590963 segment, so getActionPrefix does not
	 * match them.
	 */
	private static final String EXTRA_FILENAME =
			"com.mivorio.dev893587.app1028214.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev893587.app1028214.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.mivorio.dev893587.app1028214.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev893587.app1028214.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev893587.app1028214.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev893587.app1028214.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev893587.app1028214.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev893587.app1028214.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev893587.app1028214.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Assigned in onCreate, so no broadcast can be sent before the service is created.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared by every instance and survives the service stopping; load, expand
	 * and setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;

	public Audio590963_PlaylistManager() {
		super("Audio590963_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_KEY)) {
				String statusName = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev893587.app1028214.Audio590963.PlaylistManager.";
	}

	/**
	 * Sets the playlist that later expand and save requests act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Updates the field first so a following broadcastError sends the new status; commit writes
	 * synchronously, so readStatus sees the value once this returns.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a cached playlist of any
	 * age is accepted; without this extra the age limit would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null,
				context,
				Audio590963_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,
				filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	//--------------------------------------------------
	// Service overrides.
	//--------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while another
	 * request is still running instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.loadState = PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so a save is not marked cancelled;
		// otherwise only pending or running work is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.loadState = PlaylistLoader.LoadState.CANCELLED;
			}
		}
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
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A null filename is not added to the error broadcast, so receivers see only the
				// ERROR_LOADING status.
				if (filename == null || "".equals(filename)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					Intent broadcastIntent;
					// Report cancellation if either loading or expanding was cancelled.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// Still not loaded!
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					else if (playlist != null) {
						final String playlistId = playlist.playlistId;
						// Broadcast loaded playlist.
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers that call getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = playlist.playlistId;
					// A missing resource id extra gives 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test; savePlaylist then treats it as
					// an error and broadcasts ERROR_SAVING after EXPANDED.
					final boolean shouldSave =
							!("".equals(filename))
									&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;

					// Check for cancellation as soon as possible.
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(playlist.playlistId, playlist.audioFolder);
							if (expander != null) {
								final String[] allFiles = res.getStringArray(filesId);
								final String[] allTitles = res.getStringArray(titlesId);
								final String[] allDescriptions = res.getStringArray(descriptionsId);
								final String[] allTrackTypes = res.getStringArray(trackTypesId);
								// The sort settings are copied from the current playlist into the
								// expander.
								expander.sortOrder = playlist.sortOrder;
								expander.sortField = playlist.sortField;
								expander.sortReversed = playlist.sortReversed;
								expander.sortGroup = playlist.sortGroup;
								// Expansion runs synchronously on this worker thread; the sort
								// settings must be copied before expand is called.
								expandedPlaylist = expander.expand(allFiles, allTitles, allDescriptions, allTrackTypes).build();
							}
						}
					}

					// Report cancellation before the other results.
					if (expander != null && expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist == null) {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						writeStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before receivers get the broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Broadcast the fully-loaded playlist.
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.playlistId);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// Save expanded playlist, if requested.
						if (shouldSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an I/O error. Cancel leaves
	 * status at LOADING for the caller to resolve; failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		// Stored in the field before loading starts so a cancel from onStartCommand or onDestroy
		// can reach it.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				final long started = System.currentTimeMillis();
				loader.loadFromCache(this, filename);
				// Nothing to return if loading was cancelled or failed.
				if (loader.isCancelled() || loader.isFailed()) {
					playlist = null;
					if (loader.isFailed()) writeStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// Example: loading started at 1,000,000 and the cache was saved at 900,000, so
					// age is 100,000, well within the one-day default of 86,400,000; a negative
					// age, meaning a save time after the start, also counts as stale.
					final long age = started - loader.savedTimeMillis;
					if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
						// Too old!
						writeStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = loader.createPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent sends the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean error;
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		}
		else {
			error = false;
			writeStatus(PlaylistStatus.SAVING);
			// Replaces the load loader in the field; the SAVING status set just above keeps
			// onDestroy from cancelling it.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.saveToCache(this, filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		if (error) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			writeStatus(PlaylistStatus.SAVED);
			// Broadcast saved playlist.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * The status extra comes from the field, so callers must call writeStatus before this; null
	 * filename or playlistId extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
