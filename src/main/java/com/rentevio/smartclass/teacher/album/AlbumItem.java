/*
 * Describes one media entry that is immutable, sortable and parcelable. Two items are equal when
 * their urls match. Items are ordered newest first by the text of `lastModifiedTime`, or by name
 * when either item lacks a time. The `Parcel` constructor reads the fields in the same order
 * `writeToParcel` writes them.
 */
package com.rentevio.smartclass.teacher.album;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class AlbumItem implements Comparable<AlbumItem>, Parcelable {
    public final String name;
    public final String url;
    public final String thumbnail;
    public final String mimeType;
    public final String lastModifiedTime;
    public final String duration;

    public AlbumItem(@NonNull String name, @NonNull String mimeType, @NonNull String url, String thumbnail) {
        this(name, mimeType, url, thumbnail, null, null);
    }

    public AlbumItem(@NonNull String name, @NonNull String mimeType, @NonNull String url, String thumbnail, String lastModifiedTime, String duration) {
        this.name = name;
        this.url = url;
        this.mimeType = mimeType;
        this.thumbnail = thumbnail;
        this.lastModifiedTime = lastModifiedTime;
        // A missing duration becomes "--:--:--", which the adapter shows as the time label.
        this.duration = duration == null ? "--:--:--" : duration;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the url is compared, so two items with the same url are equal whatever their names
        // or times are.
        if(obj instanceof AlbumItem){
            return ((AlbumItem)obj).url.equals(this.url);
        }else {
            return super.equals(obj);
        }
    }

    @Override
    public int compareTo(@NonNull AlbumItem o) {
        // When either time is missing, the items are ordered by name, ascending.
        if (this.lastModifiedTime == null || o.lastModifiedTime == null) {
            return name.compareTo(o.name);
        }

        // The operands are reversed, so a larger string comes first; for example, "9999" sorts
        // ahead of any time formatted as "yyyy-MM-dd HH:mm:ss" whose year is below 9999.
        return o.lastModifiedTime.compareTo(this.lastModifiedTime);
    }

    public static final Creator<AlbumItem> CREATOR = new Creator<AlbumItem>() {
        @Override
        public AlbumItem createFromParcel(Parcel in) {
            return new AlbumItem(in);
        }

        @Override
        public AlbumItem[] newArray(int size) {
            return new AlbumItem[size];
        }
    };

    /**
     * Values are read back exactly as written, so the duration default is not applied again here.
     */
    private AlbumItem(Parcel in) {
        this.name = in.readString();
        this.url = in.readString();
        this.thumbnail = in.readString();
        this.mimeType = in.readString();
        this.lastModifiedTime = in.readString();
        this.duration = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.url);
        dest.writeString(this.thumbnail);
        dest.writeString(this.mimeType);
        dest.writeString(this.lastModifiedTime);
        dest.writeString(this.duration);
    }
}
