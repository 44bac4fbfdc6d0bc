package com.evsario.photo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One search result group or entry: its type (0-7, see ImageDatabase.buildSearchFinderClause), the
 * number of matching images, the tag id for tag entries (-1 otherwise), the text shown and matched,
 * the query that produced it, the image shown as its thumbnail, and its checked state in the list.
 */
public class SearchFinderItem implements Parcelable {
    public int type;
    public int count;
    public int tagId;
    public String label;
    public String query;
    public boolean checked;
    public ImageInfo image;

    public SearchFinderItem(int type, int count, int tagId, String label, String thumbnailPath, int thumbnailId) {
        this.type = type;
        this.count = count;
        this.tagId = tagId;
        this.label = label;
        this.image = new ImageInfo(0, 0, 0, thumbnailPath, label, 0, label);
        this.image.thumbnailInfo.setKindAndSource(thumbnailId, thumbnailPath);
    }

    /**
     * Reads the fields in the order writeToParcel writes them; the thumbnail is rebuilt from its
     * path and id.
     */
    protected SearchFinderItem(Parcel in) {
        this(in.readInt(), in.readInt(), in.readInt(), in.readString(), in.readString(), in.readInt());
        this.query = in.readString();
        this.checked = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(count);
        dest.writeInt(tagId);
        dest.writeString(label);
        dest.writeString(image.getThumbnailPath());
        dest.writeInt(image.getThumbnailId());
        dest.writeString(query);
        dest.writeInt(checked ? 1 : 0);
    }

    public static final Parcelable.Creator<SearchFinderItem> CREATOR = new Parcelable.Creator<SearchFinderItem>() {
        @Override
        public SearchFinderItem createFromParcel(Parcel in) {
            return new SearchFinderItem(in);
        }

        @Override
        public SearchFinderItem[] newArray(int size) {
            return new SearchFinderItem[size];
        }
    };
}
