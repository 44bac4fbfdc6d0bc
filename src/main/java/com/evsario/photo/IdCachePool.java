/*
 * Hands out image ids in batches for cursor queries, drawing on ids released back into recentIds,
 * an access-ordered map capped at 20, and on ids in pendingIds; every id handed out is added to
 * inUseIds. nextCursorBatch tries the most recently used released ids first. Only when there are
 * none does it call fetchNextIds, which, if pendingIds is empty, calls the storage helper's
 * queueImagesForProcessing before taking ids from pendingIds. Each collection is locked on itself,
 * and where locks nest, pendingIds is outermost, inUseIds innermost and recentIds between. The two
 * counters are guarded by the instance lock.
 */
package com.evsario.photo;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class IdCachePool {
    public Integer pendingCount = 0;
    public Integer totalCount = 0;
    public final BoundedMap recentIds = new BoundedMap(20);
    /**
     * Holds up to 10 ids, and receives only the first id of each batch served from recentIds.
     */
    public BoundedMap usedIds = new BoundedMap(10);
    public HashSet pendingIds = new HashSet();
    public HashSet inUseIds = new HashSet();

    public void releaseId(Integer id) {
        if (id == null) {
            return;
        }

        // An id already in recentIds is only refreshed; its pending and in-use state stay as they
        // are and the updater is not started.
        synchronized (recentIds) {
            if (recentIds.containsKey(id)) {
                AppSettings.lastSearchText = "aId = " + id;
                // Reading the entry moves it to the most recently used position.
                recentIds.get(id);
                return;
            }
        }

        synchronized (pendingIds) {
            if (pendingIds.contains(id)) {
                pendingIds.remove(id);
            }

            boolean inUse;
            synchronized (inUseIds) {
                inUse = inUseIds.contains(id);
            }
            // Only an id not marked in use returns to recentIds, evicting the least recently used
            // entry once there are more than 20, and each such return starts the database updater.
            if (!inUse) {
                synchronized (recentIds) {
                    recentIds.put(id, "");
                }
                AppSettings.startDatabaseUpdater();
            }
        }
    }

    public synchronized void decrementPending() {
        pendingCount = pendingCount - 1;
    }

    public Object[] nextCursorBatch() {
        Cursor cursor = null;
        ArrayList ids;
        boolean isReCached = false;

        ids = takeRecentIds(8);

        // takeRecentIds never returns null, so an empty list is what sends control to
        // fetchNextIds.
        if (ids != null && ids.size() > 0) {
            cursor = AppSettings.storageHelper.getImagesByIds(ids);
            Integer firstId = (Integer) ids.get(0);
            usedIds.put(firstId, "");
            isReCached = true;
        } else {
            ids = fetchNextIds(8);
            if (ids != null && ids.size() > 0) {
                cursor = AppSettings.storageHelper.getImagesByIds(ids);
            }
        }
        return new Object[]{cursor, isReCached};
    }

    public ArrayList takePendingIds(int numToGet) {
        ArrayList ids;
        synchronized (pendingIds) {
            if (pendingIds.size() == 0) {
                return null;
            }

            Iterator pendingIterator = pendingIds.iterator();
            ids = new ArrayList();

            // Takes up to numToGet ids in HashSet iteration order. They stay in pendingIds, so the
            // caller must remove them afterwards, as fetchNextIds does.
            for (int i = 0; i < numToGet; i++) {
                if (pendingIterator.hasNext()) {
                    Integer id = (Integer) pendingIterator.next();
                    ids.add(id);
                    synchronized (inUseIds) {
                        inUseIds.add(id);
                    }
                } else {
                    break;
                }
            }
        }

        return ids;
    }

    public ArrayList fetchNextIds(int numToGet) {
        synchronized (pendingIds) {
            ArrayList ids;
            if (pendingIds.size() == 0) {
                String inUseIdsText = null;

                synchronized (inUseIds) {
                    Iterator inUseIterator = inUseIds.iterator();
                    ids = new ArrayList();

                    while (inUseIterator.hasNext()) {
                        Integer inUseId = (Integer) inUseIterator.next();
                        ids.add(inUseId);
                    }

                    if (ids.size() > 0) {
                        inUseIdsText = Utils.joinIds(ids);
                    }
                }

                AppSettings.storageHelper.queueImagesForProcessing(15, inUseIdsText);
            }
        }

        ArrayList ids = takePendingIds(numToGet);
        removeIds(ids);

        return ids;
    }

    public ArrayList takeRecentIds(int numToGet) {
        ArrayList ids = new ArrayList();
        synchronized (recentIds) {
            if (recentIds.size() == 0) {
                return ids;
            }

            Set idsSet = recentIds.entrySet();
            Map.Entry[] idsArray = new Map.Entry[recentIds.size()];
            idsSet.toArray(idsArray);

            // Entries run from least to most recently used, so the newest are at the end. With 20
            // entries and numToGet 8, the start is 12 and indices 12 to 19 are taken; with 3
            // entries the start is -5, clamped to 0, and all 3 are taken.
            int startIndex = idsSet.size() - numToGet;

            if (startIndex < 0) {
                startIndex = 0;
            }

            synchronized (inUseIds) {
                for (int i = startIndex; i < idsSet.size(); i++) {
                    Integer id = (Integer) idsArray[i].getKey();
                    ids.add(id);
                    inUseIds.add(id);
                }
            }
        }

        // Runs after the recentIds lock is released; inside it, removeId would take pendingIds
        // while holding recentIds, the reverse of releaseId's nesting.
        removeIds(ids);

        return ids;
    }

    public synchronized void incrementCounts() {
        pendingCount = pendingCount + 1;
        totalCount = totalCount + 1;
    }

    public synchronized boolean hasCapacity(int threadCount, int minCapacity) {
        // With threadCount 4 and minCapacity 1, a pendingCount of 7 passes as 8 <= 8, and a
        // pendingCount of 8 fails as 9 > 8.
        boolean hasCapacity = pendingCount + minCapacity <= threadCount * 2;
        return hasCapacity;
    }

    public void removeId(Integer id) {
        if (id == null) {
            return;
        }

        synchronized (recentIds) {
            recentIds.remove(id);
        }

        synchronized (pendingIds) {
            pendingIds.remove(id);
        }
    }

    public void removeIds(ArrayList ids) {
        if (ids == null) {
            return;
        }

        for (Integer id : (ArrayList<Integer>) ids) {
            removeId(id);
        }
    }

    public synchronized void resetCounts() {
        pendingCount = 0;
        totalCount = 0;
    }
}
