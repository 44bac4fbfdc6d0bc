package app.adapters;

/**
 * One tag as the tag lists show it (ImageDatabase.loadTags, getTagsWithCounts, TextStyle.font):
 * its Tag _ID and name, how many media carry it, whether it is pinned (isLocked), its thumbnail
 * image id and path (transientOrder, transientLabel), and the per-screen state the tag screens
 * keep on it.
 */
public class ToolbarItem {
    public int itemId;
    public String title;
    public int count;
    public boolean isLocked;
    public int transientOrder;
    public String transientLabel;
    public boolean isDefault;
    public boolean hasSettings;
    public int transientDepth;
    public boolean transientExpanded;
    public boolean transientHidden;
    public boolean transientSelected;

    public int getItemId() {
        return itemId;
    }

    /** The tag name: what an ArrayAdapter row shows (SelectTagsActivity). */
    @Override
    public String toString() {
        return title;
    }
}
