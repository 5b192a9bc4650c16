/*
 * Runnable for a failed track lookup; the owner activity serves as the toast's context.
 */
package com.mivorio.dev893587.app1028214;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio590963ShowTrackInfoError implements Runnable {
    final Audio590963 owner;
    
    Audio590963ShowTrackInfoError(final Audio590963 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        // removeDialog also discards dialog 3, so its next showDialog builds it anew.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
