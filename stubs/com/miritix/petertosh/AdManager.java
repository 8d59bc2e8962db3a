/*
 * Both methods have empty bodies, so no ads load.
 */
package com.miritix.petertosh;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads and shows no ads.
 */
final class AdManager {
    private AdManager() {
    }

    /** Would show a content ad in layout; shows nothing. */
    static void load(Activity activity, LinearLayout layout) {
    }

    /** Would refresh the ads shown; there are none. */
    static void resume() {
    }
}
