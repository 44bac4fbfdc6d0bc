package com.evsario.photo;

/**
 * One search result group or entry: its type (0-7, see ImageDatabase.buildSearchFinderClause), the
 * number of matching images, the tag id for tag entries (-1 otherwise), the text shown and matched,
 * the query that produced it, the image shown as its thumbnail, and its checked state in the list.
 */
public class SearchFinderItem {
    public int type;
    public int count;
    public int tagId;
    public String label;
    public String query;
    public boolean checked;
    public ImageInfo image;

    public SearchFinderItem(int type, int count, int tagId, String label, String thumbnailPath, int thumbnailId) {
        this.type = type;
        this.count = count;
        this.tagId = tagId;
        this.label = label;
        this.image = new ImageInfo(0, 0, 0, thumbnailPath, label, 0, label);
        this.image.thumbnailInfo.setKindAndSource(thumbnailId, thumbnailPath);
    }
}
