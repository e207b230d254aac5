package com.ellelor.funnyringtonesbabysound;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track (one sound) of a playlist.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kind of a track, as named in the _track_types string-arrays.
     */
    public enum TrackType
    {
        ASSET,      // a bundled sound under assets/
        REMOTE,     // an audio file at an http(s) URL
        STREAM,     // a live stream
        FEED;       // a podcast feed or M3U/PLS list, expanded by the PlaylistBuilder

        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        /**
         * Parses a type string (case-insensitive); an empty or unknown one falls back on the file entry.
         */
        public static TrackType fromString(String type, String file)
        {
            if (type != null)
            {
                String name = type.trim().toUpperCase(Locale.US);
                for (TrackType value : values())
                {
                    if (value.name().equals(name))
                    {
                        return value;
                    }
                }
            }
            String location = (file == null) ? "" : file.trim().toLowerCase(Locale.US);
            if (location.startsWith("http://") || location.startsWith("https://"))
            {
                return REMOTE;
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    private AudioItem(Parcel in)
    {
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        uri = in.readString();
        type = TrackType.valueOf(in.readString());
    }

    /**
     * The shared "no item" instance; it is the same as no other item.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    // The uri is a network URL
    public boolean isRemote()
    {
        return type != TrackType.ASSET;
    }

    // A remote file (not a live stream) that may be downloaded into the audio cache
    public boolean isDownloadable()
    {
        return type == TrackType.REMOTE;
    }

    public boolean isSameAs(AudioItem other)
    {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b)
    {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
