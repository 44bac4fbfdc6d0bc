/*
 * Declares static native entry points, implemented in native code through JNI, for reading image
 * metadata, saving or copying metadata between file paths, and rotating an image by degrees.
 */
package com.evsario.photo.exiv2;

public class fstopJNI
{
	public final static native JniMetadata getMetadata(String jpegFilename);

	public final static native int saveMetadata(String srcFilePath, String destFilePath, JniMetadataToSave metadata,
			boolean copyTagsFromJpegFilePathIfEmpty, String copyTagsFromJpegFilePath);

	public final static native int rotateImage(String srcFilePath, String destFilePath, int degrees);

	public final static native JniMetadata testFunction(String m);

	public final static native int copyMetadataFromOneImageToAnother(String src, String dest, JniMetadataToSave meta);
}
