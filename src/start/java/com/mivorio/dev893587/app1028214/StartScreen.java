/*
 * Launches a screen as a Robolectric test and reports what it shows. It resolves the activity
 * class from the manifest entry and makes the media player report each track's length from the
 * bundled WAV header. AndroidHost then runs AudioService while the test waits for playlist rows.
 * Finally it prints the action bar title, each laid-out row and the now-playing texts, and renders
 * the decor view into a bitmap saved as PNG.
 */
package com.mivorio.dev893587.app1028214;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The start: launches the screen named by -Dscreen (Audio591018 by default) as Android launches
 * it from the manifest, with this app's services run by the host, prints what the screen shows
 * and writes a PNG of its window to target/&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // -Dscreen gives the activity's simple name; the package prefix is added on the next line.
        String screen = System.getProperty("screen", "Audio591018");
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(app, app.getPackageName() + "." + screen);
        // Throws NameNotFoundException when the manifest declares no such activity; info.name
        // gives the class to build.
        ActivityInfo info = app.getPackageManager().getActivityInfo(launch.getComponent(), 0);

        // The host's part: a device's player reads each bundled track's length from its file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMillis(app), 50));
        // Registered before the activity is built, so a bind made while the activity starts can
        // reach the service's binder.
        AndroidHost host = new AndroidHost();
        host.bindable(AudioService.class);
        // setup runs create, start, postCreate, resume and visible, as a real launch does.
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch)
                .setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The adapter may be set after setup returns, so the host runs the looper and services
        // until rows exist or ten seconds pass.
        host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // One more idle lets layout and pending posts settle before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        // Only rows the RecyclerView has laid out are children, so a long list prints just its
        // visible part.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description)
                    + (row.isActivated() ? "  (playing)" : ""));
        }
        System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title)
                + "  " + text(activity.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));

        View window = activity.getWindow().getDecorView();
        // The decor view is measured and laid out by now, so its size is the window's; NATIVE
        // graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        String png = "target/" + screen + ".png";
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + png);
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // A missing view prints as an empty string rather than failing.
        return view != null ? view.getText().toString() : "";
    }

    /** The length of the bundled tones (8-bit WAV files): data bytes over bytes a second. */
    private static int trackMillis(Application app) {
        // Every track is given the length of track 1, read from the canonical 44-byte header: byte
        // rate at offset 28 and data size at offset 40, both little-endian.
        try (InputStream in = app.getAssets().open("Audio591018/playlist_1028214_893587_591018/track_1.wav")) {
            byte[] header = new byte[44];
            in.read(header);
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            // 1000L makes the product a long so large data sizes do not overflow; for example,
            // 80,000 data bytes at 8,000 bytes a second give 10,000 ms.
            return (int) (wav.getInt(40) * 1000L / wav.getInt(28));
        } catch (Exception e) {
            // Any failure to open or read the asset aborts the run with an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
