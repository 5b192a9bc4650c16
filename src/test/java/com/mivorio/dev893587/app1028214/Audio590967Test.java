/*
 * Checks that Audio590967 plays a tapped row and brings the playing row into view on a long list,
 * using ScreenRun as the other screens' tests do; each test opens and closes its own run.
 */
package com.mivorio.dev893587.app1028214;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen opened as Android opens it; its other jobs go through the same shared code as Audio591018's. */
@RunWith(RobolectricTestRunner.class)
public class Audio590967Test {

    @Test
    public void aTappedRowPlaysItsTrack() throws Exception {
        ScreenRun<Audio590967> screen = new ScreenRun<>(Audio590967.class, null);
        // Row 1 is the second row, Track 2.
        screen.row(1).performClick();
        screen.run(ScreenRun.PREPARATION);
        screen.assertPlaying("Track 2");
        screen.close();
    }

    @Test
    public void goToCurrentTrackBringsThePlayingRowIntoView() throws Exception {
        ScreenRun<Audio590967> screen = ScreenRun.onManyTracks(Audio590967.class);
        screen.assertGoesToCurrentTrack();
        screen.close();
    }
}
