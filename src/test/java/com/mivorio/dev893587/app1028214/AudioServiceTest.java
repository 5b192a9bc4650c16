/*
 * Exercises AudioService under Robolectric as the screens drive it. setUp makes every
 * ShadowMediaPlayer source last 10 s and take 100 ms to prepare, binds the service with a START
 * intent for player type 0, and records its broadcasts. Each test hands over a playlist and sends
 * actions through startCommand with a rising startId. It then advances the main looper's clock
 * with run(), so preparation, playback and track ends take place. The current state is read from
 * the last recorded STATE_CHANGED. tearDown clears the static loadedPlaylist and
 * modifiedPlaylistId, which would otherwise carry into the next test.
 */
package com.mivorio.dev893587.app1028214;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** The playback service driven as the screens drive it: bound, handed a playlist, sent intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String APP = "com.mivorio.dev893587.app1028214.";
    private static final String STATE_CHANGED = APP + "broadcast.STATE_CHANGED";
    private static final String ERROR = APP + "broadcast.ERROR";
    /** Every track lasts 10 s and takes 100 ms to prepare. */
    private static final int DURATION = 10000;
    private static final int PREPARATION = 100;
    /** A screen's folder of bundled tracks. */
    private static final String FOLDER = "Audio591018/playlist_1028214_893587_591018";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Broadcasts broadcasts;
    /**
     * Incremented for each command so every start gets a new id.
     */
    private int startId;

    @Before
    public void setUp() {
        // Applies to any data source, so every track behaves the same unless a test replaces the
        // provider.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, PREPARATION));
        controller = Robolectric.buildService(AudioService.class).create();
        // As a screen binds it
        Intent bind = new Intent(APP + "audio.action.START", null, app, AudioService.class)
                .putExtra(APP + "extra.PLAYER_TYPE", 0);
        // The binder hands back the live instance, on which the tests call the service directly.
        service = (AudioService) ((LocalBinder<?>) controller.get().onBind(bind)).serviceReference.get();
        broadcasts = new Broadcasts(app, STATE_CHANGED, APP + "broadcast.POSITION_CHANGED",
                APP + "broadcast.NOW_PLAYING_TEXT_CHANGED", APP + "broadcast.TRACK_CHANGED", ERROR);
    }

    @After
    public void tearDown() {
        // Static state, so it is reset here or the next test would see this test's playlist.
        AudioService.loadedPlaylist = null;
        AudioService.modifiedPlaylistId = null;
    }

    @Test
    public void playsATrackOfThePlaylistHandedOver() throws Exception {
        handOver(TestPlaylists.saved(app, "Screen", FOLDER, "REMOTE http://127.0.0.1/one.mp3", "ASSET track_1.wav"));
        // Set after handOver, which resets it to 0, so the track begins 3 s in.
        service.startPosition = 3000;
        start(service.getPlayAction(), 1);

        // Only these three broadcasts so far, in this order; nothing about position until the
        // track is prepared.
        assertEquals("[" + APP + "broadcast.TRACK_CHANGED, " + APP + "broadcast.NOW_PLAYING_TEXT_CHANGED, "
                + STATE_CHANGED + "]", broadcasts.actions().toString());
        assertEquals("track_1.wav", broadcasts.find(APP + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .getStringExtra(APP + "extra.NOW_PLAYING_TEXT"));
        assertEquals("Preparing", lastState());
        assertEquals(0, broadcasts.find(STATE_CHANGED).getIntExtra(APP + "extra.PLAYER_TYPE", -1));
        // While preparing there is no track yet and the duration reads -1.
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getDuration());

        run(PREPARATION);
        assertEquals("Playing", lastState());
        assertTrue(service.isPlaying());
        assertEquals("track_1.wav", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        run(2000);
        // 3000 ms start position plus 2000 ms played gives 5000.
        assertEquals(5000, service.getPosition());
    }

    @Test
    public void pausesResumesSeeksAndStops() throws Exception {
        handOver(TestPlaylists.saved(app, "Screen", "", "REMOTE http://127.0.0.1/one.mp3"));
        start(service.getPlayAction(), 0);
        // 100 ms to prepare, then 2000 ms played from position 0.
        run(PREPARATION + 2000);

        start(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        run(1000);
        // The 1000 ms spent paused do not count, so the position stays 2000.
        assertEquals(2000, service.getPosition());

        // Play on the paused track goes on from where it was
        start(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertEquals(2000, service.getPosition());

        service.seekTo(6000);
        // The POSITION_CHANGED from seekTo is only recorded once the looper has run.
        idle();
        assertEquals(6000, broadcasts.find(APP + "broadcast.POSITION_CHANGED")
                .getIntExtra(APP + "extra.SEEK_POSITION", 0));
        assertEquals(6000, service.getPosition());

        start(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        // After stop there is no track and the position reads -1, so the next play prepares anew
        // (Preparing) instead of resuming.
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        start(service.getPlayAction(), 0);
        assertEquals("Preparing", lastState());
    }

    @Test
    public void movesThroughThePlaylistByTheRepeatMode() throws Exception {
        Playlist playlist = TestPlaylists.saved(app, "Screen", "",
                "REMOTE http://127.0.0.1/0.mp3", "REMOTE http://127.0.0.1/1.mp3", "REMOTE http://127.0.0.1/2.mp3");
        handOver(playlist);
        start(service.getPlayAction(), 0);
        run(PREPARATION);
        start(service.getNextAction(), -1);
        // Next updates the now-playing text at once, before the new track is prepared.
        assertEquals("http://127.0.0.1/1.mp3", service.getNowPlayingText());
        start(service.getPreviousAction(), -1);
        run(PREPARATION);
        assertEquals("http://127.0.0.1/0.mp3", service.getNowPlayingText());

        // At the end of a track: OFF goes on to the next one
        run(DURATION + PREPARATION);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ONE_TRACK plays it again
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Track 1 ends after 10000 ms and prepares again, so the index stays 1.
        run(DURATION + PREPARATION);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ALL_TRACKS wraps after the last track
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        start(service.getPlayAction(), 2);
        // Track 2: 100 ms to prepare and 10000 ms to play, then track 0 prepares in 100 ms, so the
        // index wraps to 0.
        run(PREPARATION + DURATION + PREPARATION);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // OFF stops after the last track
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        start(service.getPlayAction(), 2);
        run(PREPARATION + DURATION + PREPARATION);
        // Same timing, but after track 2 the service stops and the index stays on 2.
        assertEquals("Stopped", lastState());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void tellsOfTracksThatCannotBePlayed() throws Exception {
        // Setting this URL as a data source throws, so play fails straight away with Stopped and
        // an error naming the URL.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/gone.mp3"), new IOException("404"));
        handOver(TestPlaylists.saved(app, "Screen", FOLDER, "REMOTE http://127.0.0.1/gone.mp3", "ASSET missing.wav",
                "REMOTE http://127.0.0.1/one.mp3"));

        start(service.getPlayAction(), 0);
        assertEquals("Stopped", lastState());
        assertEquals("Unable to play http://127.0.0.1/gone.mp3",
                broadcasts.find(ERROR).getStringExtra(APP + "extra.ERROR_MESSAGE"));

        broadcasts.received.clear();
        start(service.getPlayAction(), 1);
        // A missing bundled asset is named by its file name alone, without the folder.
        assertEquals("Unable to play missing.wav", broadcasts.find(ERROR).getStringExtra(APP + "extra.ERROR_MESSAGE"));

        // The player fails while playing
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(DURATION, PREPARATION);
        // Schedules a player error 1000 ms into playback, which run(PREPARATION + 1000) then
        // reaches.
        failing.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        broadcasts.received.clear();
        start(service.getPlayAction(), 2);
        run(PREPARATION + 1000);
        assertEquals("Stopped", lastState());
        assertEquals("Unable to play http://127.0.0.1/one.mp3",
                broadcasts.find(ERROR).getStringExtra(APP + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void playsAPlaylistItDoesNotHoldOnceItsManagerHasLoadedIt() throws Exception {
        String prefix = APP + "Audio591018.PlaylistManager.";
        // Its id is the Audio591018 screen's class name, the one the first deferred play asks for.
        Playlist held = TestPlaylists.saved(app, APP + "Audio591018", "", "REMOTE http://127.0.0.1/0.mp3");
        handOver(held);

        // The playlist it holds: played at once
        start(deferredPlay(prefix, APP + "Audio591018", 0));
        assertEquals("Preparing", lastState());
        // Same id as the held playlist, so it plays without sending the load intent.
        assertNull(shadowOf(app).getNextStartedService());

        // Another one: the manager loads it, then its track plays
        start(deferredPlay(prefix, APP + "Audio591024", 1));
        // A different id makes the service send the PendingIntent, which starts the manager's
        // LOAD; nothing plays until the manager answers.
        assertEquals(prefix + "action.LOAD", shadowOf(app).getNextStartedService().getAction());
        Playlist other = TestPlaylists.saved(app, APP + "Audio591024", "",
                "REMOTE http://127.0.0.1/a.mp3", "REMOTE http://127.0.0.1/b.mp3");
        managerLoaded(prefix, other);
        assertSame(other, service.getPlaylist());
        // The service adopts the very object the manager loaded and plays index 1 of it.
        assertEquals("http://127.0.0.1/b.mp3", service.getNowPlayingText());

        // A playlist it holds but that its manager has expanded since: loaded again
        AudioService.onPlaylistExpanded(other);
        start(deferredPlay(prefix, APP + "Audio591024", 0));
        assertEquals(prefix + "action.LOAD", shadowOf(app).getNextStartedService().getAction());
        Playlist expanded = TestPlaylists.saved(app, APP + "Audio591024", "", "REMOTE http://127.0.0.1/c.mp3");
        managerLoaded(prefix, expanded);
        assertSame(expanded, service.getPlaylist());
        assertEquals("http://127.0.0.1/c.mp3", service.getNowPlayingText());
    }

    @Test
    public void itsNotificationOpensThePlaylistsScreen() throws Exception {
        handOver(TestPlaylists.saved(app, APP + "Audio591018", "", "REMOTE http://127.0.0.1/one.mp3"));
        start(service.getPlayAction(), 0);
        run(PREPARATION);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification's screen is the one named by the playlist id, flagged as opened from
        // the notification.
        assertEquals(APP + "Audio591018", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        start(service.getStopAction(), -1);
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    //--------------------------------------------------

    /** As a screen hands its playlist over. */
    private void handOver(Playlist playlist) {
        service.setPlaylist(playlist);
        // Every handover starts at position 0 with auto start off; tests that need another start
        // position set it afterwards.
        service.startPosition = 0;
        service.setAutoStart(false);
    }

    /** As a screen starts the service with one of its actions. */
    private void start(String action, int trackIndex) {
        // Actions that do not address a track pass -1 as the index.
        start(new Intent(action, null, app, service.getClass())
                .putExtra(APP + "extra.TRACK_INDEX", trackIndex));
    }

    private void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
        // Runs what the command posted to the main looper, so its broadcasts are recorded before
        // the test asserts.
        idle();
    }

    /** The PLAY a screen hands the cache service to send once a track is downloaded. */
    private Intent deferredPlay(String managerPrefix, String playlistId, int trackIndex) {
        // Names the manager class explicitly and is wrapped in an immutable PendingIntent, which
        // the service sends when it lacks the playlist.
        Intent load = new Intent(managerPrefix + "action.LOAD").setClassName(app, APP + "Audio591018_PlaylistManager");
        return new Intent(APP + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(APP + "extra.TRACK_INDEX", trackIndex)
                .putExtra(APP + "extra.PLAYER_TYPE", 0)
                .putExtra(APP + "extra.PLAYLIST_ID", playlistId)
                .putExtra(APP + "extra.PLAYLIST_MANAGER_PREFIX", managerPrefix)
                .putExtra(APP + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
    }

    /** What a playlist manager does once it has loaded the playlist. */
    private void managerLoaded(String managerPrefix, Playlist playlist) {
        AudioService.onPlaylistLoaded(playlist);
        // The static hand-off must come before this broadcast, which tells the service the
        // playlist is ready; it carries the default category.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(managerPrefix + "broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        idle();
    }

    private String lastState() {
        String state = null;
        // The recorded list keeps every broadcast, so the last STATE_CHANGED wins; null if there
        // was none.
        for (Intent intent : broadcasts.received) {
            if (STATE_CHANGED.equals(intent.getAction())) {
                state = intent.getStringExtra(APP + "extra.STATE");
            }
        }
        return state;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets that much time pass on the main looper, where the player's events run. */
    private static void run(int millis) {
        // Moves the looper clock forward by millis and runs every task that falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
