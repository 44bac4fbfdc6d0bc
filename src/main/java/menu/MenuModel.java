package menu;

import java.util.ArrayList;

/**
 * One configurable menu (MenuConfig types 9 to 12): its items in display order and whether its
 * toolbar is shown.
 */
public class MenuModel {
    public int menuType;
    public boolean visible = true;
    public ArrayList<MenuItemModel> items = new ArrayList<MenuItemModel>();

    public MenuModel(int menuType) {
        this.menuType = menuType;
    }

    /**
     * Items shown as toolbar buttons: visible ones of type 1 (type 2 goes to the overflow menu,
     * type 3 is hidden).
     */
    public int getActionCount() {
        int count = 0;
        for (MenuItemModel item : items) {
            if (item.visible && item.type == 1)
                count++;
        }
        return count;
    }

    /**
     * Visible items of type 2, shown only in the overflow menu.
     */
    public int getOverflowCount() {
        int count = 0;
        for (MenuItemModel item : items) {
            if (item.visible && item.type == 2)
                count++;
        }
        return count;
    }

    /**
     * Takes over the other menu's visibility and its item list, so this object (the one
     * MenuConfig caches and saves) holds the other's layout.
     */
    public void copyFrom(MenuModel other) {
        visible = other.visible;
        items.clear();
        items.addAll(other.items);
    }
}
