/*
 * Holds an ordered list of AudioItem tracks with a cursor and the repeat, shuffle and trigger
 * modes, plus three nested helpers that produce such a list. PlaylistBuilder reads resource string
 * arrays directly. PlaylistExpander runs on a worker thread and turns feed entries into episodes
 * fetched over HTTP. PlaylistLoader writes the playlist to a JSON file in the app's private files
 * and reads it back. The expander and the loader each keep a load state that the main thread may
 * set to CANCELLED while the worker runs, and both check it between steps. advanceNext and
 * advancePrev move the cursor by repeatMode, and shuffle reorders the items while keeping the
 * current track current.
 */
package com.mivorio.dev893587.app1028214;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's tracks, with the current track (the cursor) and the play modes.
 * <p>
 * A screen whose track_types array names no podcast feed builds its playlist straight from its
 * four string arrays ({@link PlaylistBuilder}). Otherwise the playlist is expandable: the
 * screen's playlist manager expands the arrays ({@link PlaylistExpander}, fetching each feed) and
 * saves the result to a file in the app's files, from which it loads it later
 * ({@link PlaylistLoader}).
 */
public class Playlist {
    /**
     * OFF stops at either end, ONE_TRACK replays the current track only when it ends by itself,
     * and ALL_TRACKS wraps around at both ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE is not applied when set; followShuffleMode applies it the first time the playlist
     * reaches a view.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** How playback goes through the list: on by itself after each track, or on request only. */
    public enum PlaylistTrigger { AUTOMATIC, MANUAL }

    /** Why the cursor advances: the user asked for the next track, or the current track ended. */
    public enum AddMode { MANUAL, AUTOMATIC }

    /**
     * Shared by every playlist's shuffle, so reseed() affects all of them at once.
     */
    private static final Random random = new Random();

    /**
     * Compared by isSamePlaylist and written to and read from the saved JSON.
     */
    public String playlistId;
    /** The folder in the assets of the playlist's bundled tracks; also the playlist's key. */
    public String audioFolder;
    /**
     * The trigger and both modes are saved by their enum names, so renaming a constant makes older
     * saved files fail to load.
     */
    public PlaylistTrigger playlistTrigger;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * Not part of the saved JSON, so a loaded playlist always starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Sort settings: kept through expanding, saving and loading. */
    public String sortOrder;
    public String sortField;
    public boolean sortReversed;
    public String sortGroup;

    /**
     * A private copy of the list passed to the constructor, so later changes to a builder's or
     * expander's list do not reach it.
     */
    private final List<AudioItem> items;
    /**
     * setCurrentIndex does no range check, so code that reads this value goes through isValidIndex
     * or getItem.
     */
    private int currentIndex = -1;
    /** Whether shuffle() has put the tracks in their order. */
    private boolean shuffled;

    /**
     * Starts with AUTOMATIC, SEQUENTIAL and OFF; the builder and fromJson overwrite these, while
     * the expander keeps them.
     */
    private Playlist(String playlistId, String audioFolder, List<AudioItem> items) {
        this.playlistId = playlistId;
        this.audioFolder = audioFolder;
        this.items = new ArrayList<>(items);
        playlistTrigger = PlaylistTrigger.AUTOMATIC;
        shuffleMode = ShuffleMode.SEQUENTIAL;
        repeatMode = RepeatMode.OFF;
    }

