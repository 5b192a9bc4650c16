/*
 * Runs a playlist screen that drives a bound audio service. It builds or requests a playlist,
 * hands it to the service, and mirrors the service's state in a seek bar, time labels, a title and
 * play/pause buttons. onStart binds the audio service and registers three local broadcast
 * receivers, and onStop unbinds and unregisters them, so service broadcasts reach the screen while
 * it is started. Loading, expanding and saving the playlist go through intents to the playlist
 * manager service, whose reply broadcasts replace the local playlist and sync it into the audio
 * service. A per-track context menu opens the track info dialogs, sets ringtone, notification and
 * alarm sounds behind write-settings and storage permission checks, shares, and manages cache
 * downloads, while repeat and shuffle modes live in shared preferences and are pushed to the local
 * playlist and to the service.
 */
package com.mivorio.dev893587.app1028214;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click, item-click and long-click listener interfaces itself, so onCreate
 * registers this instance on the control buttons and the adapter built in refreshPlaylistAdapter
 * receives the same instance three times. Shared state lives in the fields below, which the
 * service connections, the receivers, the dialogs and the menus all read and write.
 */
public class Audio591024
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it about this activity with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Primary swatch colour, stored only when onToolbarSwatchReady receives something other than
     * -1, and painted behind the music_controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It goes into the
     * saved state, and the receivers and refreshPlaybackUi compare it with the no_track string to
     * decide whether a new now-playing text may overwrite it.
     */
    private String statusText;
    /**
     * Assigned from the binder in onServiceConnected and nulled in onDestroy. Almost every
     * playback path tests it for null first, so code added here should do the same.
     */
    private AudioService audioService;
    /**
     * Non-null while registered with the local broadcast manager: onStart creates and registers
     * it, and onStop unregisters and clears it, so a second onStart cannot register a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled in by cacheServiceConnection. CacheSyncTask does nothing while it is null, and the
     * cache actions in onContextItemSelected send an intent to AudioCacheService instead of
     * calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache check. onStop cancels it and drops the reference, and the task's loop stops
     * at the next item once it sees the cancellation.
     */
    private CacheSyncTask syncTask;
    /**
     * Root of the track info layout, inflated when dialog 2 is created. onPrepareDialog fills its
     * views, and onSaveInstanceState reads the scroll view inside it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved with the instance state,
     * restored in onCreate, applied after the description is filled, and reset to 0 whenever fresh
     * info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog. fillTrackInfo sets them, onSaveInstanceState and onCreate
     * carry them across recreation, and onPrepareDialog hides each section whose text is null or
     * empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3. The context menu sets it before
     * showDialog(3), and showTrackInfo, a cancelled dialog, a failed asset open and onDestroy
     * clear it. A non-null value in the saved state marks a dialog that must come back.
     */
    AudioItem pendingItem;
    /**
     * Running metadata request started in onPrepareDialog for dialog 3. It is cancelled when that
     * dialog is cancelled or the activity is destroyed, and cleared once a result is shown.
     */
    ContentLoaderTask activeTask;
    /**
     * Uri of the last live stream whose metadata request failed. isNewTitle compares against it so
     * the same stream is not queried again, and it survives recreation under the "LastBad7Html"
     * key.
     */
    volatile String lastBadHtml;
    /**
     * Whether Playlist.isExpandable accepts this screen's track type and file arrays. When true,
     * the playlist is loaded, expanded and saved through the playlist manager service instead of
     * being built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh start that did not come from a notification. The first place that starts
     * playback, onServiceConnected or refreshPlaylistAdapter, clears it so auto-play happens once.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu. It is null when the menu has not been built or
     * refreshNeeded removed the entry, and the start and stop animation methods work on it.
     */
    private MenuItem refreshItem;
    /**
     * True when the refresh animation was requested while refreshItem was still null.
     * onCreateOptionsMenu then starts the animation once the item exists, and the flag is saved
     * with the instance state.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; only expandable playlists set
     * it.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be visible. Both ways of closing dialog 2 reset
     * it, and onCreate turns a restored true value into a zero max age when loading.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app label, resolved once in onCreate and used for the fallback share
     * text.
     */
    int labelId;
    /**
     * Request code 1, 2 or 3 and the track position of a ringtone, notification or alarm request
     * that waits on a permission dialog or the write settings screen. Both return to -1 whenever
     * that flow ends.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Read from the podcast preferences in every onStart.
     */
    private PlayerType playerType;
    /**
     * Single toast reused by showToast.
     */
    private Toast toast;
    private int themeColor;
    private int accentColor;
    /**
     * serviceBound follows the connection callbacks. serviceBindRequested stays true from a
     * bindService call until onStop unbinds, so a bind still in progress is not repeated and
     * onStop unbinds only after a bind.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Feature switches, all set to true in the constructor, that decide which context menu entries
     * appear and whether the chosen action runs.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Phase of the pause blink: false means the next tick hides the current time label.
     */
    private boolean blinkState;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity. It is used to change dialogs from request callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate, -1 until then.
     */
    private int rotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It takes
     * precedence over autoPlayOnStart and is cleared once used.
     */
    private int autoPlayTrack;
    /**
     * Binds the audio service. On connection it reconciles the local playlist with the one the
     * service holds and then performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on every connection, including each rebind after onStop. The order matters: the UI
        // is refreshed first, then the playlists are reconciled, then auto-play may call
        // playTrack, which needs audioService set.
        @Override
        public final void onServiceConnected(ComponentName serviceName, IBinder serviceBinder) {
            // The binder carries the service object; the null checks below still allow for a
            // missing service.
            audioService = (AudioService) ((LocalBinder) serviceBinder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused service playing this playlist starts the blinking time label right away,
            // without waiting for a state broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Nothing below runs before a local playlist exists; a playlist that arrives later is
            // handled by refreshPlaylistAdapter or by the manager receiver.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service that already holds a non-empty playlist keeps it. When that is this
                // screen's playlist, the local field is replaced by the service's object so the
                // current index and order shown match what is playing, and a different playlist is
                // left alone.
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        // startPosition 0 and auto-start off, so adopting the playlist neither
                        // resumes nor starts anything.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // Only when the service has no playlist, or an empty one, is the local
                    // playlist handed over. Auto-start stays off, so the hand-over itself is not
                    // a play request.
                    audioService.setPlaylist(playlist);
                    // The same reset as when adopting the service's playlist.
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the intent wins over the default start at track 0.
                // Example: AutoPlayTrack 4 plays track 4 and clears both flags, so a reconnection
                // after onStop does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            // The indicators are refreshed even without a playlist, from the preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName serviceName) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Cache service connection. When connected it names the current file and requests a load of
     * this screen's cache file, and on disconnection the flag and cacheApi are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName serviceName, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) serviceBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio591024_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName serviceName) {
            cacheBound = false;
            cacheApi = null;
        }
    };
    private Blinker blinker;
    private Runnable progressUpdater;

    /**
     * Background check of the playlist against the cache service. Each tracked item's completion
     * flag is matched against the file on disk and the Wi-Fi state, queued downloads are started,
     * and playing states follow the audio service. The result says whether any record changed, so
     * the list is redrawn only then.
     */
    final class CacheSyncTask
            extends AsyncTask {
        /**
         * Activity whose playlist and services are read. It must be set before execute, because
         * the task reads the activity's fields directly.
         */
        Audio591024 owner;

        /**
         * Returns a Boolean, false when there is no playlist or no cache service. Untracked items
         * and null entries are skipped, and the loop checks isCancelled before each item.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && owner.audioCacheService != null) {
                // wifiConnected reflects Wi-Fi only and isOnline any connectivity. A cached file
                // counts as present below only while Wi-Fi is connected, while queued downloads
                // start whenever the device is online.
                boolean wifiConnected = ConnectivityUtils.isWifiConnected();
                boolean isOnline = ConnectivityUtils.isConnected();
                // With a bound audio service, both completion and playback states are reconciled;
                // without one, only completion is.
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty(), and the current-item branch below is skipped anyway
                    // because isCurrentPlaylist is false.
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                // A completed record stays completed only while Wi-Fi is connected
                                // and the file exists; otherwise it is marked incomplete. Example:
                                // with Wi-Fi off and the file present, completed is still cleared.
                                if (cacheItem.completed) {
                                    if (!(wifiConnected && owner.isCachedFilePresent(cacheItem.filePath))) {
                                        owner.audioCacheService.setCompleted(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record that is not yet completed becomes
                                    // completed when the same check passes, and otherwise drops
                                    // back to NONE. Either way a change is reported.
                                    if (wifiConnected && owner.isCachedFilePresent(cacheItem.filePath)) {
                                        owner.audioCacheService.setCompleted(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Downloads of QUEUED items start only while online, and only for
                                // cacheable items that are not live streams. A PLAYING or
                                // STREAMING record for any item other than the service's current
                                // one in this playlist becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other service state the
                            // item is left as it is and is not counted as a change.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, completed records with a verified file are
                    // skipped, and so are records that are neither completed nor DOWNLOADED. Every
                    // other tracked record is updated and reported as a change.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.completed) {
                                    if (wifiConnected && owner.isCachedFilePresent(cacheItem.filePath)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setCompleted(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && owner.isCachedFilePresent(cacheItem.filePath)) {
                                        owner.audioCacheService.setCompleted(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Runs after doInBackground and redraws the whole list only when something changed, the
         * task was not cancelled and the list view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Listens for the audio service's state, position, now-playing, track and error broadcasts.
     * Each is ignored unless the service is playing this screen's playlist, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            String text;
            if ("com.mivorio.dev893587.app1028214.broadcast.STATE_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.mivorio.dev893587.app1028214.extra.STATE");
                // The extra holds an AudioService.PlaybackState name, and Enum.valueOf throws for
                // null or an unknown name.
                switch (AudioService.PlaybackState.valueOf(text)) {
                    // Preparing shows the pause button, stops any blink, zeroes the progress and
                    // takes the title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped shows the play button and zero progress, and blanks the title unless
                    // it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev893587.app1028214.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing reloads duration, position and title through refreshPlaybackUi,
                        // which also posts the progress updater again.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and blinks the time label until play
                        // resumes or stops.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so they reflect the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.mivorio.dev893587.app1028214.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0; the same value drives the seek bar and
                    // the formatted time label.
                    int position = intent.getIntExtra("com.mivorio.dev893587.app1028214.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            } else if ("com.mivorio.dev893587.app1028214.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.mivorio.dev893587.app1028214.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A real text is blanked while the
                // service is stopped and the title shows something other than no_track. Example:
                // stopped, title "Song A", new text "Song B" gives an empty title.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.mivorio.dev893587.app1028214.R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(com.mivorio.dev893587.app1028214.R.string.no_track);
                }
                setTrackTitle(text);
                return;
            } else if ("com.mivorio.dev893587.app1028214.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else {
                // An error replaces the title with its message; a broadcast without a message
                // changes nothing.
                if ("com.mivorio.dev893587.app1028214.broadcast.ERROR".equals(action)) {
                    text = intent.getStringExtra("com.mivorio.dev893587.app1028214.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the playlist manager service. A loaded or expanded playlist becomes the
     * local playlist, gets the preferred repeat and shuffle modes and is synced into the audio
     * service. A missing playlist triggers an expand, and an expanding error ends the refresh
     * animation.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service takes the new playlist only when it has none or is already playing this one
            boolean updateService = true;
            Playlist p;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            // updateService is worked out before playlist is replaced, so the comparison uses the
            // playlist the screen showed before the load.
            if ("com.mivorio.dev893587.app1028214.Audio591024.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                // Repeat and shuffle come from the preferences rather than from the loaded file,
                // so the user's current choice wins.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager hands the playlist over through a static slot rather than the
                // intent; null means there is nothing to apply.
                p = Audio591024_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and playback state into the new playlist
                    // before the adapter and indicators are refreshed.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A loaded playlist is written back through savePlaylistToFile.
                    savePlaylistToFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The controls are refreshed and the paused blink restored, as in
                    // onServiceConnected.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev893587.app1028214.Audio591024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev893587.app1028214.Audio591024.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as a load, except that the playlist is not saved here, since
                // expandPlaylist asks the manager to save after expanding. The refresh animation
                // ends whether or not a playlist came back.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                p = Audio591024_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev893587.app1028214.Audio591024.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                // Load and save errors are ignored, and only an expanding error stops the refresh
                // animation. PlaylistStatus.valueOf throws for an unknown name.
                if ("com.mivorio.dev893587.app1028214.Audio591024.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                return;
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev893587.app1028214.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev893587.app1028214.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * -1 marks unset values: the app label id, a pending permission request and track, the
     * display rotation and the auto-play track.
     */
    public Audio591024() {
        labelId = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        // The default player type until onStart reads the preference.
        playerType = PlayerType.STREAM;
        toast = null;
        themeColor = -536870913;
        accentColor = -536870913;
        serviceBound = false;
        serviceBindRequested = false;
        // Every context menu feature starts enabled.
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        blinkState = false;
        rotation = -1;
        autoPlayTrack = -1;
        // Toggles the current time label while playback is paused
        blinker = new Blinker(new Runnable() {
            // Called on each tick of the Blinker. It does nothing until setCurrentTime has looked
            // up currentTimeView.
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    // INVISIBLE rather than GONE keeps the label's space, so the controls do
                    // not shift while it blinks.
                    currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                    // Example: starting from false, the first tick hides the label and sets the
                    // flag to true, and the second tick shows it again. resetBlink makes the label
                    // visible after blinker.stop().
                    blinkState = !blinkState;
                }
            }
        });
        // Polls the service once a second while it plays. It reschedules itself only while
        // isPlaying() is true, so a pause or stop ends the loop until refreshPlaybackUi posts it
        // again.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int seekPosition = audioService.getPosition();
                        // A position of -1 is written to the seek bar as it is, while the time
                        // label shows 0:00.
                        if (seekPosition != -1) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(TimeFormatter.format(seekPosition));
                        } else {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is answered by the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // This screen does not take over the window colour.
        return false;
    }

    /**
     * Called with the toolbar swatch. The text colour is always applied, and the background only
     * for a real primary colour.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int toolbarTextColor) {
        // -1 means the swatch gave no primary colour, so the controls bar keeps its background and
        // only the toolbar text colour is applied.
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout musicControls = (LinearLayout) findViewById(com.mivorio.dev893587.app1028214.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // A -1 text colour makes applyToolbarColors read the colour from the toolbar theme.
        applyToolbarColors(toolbarTextColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev893587.app1028214.R.string.Audio591024_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the event name "audio_event" from the activity type.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(com.mivorio.dev893587.app1028214.R.array.activity_000_classes);
    }

    /**
     * Sets up the controls and the list and restores saved state. It then waits on a busy playlist
     * manager, asks the manager to load, or builds the playlist directly. Binding the service and
     * registering the receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev893587.app1028214.R.string.Audio591024_activity_title);
        // The controls layout is inflated into the music_controls stub. setInflatedId(View.NO_ID)
        // lets the inflated root keep the id from its own layout, which
        // onToolbarSwatchReady looks up later. If inflation returns nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(com.mivorio.dev893587.app1028214.R.id.music_controls);
        // The stub may be missing from the layout, and then the controls are simply not inflated.
        if (stub != null) {
            stub.setLayoutResource(com.mivorio.dev893587.app1028214.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them; prev,
        // next, shuffle and repeat are only wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev893587.app1028214.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev893587.app1028214.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(com.mivorio.dev893587.app1028214.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.mivorio.dev893587.app1028214.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.mivorio.dev893587.app1028214.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.mivorio.dev893587.app1028214.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Several later paths call playlistView.getAdapter() directly, so the recycler must be
        // found here. setHasFixedSize tells it that adapter changes do not alter its own size.
        playlistView = (RecyclerView) findViewById(com.mivorio.dev893587.app1028214.R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // The app label id is resolved only once, and -1 means it has not been resolved yet.
        if (labelId == -1) {
            labelId = AppLabel.getLabelId(this);
        }
        // showingAlert becomes true when the track info dialog or the progress dialog is being
        // restored, and then the load below uses a zero max age.
        boolean showingAlert = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingAlert = showingTrackInfo;
            // Restoring the last failed stream keeps isNewTitle from querying that stream again
            // after recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingAlert = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh state is restored so the options menu is rebuilt with the same entry and
            // animation.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so recreating the activity does not
            // replay it.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher sets autoPlayOnStart to true, while the same
        // launch from a notification, or any recreation, leaves it false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // While the manager is still loading or expanding, no new request is sent. A fresh start
        // only recomputes expandability, and the refresh animation runs only for an expand, whose
        // result comes back to PlaylistManagerReceiver.
        if (Audio591024_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev893587.app1028214.R.array.Audio591024_track_types, com.mivorio.dev893587.app1028214.R.array.Audio591024_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio591024_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // With the manager idle, an expandable playlist is requested with a max age of
            // 86400000 ms, which is 24 hours, or 0 while a dialog is being restored. Any other
            // playlist is built from the four resource arrays right away.
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev893587.app1028214.R.array.Audio591024_track_types, com.mivorio.dev893587.app1028214.R.array.Audio591024_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !showingAlert ? 86400000L : 0L);
            } else {
                // Direct build: the same folder and id as in expandPlaylist, plus setResources,
                // with modes from the preferences. refreshPlaylistAdapter then shows it and may
                // start auto-play.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.audioFolder = "Audio591024/playlist_1028214_893587_591024";
                builder = builder.setResources(this, com.mivorio.dev893587.app1028214.R.array.Audio591024_track_files, com.mivorio.dev893587.app1028214.R.array.Audio591024_track_titles, com.mivorio.dev893587.app1028214.R.array.Audio591024_track_descriptions, com.mivorio.dev893587.app1028214.R.array.Audio591024_track_types);
                builder.playlistTrigger = Playlist.PlaylistTrigger.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, (LinearLayout) findViewById(com.mivorio.dev893587.app1028214.R.id.contentAdLayout));
        // "window" is the window service name, and the rotation is stored only when a default
        // display is found.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // With -1, the control colours come from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout to the base class.
        setContentView(com.mivorio.dev893587.app1028214.R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad when the base class reports a delayed load.
        AdHelper.load(this, (LinearLayout) findViewById(com.mivorio.dev893587.app1028214.R.id.contentAdLayout));
    }

    /**
     * Builds the menu from audio_list_options_menu. Share is pinned to the action bar with its
     * icon when shareMenuEnabled is set, and removed otherwise. Refresh stays only when
     * refreshNeeded is set, and an animation requested before this point starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev893587.app1028214.R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem mi = menu.findItem(com.mivorio.dev893587.app1028214.R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(com.mivorio.dev893587.app1028214.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev893587.app1028214.R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(com.mivorio.dev893587.app1028214.R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.mivorio.dev893587.app1028214.R.id.refresh);
        }
        // The base class finishes the menu, with its own flag set to false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu and checks the submenu entries that match the stored
     * modes, so they follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.mivorio.dev893587.app1028214.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks the off entry, and any other mode checks the on entry.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.mivorio.dev893587.app1028214.R.id.shuffle_mode_off
                        : com.mivorio.dev893587.app1028214.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.mivorio.dev893587.app1028214.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to the off entry. Example: ALL_TRACKS checks repeat_mode_all.
                int checkedId = com.mivorio.dev893587.app1028214.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = com.mivorio.dev893587.app1028214.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = com.mivorio.dev893587.app1028214.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays true for consumed items, and a false value hands the item on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The repeat choices need a playlist; without one the item goes to the superclass.
            case com.mivorio.dev893587.app1028214.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case com.mivorio.dev893587.app1028214.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case com.mivorio.dev893587.app1028214.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case com.mivorio.dev893587.app1028214.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.mivorio.dev893587.app1028214.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Refresh stores the list position and then rebuilds the playlist through the manager,
            // and the animation runs until the expand reply.
            case com.mivorio.dev893587.app1028214.R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Scrolls only when the service is playing this playlist and its index is valid;
            // otherwise a toast says there is no current track.
            case com.mivorio.dev893587.app1028214.R.id.goto_current_track:
                if (isPlayingCurrentPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, com.mivorio.dev893587.app1028214.R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case com.mivorio.dev893587.app1028214.R.id.stop:
                if (audioService != null) {
                    // Commands go to the service as intents carrying its own action names, not as
                    // direct calls.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // The share text is the service's now-playing text wrapped in listening_to, followed
            // by the uri for remote items. Without a track in the service it comes from the local
            // current item through buildTrackLabel, and an empty result falls back to the app
            // label. Example: text "Song" on a remote item with uri u gives the listening_to text
            // for "Song", a space, then u.
            case com.mivorio.dev893587.app1028214.R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(com.mivorio.dev893587.app1028214.R.string.no_track))) {
                        message = getString(com.mivorio.dev893587.app1028214.R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildTrackLabel(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(com.mivorio.dev893587.app1028214.R.string.listening_to, AppLabel.getLabel(this, labelId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", message);
                startActivity(shareIntent);
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Only expandable playlists react to a restart. A manager status of EXPANDED starts a new
     * expand, SAVED reloads with a 24 hour max age, and any other status leaves the playlist
     * alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reload();
            PlaylistStatus status = Audio591024_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position and the current track are saved on every pause, so refreshPlaylistAdapter
     * can scroll back to them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * The scroll offset is read from the live dialog and stored only while the info dialog is
     * showing; otherwise no offset is stored and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(com.mivorio.dev893587.app1028214.R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * cancel(true) may interrupt the running request, and clearing pendingItem and audioService
     * drops the references this activity holds before the base class tears it down.
     */
    @Override
    protected void onDestroy() {
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Reads the player type, binds the audio service unless a bind is already active or pending,
     * and registers each receiver that is not yet registered. It ends with refreshPlaybackUi so
     * the controls reflect any state already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stops a second bind while the first connection is still pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 0, and the connection
            // callback does the rest.
            Intent intent = new Intent("com.mivorio.dev893587.app1028214.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev893587.app1028214.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // A null receiver means it is not registered, since onStop unregisters and clears it.
        if (audioServiceReceiver == null) {
            // Audio service broadcasts in the DEFAULT category, received through the local
            // broadcast manager so they stay inside the app.
            IntentFilter filter = new IntentFilter("com.mivorio.dev893587.app1028214.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev893587.app1028214.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev893587.app1028214.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev893587.app1028214.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev893587.app1028214.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev893587.app1028214.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev893587.app1028214.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev893587.app1028214.Audio591024.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev893587.app1028214.Audio591024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev893587.app1028214.Audio591024.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev893587.app1028214.Audio591024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev893587.app1028214.Audio591024.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Until the service connects, this shows the stopped layout.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache check, unbinds the service and unregisters
     * the receivers, then drops the cached views and ends the blinking and the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is busy saving or expanding, so a second save does
        // not overlap its work.
        if (playlistExpandable && !Audio591024_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBindRequested) {
            // unbindService is called only after a bindService, and both flags are reset so
            // onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached title view makes the next refreshPlaybackUi take the service's
        // now-playing text, and refreshPlaybackUi looks up seekBar again.
        titleView = null;
        seekBar = null;
        resetBlink();
        stopRefreshAnimation();
    }

    /**
     * Builds the managed dialogs: 2 is the track info alert and 3 is the indeterminate progress
     * dialog shown while info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
                // dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev893587.app1028214.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a recreation does
                                // not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(com.mivorio.dev893587.app1028214.R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the request and removes the dialog, so
                // the next showDialog(3) creates a fresh one. Without an active task nothing is
                // done.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills dialog 2 from the track info fields, or for dialog 3 starts the metadata request for
     * pendingItem. Each request ends in showTrackInfo, which swaps dialog 3 for dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless the dialog is meant to show and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(com.mivorio.dev893587.app1028214.R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows track_has_no_title.
                        titleText.setText((trackTitle == null || trackTitle.length() <= 0) ? getString(com.mivorio.dev893587.app1028214.R.string.track_has_no_title) : trackTitle);
                    }
                    View artistHeading = trackInfoView.findViewById(com.mivorio.dev893587.app1028214.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(com.mivorio.dev893587.app1028214.R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(com.mivorio.dev893587.app1028214.R.id.artist_text);
                    // Each optional section has a heading, a separator line and a text. All three
                    // are hidden for a null or empty value, and shown with the text set otherwise,
                    // and the same pattern repeats for album, year, stream details and
                    // description.
                    if (trackArtist == null || trackArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(com.mivorio.dev893587.app1028214.R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(com.mivorio.dev893587.app1028214.R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(com.mivorio.dev893587.app1028214.R.id.album_text);
                    if (trackAlbum == null || trackAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(com.mivorio.dev893587.app1028214.R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(com.mivorio.dev893587.app1028214.R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(com.mivorio.dev893587.app1028214.R.id.year_text);
                    if (trackYear == null || trackYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev893587.app1028214.R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev893587.app1028214.R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(com.mivorio.dev893587.app1028214.R.id.shoutcast_text);
                    if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    View descHeading = trackInfoView.findViewById(com.mivorio.dev893587.app1028214.R.id.description_heading);
                    View descLine = trackInfoView.findViewById(com.mivorio.dev893587.app1028214.R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(com.mivorio.dev893587.app1028214.R.id.description_text);
                    if (trackDescription == null || trackDescription.length() <= 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    }
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackDescription);
                        descText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, after the filled views
                        // are laid out, so a restored dialog opens at its previous scroll
                        // position.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev893587.app1028214.R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView scroll = scrollView;
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 3:
                // Captured as a final local for the callbacks, which run after onPrepareDialog
                // returns.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams get a stream metadata request unless this uri failed last time.
                    // In that case, or for a null uri, the item's own info is shown straight away.
                    if (item.trackType.isLiveStream()) {
                        if (isNewTitle(item.uri)) {
                            pendingItem = item;
                            StreamMetadataTask streamTask = new StreamMetadataTask(new ContentLoaderTask.RequestCallbacks() {
                                @Override
                                public final void onRequestComplete(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public final void onRequestFailed(String errorMessage) {
                                    // A failed lookup shows the item's own info, as when its
                                    // asset cannot be opened below.
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                            activeTask = streamTask;
                            streamTask.execute(item.uri);
                            return;
                        }
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }
                    // Other items fetch metadata from the asset file when bundled, and otherwise
                    // through a remote request on the uri. Both report to the same listener, and a
                    // failure shows the item's own info.
                    pendingItem = item;
                    ContentLoaderTask.RequestCallbacks listener = new ContentLoaderTask.RequestCallbacks() {
                        @Override
                        public final void onRequestComplete(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }

                        @Override
                        public final void onRequestFailed(String errorMessage) {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        activeTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist.audioFolder;
                            // The asset path is the playlist folder plus the uri when a folder is
                            // set. Example: folder "a" and uri "t.mp3" open "a/t.mp3", and an
                            // empty folder opens "t.mp3".
                            String fileName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(getAssets().openFd(fileName));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            activeTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        fillTrackInfo(item, TrackMetadata.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                    activeTask = remoteTask;
                    remoteTask.execute(item.uri);
                    return;
                }
                // With no pending item there is nothing to fetch, and the removal of dialog 3 is
                // posted so it happens after this preparation returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            default:
                return;
        }
    }

    /**
     * Saves the first fully visible list position, or 0 when none is fully visible, into this
     * activity's own preferences, together with the playlist's playback state name and current
     * index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // The playback state and current track are saved only when a playlist exists;
                    // the list position is saved regardless.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen. Most of the
     * receiver and control logic depends on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent starts, so the
     * manager sees the current one. The file name matches the one used for loading.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev893587.app1028214.Audio591024.PlaylistManager.action.SAVE", null, this, Audio591024_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.FILENAME", "Audio591024_playlist.json");
        Audio591024_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the current playlist, creating the adapter once and swapping its playlist afterwards.
     * It then scrolls to the saved list position and handles any pending auto-play if the service
     * is bound.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        // The adapter gets this activity as all three listeners and this screen's row layout.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev893587.app1028214.R.layout.audio_list_row_audio591024));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls to the position saved by savePlaylistState, or to the top when none is
            // saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // a paused track of this playlist is not restarted. Example: AutoPlayTrack 2 with the
        // service stopped plays track 2, while with the service paused on this playlist nothing
        // plays and the request is still cleared.
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * The modes are stored in a named preferences file, separate from the activity preferences
     * that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev893587.app1028214.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode name, OFF when absent. Enum.valueOf throws for a stored name
     * that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the indicator, stores the
     * mode and shows the optional message. commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored shuffle mode name, SEQUENTIAL when absent; an unknown stored name throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist. SHUFFLE reorders the
     * local copy and redraws the list, and the service's copy is shuffled separately only when
     * isSameContent says it differs from the local one or there is no local playlist. The choice
     * is then stored and shown.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist p;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        if (audioService != null) {
            p = audioService.getPlaylist();
        } else {
            p = null;
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !p.isSameContent(playlist) : true)) {
                p.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Expands the refresh item's action view; when the menu item is not there yet, the request is
     * remembered instead.
     */
    private void startRefreshAnimation() {
        boolean shouldShowAnimation = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            shouldShowAnimation = false;
        }
        // Remembered so the animation can start once the menu item exists
        progressPending = shouldShowAnimation;
    }

    /**
     * Collapses the action view if it is present, and always clears the pending flag.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types. An empty
        // result array is treated as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the code, including codes passed on to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Works out two colours and tints the controls. A value of -1 means take the text colour from
     * the toolbar_theme style, and when that attribute is missing themeColor keeps its previous
     * value. accentColor is the theme's secondary text colour with themeColor as the fallback;
     * play, pause, prev, next, the title and the times use themeColor, and the shuffle and repeat
     * indicators use accentColor.
     */
    private void applyToolbarColors(int secondaryTextColor) {
        if (secondaryTextColor == -1) {
            int styleRes = ThemeUtils.getAttrResourceId(this, com.mivorio.dev893587.app1028214.R.attr.toolbar_theme);
            if (styleRes != 0) {
                secondaryTextColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, styleRes));
                themeColor = secondaryTextColor;
            }
        } else {
            themeColor = secondaryTextColor;
        }
        accentColor = themeColor;
        int styleRes = ThemeUtils.getAttrResourceId(this, com.mivorio.dev893587.app1028214.R.attr.toolbar_theme);
        if (styleRes != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, styleRes), themeColor);
        }
        ImageView imageView = (ImageView) findViewById(com.mivorio.dev893587.app1028214.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev893587.app1028214.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(com.mivorio.dev893587.app1028214.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(com.mivorio.dev893587.app1028214.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev893587.app1028214.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev893587.app1028214.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev893587.app1028214.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev893587.app1028214.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(com.mivorio.dev893587.app1028214.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * Asks the manager to load the saved playlist file. maxAgeMilliseconds is passed through
     * unchanged, and PlaylistManagerReceiver handles the replies.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev893587.app1028214.Audio591024.PlaylistManager.action.LOAD", null, this, Audio591024_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.FILENAME", "Audio591024_playlist.json");
        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * A playlist built without setResources goes into the pending slot, with the same folder and
     * id as in onCreate. The manager fills it from the four resource arrays named in the extras
     * and saves it afterwards.
     */
    private void expandPlaylist() {
        // Started with the application context, so the request does not carry this activity.
        Intent intent = new Intent("com.mivorio.dev893587.app1028214.Audio591024.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio591024_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.audioFolder = "Audio591024/playlist_1028214_893587_591024";
        builder.playlistTrigger = Playlist.PlaylistTrigger.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio591024_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev893587.app1028214.R.array.Audio591024_track_files);
        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev893587.app1028214.R.array.Audio591024_track_titles);
        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev893587.app1028214.R.array.Audio591024_track_descriptions);
        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev893587.app1028214.R.array.Audio591024_track_types);
        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.FILENAME", "Audio591024_playlist.json");
        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an expanding
        // error.
        startRefreshAnimation();
    }

    /**
     * Hands a newly loaded or expanded playlist to the service. If the service already holds a
     * different playlist, the method returns without changing anything. When it holds an earlier
     * copy of this playlist, the new copy selects the service's current track and takes its
     * playback state, and a service without a playlist simply receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.reseed();
                // When the service's object is the one this screen holds, no index needs carrying
                // over.
                if (!current.isSame(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track that is currently loaded in the service selected in the new playlist
                    int index = current.getCurrentIndex();
                    // The service's index is reused while it still points at the loaded track;
                    // otherwise the track is looked up in the new playlist by item, then by uri.
                    // Example: a track at index 3 before a reload and at 5 after gives index 5,
                    // and an index that stays -1 or is invalid leaves the new playlist's own
                    // index.
                    if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, so the rows
                // show the right state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The indicators follow the stored modes, not the playlist's fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * statusText is kept even when the view cannot be found, so the title survives in the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.mivorio.dev893587.app1028214.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Starts the pause blink, which resetBlink ends.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blinking and leaves the label visible; when the label has not been looked up yet,
     * nothing is done.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00, looking up the seek bar first if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.mivorio.dev893587.app1028214.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The pause button shows only when playback is reported and the service is playing this
     * playlist; otherwise the play button shows. Example: with another screen's playlist playing,
     * this screen shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause;
        if (isPlaying) {
            showPause = isPlayingCurrentPlaylist();
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev893587.app1028214.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev893587.app1028214.R.id.pause);
        }
        if (pauseButton == null) {
            return;
        }
        if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in accentColor, while SHUFFLE keeps the current icon and
     * uses themeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton ib = (ImageButton) findViewById(com.mivorio.dev893587.app1028214.R.id.indicator_shuffle);
        if (ib != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(com.mivorio.dev893587.app1028214.R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = themeColor;
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(com.mivorio.dev893587.app1028214.R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in accentColor, ONE_TRACK the repeat-one icon in themeColor, and
     * ALL_TRACKS the repeat icon with a final themeColor filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView iv = (ImageView) findViewById(com.mivorio.dev893587.app1028214.R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(com.mivorio.dev893587.app1028214.R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(com.mivorio.dev893587.app1028214.R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(com.mivorio.dev893587.app1028214.R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, com.mivorio.dev893587.app1028214.R.attr.colorPrimary));
                    color = themeColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(com.mivorio.dev893587.app1028214.R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Routes the control buttons. Play hands the local playlist and its current index to the
     * service, and pause and stop send the service's own actions. Prev and next go to the service
     * only when it plays this playlist and otherwise move the local selection and redraw; shuffle
     * toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int buttonId = view.getId();
            if (buttonId == com.mivorio.dev893587.app1028214.R.id.play) {
                if (audioService != null) {
                    // Play always replaces the service's playlist with this screen's, so pressing
                    // play here switches the service away from another screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    intent.putExtra("com.mivorio.dev893587.app1028214.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev893587.app1028214.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == com.mivorio.dev893587.app1028214.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (buttonId == com.mivorio.dev893587.app1028214.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (buttonId == com.mivorio.dev893587.app1028214.R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Without this playlist in the service, prev and next only move the
                    // highlighted track, and nothing starts playing.
                    playlist.advancePrev();
                    RecyclerView.Adapter recyclerViewAdapter = playlistView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev893587.app1028214.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == com.mivorio.dev893587.app1028214.R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advanceNext(Playlist.AddMode.MANUAL);
                    RecyclerView.Adapter recyclerViewAdapter = playlistView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev893587.app1028214.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == com.mivorio.dev893587.app1028214.R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev893587.app1028214.R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev893587.app1028214.R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == com.mivorio.dev893587.app1028214.R.id.indicator_repeat) {
                // Example: OFF becomes ONE_TRACK with the repeating_current_song toast, then
                // ALL_TRACKS, then OFF again.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev893587.app1028214.R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev893587.app1028214.R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev893587.app1028214.R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Selects the track locally and starts it through the service when the adapter has an item at
     * that position. When the service is not bound yet, it binds with the same play intent and
     * lets onServiceConnected refresh the controls; otherwise the controls are refreshed here.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev893587.app1028214.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi take the service's
            // now-playing text.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Brings the controls into line with the service. Without a service playing this playlist,
     * everything is reset to no_track, disabled and 0:00. Otherwise the seek bar range, position,
     * times and title come from the service, and the once-a-second updater is posted while it
     * plays.
     */
    private void refreshPlaybackUi() {
        int position;
        String timeText;
        // Looked up on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(com.mivorio.dev893587.app1028214.R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.mivorio.dev893587.app1028214.R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the view was dropped, no title is set or it
                // reads no_track, so an error or status text already shown stays.
                if (titleView == null || statusText == null || statusText.equals(getString(com.mivorio.dev893587.app1028214.R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                position = audioService.getPosition();
                // A -1 from the service shows as progress 0 and 0:00, and the same holds for the
                // duration below.
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                position = audioService.getDuration();
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                } else {
                    timeText = "0:00";
                }
                setTotalTime(timeText);
                if (audioService.isPlaying()) {
                    // From here the updater reschedules itself for as long as playback lasts.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A user drag seeks only while the service plays this playlist, and the time label
            // follows the thumb either way. Moves made by code are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            // The play and pause buttons follow isPlaying.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Caches the total time label on first use; nothing happens while it cannot be found.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.mivorio.dev893587.app1028214.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Caches the current time label on first use; the blinker and resetBlink depend on this lookup
     * having happened.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev893587.app1028214.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Before API level M, writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the request and track so the flow can resume after the system settings screen returns
     * with request code 50. Any outcome in the dialog other than the positive button clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int request, int trackIndex) {
        pendingRequestCode = request;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(com.mivorio.dev893587.app1028214.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev893587.app1028214"));
                        // The package data limits the settings screen to this app, and the result
                        // comes back to onActivityResult.
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same listener serves OK and cancel and tells them apart by the button id; dismissing the
     * dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Runs the ringtone, notification or alarm request once storage write permission is held. The
     * request and track are stored first so onRequestPermissionsResult can finish the job. Without
     * permission, a rationale dialog appears when the system asks for one, and otherwise the
     * permission is requested directly with the request code.
     */
    private void checkStoragePermissionAndSet(int request, int trackIndex) {
        pendingRequestCode = request;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(com.mivorio.dev893587.app1028214.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode holds the request stored above, so the result
                                // arrives with code 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio591024.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                // Without a rationale, the system permission dialog appears directly, and its
                // result carries this request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
                return;
            }
        }
        // Storage is already granted. Request codes 1, 2 and 3 become the ringtone, notification
        // and alarm types, and the pending request is cleared.
        switch (request) {
            case 1:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles the return from the write settings screen. With the grant present, a stored request
     * continues into the storage check, and without it the request is dropped. Every result is
     * then passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set; dismissing the confirm dialog would have
                // cleared them.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        // "phone" is the telephony service name.
        TelephonyManager phoneMgr = (TelephonyManager) getSystemService("phone");
        // PHONE_TYPE_NONE means no telephony. A missing TelephonyManager is treated as having
        // a phone.
        return phoneMgr == null || phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Requires mounted external storage, a playlist and a valid track index. Live streams are
     * refused. A ringtone also needs telephony, while notification and alarm sounds do
     * not.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        AudioItem item;
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(com.mivorio.dev893587.app1028214.R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The service receives the item, the playlist's audio folder and the
                        // ringtone type, and its result comes back as a local broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev893587.app1028214.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev893587.app1028214.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev893587.app1028214.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, com.mivorio.dev893587.app1028214.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev893587.app1028214.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev893587.app1028214.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.mivorio.dev893587.app1028214.R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to the label used in the failure toasts.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(com.mivorio.dev893587.app1028214.R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(com.mivorio.dev893587.app1028214.R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(com.mivorio.dev893587.app1028214.R.string.alarm_sound);
            default:
                // Only these three types are valid. Any other value throws, so callers must map
                // request codes to types before calling.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Null or empty messages are ignored. One Toast object is reused, so repeated toggles replace
     * its text instead of creating a new toast each time.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * False for a null uri, so no lookup is made for it.
     */
    private boolean isNewTitle(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only for a non-empty name whose path, resolved by the bound cache service, exists on
     * disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Builds the share text for an item: the title with artist, album and year in brackets, joined
     * by commas, plus the uri for remote items, or just the uri when there is no title. Examples:
     * title T, artist A and year Y give "T (A, Y)", and title T with only album B gives "T (B)".
     * The result is always wrapped in listening_to.
     */
    private String buildTrackLabel(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String label = title + " (";
                    if (hasArtist) {
                        label = label + artist;
                        if (hasAlbum) {
                            label = label + ", " + album;
                        }
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            label = label + year;
                        }
                    } else {
                        label = label + album;
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    }
                    title = label + ")";
                }
                if (item.isRemote()) {
                    // For remote items the uri follows the title after a space.
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                // Without a title the uri alone is used, and with neither, listening_to wraps an
                // empty string.
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(com.mivorio.dev893587.app1028214.R.string.listening_to, text);
    }

    /**
     * Fills the info fields for item. Real metadata is recognised by being a different object from
     * TrackMetadata.empty(): the stream's song title goes under the item title after a blank line,
     * and the stream details become status, listeners, peak, maximum and bitrate, one per line.
     * Artist, album and year are always cleared, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metaData) {
        String shoutcast;
        if (metaData != null && metaData != TrackMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            if (metaData.getSongTitle().length() > 0) {
                trackTitle = item.title + nl + nl + metaData.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            shoutcast = getString(metaData.online != 0
                    ? com.mivorio.dev893587.app1028214.R.string.metadata_status_online
                    : com.mivorio.dev893587.app1028214.R.string.metadata_status_offline);
            // The current and unique listener counts fill one format string.
            shoutcast = shoutcast + nl + getString(com.mivorio.dev893587.app1028214.R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners);
            shoutcast = shoutcast + nl + getString(com.mivorio.dev893587.app1028214.R.string.metadata_peak_listeners, metaData.peakListeners);
            shoutcast = shoutcast + nl + getString(com.mivorio.dev893587.app1028214.R.string.metadata_max_listeners, metaData.maxListeners);
            shoutcast = shoutcast + nl + getString(com.mivorio.dev893587.app1028214.R.string.metadata_bitrate, metaData.bitrate);
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Ends a metadata request. The task and pending item are cleared at once, and the swap from
     * dialog 3 to dialog 2 is posted to the handler, so it runs on the activity's thread whatever
     * thread the callback used.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metaData) {
        activeTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metaData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    // The fetch behind the progress dialog is over
    void hideInfoProgress() {
        activeTask = null;
        pendingItem = null;
    }

    // The info dialog opens at its top
    void prepareInfoViews() {
        trackInfoScrollY = 0;
    }

    // Nothing to refresh: onPrepareDialog fills the info views each time dialog 2 is shown
    void refreshInfoViews() {
    }

    /**
     * Row taps play the tapped track, and negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and the item id carries the row position that
     * onContextItemSelected reads back. The ringtone entry needs telephony as well as its switch.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.mivorio.dev893587.app1028214.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev893587.app1028214.R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, com.mivorio.dev893587.app1028214.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, com.mivorio.dev893587.app1028214.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, com.mivorio.dev893587.app1028214.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, com.mivorio.dev893587.app1028214.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context menu choices by group id, with the item id as the track position, and -1
     * goes to the superclass. Every handled group returns true even when its checks stop it from
     * acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            AudioItem audioItem;
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm first need the system write settings grant and
                // then storage permission, and each step can pause the flow and resume from a
                // result callback.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                // Sharing sends the buildTrackLabel text as plain text, with a toast for a missing
                // playlist or item.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String message = buildTrackLabel(audioItem);
                                if (message.length() == 0) {
                                    message = getString(com.mivorio.dev893587.app1028214.R.string.listening_to, AppLabel.getLabel(this, labelId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", message);
                            } else {
                                Toast.makeText(this, com.mivorio.dev893587.app1028214.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.mivorio.dev893587.app1028214.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                // Track info sets pendingItem before showDialog(3), which starts the request in
                // onPrepareDialog.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Download and play, for cacheable items that are not live streams. The play
                // intent for AudioService names the track, the playlist and a pending load of the
                // playlist file, and it is handed to the cache service to fire after the download.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            // Each PendingIntent gets its own request code from UniqueIdGenerator,
                            // so a new one does not replace an earlier pending intent for the same
                            // service.
                            int downloadRequestId = UniqueIdGenerator.next();
                            Playlist p = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev893587.app1028214.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev893587.app1028214.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev893587.app1028214.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                playIntent.putExtra("com.mivorio.dev893587.app1028214.extra.PLAYLIST_ID", p.playlistId);
                            }
                            playIntent.putExtra("com.mivorio.dev893587.app1028214.extra.PLAYLIST_MANAGER_PREFIX", Audio591024_PlaylistManager.prefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev893587.app1028214.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio591024_PlaylistManager.createLoadIntent(this, "Audio591024_playlist.json");
                            playIntent.putExtra("com.mivorio.dev893587.app1028214.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, downloadRequestId, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carries the same uri and pending play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev893587.app1028214.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev893587.app1028214.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev893587.app1028214.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev893587.app1028214.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(serviceIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            // Without a pending intent nothing is downloaded, and a toast reports
                            // it.
                            Toast.makeText(this, com.mivorio.dev893587.app1028214.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                // Download only; sent as an intent, it carries autoplay set to false.
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev893587.app1028214.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev893587.app1028214.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev893587.app1028214.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    return true;
                // Cancelling needs the bound cache service, and without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                // Both groups simply play the track.
                case 14:
                case 15:
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only on the row that is the service's current track in this
                // playlist.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    return true;
                // Rewind: on the current track the service seeks to 0 and the cached progress is
                // reset, while on any other track only the cached progress is reset, which needs
                // the cache service. The list is redrawn only after a change.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter recyclerViewAdapter = playlistView.getAdapter();
                            if (recyclerViewAdapter != null) {
                                recyclerViewAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes the cached file, directly or through a DELETE intent to the cache
                // service.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev893587.app1028214.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev893587.app1028214.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }
}
