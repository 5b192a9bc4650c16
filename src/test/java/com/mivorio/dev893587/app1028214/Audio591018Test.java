/*
 * Drives the Audio591018 screen end to end under Robolectric. ScreenRun launches it with
 * AudioService run by AndroidHost, and each test acts through taps, menus and dialogs. The tests
 * then check views, toasts, started intents and the service's state. launch and
 * launchWithServicePlaylist set the screen, activity and service fields; after recreate the
 * activity field must be refreshed because a rotation brings a new activity. Live-stream tests
 * stand up a TestServer for the status page.
 */
package com.mivorio.dev893587.app1028214;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The launcher screen, used as its user uses it: its rows, buttons, menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class Audio591018Test {
    /**
     * Package prefix with its trailing dot, for broadcast and extra names; without the dot it is
     * the package name.
     */
    private static final String APP = "com.mivorio.dev893587.app1028214.";
    private static final int DURATION = ScreenRun.DURATION;
    private static final int PREPARATION = ScreenRun.PREPARATION;

    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenRun<Audio591018> screen;
    private AudioService service;
    private Audio591018 activity;

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void opensWithItsTracksControlsAndMenuAndKeepsThemOnRotation() throws Exception {
        // With this extra the screen opens with nothing playing, as the No track title checked
        // below shows.
        launch(screen().putExtra("fromNotification", true));

        assertEquals("Audio 591018", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), screen.rowTitles());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int id : new int[] {R.id.share, R.id.stop, R.id.goto_current_track, R.id.shuffle_mode, R.id.repeat_mode}) {
            assertNotNull(menu.findItem(id));
        }
        assertNull("the tracks are not expandable", menu.findItem(R.id.refresh));

        // Row 1 is Track 2; after preparation it plays, which is what the rotation must keep.
        screen.row(1).performClick();
        screen.run(PREPARATION);
        screen.recreate();
        // recreate builds a new activity, so the field is refreshed before views are read.
        activity = screen.activity;
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), screen.rowTitles());
        assertEquals("Track 2", text(R.id.track_title));
        // Pause shown means playback went on through the rotation.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowIt() throws Exception {
        launch(screen());
        assertEquals("a fresh start plays the first track", "Track 1", text(R.id.track_title));

        screen.row(2).performClick();
        // 2000 ms after preparation the elapsed time reads 0:02.
        screen.run(PREPARATION + 2000);
        screen.assertPlaying("Track 3");
        // The playing row is marked activated.
        assertTrue(screen.row(2).isActivated());
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(DURATION, seekBar.getMax());
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:10", text(R.id.time_total));

        // The user drags the seek bar
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        // Lets the seek take effect without playback time passing, so 6000 ms shows as 0:06.
        screen.run(0);
        assertEquals(6, service.getPosition() / 1000);
        assertEquals("0:06", text(R.id.time_current));

        screen.click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // The blink hides the time for one half second and shows it for the next.
        screen.run(500);
        assertEquals("the time blinks", View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        screen.run(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        screen.click(R.id.play);
        screen.run(0);
        assertTrue(service.isPlaying());
        // Resuming keeps the paused position.
        assertEquals(6, service.getPosition() / 1000);

        screen.click(R.id.stop);
        assertTrue(service.isStopped());
        // Stop rewinds the bar to 0 and the time to 0:00, and offers play again.
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() throws Exception {
        launch(screen());
        // next goes from Track 1 to Track 2, then Track 3, and prev returns to Track 2.
        screen.click(R.id.next);
        screen.run(PREPARATION);
        assertEquals("Track 2", text(R.id.track_title));
        screen.click(R.id.next);
        screen.run(PREPARATION);
        screen.click(R.id.prev);
        screen.run(PREPARATION);
        assertEquals("Track 2", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleAndRepeatChangeTheModesAndAreKeptAfterARestart() throws Exception {
        launch(screen());
        // Each tap cycles repeat: the first sets ONE_TRACK, the second repeats all songs.
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        screen.row(0).performClick();
        screen.run(PREPARATION);
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // The rows show the new order at once, so a tap on a row whose title moved plays that title;
        // each choice of shuffle shuffles anew; one in six keeps the first order
        List<String> inOrder = Arrays.asList("Track 1", "Track 2", "Track 3");
        List<String> rows = screen.rowTitles();
        // Each pass reshuffles; with three tracks 1 order in 6 is unchanged, so ten in-order
        // results in a row happen by chance about once in 60 million.
        for (int chosen = 1; rows.equals(inOrder); chosen++) {
            assertTrue("the rows stay in order", chosen < 10);
            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
            screen.run(0);
            rows = screen.rowTitles();
        }
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // If row 0 still holds Track 1, the other two swapped, so row 1 moved; otherwise row 0
        // did.
        int moved = rows.get(0).equals("Track 1") ? 1 : 0;
        for (int i = 0; i < rows.size(); i++) {
            // The adapter's items must match the rows shown, in the new order.
            assertEquals(adapter.getItem(i).title, rows.get(i));
        }
        // Tapping the moved row must play the title it shows, not the track at that index in the
        // first order.
        screen.row(moved).performClick();
        screen.run(PREPARATION);
        screen.assertPlaying(rows.get(moved));

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

        // Each opening shuffles anew; one in six keeps the first order
        rows = inOrder;
        // Relaunches until the order differs; the same 1-in-6 odds bound this to ten openings.
        for (int opened = 0; rows.equals(inOrder); opened++) {
            assertTrue("the tracks stay in order", opened < 10);
            screen.close();
            launch(screen().putExtra("fromNotification", true));
            rows = screen.rowTitles();
        }
        // Same tracks, only reordered.
        assertEquals(new HashSet<>(inOrder), new HashSet<>(rows));
        screen.click(R.id.next);
        screen.click(R.id.next);
        screen.run(PREPARATION);
        // Two nexts end on the second row of the shuffled order, so next follows the shuffle.
        screen.assertPlaying(rows.get(1));
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Called directly so the check states reflect the service's modes after the relaunch.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void goToCurrentTrackBringsThePlayingRowIntoView() throws Exception {
        // No launch here: onManyTracks builds its own run, which tearDown then closes.
        screen = ScreenRun.onManyTracks(Audio591018.class);
        screen.assertGoesToCurrentTrack();
    }

    @Test
    public void aLaunchWithATrackPlaysItOnceAndErrorsShowAsTheTitle() throws Exception {
        // AutoPlayTrack is zero-based: 2 is Track 3, which plays at once.
        launch(screen().putExtra("AutoPlayTrack", 2));
        assertEquals("Track 3", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // A rotation leaves playing the track chosen since
        screen.row(0).performClick();
        screen.run(PREPARATION);
        // After the rotation Track 1 must still play, so the extra does not start Track 3 again.
        screen.recreate();
        screen.run(PREPARATION);
        activity = screen.activity;
        screen.assertPlaying("Track 1");

        // The error is sent through LocalBroadcastManager with the default category; its message
        // replaces the title.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(APP + "broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(APP + "extra.ERROR_MESSAGE", "Stream lost"));
        screen.run(0);
        assertEquals("Stream lost", text(R.id.track_title));
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTitleAndDescription() throws Exception {
        launch(screen());
        screen.chooseFromRowMenu(1, "Track info");
        // The dialog may open only after background work, so the host waits for it.
        screen.host.until(() -> infoDialog() != null);

        assertEquals("Track 2", dialogText(R.id.title_text));
        assertEquals("Placeholder description of track 2", dialogText(R.id.description_text));
        // A bundled track has no server status, so that section is hidden.
        assertEquals(View.GONE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamReadsItsServersStatusAndComesBackOnRotationWhereItWasScrolled() throws Exception {
        try (TestServer server = new TestServer()) {
            // A status line inside body tags: 12 listeners, online, peak 40, max 100, 9 unique,
            // 128 kbps.
            server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Some Song</body></html>".getBytes());
            // Sixty lines make the dialog tall enough to scroll to 300.
            String description = String.join("\n", Collections.nCopies(60, "About the station"));
            launchWithServicePlaylist("LIVE_STREAM " + server.url("/stream") + " " + description);

            screen.chooseFromRowMenu(0, "Track info");
            screen.host.until(() -> infoDialog() != null);

            // The dialog joins its lines with the platform separator, so it is read here for the
            // comparison.
            String nl = System.getProperty("line.separator");
            // Title text: the stream URL, a blank line, then the song from the seventh field.
            assertEquals(server.url("/stream") + nl + nl + "Some Song", dialogText(R.id.title_text));
            assertEquals("Stream online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                    + "Max listeners: 100" + nl + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));

            ((ScrollView) infoDialog().findViewById(R.id.scrollview)).scrollTo(0, 300);
            screen.recreate();
            activity = screen.activity;
            assertTrue(dialogText(R.id.title_text).endsWith("Some Song"));
            // The scroll position survives the rotation along with the dialog.
            assertEquals(300, infoDialog().findViewById(R.id.scrollview).getScrollY());
        }
    }

    @Test
    public void aFailedLookupClosesTheProgressAndACancelledOneShowsNothing() throws Exception {
        // Holds back the first server's answer, so its lookup is still pending when it is
        // cancelled.
        CountDownLatch answer = new CountDownLatch(1);
        try (TestServer server = new TestServer(); TestServer down = new TestServer()) {
            server.handle("/7.html", exchange -> {
                try {
                    answer.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, then answers anyway.
                    Thread.currentThread().interrupt();
                }
                TestServer.send(exchange, 200, "text/html", "12,1,40,100,9,128,Some Song".getBytes());
            });
            // Answers 404, which StreamMetadataTask turns into an IOException whose message starts
            // with HTTP 404.
            down.handle("/7.html", exchange -> TestServer.send(exchange, 404, "text/html", new byte[0]));
            launchWithServicePlaylist("LIVE_STREAM " + server.url("/stream"), "LIVE_STREAM " + down.url("/stream"));

            // Robolectric's activity only forgets a removed dialog: the screen's own record tells
            screen.chooseFromRowMenu(1, "Track info");
            // The error toast is the sign that the failed lookup has finished.
            screen.host.until(() -> ShadowToast.shownToastCount() > 0);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("HTTP 404"));
            assertNull(shadowOf(activity).getDialogById(3));
            assertNull(shadowOf(activity).getDialogById(2));

            screen.chooseFromRowMenu(0, "Track info");
            // Cancelled while the server still waits, before any answer exists.
            shadowOf(activity).getDialogById(3).cancel();
            answer.countDown();
            // Gives the server and the lookup's thread time to deliver a late result, so one would
            // show if it were going to.
            Thread.sleep(300);
            screen.run(0);
            // Nothing reopened: the cancelled lookup's result was not shown.
            assertNull(shadowOf(activity).getDialogById(3));
            assertNull(shadowOf(activity).getDialogById(2));
        }
    }

    @Test
    public void theRowMenuOffersTheRingtoneOnlyOnAPhone() throws Exception {
        launch(screen());
        // With the default phone type all five entries show.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), screen.rowMenu(0));
        // The menu dialog is dismissed before the menu is opened again.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(screen.rowMenu(0).contains("Set as ringtone"));
    }

    @Test
    public void aBundledTrackBecomesTheNotificationSound() throws Exception {
        // Mounted external storage and the granted write permission are the preconditions for
        // copying the sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch(screen());

        screen.chooseFromRowMenu(1, "Set as notification sound");
        // The host runs the looper and services until the default notification URI is set.
        screen.host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);

        // The media store made the file in the shared notifications folder
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            assertEquals("Notifications", file.getParentFile().getName());
            assertEquals(4044, file.length());
        }
        // The toast can come after the URI, so it is waited for separately.
        screen.host.until(() -> "Track 2 is now the notification sound".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withoutSettingsAccessTheUserIsAskedFirstAndADeniedStorageSetsNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The write-settings app-op is errored, so the screen must ask for settings access first.
        allowWriteSettings(false);
        launch(screen());

        screen.chooseFromRowMenu(0, "Set as alarm sound");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the explanation dialog opens the system settings screen for a result.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.run(0);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // The data URI names this app's package, which is the prefix without its trailing dot.
        assertEquals("package:" + APP.substring(0, APP.length() - 1), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);

        // Back from the settings screen with access: the flow goes on to the storage permission
        allowWriteSettings(true);
        // Returning from settings with access lets the flow go on to the storage permission.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // Any service started because of the denial would run now; none was started and no alarm
        // sound was set.
        screen.host.run();
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launchWithServicePlaylist("LIVE_STREAM http://127.0.0.1/stream");

        screen.chooseFromRowMenu(0, "Set as notification sound");
        // Refused at once with a toast, and no service is started.
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenRow() throws Exception {
        launch(screen());
        shadowOf(activity).clickMenuItem(R.id.share);
        // Share from the options menu sends the playing track, Track 1 after a fresh start.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Track 1", sent.getStringExtra(Intent.EXTRA_TEXT));

        screen.chooseFromRowMenu(2, "Share");
        // From a row menu it sends that row's track instead.
        assertEquals("Listening to Track 3", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    //--------------------------------------------------

    private Intent screen() {
        return new Intent(app, Audio591018.class);
    }

    private void launch(Intent intent) throws Exception {
        screen = new ScreenRun<>(Audio591018.class, intent);
        activity = screen.activity;
        service = screen.service;
    }

    /** The service plays this screen's playlist of those tracks when the screen opens. */
    private void launchWithServicePlaylist(String... tracks) throws Exception {
        // The tracks go to ScreenRun as the service's playlist, and fromNotification keeps the
        // launch from playing.
        screen = new ScreenRun<>(Audio591018.class, screen().putExtra("fromNotification", true), tracks);
        activity = screen.activity;
        service = screen.service;
    }

    private String text(int id) {
        return screen.text(id);
    }

    /** The track info dialog, while it shows. */
    private Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog that has the title view counts, so a progress dialog or a closed
        // info dialog gives null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    private String dialogText(int id) {
        return ((TextView) infoDialog().findViewById(id)).getText().toString();
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED denies the write-settings op for this app's uid; MODE_ALLOWED grants it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }
}
