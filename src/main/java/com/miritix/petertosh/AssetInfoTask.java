/*
 * Keeps the callback given at construction, reads the tags of the first descriptor passed to
 * doInBackground, and hands the result to that callback in onPostExecute, null included.
 */
package com.miritix.petertosh;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (artist, album, year) of an asset with MediaMetadataRetriever and gives them to
 * an ExpandCallback, or null when they cannot be read.
 */
class AssetInfoTask extends InfoTask<AssetFileDescriptor, ExpansionResult> {

    private final ExpandCallback callback;

    AssetInfoTask(ExpandCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ExpansionResult doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any others are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length confine the retriever to this asset's bytes inside the packed
            // file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return StreamInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot read gives null, which the callback receives as is.
            return null;
        } finally {
            // Runs on both paths: the retriever is released and the descriptor closed whether
            // reading worked or not.
            StreamInfoTask.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // The descriptor is dropped either way.
            }
        }
    }

    @Override
    protected void onPostExecute(ExpansionResult result) {
        callback.onExpanded(result);
    }
}
