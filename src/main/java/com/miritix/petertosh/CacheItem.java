/*
 * Holds one track's cache entry as plain mutable fields, and a new record starts empty with status
 * NONE.
 */
package com.miritix.petertosh;

/**
 * One record of the audio cache index: the state of a track's download or playback, the name of
 * its file in the cache directory, whether the file is kept, and its play count.
 */
class CacheItem {
    enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    Status status = Status.NONE;
    String fileName = "";
    boolean keep;
    int count;

    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Returns a separate instance with the same values, so the caller can change it without
     * touching the record it came from.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.fileName = fileName;
        item.keep = keep;
        item.count = count;
        return item;
    }
}
