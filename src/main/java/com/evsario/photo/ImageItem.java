/*
 * Holds one image's file path, display name and selection flag; the no-argument constructor leaves
 * it unselected.
 */
package com.evsario.photo;

public class ImageItem {
	public String path;
	public String name;
	public boolean isSelected;

	public ImageItem() {
		isSelected = false;
	}

	public ImageItem(String path, String name, boolean isSelected) {
		this.path = path;
		this.name = name;
		this.isSelected = isSelected;
	}
}
