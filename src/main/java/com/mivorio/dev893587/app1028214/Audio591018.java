/*
 * Shows a fixed audio playlist in a RecyclerView and drives the bound AudioService by sending it
 * start-service intents for play, pause, stop, previous and next. The playlist comes from
 * Audio591018_PlaylistManager. onCreate either asks it to load the saved JSON playlist, which it
 * may expand, or builds one straight from resource arrays. The manager's results come back as
 * local broadcasts to PlaylistManagerReceiver, which hands them to the service through
 * mergePlaylist. AudioServiceReceiver and a once-a-second seek-bar poller keep the buttons, time
 * labels and title in step with the service, but only while isPlaylistActive() finds this playlist
 * in the service. onStart binds and registers the receivers and onStop unbinds and unregisters
 * them; repeat and shuffle modes persist in SharedPreferences, and context-menu rows lead to
 * ringtone setting behind permission checks, sharing, caching and a track-info dialog.
 */
package com.mivorio.dev893587.app1028214;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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
 * The activity is its own click listener for the transport buttons and the shuffle and repeat
 * indicators, and its own row click and long-click listener for PlaylistAdapter. onClick,
 * onItemClick and onCreateItemContextMenu are the entry points for all user actions on the list
 * and the control bar.
 */
public class Audio591018 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemLongClickListener {

    // Class variables
    private static boolean defaultFlag = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable passes it
     * this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null, so each start registers each receiver
     * exactly once.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Last text passed to setTrackTitle, kept even when no title view exists yet. Several places
     * compare it with the no_track string to decide whether the title may be overwritten or
     * blanked, and it is saved and restored across recreation under "StatusText".
     */
    private String statusText;
    /**
     * -1 means the label has not been looked up yet; onCreate fills it once through AppLabel and
     * the share actions use it for the default "listening to" text.
     */
    private int labelId = -1;
    /**
     * Set from onToolbarSwatchReady and used only as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll position, so both check it for null first.
     */
    private View infoView;
    /**
     * onStop cancels this task and clears the field so that a running sync does not outlive the
     * visible screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * Together with permissionTrackIndex this remembers which action waits for a permission (1
     * ringtone, 2 notification sound, 3 alarm sound) and on which row. -1 means nothing is
     * pending; every path that ends a request, granted or not, resets both to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Row position that the pending permission request will act on once granted.
     */
    private int permissionTrackIndex = -1;

    // Player type (stream or download)
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set only in onServiceConnected and cleared in onDestroy. It stays set after
     * onServiceDisconnected, so code that uses it checks for null rather than relying on
     * serviceBound.
     */
    private AudioService service;

    // Toasts
    private Toast toast = null;

    // Default theme colors
    private int fallbackColor = -536870913;
    /**
     * fallbackColor tints the play, pause, prev and next buttons and the time and title text,
     * while controlColor tints the shuffle and repeat indicators in their inactive state. Both
     * start from the same constant until applyThemeColor derives them from the toolbar theme.
     */
    private int controlColor = -536870913;

    // Service bound state
    private boolean serviceBound = false;
    /**
     * Set each time bindService is called. onStart skips binding while it is true and onStop
     * unbinds only when it is true, so at most one bind is outstanding between a start and the
     * following stop.
     */
    private boolean bindPending = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which sets it back
     * to false.
     */
    private boolean retained;

    // Cache service
    private boolean cacheBound;
    /**
     * Set through cacheServiceConnection. The cache actions of the context menu call it directly
     * when it is non-null and otherwise fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheApi.StatusListener cacheObserver;

    // List views and root view
    protected RecyclerView list;
    /**
     * Used to scroll to the saved row in refreshList, to the current track from the menu, and to
     * read the first fully visible row in saveListPosition.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null while the menu does not exist yet or when refresh is
     * disabled; the animation methods check it before expanding or collapsing its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records an animation request that arrived before the menu item existed; onCreateOptionsMenu
     * starts the animation once the item is found. It survives recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is only set true when the
     * playlist can be expanded.
     */
    private boolean refreshEnabled;
    /**
     * Whether the track resources allow the playlist manager to expand the playlist. It gates the
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. onServiceConnected or
     * refreshList consumes it by playing track 0 at most once, whichever of them first sees both a
     * playlist and a service.
     */
    private boolean autoPlayPending;

