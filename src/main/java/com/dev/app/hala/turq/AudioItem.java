package com.dev.app.hala.turq;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The source is the track's URL, or for an asset the file name inside
 * the playlist's asset folder; media tells which of the two it is and whether it is a live stream.
 */
public class AudioItem implements Parcelable {
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String source;
    public Playlist.TrackType media;

    AudioItem(String source, String title, String description, Playlist.TrackType media) {
        this.source = source;
        this.title = title;
        this.description = description;
        this.media = media;
    }

    private AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        source = in.readString();
        media = Playlist.TrackType.valueOf(in.readString());
    }

    /**
     * A placeholder with an empty source, which matches no item.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Playlist.TrackType.ASSET);
    }

    public boolean isAsset() {
        return media == Playlist.TrackType.ASSET;
    }

    /**
     * Remote files and streams have a URL to fetch; callers exclude the live ones themselves.
     */
    public boolean isDownloadable() {
        return media == Playlist.TrackType.REMOTE || media == Playlist.TrackType.STREAM;
    }

    public boolean hasUrl() {
        return !isAsset();
    }

    /**
     * Same source, title and type. An empty source never matches, so empty() matches nothing.
     */
    public boolean matches(AudioItem other) {
        return other != null && source != null && source.length() > 0 && source.equals(other.source)
                && (title == null ? other.title == null : title.equals(other.title))
                && media == other.media;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(source);
        dest.writeString(media.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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
