/*
 * Plays one playlist at a time as both a bound and a started service. Screens bind through onBind,
 * hand over the playlist with setPlaylist and read its state through the getters. Commands arrive
 * as intents in onStartCommand, which routes them to play, prepare, stop or loadPlaylist. prepare
 * resets the single MediaPlayer and prepares it asynchronously; onPrepared, onCompletion and
 * onError then carry playback on. Every state change goes through setPlaybackState, which copies
 * the state into the playlist, switches foreground mode and broadcasts it. The static
 * loadedPlaylist and modifiedPlaylistId are written on manager threads and read when a PLAY names
 * a playlist.
 */
package com.mivorio.dev893587.app1028214;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service. The screens bind it, hand it their playlist and drive it with started
 * intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT); it plays the tracks with a MediaPlayer and tells
 * what it does through local broadcasts. While it plays it is a foreground service whose
 * notification opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared. hasTrack counts only Playing and Paused,
     * so getPosition, getDuration and seekTo do nothing while Preparing or Stopped.
     */
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    /**
     * onStartCommand compares actions with equals, so a sender must use the full prefixed string,
     * for example through the get...Action methods.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev893587.app1028214.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "com.mivorio.dev893587.app1028214.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * send adds CATEGORY_DEFAULT to each of these, so a receiver's IntentFilter must list that
     * category or it never matches.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev893587.app1028214.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** The screens read it from the launch intent: opened from this notification, don't auto-play. */
    static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * The channel is created in onCreate, and only on API 26 and later; on older versions
     * NotificationCompat ignores the id.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    /**
     * Every startForeground call passes this same id, so the single notification is replaced in
     * place rather than stacked.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The playlist a manager loaded last. It is set before the manager's PLAYLIST_LOADED broadcast
     * goes out, so playback started without a screen (e.g. from a PLAYLIST_LOAD_INTENT) gets it.
     */
    static volatile Playlist loadedPlaylist;
    /** The id of the playlist a manager expanded last: a copy of it held for playback is out of date. */
    static volatile String modifiedPlaylistId;

    /** Where (ms) the next track that is prepared starts; used once, then back to 0. */
    public int startPosition;

    /**
     * This is the screens' own object, not a copy: setPlaybackState writes into its playbackState
     * field.
     */
    private Playlist playlist;
    /** The track loaded in the player (or last loaded); the playlist may be swapped under it. */
    private AudioItem currentItem;
    /**
     * Starts as Stopped, so the first PLAY always reaches prepare.
     */
    private PlaybackState playbackState = PlaybackState.Stopped;
    /** Null until a screen sets it: then each playlist keeps its own. */
    private Playlist.RepeatMode repeatMode;
    /** Play the requested track once the playlist being loaded arrives. */
    private boolean autoStart;
    /**
     * Taken from any bind or start intent that carries EXTRA_PLAYER_TYPE; otherwise the last value
     * is kept. It is echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    /**
     * Created on the first prepare and reset, never recreated, for later tracks; released only in
     * onDestroy.
     */
    private MediaPlayer player;
    private LocalBroadcastManager broadcaster;

    /** Waits for the playlist a PLAY asked a manager to load. */
    private BroadcastReceiver loadReceiver;
    /**
     * The request that loadReceiver waits for. A newer PLAY overwrites both fields, because
     * loadPlaylist unregisters the older receiver first.
     */
    private String loadPlaylistId;
    private int loadTrackIndex;

    /** Called on a playlist manager's worker thread when it has loaded a fresh saved playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
        // The volatile write makes the playlist visible to the main thread, where loadReceiver
        // reads it.
        loadedPlaylist = playlist;
    }

    /**
     * Called on a playlist manager's worker thread when it has expanded a playlist anew. It gets
     * the playlist as it was before expanding: its id tells which playlist has been modified.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        // Only the id is kept; holdsPlaylist compares it with the held playlist's id.
        modifiedPlaylistId = playlist.playlistId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26 (O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind without the extra keeps the current playerType. Each bind returns a new
        // LocalBinder around this service.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no command, so nothing happens.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // -1 when the extra is absent; play reads -1 as "the playlist's current track".
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // With no id, or when the held copy is current, play at once. Otherwise the manager
            // must deliver the playlist first: holding "A" and asked for "B", the service loads
            // "B".
            if (playlistId == null || holdsPlaylist(playlistId)) {
                play(index);
            } else {
                loadPlaylist(playlistId, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT), index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause that arrives while Preparing is dropped, and the track still starts once it
            // is prepared.
            if (playbackState == PlaybackState.Playing) {
                player.pause();
                setPlaybackState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The previous track is always prepared anew, even when advancePrev did not move.
            if (playlist != null) {
                playlist.advancePrev();
                prepare(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When advanceNext returns false, nothing changes and the current track keeps playing.
            if (playlist != null && playlist.advanceNext(Playlist.AddMode.MANUAL)) {
                prepare(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A load may still be pending; its receiver would otherwise outlive the service.
        if (loadReceiver != null) {
            broadcaster.unregisterReceiver(loadReceiver);
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    //--------------------------------------------------
    // Playback
    //--------------------------------------------------

    /** Plays that track of the playlist (-1: its current track, or the first), or resumes it if paused. */
    private void play(int index) {
        // Without a playlist, PLAY does nothing; a screen must call setPlaylist first, or
        // loadPlaylist must have delivered one.
        if (playlist == null) {
            return;
        }
        // With current index 3, index becomes 3; with current index -1 (no track chosen), it
        // becomes 0.
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // When getItem gives null, nothing changes, not even the current index.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Set before preparing, so that later advanceNext and advancePrev calls move from this
        // track.
        playlist.setCurrentIndex(index);
        // If the same track is already loaded (checked with AudioItem.isSameTrack), it is resumed
        // when paused and left alone when playing or preparing, so it does not restart from zero.
        if (playbackState != PlaybackState.Stopped && AudioItem.isSameTrack(item, currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                player.start();
                setPlaybackState(PlaybackState.Playing);
            }
            return;
        }
        prepare(item);
    }

    /** Loads the track into the player and prepares it; it starts playing once prepared. */
    private void prepare(AudioItem item) {
        if (item == null) {
            return;
        }
        // currentItem and the broadcasts come before the player is touched, so screens show the
        // new title even when loading fails, and fail's message names this track.
        currentItem = item;
        send(new Intent(BROADCAST_TRACK_CHANGED));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        // The first call creates the player and registers this service for its callbacks. The
        // partial wake lock keeps the CPU running during playback with the screen off.
        if (player == null) {
            player = new MediaPlayer();
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // reset returns a used player to its idle state, which setDataSource requires.
            player.reset();
        }
        try {
            if (item.isAsset()) {
                // Assets are opened at playlist.audioFolder + "/" + uri. MediaPlayer lets the
                // caller close the descriptor once setDataSource returns, so try-with-resources
                // closes it here.
                try (AssetFileDescriptor afd = getAssets().openFd(playlist.audioFolder + "/" + item.uri)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later on the player's
            // callback thread.
            player.prepareAsync();
            setPlaybackState(PlaybackState.Preparing);
        } catch (IOException e) {
            // A source that cannot be opened stops playback and broadcasts an error.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition is used for one track only. For example, 90000 seeks to 1:30 and is then
        // cleared to 0, so the following track starts from the beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setPlaybackState(PlaybackState.Playing);
    }

    /** The track ended: on to the next one by the repeat and shuffle modes, or stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply its repeat and shuffle rules. When it returns false
        // the service stops, which ends it unless screens are bound.
        if (playlist != null && playlist.advanceNext(Playlist.AddMode.AUTOMATIC)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void fail() {
        // stop does not clear currentItem, so the message below still names the track that failed.
        stop();
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.unable_to_play_track, getNowPlayingText())));
    }

    /**
     * reset keeps the player object for the next prepare. stopSelf ends the started part; a
     * service that screens still hold bound stays alive.
     */
    private void stop() {
        if (player != null) {
            player.reset();
        }
        setPlaybackState(PlaybackState.Stopped);
        stopSelf();
    }

    private void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        // Each Preparing or Playing change rebuilds the notification, which keeps its title
        // current. Paused leaves foreground but keeps the notification; Stopped removes it.
        if (state == PlaybackState.Preparing || state == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(state == PlaybackState.Stopped);
        }
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    /** The now-playing notification; it opens the playlist's screen (its id is the screen's class). */
    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setShowWhen(false);
        // playlistId doubles as the class name of the screen's activity; without one, tapping the
        // notification opens nothing.
        if (playlist != null && playlist.playlistId != null) {
            Intent screen = new Intent().setClassName(this, playlist.playlistId)
                    .putExtra(EXTRA_FROM_NOTIFICATION, true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With request code 0 and FLAG_UPDATE_CURRENT there is a single PendingIntent whose
            // extras are replaced each time. SINGLE_TOP hands the intent to a screen already on
            // top instead of creating another one.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void send(Intent broadcast) {
        // The category is added to every broadcast; see the rule on BROADCAST_PREFIX.
        broadcaster.sendBroadcast(broadcast.addCategory(Intent.CATEGORY_DEFAULT));
    }

    //--------------------------------------------------
    // A playlist that only its manager has: PLAY from a PendingIntent, without a screen
    //--------------------------------------------------

    private boolean holdsPlaylist(String playlistId) {
        // Example: holding "A" while modifiedPlaylistId is "A" gives false, so a PLAY for "A"
        // reloads it from the manager.
        return playlist != null && playlistId.equals(playlist.playlistId) && !playlistId.equals(modifiedPlaylistId);
    }

    /** Has the manager load the playlist, then plays the track when its PLAYLIST_LOADED comes. */
    private void loadPlaylist(String playlistId, String managerPrefix, PendingIntent loadIntent, int index) {
        // Without the manager's prefix or its PendingIntent the playlist cannot be fetched, so the
        // PLAY is dropped.
        if (managerPrefix == null || loadIntent == null) {
            return;
        }
        // Only one load waits at a time; the newer request replaces the older.
        if (loadReceiver != null) {
            broadcaster.unregisterReceiver(loadReceiver);
        }
        loadPlaylistId = playlistId;
        loadTrackIndex = index;
        // A screen's setAutoStart(false) before the playlist arrives cancels the play, but the
        // playlist is still installed.
        autoStart = true;
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The manager sets loadedPlaylist before it broadcasts. Loads of other playlists
                // are ignored, and the receiver stays registered.
                Playlist loaded = loadedPlaylist;
                if (loaded == null || !loadPlaylistId.equals(loaded.playlistId)) {
                    return;
                }
                broadcaster.unregisterReceiver(this);
                loadReceiver = null;
                // The freshly loaded copy is current, so the modified mark is cleared and the next
                // PLAY for this id finds it held.
                if (loadPlaylistId.equals(modifiedPlaylistId)) {
                    modifiedPlaylistId = null;
                }
                setPlaylist(loaded);
                if (autoStart) {
                    autoStart = false;
                    play(loadTrackIndex);
                }
            }
        };
        // The action is built from the manager's own prefix. The added category lets the filter
        // accept broadcasts that carry CATEGORY_DEFAULT.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(loadReceiver, filter);
        try {
            // If the PendingIntent was cancelled, no PLAYLIST_LOADED will come, so the receiver is
            // removed.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            broadcaster.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    //--------------------------------------------------
    // What the screens call
    //--------------------------------------------------

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // Once a screen has set a repeat mode, it overrides each newly set playlist's own
            // mode; until then the playlist keeps its own.
            playlist.followShuffleMode();
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
        }
    }

    public void setAutoStart(boolean autoStart) {
        // Read and cleared by loadReceiver when the requested playlist arrives.
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /** The title of the track loaded (or last loaded); "" when there is none. */
    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Playing a live stream. */
    public boolean isStreaming() {
        return isPlaying() && currentItem.trackType.isLiveStream();
    }

    /** A track is prepared in the player: playing or paused. */
    public boolean hasTrack() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    /** In ms; -1 without a track. */
    public int getPosition() {
        // hasTrack is true only after prepare, so the player exists whenever it is read here.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 without a track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // The broadcast carries the requested position, not the one the player settles on.
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The service-wide mode comes first, then the playlist's own, and OFF when there is
        // neither.
        if (repeatMode != null) {
            return repeatMode;
        }
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /** The repeat mode of whatever playlist the service plays, now and later. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when no playlist is set.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Screens build their command intents from these, so they do not need the action constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
