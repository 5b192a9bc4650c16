package com.mivorio.dev893587.app1028214;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen as launched from the manifest, with AudioService run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio591024Test {

    @Test
    public void playsTheTappedRow() throws Exception {
        ScreenRun<Audio591024> screen = new ScreenRun<>(Audio591024.class, null);
        screen.row(1).performClick();
        screen.run(ScreenRun.PREPARATION);
        assertEquals("Track 2", screen.service.getCurrentItem().title);
        assertEquals("Track 2", screen.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.activity.findViewById(R.id.play).getVisibility());
        screen.close();
    }
}
