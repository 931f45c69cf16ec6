/*
 * Holds one playlist track's text fields and its TrackType, and passes between components as a
 * Parcelable. Identity rests on the uri alone: two items match only when this one's uri is
 * non-null and equal to the other's, so the empty item matches nothing. writeToParcel writes the
 * eight strings and then the type's enum name in a fixed order, and createFromParcel reads them
 * back in that same order.
 */
package com.solneVex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String copyright;
    public String year;
    public String station;
    public TrackType trackType;

    AudioItem() {
    }

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** A remote audio file (not a live stream, not an asset) can be downloaded. */
    public boolean isDownloadable() {
        return trackType == TrackType.FILE;
    }

    /** The uri is a remote address worth showing or sharing. */
    public boolean hasUri() {
        // Assets count as having no uri even when one is set, and an empty string also counts as
        // none.
        return !isAsset() && uri != null && uri.length() > 0;
    }

    /** Same track: same uri. */
    public boolean matches(AudioItem other) {
        // A null uri on this side gives false even when the other uri is null too. Title, type and
        // the other fields are ignored.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null on either side gives false, since matches(null) is false.
        return a != null && a.matches(b);
    }

    /** An item without uri, which matches no real item. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(copyright);
        out.writeString(year);
        out.writeString(station);
        // The enum travels as its name so that a null type survives the round trip. A name not in
        // TrackType would make valueOf throw on read.
        out.writeString(trackType == null ? null : trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields must be read in exactly the order writeToParcel wrote them.
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.copyright = in.readString();
            item.year = in.readString();
            item.station = in.readString();
            String type = in.readString();
            item.trackType = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
