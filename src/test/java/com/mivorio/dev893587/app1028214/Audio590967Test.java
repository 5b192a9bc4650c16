package com.mivorio.dev893587.app1028214;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The screen opened as Android opens it; its other jobs go through the same shared code as Audio591018's. */
@RunWith(RobolectricTestRunner.class)
public class Audio590967Test {

    @Test
    public void aTappedRowPlaysItsTrack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        AndroidHost host = new AndroidHost();
        AudioService service = host.bindable(AudioService.class);
        Audio590967 activity = Robolectric.buildActivity(Audio590967.class, new Intent(app, Audio590967.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.until(() -> service.isPlaying() && "Track 2".equals(service.getCurrentItem().title));
        assertEquals("Track 2", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        host.destroyAll();
    }
}
