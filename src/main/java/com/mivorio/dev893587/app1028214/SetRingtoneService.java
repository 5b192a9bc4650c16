/*
 * Handles each request on the IntentService worker thread. It reads the track, its asset folder
 * and the sound type from the extras, creates a media store entry, copies the audio into it and
 * then makes that entry the default for the type. From Android Q on, the media store creates the
 * file and the copy goes through its output stream. On earlier versions the service creates the
 * file under the public folder itself and records the file's path. Any IOException or
 * RuntimeException, including one from a missing track extra, produces the ERROR broadcast and an
 * error toast instead of the RINGTONE_SET one.
 */
package com.mivorio.dev893587.app1028214;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's default ringtone, notification sound or alarm sound: copies it to
 * the external storage folder for that kind of sound, adds it to the media store and sets it with
 * RingtoneManager. Answers with a RINGTONE_SET or ERROR local broadcast and a toast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Used for both the extra keys and the result actions, so senders and receivers must build
     * them with the same prefix.
     */
    private static final String PREFIX = "com.mivorio.dev893587.app1028214.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means a ringtone, and any value other than alarm or notification is also
        // handled as a ringtone for the label and the folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String label = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        Intent result = new Intent();
        // The result carries no extras; the action alone tells receivers whether the request
        // succeeded.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file name is the uri's last path segment: for example, "tones/bell.mp3" gives
            // "bell.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Exactly one of the three flags is true, the one matching the requested type.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            File file = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the shared folder for that kind of sound.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File shared = Environment.getExternalStoragePublicDirectory(directory);
                // Creates the folder only when it is missing, and fails the request if it cannot
                // be created.
                if (!shared.isDirectory() && !shared.mkdirs()) {
                    throw new IOException("Unable to create " + shared);
                }
                file = new File(shared, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            // The entry is created before the audio is copied; for Q and later, this is what
            // creates the file that the copy then writes through the content resolver.
            Uri uri = getContentResolver().insert(file != null
                    ? MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath())
                    : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null uri means the media store refused the entry, which fails the request before
            // anything is copied.
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            // An asset's uri is relative to its folder within the assets; any other track is
            // downloaded from its URL.
            try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
                 OutputStream out = file != null ? new FileOutputStream(file)
                         : getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // Set only after the copy has finished, so the default never points at a partly
            // written file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            result.setAction(PREFIX + "RINGTONE_SET");
            tell(getString(R.string.ringtone_set, item.title, label));
        } catch (IOException | RuntimeException e) {
            result.setAction(PREFIX + "ERROR");
            tell(getString(R.string.unable_to_set_ringtone, label, e.getMessage()));
        }
        // Sent in both outcomes, after the action has been set to the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void tell(final String message) {
        // A Toast needs a thread with a Looper, and the IntentService worker has none, so the
        // toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
