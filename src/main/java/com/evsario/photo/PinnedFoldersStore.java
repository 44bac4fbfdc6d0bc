/*
 * Keeps AppSettings.recentItems as an ordered list without duplicates, matched against the set
 * AppSettings.selectedItemIds, and converts it to and from a JSON array. Loading, setting and
 * saving all end by dropping ids not in the set and appending any known id that is missing, in the
 * set's iteration order. The public methods synchronize on the class, and the private matching
 * step is only called from inside them.
 */
package com.evsario.photo;

import java.util.ArrayList;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;

public abstract class PinnedFoldersStore {
    private static boolean isNotKnown(String id) {
        return !AppSettings.selectedItemIds.contains(id);
    }

    public static synchronized void addToOrder(String id) {
        if (id != null && !AppSettings.recentItems.contains(id)) {
            AppSettings.recentItems.add(id);
        }
    }

    /**
     * Ids compare by list position, and ids not in the list sort after listed ones. With [a, b,
     * c], comparing c with a gives 2, an unknown id against a gives 1, and two unknown ids compare
     * equal.
     */
    public static synchronized int compareOrder(String id1, String id2) {
        int index1 = AppSettings.recentItems.indexOf(id1);
        int index2 = AppSettings.recentItems.indexOf(id2);
        if (index1 == index2) {
            return 0;
        }
        // If one is unknown (-1), the unknown should come last.
        if (index1 < 0) {
            return 1;
        }
        if (index2 < 0) {
            return -1;
        }
        return index1 - index2;
    }

    public static synchronized void loadOrderFromJson(String json) {
        AppSettings.recentItems.clear();
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    String id = array.optString(i, null);
                    if (id != null && !AppSettings.recentItems.contains(id)) {
                        AppSettings.recentItems.add(id);
                    }
                }
            } catch (Exception ignored) {
                // Malformed persisted value; start with an empty order.
            }
        }
        syncOrderWithKnown();
    }

    public static synchronized void removeFromOrder(String id) {
        AppSettings.recentItems.remove(id);
    }

    /**
     * The new id takes the old one's position, and Math.min covers an old id that was last:
     * replacing c with d in [a, b, c] inserts at 2 into a list of size 2, giving [a, b, d]. If the
     * old id is absent, nothing is added.
     */
    public static synchronized void replaceInOrder(String oldId, String newId) {
        int index = AppSettings.recentItems.indexOf(oldId);
        AppSettings.recentItems.remove(oldId);
        if (index >= 0 && newId != null) {
            AppSettings.recentItems.add(Math.min(index, AppSettings.recentItems.size()), newId);
        }
    }

    public static synchronized void setOrder(ArrayList ids) {
        AppSettings.recentItems.clear();
        if (ids != null) {
            for (String id : (ArrayList<String>) ids) {
                if (id != null && AppSettings.selectedItemIds.contains(id) && !AppSettings.recentItems.contains(id)) {
                    AppSettings.recentItems.add(id);
                }
            }
        }
        syncOrderWithKnown();
    }

    public static synchronized String saveOrderToJson() {
        syncOrderWithKnown();
        JSONArray array = new JSONArray(AppSettings.recentItems);
        return array.toString();
    }

    private static void syncOrderWithKnown() {
        AppSettings.recentItems.removeIf((Predicate<String>) id -> isNotKnown(id));

        for (String id : (Set<String>) AppSettings.selectedItemIds) {
            if (!AppSettings.recentItems.contains(id)) {
                AppSettings.recentItems.add(id);
            }
        }
    }
}
