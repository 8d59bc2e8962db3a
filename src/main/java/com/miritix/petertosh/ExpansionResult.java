/*
 * Immutable holder of the three tags, and any of them may be null, so readers must check each one.
 */
package com.miritix.petertosh;

/**
 * Tags read from a track for the track-info dialog: artist, album and year (null when missing).
 */
class ExpansionResult {
    final String artist;
    final String album;
    final String year;

    ExpansionResult(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
