/*
 * Checks Playlist's cursor under each repeat and add mode, its shuffle, and the lookups that must
 * give null or -1, then checks that an AudioItem survives a Parcel. Fixed playlists come from the
 * Audio590963 resource arrays through PlaylistBuilder, and loaded ones from TestPlaylists.saved.
 * One test follows a playlist with its shuffle mode set from AudioService.setPlaylist through a
 * save and a reload. walk() turns a run of cursor moves into one string, so each expected path is
 * a single literal.
 */
package com.mivorio.dev893587.app1028214;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The playlist rules the screens and the managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The three tracks of Audio590963, built as that screen builds its fixed playlist. */
    private Playlist playlist(Playlist.RepeatMode repeatMode) {
        // Each call builds a new playlist, so no test inherits a cursor another test has moved.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).setResources(context,
                R.array.Audio590963_track_files, R.array.Audio590963_track_titles,
                R.array.Audio590963_track_descriptions, R.array.Audio590963_track_types);
        // repeatMode and playlistId are set as builder fields before build(), as the screen does
        // for its fixed playlist.
        builder.repeatMode = repeatMode;
        builder.playlistId = "com.mivorio.dev893587.app1028214.Audio590963";
        return builder.build();
    }

    /** Moves the cursor by the given steps (+1 next, -1 previous) and gives the indexes it goes to. */
    private static String walk(Playlist playlist, Playlist.AddMode mode, int... steps) {
        StringBuilder indexes = new StringBuilder();
        for (int step : steps) {
            // A positive step calls advanceNext, which takes the add mode; zero or a negative step
            // calls advancePrev, which does not.
            boolean moved = step > 0 ? playlist.advanceNext(mode) : playlist.advancePrev();
            // The index is read after every call, so a failed move repeats the previous index with
            // "!" added; trim() then drops the last trailing space.
            indexes.append(playlist.getCurrentIndex()).append(moved ? " " : "! ");
        }
        return indexes.toString().trim();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist.AddMode manual = Playlist.AddMode.MANUAL;
        Playlist.AddMode ended = Playlist.AddMode.AUTOMATIC;
        // "!" marks a step that found no track to move to.
        assertEquals("0 1 2 2! 1 0 0!", walk(playlist(Playlist.RepeatMode.OFF), manual, 1, 1, 1, 1, -1, -1, -1));
        // ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
        assertEquals("0 1 2 0 2", walk(playlist(Playlist.RepeatMode.ALL_TRACKS), manual, 1, 1, 1, 1, -1));
        // ONE_TRACK stays on the track only when a track ended (AUTOMATIC). A manual next under
        // ONE_TRACK steps and stops as OFF does.
        assertEquals("0 0 0", walk(playlist(Playlist.RepeatMode.ONE_TRACK), ended, 1, 1, 1));
        assertEquals("0 1 2 2!", walk(playlist(Playlist.RepeatMode.ONE_TRACK), manual, 1, 1, 1, 1));
        assertEquals("0 1 2 2!", walk(playlist(Playlist.RepeatMode.OFF), ended, 1, 1, 1, 1));
    }

    @Test
    public void shuffleKeepsTheTracksAndTheCurrentTrack() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF);
        Playlist copy = playlist(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        AudioItem current = playlist.getCurrentItem();
        Set<String> before = new HashSet<>(Arrays.asList(playlist.getUri(0), playlist.getUri(1), playlist.getUri(2)));

        Playlist.reseed();
        playlist.shuffle();

        // Shuffling must keep all three tracks, and the set compare ignores their order.
        assertEquals(3, playlist.size());
        assertEquals(before, new HashSet<>(Arrays.asList(playlist.getUri(0), playlist.getUri(1), playlist.getUri(2))));
        // The reference compare requires the very object that was current at index 1 to stay
        // current.
        assertTrue(current == playlist.getCurrentItem());
        // The copy was built with the same id and never shuffled. isSamePlaylist still matches it,
        // but isSame tells the two apart.
        assertTrue(playlist.isSamePlaylist(copy) && !playlist.isSame(copy));
        // The same content is the same tracks in the same order.
        boolean inOrder = Arrays.asList("track_1.wav", "track_2.wav", "track_3.wav")
                .equals(Arrays.asList(playlist.getUri(0), playlist.getUri(1), playlist.getUri(2)));
        // A shuffle may leave the original order, so the expected result is computed rather than
        // fixed.
        assertEquals(inOrder, playlist.isSameContent(copy));
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }

    @Test
    public void aPlaylistGivenShuffleReachesThePlayerShuffledOnceAndIsSavedSo() throws Exception {
        Playlist loaded = TestPlaylists.saved(context, "id", "", TestPlaylists.remoteTracks(12));
        List<String> inOrder = uris(loaded);
        loaded.setCurrentIndex(5);
        // As a screen hands the saved mode to a loaded playlist
        loaded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // setPlaylist is where the SHUFFLE mode takes effect: the order must change, and track /5
        // must stay current.
        service.setPlaylist(loaded);
        List<String> shuffled = uris(loaded);
        assertNotEquals(inOrder, shuffled);
        assertEquals("http://127.0.0.1/5", loaded.getCurrentItem().uri);
        // Handing over the same playlist a second time must not shuffle it again.
        service.setPlaylist(loaded);
        assertEquals(shuffled, uris(loaded));

        // Saved and loaded again (a track index chosen from the rows goes with it), it keeps its order
        new Playlist.PlaylistLoader(loaded).saveToCache(context, "shuffled.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.loadFromCache(context, "shuffled.json");
        service.setPlaylist(loader.createPlaylist(context));
        assertEquals(shuffled, uris(service.getPlaylist()));
    }

    @Test
    public void outOfRangeIndexesAndNullsFindNothing() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF);
        // Indexes -1 and 3 fall just outside the three tracks, at indexes 0 to 2.
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(3));
        assertNull(playlist.getUri(3));
        // No move has been made yet, so there is no current item.
        assertNull(playlist.getCurrentItem());
        assertFalse(playlist.isValidIndex(3) || playlist.isCurrentTrack(-1));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        assertEquals(-1, playlist.indexOfUri("track_9.wav"));
        // The item comes from a second playlist built separately, so indexOf matches it without
        // being the same object.
        assertEquals(2, playlist.indexOf(playlist(Playlist.RepeatMode.OFF).getItem(2)));
        assertFalse(playlist.isSame(null) || playlist.isSamePlaylist(null) || playlist.isSameContent(null));
        assertFalse(AudioItem.isSameTrack(null, playlist.getItem(0)) || playlist.getItem(0).isSameAs(null));
        assertFalse(Playlist.isExpandable(context, R.array.Audio590963_track_types, R.array.Audio590963_track_files));
    }

    @Test
    public void anAudioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("Episode", "About it", "http://127.0.0.1:1/ep.mp3", AudioItem.TrackType.REMOTE);
        item.artist = "Host";
        item.album = "Feed";
        item.year = "2024";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinding to 0 makes the read start at the item that was just written.
        parcel.setDataPosition(0);
        // readParcelable needs AudioItem's class loader to find its creator.
        AudioItem read = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(read.isSameAs(item));
        // Joined with spaces, the four fields are checked in a single compare.
        assertEquals("About it Host Feed 2024", read.description + " " + read.artist + " " + read.album + " " + read.year);
    }
}
