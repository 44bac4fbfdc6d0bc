package menu;

/**
 * One entry of a configurable menu. id is the number stored in preferences, menuItemId the
 * R.id the click reports; type 1 puts it on the toolbar, 2 in the overflow menu, 3 hides it.
 * Toggle entries carry a second icon for their other state.
 */
public class MenuItemModel {
    public int id;
    public int menuItemId;
    public int icon;
    public int secondIcon;
    public int title;
    public int type;
    public boolean hasSubMenu = false;
    public boolean visible = true;
    /**
     * Set by the toolbar for type 1 items that did not fit, so the overflow menu shows them.
     */
    public boolean inOverflow = false;
    /**
     * Position in the edit screen's list when it was last saved.
     */
    public int order;

    public MenuItemModel(int id, int menuItemId, int icon, int title, int type) {
        this(id, menuItemId, icon, title, type, false);
    }

    public MenuItemModel(int id, int menuItemId, int icon, int title, int type, boolean hasSubMenu) {
        this.id = id;
        this.menuItemId = menuItemId;
        this.icon = icon;
        this.secondIcon = icon;
        this.title = title;
        this.type = type;
        this.hasSubMenu = hasSubMenu;
    }

    public MenuItemModel(int id, int menuItemId, int icon, int secondIcon, int title, int type) {
        this(id, menuItemId, icon, title, type, false);
        this.secondIcon = secondIcon;
    }

    /**
     * The icon for a toggle's state: Boolean true gives the second icon, anything else the first.
     */
    public int getIconFor(Object value) {
        if (Boolean.TRUE.equals(value))
            return secondIcon;
        return icon;
    }
}
