package com.cysalio.saad.lamjarred.arabicsong;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url of an asset is relative to the playlist's asset folder; any
 * other url is a web address. The url is also the key under which the cache keeps the track.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track. The names are the strings of the screens' track_types arrays.
     */
    public enum TrackType {
        // A file among the app's assets
        ASSET,
        // An audio file on a web server, which can be downloaded
        REMOTE_FILE,
        // An endless stream from a radio server
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    /**
     * Artist, album and year start null and are set afterwards, as the parcel creator does.
     */
    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A shared item with an empty url, which matches no track of a playlist.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only a file on a web server can be downloaded; assets are already on the device and a live
     * stream never ends.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE;
    }

    /**
     * An asset's url means nothing outside the app, so only web addresses are worth sharing.
     */
    public boolean hasShareableUrl() {
        return type != TrackType.ASSET;
    }

    /**
     * Two items are the same track when they have the same url.
     */
    public boolean isSameAs(AudioItem other) {
        // A null url is never the same as anything, not even another item with a null url.
        return (other != null) && (url != null) && url.equals(other.url);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a != null) && a.isSameAs(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Artist, album and year take no part in equality. Equal items always share a url, so
        // hashing on the url alone stays consistent.
        return same(url, other.url) && same(title, other.title)
                && same(description, other.description) && (type == other.type);
    }

    @Override
    public int hashCode() {
        return (url != null) ? url.hashCode() : 0;
    }

    private static boolean same(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    ////////////////////////////////////////////////////////////
    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type travels by constant name. Renaming a constant makes valueOf throw when reading
        // such a parcel, and a null type comes back as null.
        dest.writeString((type != null) ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill url, title and
            // description in the written order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String typeName = in.readString();
            item.type = (typeName != null) ? TrackType.valueOf(typeName) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
