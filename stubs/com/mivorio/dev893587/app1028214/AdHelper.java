/*
 * Both methods are empty here, so nothing loads.
 */
package com.mivorio.dev893587.app1028214;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens load banners from: no ad network is part of this
 * project, so the banner container is left as the layout gives it.
 */
final class AdHelper {
    private AdHelper() {
    }

    /** Would load a banner into the container, which may be null. */
    static void load(Activity activity, LinearLayout container) {
    }

    /** Would reload the banners when a screen comes back. */
    static void reload() {
    }
}
