/*
 * Reads the manifest's label resource id from the application info; getLabel turns a nonzero id
 * into its string and, for zero, falls back to the label the package manager loads.
 */
package com.mivorio.dev893587.app1028214;

import android.content.Context;

/**
 * The app's label, as the manifest gives it.
 */
final class AppLabel {
    private AppLabel() {
    }

    static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelId) {
        return labelId != 0 ? context.getString(labelId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
