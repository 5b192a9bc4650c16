/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. A load reads a cached playlist and
 * checks its age. An expand builds a new playlist from four parallel string-array resources on top
 * of the current playlist, and a save writes a playlist back to the cache. The current playlist
 * sits in a static field shared by all instances, so an expand or save acts on whatever a load, an
 * expand or setCurrentPlaylist left there. Each step records a status in shared preferences, which
 * the static is* helpers read from outside the service, and cancellation arrives through
 * onStartCommand on the main thread.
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
 * A cancel intent is seen first in onStartCommand while the worker may still be busy with an
 * earlier intent; the worker checks the cancel signals only after its load or expand returns.
 */
public class Audio590967_PlaylistManager extends IntentService {
	// Actions
	public static final String ACTION_LOAD = "com.mivorio.dev893587.app1028214.Audio590967.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev893587.app1028214.Audio590967.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev893587.app1028214.Audio590967.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev893587.app1028214.Audio590967.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev893587.app1028214.Audio590967.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev893587.app1028214.Audio590967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev893587.app1028214.Audio590967.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev893587.app1028214.Audio590967.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev893587.app1028214.Audio590967.PlaylistManager.broadcast.ERROR";
	
	// Extras for intent
	public static final String EXTRA_FILENAME = "com.mivorio.dev893587.app1028214.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev893587.app1028214.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev893587.app1028214.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev893587.app1028214.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev893587.app1028214.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev893587.app1028214.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev893587.app1028214.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev893587.app1028214.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev893587.app1028214.PlaylistManager.extra.PLAYLIST_ID";
	
	// Values for stored preferences
	public static final String PREFS_STATUS = "STATUS";
	private static final String PREFS_NAME = "com.mivorio.dev893587.app1028214.Audio590967.PlaylistManager";
	
	/**
	 * Shared by every instance in the process, so it outlives each IntentService run; written
	 * after a successful load or expand and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Replaced on every load and save; onStartCommand and onDestroy reach into it from the main
	 * thread to mark it cancelled, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the NOT_LOADED
	 * broadcast report this value, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Support for cancellation
	private volatile boolean cancelled;

	// LocalBroadcastManager support
	private LocalBroadcastManager broadcaster;

	// Default constructor
	public Audio590967_PlaylistManager() {
		super("Audio590967_PlaylistManager");
	}
	
	// Create intent to load playlist
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio590967_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero makes loadPlaylist accept a cached playlist of any age, unlike the
		// one-day default used when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Retrieve playlist from cache
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist rc = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the cache is loaded, so time spent loading does not
				// count toward the age.
				long now = System.currentTimeMillis();
				loader.loadFromCache(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.savedTimeMillis;
					// With a max age of 86,400,000 ms, a cache saved 90,000,000 ms before now is
					// over the limit and becomes STALE; a negative age, from a save time later
					// than now, is STALE too.
					if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
						// Playlist has loaded ok
						rc = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(rc);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfex) {
				// Caught ahead of IOException, its superclass, so a missing cache file reports
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return rc;
	}
	
	// Report current status
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				// setStatus writes this string as status.name(), so valueOf maps it back to the
				// same constant; with no stored value the result stays UNKNOWN.
				rc = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return rc;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev893587.app1028214.Audio590967.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	// Save playlist to cache
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING and an error broadcast.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.saveToCache(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				// Always send a broadcast
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				
				// Returning here limits the error path below to bad arguments and IOException.
				return;
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Broadcast error
		broadcastError(filename, null);
	}
	
	// Save current status
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	// Broadcast error back to caller
	private void broadcastError(String filename, String playlistId) {
		// Always send a broadcast
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the field as it stands, so each caller sets the specific error status just
		// before calling.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Check if playlist is being expanded
	static boolean isExpanding(ContextWrapper ctx) {
	    return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	// Status check methods for use by clients
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
	    // EXPANDING counts as loading here and as saving in isSaving, so both report true during
	    // an expand.
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
	    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here because every broadcast is sent from onHandleIntent, which runs only after
		// onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop loader and expander
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
			    if (loader.isRunning() || loader.isPending()) {
				    loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			    }
			}
		}
		if (expander != null) {
		    if (expander.isRunning() || expander.isPending()) {
			    expander.cancel();
		    }
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day, 24 * 60 * 60 * 1000 = 86,400,000 ms, when the intent
				// carries no max age; createLoadIntent passes 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);				
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three signals counts, since onStartCommand may have set the flag
					// or cancelled the loader while loadPlaylist ran.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcast error
						broadcastError(filename, null);
						return;
					}
					if (p != null) {
						if (p != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out so a receiver calling
							// getCurrentPlaylist gets this playlist.
							currentPlaylist = p;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.playlistId);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// Here status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the
        				// cache was cancelled.
        				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast error
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				// Use last loaded playlist
				Playlist toExpand = currentPlaylist;
				String playlistId = null;
				if (toExpand != null) {
					playlistId = toExpand.playlistId;
					
					// Each id defaults to 0 when absent; the caller must supply all four for
					// getStringArray below to find the arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, not empty, so it still enables saving;
					// savePlaylist then rejects it with ERROR_SAVING after EXPANDED has been
					// broadcast.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before the expansion starts ends the request here,
					// reporting the playlist id being expanded.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast error
						broadcastError(null, toExpand.playlistId);
						return;
					} else if (toExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(toExpand.playlistId, toExpand.audioFolder);
							if (expander != null) {
								// The four arrays are handed to expand together as parallel
								// lists.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copying the sort settings carries the source playlist's ordering
								// over to the expander.
								expander.sortOrder = toExpand.sortOrder;
								expander.sortField = toExpand.sortField;
								expander.sortReversed = toExpand.sortReversed;
								expander.sortGroup = toExpand.sortGroup;
								p = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked after expand returns, since a cancel from onStartCommand may have
					// stopped it part way.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast error
						broadcastError(null, playlistId);
						return;
					}
					
					if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the new playlist before the broadcast and any
						// save; a save then moves the status on to SAVING and then SAVED or
						// ERROR_SAVING.
						AudioService.onPlaylistExpanded(p);

						if (p != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.playlistId);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Broadcast error
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast error
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on valid input; a null current playlist or
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// NB onStartCommand() does all the work.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Receiving a cancel intent will always set the cancel flag even if we don't currently have
		// an expansion in progress.
		// It will then stop us.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set on the main thread while onHandleIntent may be mid-load or mid-expand on the
				// worker; volatile makes the change visible there.
				cancelled = true;
				if (loader != null) {
					loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf asks the service to stop, which brings onDestroy and its own cancel of
				// any running loader or expander.
				stopSelf();
			}
		}
		// The super call also queues this intent for onHandleIntent, where ACTION_CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
