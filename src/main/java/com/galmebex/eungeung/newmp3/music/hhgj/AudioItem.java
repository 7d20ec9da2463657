/*
 * Holds one playlist track and passes it between components as a Parcelable. Identity is the uri
 * alone: matches and sameTrack compare uris, and the shared empty item never matches because its
 * uri is empty. The TrackType decides whether a track can be cached or shared, or must be expanded
 * before it is played.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is a stream URL, an http file or an asset file name (relative to
 * the playlist's folder); it is also the track's cache key.
 */
public class AudioItem implements Parcelable {
    /** The kinds of track named in R.array.AudioNNNNNN_track_types. */
    public enum TrackType {
        /** A file bundled under the app's assets, in the playlist's folder. */
        ASSET,
        /** An audio file on a web server; it can be downloaded to the cache. */
        REMOTE_FILE,
        /** An endless live stream (internet radio). */
        LIVE_STREAM,
        /** A podcast feed: the playlist builder expands it into its episodes. */
        PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** True for a list that stands for other tracks and must be expanded before playing. */
        public boolean isExpandable() {
            return this == PODCAST_FEED;
        }
    }

    /**
     * Its type is null, so isCacheable, isAsset and hasShareableUrl are all false for it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", null);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    /**
     * May be null; the parcel code writes null and reads it back as null.
     */
    public TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. An unknown type name makes
     * valueOf throw IllegalArgumentException.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        String typeName = in.readString();
        type = (typeName == null ? null : TrackType.valueOf(typeName));
    }

    /** One shared empty item; it matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: true when both are the same real track. */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // A null a gives false before matches is called; a null b is handled inside matches.
        return a != null && a.matches(b);
    }

    /** A remote file that can be downloaded: not a live stream, not an asset. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE_FILE;
    }

    /** The uri is a web address worth putting in share text. */
    public boolean hasShareableUrl() {
        // Example: a LIVE_STREAM with a uri is shareable. An ASSET, a null type or an empty uri is
        // not.
        return type != null && type != TrackType.ASSET && !TextUtils.isEmpty(uri);
    }

    /** A bundled asset, opened as getAssets().openFd(playlist.folder + "/" + uri). */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Same track: the same uri. Null-safe; the empty item matches nothing real. */
    public boolean matches(AudioItem other) {
        // Example: two items with uri "x" match. An item with a null or empty uri matches nothing,
        // not even itself.
        return other != null && !TextUtils.isEmpty(uri) && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The type is stored by its constant name, so the reading side must have a constant with
        // that name.
        dest.writeString(type == null ? null : type.name());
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
}
