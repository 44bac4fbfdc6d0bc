/*
 * List item holding child items; PhotoSorter treats an expanded one with none as an empty folder.
 */
package app.adapters;

import java.util.ArrayList;

public class ItemWithChildren extends ListItem {
    public ArrayList<ListItem> children = new ArrayList<>();
}
