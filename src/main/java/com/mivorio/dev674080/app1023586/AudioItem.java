package com.mivorio.dev674080.app1023586;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its texts and tags, where it lives ({@link #uri}) and what kind of
 * source that is.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from. */
    public enum SourceType {
        /** A file in the app's assets, relative to the playlist folder. */
        ASSET,
        /** A remote file that can be played and downloaded. */
        URL,
        /** A live stream. */
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;
    /** The asset path or URL; also the cache key. */
    public String uri;
    public SourceType source = SourceType.ASSET;

    public AudioItem() {
    }

    public AudioItem(String title, String description, String uri, SourceType source) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    public static AudioItem empty() {
        // Title, description and uri are empty strings, not null; the tags stay null.
        return new AudioItem("", "", "", SourceType.ASSET);
    }

    public boolean isAsset() {
        return source == SourceType.ASSET;
    }

    /** True when the track has a URL worth sharing. */
    public boolean isRemote() {
        // STREAM counts as remote but is never downloadable.
        return source != SourceType.ASSET && !TextUtils.isEmpty(uri);
    }

    /** True when the track may be downloaded into the cache. */
    public boolean isDownloadable() {
        return source == SourceType.URL && !TextUtils.isEmpty(uri);
    }

    /** Same track: same location, kind of source and title. */
    public boolean matches(AudioItem other) {
        // Description, artist, album, year and genre are ignored, so items differing only in those
        // still match.
        return other != null && source == other.source && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and an item are not.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
        out.writeString(uri);
        // source must not be null, since name() is read here; the reader reads the fields back in
        // this order.
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            item.uri = in.readString();
            // valueOf throws on an unknown or null name.
            item.source = SourceType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
