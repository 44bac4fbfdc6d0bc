/*
 * Keeps an ordered list of NavigationItem entries, each with an id, a title taken from string
 * resources and a visible flag. The constructor builds the entries in a fixed default id order
 * through refresh, resetDefaultItemIds and createItem. It then applies a saved order and
 * visibility from the JSON in AppSettings.selectionLabel through restoreFromJson. toJson writes
 * the shape that restoreFromJson reads: a version number plus an items array of id and checked
 * pairs. saveItems forces at least one visible entry before persisting, and getIconResId maps the
 * same ids to icons. refresh, restoreFromJson, toJson, findItemById and uncheckItem are
 * synchronized on the instance.
 */
package com.evsario.photo;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardState {
    /**
     * Each count field starts at -1, and no method of this class assigns any of them.
     */
    public int folderCount = -1;
    public int albumCount = -1;
    public int tagCount = -1;
    public int ratingCount = -1;
    public int favoriteCount = -1;
    public int protectedFolderCount = -1;
    public int videoCount = -1;
    public int placesCount = -1;
    public int allMediaCount = -1;
    public int outOfSyncCount = -1;
    public int mapCount = -1;
    public int cloudCount = -1;
    public int recycleBinCount = -1;
    /**
     * Ids in the default display order, rebuilt by resetDefaultItemIds on every refresh. Both
     * lists are raw ArrayLists and are cast to their element types where they are read.
     */
    public ArrayList defaultItemIds = new ArrayList();
    /**
     * Entries in display order, holding NavigationItem objects made by createItem and then
     * reordered and flagged by restoreFromJson.
     */
    public ArrayList items = new ArrayList();

    /**
     * refresh must run first because restoreFromJson looks each saved id up in items. With an
     * empty list, every saved id would find nothing, and the restore would produce an empty list.
     */
    public DashboardState(Context context) {
        refresh(context);
        loadSavedState(context);
    }

    /**
     * Rebuilds items from the default id order and drops entries whose visible flag is false.
     * Every default id has a case in createItem, so no null reaches the visible test. Id 9 is not
     * a default, so refresh never creates it.
     */
    public synchronized void refresh(Context context) {
        // Each refresh starts again from the full default order, so any order or hidden state
        // applied by an earlier restore is lost.
        resetDefaultItemIds();
        items.clear();
        for (Integer num : (ArrayList<Integer>) defaultItemIds) {
            NavigationItem item = createItem(num.intValue(), context);
            if (item.visible) {
                items.add(item);
            }
        }
    }

    /**
     * Linear scan that returns the first entry with the id, or null. An id that isn't in the list,
     * such as 9, gives null.
     */
    public synchronized NavigationItem findItemById(int id) {
        Iterator<NavigationItem> it = items.iterator();
        while (it.hasNext()) {
            NavigationItem next = it.next();
            if (next.id == id) {
                return next;
            }
        }
        return null;
    }

    /**
     * Writes only order and visibility, since titles come from resources when entries are rebuilt.
     * Example: entries [1 visible, 2 hidden] give
     * {"version":1,"items":[{"id":1,"checked":true},{"id":2,"checked":false}]}. Returns null if
     * building the JSON throws.
     */
    public synchronized String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("version", 1);
            JSONArray jsonItems = new JSONArray();
            Iterator<NavigationItem> it = items.iterator();
            while (it.hasNext()) {
                NavigationItem item = it.next();
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("id", item.id);
                jsonItem.put("checked", item.visible);
                jsonItems.put(jsonItem);
            }
            json.put("items", jsonItems);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Applies the saved JSON once. The static label is cleared after use, so a later instance
     * starts from the default order unless the label has been set again.
     */
    public synchronized void loadSavedState(Context context) {
        String label;
        label = AppSettings.selectionLabel;
        if (label != null) {
            restoreFromJson(label, context);
            AppSettings.selectionLabel = null;
        }
    }

    /**
     * Builds the new order in two passes: first the saved ids in saved order, then every entry the
     * JSON didn't mention. Ids with no entry are skipped. A duplicate id finds nothing the second
     * time because its entry was already removed, so it is ignored. Example: saved [2, 1] over a
     * list [1, 2, 16, 3] leaves [16, 3] unmatched and gives [2, 16, 1, 3].
     */
    public synchronized void restoreFromJson(String label, Context context) {
        try {
            JSONObject json = new JSONObject(label);
            // A missing or non-numeric version throws into the catch below. The value itself is
            // never compared.
            int version = json.getInt("version");
            ArrayList restoredItems = new ArrayList();
            JSONArray jsonItems = json.getJSONArray("items");
            for (int i = 0; i < jsonItems.length(); i++) {
                JSONObject jsonItem = jsonItems.getJSONObject(i);
                int id = jsonItem.getInt("id");
                // A missing checked key also throws, which abandons the whole restore and rebuilds
                // the defaults in the catch.
                boolean checked = jsonItem.getBoolean("checked");
                NavigationItem item = findItemById(id);
                if (item != null) {
                    restoredItems.add(item);
                    item.visible = checked;
                    // Removing the match leaves in items only the entries the JSON didn't list,
                    // which the next loop appends.
                    items.remove(item);
                }
            }
            Iterator<NavigationItem> it = items.iterator();
            while (it.hasNext()) {
                NavigationItem item = it.next();
                if (item.id == 16) {
                    // place the hierarchical folders item right after the nested folders item
                    int position = restoredItems.size();
                    // If id 2 was not restored, position stays at the end of the list, so entry 16
                    // is simply appended.
                    for (int i2 = 0; i2 < restoredItems.size(); i2++) {
                        if (((NavigationItem) restoredItems.get(i2)).id == 2) {
                            position = i2 + 1;
                            break;
                        }
                    }
                    restoredItems.add(position, item);
                } else {
                    restoredItems.add(item);
                }
            }
            // Assigns a new list object rather than refilling the old one.
            items = restoredItems;
        } catch (JSONException e) {
            // Any parse failure rebuilds the default order and visibility, which discards the
            // flags and removals made before the throw.
            refresh(context);
            e.printStackTrace();
        }
    }

    /**
     * Returns null for any id without a case. The visible flag keeps its default (true) here.
     */
    public NavigationItem createItem(int id, Context context) {
        switch (id) {
            case 16:
                NavigationItem item16 = new NavigationItem();
                item16.title = context.getResources().getString(R.string.general_hierarchicalFolders);
                item16.id = 16;
                return item16;
            case 15:
                NavigationItem item15 = new NavigationItem();
                item15.title = context.getResources().getString(R.string.general_RecycleBin);
                item15.id = 15;
                return item15;
            case 14:
                NavigationItem item14 = new NavigationItem();
                item14.title = context.getResources().getString(R.string.general_cloudServices);
                item14.id = 14;
                return item14;
            case 13:
                NavigationItem item13 = new NavigationItem();
                item13.title = context.getResources().getString(R.string.general_places);
                item13.id = 13;
                return item13;
            case 12:
                NavigationItem item12 = new NavigationItem();
                item12.title = context.getResources().getString(R.string.general_outOfSync);
                item12.id = 12;
                return item12;
            case 11:
                NavigationItem item11 = new NavigationItem();
                item11.title = context.getResources().getString(R.string.general_offlineMedia);
                item11.id = 11;
                return item11;
            case 10:
                NavigationItem item10 = new NavigationItem();
                item10.title = context.getResources().getString(R.string.general_allMedia);
                item10.id = 10;
                return item10;
            case 9:
                NavigationItem item9 = new NavigationItem();
                item9.title = context.getResources().getString(R.string.general_mostViewed);
                item9.id = 9;
                return item9;
            case 8:
                NavigationItem item8 = new NavigationItem();
                item8.title = context.getResources().getString(R.string.general_videos);
                item8.id = 8;
                return item8;
            case 7:
                NavigationItem item7 = new NavigationItem();
                item7.title = context.getResources().getString(R.string.general_protected);
                item7.id = 7;
                return item7;
            case 6:
                NavigationItem item6 = new NavigationItem();
                item6.title = context.getResources().getString(R.string.general_favorites);
                item6.id = 6;
                return item6;
            case 5:
                NavigationItem item5 = new NavigationItem();
                item5.title = context.getResources().getString(R.string.general_ratings);
                item5.id = 5;
                return item5;
            case 4:
                NavigationItem item4 = new NavigationItem();
                item4.title = context.getResources().getString(R.string.general_tags);
                item4.id = 4;
                return item4;
            case 3:
                NavigationItem item3 = new NavigationItem();
                item3.title = context.getResources().getString(R.string.general_albums);
                item3.id = 3;
                return item3;
            case 2:
                NavigationItem item2 = new NavigationItem();
                item2.title = context.getResources().getString(R.string.general_nestedFolders);
                item2.id = 2;
                return item2;
            case 1:
                NavigationItem item1 = new NavigationItem();
                item1.title = context.getResources().getString(R.string.general_folders);
                item1.id = 1;
                return item1;
            default:
                return null;
        }
    }

    /**
     * Maps an entry id to a raw resource. Id 9 and unknown ids take their icon from the session
     * settings instead of a fixed resource.
     */
    public int getIconResId(int id) {
        switch (id) {
            case 16:
                return R.raw.tree;
            case 15:
                return R.raw.trash;
            case 14:
                return R.raw.cloud;
            case 13:
                return R.raw.places;
            case 12:
                return R.raw.sync;
            case 11:
                return R.raw.offline;
            case 10:
                return R.raw.all_media;
            case 9:
                return AppSettings.sessionSettings.mostViewedIconRes;
            case 8:
                return R.raw.videos;
            case 7:
                return R.raw.protected_folder;
            case 6:
                return R.raw.favorites;
            case 5:
                return R.raw.star;
            case 4:
                return R.raw.tags;
            case 3:
                return R.raw.albums;
            case 2:
                return R.raw.nested_folders;
            case 1:
                return R.raw.folder;
            default:
                return AppSettings.sessionSettings.defaultIconRes;
        }
    }

    /**
     * Stores the current order and visibility through PreferencesWriter, making sure one entry
     * stays visible.
     */
    public void saveItems() {
        // Runs before the write, so the stored state has a visible entry whenever items is
        // non-empty.
        ensureOneChecked();
        PreferencesWriter.saveAllPreferences(AppSettings.appContext);
    }

    /**
     * Hides the entry with this id. An id that isn't in items is ignored.
     */
    public synchronized void uncheckItem(int id) {
        NavigationItem item = findItemById(id);
        if (item != null) {
            item.visible = false;
        }
    }

    /**
     * Counts the visible entries and, when there are none, shows the first one. Example: with
     * three entries all hidden, the count is 0, so the first becomes visible and the other two
     * stay hidden.
     */
    public void ensureOneChecked() {
        int count = 0;
        Iterator<NavigationItem> it = items.iterator();
        while (it.hasNext()) {
            if (it.next().visible) {
                count++;
            }
        }
        if (count == 0) {
            ((NavigationItem) items.get(0)).visible = true;
        }
    }

    /**
     * Fifteen ids in display order. Id 9 is left out, and 16 sits right after 2, the same place
     * restoreFromJson gives it when it isn't saved.
     */
    public void resetDefaultItemIds() {
        defaultItemIds.clear();
        defaultItemIds.add(1);
        defaultItemIds.add(2);
        defaultItemIds.add(16);
        defaultItemIds.add(3);
        defaultItemIds.add(4);
        defaultItemIds.add(13);
        defaultItemIds.add(5);
        defaultItemIds.add(6);
        defaultItemIds.add(7);
        defaultItemIds.add(8);
        defaultItemIds.add(10);
        defaultItemIds.add(11);
        defaultItemIds.add(12);
        defaultItemIds.add(14);
        defaultItemIds.add(15);
    }
}
