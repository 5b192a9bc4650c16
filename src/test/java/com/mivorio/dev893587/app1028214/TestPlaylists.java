/*
 * Builds a Playlist the way a saved one is read. saved() writes its tracks as JSON in the
 * saved-playlist format to test_playlist.json in the app's files. PlaylistLoader then loads that
 * file and creates the playlist from it. Every call overwrites the same file.
 */
package com.mivorio.dev893587.app1028214;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Playlists made as a playlist manager loads them from a saved file. */
final class TestPlaylists {
    private TestPlaylists() {
    }

    /** That many remote tracks, as saved() takes them. */
    static String[] remoteTracks(int count) {
        String[] tracks = new String[count];
        for (int i = 0; i < count; i++) {
            tracks[i] = "REMOTE http://127.0.0.1/" + i;
        }
        return tracks;
    }

    /** Each track is "TYPE uri" or "TYPE uri description", titled by its uri. */
    static Playlist saved(Context context, String id, String folder, String... tracks) throws Exception {
        JSONArray items = new JSONArray();
        for (String track : tracks) {
            // A limit of 3 keeps any spaces inside the description. A track with no space has no
            // parts[1] and throws.
            String[] parts = track.split(" ", 3);
            items.put(new JSONObject().put("title", parts[1]).put("uri", parts[1]).put("trackType", parts[0])
                    .put("description", parts.length > 2 ? parts[2] : ""));
        }
        // Shuffle mode, repeat mode and trigger are fixed as SEQUENTIAL, OFF and AUTOMATIC, and
        // the saved time is 0.
        JSONObject saved = new JSONObject().put("savedTimeMillis", 0).put("playlist", new JSONObject()
                .put("playlistId", id).put("audioFolder", folder).put("playlistTrigger", "AUTOMATIC")
                .put("shuffleMode", "SEQUENTIAL").put("repeatMode", "OFF").put("tracks", items));
        // Mode 0 is Context.MODE_PRIVATE, which replaces any earlier file.
        try (OutputStream out = context.openFileOutput("test_playlist.json", 0)) {
            out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.loadFromCache(context, "test_playlist.json");
        return loader.createPlaylist(context);
    }
}
