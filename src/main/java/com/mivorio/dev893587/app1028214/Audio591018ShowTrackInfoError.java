/*
 * Runnable run when a track lookup fails: it removes dialog 3 and shows a long
 * unable_to_get_track_info toast in the owner activity.
 */
package com.mivorio.dev893587.app1028214;

import android.widget.Toast;

final class Audio591018ShowTrackInfoError implements Runnable {
    final Audio591018 owner;

    Audio591018ShowTrackInfoError(final Audio591018 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
