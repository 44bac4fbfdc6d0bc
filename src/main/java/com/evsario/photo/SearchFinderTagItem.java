/*
 * Carries one tag's id, photo count, name and display name across Android Parcels; writeToParcel
 * and the Parcel constructor, reached through CREATOR, must handle the fields in the same order.
 */
package com.evsario.photo;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchFinderTagItem implements Parcelable
{
	public int tagId;
	public int photoCount;
	public String name;
	public String displayName;
	
	public SearchFinderTagItem(int tagId, int photoCount, String name, String displayName)
	{
		this.tagId = tagId;
		this.photoCount = photoCount;
		this.name = name;
		this.displayName = displayName;
	}

	/**
	 * Swapping the read order of the two ints or the two strings would silently exchange their
	 * values rather than fail.
	 */
	public SearchFinderTagItem(Parcel in)
    {
		tagId = in.readInt();
		photoCount = in.readInt();
		name = in.readString();
		displayName = in.readString();
    }
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(tagId);
		dest.writeInt(photoCount);
		dest.writeString(name);
		dest.writeString(displayName);
	}

	/**
	 * Android finds this field by name when unparceling, so it must stay public, static and called
	 * CREATOR.
	 */
	public static final Parcelable.Creator CREATOR = new SearchFinderTagItemCreator();

	static class SearchFinderTagItemCreator implements Parcelable.Creator<SearchFinderTagItem>
	{
		@Override
		public SearchFinderTagItem createFromParcel(Parcel in)
		{
			return new SearchFinderTagItem(in);
		}

		@Override
		public SearchFinderTagItem[] newArray(int size)
		{
			return new SearchFinderTagItem[size];
		}
	}
}
