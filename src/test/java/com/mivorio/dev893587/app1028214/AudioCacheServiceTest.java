/*
 * Exercises AudioCacheService under Robolectric against a local TestServer. setUp points
 * java.io.tmpdir at the app cache directory and serves one body of 5,242,885 bytes on three paths,
 * one of them held back by the release latch. It also records the cache and downloader broadcasts
 * and binds a fresh service instance. Tests drive the service through start() intents or direct
 * calls, then wait with AndroidHost.await or until. tearDown opens the latch before destroying
 * anything, and clears the static cache maps and tmpdir so no state passes to the next test.
 */
package com.mivorio.dev893587.app1028214;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.NotificationCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * One prefix shared by the actions, extras and broadcast names the service uses.
     */
    private static final String PREFIX = "com.mivorio.dev893587.app1028214.";
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";
    /**
     * Cache-file names; their static maps outlive a service instance, so tearDown resets both with
     * putCacheMap(name, null).
     */
    private static final String CURRENT = "audio_cache.dat";
    private static final String OTHER = "Audio590963_cache.dat";

    private final Context context = RuntimeEnvironment.getApplication();
    private final AndroidHost services = new AndroidHost();
    /**
     * 5 MiB + 5 = 5,242,885 bytes, so after the slow path's first 2,097,152 bytes another
     * 3,145,733 remain.
     */
    private final byte[] body = new byte[5 * 1024 * 1024 + 5];
    /**
     * Holds /slow.mp3 after its first 2 MiB until a test counts it down; tearDown always counts it
     * down too.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Receives the value setProperty returns, i.e. the previous java.io.tmpdir, which tearDown
     * puts back.
     */
    private String tmpdir;
    private TestServer server;
    private Broadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // As Android does for each app process
        tmpdir = System.setProperty("java.io.tmpdir", context.getCacheDir().getPath());
        // A known fill lets assertArrayEquals check the stored file byte for byte, not only its
        // length.
        Arrays.fill(body, (byte) 3);
        // Two paths with the same body give two distinct URLs, hence two separate cache keys.
        server = new TestServer().serve("/track.mp3", "audio/mpeg", body).serve("/other.mp3", "audio/mpeg", body);
        // Sends 2 MiB, then the rest once released
        server.handle("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is announced before any bytes are sent, which is why the
            // notification's progress max equals body.length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 2 * 1024 * 1024);
                out.flush();
                // If nothing releases the latch, await returns after 10 s and the rest is written
                // anyway, so the handler never waits forever.
                release.await(10, TimeUnit.SECONDS);
                out.write(body, 2 * 1024 * 1024, body.length - 2 * 1024 * 1024);
            } catch (Exception ignored) {
                // the client went away
            }
        });
        // Includes FileDownloader's CANCELLED and PROGRESS, which the cancel and notification
        // tests wait on.
        broadcasts = new Broadcasts(context, BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "STATUS_CHANGE",
                PREFIX + "FileDownloader.broadcast.CANCELLED", PREFIX + "FileDownloader.broadcast.PROGRESS");
        bind();
    }

    @After
    public void tearDown() {
        // Released first so a /slow.mp3 transfer still paused does not hold up the shutdown that
        // follows.
        release.countDown();
        controller.destroy();
        services.destroyAll();
        server.close();
        AudioCacheService.putCacheMap(CURRENT, null);
        AudioCacheService.putCacheMap(OTHER, null);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /** A new instance, bound as a screen binds it. */
    @SuppressWarnings("unchecked")
    private void bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns a LocalBinder; its serviceReference yields the very instance the tests
        // then call directly.
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent(context, AudioCacheService.class))).serviceReference.get();
    }

    /** Starts the service with an action as the screens do. */
    private void start(String action, String fromUri) {
        // Explicit component, with the action name built as PREFIX + "AudioCache.action." +
        // action.
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, context, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", fromUri);
        // Flags 0 and startId 1 on every start made through this helper.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private Intent download(String path) throws Exception {
        // Empties the recorded broadcasts first, so the list holds only what this download sends.
        broadcasts.received.clear();
        start("DOWNLOAD", server.url(path));
        return services.await(broadcasts, BROADCAST + "DOWNLOADED");
    }

    private android.app.Notification notification() {
        // Null when no notification with that id is posted, which the tests use to check that one
        // was never shown or has been removed.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadActionStoresTheFileAsCachedOrReportsItsError() throws Exception {
        String url = server.url("/track.mp3");
        Intent downloaded = download("/track.mp3");

        // The DOWNLOADING broadcast must come before DOWNLOADED.
        assertTrue(broadcasts.actions().indexOf(BROADCAST + "DOWNLOADING") < broadcasts.actions().indexOf(BROADCAST + "DOWNLOADED"));
        assertEquals(url, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(service.getFilePath(url), downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertTrue(service.isCached(url));
        assertTrue(service.getCacheItem(url).completed);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);

        // A path TestServer does not serve; the failure is reported with the URL under extra.FILE,
        // not FROM_URI.
        String missing = server.url("/missing.mp3");
        start("DOWNLOAD", missing);
        Intent error = services.await(broadcasts, BROADCAST + "ERROR");
        assertEquals(missing, error.getStringExtra(PREFIX + "extra.FILE"));
        assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").startsWith("HTTP 404"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(missing).state);
    }

    @Test
    public void downloadsThatStartNothingLeaveNoNotification() throws Exception {
        String url = server.url("/track.mp3");
        download("/track.mp3");

        // A second download of a URL already stored gives ALREADY_IN_CACHE instead of fetching it
        // again.
        start("DOWNLOAD", url);
        assertEquals(url, services.await(broadcasts, BROADCAST + "ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.FROM_URI"));

        // With no active network, startDownload refuses at once: it returns false, tracks nothing,
        // starts no service and posts no notification.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(server.url("/other.mp3"), false, false, null));
        assertFalse(service.isTracked(server.url("/other.mp3")));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertNull(notification());
    }

    @Test
    public void cancelEndsOnlyThatDownloadAndARetryFetchesItWhole() throws Exception {
        String url = server.url("/slow.mp3");
        String other = server.url("/other.mp3");
        start("DOWNLOAD", url);
        // Cancelled while the transfer waits for the rest, not as it reports its first part
        services.await(broadcasts, PREFIX + "FileDownloader.broadcast.PROGRESS");
        // Queued while /slow.mp3 is still paused.
        start("DOWNLOAD", other);

        // Cancelled before the latch opens, so the transfer is stopped part-way, with 2 MiB
        // written.
        service.cancelDownload(url);
        release.countDown();
        services.until(() -> service.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
        // The download queued behind it still runs
        services.until(() -> service.isCached(other));
        assertFalse(service.isCached(url));
        // The partial file is removed, not kept for resuming.
        assertFalse("no part of the file is left", new File(service.getFilePath(url)).exists());
        assertNull(notification());

        // The latch is already at zero, so this retry gets all 5,242,885 bytes at once.
        download("/slow.mp3");
        assertArrayEquals(body, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
    }

    @Test
    public void deleteActionRemovesTheFileOrReportsTheKey() throws Exception {
        String url = server.url("/track.mp3");
        String other = server.url("/other.mp3");
        download("/track.mp3");
        download("/other.mp3");
        File file = new File(service.getFilePath(url));

        start("DELETE", url);
        assertEquals(url, services.await(broadcasts, BROADCAST + "DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));

        // A directory that is not empty cannot be deleted
        File undeletable = new File(service.getFilePath(other));
        // Replaces the stored file with a non-empty directory so the service's delete fails; it
        // then reports ERROR and keeps the entry cached.
        assertTrue(undeletable.delete() && undeletable.mkdir() && new File(undeletable, "x").createNewFile());
        start("DELETE", other);
        assertEquals(other, services.await(broadcasts, BROADCAST + "ERROR").getStringExtra(PREFIX + "extra.FILE"));
        assertTrue(service.isCached(other));
    }

    @Test
    public void savedCacheComesBackInANewInstance() throws Exception {
        String key = "http://127.0.0.1/saved.mp3";
        // The saved file does not exist yet, so the service reports ERROR, which is waited out
        // before the status is set.
        service.setCurrentFile(CURRENT);
        services.await(broadcasts, BROADCAST + "ERROR"); // no file yet
        service.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class);
        // startId 2, since this is the instance's second command.
        controller.withIntent(save).startCommand(0, 2);
        assertEquals(CURRENT, services.await(broadcasts, BROADCAST + "SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

        // Destroying the instance and clearing the static map leaves the saved file as the only
        // place the entry can come from.
        controller.destroy();
        AudioCacheService.putCacheMap(CURRENT, null); // a new process starts with no maps
        bind();
        Intent load = new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, context, AudioCacheService.class);
        load.putExtra(PREFIX + "extra.FILENAME", CURRENT);
        // Asks the new instance to load the file, then makes it current, as a screen would.
        controller.withIntent(load).startCommand(0, 1);
        service.setCurrentFile(CURRENT);

        assertEquals(CURRENT, services.await(broadcasts, BROADCAST + "LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(key).state);
    }

    @Test
    public void requestLoadMergesAnotherCacheFileOnce() throws Exception {
        AudioCacheMap other = new AudioCacheMap(null);
        other.setState("http://127.0.0.1/old.mp3", CacheItem.CacheState.DOWNLOADED);
        // Written straight to app file storage under OTHER, where getFileStreamPath later looks
        // for it.
        other.write(context, OTHER);
        service.setCurrentFile(CURRENT);
        services.await(broadcasts, BROADCAST + "ERROR"); // no file yet
        service.setStatus("http://127.0.0.1/new.mp3", CacheItem.CacheState.QUEUED);

        // Merges OTHER's entries into the current map, so both old.mp3 and the queued new.mp3 are
        // tracked afterwards.
        service.requestLoad(OTHER);

        assertEquals(OTHER, services.await(broadcasts, BROADCAST + "LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(service.isTracked("http://127.0.0.1/old.mp3") && service.isTracked("http://127.0.0.1/new.mp3"));
        // The merged file is removed afterwards, and a second request for it starts no service, so
        // a file is merged only once.
        services.until(() -> !context.getFileStreamPath(OTHER).exists());
        service.requestLoad(OTHER);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // A file that is not there is marked so too
        service.requestLoad("missing.dat");
        // A missing file is remembered in the "AudioCacheService" preferences as notfound_<name>,
        // and later requests for it start nothing.
        services.until(() -> context.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_missing.dat", false));
        service.requestLoad("missing.dat");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereAndAutoplays() throws Exception {
        String url = server.url("/track.mp3");
        // The download is started while OTHER is current and CURRENT is made current before it
        // ends. The result must go to OTHER's saved map, not the live one.
        service.setCurrentFile(OTHER);
        services.await(broadcasts, BROADCAST + "ERROR"); // no file yet
        // The test.PLAY broadcast this wraps must have been sent once the download ends.
        PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.startDownload(url, false, true, play);
        service.setCurrentFile(CURRENT);

        services.await(broadcasts, BROADCAST + "DOWNLOADED");

        AudioCacheMap saved = AudioCacheMap.read(context, OTHER);
        assertTrue(saved.isCached(url));
        assertArrayEquals(body, Files.readAllBytes(new File(saved.getPath(url)).toPath()));
        assertFalse(service.isTracked(url));
        assertEquals("test.PLAY", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        services.until(() -> notification() == null);
    }

    @Test
    public void notificationShowsProgressUntilTheLastDownloadEnds() throws Exception {
        start("DOWNLOAD", server.url("/slow.mp3"));
        services.await(broadcasts, PREFIX + "FileDownloader.broadcast.PROGRESS");

        android.app.Notification shown = notification();
        // Max is the Content-Length, 5,242,885; progress is the 2,097,152 bytes sent before the
        // pause.
        assertEquals(body.length, shown.extras.getInt(NotificationCompat.EXTRA_PROGRESS_MAX));
        assertEquals(2 * 1024 * 1024, shown.extras.getInt(NotificationCompat.EXTRA_PROGRESS));
        // The text ends with "_slow.mp3", the last part of the URL's path.
        assertTrue(shown.extras.getString(NotificationCompat.EXTRA_TEXT).endsWith("_slow.mp3"));

        release.countDown();
        services.await(broadcasts, BROADCAST + "DOWNLOADED");
        // The notification goes once the last running download ends.
        assertNull(notification());
    }
}
