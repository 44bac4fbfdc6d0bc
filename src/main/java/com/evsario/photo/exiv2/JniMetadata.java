package com.evsario.photo.exiv2;

/**
 * Metadata read from an image by the native exiv2 code (filled by the native code): the same
 * fields that JniMetadataToSave writes.
 */
public class JniMetadata {
	public int rating;
	public String title;
	public String description;
	public String[] keywords;
	public String imageDateTime;
	public int orientation;
}
