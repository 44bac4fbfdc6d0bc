/*
 * Holds one image's listing data: path, title, rank, label, paging position and a thumbnail
 * reference whose kind and source the getters return. The constructor sets every field except the
 * thumbnail and tag.
 */
package com.evsario.photo;

public class ImageInfo
{
	public String title;
	public ImageRef thumbnailInfo = new ImageRef();
	public String path;
	public int pageCount;
	public int rank;
	public String label;
	public int pageIndex;
	public int pageSize;
	String tag = null;

	public int getThumbnailId()
	{
		return thumbnailInfo.getKind();
	}

	public String getThumbnailPath()
	{
		return thumbnailInfo.getSource();
	}

	public ImageInfo(int pageIndex_, int pageCount_, int pageSize_, String path_, String title_, int rank_, String label_)
	{
		pageIndex = pageIndex_;
		pageSize = pageSize_;
		path = path_;
		title = title_;

		rank = rank_;
		label = label_;
		pageCount = pageCount_;
	}
}
