package com.evsario.Native;

/**
 * What the native walker found in one folder, filled by the native code: the folders that hold
 * media, and for every media file its folder path and its name (parallel arrays).
 */
public class NativeFolderHolder {
	public String[] foldersWithImagesPathsStr;
	public String[] imagePathsStr;
	public String[] imageNamesStr;
}
