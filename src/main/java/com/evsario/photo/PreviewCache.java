/*
 * Gives folder list items a cover image in item.metadata and up to three more preview images in
 * item.tags. For a collapsed folder, loadPreviews asks AppSettings.storageHelper once and keeps
 * the result in entries, keyed by folderPath. Later calls copy from that entry instead of reading
 * storage again. An expanded folder instead builds its previews from its children, taking them in
 * turns. loadFolderPreviews also falls back to the items below the folder in a flattened list.
 * clear and remove drop entries, so the next load reads storage again.
 */
package com.evsario.photo;

import app.adapters.ItemWithChildren;
import app.adapters.ListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class PreviewCache {
    /**
     * Holds a private copy of a folder's preview list, with the cover kept separately in preview.
     */
    public class CacheEntry {
        ArrayList<ImageResult> previews;
        ImageResult            preview = new ImageResult();

        public CacheEntry(ArrayList<ImageResult> _previews) {
            previews = new ArrayList<ImageResult>(_previews);
        }
    }

    /**
     * Raw map from folder path to CacheEntry. Every access locks on the map itself, because loads
     * may run on more than one thread.
     */
    HashMap entries = new HashMap();

    /**
     * Works in turns. It first takes every child's cover, then every child's first tag, and so on.
     * For children A (cover a0, tags a1, a2) and B (cover b0), it collects a0, b0, a1, a2, so the
     * cover is a0 and the tags are b0, a1, a2.
     */
    private void fillFolderPreviews(ItemWithChildren folder) {
        if (folder.children == null || folder.children.isEmpty()) {
            folder.metadata.reset();
            folder.tags.clear();
            folder.metadata.ignoreErrors = true;
            return;
        }

        ArrayList<ImageResult> previews = new ArrayList<>();

        // Each pass takes the n-th preview of every child until four are collected
        for (int levelIndex = 0; levelIndex < 4 && previews.size() < 4; levelIndex++) {
            boolean foundAtLevel = false;

            for (ListItem child : (ArrayList<ListItem>) folder.children) {
                // Expanded children are skipped, so loading a child can never re-enter
                // fillFolderPreviews through this loop.
                if (child == null || child.expanded) {
                    continue;
                }

                loadPreviews(child);

                ImageResult preview = getPreview(child, levelIndex);
                if (preview == null || preview.getSourcePath() == null) {
                    continue;
                }

                previews.add(preview);
                foundAtLevel = true;
                if (previews.size() >= 4) {
                    break;
                }
            }

            // A level that finds nothing ends the search early, since deeper levels cannot find
            // anything either.
            if (!foundAtLevel) {
                break;
            }
        }

        if (previews.isEmpty()) {
            folder.metadata.reset();
            folder.tags.clear();
            folder.metadata.ignoreErrors = true;
            return;
        }

        ImageResult cover = previews.get(0);
        folder.metadata.setSourceAndFlag(cover.getSourceId(), cover.getSourcePath(), cover.isCached());

        folder.tags.clear();
        for (int i = 1; i < previews.size(); i++) {
            folder.tags.add(previews.get(i));
        }

        folder.metadata.ignoreErrors = true;
    }

    /**
     * Index 0 means the item's cover and index n means tags[n-1]. It returns a new ImageResult, so
     * the folder never shares preview objects with its children.
     */
    private ImageResult getPreview(ListItem item, int index) {
        if (item == null) {
            return null;
        }

        if (index == 0) {
            if (item.metadata != null && item.metadata.getSourcePath() != null) {
                return new ImageResult(item.metadata.getSourceId(), item.metadata.getSourcePath(), item.metadata.isCached());
            }
            return null;
        } else {
            int idx = index - 1;
            if (item.tags != null && idx >= 0 && idx < item.tags.size()) {
                ImageResult tag = (ImageResult) item.tags.get(idx);
                if (tag != null && tag.getSourcePath() != null) {
                    return new ImageResult(tag.getSourceId(), tag.getSourcePath(), tag.isCached());
                }
            }
            return null;
        }
    }

    public void clear() {
        entries.clear();
    }

    /**
     * Only ItemWithChildren items take part. Expanded ones are rebuilt from their children every
     * time and are never cached.
     */
    public void loadPreviews(ListItem item) {
        if (!(item instanceof ItemWithChildren)) {
            return;
        }

        if (item.expanded) {
            fillFolderPreviews((ItemWithChildren) item);
            return;
        }

        boolean hasEntry;
        CacheEntry entry = null;
        synchronized (entries) {
            entry = (CacheEntry) entries.get(item.folderPath);
            hasEntry = entry != null;
        }

        if (hasEntry) {
            item.tags.clear();

            if (entry != null) {
                for (int i = 0; i < entry.previews.size(); i++)
                    item.tags.add(entry.previews.get(i));
                item.metadata.setSourceAndFlag(entry.preview.getSourceId(), entry.preview.getSourcePath(), entry.preview.isCached());
            }
        } else {
            // Storage is read outside the lock, and only the map access is locked.
            AppSettings.storageHelper.loadFolderPreview(item);

            // CacheEntry copies item.tags, so later changes to the item's tags leave the cached
            // list as it was.
            entry = new CacheEntry(item.tags);
            entry.preview.setSourceAndFlag(item.metadata.getSourceId(), item.metadata.getSourcePath(), item.metadata.isCached());

            synchronized (entries) {
                entries.put(item.folderPath, entry);
            }
        }

        item.metadata.ignoreErrors = true;
    }

    /**
     * The fallback runs only after the normal load has left an ItemWithChildren with no cover, and
     * only when it has both a folder path and a list to search.
     */
    public void loadFolderPreviews(ListItem item, ArrayList<ListItem> flattenedItems) {
        loadPreviews(item);

        if (!(item instanceof ItemWithChildren) || item.metadata.getSourcePath() != null || item.folderPath == null || flattenedItems == null) {
            return;
        }

        ArrayList<ImageResult> previews = new ArrayList<>();
        HashSet<String> seenSourcePaths = new HashSet<>();
        // The trailing slash stops "/a/b" from matching "/a/bc" while still matching "/a/b/c".
        String folderPrefix = item.folderPath + "/";

        // Falls back to previews of items below this folder, skipping duplicate images
        for (int levelIndex = 0; levelIndex < 4 && previews.size() < 4; levelIndex++) {
            boolean foundAtLevel = false;

            for (ListItem candidate : flattenedItems) {
                if (candidate == null || candidate.expanded || candidate.folderPath == null || !candidate.folderPath.startsWith(folderPrefix)) {
                    continue;
                }

                loadPreviews(candidate);

                ImageResult preview = getPreview(candidate, levelIndex);
                if (preview == null || preview.getSourcePath() == null) {
                    continue;
                }

                // A repeated image counts as found for this level, so the search goes on even when
                // every hit is a duplicate.
                if (!seenSourcePaths.add(preview.getSourcePath())) {
                    foundAtLevel = true;
                    continue;
                }

                previews.add(preview);
                foundAtLevel = true;

                if (previews.size() >= 4) {
                    break;
                }
            }

            if (!foundAtLevel) {
                break;
            }
        }

        // When nothing was found, the item is left as the normal load set it.
        if (previews.isEmpty()) {
            return;
        }

        ImageResult preview = previews.get(0);
        item.metadata.setSourceAndFlag(preview.getSourceId(), preview.getSourcePath(), preview.isCached());

        item.tags.clear();
        for (int i = 1; i < previews.size(); i++) {
            item.tags.add(previews.get(i));
        }

        item.metadata.ignoreErrors = true;
    }

    /**
     * Drops the cached previews for one path, so the next loadPreviews for it reads storage again.
     */
    public void remove(String folderPath) {
        synchronized (entries) {
            if (entries.containsKey(folderPath)) {
                entries.remove(folderPath);
            }
        }
    }
}
