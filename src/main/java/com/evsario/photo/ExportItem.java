package com.evsario.photo;

import app.adapters.ListItem;

/**
 * One home-screen shortcut to create: the list screen fills one per selected entry and
 * ShortcutViewTypeDialogFragment hands each to the host's addHomeShortcut. type is the shortcut
 * type MainActivity.handleShortcut routes on (5 folder, 2 album, else the list's view type), id
 * the entry's database id, rating the value of a rating entry, nestedLevel the folder depth.
 */
public class ExportItem {
    public ListItem item;
    public int id;
    public String path;
    public String name;
    public int rating;
    public String thumbnailPath;
    public int type;
    public int nestedLevel;
}
