/*
 * Lists the cache operations a client calls by item key, plus a listener for status changes; the
 * shown AudioCacheMap calls that listener from setCountAndStatus, outside its lock.
 */
package com.miritix.petertosh;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on the audio cache: the current index file, downloads, deletes
 * and the items' state.
 */
interface AudioCacheController {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setCurrentFile(String filename);

    void loadAndMerge(String filename);

    String getCacheDirectory();

    boolean download(String fromUrl);

    boolean downloadAudio(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    void cancelDownload(String fromUri);

    boolean deleteAudio(String uri);

    CacheItem getItem(String key);

    /**
     * Sets the play count and the status of one key in a single call.
     */
    void setItemCountWithStatus(String key, int playCount, CacheItem.Status status);

    void setItemCount(String key, int playCount);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean cached);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getTempPath(String key);
}