    // Options
    private boolean ringtoneEnabled = true;
    /**
     * These option flags all start true and decide which entries onCreateItemContextMenu adds and
     * which of those onContextItemSelected acts on.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Current playlist
    private Playlist playlist;

    // Indicators
    private SeekBar seekBar;
    /**
     * Flipped on every blinker tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Main-thread handler used to post dialog changes from the metadata task callbacks and from
     * failure paths in onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * The Blinker runs this runnable repeatedly. It is started when playback pauses and stopped by
     * stopBlinking, which also forces the label back to visible so it never stays hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Ticks before the time view has been looked up do nothing and leave blinkOn
            // unchanged.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick makes the next tick show the opposite state, so two
                // ticks form one full blink.
                blinkOn = !blinkOn;
            }
        }
    });

    // Update position
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service for its position and redraws the seek bar and the current-time
            // label. It only reschedules itself while the service reports playing, so the loop
            // ends by itself after a pause or stop; refreshPlaybackUi restarts it.
            if (service != null && seekBar != null) {
                int position = service.getPosition();
                // -1 from the service means there is no position; the label then shows 0:00
                // instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Each pass posts the next one 1000 ms later, so a track that plays for three
                // minutes triggers about 180 updates.
                if (service.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Rotation
    private int displayRotation = -1;

    // Pending auto-play after connecting to the service
    private int autoPlayTrack = -1;

    // Time views
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Title view
    private TextView titleView;

    // Play button
    private ImageButton playButton;

    // Pause button
    private ImageButton pauseButton;

    // Info dialog
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    AudioItem pendingItem;
    ContentLoaderTask metadataTask;
    volatile String lastHtml;

    // Audio Service Receiver
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the service broadcasts registered in onStart: state, position, now-playing text,
         * track and error.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service currently holds this screen's playlist, so
            // playback started from another playlist does not change this screen's controls.
            if (!isPlaylistActive()) {
                return;
            }

            // Handle state changes
            if ("com.mivorio.dev893587.app1028214.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as the name of a PlaybackState constant; Enum.valueOf throws
                // if the extra is missing or not one of those names.
                String state = intent.getStringExtra("com.mivorio.dev893587.app1028214.extra.STATE");

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Playing: refreshPlaybackUi re-reads duration and position and restarts the
                    // poller before the pause button is shown and blinking stops.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    // Paused: the play button returns and the current time starts blinking.
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped: onStop may have cleared seekBar, so it is looked up again before
                    // being reset to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        stopBlinking();
                        // The title is blanked when it shows a track, but a title that already
                        // reads no_track is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing: the now-playing text and the pause button appear before audio
                    // starts, and the position is reset to the start.
                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }

                // Refresh
                RecyclerView.Adapter adapter = list.getAdapter();
                // After every state change the adapter is told its data changed, so each row is
                // bound again against the new service state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Handle position change
            else if ("com.mivorio.dev893587.app1028214.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing, which shows 0:00.
                    int position = intent.getIntExtra("com.mivorio.dev893587.app1028214.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            // Handle now playing text changes
            else if ("com.mivorio.dev893587.app1028214.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Chooses the title text from the broadcast and the service state.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev893587.app1028214.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes no_track. A non-empty text is blanked when the
                // service is stopped and the title already shows something other than no_track;
                // for example, stopped with statusText "Song A" gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (service != null && service.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }

            // Track changes need no handling
            else if ("com.mivorio.dev893587.app1028214.broadcast.TRACK_CHANGED".equals(action)) {
            }

            // Handle errors
            else if ("com.mivorio.dev893587.app1028214.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev893587.app1028214.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Set ringtone receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev893587.app1028214.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev893587.app1028214.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Playlist Manager receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Reacts to the playlist manager's results after a load, expand, save or error.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // PLAYLIST_LOADED: the saved playlist was read back from its JSON file.
            if ("com.mivorio.dev893587.app1028214.Audio591018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the old local
                // playlist with the service's. It is also true when the service has no playlist,
                // and false when no service is bound.
                boolean isSameAsService = false;
                if (service != null) {
                    if (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist)) {
                        isSameAsService = true;
                    }
                }

                // Copy preferred modes
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The manager passes the playlist through its static holder rather than in the
                // intent, so this reads whatever it stored last.
                Playlist newPlaylist = Audio591018_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The saved repeat and shuffle preferences override whatever modes were stored
                    // with the loaded playlist.
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge playlists
                    mergePlaylist(playlist);
                    // mergePlaylist runs first so the service holds the new playlist with its
                    // current index lined up on the playing track. refreshList then rebinds the
                    // adapter, scrolls to the saved row and may start a pending auto-play.
                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // Writes the playlist back so the stored copy carries the preferred modes just
                    // applied.
                    savePlaylist();
                    // isSameAsService can only be true when a service is bound, so the service is
                    // non-null here.
                    if (isSameAsService) {
                        // startPosition is set to 0 with every hand-over, as at every other setPlaylist
                        // call in this class.
                        service.setPlaylist(playlist);
                        // mergePlaylist has already handed this same object to the service; the
                        // second hand-over repeats it with the start position reset.
                        service.startPosition = 0;
                    }
                    // Redraws the controls now that the service may hold the new playlist
                    // instance.
                    refreshPlaybackUi();

                    // A service already paused on this playlist gets its blinking time label back
                    // after the reload.
                    if (service != null && isPlaylistActive()) {
                        if (service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev893587.app1028214.Audio591018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED: nothing usable was read, so the playlist is rebuilt from
                // the resource arrays through the expand service.
                Audio591018.this.expandPlaylist();
            } else if ("com.mivorio.dev893587.app1028214.Audio591018.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED follows the same steps as PLAYLIST_LOADED except that it does
                // not save, because expandPlaylist already asked the manager to save after
                // expanding.
                boolean isSameAsService = false;
                if (service != null) {
                    if (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist)) {
                        isSameAsService = true;
                    }
                }

                // Copy preferred modes
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The manager's static holder is expected to hold the expanded playlist by the
                // time this broadcast arrives.
                Playlist newPlaylist = Audio591018_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge playlists
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Only reached with a bound service, as explained for the loaded case.
                    if (isSameAsService) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                }
                // The refresh animation stops even when no new playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev893587.app1028214.Audio591018.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev893587.app1028214.Audio591018.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; a missing extra skips the
                // handling.
                String statusString = intent.getStringExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only an expansion error has visible effect, ending the refresh
                        // animation; load and save errors change nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //----------------------------------------------------------------------------------------------
    // Service connection event
    //----------------------------------------------------------------------------------------------

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The local binder carries a reference to the service. The result is still checked for
            // null below, while serviceBound becomes true regardless.
            service = (AudioService) ((LocalBinder) iBinder).serviceReference.get();
            serviceBound = true;

            // Called before the playlist checks below, so the first redraw uses whatever playlist
            // the service held at connection time.
            refreshPlaybackUi();
            if (service != null) {
                if (isPlaylistActive()) {
                    if (service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Syncs the local playlist with the service: a service without a playlist, or with an
            // empty one, receives this one without auto-starting.
            if (playlist != null && service != null) {
                Playlist list = service.getPlaylist();
                if (list == null || list.size() == 0) {
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    service.setAutoStart(false);
                } else {
                    // When the service already holds the same playlist, its instance is adopted
                    // here and in the adapter, so both see the same current index and playback
                    // state.
                    if (playlist.isSamePlaylist(list)) {
                        playlist = list;
                        service.startPosition = 0;
                        service.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio591018.this.list.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(list);
                        }
                    }
                }

                // A track index from the launching intent takes precedence over the default
                // auto-play of track 0. Both requests are cleared once served, so reconnecting
                // does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed from the saved preferences now that a service exists for the
            // mode fallback.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; the service reference stays set until onDestroy.
            serviceBound = false;
        }
    };

    //----------------------------------------------------------------------------------------------
    // Cache service connection event
    //----------------------------------------------------------------------------------------------

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // Takes the cache service from the binder. The current file is set first and then a
            // load is requested.
            cacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Audio591018_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The observer is dropped along with the connection.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    //----------------------------------------------------------------------------------------------
    // Audio preferences
    //----------------------------------------------------------------------------------------------

    private SharedPreferences getAudioPrefs() {
        // One private preferences file holds the repeat and shuffle keys. It is separate from the
        // activity's own getPreferences file, which holds the list position.
        return getSharedPreferences("com.mivorio.dev893587.app1028214.AudioActivity", Context.MODE_PRIVATE);
    }

    //----------------------------------------------------------------------------------------------
    // Saved repeat mode
    //----------------------------------------------------------------------------------------------

    private Playlist.RepeatMode getSavedRepeatMode() {
        // Returns the stored repeat mode, or OFF when none is stored.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // The default is the name of OFF, so valueOf never receives null; a stored string that
            // is not a RepeatMode constant makes valueOf throw.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        // Only reached when no preferences object came back, falling back to the local playlist,
        // then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (service != null) {
                repeatMode = service.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    //----------------------------------------------------------------------------------------------
    // Saved shuffle mode
    //----------------------------------------------------------------------------------------------

    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Returns the stored shuffle mode, or SEQUENTIAL when none is stored.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // The default is the name of SEQUENTIAL; a stored string that is not a ShuffleMode
            // constant makes valueOf throw.
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        // Fallback order when there are no preferences: local playlist, then service, then
        // SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (service != null) {
                shuffleMode = service.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    //----------------------------------------------------------------------------------------------
    // Update the shuffle indicator
    //----------------------------------------------------------------------------------------------

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // shuffleMode must not be null, because a switch on a null enum throws a
        // NullPointerException.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int tint;
            // SEQUENTIAL redraws the shuffle icon in controlColor, SHUFFLE keeps the current
            // drawable and tints it fallbackColor, and any other constant resets to the icon in
            // controlColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = controlColor;
                    break;
                case SHUFFLE:
                    tint = fallbackColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // Only the SEQUENTIAL and SHUFFLE cases reach this line; the default case returns
            // after setting its own filter.
            imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Change and save the shuffle mode
    //----------------------------------------------------------------------------------------------

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Save shuffle mode
        if (playlist != null) {
            // Only turning shuffle on reorders the playlist. Going back to SEQUENTIAL changes the
            // mode field but leaves the current order in place.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The list is redrawn after the reorder so the rows match the new order.
                playlist.shuffle();
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        // The service may hold a separate playlist instance, which gets the same mode.
        Playlist list = (service != null) ? service.getPlaylist() : null;
        if (list != null) {
            list.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is not shuffled again when isSameContent reports it matches
                // the local playlist that was just shuffled, for example the shared instance
                // adopted in onServiceConnected. With no local playlist, the service's list is
                // always shuffled.
                if (playlist != null ? !list.isSameContent(playlist) : true) {
                    list.shuffle();
                }
            }
        }

        // The icon is updated even when neither playlist exists, so the indicator reflects the
        // stored preference.
        updateShuffleIcon(shuffleMode);

        // Save preference
        SharedPreferences prefs = getAudioPrefs();
        // commit() writes synchronously, so getSavedShuffleMode immediately returns the new value,
        // which onClick relies on for the next toggle.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The menu passes null and stays silent; the indicator button passes a message and shows a
        // toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Update the repeat indicator
    //----------------------------------------------------------------------------------------------

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Like updateShuffleIcon, a null repeatMode makes the switch throw.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int tint;
            // OFF draws the plain repeat icon in controlColor, ONE_TRACK draws the repeat-one icon
            // and ALL_TRACKS the plain icon, both in fallbackColor.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = controlColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = fallbackColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = fallbackColor;
                    break;
                // Any other constant falls back to the plain icon in controlColor and returns
                // before the shared tint below.
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // Applies the tint chosen in the switch, with SRC_IN, so the tint takes the icon's
            // shape.
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Change and save the repeat mode
    //----------------------------------------------------------------------------------------------

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Save repeat mode
        if (service != null) {
            // The service gets the mode through its setter, while the local playlist's field is
            // written directly.
            service.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // The icon is redrawn from the argument, not from the stored preference.
        updateRepeatIcon(repeatMode);

        // Save preference
        SharedPreferences prefs = getAudioPrefs();
        // Saved so that onPrepareOptionsMenu, onClick and newly loaded playlists all pick up the
        // new mode.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Toasts only for the indicator button, which passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Save the current playlist
    //----------------------------------------------------------------------------------------------

    private void savePlaylist() {
        // The manager's SAVE action writes the current playlist to the named JSON file.
        Intent saveIntent = new Intent("com.mivorio.dev893587.app1028214.Audio591018.PlaylistManager.action.SAVE", null,
                this, Audio591018_PlaylistManager.class);
        // Must match the filename used by loadPlaylist and expandPlaylist, so a later load reads
        // what was saved here.
        saveIntent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.FILENAME", "Audio591018_playlist.json");

        // The intent carries only the filename; the playlist travels through the manager's static
        // holder, which is filled before the service is started.
        Audio591018_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    //----------------------------------------------------------------------------------------------
    // Hand a newly loaded playlist to the service, keeping the playing track where possible
    //----------------------------------------------------------------------------------------------

    private void mergePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service has no playlist yet,
        // the new one is handed over as it is.
        if (service != null && newPlaylist != null) {
            Playlist current = service.getPlaylist();
            // Everything up to the playback-state copy keeps the playing track selected after a
            // reload.
            if (current != null) {
                // Reseed playlists before they are compared
                Playlist.reseed();

                // Callers set the playlist field to newPlaylist before calling, so this compares
                // the service's list with the new one. When they count as the same, the new
                // playlist keeps its own index.
                if (!current.isSame(playlist)) {
                    // A service playing some other playlist is left alone and the method returns
                    // without handing anything over.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Check if the current index points to the current track
                    int index = current.getCurrentIndex();
                    // The service's own index is reused only when it still points at the item the
                    // service is playing; otherwise the item is searched for in the new playlist.
                    if (index == -1
                            || !AudioItem.isSameTrack(current.getItem(index), service.getCurrentItem())) {
                        // Look the current track up in the new playlist
                        AudioItem item = service.getCurrentItem();
                        // The search tries the item itself first, then its URI; for example, an
                        // item found only by URI at row 7 gives index 7.
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                // Try by URL
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // isValidIndex rejects -1 and out-of-range values. In that case newPlaylist keeps
                    // whatever current index it already had.
                    if (newPlaylist.isValidIndex(index)) {
                        // isValidIndex refuses -1 and indexes beyond the playlist, in which case
                        // the new playlist keeps its own index.
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copy the playback state
                newPlaylist.playbackState = service.getPlaybackState();
            }

            // Every hand-over resets the start position to 0.
            service.setPlaylist(newPlaylist);
            service.startPosition = 0;
        }
    }

    //----------------------------------------------------------------------------------------------
    // Stop blinking the current time and keep it visible
    //----------------------------------------------------------------------------------------------

    private void stopBlinking() {
        // Returns early when either object is missing, so the view's visibility is left as it was.
        if (blinker == null || currentTimeView == null) {
            return;
        }
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    //----------------------------------------------------------------------------------------------
    // Refresh the list
    //----------------------------------------------------------------------------------------------

    private void refreshList() {
        // Called after any change of the playlist field. It does nothing before onCreate has found
        // the RecyclerView.
        if (list == null) {
            return;
        }
        // The adapter is built once, with this activity as context and both listeners; later calls
        // only swap its playlist.
        if (list.getAdapter() == null) {
            list.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio591018));
        } else {
            // Set the data directly - no need to call setAdapter()
            PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
            // The cast assumes the only adapter ever set is a PlaylistAdapter.
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the saved position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Scrolls to the row saved by saveListPosition, or to row 0 if none was saved.
        if (prefs != null) {
            // The key matches the one written by saveListPosition.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay pending
        if (playlist != null && service != null) {
            // The auto-play part only runs once both a playlist and a service exist; otherwise the
            // request waits for onServiceConnected.
            if (autoPlayTrack >= 0) {
                Playlist list = service.getPlaylist();
                boolean isSame = playlist.isSamePlaylist(list);
                // A pending auto-play starts only while the service is stopped, or while it is
                // paused on a different playlist. In every other case the request is consumed
                // without playing, so it is tried only once.
                if (service.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (service.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Same rule for the default track 0: a service paused on this same playlist keeps
                // its pause, and the request is consumed either way.
                Playlist list = service.getPlaylist();
                boolean isSame = playlist.isSamePlaylist(list);
                if (service.isStopped()) {
                    playTrack(0);
                } else if (service.isPaused() && !isSame) {
                    playTrack(0);
                }
                // Cleared whether or not anything played, so refreshList never plays twice for one
                // launch.
                autoPlayPending = false;
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Save the list scroll position and player state
    //----------------------------------------------------------------------------------------------

    private void saveListPosition() {
        // Does nothing before onCreate has created the layout manager.
        if (layoutManager != null) {
            // NO_POSITION is returned when no row is fully visible, for example with an empty
            // list; it is stored as row 0 so refreshList scrolls to the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Read back by refreshList under the same key.
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state and current track are saved alongside the scroll
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Expand the playlist
    //----------------------------------------------------------------------------------------------

    private void expandPlaylist() {
        // Get the intent
        Intent expandIntent = new Intent("com.mivorio.dev893587.app1028214.Audio591018.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio591018_PlaylistManager.class);
        // The builder gets no resource arrays here; their ids go in the intent and the manager
        // fills the tracks while expanding.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio591018.this);
        // The same asset folder as the non-expandable build in onCreate, so item paths resolve the
        // same way in both.
        builder.audioFolder = "Audio591018/playlist_1028214_893587_591018";
        builder.playlistTrigger = Playlist.PlaylistTrigger.AUTOMATIC;
        // The saved modes go into the builder so the expanded playlist starts with the user's
        // preferences.
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        // The class name serves as the playlist id.
        builder.playlistId = getClass().getName();
        // This local variable shadows the field; the field only changes once PLAYLIST_EXPANDED
        // arrives.
        Playlist playlist = builder.build();
        // The manager reads the playlist to expand from its static holder, so this must happen
        // before startService.
        Audio591018_PlaylistManager.setCurrentPlaylist(playlist);
        // Four parallel resource arrays describe the tracks: files, titles, descriptions and track
        // types.
        expandIntent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio591018_track_files);
        expandIntent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio591018_track_titles);
        expandIntent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio591018_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio591018_track_types);
        // Same filename as loadPlaylist and savePlaylist.
        expandIntent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.FILENAME", "Audio591018_playlist.json");
        // With saving done by the manager after expanding, the PLAYLIST_EXPANDED handler does not
        // save again.
        expandIntent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the expand service
        startService(expandIntent);

        // Start the progress animation
        startRefreshAnimation();
    }

    // Show a confirm dialog (OK / Cancel)
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument, while back
        // or a touch outside goes to the cancel listener; the callers use these paths to clear
        // pending permission state.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Fill in the track info and show the track info dialog
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clearing the task and pending item first means onSaveInstanceState stops saving the item
        // as an unfinished fetch.
        pendingItem = null;
        metadataTask = null;
        if (handler != null) {
            // The dialog work is posted to the main handler because this method is called from the
            // metadata task callbacks.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses the progress dialog so it cannot stay open over the info dialog.
                    Audio591018.this.removeDialog(3);
                    // The comparison is by reference, so only the exact instance returned by
                    // TrackMetadata.empty() counts as empty.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A stream's song title goes under the item title after a blank line, for
                        // example "Radio" and "Tune" give "Radio", an empty line, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            infoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        // Builds the stream statistics block: online or offline, current and
                        // unique listeners, peak, maximum and bitrate, one per line, with no
                        // separator after the bitrate line.
                        String info = getString(metadata.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newLine;
                        info += getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners)
                                + newLine;
                        info += getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners)
                                + newLine;
                        info += getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners)
                                + newLine;
                        info += getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                        infoShoutcast = info;
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    // Artist, album and year are always set empty here, so onPrepareDialog hides
                    // those sections.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    // infoShowing must be true before showDialog, because onPrepareDialog only
                    // fills the views while it is set.
                    infoShowing = true;
                    showDialog(2);
                }
            });
        }
    }

    // Whether the track info dialog is showing
    boolean infoShowing;

    // The fetch behind the progress dialog is over
    void hideInfoProgress() {
        // Clears the same two fields as showTrackInfo without touching any dialog.
        pendingItem = null;
        metadataTask = null;
    }

    // The info dialog opens at its top
    void prepareInfoViews() {
        // Resets the saved scroll position so the description section opens at the top.
        infoScrollY = 0;
    }

    // Nothing to refresh: onPrepareDialog fills the info views each time dialog 2 is shown
    void refreshInfoViews() {
    }

    // Check whether the URL differs from the last one
    private boolean isNewHtml(String html) {
        // null never counts as new. lastHtml is recorded when a live-stream fetch fails, so the
        // same stream is not fetched again and its info dialog then shows without stream
        // statistics.
        return html != null && !html.equals(lastHtml);
    }

    // Handle the result of the write settings screen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by handleSettingsPermission when opening the write-settings
        // screen. The result code is not used; permission is checked again instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // A granted permission continues the pending ringtone action with the
                // storage-permission step.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    handleStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                // Without the permission the pending request is dropped.
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Return the parent class names
    @Override
    public String[] getParentClassNamesArray() {
        // The names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Determine if this is a detail activity
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Check if the parent activity is reachable
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    // Determine if this activity has a toolbar
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Get the analytics event type
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Get the title of the activity
    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title resource that onCreate puts in the toolbar.
        return getString(R.string.Audio591018_activity_title);
    }

    // Is it ok to set the color of the status bar
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //----------------------------------------------------------------------------------------------
    // Set the content view
    //----------------------------------------------------------------------------------------------

    @Override
    protected void setContentView() {
        // Called through the base class; the layout must contain every view id looked up in
        // onCreate.
        setContentView(R.layout.audio_main);
    }

    //----------------------------------------------------------------------------------------------
    // Initialize
    //----------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views looked up below need the layout to be in place once super.onCreate returns.
        super.onCreate(savedInstanceState);

        // Get the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title
        setToolbarTitle(R.string.Audio591018_activity_title);

        // Music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are inflated into the stub's place.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation returns nothing, the stub is hidden so it takes no space.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play button and pause button
        if (playButton == null) {
            // The buttons are looked up once and cached; updatePlayControls switches between them.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev and next buttons
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Shuffle and repeat indicators
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Get the recycler view
        list = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip relayout when only item contents change.
        list.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);

        // Only looked up once per instance.
        if (labelId == -1) {
            labelId = AppLabel.getLabelId(this);
        }

        // Tracks whether the info dialog was open or about to open, to decide the playlist max age
        // below.
        boolean showingTrackInfo = false;

        // Restores the info dialog, title and refresh state saved by onSaveInstanceState; the keys
        // here must match those written there.
        if (savedInstanceState != null) {
            infoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = infoShowing;

            // Restored so that a live stream whose metadata fetch already failed is not fetched
            // again.
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // A pending item means a metadata fetch was running when the activity was recreated.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before any service connection.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags keep the menu and reload behaviour across recreation; the
            // busy-manager branch below does not recompute them on a restore.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay
        boolean usingNotification = false;
        // Auto-play requests come only from the launching intent.
        Intent intent = getIntent();
        if (intent != null) {
            // The track index from the intent is read on a fresh start only. -1 means none.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }

            // Launches from the notification never trigger the default auto-play.
            usingNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending is set only on a fresh start not from the notification. It can be set
        // together with an intent track index, in which case the index wins.
        if (savedInstanceState == null && !usingNotification) {
            autoPlayPending = true;
        }

        // If the playlist manager is not busy, load or build the playlist now
        if (!Audio591018_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine if we can expand this playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio591018_track_types,
                    R.array.Audio591018_track_files);

            // An expandable playlist is loaded through the manager and arrives later as a
            // broadcast; otherwise it is built here from the resource arrays.
            if (playlistExpandable) {
                refreshEnabled = true;

                // Load the playlist, expanding if necessary
                long maxAge = (infoShowing || showingTrackInfo) ? 0 : 60 * 60 * 1000 * 24;
                // The result arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                loadPlaylist(maxAge);
            } else {
                // Can't expand
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio591018.this);
                builder.audioFolder = "Audio591018/playlist_1028214_893587_591018";
                // setResources returns the builder, which is reassigned.
                builder = builder.setResources(this,
                        R.array.Audio591018_track_files,
                        R.array.Audio591018_track_titles,
                        R.array.Audio591018_track_descriptions,
                        R.array.Audio591018_track_types);
                builder.playlistTrigger = Playlist.PlaylistTrigger.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.playlistId = getClass().getName();
                // The playlist field is set before refreshList so the adapter receives it.
                playlist = builder.build();

                // A service bound from an earlier start could already be present, so refreshList
                // may start a pending auto-play here.
                refreshList();
            }
        } else {
            // Determine if we can expand this playlist
            if (savedInstanceState == null) {
                // The manager is busy and its broadcast will deliver the playlist; on a fresh
                // start only the flags are computed, while a restore keeps the saved ones.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio591018_track_types,
                        R.array.Audio591018_track_files);
                refreshEnabled = playlistExpandable;
            }
            // An expansion already under way shows the refresh animation, which is deferred if the
            // menu is not created yet.
            if (Audio591018_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Put volume controls on the correct stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The display rotation is recorded when one is available.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no color was supplied, so the colors come from the toolbar theme.
        applyThemeColor(-1);
    }

    //----------------------------------------------------------------------------------------------
    // Apply theme color
    //----------------------------------------------------------------------------------------------

    private void applyThemeColor(int colorPrimary) {
        // -1 stands for no color, so a color whose int value is -1 cannot be passed through this
        // parameter.
        if (colorPrimary != -1) {
            fallbackColor = colorPrimary;
        } else {
            // Without a toolbar theme attribute, fallbackColor keeps its previous value.
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                colorPrimary = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                fallbackColor = colorPrimary;
            }
        }

        // controlColor starts equal to fallbackColor and only differs when the theme supplies a
        // secondary text color, with fallbackColor as that lookup's default.
        controlColor = fallbackColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), fallbackColor);
        }

        // The transport buttons and the current-time label use fallbackColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(fallbackColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(fallbackColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(fallbackColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(fallbackColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(fallbackColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(fallbackColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators use controlColor; their icon methods later switch to
        // fallbackColor for active modes.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(fallbackColor);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Manage bottom screen colors
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int toolbarTextColor) {
        // Only a supplied color changes the control bar background.
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // The toolbar text color becomes the control color; -1 takes the theme path in
        // applyThemeColor.
        applyThemeColor(toolbarTextColor);
    }

    //----------------------------------------------------------------------------------------------
    // Set the current time for the selected track
    //----------------------------------------------------------------------------------------------

    private void setCurrentTime(String text) {
        // The view is looked up lazily and cached; onStop does not clear it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Set the total time for the selected track
    //----------------------------------------------------------------------------------------------

    private void setTotalTime(String text) {
        // Same lazy lookup and cache as the current-time view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Set the track title
    //----------------------------------------------------------------------------------------------

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so it can still be saved and
        // compared later.
        statusText = text;
        // onStop and playTrack clear titleView, so the next call looks it up again.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Play or pause
    //----------------------------------------------------------------------------------------------

    private void updatePlayControls(boolean isPlaying) {
        // Show the pause button only while this playlist is playing
        boolean isPauseVisible = isPlaying && isPlaylistActive();

        // Exactly one of the two buttons is visible: pause only while this playlist is the one
        // playing, play otherwise.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPauseVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Refresh the playback UI
    //----------------------------------------------------------------------------------------------

    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Two modes: with a service holding this playlist the controls mirror the service,
            // otherwise everything resets to an idle display.
            if (service != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                // Without a current track the seek bar stays enabled at 0 and the labels keep
                // their values.
                if (service.hasTrack()) {
                    seekBar.setMax(service.getDuration());
                    // The service's text only replaces the title when there is no title view yet,
                    // no title, or the no_track placeholder, so an error message or blank title
                    // set by the receiver is kept.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }
                    int position = service.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = service.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second poller while the service is playing.
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call; it only reacts to user drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The label follows the drag in any case, but only a service holding this
                        // playlist is told to seek.
                        if (fromUser && service != null) {
                            if (isPlaylistActive()) {
                                service.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The service is non-null in this branch, so the button state comes straight from
                // isPlaying.
                updatePlayControls(service.isPlaying());
            } else {
                // The idle display: disabled bar, zero times, no_track title and a steady time
                // label.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Refresh the playlist
                RecyclerView.Adapter adapter = list.getAdapter();
                // The list is redrawn so its rows are bound against an inactive service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Determine if the playlist is active or not by comparing service.playlist and playlist
    //----------------------------------------------------------------------------------------------

    private boolean isPlaylistActive() {
        // False when either side is missing; otherwise isSamePlaylist decides whether the service
        // holds this screen's playlist, not necessarily the same object.
        return service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist());
    }

    //----------------------------------------------------------------------------------------------
    // Ask the playlist manager to load the saved playlist
    //----------------------------------------------------------------------------------------------

    private void loadPlaylist(long maxAgeMillisecs) {
        // Get the intent
        Intent loadIntent = new Intent("com.mivorio.dev893587.app1028214.Audio591018.PlaylistManager.action.LOAD", null,
                this, Audio591018_PlaylistManager.class);
        // The same filename that savePlaylist writes to.
        loadIntent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.FILENAME", "Audio591018_playlist.json");

        // Set the amount of time to wait until expanding the playlist again
        loadIntent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);

        // Start the load service
        startService(loadIntent);
    }

    //----------------------------------------------------------------------------------------------
    // Build the "listening to" text for a track
    //----------------------------------------------------------------------------------------------

    private String describeTrack(AudioItem item) {
        // Builds the share text for an item. For a titled item with artist "Band" and year "1999"
        // but no album the text is "Song (Band, 1999)"; remote items then get a space and their
        // URI appended.
        String newText = "";
        // A null item leaves the text empty.
        if (item == null) {
            // Do nothing
        } else if (item.title == null || item.title.length() <= 0) {
            if (item.uri != null && item.uri.length() > 0) {
                newText = item.uri;
            }
        } else {
            newText = item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            // Only present parts appear in the brackets, joined with ", ", and no brackets are
            // added when none is present.
            if (hasArtist || hasAlbum || hasYear) {
                newText += " (";
                if (hasArtist) {
                    newText += artist;
                    if (hasAlbum) {
                        newText += ", " + album;
                    }
                    if (hasYear) {
                        newText += ", " + year;
                    }
                } else if (hasAlbum) {
                    newText += album;
                    if (hasYear) {
                        newText += ", " + year;
                    }
                } else if (hasYear) {
                    newText += year;
                }
                newText += ")";
            }

            // Remote items get their URI after the description, while an untitled item already
            // shows its URI alone.
            if (item.isRemote()) {
                if (newText.length() > 0) {
                    newText += " ";
                }
                newText += item.uri;
            }
        }
        // The text is always wrapped in the listening_to format, even when it is empty.
        return getString(R.string.listening_to, newText);
    }

    //----------------------------------------------------------------------------------------------
    // Play a track
    //----------------------------------------------------------------------------------------------

    private void playTrack(int index) {

        // The local index moves even when nothing can be played below.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get the track
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // The item comes from the adapter, so the adapter must already hold the playlist.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        // Without a service nothing is sent, and the only effect is the changed index.
        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.startPosition = 0;
            service.setAutoStart(false);
            Intent intent = new Intent(service.getPlayAction(), null,
                    this, service.getClass());
            // The service starts the track at this index of the playlist just handed to it.
            intent.putExtra("com.mivorio.dev893587.app1028214.extra.TRACK_INDEX", index);
            startService(intent);

            // Reset the title view
            titleView = null;

            // Bind to it if not bound yet
            if (!serviceBound) {
                // bindPending is set so that onStop unbinds this extra bind; the play intent
                // itself is used as the bind intent.
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Label for a ringtone type
    //----------------------------------------------------------------------------------------------

    private String getRingtoneTypeLabel(int ringtoneType) {
        // Callers pass one of the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    //----------------------------------------------------------------------------------------------
    // Determine if we can use ringtones
    //----------------------------------------------------------------------------------------------

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE counts as
        // without.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    //----------------------------------------------------------------------------------------------
    // Start setting a ringtone through the ringtone service
    //----------------------------------------------------------------------------------------------

    private void startSetRingtone(int index, int ringtoneType) {
        // Setting a sound needs mounted external storage; otherwise a toast names the kind of
        // sound that could not be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;

            // Make sure the playlist is valid
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // Get the selected list item
            item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            // Rows outside the playlist yield null here and a toast.
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            // Make sure we are not trying to set a ringtone from a stream
            if (item.trackType.isLiveStream()) {
                // Live streams cannot be used as sounds.
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Ringtones need a device with telephony
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                // Only the ringtone type needs telephony; notification and alarm sounds do not.
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // Start setting the ringtone
            Intent intent = new Intent(this, SetRingtoneService.class);
            // The ringtone service receives the item, the asset folder to resolve it against and
            // the ringtone type; its result broadcasts go to SetRingtoneReceiver.
            intent.putExtra("com.mivorio.dev893587.app1028214.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev893587.app1028214.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            intent.putExtra("com.mivorio.dev893587.app1028214.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    //----------------------------------------------------------------------------------------------
    // Handle permission request results
    //----------------------------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 map to ringtone, notification and alarm, the same numbering as
        // the context menu groups.
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted, and nothing is started.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending state is cleared after every result, including codes handled by the base class.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    //----------------------------------------------------------------------------------------------
    // Determine if we may write system settings (always allowed below API 23)
    //----------------------------------------------------------------------------------------------

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check and writing is allowed.
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }

    //----------------------------------------------------------------------------------------------
    // Request permission to write settings
    //----------------------------------------------------------------------------------------------

    private void handleSettingsPermission(int requestCode, int trackIndex) {
        // Store request parameters
        permissionRequestCode = requestCode;
        // Stored so onActivityResult can resume the action after the settings screen returns.
        permissionTrackIndex = trackIndex;

        // Ask user for permission to write settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK opens the write-settings screen for this package; Cancel or any other
                        // button drops the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The URI must name this app's own package for the settings screen
                                // to show this app.
                                intent.setData(Uri.parse("package:com.mivorio.dev893587.app1028214"));
                                // Request code 50 is matched in onActivityResult.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog drops the request the same way as Cancel.
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    //----------------------------------------------------------------------------------------------
    // Handle permission request for writing to external storage
    //----------------------------------------------------------------------------------------------

    private void handleStoragePermission(final int requestCode, final int trackIndex) {
        // Store request parameters
        permissionRequestCode = requestCode;
        // Stored first so onRequestPermissionsResult can continue the action after an asynchronous
        // grant.
        permissionTrackIndex = trackIndex;

        // With the permission already granted, the action runs at once and the pending fields are
        // cleared.
        if (ContextCompat.checkSelfPermission(Audio591018.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // We have permission.
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        } else {
            // We do not have the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio591018.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The permission has been denied before; explain and ask again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field at click time,
                                        // which still holds the one stored above unless another
                                        // request replaced it.
                                        ActivityCompat.requestPermissions(Audio591018.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the permission is requested directly; the answer arrives in
                // onRequestPermissionsResult with the same request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Initialise the options menu
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu; refresh and share are kept or removed according to the flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is forced into the toolbar with its icon.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeping a reference to the refresh item lets the refresh animation work; a request that
        // came before the menu existed starts now.
        if (refreshEnabled) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            // Clearing the reference keeps the animation methods from touching a removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //----------------------------------------------------------------------------------------------
    // Prepare the options menu
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set the shuffle mode
        int id = R.id.shuffle_mode_off;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The submenu check follows the saved preference each time the menu opens, so it
                // stays in step with the indicator button.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set the repeat mode
        id = R.id.repeat_mode_off;
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // ONE_TRACK and ALL_TRACKS select their items; OFF and any other value keep the
                // off item selected.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void startRefreshAnimation() {
        // Expanding the action view shows the animation; without a menu item the request is
        // remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        // Collapsing is skipped without a menu item, but the remembered request is cleared in
        // every case.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    //----------------------------------------------------------------------------------------------
    // Handle options menu clicks
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        // Shuffle items set handled to false after changing the mode, so the base class also
        // receives them.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items only act with a playlist; without one the base class gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the expand starts, so refreshList can
                // restore it when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String text = "";
                // With a current track in the service, the share text is the now-playing text
                // under the listening_to format, plus the URI for remote tracks.
                if (service != null && service.hasTrack()) {
                    // Get the now playing text
                    text = service.getNowPlayingText();
                    // An empty text or the no_track placeholder leaves an empty share text at this
                    // point.
                    if (text == null || text.length() <= 0
                            || text.equals(getString(R.string.no_track))) {
                        text = "";
                    } else {
                        text = getString(R.string.listening_to, text);
                    }
                    // Get the current track
                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null) {
                        // Add the URL if this is an internet station
                        if (currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track the local playlist's current item is described
                    // instead.
                    text = describeTrack(playlist.getCurrentItem());
                }

                // Use a default
                if (text.length() == 0) {
                    // Falls back to the app's label, so the shared text is never empty.
                    text = getString(R.string.listening_to,
                            AppLabel.getLabel(this, labelId));
                }

                // Share the now playing text
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            // Stop works for whichever playlist the service is playing.
            case R.id.stop:
                if (service != null) {
                    Intent stopIntent = new Intent(service.getStopAction(), null,
                            this, service.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.goto_current_track:
                // The scroll only happens when this playlist is active and its index is valid;
                // otherwise a toast says there is no current track.
                if (isPlaylistActive() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                handled = false;
        }
        // Unhandled items go to the base class, and false is returned only when it declines them
        // too.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (!handled) {
                return false;
            }
        }

        return true;
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    //----------------------------------------------------------------------------------------------
    // Initialise the context menu for each row
    //----------------------------------------------------------------------------------------------

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Rows outside the playlist get no menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        // Every entry uses the row position as its item id and the action as its group id: 6 track
        // info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, which startSetRingtone checks again.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Handle context menu item clicks
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id holds the track position. onCreateItemContextMenu adds every entry with the
        // row position as its id, and the group id selects the action.
        final int trackIndex = item.getItemId();
        // -1 is not a row and goes to the base class.
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Sound entries first check the write-settings permission; once it is granted,
                // handleStoragePermission checks storage and then sets the sound.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, trackIndex);
                        } else {
                            handleSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, trackIndex);
                        } else {
                            handleSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, trackIndex);
                        } else {
                            handleSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                // Sharing a row describes that row's item, not the playing one.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppLabel.getLabel(this, labelId));
                                }
                                // Send the current track
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                intent = sendIntent;
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Group 6 stores the item and opens progress dialog 3; onPrepareDialog then starts
                // the metadata fetch for it.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause only acts when the row is the current track of the playlist the service
                // holds.
                case 16:
                    if (service != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(service.getPlaylist());
                        boolean isCurrentTrack = playlist.isCurrentTrack(trackIndex);
                        if (isSamePlaylist && isCurrentTrack) {
                            service.startPosition = 0;
                            service.setAutoStart(false);
                            Intent pauseIntent = new Intent(service.getPauseAction(), null,
                                    this, service.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                // Stop has the same guard as pause.
                case 17:
                    if (service != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(service.getPlaylist());
                        boolean isCurrentTrack = playlist.isCurrentTrack(trackIndex);
                        if (isSamePlaylist && isCurrentTrack) {
                            service.startPosition = 0;
                            service.setAutoStart(false);
                            Intent stopIntent = new Intent(service.getStopAction(), null,
                                    this, service.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Restart seeks the playing track to 0 and clears its cached progress. For any
                // other row it only clears cached progress, and only with a bound cache service.
                case 18:
                    if (service != null && playlist != null) {
                        boolean restart = false;
                        boolean isSamePlaylist = playlist.isSamePlaylist(service.getPlaylist());
                        boolean isCurrentTrack = playlist.isCurrentTrack(trackIndex);
                        if (isSamePlaylist && isCurrentTrack) {
                            service.startPosition = 0;
                            service.setAutoStart(false);
                            service.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            restart = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            restart = true;
                        }
                        // The list is only redrawn when something was reset.
                        if (restart) {
                            // Refresh the playlist
                            RecyclerView.Adapter adapter = list.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Cache and play: a PLAY intent for the row is wrapped in a PendingIntent and
                // handed to the cache download, which is expected to fire it when the file is
                // ready.
                case 11:
                    // Cache and play the track
                    if (playlist == null) {
                        break;
                    }
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    // Only cacheable, non-live items are downloaded; others are silently ignored.
                    if (cacheItem == null || !cacheItem.isCacheable() || cacheItem.trackType.isLiveStream()) {
                        break;
                    }
                    // Schedule playback after caching
                    final int notificationId = UniqueIdGenerator.next();
                    // Each PendingIntent gets its own request code from UniqueIdGenerator;
                    // PendingIntents with equal intents and equal request codes are treated as the
                    // same one.
                    Playlist currentPlaylist = this.playlist;
                    String trackTitle = cacheItem.title;
                    // Player type 0 and no PendingIntent flags are used.
                    int playerType = 0;
                    int pendingIntentFlags = 0;
                    // Create pending intent for autoplay
                    Intent autoplayIntent = new Intent("com.mivorio.dev893587.app1028214.audio.action.PLAY", null,
                            Audio591018.this, AudioService.class);
                    autoplayIntent.putExtra("com.mivorio.dev893587.app1028214.extra.TRACK_INDEX", trackIndex);
                    autoplayIntent.putExtra("com.mivorio.dev893587.app1028214.extra.PLAYER_TYPE", playerType);
                    if (currentPlaylist != null) {
                        autoplayIntent.putExtra("com.mivorio.dev893587.app1028214.extra.PLAYLIST_ID",
                                currentPlaylist.playlistId);
                    }
                    autoplayIntent.putExtra("com.mivorio.dev893587.app1028214.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio591018_PlaylistManager.getActionPrefix());
                    // The title is only added when present.
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        autoplayIntent.putExtra("com.mivorio.dev893587.app1028214.extra.TITLE", trackTitle);
                    }
                    // Create pending intent to load the playlist
                    Intent loadIntent = Audio591018_PlaylistManager.createLoadIntent(
                            this, "Audio591018_playlist.json");
                    // The load intent lets the auto-play path reload this playlist from its saved
                    // file before playing.
                    PendingIntent load = PendingIntent.getService(this,
                            UniqueIdGenerator.next(),
                            loadIntent, pendingIntentFlags);
                    autoplayIntent.putExtra("com.mivorio.dev893587.app1028214.extra.PLAYLIST_LOAD_INTENT", load);

                    // Create the pending intent that will be used when auto-playing
                    PendingIntent play = PendingIntent.getService(this,
                            notificationId,
                            autoplayIntent, pendingIntentFlags);

                    // Start the download
                    if (play != null) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // carries the same URI and auto-play PendingIntent.
                        if (cacheService != null) {
                            // Tell the service to download the file
                            cacheService.startDownload(cacheItem.uri,
                                    false, true, play);
                        } else {
                            // Tell the service to download the file and start it up
                            Intent cacheIntent = new Intent("com.mivorio.dev893587.app1028214.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev893587.app1028214.extra.FROM_URI", cacheItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev893587.app1028214.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev893587.app1028214.extra.AUTOPLAY_INTENT", play);
                            startService(cacheIntent);
                        }
                    } else {
                        // Without a PendingIntent the download is not started and a toast reports
                        // that the audio service could not be started.
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        handled = true;
                        break;
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Download only: the same checks as caching, but no auto-play intent.
                case 12:
                    // Cache but do not play the track
                    if (playlist == null) {
                        break;
                    }
                    AudioItem downloadItem = playlist.getItem(trackIndex);
                    if (downloadItem == null || !downloadItem.isCacheable() || downloadItem.trackType.isLiveStream()) {
                        break;
                    }
                    // Download only - no auto-play
                    if (cacheService != null) {
                        // Tell the service to download the file
                        cacheService.downloadFile(downloadItem.uri);
                    } else {
                        // Tell the service to download the file
                        Intent cacheIntent = new Intent("com.mivorio.dev893587.app1028214.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev893587.app1028214.extra.FROM_URI", downloadItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev893587.app1028214.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                    break;
                // Cancelling requires a bound cache service and has no intent fallback.
                case 13:
                    // Cancel downloading the track
                    if (playlist == null || cacheService == null) {
                        break;
                    }
                    AudioItem cancelItem = playlist.getItem(trackIndex);
                    if (cancelItem == null) {
                        break;
                    }
                    cacheService.cancelDownload(cancelItem.uri);
                    break;
                // Deleting uses the service when bound, otherwise a DELETE intent.
                case 19:
                    // Delete the cached track
                    if (playlist == null) {
                        break;
                    }
                    AudioItem deleteItem = playlist.getItem(trackIndex);
                    if (deleteItem == null) {
                        break;
                    }
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(deleteItem.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.mivorio.dev893587.app1028214.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev893587.app1028214.extra.FROM_URI", deleteItem.uri);
                        startService(cacheIntent);
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }
        // Unhandled groups go to the base class.
        return handled ? true : super.onContextItemSelected(item);
    }

    //----------------------------------------------------------------------------------------------
    // Handle clicks on the list rows
    //----------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(int position) {
        // Row is invalid - ignore the click
        if (position < 0) {
            // Negative positions, such as a row no longer in the adapter, are ignored.
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    //----------------------------------------------------------------------------------------------
    // Handle clicks on buttons via onClick()
    //----------------------------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        // Dispatches by view id for every button registered in onCreate.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the local playlist to the service and plays its current index, or index 0
            // without a playlist; nothing happens before a service is bound.
            if (service != null) {
                service.setPlaylist(playlist);
                service.startPosition = 0;
                Intent intent = new Intent(service.getPlayAction(), null,
                        this, service.getClass());
                intent.putExtra("com.mivorio.dev893587.app1028214.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev893587.app1028214.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop go to the service whatever playlist it holds.
            if (service != null) {
                Intent intent = new Intent(service.getPauseAction(), null,
                        this, service.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (service != null) {
                Intent intent = new Intent(service.getStopAction(), null,
                        this, service.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // With this playlist active the service moves to the previous track. Otherwise only
            // the local index moves and the list redraws, without playing anything.
            if (isPlaylistActive()) {
                Intent intent = new Intent(service.getPreviousAction(), null,
                        this, service.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advancePrev();
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // The same split as prev, moving forward with a manual advance.
            if (isPlaylistActive()) {
                Intent intent = new Intent(service.getNextAction(), null,
                        this, service.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advanceNext(Playlist.AddMode.MANUAL);
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes using the saved preference, with a toast.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; from ONE_TRACK
            // a tap gives ALL_TRACKS and the "repeating all songs" toast.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Show a toast
    //----------------------------------------------------------------------------------------------

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created once and reused, with its text replaced on each call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Reload the content ad
    //----------------------------------------------------------------------------------------------

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same layout used in onCreate.
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //----------------------------------------------------------------------------------------------
    // Release the metadata task and the service
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        // Cancelling the metadata task keeps its callbacks from reaching a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // The service reference is dropped here; onServiceDisconnected leaves it in place.
        service = null;
        super.onDestroy();
    }

    //----------------------------------------------------------------------------------------------
    // Create dialogs
    //----------------------------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while metadata
        // loads.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(Audio591018.this);
                // Inflated each time the dialog is created, replacing the view the other methods
                // read.
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(Audio591018.this)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                infoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                infoShowing = false;
                            }
                        })
                        .create();
            // An indeterminate progress dialog; onPrepareDialog starts the fetch behind it.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Audio591018.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling a running fetch also removes the dialog, so the next showDialog(3)
                // creates it afresh and onPrepareDialog fetches again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Prepare dialogs for showing
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the info fields each time it is shown, which lets it survive
        // recreation.
        if (id == 2) {
            // Nothing is filled unless the info is marked as showing and the view exists.
            if (infoShowing && infoView != null) {
                TextView tv = (TextView) infoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText((infoTitle != null && infoTitle.length() > 0)
                            ? infoTitle : getString(R.string.track_has_no_title));
                }

                View heading = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                tv = (TextView) infoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider line and text together, or
                // hides all three when its text is empty.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                tv = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                tv = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                tv = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The saved scroll position is only applied when there is a description to
                        // scroll.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until the dialog has been laid out, so the
                            // position applies to measured content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts a fetch for the pending item every time it is prepared.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are fetched only when their URI is not the last one that failed;
                // otherwise the info shows without stream statistics.
                if (item.trackType.isLiveStream()) {
                    // Only download new HTML if not a repeat request
                    if (isNewHtml(item.uri)) {
                        // The pending item stays set while the fetch runs, so onSaveInstanceState
                        // can save it.
                        pendingItem = item;
                        ContentLoaderTask.RequestCallbacks requestCallbacks =
                                new ContentLoaderTask.RequestCallbacks() {
                                    @Override
                                    public void onRequestInvalid() {
                                        // Ignore
                                    }

                                    @Override
                                    public void onRequestStarted() {
                                    }

                                    @Override
                                    public void onRequestProgress(long bytes, long total) {
                                        // Ignore
                                    }

                                    @Override
                                    public void onRequestComplete(TrackMetadata metadata) {
                                        showTrackInfo(item, metadata);
                                    }

                                    @Override
                                    public void onRequestFailed(String errorMessage) {
                                        // A failed stream fetch records the URI in lastHtml so it
                                        // is not tried again, closes the progress dialog and shows
                                        // the error or a default message.
                                        metadataTask = null;
                                        pendingItem = null;
                                        lastHtml = item.uri;
                                        removeDialog(3);
                                        if (errorMessage != null && errorMessage.length() > 0) {
                                            showToast(errorMessage);
                                        } else {
                                            Toast.makeText(Audio591018.this,
                                                    R.string.error_gettingtracks_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                };

                        // Execute the task to download the file in the background
                        StreamMetadataTask task = new StreamMetadataTask(requestCallbacks);
                        // The task is kept so cancel and onDestroy can stop it.
                        metadataTask = task;
                        task.execute(item.uri);
                    } else {
                        // Show the info without stream metadata
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Non-stream items are read either from a bundled asset or remotely.
                    pendingItem = item;
                    ContentLoaderTask.RequestCallbacks requestCallbacks =
                            new ContentLoaderTask.RequestCallbacks() {
                                @Override
                                public void onRequestInvalid() {
                                    // Ignore
                                }

                                @Override
                                public void onRequestStarted() {
                                }

                                @Override
                                public void onRequestProgress(long bytes, long total) {
                                    // Ignore
                                }

                                @Override
                                public void onRequestComplete(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onRequestFailed(String errorMessage) {
                                    // Unlike the stream case, a failure here does not record
                                    // lastHtml, so the next request retries.
                                    metadataTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                    if (errorMessage != null && errorMessage.length() > 0) {
                                        showToast(errorMessage);
                                    } else {
                                        Toast.makeText(Audio591018.this,
                                                R.string.error_gettingtracks_info,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            };

                    // Asset items are read through a file descriptor on the bundled file.
                    if (item.isAsset()) {
                        // Read the metadata from the bundled asset
                        AssetMetadataTask task = new AssetMetadataTask(requestCallbacks);
                        metadataTask = task;
                        try {
                            // Asset paths are relative to the playlist's audio folder when one is
                            // set, for example
                            // "Audio591018/playlist_1028214_893587_591018/track.mp3".
                            String path = item.uri;
                            String folderName = playlist.audioFolder;
                            if (folderName != null && !"".equals(folderName)) {
                                path = folderName + "/" + path;
                            }
                            // openFd throws for an asset that is missing or stored compressed,
                            // which leads to the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException ioe) {
                            // On failure the dialog is removed and the title, or the URI when
                            // there is no title, is shown as a toast.
                            ioe.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        // Show the filename as-is if we can't get the info
                                        String filename = item.title;
                                        if (filename == null || filename.length() == 0) {
                                            filename = item.uri;
                                        }
                                        showToast(filename);
                                    }
                                });
                            }
                        }
                    } else {
                        // Run the task in the background
                        RemoteMetadataTask task = new RemoteMetadataTask(requestCallbacks);
                        // Remote items are fetched by URI in the background.
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the dialog is removed and a
                // "no track info" toast appears.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio591018.this,
                                    getString(R.string.no_track_info),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Services' LifeCycle
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onRestart() {
        // Returning from the background reloads an expandable playlist only.
        super.onRestart();
        // Load the playlist
        if (!playlistExpandable) {
            return;
        }
        AdHelper.reload();

        // The manager's last recorded status decides: EXPANDED triggers a new expansion, SAVED
        // triggers a load with a one-day maximum age, and any other status does nothing.
        final PlaylistStatus status = Audio591018_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            // Set the amount of time to wait until expanding the playlist again
            long maxAge = 60 * 60 * 1000 * 24;

            // Load the playlist
            loadPlaylist(maxAge);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Services' LifeCycle
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onStart() {
        // Binds to the audio service and registers the local receivers while the screen is
        // visible.
        super.onStart();

        // Get the desired player type (stream or download)
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !bindPending) {
            // bindPending guards against a second bind before onStop unbinds.
            bindPending = true;
            // The bound service itself is set only in onServiceConnected.
            Intent bindIntent = new Intent("com.mivorio.dev893587.app1028214.audio.action.START", null,
                    this, AudioService.class);
            // Player type 0 is sent with the bind intent.
            bindIntent.putExtra("com.mivorio.dev893587.app1028214.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the service receiver
        if (serviceReceiver == null) {
            // The filter lists every service broadcast that AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.mivorio.dev893587.app1028214.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev893587.app1028214.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev893587.app1028214.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev893587.app1028214.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev893587.app1028214.broadcast.ERROR");
            // The default category is added to each filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        // Create the ringtone receiver
        if (ringtoneReceiver == null) {
            // The ringtone service's success and error broadcasts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev893587.app1028214.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev893587.app1028214.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create the playlist manager receiver
        if (playlistReceiver == null) {
            // Each manager broadcast that PlaylistManagerReceiver distinguishes.
            IntentFilter filter = new IntentFilter("com.mivorio.dev893587.app1028214.Audio591018.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev893587.app1028214.Audio591018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev893587.app1028214.Audio591018.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev893587.app1028214.Audio591018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev893587.app1028214.Audio591018.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws the controls with whatever service is already known; a first bind redraws again
        // in onServiceConnected.
        refreshPlaybackUi();
    }

    //----------------------------------------------------------------------------------------------
    // Sync cache and playlist state
    //----------------------------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads it without a null check.
         */
        Audio591018 activity;

