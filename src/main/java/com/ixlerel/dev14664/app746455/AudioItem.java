/*
 * Describes one playable track and can be passed between components as a Parcelable. Its uri
 * decides where it plays from: no colon means an asset in the app's files, while an http or https
 * prefix means a web track. Live-stream tracks are never cacheable.
 */
package com.ixlerel.dev14664.app746455;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. An asset track's uri is relative to the playlist's folder; any other
 * track's uri has a scheme.
 */
public class AudioItem implements Parcelable {

    /**
     * A single shared instance. Its uri "" has no colon, so isAsset() is true for it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        genre = in.readString();
        // The track type travels as its enum name and is turned back by TrackType.parse.
        trackType = TrackType.parse(in.readString());
    }

    /** The item that matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // The identity test covers two nulls; otherwise tracks are compared by uri, so
        // areSame(null, x) is false for any non-null x.
        return a == b || (a != null && a.isSameTrack(b));
    }

    public boolean isSameTrack(AudioItem other) {
        // TextUtils.equals treats two null uris as equal, so two items without a uri count as the
        // same track.
        return other != null && TextUtils.equals(uri, other.uri);
    }

    /** A file in the app's assets: its uri has no scheme. */
    public boolean isAsset() {
        return uri != null && !uri.contains(":");
    }

    public boolean isWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A track that can be downloaded into the audio cache. */
    public boolean isCacheable() {
        return isWebUri() && !trackType.isLiveStream();
    }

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
        dest.writeString(genre);
        // Written last as the enum name, matching the parcel constructor's last read.
        dest.writeString(trackType.name());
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
