/*
 * Checks Audio590963 as launched: a tapped row plays its track, go-to-current-track works on a
 * long list, the elapsed time blinks only while paused, and a failed tag read closes its progress
 * dialog. setUp opens a fresh ScreenRun for each test, and tearDown closes whichever ScreenRun is
 * current.
 */
package com.mivorio.dev893587.app1028214;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio590963 as launched, with the service run by the host; its shared jobs are in Audio591018Test. */
@RunWith(RobolectricTestRunner.class)
public class Audio590963Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenRun<Audio590963> screen;

    @Before
    public void setUp() throws Exception {
        // null leaves the launch intent to ScreenRun.
        screen = new ScreenRun<>(Audio590963.class, null);
    }

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void aTappedRowPlays() throws Exception {
        // Rows are zero-based: row 2 holds Track 3.
        screen.row(2).performClick();
        // Playback starts only after the player's preparation time has passed.
        screen.run(ScreenRun.PREPARATION);
        screen.assertPlaying("Track 3");
    }

    @Test
    public void goToCurrentTrackBringsThePlayingRowIntoView() throws Exception {
        // The run from setUp is closed before it is replaced, since tearDown closes only the
        // current one.
        screen.close();
        screen = ScreenRun.onManyTracks(Audio590963.class);
        screen.assertGoesToCurrentTrack();
    }

    /** Whether the elapsed time is hidden at some point of the next second. */
    private boolean blinks() throws Exception {
        boolean hidden = false;
        // Four samples 250 ms apart span one second, so any hidden phase of 250 ms or more is
        // caught.
        for (int i = 0; i < 4; i++) {
            screen.run(250);
            hidden |= screen.activity.findViewById(R.id.time_current).getVisibility() != View.VISIBLE;
        }
        return hidden;
    }

    @Test
    public void theElapsedTimeBlinksWhilePausedOnly() throws Exception {
        // While playing, the time stays shown.
        assertFalse(blinks());
        screen.click(R.id.pause);
        assertTrue(screen.service.isPaused());
        assertTrue(blinks());
        screen.click(R.id.play);
        assertTrue(screen.service.isPlaying());
        assertFalse(blinks());
    }

    @Test
    public void aFailedTrackInfoLookupClosesItsProgressDialog() throws Exception {
        // The bundled track cannot be read
        DataSource.setFileDescriptorTransform((fd, offset) -> "track");
        // The transform turns any file-descriptor source into the key track, so this exception
        // hits the asset the screen opens, whatever its descriptor.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("track"), new IllegalArgumentException("unreadable"));
        screen.chooseFromRowMenu(1, "Track info");
        String failed = app.getString(R.string.error_unable_to_get_track_metadata);
        // The error toast comes from background work, so the host runs until it appears.
        screen.host.until(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // Robolectric's removeDialog drops the dialog without dismissing it as Android does
        assertNull(shadowOf(screen.activity).getDialogById(3));
    }
}
