/*
 * Holds no state; the context argument is ignored and every caller gets PlayerType.STREAM.
 */
package com.miritix.petertosh;

import android.content.Context;

/**
 * Player settings. Audio is always streamed (or played from the cache): there is no other player.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