        /**
         * Checks each playlist track against the cache service on a background thread and corrects
         * stale cache states; the result tells whether anything changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Nothing is checked without both a playlist and a cache service.
            if (activity.playlist != null && activity.cacheService != null) {
                // Connectivity is read once for the whole pass.
                boolean isWifi = ConnectivityUtils.isWifiConnected();
                boolean isOnline = ConnectivityUtils.isConnected();

                if (activity.service != null) {
                    // With a service, the current item is only taken from it when it holds this
                    // playlist; otherwise AudioItem.empty() is used, which matches no row.
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.service.getPlaylist());

                    // Get the current track
                    AudioItem currentItem = isSamePlaylist
                            ? activity.service.getCurrentItem() : AudioItem.empty();

                    // Get track count to iterate
                    int count = activity.playlist.size();

                    // Iterate over the tracks
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        // The loop also stops early once the task is cancelled.
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String fromUri = playlistItem.uri;
                            // Marks the row the service is on.
                            boolean isCurrent = playlistItem.isSameAs(currentItem);
                            // Only tracks the cache service knows about get state corrections.
                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A completed item stays completed only when Wi-Fi is connected
                                // and its cached file still exists; otherwise it is marked not
                                // completed.
                                if (cacheItem.completed) {
                                    // Check if the cached file is available
                                    boolean completed = isWifi
                                            && activity.cacheService != null
                                            && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0
                                            && new File(activity.cacheService.getFilePath(
                                            cacheItem.filePath)).exists();

                                    // Update if the file does not exist
                                    if (!completed) {
                                        // Any correction sets changed, so the list redraws
                                        // afterwards.
                                        activity.cacheService.setCompleted(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if file has been downloaded
                                    boolean downloaded = isWifi
                                            && activity.cacheService != null
                                            && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0
                                            && new File(activity.cacheService.getFilePath(
                                            cacheItem.filePath)).exists();

                                    // A DOWNLOADED item whose file exists is marked completed;
                                    // otherwise its state goes back to NONE.
                                    if (downloaded) {
                                        // Has been downloaded
                                        activity.cacheService.setCompleted(fromUri, true);
                                    } else {
                                        // Reset if not completed
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // If the item was queued and we are now online then download it
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded once online, if cacheable and not
                                // live streams.
                                if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable()
                                            && !playlistItem.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state on a row that is not the
                                    // service's current track becomes STOPPED.
                                    if (!isSamePlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(fromUri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Mark the current track of the running playlist with the player state
                            if (isSamePlaylist && isCurrent) {
                                // The current track takes its state from the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused.
                                CacheItem.CacheState state = CacheItem.CacheState.NONE;
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.service.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    // A stopped service skips the update for this row and leaves
                                    // its state as it is.
                                    continue;
                                }
                                activity.cacheService.setStatus(fromUri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Get track count to iterate
                    int count = activity.playlist.size();

                    // Iterate over the tracks
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        // Without a service only the file checks run, with no playing states
                        // applied.
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String fromUri = playlistItem.uri;
                        // The same completed and downloaded checks as the branch above.
                        if (activity.cacheService.isTracked(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                            if (cacheItem.completed) {
                                // Check if the cached file is available
                                boolean completed = isWifi
                                        && activity.cacheService != null
                                        && cacheItem.filePath != null
                                        && cacheItem.filePath.length() > 0
                                        && new File(
                                        activity.cacheService.getFilePath(
                                                cacheItem.filePath)).exists();
                                // Update if the file does not exist
                                if (!completed) {
                                    activity.cacheService.setCompleted(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check if file has been downloaded
                                boolean downloaded = isWifi
                                        && activity.cacheService != null
                                        && cacheItem.filePath != null
                                        && cacheItem.filePath.length() > 0
                                        && new File(activity.cacheService.getFilePath(
                                        cacheItem.filePath)).exists();
                                if (downloaded) {
                                    // Has been downloaded
                                    activity.cacheService.setCompleted(fromUri, true);
                                } else {
                                    // Reset if not completed
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is always the Boolean from doInBackground.
            Boolean changed = (Boolean) result;
            if (isCancelled()) {
                return;
            }

            // If anything has changed about the cached items refresh the playlist
            if (changed && activity.list != null) {
                // The list redraws only when a cache state changed.
                RecyclerView.Adapter adapter = activity.list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Services' LifeCycle
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onStop() {
        // Saves, cancels background work, unbinds and unregisters while the screen is hidden.
        super.onStop();

        // Save the playlist
        if (playlistExpandable) {
            // Saving is skipped while the manager is already saving or expanding.
            if (!Audio591018_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // A running cache sync is cancelled and dropped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only if a bind was made; clearing both flags lets the next onStart bind again.
        if (bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }

        // The receivers are unregistered and cleared, so onStart creates and registers new ones.
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Reset
        titleView = null;
        // The cached title and seek bar are cleared so the next start looks them up again.
        seekBar = null;
        // Leaves the time label visible while the screen is hidden.
        stopBlinking();

        // Stop progress animation
        stopRefreshAnimation();
    }

    //----------------------------------------------------------------------------------------------
    // Services' LifeCycle
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
    }

    //----------------------------------------------------------------------------------------------
    // Services' LifeCycle
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved every time the screen pauses.
        saveListPosition();
        retained = false;
    }

    //----------------------------------------------------------------------------------------------
    // Remember that the activity is being retained across a configuration change
    //----------------------------------------------------------------------------------------------

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears it
        // again.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //----------------------------------------------------------------------------------------------
    // Save instance state
    //----------------------------------------------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is only saved while a metadata fetch is running, and onCreate then
        // counts it as showing info.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Saving the failed URI keeps it from being fetched again after recreation.
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", infoShowing);
        // The live scroll position is read only while the info dialog is showing; otherwise no
        // scroll key is written and onCreate defaults it to 0.
        if (infoShowing && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        // The info fields are saved so onPrepareDialog can refill dialog 2 after recreation.
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        // The refresh and expandability flags restored in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    //----------------------------------------------------------------------------------------------
    // Restore instance state
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
