/*
 * Each helper reads one attribute through a Theme: either the context's current theme or one built
 * from a style resource by obtainTheme.
 */
package com.miritix.petertosh;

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

    /** The resource a theme attribute points to, or 0. */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Resources.Theme obtainTheme(Context context, int themeRes) {
        // A new theme starts empty, so only the given style applies, not the context's own theme.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's primary text colour. */
    static int getColorFromTheme(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or fallback. */
    static int getTintFromTheme(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    static int getThemeColor(Context context, int attr) {
        // A fallback of -1 is opaque white as an ARGB colour.
        return getColor(context.getTheme(), attr, -1);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        // recycle in finally returns the array even when getColor throws, for example on a value
        // that is not a colour.
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
