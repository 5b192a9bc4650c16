/*
 * Drives the Audio591024 screen through ScreenRun: tapping row 1 and letting the preparation time
 * pass must leave "Track 2" playing. On a long track list, going to the current track must bring
 * the playing row into view.
 */
package com.mivorio.dev893587.app1028214;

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
        screen.assertPlaying("Track 2");
        screen.close();
    }

    @Test
    public void goToCurrentTrackBringsThePlayingRowIntoView() throws Exception {
        ScreenRun<Audio591024> screen = ScreenRun.onManyTracks(Audio591024.class);
        screen.assertGoesToCurrentTrack();
        screen.close();
    }
}
