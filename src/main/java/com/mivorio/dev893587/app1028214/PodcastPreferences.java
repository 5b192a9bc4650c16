/*
 * Reads the player type from the default shared preferences under player_type, using STREAM when
 * unset; a stored name that is not a PlayerType makes valueOf throw.
 */
package com.mivorio.dev893587.app1028214;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
