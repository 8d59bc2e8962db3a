/*
 * The counts are package fields set directly by callers; only the description is fixed at
 * construction.
 */
package com.miritix.petertosh;

/**
 * Status of a live stream's server: online state, listener counts, bitrate and the song playing
 * (the description). empty() is the one instance that stands for no info.
 */
class TrackInfo {

    /**
     * Built with an empty description and every count zero.
     */
    private static final TrackInfo EMPTY = new TrackInfo("");

    /** 1 when the stream is online, 0 when not. */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    private final String description;

    TrackInfo(String description) {
        // A null description becomes empty, which getDescription relies on.
        this.description = description != null ? description : "";
    }

    static TrackInfo empty() {
        return EMPTY;
    }

    /** The song title given by the server; never null. */
    String getDescription() {
        return description;
    }
}
