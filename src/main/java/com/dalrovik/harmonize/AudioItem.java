/*
 * Describes one playlist track and carries it between components as a Parcelable. equals and
 * hashCode go by uri, title, description and type, while isSameItem compares only the normalized
 * addresses. The stream info is always rebuilt from just a live flag, both in the constructor and
 * when read back from a parcel.
 */
package com.dalrovik.harmonize;

import android.os.Parcel;
import android.os.Parcelable;

// One track of a playlist. The type is one of the Audio537662_track_types values.
public class AudioItem implements Parcelable {
    public static final String TYPE_ASSET = "asset";      // uri relative to the playlist's asset folder
    public static final String TYPE_FILE = "file";        // absolute local path
    public static final String TYPE_URL = "url";          // http(s) file that can be downloaded and cached
    public static final String TYPE_LIVE = "live";        // http live stream

    /**
     * Built with a null type, so its stream info is not live and isAsset, isCacheable and
     * isShowUrl are all false.
     */
    private static final AudioItem NONE = new AudioItem(null, null, null, null);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String type;
    public StreamInfo streamInfo;

    public AudioItem(String uri, String title, String description, String type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        // Type is a public field, so setting it later does not change the live flag chosen here.
        this.streamInfo = new StreamInfo(TYPE_LIVE.equals(type));
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = in.readString();
        // The read order must match writeToParcel field for field; the trailing int is the live
        // flag, any nonzero value meaning live.
        streamInfo = new StreamInfo(in.readInt() != 0);
    }

    // The shared placeholder for "no track": its uri is null, so it matches no playlist item.
    public static AudioItem none() {
        return NONE;
    }

    // Trims the address and strips trailing slashes; null gives "".
    public static String normalize(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    // Both items exist and their normalized addresses are equal, ignoring case.
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && normalize(a.uri).equalsIgnoreCase(normalize(b.uri));
    }

    public boolean isAsset() {
        return TYPE_ASSET.equals(type);
    }

    public boolean isCacheable() {
        return TYPE_URL.equals(type);
    }

    public boolean isShowUrl() {
        return TYPE_URL.equals(type) || TYPE_LIVE.equals(type);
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
        // Artist, album, year and stream info are ignored, and hashCode uses the same four fields,
        // so equal items hash alike.
        return EqualityUtil.areEqual(uri, other.uri) && EqualityUtil.areEqual(title, other.title)
                && EqualityUtil.areEqual(description, other.description) && EqualityUtil.areEqual(type, other.type);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] { uri, title, description, type });
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type);
        // A null stream info is written as not live.
        dest.writeInt(streamInfo != null && streamInfo.isLiveStream() ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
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
