package com.evsario.photo.exiv2;

import java.util.ArrayList;

/**
 * Metadata handed to the native exiv2 calls to be written into an image (read by the native code).
 */
public class JniMetadataToSave {
	public int rating;
	public int isFavorite;
	public String title;
	public String description;
	public ArrayList<String> keywords = new ArrayList<String>();
	public boolean saveImageDateTime;
	public String imageDateTime;
}
