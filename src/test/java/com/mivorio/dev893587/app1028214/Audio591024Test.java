package com.mivorio.dev893587.app1028214;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** The screen as launched from the manifest, with AudioService run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio591024Test {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void playsTheTappedRow() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 100));
        AndroidHost host = new AndroidHost();
        AudioService service = host.bindable(AudioService.class);
        Audio591024 activity = Robolectric.buildActivity(Audio591024.class,
                new Intent(Intent.ACTION_MAIN).setClass(app, Audio591024.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        host.until(() -> service.getPlaylist() != null && list.findViewHolderForAdapterPosition(1) != null);

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return service.isPlaying() && "Track 2".equals(service.getCurrentItem().title);
        });
        assertEquals("Track 2", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }
}
