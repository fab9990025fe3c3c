package com.mivorio.dev137436.app386011;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where its audio is (uri), what it is (source) and what the lists show
 * of it. Fields are read directly by the screens; the date is kept as the feed or resource gave
 * it, and the duration is in seconds (0 when not known).
 */
public class AudioItem implements Parcelable {

    /** Where the audio of an item comes from. */
    public enum Source {
        /** An episode file on the network: streamed, or downloaded to the cache. */
        EPISODE,
        /** A live stream on the network: no fixed file, so never cached. */
        STREAM,
        /** A file bundled in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** A podcast feed: the playlist expander replaces it by the feed's episodes. */
        FEED;

        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * The source named by a track type of the resource arrays ("episode", "stream", "asset",
         * "file", "feed"). Any other type is read from the uri: a network address is an episode,
         * a path a file, anything else an asset name.
         */
        public static Source forType(String type, String uri) {
            for (Source s : values()) {
                if (s.name().equalsIgnoreCase(type)) {
                    return s;
                }
            }
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                return EPISODE;
            }
            return uri.startsWith("/") || uri.startsWith("file:") ? FILE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String date = "";
    public int duration;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** The item that stands for "no item": it is the same as no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Whether two items, either of which may be null, are the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameItem(b);
    }

    /** The same track: same uri and title. Null and the empty item (no uri) match nothing. */
    public boolean isSameItem(AudioItem other) {
        return other != null && uri.length() > 0 && uri.equals(other.uri) && title.equals(other.title);
    }

    /** Audio from the network, an episode or a live stream. */
    public boolean isRemote() {
        return source == Source.EPISODE || source == Source.STREAM;
    }

    /** A network episode with a fixed file, which the cache can download. */
    public boolean isCacheable() {
        return source == Source.EPISODE;
    }

    public boolean isLiveStream() {
        return source.isLive();
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isLocalFile() {
        return source == Source.FILE;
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
