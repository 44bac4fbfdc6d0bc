package com.evsario.photo;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Tracks image ids awaiting processing. recent holds the last 20 requested ids, queued holds the
 * pending ones, and processed holds those already handed out. counter and maxCounter are guarded
 * by this object's monitor.
 */
public class ImageIdCache {
    public final LruHashMap recent;
    public HashSet queued;
    public HashSet processed;

    public Integer counter;
    public Integer maxCounter;

    public ImageIdCache() {
        recent = new LruHashMap(20);
        lastCache = new LruHashMap(10);
        queued = new HashSet();
        processed = new HashSet();
        counter = maxCounter = 0;
    }

    public LruHashMap lastCache;

    /**
     * A null id is ignored. An id already in processed is never put back into recent.
     */
    public void remember(Integer aId) {
        if (aId == null)
            return;
        synchronized (recent) {
            if (recent.containsKey(aId)) {
                AppGlobals.lastPath = "aId = " + aId;
                // get() has an effect here: in an access-ordered LruHashMap it moves aId to the
                // most-recent end.
                String existing = (String) recent.get(aId);

                return;
            }
        }
        synchronized (queued) {
            if (queued.contains(aId)) {
                queued.remove(aId);
            }
            boolean isProcessed;
            synchronized (processed) {
                isProcessed = processed.contains(aId);
            }
            if (!isProcessed) {
                synchronized (recent) {
                    recent.put(aId, "");
                }

                AppGlobals.startDatabaseUpdaterService();
            }
        }
    }

    public synchronized void release() {
        counter--;
    }

    /**
     * Returns the next cursor chunk and its 'hot' flag.
     * Prefers ids that were recently requested via {@link #remember}, loading
     * them as a single chunk, and falls back to ids from the {@code queued} set.
     *
     * @return {@code [Cursor, Boolean]} -- the cursor (or {@code null}) plus a flag
     *         indicating whether the ids came from the recent set ({@code true}).
     */
    public Object[] nextCursor() {
        // Recent ids win over queued ones, with up to 8 ids per chunk either way. Only the first
        // id of a recent chunk is recorded in lastCache.
        ArrayList recentIds = recentIds(8);
        if (recentIds != null && recentIds.size() > 0) {
            Cursor cursor = AppGlobals.databaseHelper.getImagesByIds(recentIds);
            Integer firstId = (Integer) recentIds.get(0);
            lastCache.put(firstId, "");
            return new Object[] { cursor, Boolean.valueOf(true) };
        } else {
            ArrayList ids = fetchIds(8);
            if (ids != null && ids.size() > 0) {
                Cursor cursor = AppGlobals.databaseHelper.getImagesByIds((ArrayList) ids);
                return new Object[] { cursor, Boolean.valueOf(false) };
            }
        }
        return new Object[] { null, Boolean.valueOf(false) };
    }

    /**
     * Returns up to {@code atMost} ids from the {@code queued} set
     * (in iteration order) and marks them as processed.
     *
     * @param atMost maximum number of ids to return
     * @return the ids taken, or {@code null} if {@code queued} is empty
     */
    public ArrayList takeQueued(int atMost) {
        ArrayList cursor;
        synchronized (queued) {
            if (queued.size() == 0)
                return null;
            Iterator it = queued.iterator();
            cursor = new ArrayList();

            // A HashSet has no defined iteration order, so which ids are taken is arbitrary. They
            // stay in queued here; fetchIds removes them.
            for (int i = 0; ((i < atMost) && (it.hasNext())); i++) {
                Integer aId = (Integer) it.next();
                cursor.add(aId);
                synchronized (processed) {
                    processed.add(aId);
                }
            }
        }
        return cursor;
    }

    /**
     * Returns the next chunk of ids from the {@code queued} set.
     * If {@code queued} is empty, the {@code processed} set is saved
     * as setting 15 first.
     * The returned ids are then forgotten.
     *
     * @param max number of ids to fetch
     * @return either {@code null} (queue empty) or a list of ids
     */
    public ArrayList fetchIds(int max) {
        String alreadyProcessedString;
        synchronized (queued) {
            // processed is written as setting 15 only when nothing is queued. An empty processed
            // set saves null.
            if (queued.size() == 0) {
                synchronized (processed) {
                    // Save the ids of the processed items.
                    Iterator i = processed.iterator();
                    ArrayList ids = new ArrayList();
                    while (i.hasNext()) {
                        ids.add((Integer) i.next());
                    }
                    if (ids.size() > 0)
                        alreadyProcessedString = AppUtils.joinIds(ids);
                    else
                        alreadyProcessedString = null;
                }
                AppGlobals.databaseHelper.queueImagesForProcessing(15, alreadyProcessedString);
            }
        }
        ArrayList items = takeQueued(max);
        forgetAll(items);

        return items;
    }

    public void forgetAll(ArrayList ids) {
        if (ids == null)
            return;
        for (Integer id : (ArrayList<Integer>) ids) {
            forget(id);
        }
    }

    /**
     * Removes a single id from {@code recent} and {@code queued}.
     *
     * @param aId the image id (no-op if {@code null})
     */
    public void forget(Integer aId) {
        if (aId == null) {
            return;
        }

        synchronized (recent) {
            recent.remove(aId);
        }

        synchronized (queued) {
            queued.remove(aId);
        }
    }

    /**
     * Takes the {@code max} most recently used ids out of {@code recent}.
     * Marks the returned ids as {@code processed} and forgets them immediately.
     */
    public ArrayList recentIds(int max) {
        ArrayList cursor = new ArrayList();
        synchronized (recent) {
            if (recent.size() != 0) {
                Set es = recent.entrySet();
                Map.Entry entries[] = new Map.Entry[recent.size()];
                es.toArray(entries);
                // Entries run eldest first, so the newest sit at the tail. With 20 entries and max
                // 8, indices 12 to 19 are taken.
                int from = es.size() - max;
                from = (from < 0) ? 0 : from;
                synchronized (processed) {
                    for (int i = from; i < es.size(); i++) {
                        Integer aId = (Integer) entries[i].getKey();
                        cursor.add(aId);
                        processed.add(aId);
                    }
                }
            }
        }
        forgetAll(cursor);
        return cursor;
    }

    /**
     * counter counts current holders. maxCounter only grows until reset(), since release() lowers
     * counter alone.
     */
    public synchronized void acquire() {
        counter++;
        maxCounter++;
    }

    /**
     * Allows up to twice the capacity. With capacity 4 and counter 6, a reservation of 2 gives 8
     * <= 8, true; a reservation of 3 gives false.
     */
    public synchronized boolean hasCapacity(int capacity, int reservation) {
        return counter + reservation <= (capacity * 2);
    }


    public synchronized void reset() {
        counter = 0;
        maxCounter = 0;
    }
}
