package com.mivorio.dev893587.app1028214;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio590963ShowTrackInfoError implements Runnable {
    final Audio590963 this$0;
    
    Audio590963ShowTrackInfoError(final Audio590963 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
