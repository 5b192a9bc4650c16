package com.mivorio.dev893587.app1028214;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.mivorio.dev893587.app1028214.";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    private final Context context = RuntimeEnvironment.getApplication();
    private TestServer server;
    private Broadcasts broadcasts;
    private ServiceController<FileDownloader> controller;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        broadcasts = new Broadcasts(context, BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS",
                BROADCAST + "DOWNLOADED", BROADCAST + "CANCELLED", BROADCAST + "ERROR");
        controller = Robolectric.buildService(FileDownloader.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.close();
    }

    /** The request as AudioCacheService makes it. */
    private Intent request(String url, File to) {
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", url);
        intent.putExtra(PREFIX + "extra.TO_PATH", to.getAbsolutePath());
        intent.putExtra(PREFIX + "extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "audio_cache.dat");
        intent.putExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra(PREFIX + "extra.OVERWRITE", false);
        intent.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    @Test
    public void downloadsTheFileWithProgressAndTheRequestsExtras() throws Exception {
        byte[] body = new byte[3 * 1024 * 1024];
        Arrays.fill(body, (byte) 7);
        server.serve("/track.mp3", "audio/mpeg", body);
        File to = new File(context.getCacheDir(), "track.mp3");

        controller.withIntent(request(server.url("/track.mp3"), to)).startCommand(0, 1);

        Intent downloaded = broadcasts.await(BROADCAST + "DOWNLOADED");
        assertEquals(Arrays.asList(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS"), broadcasts.actions().subList(0, 2));
        assertEquals(to.getAbsolutePath(), downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals("audio_cache.dat", downloaded.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME"));
        Intent progress = broadcasts.find(BROADCAST + "PROGRESS");
        assertEquals(body.length, progress.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        assertArrayEquals(body, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void refusedMimeTypeOrMissingParametersEndInError() throws Exception {
        controller.withIntent(new Intent(context, FileDownloader.class)).startCommand(0, 1);
        assertEquals(context.getString(R.string.error_invalid_parameters),
                broadcasts.await(BROADCAST + "ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        broadcasts.received.clear();

        server.serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes());

        controller.withIntent(request(server.url("/page"), new File(context.getCacheDir(), "page.mp3"))).startCommand(0, 2);

        Intent error = broadcasts.await(BROADCAST + "ERROR");
        assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertNull(broadcasts.find(BROADCAST + "DOWNLOADED"));
    }

    @Test
    public void cancelOfTheRunningUriEndsInCancelled() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        server.handle("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 8 * 1024 * 1024);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[3 * 1024 * 1024]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[5 * 1024 * 1024]);
            } catch (Exception ignored) {
                // the client went away
            }
        });
        String url = server.url("/slow.mp3");
        controller.withIntent(request(url, new File(context.getCacheDir(), "slow.mp3"))).startCommand(0, 1);
        broadcasts.await(BROADCAST + "PROGRESS");

        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL", null, context, FileDownloader.class);
        cancel.putExtra(PREFIX + "extra.FROM_URI", url);
        cancel.putExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis());
        controller.withIntent(cancel).startCommand(0, 2);
        release.countDown();

        assertEquals(url, broadcasts.await(BROADCAST + "CANCELLED").getStringExtra(PREFIX + "extra.FROM_URI"));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(broadcasts.find(BROADCAST + "DOWNLOADED"));
        // The cancel, queued behind the download, is no download of its own
        assertNull(broadcasts.find(BROADCAST + "ERROR"));
        // A cancel of whatever runs, with no extras, is taken too
        controller.withIntent(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, context, FileDownloader.class)).startCommand(0, 3);
    }
}
