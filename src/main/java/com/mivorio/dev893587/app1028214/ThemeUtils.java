/*
 * Small helpers that read values out of Android themes. Colours come through a one-attribute
 * TypedArray that is recycled right after use, and resource ids through TypedValue resolution.
 * obtainTheme builds a derived theme from a context's theme with a style laid over it, and
 * getTextColor and getSecondaryTextColor then read that theme.
 */
package com.mivorio.dev893587.app1028214;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour an attribute of the context's theme holds. */
    static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        // 0 when the theme does not define the attribute.
        int color = array.getColor(0, 0);
        // The TypedArray is pooled, so it must not be read after recycle; the colour is copied out
        // first.
        array.recycle();
        return color;
    }

    /** The resource an attribute of the context's theme points at, 0 if none. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true resolves references, so an attribute pointing at another attribute yields the final
        // value; false means the theme lacks the attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The context's theme with a style applied over it. */
    static Resources.Theme obtainTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // The new theme starts empty, so copying the context's theme first keeps its attributes;
        // the context's own theme is left untouched.
        theme.setTo(context.getTheme());
        // true lets the style's values replace attributes that are already set.
        theme.applyStyle(styleRes, true);
        return theme;
    }

    static int getTextColor(Resources.Theme theme) {
        // 0, a fully transparent colour, comes back when textColorPrimary is undefined.
        return getColor(theme, android.R.attr.textColorPrimary, 0);
    }

    static int getSecondaryTextColor(Resources.Theme theme, int fallbackColor) {
        return getColor(theme, android.R.attr.textColorSecondary, fallbackColor);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallbackColor) {
        TypedArray array = theme.obtainStyledAttributes(new int[] {attr});
        int color = array.getColor(0, fallbackColor);
        array.recycle();
        return color;
    }
}
