/*
 * doInBackground opens the URL, reads the three tags and releases the retriever; onPostExecute
 * hands the result, or null on failure, to the callback.
 */
package com.miritix.petertosh;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (artist, album, year) of a track at a URL with MediaMetadataRetriever and gives
 * them to an ExpandCallback, or null when they cannot be read.
 */
class StreamInfoTask extends InfoTask<String, ExpansionResult> {

    private final ExpandCallback callback;

    StreamInfoTask(ExpandCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ExpansionResult doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map; only the first URL is read.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    /**
     * Any tag the source lacks is null in the result.
     */
    static ExpansionResult readTags(MediaMetadataRetriever retriever) {
        return new ExpansionResult(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * Called from finally, so the retriever is freed after a successful read and after a failure
     * alike.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }

    @Override
    protected void onPostExecute(ExpansionResult result) {
        callback.onExpanded(result);
    }
}
