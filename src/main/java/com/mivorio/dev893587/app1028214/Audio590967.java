/*
 * Drives a playlist screen for audio tracks. A RecyclerView lists the tracks, a control bar plays,
 * pauses, seeks and steps through them, and a per-row context menu sets ringtones, shares, fetches
 * track info or manages cached downloads. Playback runs in AudioService, which is bound in onStart
 * and unbound in onStop; its state reaches the screen through direct calls on the bound instance
 * and through local broadcasts handled by AudioServiceReceiver. The playlist is either built
 * straight from resource arrays in onCreate or, when Playlist.isExpandable says so, loaded or
 * expanded by the playlist manager service. That result arrives through PlaylistManagerReceiver
 * and reaches the player through applyPlaylistToService. Shuffle and repeat modes live in shared
 * preferences and are read back by getShuffleMode and getRepeatMode whenever icons, menus or a new
 * playlist need them.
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
 * The activity is its own listener for the control buttons and for the adapter's row clicks and
 * row context menus, so button presses and row actions come back to onClick, onItemClick and
 * onCreateItemContextMenu on this instance.
 */
public class Audio590967 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener
{
    private static boolean flag = true;
    /**
     * One ParentChecker shared by every instance of the screen; isParentReachable returns its
     * isReachable answer for the key "material".
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * Last primary colour from onToolbarSwatchReady, painted as the background of the
     * music_controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Other code
     * compares it with the no_track string to tell a real title from the placeholder, and it is
     * saved in and restored from the instance bundle.
     */
    private String statusText;
    /**
     * The bound playback service, set by playerConnection and nulled in onDestroy.
     * onServiceDisconnected leaves it in place and clears only serviceBound, so callers test this
     * reference for null rather than the flag.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. Menu actions that need the cache check it for null and
     * otherwise start AudioCacheService with an equivalent intent, so they still work without a
     * binding.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass that reconciles cache states; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is zeroed for each new info result, captured from
     * the live ScrollView in onSaveInstanceState and applied again in onPrepareDialog after
     * layout.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are written by setTrackInfoFromMetadata, read by onPrepareDialog
     * to fill dialog 2, and carried across recreation in the instance bundle, so the dialog can be
     * rebuilt without repeating the lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in flight, or null. onPrepareDialog for dialog 3 reads it to start
     * the lookup, and a saved non-null value makes onCreate treat track info as active.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running lookup task. The lookup callbacks act only while it is non-null, so clearing it in
     * showTrackInfo, in the cancel of dialog 3 or in onDestroy makes late results be dropped.
     */
    ContentLoaderTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata lookup failed. hasNewHtml returns false for it,
     * so asking again for that stream shows empty info straight away. It is volatile because the
     * lookup's failure callback writes it.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the playlist manager service instead of being built in
     * place; it makes onRestart reload or re-expand the playlist and onStop save it.
     */
    private boolean playlistExpandable;
    /**
     * Set for a fresh launch that did not come from the notification. The first of
     * onServiceConnected or refreshPlaylistView to run with both a playlist and a service consumes
     * it, playing track 0 unless autoPlayTrackIndex names another track.
     */
    private boolean autoPlayOnLaunch;
    /**
     * Set when the activity is retained for a configuration change and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested while the refresh menu item did not exist yet;
     * onCreateOptionsMenu starts the animation once it finds the item. Saved in the instance
     * bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it from playlistExpandable or
     * restores it from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. Its OK button and its cancel clear
     * it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It may be a different object from the service's playlist;
     * isPlayingPlaylist compares the two with isSamePlaylist.
     */
    private Playlist playlist;
    private AudioCacheApi pendingCacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app label, -1 until onCreate looks it up. The share actions fall back to
     * that label when no track text is available.
     */
    int labelId = -1;
    /**
     * The ringtone request waiting on a permission, or -1 for none. Types 1, 2 and 3 stand for
     * ringtone, notification sound and alarm sound and are reused as permission request codes,
     * which lets onRequestPermissionsResult pick the ringtone kind from the code.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast already on
     * screen instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Tint for the player controls and time labels; applyThemeColors replaces this initial value
     * from the toolbar theme or the swatch colour.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state, derived in
     * applyThemeColors from the toolbar theme's secondary text colour.
     */
    private int toolbarIconColor = -536870913;
    /**
     * serviceBound turns true only when playerConnection reports a connection, while bindRequested
     * turns true as soon as bindService is called. onStart checks both so a bind in progress is
     * not repeated, and onStop unbinds only when bindRequested is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate which entries onCreateItemContextMenu adds and which entries
     * onContextItemSelected acts on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the share action is pinned to the action bar in onCreateOptionsMenu; when false the
     * item is removed from the menu.
     */
    private boolean shareActionShown = true;
    /**
     * Blink phase of the current time label: true means the next tick shows it, false means the
     * next tick hides it.
     */
    private boolean statusVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run there; used to move
     * dialog work out of lifecycle calls and lookup callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track requested by the launching intent's AutoPlayTrack extra on a fresh launch, or -1. It
     * takes priority over autoPlayOnLaunch and goes back to -1 once consumed, so it is acted on at
     * most once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Receives the bound AudioService, reconciles the screen's playlist with the one the service
     * already holds, and then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The audio service hands out its instance through a local binder
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            // serviceBound must be true before updatePlayerUi and playTrack run below; playTrack
            // would otherwise bind a second time.
            serviceBound = true;
            updatePlayerUi();
            // Restores the paused look when the service is already paused on this playlist at
            // connect time.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives the screen's playlist; a
                // non-empty one is left alone unless it is the same playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Same playlist: the screen adopts the service's instance so its current index
                    // and playback state match what is playing, and the adapter is pointed at that
                    // instance.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // startPosition 0 and autoStart false hand the list over without making
                        // the service start on its own; playback here begins only from the
                        // auto-play step below.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // Example: launched with AutoPlayTrack 4 and autoPlayOnLaunch true, this plays
                // track 4 and clears both, so track 0 is not played as well.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnLaunch = false;
                } else
                if (autoPlayOnLaunch)
                {
                    playTrack(0);
                    autoPlayOnLaunch = false;
                }
            }
            // The indicators are redrawn even when the playlist or the service is missing, from
            // the stored modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache service is told its current file first and is then asked to load this
            // screen's own cache file.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Audio590967_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingCacheBinding = null;
        }
    };
    // Toggles the current time label so it blinks while playback is paused
    private Blinker blinkTask = new Blinker(new Runnable() {
        public final void run()
        {
            // Runs as the Blinker's tick. Example: with statusVisible false the label is hidden
            // and the flag flips to true, so the next tick shows it again.
            if (currentTimeView != null)
            {
                int visibility;
                if (statusVisible)
                    visibility = View.VISIBLE;
                else
                    visibility = View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                statusVisible = true ^ statusVisible;
            }
        }

    }
);
    /**
     * Polls the service once a second while it plays and stops rescheduling as soon as isPlaying
     * is false, so a pause or stop ends the loop; updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run()
        {
            if (audioService == null || seekBar == null)
                return;
            int position = audioService.getPosition();
            // -1 means the service has no position yet; the label then reads 0:00.
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else
            {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(Audio590967.this.progressUpdater, 1000L);
        }

    }
;

    /**
     * Returns the lowercased string audio_event; the analytics call sites invoke it next to
     * getActivityTitleForAnalytics.
     */
    private static String getEventName()
    {
        return (new StringBuilder("Audio")).append("_event").toString().toLowerCase();
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for error toasts. Any other value
     * throws IllegalArgumentException, so callers may pass only the ringtone, notification and
     * alarm types.
     */
    private String getSetTypeLabel(int ringtoneType)
    {
        int labelResId;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            labelResId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            labelResId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            labelResId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelResId);
    }

    /**
     * Builds the share line for a track: the title with its non-empty artist, album and year in
     * brackets, separated by commas, then the uri for remote items. Example: title Song, artist
     * Ann, no album and year 1999 give Song (Ann, 1999), followed by a space and the uri when the
     * item is remote. With no title the uri alone is used, and a null item leaves the text empty
     * before it goes into the listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                boolean hasAlbum = true;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if (album == null || album.length() <= 0)
                    hasAlbum = false;
                boolean hasYear;
                if (year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                if (hasArtist || hasAlbum || hasYear)
                {
                    // The bracket opens only when at least one part is present, so a bare title
                    // gets no empty brackets.
                    title = title + " (";
                    if (hasArtist)
                    {
                        title = title + artist;
                        if (hasAlbum)
                            title = title + ", " + album;
                        if (hasYear)
                            title = title + ", " + year;
                    } else
                    if (hasAlbum)
                    {
                        title = title + album;
                        if (hasYear)
                            title = title + ", " + year;
                    } else
                    if (hasYear)
                        title = title + year;
                    title = title + ")";
                }
                text = title;
                // Remote items also get their uri appended, after a space when there is a title.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        text = title + " ";
                    text = text + item.uri;
                }
            } else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Runs a ringtone request once storage permission is in place. The pending fields are stored
     * first because the rationale dialog and the permission request finish asynchronously, and the
     * dialog or onRequestPermissionsResult reads them back.
     */
    private void setRingtoneWithPermission(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingPermissionIndex = trackIndex;
        // Any result other than PERMISSION_GRANTED asks for storage permission first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the explanation comes first: OK requests the permission
            // with the pending type as request code, while Cancel, any other button or a dismissal
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio590967.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingPermissionType);
                            return;

                        default:
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            return;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }

                }
);
                return;
            }
            // No rationale needed: the type itself is the request code, so
            // onRequestPermissionsResult case 1, 2 or 3 picks the matching ringtone kind.
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, type);
            return;
        }
        // Permission already held: the type is translated to its RingtoneManager constant and the
        // request runs now; an unknown type does nothing. The pending fields are cleared either
        // way.
        switch (type)
        {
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
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge as
     * MAX_AGE_MILLISECS. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev893587.app1028214.Audio590967.PlaylistManager.action.LOAD", null, this, Audio590967_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.FILENAME", "Audio590967_playlist.json");
        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Turns a lookup result into the strings the info dialog shows. Metadata that is non-null and
     * not the TrackMetadata.empty() instance (compared by reference) produces a status block with
     * one line each for online state, current and unique listeners, peak listeners, maximum
     * listeners and bitrate. Otherwise the block is empty and its section hides.
     */
    private void setTrackInfoFromMetadata(AudioItem item, TrackMetadata metadata)
    {
        String s;
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String property = System.getProperty("line.separator");
            // With a song title the title reads: title, two line breaks, song title. Without one
            // it is the title alone.
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + property + property + metadata.getSongTitle() : item.title;
            s = (new StringBuilder()).append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property).append(getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
            })).append(property).append(getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(metadata.peakListeners)
            })).append(property).append(getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(metadata.maxListeners)
            })).append(property).append(getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(metadata.bitrate)
            })).toString();
        } else
        {
            trackInfoTitle = item.title;
            s = "";
        }
        trackInfoShoutcast = s;
        // Artist, album and year are cleared on each result, so onPrepareDialog hides those
        // sections; only the title, the status block and the description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the lookup callbacks and the error paths. The task fields are cleared at once so
     * further callbacks for the same lookup are ignored, while the dialog swap is posted to the
     * handler and runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {

                public final void run()
                {
                    // Progress dialog 3 is taken down before info dialog 2 is filled and shown.
                    removeDialog(3);
                    setTrackInfoFromMetadata(item, metadata);
                    // A new result opens at the top of its scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }

            }
);
    }

    // The lookup behind the progress dialog is over
    void hideInfoProgress()
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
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
     * Sequential mode gets the plain icon in the inactive tint and shuffle gets the accent tint;
     * the colour filter set after the switch applies to both cases.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shufflemode)
    {
        ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imagebutton != null)
        {
            int i;
            switch (shufflemode)
            {
            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                i = toolbarIconColor;
                break;

            case SHUFFLE:
                i = accentColor;
                break;

            default:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imagebutton.setColorFilter(i, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the screen's playlist and the service's, updates the
     * indicator, persists the mode under PLAYLIST_MODE and shows the message as a toast when one
     * is given. The options menu passes null, so it gets no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shufflemode, String s)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shufflemode;
            // Switching to shuffle reorders the screen's list and redraws the rows; switching back
            // only changes the mode field here.
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        Playlist playlist1;
        if (audioService != null)
            playlist1 = audioService.getPlaylist();
        else
            playlist1 = null;
        if (playlist1 != null)
        {
            playlist1.shuffleMode = shufflemode;
            // The service's playlist is reshuffled separately only when its content differs from
            // the screen's playlist, or when the screen has no playlist.
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !playlist1.isSameContent(playlist) : true))
                playlist1.shuffle();
        }
        updateShuffleIcon(shufflemode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                // commit writes synchronously, so the mode is on disk before getShuffleMode reads
                // it again.
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * One-track repeat uses the repeat-one drawable. One-track and all-tracks both end with the
     * accent tint from the filter set after the switch, and off uses the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatmode)
    {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageview != null)
        {
            int i;
            switch (repeatmode)
            {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                i = toolbarIconColor;
                break;

            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                i = accentColor;
                break;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                i = accentColor;
                break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageview.setColorFilter(i, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and to the screen's playlist, updates the indicator
     * and stores the name under REPEAT_MODE, where getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIcon(repeatmode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * The same click listener serves both buttons, so it must tell them apart by its which
     * argument; the cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the caller reports playing and
     * the service is on this playlist, so playback of another playlist leaves play visible. Each
     * button is found on first use and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the cache
     * service resolves for it exists on disk.
     */
    private boolean checkForFile(String s)
    {
        return cacheService != null && s != null && s.length() > 0 && new File(cacheService.getFilePath(s)).exists();
    }

    /**
     * False for null and for the uri whose lookup last failed; any other uri counts as new.
     */
    private boolean hasNewHtml(String s)
    {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Explains the need to change system settings and, on OK, opens the system write-settings page
     * for this package with request code 50. onActivityResult continues from the pending fields
     * when the user returns; Cancel or dismissal clears them.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingPermissionIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                    return;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev893587.app1028214"));
                    startActivityForResult(intent, 50);
                    return;

                default:
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                    return;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }

        }
);
    }

    // Adopts the loaded playlist in the service, keeping the track that is currently playing
    private void applyPlaylistToService(Playlist newPlaylist)
    {
        // Nothing happens without both a service and a new playlist. A service that holds no
        // playlist simply receives the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.reseed();
                // When isSame reports that the service's playlist differs from the screen's
                // previous one, the new list is accepted only if isSamePlaylist matches, and the
                // track being played is carried into it.
                if (!current.isSame(playlist))
                {
                    if (!current.isSamePlaylist(newPlaylist))
                        return;
                    // The service's own current index is kept while it still points at the item
                    // being played; otherwise that item is looked up in the new list by item, then
                    // by uri. Example: index 2 no longer matches the playing item, indexOf finds
                    // that item at 5 in the new list, and the new list's current index becomes 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if (audioitem != null)
                        {
                            index = newPlaylist.indexOf(audioitem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(audioitem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index the new list cannot hold, including -1 from a failed lookup, leaves
                    // the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list inherits the service's playback state before it replaces the old
                // list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The list is swapped without a play request, with startPosition reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text and then given
     * each new message.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Tints the control bar. An argument of -1 means no colour was supplied: the accent then comes
     * from the text colour of the toolbar_theme attribute, or stays as it was when that attribute
     * is absent. toolbarIconColor starts as the accent and is replaced by getSecondaryTextColor of
     * the toolbar theme when that theme exists.
     */
    private void applyThemeColors(int i)
    {
        if (i == -1)
        {
            int j = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (j != 0)
            {
                i = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, j));
                accentColor = i;
            }
        } else
        {
            accentColor = i;
        }
        toolbarIconColor = accentColor;
        int k = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (k != 0)
            toolbarIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, k), accentColor);
        ImageView imageview = (ImageView)findViewById(R.id.play);
        if (imageview != null)
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview1 = (ImageView)findViewById(R.id.pause);
        if (imageview1 != null)
            imageview1.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView)findViewById(R.id.track_title);
        if (textview != null)
            textview.setTextColor(accentColor);
        TextView textview1 = (TextView)findViewById(R.id.time_current);
        if (textview1 != null)
            textview1.setTextColor(accentColor);
        ImageView imageview2 = (ImageView)findViewById(R.id.prev);
        if (imageview2 != null)
            imageview2.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview3 = (ImageView)findViewById(R.id.next);
        if (imageview3 != null)
            imageview3.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview4 = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageview4 != null)
            imageview4.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview5 = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageview5 != null)
            imageview5.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        TextView textview2 = (TextView)findViewById(R.id.time_total);
        if (textview2 != null)
            textview2.setTextColor(accentColor);
    }

    /**
     * Validates the request and hands it to SetRingtoneService. The checks run in order: mounted
     * external storage, a playlist, a valid index, not a live stream, and telephony for the
     * ringtone type. The first failure shows a long toast and stops; success starts the service
     * with the item, the playlist's audio folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType)
    {
        if (!"mounted".equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        if (playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);
        else
            item = null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.trackType.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs telephony. Notification and alarm sounds can be set
        // without it.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev893587.app1028214.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev893587.app1028214.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        intent.putExtra("com.mivorio.dev893587.app1028214.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setTotalTime(String s)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * Plays a row: the screen's playlist is marked at the index, handed to the service, and the
     * service gets a play intent carrying TRACK_INDEX. Nothing happens when the adapter has no
     * item for the index or no service is bound.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        // The item comes from the adapter, so without an adapter the track is not played even if
        // the playlist holds it.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null)
            item = (AudioItem)adapter.getItem(trackIndex);
        else
            item = null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev893587.app1028214.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forgetting the title view makes the next updatePlayerUi take the title from the
            // service's now-playing text instead of keeping the old one.
            trackTitleView = null;
            // If not yet connected, the same intent is used to bind, and playerConnection
            // refreshes the bar once the connection arrives.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTime(String s)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * statusText is stored before the view lookup, so the text survives in the bundle even when
     * the view is missing.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The builder
     * carries only folder, trigger, modes and id; the manager gets the resource ids for files,
     * titles, descriptions and track types, expands them and saves to the playlist file because
     * SAVE_AFTER_EXPANDING is set. A PLAYLIST_EXPANDED or ERROR broadcast later stops the refresh
     * animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev893587.app1028214.Audio590967.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio590967_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.audioFolder = "Audio590967/playlist_1028214_893587_590967";
        playlistbuilder.playlistTrigger = Playlist.PlaylistTrigger.AUTOMATIC;
        playlistbuilder.shuffleMode = getShuffleMode();
        playlistbuilder.repeatMode = getRepeatMode();
        playlistbuilder.playlistId = getClass().getName();
        // The shell playlist is handed over through the manager's static setter before the expand
        // intent is started.
        Audio590967_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.FILES_RES_ID", R.array.Audio590967_track_files);
        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio590967_track_titles);
        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio590967_track_descriptions);
        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio590967_track_types);
        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.FILENAME", "Audio590967_playlist.json");
        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Points the adapter at the current playlist, scrolls to the row saved by savePlaybackPosition
     * and then settles any pending auto-play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio590967));
        } else
        {
            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistadapter != null)
                playlistadapter.setPlaylist(playlist);
        }
        // getPreferences is this activity's own preferences file, separate from the getPrefs file
        // that holds the modes; listIndex defaults to 0.
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
        // Auto-play fires only if the service is stopped, or paused on a different playlist, so a
        // track the service is already handling is not restarted. Example: the service is paused
        // on this same playlist, so nothing plays, yet the request is still cleared.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            } else
            {
                if (!autoPlayOnLaunch)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            autoPlayOnLaunch = false;
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes, separate from the activity's
     * getPreferences file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev893587.app1028214.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored. valueOf throws
     * IllegalArgumentException on a stored name the enum does not define. The playlist and service
     * fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.RepeatMode repeatmode;
        if (sharedpreferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            repeatmode = null;
        if (repeatmode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeatmode = Playlist.RepeatMode.OFF;
        }
        return repeatmode;
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when nothing is stored. valueOf
     * throws IllegalArgumentException on an unknown stored name, and the playlist and service
     * fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.ShuffleMode shufflemode;
        if (sharedpreferences != null)
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            shufflemode = null;
        if (shufflemode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    /**
     * Stores the first fully visible row as listIndex (0 when no row is fully visible), plus the
     * playlist's playback state name and current track, in one synchronous commit. Nothing is
     * written before the layout manager exists.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", i);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The check that gates most service interaction: true only when a service is bound and holds a
     * playlist that isSamePlaylist matches with this screen's. Playback of another playlist makes
     * it false.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from Android M on; on older versions the method returns
     * true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        // "phone" is Context.TELEPHONY_SERVICE. A missing
        // TelephonyManager counts as having telephony.
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu already holds it; otherwise it records
     * the request in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        boolean flag;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            flag = false;
        } else
        {
            flag = true;
        }
        startProgressWhenReady = flag;
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Collapses the action view and drops any pending start request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Brings the control bar in line with the service. Without a service on this playlist the bar
     * resets to 0:00, the no_track title and a disabled seek bar. Otherwise it loads duration,
     * position and title, starts the one-second progress loop while playing, and installs the seek
     * listener.
     */
    private void updatePlayerUi()
    {
        // Looked up anew on each call because onStop clears it; without the seek bar nothing is
        // updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService == null || !isPlayingPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } else
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                // The seek bar works in the service's position units with the duration as maximum,
                // so progress values pass straight to seekTo.
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the view was forgotten, no status is stored or
                // the placeholder is showing, so a title set by a broadcast is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                String totalTime;
                if (duration != -1)
                    totalTime = TimeFormatter.format(duration);
                else
                    totalTime = "0:00";
                setTotalTime(totalTime);
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else
            {
                seekBar.setProgress(0);
            }
            // The listener is set again on each refresh. User drags seek the service only while it
            // still plays this playlist, but the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekbar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekbar)
                {
                }

            }
);
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter and asks it to save
     * under the playlist file name; the manager answers with a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev893587.app1028214.Audio590967.PlaylistManager.action.SAVE", null, this, Audio590967_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.FILENAME", "Audio590967_playlist.json");
        Audio590967_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the Blinker that toggles the current time label.
     */
    private void startBlinking()
    {
        if (blinkTask != null)
            blinkTask.start();
    }

    /**
     * Stopping needs the time view, which is then forced visible so the label does not stay hidden
     * mid-blink.
     */
    private void stopBlinking()
    {
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Row taps play the tapped index; a negative position is ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id the row position, which
     * onContextItemSelected decodes. The track info entry (group 6) needs a non-null item, and the
     * ringtone entry also needs telephony. An invalid position adds no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio590967_activity_title);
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

    /**
     * Class names of possible parent screens, read from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings page opened by requestWriteSettingsPermission. If
     * writing is now allowed and a request is pending, it resumes through
     * setRingtoneWithPermission, which may still ask for storage permission; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1)
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionIndex);
            } else
            {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar by view id.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands the screen's playlist to the service and asks it to play the current
            // index, or 0 without a playlist, with PLAYER_TYPE 0.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev893587.app1028214.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev893587.app1028214.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if (id == R.id.prev)
        {
            // With the service on this playlist, previous is left to the service; otherwise only
            // the current index of the screen's playlist moves back, the rows redraw, and nothing
            // plays. Next works the same way below.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else
            if (playlist != null)
            {
                playlist.advancePrev();
                RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                if (adapter1 != null)
                    adapter1.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else
            if (playlist != null)
            {
                playlist.advanceNext(Playlist.AddMode.MANUAL);
                RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                if (adapter2 != null)
                    adapter2.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between the two modes based on the stored mode and toasts
            // the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting
            // each step.
            Playlist.RepeatMode repeatmode = getRepeatMode();
            switch (repeatmode)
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

    /**
     * Decodes a context menu choice: the item id is the track index and the group id the action.
     * Group 6 opens track info; groups 1 to 4 set ringtone, notification or alarm sounds or share;
     * groups 11 to 19 drive playback and the download cache. A labelled break skips the analytics
     * calls and returns true at the end, while a plain break in the inner switch falls through to
     * them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        // -1 is no row, so the item belongs to the superclass.
        if (trackIndex == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        if (groupId != 6)
        {
            Intent shareIntent = null;
            int progressReset = 0;
            groups:
            switch (groupId)
            {
            // Ringtone, notification and alarm first need permission to change system settings;
            // without it the request goes through the settings page and resumes in
            // onActivityResult.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(1, trackIndex);
                    return true;
                }
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(2, trackIndex);
                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(3, trackIndex);
                    return true;
                }
                break;

            // Share uses describeItem, falls back to the app label text if that comes back empty,
            // and sends the result as plain text through ACTION_SEND.
            case 4:
                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppLabel.getLabel(this, labelId));
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            default:
                switch (groupId)
                {
                // Group 11 downloads a cacheable, non-live track and plays it once cached. The
                // play request is wrapped in a PendingIntent for AudioService's PLAY action with
                // the track index, playlist id, manager prefix, optional title and a second
                // PendingIntent that reloads the playlist file.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code from UniqueIdGenerator
                            // because Android ignores extras when matching PendingIntents; with a
                            // shared code a later request would get back an earlier one with its
                            // old extras.
                            int requestCode = UniqueIdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev893587.app1028214.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev893587.app1028214.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev893587.app1028214.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.mivorio.dev893587.app1028214.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                            playIntent.putExtra("com.mivorio.dev893587.app1028214.extra.PLAYLIST_MANAGER_PREFIX", Audio590967_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev893587.app1028214.extra.TITLE", title);
                            Intent loadIntent = Audio590967_PlaylistManager.createLoadIntent(this, "Audio590967_playlist.json");
                            playIntent.putExtra("com.mivorio.dev893587.app1028214.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIdGenerator.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null)
                            {
                                // A bound cache service starts the download directly; otherwise
                                // AudioCacheService is started with the DOWNLOAD action and
                                // AUTOPLAY set.
                                if (cacheService != null)
                                {
                                    cacheService.startDownload(audioItem.uri, false, true, service);
                                    break;
                                }
                                Intent downloadIntent = new Intent("com.mivorio.dev893587.app1028214.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev893587.app1028214.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev893587.app1028214.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev893587.app1028214.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                                break;
                            }
                            // Reached only when getService returned null.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break groups;

                // Group 12 downloads a cacheable, non-live track without playing it, either
                // directly or through the DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(audioItem.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.mivorio.dev893587.app1028214.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev893587.app1028214.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev893587.app1028214.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break groups;

                // Group 13 cancels a download and needs the bound cache service.
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break groups;

                // Groups 14 and 15 both play the track.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    break;

                // Groups 16 and 17 pause or stop only when the row is the current track of the
                // playlist the service is playing; otherwise they do nothing and the method
                // returns true.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break groups;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break groups;

                // Group 18 resets a track's saved progress: for the playing track the service also
                // seeks to 0, and the cache entry's progress is reset when the cache service is
                // bound. The rows are redrawn only after a reset took place.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            progressReset = 1;
                        } else
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            progressReset = 1;
                        }
                        if (progressReset != 0)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break groups;

                // Group 19 deletes the cached file, directly or with the DELETE intent.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.mivorio.dev893587.app1028214.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev893587.app1028214.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break groups;

                default:
                    return super.onContextItemSelected(item);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
        } else
        if (playlist != null)
        {
            // Group 6: remembering the item and showing progress dialog 3 makes onPrepareDialog
            // start the metadata lookup.
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                gettingTrackInfoItem = audioItem;
                showDialog(3);
            }
        }
        return true;
    }

    /**
     * Builds the screen: inflates the control bar, wires the buttons, restores the track info and
     * status state, decides on auto-play, and then either builds the playlist in place or asks the
     * manager service for it.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio590967_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if (viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of replacing it with the stub's.
            viewstub.setInflatedId(View.NO_ID);
            if (viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imagebutton = (ImageButton)findViewById(R.id.prev);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        ImageButton imagebutton1 = (ImageButton)findViewById(R.id.next);
        if (imagebutton1 != null)
            imagebutton1.setOnClickListener(this);
        ImageButton imagebutton2 = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imagebutton2 != null)
            imagebutton2.setOnClickListener(this);
        ImageButton imagebutton3 = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imagebutton3 != null)
            imagebutton3.setOnClickListener(this);
        // Code elsewhere calls recyclerView.getAdapter() without a null check, so the layout must
        // provide this view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (labelId == -1)
            labelId = AppLabel.getLabelId(this);
        boolean trackInfoActive;
        if (bundle != null)
        {
            // trackInfoActive also turns true when a lookup was pending at save time, which
            // changes the max age used to load the playlist below.
            trackInfoActive = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                trackInfoActive = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            trackInfoActive = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            // AutoPlayTrack is read only on a fresh launch, so a restored activity does not replay
            // the requested track.
            if (bundle == null)
                autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else
        {
            fromNotification = false;
        }
        // Auto-play applies only to a fresh launch that did not come from the notification. A
        // restored or notification launch never auto-plays.
        autoPlayOnLaunch = bundle == null && !fromNotification;
        // When the manager is not mid-expansion, an expandable playlist is loaded through the
        // manager, and any other playlist is built in place from the four resource arrays and
        // shown at once.
        if (!Audio590967_PlaylistManager.isExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio590967_track_types, R.array.Audio590967_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge;
                // maxAge is 0x5265c00 while no track info is active, and 0 when the info dialog or
                // a pending lookup was restored.
                if (!showingTrackInfo && !trackInfoActive)
                    maxAge = 0x5265c00L;
                else
                    maxAge = 0L;
                loadPlaylist(maxAge);
            } else
            {
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.audioFolder = "Audio590967/playlist_1028214_893587_590967";
                Playlist.PlaylistBuilder playlistbuilder1 = playlistbuilder.setResources(this, R.array.Audio590967_track_files, R.array.Audio590967_track_titles, R.array.Audio590967_track_descriptions, R.array.Audio590967_track_types);
                playlistbuilder1.playlistTrigger = Playlist.PlaylistTrigger.AUTOMATIC;
                playlistbuilder1.shuffleMode = getShuffleMode();
                playlistbuilder1.repeatMode = getRepeatMode();
                playlistbuilder1.playlistId = getClass().getName();
                playlist = playlistbuilder1.build();
                refreshPlaylistView();
            }
        } else
        {
            // During an expansion the playlist arrives later by broadcast; a fresh launch
            // recomputes the flags, and a running load restarts the refresh animation.
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio590967_track_types, R.array.Audio590967_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio590967_PlaylistManager.isLoading(this))
                startRefreshAnimation();
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 makes applyThemeColors take colours from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 the lookup progress; filling the views and starting
     * the lookup happen in onPrepareDialog, which Android calls on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case 2:
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its children.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new android.support.v7.app.AlertDialog.Builder(this)).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    showingTrackInfo = false;
                }

            }
).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }

            }
).create();

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog cancels the lookup and clears both task
                    // fields, so its callbacks drop any result; removeDialog discards the dialog
                    // instance.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }

            }
);
            return progressDialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Pins or removes the share action and keeps the refresh item only when needRefreshAction is
     * set. A refresh animation requested before the menu existed starts here, once refreshMenuItem
     * is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionShown)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null)
                {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A running lookup is cancelled and its references dropped before the activity goes away, and
     * audioService is cleared so later null checks treat the service as gone.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items left unhandled here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            // Scrolls to the playing row only when the service plays this playlist and its current
            // index is valid; otherwise a toast says there is no current track.
            if (isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex()))
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Refresh saves the list position first, then rebuilds the playlist from resources through
        // expandPlaylist.
        case R.id.refresh:
            savePlaybackPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // The repeat submenu items need a playlist; without one they go to the superclass. No
        // toast is shown for them.
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        // Share text comes from the service's now-playing text unless it is the placeholder, plus
        // the uri for a remote track; failing that, from describeItem of the playlist's current
        // item; failing that, from the app label. Example: now playing Song from a remote stream
        // gives the listening_to text for Song, a space and the stream uri.
        case R.id.share:
        {
            String text = "";
            if (audioService != null && audioService.hasTrack())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, nowPlaying);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + currentItem.uri;
                }
            } else
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = describeItem(playlist.getCurrentItem());
            }
            if (text.length() == 0)
                text = getString(R.string.listening_to, AppLabel.getLabel(this, labelId));
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            startActivity(intent);
            handled = true;
            break;
        }

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * The list position and playback state are saved on each pause, and retainingInstance is
     * reset.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2: each section (heading, rule line and text) shows only when its string is
     * non-empty, and the title falls back to track_has_no_title. Dialog 3: the lookup for
     * gettingTrackInfoItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textview = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textview != null)
                {
                    String s;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        s = trackInfoTitle;
                    else
                        s = getString(R.string.track_has_no_title);
                    textview.setText(s);
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view1 = trackInfoView.findViewById(R.id.artist_line);
                TextView textview1 = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (view1 != null)
                        view1.setVisibility(View.VISIBLE);
                    if (textview1 != null)
                    {
                        textview1.setText(trackInfoArtist);
                        textview1.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (view1 != null)
                        view1.setVisibility(View.GONE);
                    if (textview1 != null)
                        textview1.setVisibility(View.GONE);
                }
                View view2 = trackInfoView.findViewById(R.id.album_heading);
                View view3 = trackInfoView.findViewById(R.id.album_line);
                TextView textview2 = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (view2 != null)
                        view2.setVisibility(View.VISIBLE);
                    if (view3 != null)
                        view3.setVisibility(View.VISIBLE);
                    if (textview2 != null)
                    {
                        textview2.setText(trackInfoAlbum);
                        textview2.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (view2 != null)
                        view2.setVisibility(View.GONE);
                    if (view3 != null)
                        view3.setVisibility(View.GONE);
                    if (textview2 != null)
                        textview2.setVisibility(View.GONE);
                }
                View view4 = trackInfoView.findViewById(R.id.year_heading);
                View view5 = trackInfoView.findViewById(R.id.year_line);
                TextView textview3 = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (view4 != null)
                        view4.setVisibility(View.VISIBLE);
                    if (view5 != null)
                        view5.setVisibility(View.VISIBLE);
                    if (textview3 != null)
                    {
                        textview3.setText(trackInfoYear);
                        textview3.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (view4 != null)
                        view4.setVisibility(View.GONE);
                    if (view5 != null)
                        view5.setVisibility(View.GONE);
                    if (textview3 != null)
                        textview3.setVisibility(View.GONE);
                }
                View view6 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View view7 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textview4 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (view6 != null)
                        view6.setVisibility(View.VISIBLE);
                    if (view7 != null)
                        view7.setVisibility(View.VISIBLE);
                    if (textview4 != null)
                    {
                        textview4.setText(trackInfoShoutcast);
                        textview4.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (view6 != null)
                        view6.setVisibility(View.GONE);
                    if (view7 != null)
                        view7.setVisibility(View.GONE);
                    if (textview4 != null)
                        textview4.setVisibility(View.GONE);
                }
                View view8 = trackInfoView.findViewById(R.id.description_heading);
                View view9 = trackInfoView.findViewById(R.id.description_line);
                TextView desc = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (view8 != null)
                        view8.setVisibility(View.VISIBLE);
                    if (view9 != null)
                        view9.setVisibility(View.VISIBLE);
                    if (desc != null)
                    {
                        desc.setText(trackInfoDescription);
                        desc.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout has measured the new text;
                        // ScrollView clamps scrollTo to the content it has at the time of the
                        // call.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {

                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            }
);
                        return;
                    }
                } else
                {
                    if (view8 != null)
                        view8.setVisibility(View.GONE);
                    if (view9 != null)
                        view9.setVisibility(View.GONE);
                    if (desc != null)
                        desc.setVisibility(View.GONE);
                }
            }
            return;
        }
        if (id == 3)
        {
            // Without an item there is nothing to look up, so removal of dialog 3 is posted to run
            // after this prepare call.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null)
            {
                // Live streams use StreamMetadataTask unless their uri is the one that failed last
                // time; that uri shows empty info at once.
                if (item.trackType.isLiveStream())
                {
                    if (hasNewHtml(item.uri))
                    {
                        gettingTrackInfoItem = item;
                        ContentLoaderTask.RequestCallbacks streamListener = new ContentLoaderTask.RequestCallbacks() {

                            public final void onRequestProgress(long bytes, long total)
                            {
                            }

                            public final void onRequestFailed(String s)
                            {
                                if (trackInfoTask != null)
                                {
                                    // Remember the stream so the metadata lookup is skipped next time
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            }

                            public final void onRequestComplete(TrackMetadata metadata)
                            {
                                if (trackInfoTask != null)
                                    showTrackInfo(item, metadata);
                            }

                        };
                        StreamMetadataTask streammetadatatask = new StreamMetadataTask(streamListener);
                        trackInfoTask = streammetadatatask;
                        streammetadatatask.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                gettingTrackInfoItem = item;
                ContentLoaderTask.RequestCallbacks remotecontentloadertasklistener = new ContentLoaderTask.RequestCallbacks() {

                    public final void onRequestProgress(long bytes, long total)
                    {
                    }

                    public final void onRequestFailed(String s)
                    {
                        if (trackInfoTask != null)
                            showTrackInfo(item, TrackMetadata.empty());
                    }

                    public final void onRequestComplete(TrackMetadata metadata)
                    {
                        if (trackInfoTask != null)
                            showTrackInfo(item, metadata);
                    }

                };
                // Asset tracks are opened from the app's assets under the playlist's audio folder.
                // Example: folder music and uri a.mp3 open music/a.mp3, while a null or empty
                // folder opens a.mp3 itself.
                if (item.isAsset())
                {
                    AssetMetadataTask assetmetadatatask = new AssetMetadataTask(remotecontentloadertasklistener);
                    trackInfoTask = assetmetadatatask;
                    try
                    {
                        String s = item.uri;
                        String folder = playlist.audioFolder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + s : s;
                        assetmetadatatask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch (IOException ioexception)
                    {
                        // An asset that cannot be opened clears the task fields and posts empty
                        // info, so the info dialog still appears.
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null)
                            handler.post(new Runnable() {

                                public final void run()
                                {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }

                            }
);
                        return;
                    }
                }
                // Any other track goes through RemoteMetadataTask with its uri.
                RemoteMetadataTask remotemetadatatask = new RemoteMetadataTask(remotecontentloadertasklistener);
                trackInfoTask = remotemetadatatask;
                remotemetadatatask.execute(new String[] {
                    item.uri
                });
                return;
            }
            if (handler != null)
                handler.post(new Runnable() {

                    public final void run()
                    {
                        removeDialog(3);
                    }

                }
);
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; a repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if (menuitem != null)
        {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null)
            {
                MenuItem menuitem2 = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuitem2 != null)
                    menuitem2.setChecked(true);
            }
        }
        MenuItem menuitem1 = menu.findItem(R.id.repeat_mode);
        if (menuitem1 != null)
        {
            SubMenu submenu1 = menuitem1.getSubMenu();
            if (submenu1 != null)
            {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int i = R.id.repeat_mode_off;
                switch (repeatmode)
                {
                case ONE_TRACK:
                    i = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    i = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem menuitem3 = submenu1.findItem(i);
                if (menuitem3 != null)
                    menuitem3.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setRingtoneWithPermission, which uses the ringtone kind as request
     * code; only a first result of PERMISSION_GRANTED runs the request for the stored index. Other
     * codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            // A denied or empty result does nothing, but the pending fields are still cleared below.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Back from the background, an expandable playlist is refreshed according to the manager's
     * last status: EXPANDED re-expands from resources, SAVED reloads the file with max age
     * 0x5265c00, and other statuses leave it as is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.reload();
            PlaylistStatus status = Audio590967_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(0x5265c00L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the last failed stream uri, the refresh flags and the title so
     * onCreate can rebuild the screen. The scroll offset is saved only while the info dialog
     * shows; otherwise none is stored and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (gettingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with the START action and registers the three local receivers. Each
     * receiver field is null only before registration or after onStop unregisters it, so a
     * receiver is not registered twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev893587.app1028214.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev893587.app1028214.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; playerConnection finishes the setup
            // once connected.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev893587.app1028214.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev893587.app1028214.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev893587.app1028214.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev893587.app1028214.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev893587.app1028214.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev893587.app1028214.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.mivorio.dev893587.app1028214.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev893587.app1028214.Audio590967.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.mivorio.dev893587.app1028214.Audio590967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.mivorio.dev893587.app1028214.Audio590967.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.mivorio.dev893587.app1028214.Audio590967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.mivorio.dev893587.app1028214.Audio590967.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentfilter2);
        }
        updatePlayerUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache pass, unbinds, unregisters the receivers, forgets views that updatePlayerUi looks up
     * again, and stops the blinking and the refresh animation.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio590967_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding happens only after a bind was requested; unbindService on a connection that
        // was not bound throws IllegalArgumentException.
        if (bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * A primary colour of -1 leaves the control bar background alone; the text colour goes to
     * applyThemeColors, where -1 means take the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int toolbarTextColor)
    {
        if (colorPrimary != -1)
        {
            toolbarColor = colorPrimary;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev893587.app1028214.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.mivorio.dev893587.app1028214.SetRingtoneService.ERROR".equals(action);
        }

    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace the screen's
     * playlist, take the stored modes, are offered to the service and redrawn; a file that could
     * not be loaded triggers an expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev893587.app1028214.Audio590967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean serviceTakesPlaylist;
                // Decided before the playlist is replaced: the service gets the new list directly
                // when it has no playlist or its playlist matches the screen's old one. Example: a
                // service playing another playlist gives false, so only applyPlaylistToService may
                // change what it holds.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    serviceTakesPlaylist = false;
                else
                    serviceTakesPlaylist = true;
                // The stored modes override whatever the loaded file held.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist loaded = Audio590967_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded playlist is sent back to be saved, now carrying the stored modes.
                    savePlaylist();
                    if (serviceTakesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The bar is redrawn, and a service paused on this playlist gets the blinking
                    // label.
                    updatePlayerUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
                return;
            }
            if ("com.mivorio.dev893587.app1028214.Audio590967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file: the playlist is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev893587.app1028214.Audio590967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a loaded playlist minus the save, since expandPlaylist asked
                // the manager to save after expanding; the refresh animation stops even when no
                // playlist came back.
                boolean serviceTakesPlaylist;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    serviceTakesPlaylist = false;
                else
                    serviceTakesPlaylist = true;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist expanded = Audio590967_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (serviceTakesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR broadcast is read further: a failed expansion stops the refresh
            // animation, and load or save failures leave the screen as it is. valueOf throws on a
            // status name PlaylistStatus does not define.
            if (!"com.mivorio.dev893587.app1028214.Audio590967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev893587.app1028214.Audio590967.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev893587.app1028214.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    /**
     * Follows the service's local broadcasts. Each one is ignored unless the service is playing
     * this screen's playlist, so playback of another playlist does not change this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            if ("com.mivorio.dev893587.app1028214.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev893587.app1028214.extra.STATE");
                // valueOf maps the STATE extra to a PlaybackState. Preparing shows the new title,
                // the pause button and a zeroed bar; Stopped resets the bar and blanks a real
                // title; Playing redraws the whole bar; Paused shows play and starts the blinking.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;

                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                // Rows are redrawn after each state change so the adapter can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // Position updates move the seek bar and time label; they are skipped while the seek
            // bar is unknown, as after onStop clears it.
            if ("com.mivorio.dev893587.app1028214.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev893587.app1028214.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            // An empty text shows the placeholder. A non-empty text while the service is stopped
            // becomes a blank, unless the placeholder is already showing. Example: a stopped
            // service sends Song while the title reads Song, so the title becomes blank.
            if ("com.mivorio.dev893587.app1028214.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev893587.app1028214.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
                return;
            }
            // Among the remaining actions only ERROR is handled; its message, when present,
            // replaces the title.
            if (!"com.mivorio.dev893587.app1028214.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev893587.app1028214.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev893587.app1028214.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }

    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Enclosing screen whose playlist and services the pass reads.
         */
        Audio590967 activity;

        /**
         * Walks the playlist and returns Boolean true when any cache entry changed. With a bound
         * playback service the pass also marks the current track's playing, streaming or paused
         * state; without one it only reconciles finished downloads with the files on disk.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                // Wi-Fi and network state are read once per pass. The loop checks isCancelled on
                // every item so onStop's cancel ends it early.
                boolean wifiConnected = ConnectivityUtils.isWifiConnected();
                boolean isOnline = ConnectivityUtils.isConnected();
                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The current item only matters when isCurrentPlaylist is also true, so no
                    // track counts as current while the service plays another playlist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Untracked uris have no cache entry and go straight to the playback
                            // marking below.
                            if (activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.completed)
                                {
                                    // A downloaded flag whose file is missing, or checked without
                                    // Wi-Fi, is cleared.
                                    if (!(wifiConnected && activity.checkForFile(cacheItem.filePath)))
                                    {
                                        activity.cacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                } else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (wifiConnected && activity.checkForFile(cacheItem.filePath))
                                        activity.cacheService.setCompleted(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading while online, if the track is
                                // cacheable and not a live stream.
                                if (isOnline && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.trackType.isLiveStream())
                                        activity.cacheService.downloadFile(item.uri);
                                } else
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused; a stopped service leaves the
                            // entry as it is.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else
                                if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without a playback service only the completed flag and the DOWNLOADED state
                    // are reconciled; the continue statements skip untouched entries, so changed
                    // turns true only after an update.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.cacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.completed)
                            {
                                if (wifiConnected && activity.checkForFile(cacheItem.filePath))
                                    continue;
                                activity.cacheService.setCompleted(uri, false);
                            } else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (wifiConnected && activity.checkForFile(cacheItem.filePath))
                                    activity.cacheService.setCompleted(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Rows are redrawn only when the pass was not cancelled, something changed and the
         * recycler view exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            if (!isCancelled() && ((Boolean)result).booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
