package com.quavefen.rnaitdefaulter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. The track-types arrays name the kind as "asset", "file", "stream" or
 * "playlist" (see {@link Source}).
 */
public class AudioItem implements Parcelable
{

    /**
     * The track kind: an asset file under the playlist's folder, a remote file URL, a live stream,
     * or a remote playlist (M3U or PLS URL) that expansion replaces by the entries it lists.
     */
    public enum Source
    {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Source source;

    public AudioItem(String title, String artist, String album, String year, String uri, String description, Source source)
    {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.uri = uri;
        this.description = description;
        this.source = source;
    }

    /** A placeholder with no uri, which isSameAs matches with no track. */
    public static AudioItem empty()
    {
        return new AudioItem(null, null, null, null, null, null, Source.FILE);
    }

    /** a may be null. */
    public static boolean isSame(AudioItem a, AudioItem b)
    {
        return a != null && a.isSameAs(b);
    }

    /** Same uri and title. other may be null. */
    public boolean isSameAs(AudioItem other)
    {
        return other != null && uri != null && uri.equals(other.uri) && Objects.equals(title, other.title);
    }

    /** Remote (http or https) uris are worth sharing; asset names are not. */
    public boolean hasSharableUri()
    {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The uri is an asset path relative to the playlist's folder. */
    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    /** A remote file, which the cache can download. */
    public boolean isCacheable()
    {
        return source == Source.FILE;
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(source.name());
    }
}
