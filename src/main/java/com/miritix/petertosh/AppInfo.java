/*
 * Static helpers that look up the app's label resource id and turn a string resource into text
 * through the given Context.
 */
package com.miritix.petertosh;

import android.content.Context;

/**
 * The app's name, for texts such as "Listening to ...".
 */
final class AppInfo {
    /**
     * No instances; only the static helpers are used.
     */
    private AppInfo() {
    }

    /** The resource of the app's label. */
    static int getResourceId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getText(Context context, int resId) {
        return context.getString(resId);
    }
}
