/*
 * Keeps the ordered list of navigation tabs and moves it to and from a small JSON form. Each tab
 * is a RowHolder with a numeric id, a label and a selected flag. The constructor first builds the
 * list from the default ids, then overlays any pending saved JSON held in AppGlobals. loadFromJson
 * only reorders and rechecks items already in the list; it never adds an id that the rebuild left
 * out. toJson writes the list back in its current order, and ids 1 to 15 map to labels in
 * createItem and to icons in getIconResource.
 */
package com.evsario.photo;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationTabs {
	public int foldersOrder = -1, nestedFoldersOrder = -1, albumsOrder = -1, tagsOrder = -1;
	public int ratingsOrder = -1, favoritesOrder = -1, protectedOrder = -1, videosOrder = -1, mostViewedOrder = -1;
	public int allMediaOrder = -1, offlineMediaOrder = -1, outOfSyncOrder = -1, placesOrder = -1;

	// default tab ids, in display order
	public ArrayList<Integer> tabIds = new ArrayList<Integer>();
	/**
	 * Ordered tabs that findItem, toJson, loadFromJson and ensureOneChecked all work on;
	 * loadFromJson replaces the list object rather than editing it in place.
	 */
	public ArrayList<RowHolder> visibleItems = new ArrayList<RowHolder>();

	/**
	 * Rebuild must run first, because loadFromJson can only match ids already present in
	 * visibleItems.
	 */
	public NavigationTabs(Context context) {
		rebuildVisibleItems(context);
		restoreSavedState(context);
	}

	/**
	 * Clears the list before rebuilding, so repeated calls do not duplicate entries.
	 */
	synchronized public void rebuildVisibleItems(Context context) {
		fillDefaultIds();
		visibleItems.clear();
		for (Integer id : tabIds) {
			RowHolder ff = createItem(id, context);
			// createItem never sets selected, so whether a tab enters the list here depends on
			// RowHolder's own default for that flag.
			if (ff.selected) {
				visibleItems.add(ff);
			}
		}
	}

	/**
	 * Linear search by index over visibleItems only; returns null when the id was not kept or is
	 * unknown.
	 */
	synchronized public RowHolder findItem(int tabId) {
		for (RowHolder ff : visibleItems) {
			if (ff.index == tabId)
				return ff;
		}
		return null;
	}

	public int getIconResource(int index) {
		switch (index) {
			case 1:
				return AppGlobals.sessionSettings.foldersIcon;
			case 2:
				return AppGlobals.sessionSettings.nestedFoldersIcon;
			case 3:
				return AppGlobals.sessionSettings.albumsIcon;
			case 4:
				return AppGlobals.sessionSettings.tagsIcon;
			case 5:
				return AppGlobals.sessionSettings.ratingsIcon;
			case 6:
				return AppGlobals.sessionSettings.favoritesIcon;
			case 7:
				return AppGlobals.sessionSettings.protectedIcon;
			case 8:
				return AppGlobals.sessionSettings.videosIcon;
			case 9:
				return AppGlobals.sessionSettings.mostViewedIcon;
			case 10:
				return AppGlobals.sessionSettings.allMediaIcon;
			case 11:
				return AppGlobals.sessionSettings.offlineMediaIcon;
			case 12:
				return AppGlobals.sessionSettings.outOfSyncIcon;
			case 13:
				return AppGlobals.sessionSettings.placesIcon;
			case 14:
				return AppGlobals.sessionSettings.cloudServicesIcon;
			case 15:
				// The recycle bin uses a fixed resource instead of a session setting.
				return R.raw.svg_delete;
			default:
				// Any other id, such as 0 or 16, falls back to the folders icon.
				return AppGlobals.sessionSettings.foldersIcon;
		}
	}

	/**
	 * Produces, for example,
	 * {"version":1,"items":[{"id":3,"checked":true},{"id":1,"checked":false}]}, which loadFromJson
	 * reads back; returns null if building the JSON fails.
	 */
	synchronized public String toJson() {
		try {
			JSONObject root = new JSONObject();
			// Version
			root.put("version", 1);
			JSONArray items = new JSONArray();
			// Items

			for (RowHolder ff : visibleItems) {
				JSONObject item = new JSONObject();
				item.put("id", ff.index);
				item.put("checked", ff.selected);
				items.put(item);
			}
			root.put("items", items);
			return root.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns a fresh holder with only label and index set, or null for ids outside 1 to 15.
	 */
	public RowHolder createItem(int id, Context context) {
		switch (id) {
		case 1: {
			RowHolder holder = new RowHolder();
			holder.label = context.getResources().getString(R.string.general_folders);
			holder.index = 1;
			return holder;
		}
		case 2: {
			RowHolder holder = new RowHolder();
			holder.label = context.getResources().getString(R.string.general_nestedFolders);
			holder.index = 2;
			return holder;
		}
		case 3: {
			RowHolder holder = new RowHolder();
			holder.label = context.getResources().getString(R.string.general_albums);
			holder.index = 3;
			return holder;
		}
		case 4: {
			RowHolder holder = new RowHolder();
			holder.label = context.getResources().getString(R.string.general_tags);
			holder.index = 4;
			return holder;
		}
		case 5: {
			RowHolder holder = new RowHolder();
			holder.label = context.getResources().getString(R.string.general_ratings);
			holder.index = 5;
			return holder;
		}
		case 6: {
			RowHolder holder = new RowHolder();
			holder.label = context.getResources().getString(R.string.general_favorites);
			holder.index = 6;
			return holder;
		}
		case 7: {
			RowHolder holder = new RowHolder();
			holder.label = context.getResources().getString(R.string.general_protected);
			holder.index = 7;
			return holder;
		}
		case 8: {
			RowHolder holder = new RowHolder();
			holder.label = context.getResources().getString(R.string.general_videos);
			holder.index = 8;
			return holder;
		}
		case 9: {
			RowHolder holder = new RowHolder();
			holder.label = context.getResources().getString(R.string.general_mostViewed);
			holder.index = 9;
			return holder;
		}
		case 10: {
			RowHolder holder = new RowHolder();
			holder.label = context.getResources().getString(R.string.general_allMedia);
			holder.index = 10;
			return holder;
		}
		case 11: {
			RowHolder holder = new RowHolder();
			holder.label = context.getResources().getString(R.string.general_offlineMedia);
			holder.index = 11;
			return holder;
		}

		case 12: {
			RowHolder holder = new RowHolder();
			holder.label = context.getResources().getString(R.string.general_outOfSync);
			holder.index = 12;
			return holder;
		}

		case 13: {
			RowHolder holder = new RowHolder();
			holder.label = context.getResources().getString(R.string.general_places);
			holder.index = 13;
			return holder;
		}

		case 14: {
			RowHolder holder = new RowHolder();
			holder.label = context.getResources().getString(R.string.general_cloudServices);
			holder.index = 14;
			return holder;
		}

		case 15: {
			RowHolder holder = new RowHolder();
			holder.label = context.getResources().getString(R.string.general_RecycleBin);
			holder.index = 15;
			return holder;
		}
		}

		return null;
	}

	/**
	 * Does nothing when the id is not in visibleItems.
	 */
	synchronized public void hideItem(int id) {
		RowHolder rh = findItem(id);
		if (rh != null) {
			rh.selected = false;
		}
	}

	/**
	 * With visible [1,2,3] and items [{3,true},{1,false},{3,false},{99,true}], the result is [3
	 * checked, 1 unchecked, 2 with its old flag]. The second 3 and the 99 are skipped because
	 * findItem no longer finds them.
	 */
	synchronized public void loadFromJson(String json, Context context) {
		try {
			JSONObject rootObject = new JSONObject(json);
			int version = rootObject.getInt("version");
			ArrayList newVisibleItems = new ArrayList();
			// Items
			JSONArray jsonItems = rootObject.getJSONArray("items");
			for (int i = 0; i < jsonItems.length(); i++) {
				JSONObject item = jsonItems.getJSONObject(i);

				int id = item.getInt("id");
				boolean checked = item.getBoolean("checked");

				RowHolder rh = findItem(id);
				if (rh != null) {
					newVisibleItems.add(rh);
					rh.selected = checked;
					// Removing the match makes duplicates in the JSON miss on later lookups and
					// leaves only unmentioned tabs for the append below.
					visibleItems.remove(rh);
				}
			}

			// Tabs the JSON did not mention keep their previous relative order and flags, after
			// the listed ones.
			for (Object ff : visibleItems) {
				newVisibleItems.add(ff);
			}

			visibleItems = newVisibleItems;

		} catch (JSONException e) {
			// Restores the default list, discarding any removals made before the parse error.
			rebuildVisibleItems(context);
			e.printStackTrace();
		}
	}

	/**
	 * Applies the pending JSON from AppGlobals.defaultFolderName, then clears it, so it is used
	 * only once.
	 */
	synchronized public void restoreSavedState(Context context) {
		if (AppGlobals.defaultFolderName != null) {
			loadFromJson(AppGlobals.defaultFolderName, context);
			AppGlobals.defaultFolderName = null;
		}
	}

	/**
	 * Expects at least one item; with all unchecked, the first item is checked so one tab stays
	 * selected.
	 */
	public void ensureOneChecked() {
		int checked = 0;
		for (RowHolder ff : visibleItems) {
			if (ff.selected)
				checked++;
		}
		if (checked == 0)
			((RowHolder) visibleItems.get(0)).selected = true;
	}

	/**
	 * Id 9 is absent, so rebuilds never create that tab, and loadFromJson cannot bring it back.
	 */
	public void fillDefaultIds() {
		tabIds.clear();
		tabIds.add(1);
		tabIds.add(2);
		tabIds.add(3);
		tabIds.add(4);
		tabIds.add(13); // places

		tabIds.add(5); // ratings
		tabIds.add(6); // fav
		tabIds.add(7); // protected
		tabIds.add(8);// videos:
		tabIds.add(10); // all media
		tabIds.add(11); // offline
		tabIds.add(12); // out of sync
		tabIds.add(14); // cloud
		tabIds.add(15); // Recylce bin
	}
}
