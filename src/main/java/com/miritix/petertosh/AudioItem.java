/*
 * Built from a playlist's track arrays with null texts replaced by empty strings, and passed
 * between components as a Parcelable. Items are compared by source and uri only, so two items with
 * different titles still count as the same track.
 */
package com.miritix.petertosh;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it comes from (an asset under the playlist folder, a remote
 * file, a live stream or a remote playlist) and the texts shown for it. Public, as Parcel finds
 * its CREATOR by reflection.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types of the *_track_types arrays.
     */
    enum Source {
        ASSET, FILE, STREAM, PLAYLIST;

        boolean isLive() {
            return this == STREAM;
        }

        /**
         * The type word of a track array ("asset", "file", "stream", "playlist"); any other word
         * counts as a remote file.
         */
        static Source fromType(String type) {
            // The word is trimmed and matched case-insensitively, so " Stream " gives STREAM; null
            // also gives FILE.
            if (type != null) {
                for (Source source : values()) {
                    if (source.name().equalsIgnoreCase(type.trim())) {
                        return source;
                    }
                }
            }
            return FILE;
        }
    }

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    Source source;

    AudioItem(String uri, String title, String description, Source source) {
        // Nulls become empty strings and a null source becomes FILE, so the comparison and prefix
        // checks below need no null tests.
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.artist = "";
        this.album = "";
        this.year = "";
        this.source = source != null ? source : Source.FILE;
    }

    protected AudioItem(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them.
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        source = Source.valueOf(in.readString());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // Written with name() so the reading constructor can restore it with valueOf.
        dest.writeString(source.name());
    }

    /**
     * An item that matches no track.
     */
    static AudioItem empty() {
        return new AudioItem("", "", "", Source.FILE);
    }

    /**
     * Both null, or the same source and uri.
     */
    static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.matches(b);
    }

    boolean matches(AudioItem other) {
        // Title and tags are not compared.
        return other != null && source == other.source && uri.equals(other.uri);
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * A remote track (file or stream), which the offline cache can hold unless it is live.
     */
    boolean isCacheable() {
        // PLAYLIST and ASSET items are never cacheable.
        return source == Source.FILE || source == Source.STREAM;
    }

    /**
     * Played from an http(s) URL, so the URL can be shared.
     */
    boolean isStream() {
        // Only the prefix is checked, and case-sensitively, so a PLAYLIST item with an http(s) uri
        // also counts.
        return !isAsset() && (uri.startsWith("http://") || uri.startsWith("https://"));
    }
}
