/*
 * One quick link to resolve: where it points (kind, path, id, key) and, in result, the image found
 * for it.
 */
package com.evsario.photo;

public class QuickLinkRequest
{
	public int loadId;
	public int kind;
	public String path;
	public String name;
	public int id;
	public String key;
	public int index;
	String tag = null;
	/**
	 * Allocated up front, so the loader can copy into it without a null check.
	 */
	public ImageResult result = new ImageResult();
	
	public QuickLinkRequest(int loadId, int index, int kind, String path, String name, int id, String key)
	{
		this.loadId = loadId;
		this.kind = kind;
		this.path = path;
		this.name = name;
		this.id = id;
		this.key = key;
		this.index = index;
	}
	
	public int getResultWidth()
	{
		return result.getSourceId();
	}
	
	public String getResultHeight()
	{
		return result.getSourcePath();
	}
}
