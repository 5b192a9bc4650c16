package com.mivorio.dev893587.app1028214;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** Audio590963 as launched, with the service run by the host; its shared jobs are in Audio591018Test. */
@RunWith(RobolectricTestRunner.class)
public class Audio590963Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private AudioService service;
    private Audio590963 activity;
    private ActivityController<Audio590963> controller;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 50));
        host = new AndroidHost();
        service = host.bindable(AudioService.class);
        controller = Robolectric.buildActivity(Audio590963.class, new Intent(app, Audio590963.class)).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.recycler);
        host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
    }

    /** Its receivers stay in the static LocalBroadcastManager until it stops. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Runs the host until the service plays, letting the player's preparation time pass. */
    private void untilPlaying() throws Exception {
        host.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return service.isPlaying();
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTappedRowPlays() throws Exception {
        untilPlaying();
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.until(() -> service.getCurrentItem().title.equals("Track 3"));
        untilPlaying();
        assertEquals("Track 3", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    /** Whether the elapsed time is hidden at some point of the next second. */
    private boolean blinks() {
        boolean hidden = false;
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            hidden |= activity.findViewById(R.id.time_current).getVisibility() != View.VISIBLE;
        }
        return hidden;
    }

    @Test
    public void theElapsedTimeBlinksWhilePausedOnly() throws Exception {
        untilPlaying();
        assertFalse(blinks());
        activity.findViewById(R.id.pause).performClick();
        host.until(service::isPaused);
        assertTrue(blinks());
        activity.findViewById(R.id.play).performClick();
        untilPlaying();
        assertFalse(blinks());
    }

    @Test
    public void aFailedTrackInfoLookupClosesItsProgressDialog() throws Exception {
        // The bundled track cannot be read
        DataSource.setFileDescriptorTransform((fd, offset) -> "track");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("track"), new IllegalArgumentException("unreadable"));
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        String failed = app.getString(R.string.error_unable_to_get_track_metadata);
        host.until(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // Robolectric's removeDialog drops the dialog without dismissing it as Android does
        assertNull(shadowOf(activity).getDialogById(3));
    }
}
