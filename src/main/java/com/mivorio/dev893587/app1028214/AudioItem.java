/*
 * Holds one playlist track's text fields, uri and kind, and travels between components as a
 * Parcelable. TrackType decides how the track is treated: only ASSET is bundled, only REMOTE can
 * be cached, LIVE_STREAM never ends, and PODCAST_FEED expands into episodes. isSameAs is how code
 * tells two items are the same track. writeToParcel and CREATOR must stay in step field by field.
 */
package com.mivorio.dev893587.app1028214;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its uri is a file name in the playlist's assets folder for a bundled
 * track, and an internet URL otherwise.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of an entry in a screen's track_types array, named there in lower case
     * ("asset", "remote", "live_stream", "podcast_feed").
     */
    public enum TrackType {
        /** A file bundled in the playlist's assets folder. */
        ASSET,
        /** An audio file on the internet, which can be downloaded for offline play. */
        REMOTE,
        /** A live internet radio stream (SHOUTCAST/Icecast), which has no end. */
        LIVE_STREAM,
        /** The URL of a podcast's RSS feed: expanding the playlist turns its episodes into tracks. */
        PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isExpandable() {
            return this == PODCAST_FEED;
        }

        /**
         * Example: " live_stream " trims and upper-cases to LIVE_STREAM; an unknown name makes
         * valueOf throw IllegalArgumentException, and a null name throws NullPointerException.
         */
        static TrackType parse(String name) {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }
    }

    public String title;
    public String description;
    public String uri;
    /**
     * Artist, album and year start empty and are not set by the constructor; only assignment or
     * the parcel fills them.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType trackType;

    public AudioItem(String title, String description, String uri, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.trackType = trackType;
    }

    /** A stand-in for no track: no item is the same as it. */
    public static AudioItem empty() {
        return new AudioItem("", "", null, TrackType.ASSET);
    }

    /** Null-safe: false when either item is null. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /** The same track: same uri, title and type. False for null and for {@link #empty()}. */
    public boolean isSameAs(AudioItem other) {
        // String.valueOf turns a null title into "null", so two items with null titles and the
        // same uri and type count as the same track.
        return other != null && uri != null && uri.equals(other.uri)
                && String.valueOf(title).equals(String.valueOf(other.title))
                && trackType == other.trackType;
    }

    /** Bundled in the playlist's assets folder. */
    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Played from the internet, so its URL is worth sharing. */
    public boolean isRemote() {
        // True for LIVE_STREAM and PODCAST_FEED as well as REMOTE, unlike isCacheable.
        return trackType != TrackType.ASSET;
    }

    /** A remote file (not a live stream) that the audio cache can download for offline play. */
    public boolean isCacheable() {
        return trackType == TrackType.REMOTE;
    }

    //--------------------------------------------------
    // Parcelable
    //--------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order (title, description, uri, artist, album, year, type name) must match the
        // read order in createFromParcel.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these three reads take title, description
            // and uri in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // The type travels as its enum name, so valueOf restores the same constant.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
