package com.evsario.photo;

/**
 * One media file found by a folder scan (MediaStore or the native walker): its full path, name,
 * folder, size and modification time in ms (0 when the scan did not read them), and its hidden
 * and video flags.
 */
public class ImageFile {
	public String path;
	public String fileName;
	public String folderPath;
	public long size;
	public long lastModified;
	public boolean isHidden;
	public boolean isVideo;
	/**
	 * Set by the scan for a file it has not seen before; ImageDatabase.updateImagesInTransaction gives
	 * such files the next ProcessOrder so they are processed after the ones already queued.
	 */
	public boolean isNew;

	public ImageFile(String path, String fileName, String folderPath, long size, long lastModified, boolean isHidden, boolean isVideo) {
		this.path = path;
		this.fileName = fileName;
		this.folderPath = folderPath;
		this.size = size;
		this.lastModified = lastModified;
		this.isHidden = isHidden;
		this.isVideo = isVideo;
	}

	public String getFullPath() {
		return path;
	}
}
