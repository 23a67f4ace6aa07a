/*
 * Data holder for one album that travels between components as a Parcelable. writeToParcel writes
 * the added flag as an int, then the id, the title and the image, and the Parcel constructor reads
 * them back in exactly that order. A new field must go at the same place in both methods, or every
 * field after it is read out of step.
 */
package com.dorsaria.miinfm.account.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One album of app/albumList; also handed to AlbumDetailsActivity in its Intent.
 */
public class Album implements Parcelable {

    // 是否已购买 (已绑定卡片)
    private boolean added;
    private String albumId;
    private String albumTitle;
    private String albumImg;

    public Album() {
    }

    /**
     * A non-zero int reads as true, matching the 1 or 0 that writeToParcel writes.
     */
    protected Album(Parcel in) {
        added = in.readInt() != 0;
        albumId = in.readString();
        albumTitle = in.readString();
        albumImg = in.readString();
    }

    /**
     * Android looks up this static field by its name to rebuild Album objects from a Parcel.
     */
    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(added ? 1 : 0);
        dest.writeString(albumId);
        dest.writeString(albumTitle);
        dest.writeString(albumImg);
    }

    public boolean getAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public void setAlbumTitle(String albumTitle) {
        this.albumTitle = albumTitle;
    }

    public String getAlbumImg() {
        return albumImg;
    }

    public void setAlbumImg(String albumImg) {
        this.albumImg = albumImg;
    }
}
