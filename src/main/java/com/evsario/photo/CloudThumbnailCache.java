/*
 * Picks batches of cloud-stored images that still need thumbnail work and tracks which image ids
 * are already in flight. remember records a requested id in the access-ordered recent map unless
 * that id is already queued. queryThumbnails then takes the newest recent id to narrow its
 * database query, and adds every returned image id to queued so later batches leave it out. Both
 * collections are shared between threads and guarded by locks on the collections themselves; where
 * both locks are held, recent is always locked before queued.
 */
package com.evsario.photo;

import app.adapters.ThumbnailItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CloudThumbnailCache {
    /**
     * Holds at most 20 ids, and each read moves an id to the end, so the last entry is the one
     * used most recently.
     */
    public LruHashMap recent;
    /**
     * Ids already handed out by queryThumbnails; later queries exclude them and remember does not
     * put them back into recent.
     */
    public HashSet queued;

    public Integer counter, maxCounter;

    public CloudThumbnailCache() {
        recent = new LruHashMap(20);
        queued = new HashSet();
        counter = maxCounter = 0;
    }

    public void remember(Integer aId) {
        synchronized (recent) {
            // For an id that is already known, the get below moves it to the most-recently-used
            // end without changing its stored value.
            if (recent.containsKey(aId)) {
                String existing = (String) recent.get(aId);

                return;
            } else {
                synchronized (queued) {
                    if (!queued.contains(aId))
                        recent.put(aId, "");
                }
            }
        }
    }

    /**
     * Locates up to {@code count} cloud-backed images that don't yet have a
     * cached thumbnail and returns them as the next batch to download.
     *
     * @param count maximum number of images to return
     * @return a list of {@link ThumbnailItem} candidates for thumbnailing
     */
    public ArrayList queryThumbnails(int count) {
        // This empty list is what comes back when no cloud provider exists.
        ArrayList list = new ArrayList();

        // Restrict the query to the most recently requested id, if there is one.
        ArrayList recentIds = takeRecent(1);
        // takeRecent(1) also removes that id from recent, so each remember steers at most one
        // query.
        String firstRecentId = null;
        if (recentIds != null && recentIds.size() > 0) {
            firstRecentId = recentIds.get(0).toString();
        }

        String queuedIds = null;
        synchronized (queued) {
            Iterator i = queued.iterator();
            ArrayList ids = new ArrayList();
            while (i.hasNext())
                ids.add((Integer) i.next());

            if (ids.size() > 0) {
                queuedIds = AppUtils.joinIds(ids);
            } else
                queuedIds = null;

        }

        if (AppGlobals.databaseHelper.getCloudProviderCount() <= 0)
            return list;

        // The first pass selects images of a known cloud provider that have IsProcessed=0 and no
        // Thumbnail row. For example, with 3 and 5 queued and recent id 9, the query leaves out 3
        // and 5 and keeps only 9, so it returns at most one row.
        String selectQuery = "select " + AppUtils.getImageColumns() + " from Image left outer join Thumbnail on Image._ID=Thumbnail.ImageID, CloudProvider where Thumbnail.ImageID is null and Image.CloudProviderID = CloudProvider._ID and IsProcessed=0 " + (queuedIds == null ? "" : " and Image._ID not in (" + queuedIds + ")") + (recentIds == null || (recentIds.size() == 0) ? "" : " and Image._ID in (" + firstRecentId + ")") + " limit " + count;

        list = AppGlobals.databaseHelper.queryImages(selectQuery, false);

        // Only when the first pass matched nothing, this pass selects unprocessed images that
        // already have a Thumbnail row, under the same filters; these rows are marked pinned.
        if (list.size() == 0) {
            selectQuery = "select " + AppUtils.getImageColumns() + " from Image, CloudProvider, Thumbnail where Image._ID = Thumbnail.ImageID and Image.CloudProviderID = CloudProvider._ID and IsProcessed=0 " + (queuedIds == null ? "" : " and Image._ID not in (" + queuedIds + ")") + (recentIds == null || (recentIds.size() == 0) ? "" : " and Image._ID in (" + firstRecentId + ")") + " limit " + count;

            list = AppGlobals.databaseHelper.queryImages(selectQuery, false);

            for (Object o : list) {
                ThumbnailItem item = (ThumbnailItem) o;
                item.pinned = true;
            }
        }

        // Adding each returned index to queued is what stops the next call from returning the same
        // images.
        synchronized (queued) {
            for (Object o : list) {
                ThumbnailItem item = (ThumbnailItem) o;
                queued.add(item.index);

            }
        }

        return list;
    }

    public ArrayList takeRecent(int max) {
        // This returns up to 'max' most recently used ids and forgets them.
        ArrayList cursor = new ArrayList();
        synchronized (recent) {
            if (recent.size() != 0) {
                Set es = recent.entrySet();
                Map.Entry entries[] = new Map.Entry[recent.size()];
                es.toArray(entries);
                // The entry set follows access order, so the newest ids sit at the tail. With 5
                // entries and max 1, from is 4 and only the last entry is taken; if max exceeds
                // the size, from is clamped to 0.
                int from = es.size() - max;
                from = (from < 0) ? 0 : from;
                synchronized (queued) {
                    for (int i = from; i < es.size(); i++) {
                        Integer aId = (Integer) entries[i].getKey();
                        cursor.add(aId);
                    }
                }
            }
        }
        // Removal happens after the lock is released, and forget takes the recent lock again for
        // each id.
        forgetAll(cursor);
        return cursor;
    }

    public void forgetAll(ArrayList ids) {
        if (ids == null)
            return;
        for (Integer id : (ArrayList<Integer>) ids) {
            forget(id);
        }
    }

    public void forget(Integer aId) {
        if (aId == null)
            return;

        synchronized (recent) {
            recent.remove(aId);
        }
    }
}
