/*
 * Stores int values under a key made of path, label and index, in a list that every lookup
 * searches linearly. A null path counts as an empty string and a null label as "root", so a null
 * and that value address the same entry. getValue returns 0 for a missing key, which looks the
 * same as a stored 0, and putValue overwrites an existing entry instead of adding a duplicate.
 */
package com.evsario.photo;

import java.util.ArrayList;

public class KeyedIntStore {
    private ArrayList entries;

    public KeyedIntStore() {
        entries = new ArrayList();
    }

    public void clear() {
        entries.clear();
    }

    public synchronized int getValue(String path, String label, int index) {
        CacheEntry entry = findEntry(path, label, index);

        if (entry != null)
            return entry.value;
        else
            return 0;
    }

    public synchronized CacheEntry findEntry(String path, String label, int index) {
        if (path == null)
            path = "";
        if (label == null)
            label = "root";

        for (CacheEntry entry : (ArrayList<CacheEntry>) entries) {
            boolean one = path.equals(entry.path);
            boolean two = label.equals(entry.folder);
            boolean three = (index == entry.index);
            if (one && two && three)
                return entry;
        }

        return null;
    }

    public synchronized void putValue(String path, String label, int index, int value) {
        if (path == null)
            path = "";
        if (label == null)
            label = "root";

        // putValue and findEntry are both synchronized on this store, and this inner call
        // re-enters the same lock.
        CacheEntry entry = findEntry(path, label, index);
        if (entry == null)
            entries.add(new CacheEntry(path, label, index, value));
        else
            entry.value = value;
    }

    static class CacheEntry {
        String path;
        String folder;
        int index;
        int value;
        public CacheEntry(String path, String folder, int index, int value) {
            this.path = path;
            this.folder = folder;
            this.index = index;
            this.value = value;
        }
    }
}
