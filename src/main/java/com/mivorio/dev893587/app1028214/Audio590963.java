/*
 * Drives a playlist screen that lists audio tracks, controls their playback through a bound
 * AudioService, and mirrors that service's state in its controls. The playlist comes from one of
 * two sources: it is built directly from resource arrays, or, when those arrays mark it
 * expandable, it is loaded, expanded and saved by Audio590963_PlaylistManager, whose replies
 * arrive as local broadcasts. onStart binds the service and registers the receivers, and onStop
 * saves, unbinds and unregisters them. In between, service broadcasts and user actions update the
 * shared playlist, audioService and cached view fields. Track context-menu actions set sounds
 * after a two-step permission flow, share text, fetch track metadata into dialogs 3 and 2, or
 * drive the audio cache service.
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
 * Acts as the click listener for the player buttons and as both item listeners of PlaylistAdapter,
 * which is why refreshPlaylistAdapter passes the activity itself three times to the adapter
 * constructor.
 */
public class Audio590963
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener
{

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * onStart registers it through LocalBroadcastManager for five playback actions, and onStop
     * unregisters it. Every broadcast is dropped unless the service currently holds this screen's
     * playlist, so playback of another list never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
            {
                return;
            }

            // The STATE extra goes through PlaybackState.valueOf, so it must hold the exact name
            // of a constant; Enum.valueOf throws on null or on any other text.
            if ("com.mivorio.dev893587.app1028214.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.mivorio.dev893587.app1028214.extra.STATE");

                switch (AudioService.PlaybackState.valueOf(stateText))
                {
                // A new track is starting. The title comes from the service, and the pause button
                // shows because this list is known to be playing. Progress and elapsed time are
                // reset to zero until position broadcasts arrive.
                case Preparing:
                    if (audioService != null)
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);

                    stopBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;

                // updateControls re-reads duration and position and, while the service plays,
                // schedules progressUpdater to poll once a second.
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // Paused is the only state that starts the blinker; every other state calls
                // stopBlinking, which leaves the elapsed time visible again.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null)
                    {
                        titleBlinker.start();
                    }
                    break;

                case Stopped:
                    // onStop clears seekBar, so a Stopped broadcast arriving after a restart looks
                    // the view up again before resetting it.
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);
                    stopBlinking();

                    // The title is blanked only when it shows something other than the no_track
                    // text, so a screen that already says no track keeps saying so.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText("");
                    }
                    break;

                default:
                    break;
                }

                // Rows are redrawn after every state change so they can reflect the new playback
                // state. This relies on onCreate having set recyclerView.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev893587.app1028214.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is in the same units as the seek bar's maximum, which
                // updateControls takes from getDuration; the same number is formatted for the
                // elapsed-time label.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev893587.app1028214.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev893587.app1028214.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev893587.app1028214.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text is
                // replaced by "" when the service is stopped and the title does not already say no
                // track. For example, with the service stopped and the title showing a track, an
                // incoming "Song B" blanks the title; with the title showing no_track, "Song B" is
                // displayed.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTitleText(nowPlayingText);
            }
            else if ("com.mivorio.dev893587.app1028214.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do when the track changes
            }
            else if ("com.mivorio.dev893587.app1028214.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title alone; any other message replaces it, and the
                // next state or text broadcast overwrites it.
                String errorMessage = intent.getStringExtra("com.mivorio.dev893587.app1028214.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev893587.app1028214.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev893587.app1028214.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the replies to the LOAD, EXPAND and SAVE requests sent to
     * Audio590963_PlaylistManager. The list itself is not in the intent; it is read from the
     * manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev893587.app1028214.Audio590963.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is computed before playlist is replaced, so it compares the service's list
                // with the old screen list. A service that holds no list counts as playing this
                // one, so the loaded list is handed to it below.
                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat and shuffle come from this screen's preferences rather than from the
                // loaded file, so the user's last choice overrides whatever was stored with the
                // list.
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist loadedPlaylist = Audio590963_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the service's current track index onto the new list and
                    // normally hands the list to the service; refreshPlaylistAdapter then shows it
                    // and may start a pending autoplay.
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    // The freshly loaded list, now carrying the preference modes, is sent straight
                    // back to the manager with a SAVE request.
                    savePlaylist();

                    if (isPlayingPlaylist)
                    {
                        // Resets the start position so the next play request on the new list
                        // object begins at the start of its track.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    // From here on isPlayingPlaylist() compares against the newly loaded list, so
                    // the paused blink resumes only if the service still plays it.
                    if (audioService != null && isPlayingPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (titleBlinker != null)
                            {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev893587.app1028214.Audio590963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist either doesn't exist or is expired, so expand it
                expandPlaylist();
                return;
            }
            else if ("com.mivorio.dev893587.app1028214.Audio590963.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as PLAYLIST_LOADED, except that expandPlaylist already asked the
                // manager to save after expanding, so no separate save is sent here.
                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist loadedPlaylist = Audio590963_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());

                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not a list came back, so the spinner started by expandPlaylist
                // always stops once the expand reply arrives.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev893587.app1028214.Audio590963.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once the playlist has been saved
            }
            else if ("com.mivorio.dev893587.app1028214.Audio590963.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is parsed with PlaylistStatus.valueOf; a null extra is skipped,
                // while an unknown name throws.
                String statusCode = intent.getStringExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.STATUS");
                if (statusCode != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status)
                    {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        // don't bother displaying these errors
                        break;

                    // An expand failure never produces a PLAYLIST_EXPANDED reply, so the spinner
                    // is stopped here instead.
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Background reconciliation of the cache service's records with the files on disk and with the
     * player's current state. It returns true when any record was changed, and onPostExecute then
     * redraws the list. All of its state is read through the activity field.
     */
    static final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
    {
        /**
         * Must be set before execute(): doInBackground dereferences it without a null check.
         */
        Audio590963 activity;

        @Override
        protected Boolean doInBackground(Object... params)
        {
            boolean needSave = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // A file counts as cached only when WiFi is connected and the file exists, while
                // queued downloads start on any connection.
                boolean allowNetwork = ConnectivityUtils.isWifiConnected();
                boolean allowPlay = ConnectivityUtils.isConnected();

                if (activity.audioService != null)
                {
                    // When another list is playing, AudioItem.empty() is the comparison item, so
                    // no row here is treated as the current track.
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int index = 0, count = activity.playlist.size(); index < count; index++)
                    {
                        // Checked once per row, so cancel(true) from onStop ends the walk early.
                        // After cancellation AsyncTask calls onCancelled instead of onPostExecute,
                        // so the partial result is discarded.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Reconciliation applies only to URIs the cache service tracks. The
                            // current-track status update further down sits outside this check, so
                            // it runs for untracked URIs too.
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked complete whose file cannot be confirmed is
                                // downgraded, so the row stops offering offline playback.
                                if (cacheItem.completed)
                                {
                                    boolean isCached = allowNetwork && activity.isFileCached(cacheItem.filePath);
                                    if (!isCached)
                                    {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        needSave = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isCached = allowNetwork && activity.isFileCached(cacheItem.filePath);
                                    if (isCached)
                                    {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needSave = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading once any connection is present,
                                // but only if they are cacheable and not a live stream.
                                if (allowPlay && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.trackType.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isPlayingPlaylist || !isCurrentItem)
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needSave = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. Any other state leaves
                            // the record as it is.
                            if (isPlayingPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    activity.audioCacheService.setStatus(uri,
                                            activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    needSave = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needSave = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Service is not started, so nothing should be playing or streaming;
                    // only verify the state of the cached files
                    for (int index = 0, count = activity.playlist.size(); index < count; index++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // With the service not bound, only cache completeness is checked.
                                // The continue statements skip the needSave flag for rows that
                                // need no change, so a save is requested only after an actual
                                // update.
                                if (cacheItem.completed)
                                {
                                    boolean isCached = allowNetwork && activity.isFileCached(cacheItem.filePath);
                                    if (isCached)
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setCompleted(uri, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isCached = allowNetwork && activity.isFileCached(cacheItem.filePath);
                                    if (isCached)
                                    {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }
                                needSave = true;
                            }
                        }
                    }
                }
            }

            // True when at least one cache record was changed during the walk.
            return needSave;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean needSave)
        {
            // A cancelled task does not touch the adapter, even if it had changed records before
            // it stopped.
            if (!isCancelled())
            {
                if (needSave && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private static boolean enableLogging = true;

    /**
     * Set by onToolbarSwatchReady and used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Evaluates to "audio_event": "Audio" lower-cased, followed by the suffix.
     */
    private static String getAnalyticsEventName()
    {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Copy of the last text given to setTitleText, kept even when the view is missing. It is
     * compared with the no_track string to decide whether incoming text may overwrite the title,
     * and it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. It is null until the bind completes,
     * which is why almost every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once per dialog creation in onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view; 0 opens it at the top. It is saved in the
     * bundle and re-applied by a post after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields feed the sections of dialog 2. showTrackInfo fills them, and they
     * round-trip through the instance state bundle so a recreated dialog shows the same text. An
     * empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched behind dialog 3. onPrepareDialog(3) reads it to start
     * the fetch, and it is saved in the bundle so a recreated activity can show the progress
     * dialog again. It is cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task. The progress dialog's cancel listener and onDestroy cancel it,
     * and its non-null value is what lets a cancel take effect.
     */
    ContentLoaderTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch failed; isNewHtml refuses to fetch that URI
     * again. Being volatile, a write made on another thread becomes visible to the main thread.
     */
    volatile String lastBadHtml;

    private boolean audioCacheBound;
    /**
     * True when the track resource arrays make the list expandable. The list then goes through the
     * playlist manager: loaded in onCreate and onRestart, saved in onStop, and rebuilt from the
     * refresh action.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. refreshPlaylistAdapter or
     * onServiceConnected, whichever first has both the list and the service, starts track 0 and
     * clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, present only when needRefreshAction kept it in the menu. Without
     * it, a spinner request is remembered in progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner once the refresh item can be found. It is also saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh action; it is set for
     * expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be filled. It is cleared by the dialog's OK or cancel, and
     * onPrepareDialog skips filling the views when it is false.
     */
    boolean showingTrackInfo;
    /**
     * This screen's list. onServiceConnected may replace it with the service's own object when
     * both are the same playlist, after which changes to either one are seen by both.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingRequest;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors are recomputed by applyThemeColors from onCreate and again from
     * onToolbarSwatchReady; the indicators use normalColor for the active state and accentColor
     * for the inactive one.
     */
    private int normalColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding becomes true as soon as
     * bindService is called and is cleared only in onStop, so onStop also undoes a bind that has
     * not connected yet, and onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static MivorioActivity.ParentChecker reachability = new MivorioActivity.ParentChecker();

    /**
     * These start as true and gate the matching context-menu entries and actions; the ringtone
     * entry also needs a cellular phone.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility that the next blinker tick will apply to the elapsed-time view; each tick flips
     * it.
     */
    private boolean titleBlinkVisible = false;

    /**
     * These view references are looked up lazily with findViewById. onStop drops seekBar and
     * titleView, and playTrack drops titleView, so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created on the thread that constructs the activity; task callbacks post dialog and toast
     * work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. It is consumed once and reset to -1 even when nothing was played.
     */
    private int autoPlayTrack = -1;
    int labelId = -1;
    /**
     * Pending sound request: type 1 ringtone, 2 notification, 3 alarm, with the row index it
     * applies to; -1 means none. Both survive the permission dialogs and settings screen, and are
     * reset once the request is done or refused.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Builds the listening-to text for share actions. A titled item gives the title followed by a
     * parenthesised list of artist, album and year, in that order, skipping blank ones. For
     * example, title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A remote
     * item then gets a space and its URI appended. An untitled item falls back to its URI, and a
     * null item or a missing URI leaves the text empty. The result is wrapped in the listening_to
     * format.
     */
    private String getNowPlayingText(AudioItem currentItem)
    {
        String text = "";
        if (currentItem != null)
        {
            String title = currentItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String trackText;
                // The parentheses are added only when at least one of artist, album or year is
                // present, so a bare title never ends in "()".
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackText = title + " (";
                    if (hasArtist)
                    {
                        trackText += artist;
                        if (hasAlbum)
                        {
                            trackText += ", " + album;
                        }
                        if (hasYear)
                        {
                            trackText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackText += album;
                        if (hasYear)
                        {
                            trackText += ", " + year;
                        }
                    }
                    else // Year only
                    {
                        trackText += year;
                    }
                    trackText += ")";
                }
                else
                {
                    trackText = title;
                }

                if (currentItem.isRemote())
                {
                    if (trackText.length() > 0)
                    {
                        trackText += " ";
                    }
                    trackText += currentItem.uri;
                }

                text = trackText;
            }
            else
            {
                String uri = currentItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the pending type and row first, because the rationale dialog and the system
     * permission callback both read them later. The type numbers double as permission request
     * codes, so onRequestPermissionsResult can map a reply back to the sound type.
     */
    private void setSoundWithPermissionCheck(int type, int itemIndex)
    {
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Explain why we need the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestCode is read when OK is clicked, so the request
                            // carries the type stored above.
                            ActivityCompat.requestPermissions(Audio590963.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;

                        // Cancel or any other button abandons the request, so a later permission
                        // result cannot act on a stale row.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    clickListener, cancelListener);
            }
            else
            {
                // Without a rationale the system dialog is requested directly, and its reply
                // arrives in onRequestPermissionsResult under the type code.
                ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // With storage permission already granted, the sound is set immediately. An unknown
            // type does nothing, and the pending fields are cleared in both cases.
            switch (type)
            {
            case 1:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager service to read the playlist JSON file, passing maxAge as the
     * MAX_AGE_MILLISECS extra. onCreate passes 0 when a track-info dialog or fetch was in
     * progress. The reply arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev893587.app1028214.Audio590963.PlaylistManager.action.LOAD",
                null, this, Audio590963_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.FILENAME", "Audio590963_playlist.json");
        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Callback target of the metadata tasks. The task fields are cleared first, so a cancel on the
     * progress dialog that arrives after completion finds no task and does nothing. The dialog
     * work itself is posted through the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is discarded before the info dialog is shown, so the two
                    // never appear together.
                    removeDialog(3);

                    String shoutcastMetadata;
                    // Null, or the very TrackMetadata.empty() object (compared by reference),
                    // gives a title-only dialog with the stream metadata section hidden.
                    if (metadata == null || metadata == TrackMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        shoutcastMetadata = "";
                    }
                    else
                    {
                        // The title becomes the item title, a blank line, then the stream's
                        // current song title, but only when the stream reports one.
                        String lineSeparator = System.getProperty("line.separator");

                        String titleText = item.title;
                        if (metadata.getSongTitle().length() > 0)
                        {
                            titleText += lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        trackInfoTitle = titleText;

                        // A non-zero online flag selects the online wording; the listener counts
                        // and bitrate follow, one per line.
                        shoutcastMetadata = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastMetadata += lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcastMetadata += lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcastMetadata += lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcastMetadata += lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoShoutcast = shoutcastMetadata;
                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // three sections for every item shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // fills the views only when it is set.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in accentColor and SHUFFLE shows it in normalColor. For
     * SHUFFLE the drawable is not reset, so it keeps its current image. Any other mode is treated
     * like SEQUENTIAL and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null)
        {
            return;
        }

        int color;
        switch (shuffleMode)
        {
        case SEQUENTIAL:
            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = accentColor;
            break;

        case SHUFFLE:
            color = normalColor;
            break;

        default:
            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            return;
        }

        shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to the screen list, to the service's list, to the indicator and to
     * the PLAYLIST_MODE preference, in that order. The toast is shown only for a non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when its content differs from the screen list,
            // or when there is no screen list. When both are the same object, which
            // onServiceConnected can arrange, the list was already shuffled above and is not
            // shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameContent(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit() writes synchronously, so getShuffleModePref reads the new mode
                // immediately afterwards.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat icon in accentColor, ONE_TRACK shows the repeat-one icon in
     * normalColor, and ALL_TRACKS shows the repeat icon in normalColor, since the filter applied
     * after the switch replaces the one set in that case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null)
        {
            return;
        }

        int color;
        switch (mode)
        {
        case OFF:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = accentColor;
            break;

        case ONE_TRACK:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = normalColor;
            break;

        case ALL_TRACKS:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            color = normalColor;
            break;

        default:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            return;
        }

        repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service is told first, then the screen list, the indicator and the REPEAT_MODE
     * preference. Each step is skipped on its own when its target is missing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Back or a
     * touch outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(Audio590963.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Play and pause are mutually exclusive. Pause shows only when playback is on and the service
     * holds this screen's list; for example, while the service plays another list, play stays
     * visible even with isPlaying true.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(isPlayingPlaylist ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlayingPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves the record's relative path through the cache service before checking that the file
     * exists; it returns false with no cache service or with a null or empty path.
     */
    private boolean isFileCached(String filePath)
    {
        if (audioCacheService != null && filePath != null && filePath.length() > 0)
        {
            String fullPath = audioCacheService.getFilePath(filePath);
            File file = new File(fullPath);
            return file.exists();
        }

        return false;
    }

    // The fetch behind the progress dialog is over
    void hideInfoProgress()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    // The info dialog opens at its top
    void prepareInfoViews()
    {
        trackInfoScrollY = 0;
    }

    // Nothing to refresh: onPrepareDialog fills the info views each time dialog 2 is shown
    void refreshInfoViews()
    {
    }

    /**
     * True for a non-null URL that differs from the last failed one. A null URL therefore counts
     * as not new, and onPrepareDialog shows the dialog with empty metadata.
     */
    private boolean isNewHtml(String newUrl)
    {
        if (newUrl != null && !newUrl.equals(lastBadHtml))
        {
            return true;
        }

        return false;
    }

    /**
     * One Toast is reused, so quick repeated actions replace the text on screen instead of queuing
     * a toast each.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Stores the pending type and row, then explains the need to modify system settings. OK opens
     * the system write-settings screen for this package, and request code 50 routes the return to
     * onActivityResult, which resumes the request.
     */
    private void requestWriteSettingsThenSet(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev893587.app1028214"));
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * Hands newList to the service while carrying over the track the service is on. It returns
     * early, handing nothing over, when the service's list is neither the same as the current
     * screen list nor the same playlist as newList. When the service has no list, newList is
     * handed over without any index or state sync.
     */
    private void syncPlaylist(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.reseed();
                if (!servicePlaylist.isSame(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newList))
                    {
                        return;
                    }

                    // The service list's index is used only when it still points at the service's
                    // current item. Otherwise the item is looked up in newList, first as an item
                    // and then by URI; for example, if the current track moved from row 3 to row
                    // 5, indexOf returns 5. A missing item gives -1.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            newIndex = newList.indexOf(item);
                            if (newIndex == -1)
                            {
                                newIndex = newList.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    // An index that is not valid in newList leaves newList's own current index
                    // unchanged.
                    if (newList.isValidIndex(newIndex))
                    {
                        newList.setCurrentIndex(newIndex);
                    }
                }
                // newList takes over the service's playback state, so savePlaylistState and the
                // rows see the live state.
                newList.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newList);
            // Zero makes the next play request start at the beginning of its track.
            audioService.startPosition = 0;
        }
    }

    /**
     * Looks the view up lazily and ignores the call when the layout has no total-time view.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * applyThemeColors
     *
     * updates the player controls with the toolbar theme colors;
     * a color of -1 resolves the color from the toolbar theme
     */
    private void applyThemeColors(int themeColor)
    {
        // With -1 the text color of the toolbar theme is used. If that theme attribute is missing,
        // normalColor keeps its previous value.
        if (themeColor == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
            }
        }
        else
        {
            normalColor = themeColor;
        }

        // accentColor falls back to normalColor, and is replaced by the theme's secondary text
        // color when the toolbar theme exists.
        accentColor = normalColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeId), normalColor);
        }

        // Playback buttons, the title and both time labels use normalColor; the shuffle and repeat
        // indicators below start in accentColor until their update methods recolor them.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(normalColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(normalColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(normalColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and, for ringtones only, a cellular phone. The first failure shows a long toast and
     * stops. When all pass, SetRingtoneService receives the item, the playlist's audio folder and
     * the sound type.
     */
    private void setAsSound(int itemIndex, int ringtoneType)
    {
        boolean storageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            storageAvailable = true;
        }

        if (storageAvailable == false)
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(itemIndex))
            {
                item = playlist.getItem(itemIndex);
            }

            if (item != null)
            {
                if (item.trackType.isLiveStream())
                {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                }
                else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                    ringtoneService.putExtra("com.mivorio.dev893587.app1028214.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneService.putExtra("com.mivorio.dev893587.app1028214.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    ringtoneService.putExtra("com.mivorio.dev893587.app1028214.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneService);
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily; the call does nothing when there is no elapsed-time view.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Marks the row current, then, provided the adapter has an item there and the service is
     * bound, hands the list to the service and sends a play request for that index. The item comes
     * from the adapter, so the adapter and the playlist must agree on row order. Without a bound
     * service only the current index changes.
     */
    private void playTrack(int itemIndex)
    {
        // Update playlist to indicate track selected
        if (playlist != null)
        {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev893587.app1028214.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);

            titleView = null; // ensure we get this from the service when it's ready
            // The play intent doubles as the bind intent. When already bound, the controls are
            // refreshed straight away instead of waiting for onServiceConnected.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to a display name. Any other value throws
     * IllegalArgumentException, so callers pass only those three constants.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int nameResId;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            nameResId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            nameResId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            nameResId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameResId);
    }

    /**
     * statusText is updated even when the view is missing, so later title decisions and saved
     * state still see the latest text.
     */
    private void setTitleText(String nowPlayingText)
    {
        statusText = nowPlayingText;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(nowPlayingText);
        }
    }

    /**
     * Stores a list carrying only folder, modes, trigger and id in the manager before starting it.
     * The manager fills that list from the four track resource arrays and saves it to the JSON
     * file afterwards, since SAVE_AFTER_EXPANDING is true. The reply arrives as PLAYLIST_EXPANDED
     * or ERROR, and either stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev893587.app1028214.Audio590963.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio590963_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.audioFolder = "Audio590963/playlist_1028214_893587_590963";
        builder.playlistTrigger = Playlist.PlaylistTrigger.AUTOMATIC;
        builder.shuffleMode = getShuffleModePref();
        builder.repeatMode = getRepeatModePref();
        builder.playlistId = getClass().getName();
        Audio590963_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.FILES_RES_ID", R.array.Audio590963_track_files);
        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio590963_track_titles);
        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio590963_track_descriptions);
        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio590963_track_types);
        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.FILENAME", "Audio590963_playlist.json");
        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards just swaps in the current list. It then
     * scrolls to the row saved by savePlaylistState and may start a pending autoplay.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio590963);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to saved item
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both the list and the service. If the service is not bound yet, the flags
        // stay set for onServiceConnected to consume.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||. A track starts when the service is stopped, or when
                // it is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when it was not played, for example because
                // the service is already playing this list.
                autoPlayTrack = -1;
            }
            else
            {
                // Without a requested track, track 0 plays only for a pending autoplay and under
                // the same service-state rule.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist)
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * One named file, shared by every screen that opens the same name, holding the REPEAT_MODE and
     * PLAYLIST_MODE keys.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev893587.app1028214.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws on an unknown stored name, and the
     * list, service and OFF fallbacks run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatModePref()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Saves the first completely visible row, using 0 when none is fully visible, which
     * refreshPlaylistAdapter scrolls back to. With a playlist it also stores the playback state
     * name and the current track index. Nothing is written without a layout manager.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());

                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same valueOf and fallback behavior
     * as getRepeatModePref.
     */
    private Playlist.ShuffleMode getShuffleModePref()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }


    private boolean isPlayingPlaylist()
    {
        // isSamePlaylist is the only test of whether the service is playing this screen's list. Many
        // controls depend on it.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M there was no write-settings runtime permission, so the check passes.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * A missing telephony manager counts as having a phone; only a reported PHONE_TYPE_NONE
     * disables the ringtone option.
     */
    private boolean hasCellularPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio590963_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names from this resource array are handed to the base activity as this screen's
        // possible parents.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;

    }

    /**
     * Code 50 is the return from the write-settings screen opened by requestWriteSettingsThenSet.
     * The permission is checked again rather than trusting resultCode. If it was granted and a
     * request is pending, the flow re-enters at the storage-permission step. The superclass still
     * sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (!canWriteSettings())
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
            else if (pendingRequestCode != -1 && pendingItemIndex != -1)
            {
                setSoundWithPermissionCheck(pendingRequestCode, pendingItemIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int viewId = v.getId();
        // Play hands this screen's list to the service and asks for its current index, or 0
        // without a list, so pressing play also takes the service away from any other list.
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev893587.app1028214.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev893587.app1028214.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // Skip back to previous track
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advancePrev();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next)
        {
            // Same split as previous: the service advances when it plays this list, otherwise only
            // the highlighted row advances, using the MANUAL add mode.
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advanceNext(Playlist.AddMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Toggles between the two modes, reading the current one from the preference rather
            // than from the list, since the preference is what setShuffleMode writes.
            Playlist.ShuffleMode shuffleMode = getShuffleModePref();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its own toast.
            Playlist.RepeatMode repeatMode = getRepeatModePref();
            switch (repeatMode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent shareIntent;
        AudioItem playItem;
        // The item id carries the track position, because onCreateItemContextMenu passes position as
        // the item id. The group id selects the action, and -1 means the item did not come from a
        // track menu.
        int itemIndex = item.getItemId();
        if (itemIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 4 and 6 come from onCreateItemContextMenu. The other cases handle groups that
        // onCreateItemContextMenu never adds. default sits in the middle of the switch, and that does
        // not change which case matches.
        switch (item.getGroupId())
        {
        // The write-settings permission is checked first and the storage permission second. Each
        // path stores the type and row, so the flow can resume from onActivityResult or
        // onRequestPermissionsResult.
        case 1: // ringtone
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                {
                    setSoundWithPermissionCheck(1, itemIndex);
                }
                else
                {
                    requestWriteSettingsThenSet(1, itemIndex);
                }
            }
            break;

        case 2: // notification sound
            if (notificationSoundEnabled)
            {
                if (canWriteSettings())
                {
                    setSoundWithPermissionCheck(2, itemIndex);
                }
                else
                {
                    requestWriteSettingsThenSet(2, itemIndex);
                }
            }
            break;

        case 3: // alarm sound
            if (alarmSoundEnabled)
            {
                if (canWriteSettings())
                {
                    setSoundWithPermissionCheck(3, itemIndex);
                }
                else
                {
                    requestWriteSettingsThenSet(3, itemIndex);
                }
            }
            break;

        case 4: // share
            if (shareEnabled)
            {
                shareIntent = null;
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(itemIndex);
                    if (currentItem != null)
                    {
                        // getNowPlayingText already wraps the text in the listening_to format; the
                        // app-label fallback applies only when that result is empty.
                        String nowPlayingText = getNowPlayingText(currentItem);
                        if (nowPlayingText.length() == 0)
                        {
                            String appLabel = AppLabel.getLabel(this, labelId);
                            nowPlayingText = getString(R.string.listening_to, appLabel);
                        }

                        // Create Intent to share the text
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);

        // Both group ids play the chosen row exactly as a tap on it would.
        case 14:
        case 15:
            playTrack(itemIndex);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        // pendingTrackInfoItem must be set before showDialog(3), because onPrepareDialog(3) reads
        // it to start the fetch.
        case 6: // Track information
            if (playlist != null)
            {
                playItem = playlist.getItem(itemIndex);
                if (playItem != null)
                {
                    // Show progress dialog while getting info
                    pendingTrackInfoItem = playItem;
                    showDialog(3);
                }
            }
            break;

        // Builds a PendingIntent that asks AudioService to play this row, carrying the playlist
        // id, the manager's action prefix, the title, and a nested PendingIntent that reloads the
        // playlist JSON. The cache service is given it to fire after the download, or receives it
        // through a DOWNLOAD intent with AUTOPLAY set when it is not bound. Fresh request codes
        // from UniqueIdGenerator keep PendingIntents from different requests from being matched
        // and merged by the system.
        case 11: // Play offline
            if (playlist != null)
            {
                playItem = playlist.getItem(itemIndex);
                if (playItem != null && playItem.isCacheable() && !playItem.trackType.isLiveStream())
                {
                    int requestCode = UniqueIdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = playItem.title;

                    Intent startIntent = new Intent("com.mivorio.dev893587.app1028214.audio.action.PLAY",
                            null, this, AudioService.class);
                    startIntent.putExtra("com.mivorio.dev893587.app1028214.extra.TRACK_INDEX", itemIndex);
                    startIntent.putExtra("com.mivorio.dev893587.app1028214.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                    {
                        startIntent.putExtra("com.mivorio.dev893587.app1028214.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                    }
                    startIntent.putExtra("com.mivorio.dev893587.app1028214.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio590963_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                    {
                        startIntent.putExtra("com.mivorio.dev893587.app1028214.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio590963_PlaylistManager.createLoadIntent(this, "Audio590963_playlist.json");
                    startIntent.putExtra("com.mivorio.dev893587.app1028214.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, UniqueIdGenerator.next(), loadIntent, 0));

                    PendingIntent pending = PendingIntent.getService(this, requestCode, startIntent, 0);
                    if (pending != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(playItem.uri, false, true, pending);
                        }
                        else
                        {
                            Intent playIntent = new Intent("com.mivorio.dev893587.app1028214.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            playIntent.putExtra("com.mivorio.dev893587.app1028214.extra.FROM_URI", playItem.uri);
                            playIntent.putExtra("com.mivorio.dev893587.app1028214.extra.AUTOPLAY", true);
                            playIntent.putExtra("com.mivorio.dev893587.app1028214.extra.AUTOPLAY_INTENT", pending);

                            startService(playIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Same eligibility rule as play offline, but with AUTOPLAY false, so the file is only
        // downloaded.
        case 12: // download for offline
            if (playlist != null)
            {
                playItem = playlist.getItem(itemIndex);
                if (playItem != null)
                {
                    if (playItem.isCacheable() && !playItem.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(playItem.uri);
                        }
                        else
                        {
                            Intent playIntent = new Intent("com.mivorio.dev893587.app1028214.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            playIntent.putExtra("com.mivorio.dev893587.app1028214.extra.FROM_URI", playItem.uri);
                            playIntent.putExtra("com.mivorio.dev893587.app1028214.extra.AUTOPLAY", false);

                            startService(playIntent);
                        }
                    }
                }
            }
            break;

        // Cancelling works only through a bound cache service; there is no intent fallback.
        case 13: // cancel download
            if (playlist != null && audioCacheService != null)
            {
                playItem = playlist.getItem(itemIndex);
                if (playItem != null)
                {
                    audioCacheService.cancelDownload(playItem.uri);
                }
            }
            break;

        // Deletes the offline copy through the bound service, or with a DELETE intent when it is
        // not bound.
        case 19: // remove offline copy
            if (playlist != null)
            {
                playItem = playlist.getItem(itemIndex);
                if (playItem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(playItem.uri);
                    }
                    else
                    {
                        Intent playIntent = new Intent("com.mivorio.dev893587.app1028214.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);

                        playIntent.putExtra("com.mivorio.dev893587.app1028214.extra.FROM_URI", playItem.uri);

                        startService(playIntent);
                    }
                }
            }
            break;

        // Pause and stop act only on the row the service is currently playing from this list, so a
        // stale menu cannot pause another list's track.
        case 16:  // pause
            // if existing playlist is different, don't play!
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(itemIndex))
            {
                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
            break;

        case 17: // stop
            // if existing playlist is different, don't play!
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(itemIndex))
            {
                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
            break;

        // For the current track of the list being played, the service seeks to 0 and the stored
        // progress is reset. For any other row only the cache's stored progress is reset, so its
        // next play starts from the beginning. The rows are redrawn only when something changed.
        case 18: // start from beginning
        {
            boolean listNeedsRefresh = false;
            if (audioService != null && playlist != null)
            {
                // if existing playlist is different, don't play!
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(itemIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                    }
                    listNeedsRefresh = true;
                }
                else
                {
                    // can't modify service playlist, only cache playlist
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0); // start playback from beginning
                        listNeedsRefresh = true;
                    }
                }

                if (listNeedsRefresh)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
            break;
        }

        // Every group that reaches this point counts as handled, even when its checks stopped it
        // from doing anything.
        return true;
    }

    /**
     * The order matters: the controls are inflated and wired, the list view is set up, saved state
     * is restored, the launching intent is read, and only then is the list's source chosen,
     * because that choice depends on the restored flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio590963_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from the music_controls layout instead
            // of taking the stub's inflated id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelId == -1)
        {
            labelId = AppLabel.getLabelId(this);
        }

        boolean startProgress = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // startProgress is true when a metadata fetch was in flight at save time; it changes
            // the max age passed to loadPlaylist below.
            startProgress |= pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If this activity was started from a notification, don't automatically
        // play the track
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            if (savedInstanceState == null)
            {
                // The AutoPlayTrack extra is read only on a fresh start, so recreating the
                // activity, for example on rotation, does not restart the track.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is never pending after recreation or when opened from a notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable list is loaded from its file, with max age 0 if
        // a dialog flow was in progress; otherwise the list is built straight from the resource
        // arrays and shown at once.
        if (!Audio590963_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio590963_track_types,
                    R.array.Audio590963_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!(showingTrackInfo || startProgress) ? 86400000L : 0);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.audioFolder = "Audio590963/playlist_1028214_893587_590963";
                builder = builder.setResources(this, R.array.Audio590963_track_files,
                        R.array.Audio590963_track_titles,
                        R.array.Audio590963_track_descriptions,
                        R.array.Audio590963_track_types);
                builder.playlistTrigger = Playlist.PlaylistTrigger.AUTOMATIC;
                builder.shuffleMode = getShuffleModePref();
                builder.repeatMode = getRepeatModePref();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else // loading or expanding
        {
            // While the manager is busy, its broadcast will deliver the list. The expandable flag
            // is recomputed only on a fresh start, keeping the restored value otherwise, and the
            // spinner resumes if an expand is running.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio590963_track_types,
                        R.array.Audio590963_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio590963_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adParent = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.load(this, adParent);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 resolves the colors from the toolbar theme; onToolbarSwatchReady may recolor the
        // controls later.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the info dialog built around trackInfoView, and its OK and cancel both clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it while a task
     * runs cancels the task with interruption, clears the pending item and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case 2:  // Track info
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    showingTrackInfo = false;
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            };

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, clickListener)
                    .setOnCancelListener(cancelListener)
                    .create();
        }
        break;

        case 3:
        {
            // Please wait dialog
            ProgressDialog progDialog = new ProgressDialog(this);
            progDialog.setMessage(getString(R.string.getting_track_info));
            progDialog.setIndeterminate(true);
            dialog = progDialog;

            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
        }
        break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Share is forced onto the toolbar when enabled. Refresh is kept only when needRefreshAction
     * is set, and a spinner requested before the menu existed starts here. The superclass overload
     * receives the inflater and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reloads the banner into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adParent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, adParent);
    }

    /**
     * Cancels any metadata fetch and drops the service reference; unbinding and receiver cleanup
     * already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Share text prefers the service's now-playing text when it has a track, followed by the URI
     * for remote items. Otherwise it uses the list's current item, and finally the app label.
     * Refresh saves the scroll state before expanding again. Go-to-current scrolls only when the
     * service plays this list and the index is valid, and shows a toast otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.stop:
            handled = true;
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.share:
            handled = true;
            String shareText = "";
            if (audioService != null && audioService.hasTrack())
            {
                String audioTitle = audioService.getNowPlayingText();
                if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track)))
                {
                    shareText = getString(R.string.listening_to, audioTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (shareText.length() > 0)
                    {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            }
            else
            {
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = getNowPlayingText(currentItem);
                }
            }

            if (shareText.length() == 0)
            {
                String appLabel = AppLabel.getLabel(this, labelId);
                shareText = getString(R.string.listening_to, appLabel);
            }

            // Create Intent to share the text
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            break;

        case R.id.refresh:
            handled = true;
            savePlaylistState();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.goto_current_track:
            handled = true;
            if (isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex()))
            {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
                break;
            }
            Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
            break;

        // The shuffle items leave handled false, so the superclass also sees the selection after
        // the mode is applied.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        // Repeat items are applied and reported as handled only when a playlist exists.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        default:
            break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and list state each time the screen loses focus, so
     * refreshPlaylistAdapter can restore them.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each section's heading, line and text are shown with the stored value or
     * hidden when it is empty; an untitled track shows track_has_no_title. For dialog 3, the
     * metadata fetch for pendingTrackInfoItem starts, and its callbacks replace the progress
     * dialog with the info dialog or with a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case 2:  // Track info
            if (!showingTrackInfo || trackInfoView == null)
            {
                return;
            }

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null)
                {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null)
                {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null)
                {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the description has been laid out;
                    // scrolling before layout would have no content height to move through.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setVisibility(View.GONE);
                }
            }
            break;

        case 3:
            final AudioItem finalItem = pendingTrackInfoItem;
            // Without a pending item, for example after a failed fetch cleared it, only a toast is
            // posted and no fetch starts.
            if (finalItem == null)
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(Audio590963.this, R.string.unable_to_get_info, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                return;
            }

            if (finalItem.trackType.isLiveStream())
            {
                // Load HTML data
                String url = finalItem.uri;
                // A live stream whose last fetch failed is not fetched again; the dialog opens
                // with empty metadata, which shows the title alone.
                if (isNewHtml(url))
                {
                    pendingTrackInfoItem = finalItem;

                    ContentLoaderTask.RequestCallbacks listener = new ContentLoaderTask.RequestCallbacks()
                    {
                        @Override
                        public void onRequestComplete(TrackMetadata metadata)
                        {
                            showTrackInfo(finalItem, metadata);
                        }

                        @Override
                        public void onRequestFailed(String errorMessage)
                        {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Recording the failed URI makes the next info request for this stream
                            // skip the network.
                            lastBadHtml = finalItem.uri;
                            removeDialog(3);
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Toast.makeText(Audio590963.this, R.string.error_unable_to_get_track_metadata, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    };
                    StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(finalItem.uri);
                }
                else
                {
                    showTrackInfo(finalItem, TrackMetadata.empty());
                }
            }
            else
            {
                pendingTrackInfoItem = finalItem;

                ContentLoaderTask.RequestCallbacks listener = new ContentLoaderTask.RequestCallbacks()
                {
                    @Override
                    public void onRequestComplete(TrackMetadata metadata)
                    {
                        showTrackInfo(finalItem, metadata);
                    }

                    @Override
                    public void onRequestFailed(String errorMessage)
                    {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Toast.makeText(Audio590963.this, R.string.error_unable_to_get_track_metadata, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                };

                // Asset tracks are read through a file descriptor opened from the app's assets;
                // any other non-live item is fetched remotely by URI.
                if (finalItem.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetTask;

                    try
                    {
                        String uri = finalItem.uri;
                        String audioFolder = playlist.audioFolder;
                        // A non-empty folder prefixes the URI with a slash. For example, folder
                        // "Audio590963/playlist_1028214_893587_590963" and URI "a.mp3" give that
                        // folder plus "/a.mp3", while an empty or null folder leaves "a.mp3"
                        // alone.
                        String assetPath = audioFolder != null && !"".equals(
                                audioFolder) ? audioFolder + "/" + uri : uri;

                        AssetFileDescriptor assetFile = getAssets().openFd(assetPath);
                        assetTask.execute(assetFile);
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the pending state is cleared and a
                        // posted toast removes the progress dialog, so no task is left running.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    Toast.makeText(Audio590963.this, R.string.unable_to_get_info, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
                else
                {
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(finalItem.uri);
                }
            }

            break;

        default:
            break;
        }
    }

    /**
     * Radio checks are refreshed from the preferences each time the menu opens; any repeat mode
     * other than ALL_TRACKS or ONE_TRACK checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // shuffle menu
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                int checkedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(checkedId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        // Repeat menu
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;

                default:
                    break;
                }
                MenuItem item = submenu.findItem(checkedId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Codes 1 to 3 come from setSoundWithPermissionCheck and are mapped back to their sound types.
     * A denial does nothing, and the pending fields are cleared after every result, including
     * codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable lists, the manager's last status decides what happens on return: EXPANDED
     * expands again, SAVED reloads the file with the max age, and any other status does nothing.
     * The banner is reloaded in both cases.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reload();

            PlaylistStatus status = Audio590963_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that an instance is being retained; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The dialog scroll offset is captured from the live
     * view only while the info dialog is showing; otherwise the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is re-read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is requested once per start/stop cycle, using the START action with player type
        // 0; onServiceConnected completes the setup.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.mivorio.dev893587.app1028214.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev893587.app1028214.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The three receivers are created and registered only when absent. onStop nulls them, so
        // each start registers a fresh set exactly once.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev893587.app1028214.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev893587.app1028214.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev893587.app1028214.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev893587.app1028214.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev893587.app1028214.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev893587.app1028214.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev893587.app1028214.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev893587.app1028214.Audio590963.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev893587.app1028214.Audio590963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev893587.app1028214.Audio590963.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev893587.app1028214.Audio590963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev893587.app1028214.Audio590963.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connects, so it normally shows the no-track state until
        // onServiceConnected calls it again.
        updateControls();
    }

    /**
     * The list is saved only when it is expandable and the manager is not already saving or
     * expanding. Then the sync task is cancelled, the service is unbound if a bind was requested,
     * and the receivers are unregistered. Cached views are dropped so the next start finds them
     * again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio590963_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the broadcast receivers as well
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int colorPrimary, final int toolbarTextColor)
    {
        // A colorPrimary of -1 leaves the control background alone. toolbarTextColor is still applied.
        if (colorPrimary != -1)
        {
            // Kept in toolbarColor and painted behind the player controls.
            toolbarColor = colorPrimary;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Negative positions, such as RecyclerView's -1 for a row without a position, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The row position becomes each item's id and the group id picks the action, which is how
     * onContextItemSelected recovers both. Ringtone is offered only on devices with a phone.
     * Nothing is added for an invalid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                if (item != null)
                {
                    menu.add(6, position,0, R.string.audio_context_menu_track_info);
                }
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularPhone())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Connection for the AudioService bind made in onStart or playTrack. On connect it refreshes
     * the controls and resumes the pause blink, then reconciles the two playlists. It may also
     * start a pending autoplay, and finally refreshes both indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            LocalBinder binder = (LocalBinder)service;
            // The service comes from the binder's stored reference; each later use checks
            // audioService for null.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateControls();

            // Blink the elapsed time while playback is paused
            if (audioService != null && isPlayingPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (titleBlinker != null)
                    {
                        titleBlinker.start();
                    }
                }
            }

            // Sync the service's playlist with this activity's playlist
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or with an empty one, takes this screen's list. When
                // both hold the same playlist, the screen adopts the service's object so both
                // share the current index and state. A different playlist is left alone on both
                // sides.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;

                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Unlike refreshPlaylistAdapter, this plays without checking whether the service
                // is stopped or paused. A requested track wins over the plain pending autoplay of
                // track 0, and both flags are cleared.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleModePref());
            updateRepeatIndicator(getRepeatModePref());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the bound flag is cleared. serviceBinding stays set, so onStop still calls
            // unbindService, and the stale audioService reference remains until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at a current data file and asked to load this
     * screen's own cache file.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            LocalBinder binder = (LocalBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio590963_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            audioCacheBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible; stopBlinking ends the
     * cycle and leaves it visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Updates the bar and elapsed time, then re-posts itself a second later while the service is
     * playing. The loop ends once playback stops, the service disconnects, or onStop drops the
     * seek bar. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null || seekBar == null)
            {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                // check again soon
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Does nothing until the elapsed-time view has been looked up; otherwise it stops the blinker
     * and makes sure the time is visible, since a tick may have left it hidden.
     */
    private void stopBlinking()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * progressWhenReady so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation()
    {
        boolean shouldStartWhenReady = true;

        if (refreshMenuItem != null)
        {
            shouldStartWhenReady = false;

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        progressWhenReady = shouldStartWhenReady;
    }

    /**
     * Also clears progressWhenReady, so a menu created afterwards does not start a spinner for
     * work that has already finished.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Re-reads every control from the service when it plays this list. Otherwise it resets the
     * controls to zero and no track. The seek bar is looked up again and its listener replaced on
     * every call, and a missing seek bar aborts the update.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        if (audioService != null && isPlayingPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                String currentTime = null;

                seekBar.setMax(audioService.getDuration());
                // The title is overwritten only when there is no title view yet or it shows
                // nothing useful, so an error or a broadcast text is not replaced on every
                // refresh.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);

                String totalTime;
                // An unknown duration of -1 shows 0:00 as the total.
                int max = audioService.getDuration();
                if (max != -1)
                {
                    totalTime = TimeFormatter.format(max);
                }
                else
                {
                    totalTime = "0:00";
                }
                setTotalTimeText(totalTime);

                if (audioService.isPlaying())
                {
                    // check again soon
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags seek; programmatic progress updates from the poller or
                    // broadcasts arrive with fromUser false.
                    if (fromUser && audioService != null)
                    {
                        // Only seek when this playlist is the one being played
                        if (isPlayingPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Pause shows while the service plays, and play shows otherwise.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // When this playlist is not playing, the controls reset to zero and "no track", and
            // the time stops blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlinking();

            // update adapter
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The list is stored in the manager's static field before the SAVE intent is started, since
     * the manager reads the list from there rather than from the intent. The result comes back as
     * PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev893587.app1028214.Audio590963.PlaylistManager.action.SAVE",
                null, this, Audio590963_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.FILENAME", "Audio590963_playlist.json");

        // Sync current playlist
        Audio590963_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }
}
