package com.mivorio.dev893587.app1028214;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. For now it holds the playback states and what the playlist managers hand
 * it; binding, the started intents and playback with a MediaPlayer are added by the playback work.
 */
public class AudioService extends Service {
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    /**
     * The playlist a manager loaded last. It is set before the manager's PLAYLIST_LOADED broadcast
     * goes out, so playback started without a screen (e.g. from a PLAYLIST_LOAD_INTENT) gets it.
     */
    static volatile Playlist loadedPlaylist;
    /** The id of the playlist a manager expanded last: a copy of it held for playback is out of date. */
    static volatile String modifiedPlaylistId;

    /** Called on a playlist manager's worker thread when it has loaded a fresh saved playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Called on a playlist manager's worker thread when it has expanded a playlist anew. It gets
     * the playlist as it was before expanding: its id tells which playlist has been modified.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        modifiedPlaylistId = playlist.playlistId;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
