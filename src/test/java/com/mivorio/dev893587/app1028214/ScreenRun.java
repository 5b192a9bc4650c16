/*
 * Starts an Activity through Robolectric and drives it as its user would, with AudioService bound
 * through AndroidHost. The constructor first sets ShadowMediaPlayer to give every source DURATION
 * and PREPARATION. It then binds the service, may hand the service a playlist, sets the screen up
 * and lets the preparation time pass. Every action (click, menu choice, recreate) ends with run(),
 * which runs the host's services and idles the main looper, so the service and the views are
 * settled before any assert. close() must be called at the end of each test.
 */
package com.mivorio.dev893587.app1028214;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen started as Android starts it, with the services it binds and starts run by the host,
 * and used as its user uses it. The player gives every track 10 s, prepared in 100 ms.
 */
final class ScreenRun<T extends Activity> {
    /**
     * Track length and prepare time, in milliseconds.
     */
    static final int DURATION = 10000;
    static final int PREPARATION = 100;

    final AndroidHost host = new AndroidHost();
    final AudioService service;
    ActivityController<T> controller;
    T activity;

    ScreenRun(Class<T> screen, Intent intent) throws Exception {
        this(screen, intent, null);
    }

    /** With the service already playing this screen's playlist of those tracks, if any. */
    ScreenRun(Class<T> screen, Intent intent, String[] serviceTracks) throws Exception {
        // The provider is set before the service or screen exist, so every player they create sees
        // 10 s tracks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, PREPARATION));
        service = host.bindable(AudioService.class);
        if (serviceTracks != null) {
            // The playlist id is the screen's class name, which makes it this screen's playlist.
            service.setPlaylist(TestPlaylists.saved(RuntimeEnvironment.getApplication(), screen.getName(), "", serviceTracks));
        }
        controller = Robolectric.buildActivity(screen,
                intent != null ? intent : new Intent(RuntimeEnvironment.getApplication(), screen)).setup();
        activity = controller.get();
        // Waiting PREPARATION ms lets a track that started preparing during setup reach its
        // prepared state.
        run(PREPARATION);
    }

    /** Static parts such as the local broadcast manager outlive a test: the screen must go too. */
    void close() {
        // The screen goes through pause, stop and destroy before the host destroys the services it
        // holds.
        controller.pause().stop().destroy();
        host.destroyAll();
    }

    void recreate() throws Exception {
        // recreate() puts a new Activity in place, so the field must be read again or later calls
        // would reach the destroyed one.
        controller.recreate();
        activity = controller.get();
        run(0);
    }

    /** Runs the started services and lets that much time pass on the main looper. */
    void run(int millis) throws Exception {
        // The host runs before and after the wait, so work the services post while time passes is
        // also run. The final idle() runs whatever that second pass posted.
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        run(0);
    }

    View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the
        // caller must bring the row into view first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    List<String> rowTitles() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only the laid-out child rows are read, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Long-presses the row and reads its context menu. */
    List<String> rowMenu(int position) {
        row(position).performLongClick();
        // Idling lets the context menu dialog show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            entries.add(items.getItem(i).toString());
        }
        return entries;
    }

    void chooseFromRowMenu(int position, String entry) throws Exception {
        // The entry must be in the menu, since its position is what gets clicked.
        int index = rowMenu(position).indexOf(entry);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        run(0);
    }

    /** The service plays that track, and the screen shows its title and the pause button. */
    void assertPlaying(String title) {
        assertTrue(service.isPlaying());
        assertEquals(title, service.getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    /** Opened from the notification, the service holding its playlist of forty tracks: longer than the window. */
    static <T extends Activity> ScreenRun<T> onManyTracks(Class<T> screen) throws Exception {
        return new ScreenRun<>(screen, new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("fromNotification", true), TestPlaylists.remoteTracks(40));
    }

    /**
     * Opened onManyTracks, with nothing playing: "go to current track" finds none; with row 1
     * playing and the list scrolled to its end, it brings row 1 into view.
     */
    void assertGoesToCurrentTrack() throws Exception {
        // Nothing plays yet, so the command only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        row(1).performClick();
        // PREPARATION ms lets row 1's track become prepared and start playing.
        run(PREPARATION);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Scrolling to the last of the forty rows takes row 1 out of the layout, which the null
        // assert confirms.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        run(100);
        assertNull(list.findViewHolderForAdapterPosition(1));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        run(100);
        assertNotNull(list.findViewHolderForAdapterPosition(1));
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
