/*
 * Defines and stores the layouts of four menus identified by type numbers: 9 and 10 for the image
 * viewer's top and bottom menus, 11 and 12 for the top and bottom menus shown with selected media.
 * Each getter builds the hard-coded default for its type, merges in the layout saved as JSON in
 * the menuPreferences file, and caches the result. saveMenu writes a cached model back, and
 * resetCachedMenus makes the next getter reload. populateMenu and showPopupMenu turn models and
 * item ids into Android menus, adding child items for the copy/move and rating entries.
 */
package app.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import com.evsario.photo.AppSettings;
import com.evsario.photo.DrawableCache;
import com.evsario.photo.R;

import menu.MenuItemModel;
import menu.MenuModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MenuConfig {

    /**
     * SharedPreferences file holding one JSON string per menu type, under the four keys below.
     */
    public static String prefsFileName = "menuPreferences";
    public static String imageViewerTopMenuKey = "imageViewerTopMenu";
    public static String imageViewerBottomMenuKey = "imageViewerBottomMenu";
    public static String selectedMediaTopMenuKey = "selectedMediaTopMenu";
    public static String selectedMediaBottomMenuKey = "selectedMediaBottomMenu";

    // cache to avoid loading the menus from shared prefs every time we use them
    private static MenuModel imageViewerTopMenuCache;
    /**
     * Each cache is filled by its getter on first use and shared by every caller, so edits made to
     * the returned model are what saveMenu later writes.
     */
    private static MenuModel imageViewerBottomMenuCache;
    private static MenuModel selectedMediaTopMenuCache;
    private static MenuModel selectedMediaBottomMenuCache;

    /**
     * Passes the resource id as both of the first two constructor arguments, whereas
     * createImageViewerMenu gives a separate small number first.
     */
    private static void addMenuItem(MenuModel model, int id, int icon, int title, int sectionId) {
        model.items.add(new MenuItemModel(id, id, icon, title, sectionId));
    }

    /**
     * Adds the item as a submenu under its title, with children from addActionItems; the icon is
     * set only when the flag is true, which populateMenu never passes, and an item of type 3 has
     * the submenu's own entry hidden.
     */
    private static boolean addSubMenuItem(MenuItemModel miModel, Menu menu, boolean pNeedToAddMarginsToOverflowed) {
        SubMenu subMenu = menu.addSubMenu(0, miModel.menuItemId, 0, miModel.title);
        if (pNeedToAddMarginsToOverflowed)
            subMenu.setIcon(DrawableCache.getDrawable(miModel.icon, AppSettings.appContext));
        addActionItems(subMenu, miModel.menuItemId);
        if (miModel.type == 3 && subMenu != null)
            subMenu.getItem().setVisible(false);
        return true;
    }

    /**
     * Only the copy/move and rating ids get children; any other id leaves the menu unchanged, so a
     * popup built for it is empty.
     */
    private static void addActionItems(Menu menu, int itemId) {
        if (itemId == R.id.copyMoveMenuItem) {
            menu.add(0, R.id.copyMenuItem, 0, R.string.listOfImagesList_copyImages);
            menu.add(0, R.id.moveMenuItem, 0, R.string.listOfImagesList_moveImages);
        } else if (itemId == R.id.rateImageWithPopupMenuItem) {
            // The remove-rating label is resolved through the app context, while the other labels
            // are passed as resource ids or literal digits.
            menu.add(0, R.id.removeRatingMenuItem, 0, AppSettings.appContext.getResources().getString(R.string.general_removeRating));
            menu.add(0, R.id.rate1MenuItem, 0, "1");
            menu.add(0, R.id.rate2MenuItem, 0, "2");
            menu.add(0, R.id.rate3MenuItem, 0, "3");
            menu.add(0, R.id.rate4MenuItem, 0, "4");
            menu.add(0, R.id.rate5MenuItem, 0, "5");
        }
    }

    /**
     * A fresh model is built on every call; its item order is the order in which parseMenu appends
     * items missing from a saved layout.
     */
    private static MenuModel createImageViewerMenu(int menuType) {
        MenuModel model = new MenuModel(menuType);
        model.items.add(new MenuItemModel(9, R.id.shareImagesWithSystemShareMenuItem, R.raw.svg_share, R.string.imageViewer_share, 1));
        model.items.add(new MenuItemModel(7, R.id.deleteMenuItem, R.raw.svg_delete, R.string.viewImageMenu_delete, 1));
        model.items.add(new MenuItemModel(16, R.id.copyMenuItem, R.raw.svg_copy, R.string.listOfImagesList_copyImages, 3));
        model.items.add(new MenuItemModel(15, R.id.moveMenuItem, R.raw.svg_file_move, R.string.listOfImagesList_moveImages, 3));
        model.items.add(new MenuItemModel(24, R.id.copyMoveMenuItem, R.raw.svg_copy, R.string.viewImageMenu_copy_move, 1, true));
        model.items.add(new MenuItemModel(4, R.id.showExifMenuItem, R.raw.svg_info2, R.string.listOfImagesList_showExifData, 1));
        model.items.add(new MenuItemModel(12, R.id.slideshowMenuItem, R.raw.svg_slideshow, R.string.imageViewer_slideshow, 1));
        model.items.add(new MenuItemModel(8, R.id.editMenuItem, R.raw.svg_edit, R.string.general_edit, 3));
        model.items.add(new MenuItemModel(10, R.id.renameMenuItem, R.raw.svg_rename, R.string.listOfImagesList_renameImage, 3));
        model.items.add(new MenuItemModel(5, R.id.setAsMenuItem, R.raw.svg_set_as, R.string.general_setAs, 3));
        model.items.add(new MenuItemModel(11, R.id.editTagsMenuItem, R.raw.svg_tags, R.string.viewImageMenu_editTags, 1));
        model.items.add(new MenuItemModel(18, R.id.rotateMenuItem, R.raw.svg_rotate, R.string.general_rotate, 3));
        model.items.add(new MenuItemModel(23, R.id.rateImageWithPopupMenuItem, R.raw.svg_star, R.string.general_rateImagesWithPopup, 1, true));
        model.items.add(new MenuItemModel(13, R.id.rateMenuItem, R.raw.svg_star, R.string.general_rateImages, 3));
        model.items.add(new MenuItemModel(20, R.id.toggleFavoriteMenuItem, R.raw.svg_heart, R.raw.svg_heart_outline, R.string.imageViewer_toggleFavorite, 1));
        model.items.add(new MenuItemModel(17, R.id.closeMenuItem, R.raw.svg_close_thick, R.string.imageViewer_close, 3));
        model.items.add(new MenuItemModel(1, R.id.printImage, R.raw.svg_printer, R.string.imageViewer_print, 3));
        model.items.add(new MenuItemModel(14, R.id.copyToClipboard, R.raw.svg_copy_to_clipboard, R.string.viewImageMenu_copyToClipboard, 3));
        model.items.add(new MenuItemModel(3, R.id.showInFolderMenuItem, R.raw.svg_folder_eye, R.string.listOfImagesList_showInFolder, 3));
        model.items.add(new MenuItemModel(2, R.id.showOnMapMenuItem, R.raw.svg_map, R.string.viewImageMenu_showOnMap, 3));
        model.items.add(new MenuItemModel(21, R.id.toggleLockPositionAndZoomMenuItem, R.raw.svg_axis_x_y_arrow, R.raw.svg_axis_x_y_arrow_lock, R.string.imageViewer_toggleLockPositionAndZoom, 3));
        model.items.add(new MenuItemModel(22, R.id.toggleSavePositionAndZoomMenuItem, R.raw.svg_axis_refresh, R.raw.svg_axis_save, R.string.imageViewer_toggleSavePositionAndZoom, 3));

        return model;
    }

    /**
     * Used as the default for type 9, so that menu starts with no items.
     */
    private static MenuModel createEmptyMenu(int type) {
        return new MenuModel(type);
    }

    /**
     * The flag picks the last argument of each item: e.g. share gets 1 in the top menu and 3 in
     * the bottom, tags gets 3 and 1, copy gets 3 and 2, and both favorite items get 3 in either.
     */
    private static MenuModel createSelectedMediaMenu(int type, boolean areTheseTopMenuItems) {
        MenuModel model = new MenuModel(type);
        addMenuItem(model, R.id.shareImagesMenuItem, R.raw.svg_share, R.string.listOfImagesList_share, areTheseTopMenuItems ? 1 : 3);
        addMenuItem(model, R.id.deleteImagesMenuItem, R.raw.svg_delete, R.string.listOfImagesList_deleteImages, areTheseTopMenuItems ? 1 : 3);
        addMenuItem(model, R.id.slideshowSelectedItemsMenuItem, R.raw.svg_slideshow, R.string.common_slideshow, areTheseTopMenuItems ? 1 : 3);
        addMenuItem(model, R.id.rotateImageMenuItem, R.raw.svg_rotate, R.string.listOfImagesList_rotate, areTheseTopMenuItems ? 1 : 3);
        addMenuItem(model, R.id.editImageTagsMenuItem, R.raw.svg_tags, R.string.listOfImagesList_editTags, areTheseTopMenuItems ? 3 : 1);
        addMenuItem(model, R.id.editImageRatingMenuItem, R.raw.svg_star, R.string.listOfImagesList_rating, areTheseTopMenuItems ? 3 : 1);
        addMenuItem(model, R.id.renameImageMenuItem, R.raw.svg_rename, R.string.listOfImagesList_renameImage, areTheseTopMenuItems ? 3 : 1);
        addMenuItem(model, R.id.editImagesMenuItem, R.raw.svg_edit, R.string.general_edit, areTheseTopMenuItems ? 3 : 1);

        addMenuItem(model, R.id.copyImagesMenuItem, R.raw.svg_copy, R.string.listOfImagesList_copyImages, areTheseTopMenuItems ? 3 : 2);
        addMenuItem(model, R.id.moveImagesMenuItem, R.raw.svg_file_move, R.string.listOfImagesList_moveImages, areTheseTopMenuItems ? 3 : 2);
        addMenuItem(model, R.id.setImagesAsMenuItem, R.raw.svg_set_as_thumbnail, R.string.general_setAs, areTheseTopMenuItems ? 3 : 2);
        addMenuItem(model, R.id.removeImageFromAlbumMenuItem, R.raw.svg_remove_from_album, R.string.listOfImagesList_removeFromThisAlbum, areTheseTopMenuItems ? 3 : 2);
        addMenuItem(model, R.id.addImagesToAlbumMenuItem, R.raw.svg_add_to_album, R.string.listOfImagesList_addToExistingAlbum, areTheseTopMenuItems ? 3 : 2);
        addMenuItem(model, R.id.openImageViewerForSelectedItemsMenuItem, R.raw.svg_open_selected_in_viewer, R.string.listOfImagesList_openSelectedInImageViewer, areTheseTopMenuItems ? 3 : 2);
        addMenuItem(model, R.id.protectImagesMenuItem, R.raw.svg_protect_media, R.string.listOfImagesList_protectMedia, areTheseTopMenuItems ? 3 : 2);
        addMenuItem(model, R.id.unprotectImagesMenuItem, R.raw.svg_unprotect_media, R.string.listOfImagesList_unprotectMedia, areTheseTopMenuItems ? 3 : 2);
        addMenuItem(model, R.id.refreshThumbnailsMenuItem, R.raw.svg_refresh_thumbnail, R.string.listOfImagesList_refreshThumbs, areTheseTopMenuItems ? 3 : 2);
        addMenuItem(model, R.id.makeImageAsFavoriteMenuItem, R.raw.svg_heart, R.string.listOfImagesList_makeFavorite, 3);
        addMenuItem(model, R.id.unmakeImageAsFavoriteMenuItem, R.raw.svg_heart_outline, R.string.listOfImagesList_unmakeFavorite, 3);
        addMenuItem(model, R.id.saveMetadataMenuItem, R.raw.svg_save_metadata, R.string.general_saveMetadata, areTheseTopMenuItems ? 3 : 1);
        addMenuItem(model, R.id.revertMetadataMenuItem, R.raw.svg_revert_metadata, R.string.general_revertMetadata, areTheseTopMenuItems ? 3 : 2);
        addMenuItem(model, R.id.setAsAlbumThumbnailMenuItem, R.raw.svg_set_as, R.string.listOfImagesList_setAsAlbumThumbnail, areTheseTopMenuItems ? 3 : 2);
        addMenuItem(model, R.id.setAsFolderThumbnailMenuItem, R.raw.svg_set_as, R.string.listOfImagesList_setAsFolderThumbnail, areTheseTopMenuItems ? 3 : 2);
        addMenuItem(model, R.id.setAsTagThumbnailMenuItem, R.raw.svg_set_as, R.string.listOfImagesList_setAsTagThumbnail, areTheseTopMenuItems ? 3 : 2);
        addMenuItem(model, R.id.exifDataMenuItem, R.raw.svg_info2, R.string.listOfImagesList_showExifData, areTheseTopMenuItems ? 3 : 1);
        addMenuItem(model, R.id.showOnMapMenuItem, R.raw.svg_map, R.string.listOfImagesList_showOnMap, areTheseTopMenuItems ? 3 : 2);
        addMenuItem(model, R.id.showInFolderMenuItem, R.raw.svg_folder_eye, R.string.listOfImagesList_showInFolder, areTheseTopMenuItems ? 3 : 2);
        addMenuItem(model, R.id.downloadMenuItem, R.raw.svg_download, R.string.listOfImagesList_download, areTheseTopMenuItems ? 3 : 2);
        addMenuItem(model, R.id.restoreFromRecycleBinMenuItem, R.raw.svg_restore, R.string.recycleBin_restore, areTheseTopMenuItems ? 1 : 3);
        return model;
    }

    /**
     * Only visible items that have action type 2 or are marked inOverflow are added, in
     * model order. A null model adds nothing.
     */
    public static void populateMenu(MenuModel menuModel, Menu menu) {
        if (menuModel == null) {
            return;
        }
        for (MenuItemModel menuItemModel : menuModel.items) {
            if (menuItemModel.type != 2 && !menuItemModel.inOverflow) {
                continue;
            }
            if (!menuItemModel.visible) {
                continue;
            }
            boolean created = false;
            if (menuItemModel.hasSubMenu) {
                created = addSubMenuItem(menuItemModel, menu, false);
            }
            // Reached only for items without a submenu, since addSubMenuItem always reports
            // success; plain entries get no icon.
            if (!created) {
                menu.add(0, menuItemModel.menuItemId, 0, menuItemModel.title);
            }
        }
    }

    /**
     * Returns a new, uncached default for types 9 to 12 and null for any other type; unlike the
     * getters it ignores saved layouts.
     */
    public static MenuModel createDefaultMenu(int menuType) {
        switch (menuType) {
            case 10:
                return createImageViewerMenu(menuType);
            case 12:
                return createSelectedMediaMenu(menuType, false);
            case 11:
                return createSelectedMediaMenu(menuType, true);
            case 9:
                return createEmptyMenu(menuType);
        }
        return null;
    }

    /**
     * Loads on first call with the full image-viewer list as the default, so with nothing saved
     * this menu holds every viewer item.
     */
    public static MenuModel getImageViewerBottomMenu() {
        if (imageViewerBottomMenuCache == null) {
            imageViewerBottomMenuCache = loadMenuFromPrefs(imageViewerBottomMenuKey, createImageViewerMenu(10));
        }
        return imageViewerBottomMenuCache;
    }

    public static boolean isImageViewerBottomMenuVisible() {
        // Calling this may trigger the first load from preferences.
        return getImageViewerBottomMenu().visible;
    }

    /**
     * The default is empty, so parseMenu drops every saved item id for this menu and only the
     * saved visibility flag takes effect.
     */
    public static MenuModel getImageViewerTopMenu() {
        if (imageViewerTopMenuCache == null) {
            imageViewerTopMenuCache = loadMenuFromPrefs(imageViewerTopMenuKey, createEmptyMenu(9));
        }
        return imageViewerTopMenuCache;
    }

    /**
     * Saves the menu's visibility and, per item in current order, only its id and type; other item
     * fields are not written and come from the default items on load. If a put throws, whatever
     * was built so far is still returned.
     */
    private static String toJson(MenuModel menu) {
        if (menu == null) {
            return null;
        }
        JSONObject menuJson = new JSONObject();
        try {
            menuJson.put("isVisible", menu.visible);
            JSONArray array = new JSONArray();
            for (MenuItemModel item : menu.items) {
                JSONObject menuItemJson = new JSONObject();
                menuItemJson.put("id", item.id);
                menuItemJson.put("actionType", item.type);
                array.put(menuItemJson);
            }
            menuJson.put("menuItems", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return menuJson.toString();
    }

    /**
     * Same type numbers as createDefaultMenu, but returns the cached model with the saved layout
     * applied; other types give null.
     */
    public static MenuModel getMenuByType(int type) {
        switch (type) {
            case 9:
                return getImageViewerTopMenu();
            case 10:
                return getImageViewerBottomMenu();
            case 11:
                return getSelectedMediaTopMenu();
            case 12:
                return getSelectedMediaBottomMenu();
        }
        return null;
    }

    /**
     * Linear scan by id returning the first match or null; the model must not be null.
     */
    private static MenuItemModel findMenuItem(int id, MenuModel model) {
        for (MenuItemModel menuItem : model.items) {
            if (menuItem.id == id) {
                return menuItem;
            }
        }
        return null;
    }

    public static MenuModel getSelectedMediaBottomMenu() {
        if (selectedMediaBottomMenuCache == null) {
            selectedMediaBottomMenuCache = loadMenuFromPrefs(selectedMediaBottomMenuKey, createSelectedMediaMenu(12, false));
        }
        return selectedMediaBottomMenuCache;
    }

    public static MenuModel getSelectedMediaTopMenu() {
        if (selectedMediaTopMenuCache == null) {
            selectedMediaTopMenuCache = loadMenuFromPrefs(selectedMediaTopMenuKey, createSelectedMediaMenu(11, true));
        }
        return selectedMediaTopMenuCache;
    }

    /**
     * Types 9 and 11 are the top menus; 10, 12 and any other number count as not top.
     */
    public static boolean isTopMenuType(int menuType) {
        return menuType == 9 || menuType == 11;
    }

    /**
     * Reads through AppSettings.appContext, which must be set before the first getter runs; a
     * missing key yields the default model itself.
     */
    private static MenuModel loadMenuFromPrefs(String key, MenuModel defaultMenu) {
        Context context = AppSettings.appContext;
        SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(key, null);
        MenuModel loadedMenu = parseMenu(jsonString, defaultMenu);
        return loadedMenu;
    }

    /**
     * Builds only the child items for the given id into a fresh popup and shows it with icons
     * forced on through MenuPopupHelper; the cast relies on the appcompat popup's menu being a
     * MenuBuilder. The popup is returned already showing.
     */
    public static PopupMenu showPopupMenu(int menuItemId, View view, Activity activity) {

        PopupMenu popupMenu = new PopupMenu(activity, view);
        Menu menu = popupMenu.getMenu();
        addActionItems(menu, menuItemId);
        MenuPopupHelper menuPopupHelper = new MenuPopupHelper(activity, (MenuBuilder) menu, view);
        menuPopupHelper.setForceShowIcon(true);
        menuPopupHelper.show();

        return popupMenu;
    }

    /**
     * Only drops the cached objects; preferences are untouched, so each getter rebuilds its
     * default and reapplies the saved JSON on next use.
     */
    public static void resetCachedMenus() {
        imageViewerTopMenuCache = null;
        imageViewerBottomMenuCache = null;
        selectedMediaTopMenuCache = null;
        selectedMediaBottomMenuCache = null;
    }

    /**
     * Serializes the cached model for the type, loading it first if needed, and stores it under
     * that type's key; an unknown type writes nothing. apply() commits asynchronously, and this
     * write uses the given context while loading uses AppSettings.appContext.
     */
    public static void saveMenu(Context context, int menuType) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).edit();
        switch (menuType) {
            case 9:
                editor.putString(imageViewerTopMenuKey, toJson(getImageViewerTopMenu()));
                break;
            case 10:
                editor.putString(imageViewerBottomMenuKey, toJson(getImageViewerBottomMenu()));
                break;
            case 11:
                editor.putString(selectedMediaTopMenuKey, toJson(getSelectedMediaTopMenu()));
                break;
            case 12:
                editor.putString(selectedMediaBottomMenuKey, toJson(getSelectedMediaBottomMenu()));
                break;
            default:
                break;
        }
        editor.apply();
    }

    /**
     * defaultMenu must not be null, since its type is read before the JSON is checked. The result
     * holds saved items in saved order with their saved types, skipping ids not in the default,
     * then default items absent from the save in default order; e.g. default [A, B, C] and saved
     * [C, X, A] give [C, A, B], with X dropped.
     */
    private static MenuModel parseMenu(String jsonString, MenuModel defaultMenu) {
        MenuModel menuModel = new MenuModel(defaultMenu.menuType);
        if (jsonString == null) {
            // With nothing saved the default model itself is returned, not the empty one built
            // above.
            return defaultMenu;
        }

        try {
            JSONObject menuJson = new JSONObject(jsonString);
            // A missing isVisible or menuItems key throws JSONException, and the whole default is
            // returned instead.
            menuModel.visible = (boolean) menuJson.get("isVisible");

            JSONArray array = (JSONArray) menuJson.get("menuItems");
            for (int i = 0; i < array.length(); i++) {
                JSONObject menuItemJson = array.getJSONObject(i);
                int menuItemId = (int) menuItemJson.get("id");
                // Type 2 is used when the saved entry has no actionType.
                int foundActionType = 2;
                try {
                    foundActionType = (int) menuItemJson.get("actionType");
                } catch (Exception e) {
                    // older saved menus may lack actionType; keep the default
                }
                // The default's own item object is reused and its type overwritten, so the default
                // model changes too; an id saved twice adds the same object twice.
                MenuItemModel menuItem = findMenuItem(menuItemId, defaultMenu);
                if (menuItem == null) {
                    continue;
                }
                menuItem.type = foundActionType;
                menuModel.items.add(menuItem);
            }
            // Appends default items the saved layout does not list, so they still appear after the
            // saved ones.
            for (MenuItemModel item : defaultMenu.items) {
                MenuItemModel existingItem = findMenuItem(item.id, menuModel);
                if (existingItem == null) {
                    menuModel.items.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON falls back to the whole default, discarding the saved visibility.
            return defaultMenu;
        }
        return menuModel;
    }
}