    /** True when an entry of the screen's arrays is of a type that expanding fetches (a feed). */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(trackFilesRes);
        // Stops at the shorter array, so a type with no matching file entry is never counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // A single feed entry anywhere in the arrays is enough to make the whole playlist
            // expandable.
            if (AudioItem.TrackType.parse(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /** Gives the shuffles a new seed. The screens call it before they compare playlists. */
    public static void reseed() {
        random.setSeed(System.nanoTime());
    }

    public int size() {
        return items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Accepts any value; an out-of-range index makes getCurrentItem return null and isCurrentTrack
     * return false for every row.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentTrack(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** -1 when absent. */
    public int indexOf(AudioItem item) {
        // Returns the first match by AudioItem.isSameAs, so if a track appears twice, the later
        // copy is never found.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** -1 when absent. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Entries with a null uri are skipped, and a null argument matches nothing because
            // equals(null) is false.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor to the next track. When the current track ended (AUTOMATIC) under
     * ONE_TRACK it stays on it; past the last track it wraps to the first under ALL_TRACKS and
     * stays on the last otherwise. Returns whether there is a track to play.
     */
    public boolean advanceNext(AddMode addMode) {
        // An empty list also clears the cursor, so getCurrentItem returns null afterwards.
        if (items.isEmpty()) {
            currentIndex = -1;
            return false;
        }
        // A user's request for the next track under ONE_TRACK still moves on; only a track that
        // ended by itself is replayed.
        if (repeatMode == RepeatMode.ONE_TRACK && addMode == AddMode.AUTOMATIC && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track (-1), the cursor goes to the first track. Example with three
        // tracks at index 2: under OFF the method returns false and the cursor stays at 2; under
        // ALL_TRACKS it goes to 0 and returns true.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves the cursor to the previous track. Before the first track it wraps to the last under
     * ALL_TRACKS and stays on the first otherwise. Returns whether the cursor moved.
     */
    public boolean advancePrev() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return false;
        }
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
            return true;
        }
        // Example: at index 0 under OFF the method returns false; at -1 the cursor is set to 0 and
        // it returns true, since it did move.
        boolean moved = currentIndex != 0;
        currentIndex = 0;
        return moved;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        // The current item is taken before shuffling so it can be found again afterwards.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null) {
            // The cursor follows the current track to its new position instead of staying at the
            // old index.
            currentIndex = items.indexOf(current);
        }
        // The flag stops followShuffleMode from shuffling again, and it is saved, so a loaded
        // playlist keeps the order it was saved in.
        shuffled = true;
    }

    /**
     * Under the mode SHUFFLE, puts tracks that are still in their first order in a random order.
     * Called where a playlist reaches the rows and the player, so that one given that mode plays
     * shuffled.
     */
    public void followShuffleMode() {
        // Safe to call repeatedly: the adapter's constructor and setPlaylist both call it, but
        // only the first call reorders.
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
            shuffle();
        }
    }

    /** This very playlist (the same instance). False for null. */
    public boolean isSame(Playlist other) {
        return other == this;
    }

    /** The same playlist, maybe another copy or another expansion of it: the same id. False for null. */
    public boolean isSamePlaylist(Playlist other) {
        // A playlist with a null id is never the same playlist as any other, not even itself.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /** The same tracks in the same order. False for null. */
    public boolean isSameContent(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Comparison is position by position, so the same tracks in another shuffled order
            // count as different content.
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The file string becomes the item's uri, and the type string is parsed into a TrackType.
     */
    private static AudioItem track(String file, String title, String description, String trackType) {
        return new AudioItem(title, description, file, AudioItem.TrackType.parse(trackType));
    }

    //--------------------------------------------------
    // Building a fixed playlist.
    //--------------------------------------------------

    public static class PlaylistBuilder {
        /**
         * Empty by default, so assets are looked up from the root of the assets unless a screen
         * sets a folder.
         */
        public String audioFolder = "";
        public PlaylistTrigger playlistTrigger = PlaylistTrigger.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        /** Adds a track for each entry of the screen's parallel string arrays. */
        public PlaylistBuilder setResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                            int trackTypesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] trackTypes = res.getStringArray(trackTypesRes);
            // Reads titles, descriptions and types at the same index as files, so the four arrays
            // must be at least as long as the files array.
            for (int i = 0; i < files.length; i++) {
                items.add(track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * The sort settings are not copied, so a built playlist keeps them null and false.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(playlistId, audioFolder, items);
            playlist.playlistTrigger = playlistTrigger;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    //--------------------------------------------------
    // Expanding a playlist: run by a playlist manager on its worker thread.
    //--------------------------------------------------

    public static class PlaylistExpander {
        /**
         * Captures the first standalone run of four digits in an episode's pubDate text; shorter
         * runs such as a two-digit day do not match.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        public String sortOrder;
        public String sortField;
        public boolean sortReversed;
        public String sortGroup;
        private final String playlistId;
        private final String audioFolder;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Guarded by this object's lock. It moves from PENDING to RUNNING and then to DONE or
         * FAILED, and cancel() may set CANCELLED at any point.
         */
        private PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(String playlistId, String audioFolder) {
            this.playlistId = playlistId;
            this.audioFolder = audioFolder;
        }

        public synchronized boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public synchronized boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public synchronized boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        /**
         * Called on the main thread while expand runs on the worker thread: expand stops at its
         * next step (a feed being fetched is dropped) and build() gives null.
         */
        public synchronized void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        /**
         * Compare-and-set under the lock: once cancel() has set CANCELLED, no later transition
         * from RUNNING succeeds, so the final state stays CANCELLED.
         */
        private synchronized boolean moveOn(PlaylistLoader.LoadState from, PlaylistLoader.LoadState to) {
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }

        /**
         * Adds a track for each entry of the parallel arrays; a podcast feed entry is fetched and
         * each of its episodes becomes a track. A feed that cannot be read fails the expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A second call, or a call after cancel(), returns at once without adding any tracks.
            if (!moveOn(PlaylistLoader.LoadState.PENDING, PlaylistLoader.LoadState.RUNNING)) {
                return this;
            }
            try {
                // Checking isRunning before each entry lets a cancel stop the loop between
                // entries.
                for (int i = 0; i < files.length && isRunning(); i++) {
                    AudioItem item = track(files[i], titles[i], descriptions[i], trackTypes[i]);
                    if (item.trackType.isExpandable()) {
                        // For a feed entry the file string is the feed's URL; a malformed URL
                        // throws MalformedURLException, an IOException, which fails the expansion.
                        addFeed(new URL(files[i]));
                    } else {
                        items.add(item);
                    }
                }
                // If a cancel came in meanwhile this transition fails, the state stays CANCELLED,
                // and build() returns null.
                moveOn(PlaylistLoader.LoadState.RUNNING, PlaylistLoader.LoadState.DONE);
            } catch (IOException | XmlPullParserException e) {
                // After a cancel the error is dropped silently, because the transition to FAILED
                // does not succeed.
                if (moveOn(PlaylistLoader.LoadState.RUNNING, PlaylistLoader.LoadState.FAILED)) {
                    e.printStackTrace();
                }
            }
            return this;
        }

        /** The expanded playlist; null when the expansion failed or was cancelled. */
        public synchronized Playlist build() {
            if (state != PlaylistLoader.LoadState.DONE) {
                return null;
            }
            Playlist playlist = new Playlist(playlistId, audioFolder, items);
            playlist.sortOrder = sortOrder;
            playlist.sortField = sortField;
            playlist.sortReversed = sortReversed;
            playlist.sortGroup = sortGroup;
            return playlist;
        }

        /** Adds the episodes of an RSS feed: each item with an enclosure, in the feed's order. */
        private void addFeed(URL feed) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) feed.openConnection();
            // Both values are in milliseconds: 15 seconds to connect and 30 seconds for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the feed itself.
                parser.setInput(in, null);
                String album = null;
                AudioItem episode = null;
                // isRunning is checked for every parser event, so a cancel stops mid-feed;
                // episodes already added remain in items, but build() still returns null.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && isRunning();
                     event = parser.next()) {
                    // getName is null for text events; each comparison calls equals on the
                    // constant, so a null name matches nothing.
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        episode = new AudioItem("", "", null, AudioItem.TrackType.REMOTE);
                        // The album is the channel title read before the first item, or "" if no
                        // such title has been seen.
                        episode.album = album != null ? album : "";
                    } else if (event == XmlPullParser.START_TAG && "title".equals(name)) {
                        String title = parser.nextText().trim();
                        if (episode != null) {
                            episode.title = title;
                        } else if (album == null) {
                            album = title;
                        }
                    } else if (event == XmlPullParser.START_TAG && episode != null) {
                        if ("enclosure".equals(name)) {
                            // The url attribute is resolved against the feed's URL, so a relative
                            // enclosure becomes an absolute one.
                            episode.uri = new URL(feed, parser.getAttributeValue(null, "url")).toString();
                        } else if ("description".equals(name)) {
                            episode.description = parser.nextText().trim();
                        } else if ("itunes:author".equals(name)) {
                            episode.artist = parser.nextText().trim();
                        } else if ("pubDate".equals(name)) {
                            Matcher year = YEAR.matcher(parser.nextText());
                            // A pubDate with no four-digit run gives an empty year.
                            episode.year = year.find() ? year.group(1) : "";
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        // An item without an enclosure has nothing to play and is dropped.
                        if (episode.uri != null) {
                            items.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                // Runs after the try-with-resources has closed the stream, and also when parsing
                // throws.
                connection.disconnect();
            }
        }
    }

    //--------------------------------------------------
    // Saving and loading: a JSON file in the app's files.
    //--------------------------------------------------

    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** The managers set CANCELLED on the main thread while the loader runs on their worker thread. */
        public volatile LoadState loadState = LoadState.PENDING;
        /** When the file was saved, in System.currentTimeMillis() time. */
        public long savedTimeMillis;
        /**
         * Set by the saving constructor and replaced by loadFromCache.
         */
        private Playlist playlist;

        /** A loader for loading. */
        public PlaylistLoader() {
        }

        /** A loader for saving the playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return loadState == LoadState.PENDING;
        }

        public boolean isRunning() {
            return loadState == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        /** Read without error but of no use: a playlist without tracks (saved before it was expanded). */
        public boolean isFailed() {
            return loadState == LoadState.FAILED;
        }

        /**
         * Reads the playlist saved in the app's file of that name.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or holds no saved playlist
         */
        public void loadFromCache(Context context, String filename) throws IOException {
            // A cancel that arrives before the load starts leaves everything untouched and keeps
            // CANCELLED.
            if (loadState == LoadState.CANCELLED) {
                return;
            }
            loadState = LoadState.RUNNING;
            try {
                String text;
                // A missing file throws FileNotFoundException, which passes through unchanged; the
                // finally block then sets FAILED because no playlist was read.
                try (InputStream in = context.openFileInput(filename)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                    // Decoded as UTF-8 to match the bytes that saveToCache writes.
                    text = bytes.toString("UTF-8");
                }
                // Checked after the read so that a cancel during the read skips parsing; the
                // finally block leaves the state CANCELLED.
                if (loadState == LoadState.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                savedTimeMillis = json.getLong("savedTimeMillis");
                playlist = fromJson(json.getJSONObject("playlist"));
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a saved playlist: " + filename, e);
            } finally {
                if (loadState == LoadState.RUNNING) {
                    // Example: a file with valid JSON and an empty tracks array ends FAILED with
                    // no exception, and isFailed() then returns true.
                    loadState = playlist != null && playlist.size() > 0 ? LoadState.DONE : LoadState.FAILED;
                }
            }
        }

        /** The playlist that loadFromCache read. */
        public Playlist createPlaylist(Context context) {
            // Returns null if no load has read a playlist; the context is not used.
            return playlist;
        }

        /** Writes the playlist, with the time now, to the app's file of that name. */
        public void saveToCache(Context context, String filename) throws IOException {
            // Does not check for an earlier cancel. A cancel during the write is kept, because the
            // finally block only replaces RUNNING.
            loadState = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Taken inside the try block so it records the time of this write.
                savedTimeMillis = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("savedTimeMillis", savedTimeMillis);
                json.put("playlist", toJson(playlist));
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (loadState == LoadState.RUNNING) {
                    loadState = LoadState.DONE;
                }
            }
        }

        /**
         * JSONObject.put with a null value leaves the key out, so null fields are absent from the
         * file and fall back to fromJson's defaults.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject()
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("uri", item.uri)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("trackType", item.trackType.name()));
            }
            return new JSONObject()
                    .put("playlistId", playlist.playlistId)
                    .put("audioFolder", playlist.audioFolder)
                    .put("playlistTrigger", playlist.playlistTrigger.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("sortOrder", playlist.sortOrder)
                    .put("sortField", playlist.sortField)
                    .put("sortReversed", playlist.sortReversed)
                    .put("sortGroup", playlist.sortGroup)
                    .put("currentIndex", playlist.currentIndex)
                    .put("shuffled", playlist.shuffled)
                    .put("tracks", tracks);
        }

        /**
         * Restores the track order, cursor and shuffled flag, so a shuffled playlist comes back in
         * its saved order and is not shuffled again.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<>();
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("title"), track.optString("description"),
                        track.getString("uri"), AudioItem.TrackType.valueOf(track.getString("trackType")));
                // optString returns "" for a missing key, so null track fields come back as empty
                // strings.
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.year = track.optString("year");
                items.add(item);
            }
            // A missing playlistId gives null and a missing audioFolder gives "".
            Playlist playlist = new Playlist(json.optString("playlistId", null), json.optString("audioFolder", ""), items);
            playlist.playlistTrigger = PlaylistTrigger.valueOf(json.getString("playlistTrigger"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Absent sort strings come back as null, matching their state before saving.
            playlist.sortOrder = json.optString("sortOrder", null);
            playlist.sortField = json.optString("sortField", null);
            playlist.sortReversed = json.optBoolean("sortReversed");
            playlist.sortGroup = json.optString("sortGroup", null);
            // A missing cursor gives -1, meaning no current track.
            playlist.currentIndex = json.optInt("currentIndex", -1);
            playlist.shuffled = json.optBoolean("shuffled");
            return playlist;
        }
    }
}
