package com.evsario.photo;

/**
 * The kinds of item a Sorting row can belong to (its ItemType column): the values the list modes
 * return from getItemType() and the Sorting triggers in ImageDatabaseHelper use (album 2, tag 3).
 */
public class FolderType {
    public static final int PROTECTED_FOLDER = 0;
    public static final int FOLDER = 1;
    public static final int ALBUM = 2;
    public static final int TAG = 3;
    public static final int RATING = 4;
    public static final int DATE = 5;
    public static final int SPECIAL_FOLDER = 6;

    /**
     * The viewer's sort lookups for a folder: without a path (FOLDER_DEFAULT) getSortSettings finds
     * no row and the default order applies; with the image's parent folder (FOLDER_PARENT) that
     * folder's own Sorting row is used.
     */
    public static final int FOLDER_DEFAULT = FOLDER;
    public static final int FOLDER_PARENT = FOLDER;
}
