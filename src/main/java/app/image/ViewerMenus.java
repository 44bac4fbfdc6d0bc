/*
 * Builds and persists the image viewer's two toolbar menus: id 9 is the top menu, empty by
 * default, and id 10 is the bottom menu with the full default item list. Each menu is loaded
 * lazily from SharedPreferences on first access and kept in a static field. saveMenu writes it
 * back as JSON holding the visibility flag and each item's key and actionType in order. Loading
 * matches saved keys against a fresh default menu, so the default list decides which items can
 * exist. The same helpers fill Android Menu and PopupMenu objects, adding fixed child entries for
 * the rating and copy/move items.
 */
package app.image;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import app.tint.ToolbarItem;
import app.tint.ToolbarMenu;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.DrawableCache;
import com.evsario.photo.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ViewerMenus
{
	public static String prefsFileName  = "menuPreferences";
	public static String topMenuKey     = "imageViewerTopMenu";
	public static String bottomMenuKey  = "imageViewerBottomMenu";

	private static ToolbarMenu     topMenu;
	private static ToolbarMenu     bottomMenu;

	/**
	 * Creates a submenu under the item's id and title and fills it through addMenuItems. For an
	 * item with actionType 3 the submenu is still created, but its own entry is hidden. Always
	 * returns true.
	 */
	private static boolean addSubMenuItem(ToolbarItem item, Menu menu, boolean withIcon) {
		SubMenu subMenu = menu.addSubMenu(0, item.itemId, 0, item.titleRes);
		
		// Set icon for the submenu item only when requested
		if (withIcon) {
			subMenu.setIcon(DrawableCache.getDrawable(item.iconRes, AppGlobals.appContext));
		}
		
		addMenuItems(subMenu, item.itemId);

		if (item.actionType == 3 && subMenu != null)
			subMenu.getItem().setVisible(false);

		return true;
	}

	private static void addMenuItems(Menu menu, int itemId)
	{
		// Only these two parent ids get children; any other id leaves the menu unchanged. The
		// rating entries use literal digits as titles, while the remove-rating entry uses a string
		// resource.
		if (itemId == R.id.rateImageWithPopupMenuItem) {
			menu.add(0, R.id.removeRatingMenuItem, 0, AppGlobals.appContext.getResources().getString(R.string.general_removeRating));
			menu.add(0, R.id.rate1MenuItem,0,"1");
			menu.add(0, R.id.rate2MenuItem,0,"2");
			menu.add(0, R.id.rate3MenuItem,0,"3");
			menu.add(0, R.id.rate4MenuItem,0,"4");
			menu.add(0, R.id.rate5MenuItem,0,"5");
		} else if (itemId == R.id.copyMoveMenuItem) {
			menu.add(0, R.id.copyMenuItem, 0, R.string.listOfImagesList_copyImages);
			menu.add(0, R.id.moveMenuItem, 0, R.string.listOfImagesList_moveImages);
		}
	}

	/**
	 * Builds new item objects on each call, so parseMenu can set actionType on them without
	 * affecting another menu. Saved items whose keys are absent from this list cannot be restored,
	 * and this order is where unsaved items get appended.
	 */
	private static ToolbarMenu createDefaultMenu(int menuId)
	{
		ToolbarMenu menu = new ToolbarMenu(menuId);

		menu.items.add(new ToolbarItem(9, R.id.shareImagesWithSystemShareMenuItem, R.raw.svg_share, R.string.imageViewer_share, 1));
		menu.items.add(new ToolbarItem(7, R.id.deleteMenuItem, R.raw.svg_delete, R.string.viewImageMenu_delete, 1));
		
		menu.items.add(new ToolbarItem(16, R.id.copyMenuItem, R.raw.svg_copy, R.string.listOfImagesList_copyImages, 3));
		menu.items.add(new ToolbarItem(15, R.id.moveMenuItem, R.raw.svg_file_move, R.string.listOfImagesList_moveImages, 3));

		menu.items.add(new ToolbarItem(24, R.id.copyMoveMenuItem, R.raw.svg_copy, R.string.viewImageMenu_copy_move, 1, true));
		
		menu.items.add(new ToolbarItem(4, R.id.showExifMenuItem, R.raw.svg_info2, R.string.listOfImagesList_showExifData, 1));
		menu.items.add(new ToolbarItem(12, R.id.slideshowMenuItem, R.raw.svg_slideshow, R.string.imageViewer_slideshow, 1));
		menu.items.add(new ToolbarItem(8, R.id.editMenuItem, R.raw.svg_edit, R.string.general_edit, 3));
		menu.items.add(new ToolbarItem(10, R.id.renameMenuItem, R.raw.svg_rename, R.string.listOfImagesList_renameImage, 3));
		menu.items.add(new ToolbarItem(5, R.id.setAsMenuItem, R.raw.svg_set_as, R.string.general_setAs, 3));
		menu.items.add(new ToolbarItem(11, R.id.editTagsMenuItem, R.raw.svg_tags, R.string.viewImageMenu_editTags, 1));
		menu.items.add(new ToolbarItem(18, R.id.rotateMenuItem, R.raw.svg_rotate, R.string.general_rotate, 3));
		menu.items.add(new ToolbarItem(23, R.id.rateImageWithPopupMenuItem, R.raw.svg_star, R.string.general_rateImagesWithPopup, 1, true));
		menu.items.add(new ToolbarItem(13, R.id.rateMenuItem, R.raw.svg_star, R.string.general_rateImages, 3));

		menu.items.add(new ToolbarItem(20, R.id.toggleFavoriteMenuItem, R.raw.svg_heart, R.raw.svg_heart_outline, R.string.imageViewer_toggleFavorite, 1));
		
		menu.items.add(new ToolbarItem(17, R.id.closeMenuItem, R.raw.svg_close_thick, R.string.imageViewer_close, 3));

		menu.items.add(new ToolbarItem(1, R.id.printImage, R.raw.svg_printer, R.string.imageViewer_print, 3));
		menu.items.add(new ToolbarItem(14, R.id.copyToClipboard, R.raw.svg_copy_to_clipboard,R.string.viewImageMenu_copyToClipboard, 3));
		menu.items.add(new ToolbarItem(3, R.id.showInFolderMenuItem, R.raw.svg_folder_eye, R.string.listOfImagesList_showInFolder, 3));
		menu.items.add(new ToolbarItem(2, R.id.showOnMapMenuItem, R.raw.svg_map, R.string.viewImageMenu_showOnMap, 3));

		menu.items.add(new ToolbarItem(21, R.id.toggleLockPositionAndZoomMenuItem, R.raw.svg_axis_x_y_arrow, R.raw.svg_axis_x_y_arrow_lock, R.string.imageViewer_toggleLockPositionAndZoom, 3));
		menu.items.add(new ToolbarItem(22, R.id.toggleSavePositionAndZoomMenuItem, R.raw.svg_axis_refresh, R.raw.svg_axis_save, R.string.imageViewer_toggleSavePositionAndZoom, 3));
		return menu;
	}

	private static ToolbarMenu createEmptyMenu(int menuId)
	{
		return new ToolbarMenu(menuId);
	}
	
	/**
	 * A null menu is a no-op, and items with a submenu are added without an icon.
	 */
	public static void addItemsToMenu(ToolbarMenu toolbarMenu, Menu menu)
	{
		if (toolbarMenu == null)
			return;

		for (ToolbarItem item: (ArrayList<ToolbarItem>) toolbarMenu.items)
		{
			// only visible items with action type 2 or flagged as icon-only are added
			if (item.actionType != 2 && !item.iconOnly || !item.visible)
				continue;

			if (item.hasSubMenu)
				addSubMenuItem(item, menu, false);
			else
				menu.add(0, item.itemId, 0, item.titleRes);
		}
	}

	/**
	 * Returns a fresh default for id 9 or 10 and null for any other id, without touching the
	 * cached menus.
	 */
	public static ToolbarMenu getDefaultMenu(int menuId)
	{
		switch (menuId)
		{
			case 9:
				return createEmptyMenu(menuId);
			case 10:
				return createDefaultMenu(menuId);
		}
		return null;
	}

	/**
	 * Loaded once and cached; saveMenu serializes this same instance, so changes made to it are
	 * what get stored.
	 */
	public static ToolbarMenu getBottomMenu()
	{
		if (bottomMenu == null)
			bottomMenu = loadMenu(bottomMenuKey, createDefaultMenu(10));
		return bottomMenu;
	}

	public static ToolbarMenu getTopMenu()
	{
		if (topMenu == null)
			topMenu = loadMenu(topMenuKey, createEmptyMenu(9));
		return topMenu;
	}

	/**
	 * Only the visibility flag and each item's key and actionType are written, in list order;
	 * icons and titles come back from the default menu when parsed. A JSONException is printed,
	 * and whatever was built up to that point is still returned.
	 */
	private static String toJson(ToolbarMenu menu)
	{
		if (menu == null)
			return null;
		JSONObject jObject = new JSONObject();
		try
		{
			jObject.put("isVisible", menu.visible);

			JSONArray menuItemsArray = new JSONArray();

			for (ToolbarItem item: (ArrayList<ToolbarItem>) menu.items)
			{
				JSONObject jMenuItem = new JSONObject();
				jMenuItem.put("id", item.key);
				jMenuItem.put("actionType", item.actionType);
				menuItemsArray.put(jMenuItem);
			}

			jObject.put("menuItems", menuItemsArray);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return jObject.toString();
	}

	public static ToolbarMenu getMenu(int menuId)
	{
		switch (menuId)
		{
			case 9:
				return getTopMenu();
			case 10:
				return getBottomMenu();
		}
		return null;
	}

	/**
	 * Linear search by key; returns the first match or null.
	 */
	private static ToolbarItem findItem(int key, ToolbarMenu menu)
	{
		for (ToolbarItem item: (ArrayList<ToolbarItem>) menu.items)
			if (item.key == key)
				return item;
		return null;
	}

	public static boolean isTopMenu(int menuId)
	{
		return menuId == 9;
	}

	/**
	 * A missing preference yields null JSON, which parseMenu answers with defaultMenu itself.
	 */
	private static ToolbarMenu loadMenu(String tag, ToolbarMenu defaultMenu)
	{
		Context context = AppGlobals.appContext;
		SharedPreferences prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);

		String json = prefs.getString(tag, null);

		return parseMenu(json, defaultMenu);
	}

	/**
	 * menuId here is a parent item id, such as the rating or copy/move item, not menu id 9 or 10;
	 * any other id gives an empty popup. The popup's menu is cast to MenuBuilder and wrapped in a
	 * MenuPopupHelper that forces icons to show.
	 */
	public static PopupMenu showPopupMenu(int menuId, View v, Activity activity)
	{
		PopupMenu popup = new PopupMenu(activity, v);

		Menu menu = popup.getMenu();
		addMenuItems(menu, menuId);
		
        androidx.appcompat.view.menu.MenuPopupHelper menuPopupHelper = new androidx.appcompat.view.menu.MenuPopupHelper(activity, (androidx.appcompat.view.menu.MenuBuilder) menu, v);
        menuPopupHelper.setForceShowIcon(true);
        menuPopupHelper.k();

		return popup;
	}

	/**
	 * A null context, or an id other than 9 or 10, stores nothing new, though apply is still
	 * called; apply writes in the background.
	 */
	public static void saveMenu(Context context, int menuId)
	{
		if (context == null)
			return;

		SharedPreferences pref = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();

		switch (menuId)
		{
			case 9:
				e.putString(topMenuKey, toJson(getTopMenu()));
				break;
			case 10:
				e.putString(bottomMenuKey, toJson(getBottomMenu()));
				break;
		}
		e.apply();
	}

	/**
	 * Rebuilds a menu in the saved order. Each saved key found in defaultMenu is taken with its
	 * saved actionType, unknown keys are dropped, and default items that were not saved are
	 * appended in default order. Example: if only two keys were saved, those two items come first
	 * in saved order, followed by every other default item. Any JSONException returns defaultMenu
	 * unchanged.
	 */
	private static ToolbarMenu parseMenu(String json, ToolbarMenu defaultMenu)
	{
		// defaultMenu must not be null, because its id is read before the null-JSON check.
		ToolbarMenu resultingMenu = new ToolbarMenu(defaultMenu.id);

		if (json == null)
			return defaultMenu;

		JSONObject nonMutableJObj = null;

		try
		{
			nonMutableJObj = new JSONObject(json);

			resultingMenu.visible = (Boolean) nonMutableJObj.get("isVisible");

			final JSONArray menuItemsArray = (JSONArray) nonMutableJObj.get("menuItems");

			for (int i=0; i<menuItemsArray.length();i++)
			{
				final JSONObject jMenuItem = menuItemsArray.getJSONObject(i);

				final int itemKey = (Integer) jMenuItem.get("id");
				// Falls back to 2 when actionType is missing or not an Integer.
				int actionType = 2;
				try
				{
					actionType = (Integer) jMenuItem.get("actionType");
				}
				catch (Exception e)
				{

				}

				ToolbarItem item = findItem(itemKey, defaultMenu);

				if (item != null)
				{	
					item.actionType = actionType;
					resultingMenu.items.add(item);
				}
			}

			for (ToolbarItem item: (ArrayList<ToolbarItem>) defaultMenu.items)
			{
				if (findItem(item.key, resultingMenu) == null)
					resultingMenu.items.add(item);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return defaultMenu;
		}
		return resultingMenu;
	}

	/**
	 * Makes the bottom menu load on the first call.
	 */
	public static boolean isBottomMenuVisible()
	{
		return getBottomMenu().visible;
	}
}
