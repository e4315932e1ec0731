/*
 * Describes one playlist entry as plain public fields and carries it between components as a
 * Parcelable. isSameAs defines identity by source, URL and title, which AudioService uses to
 * decide whether a PLAY resumes the loaded track. The Source enum groups the kinds into live,
 * remote and expandable.
 */
package com.ValraDex.MaareekMp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is (url), what it is (source) and what is shown for it.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of an item. FOLDER and FEED entries come only from the resource arrays and are
     * replaced by their contents when a playlist is expanded.
     */
    public enum Source {
        ASSET, FILE, REMOTE, LIVE_STREAM, FOLDER, FEED;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        public boolean isExpandable() {
            return this == FOLDER || this == FEED;
        }
    }

    /**
     * Fields start as "", so a fresh or empty item can be read without null checks.
     */
    public String title = "";
    /** Asset name under the playlist folder, file path, or URL. It keys the cache for remote items. */
    public String url = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    public String date = "";
    /** Duration in seconds, 0 when unknown. */
    public int duration;
    public Source source = Source.REMOTE;

    public AudioItem() {
    }

    public AudioItem(Source source, String url, String title, String description) {
        this.source = source;
        this.url = url;
        this.title = title;
        this.description = description;
    }

    /** An item that matches no real item. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** Value comparison that accepts nulls; a null is the same as nothing. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Only a is checked here; a null b is rejected inside isSameAs, so either null gives
        // false.
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // An empty URL never matches, so two empty() items are not the same. Example: two REMOTE
        // items with the same URL but titles A and B differ; artist, album, date and duration are
        // ignored.
        return other != null && !TextUtils.isEmpty(url) && source == other.source
                && url.equals(other.url) && TextUtils.equals(title, other.title);
    }

    public boolean hasUrl() {
        return !TextUtils.isEmpty(url);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isFile() {
        return source == Source.FILE;
    }

    /** A network item, a live stream included. */
    public boolean isRemote() {
        // Live streams count as remote, so callers that want only downloadable items also check
        // isLiveStream, as AudioService does.
        return source == Source.REMOTE || source == Source.LIVE_STREAM;
    }

    public boolean isLiveStream() {
        return source.isLive();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel field for field.
        out.writeString(title);
        out.writeString(url);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
        // Written by name and restored with valueOf, which throws IllegalArgumentException for a
        // name it does not know.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.url = in.readString();
            item.description = in.readString();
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
