/*
 * Runnable for a failed lookup: it removes dialog 3 and shows a long unable_to_get_track_info
 * toast, using the activity as context.
 */
package com.mivorio.dev893587.app1028214;

import android.widget.Toast;

final class Audio591024ShowTrackInfoError
    implements Runnable {
    final Audio591024 activity;

    Audio591024ShowTrackInfoError(Audio591024 activity) {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
