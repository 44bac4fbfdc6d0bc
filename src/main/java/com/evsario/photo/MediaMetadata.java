/*
 * Mutable holder for one media item's file, date, camera, EXIF and location fields, filled and
 * read directly through public fields.
 */
package com.evsario.photo;

import java.util.ArrayList;
import java.util.Date;

public class MediaMetadata
{
	public String name;
	public String path;
	public String fullPath = null;
	public String parentFolder;
	public long folderId;
	public String extension;
	public Date dateAdded;
	public Date dateModified;
	public Date dateTaken;
	public long fileSize;
	public int orientation;
	public int rotation;
	public ArrayList tags;
	public String cameraMake = null , cameraModel = null;
	/**
	 * Numbers in wrapper types can be null, which keeps an unset value apart from a real 0.
	 */
	public Integer width = null, height = null;
	public ArrayList people;
	public ArrayList keywords;
	public String title = null;
	public Float aperture = null, exposureTime = null, focalLength = null;
	public String iso = null, flash = null, lensModel = null, software = null, exposureMode = null;
	public String whiteBalance = null, meteringMode = null;
	public Double latitude = null, longitude = null;
	public Double altitude = null;
	public String locationName;
	public int mediaType;
	public String description;
	public String copyright;
	public boolean selected;
	public boolean starred;
	public ArrayList albums;
	
	public MediaMetadata()
	{
		// Dates stay null until set, so readers must check them before use.
		dateTaken = null;
		dateModified = null;
		dateAdded = null;
		orientation = 1;
		rotation = 0;
		// Lists start empty rather than null, so callers can add to them without a null check.
		tags = new ArrayList();
		people = new ArrayList();
		keywords = new ArrayList();
		mediaType = 0;
		selected = false;
		starred = false;
		albums = new ArrayList();
	}
}
