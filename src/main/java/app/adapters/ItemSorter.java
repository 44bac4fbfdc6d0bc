/*
 * Sorts a list of thumbnail items in place for a chosen sort mode, and reports the sort's progress
 * through static fields of AppSettings. sortList first writes per-item helper fields: sort keys
 * from the name and full-path text, or each item's position in a stored custom order. It then
 * hands the list to Collections.sort with one of the comparator classes below, and clears the sort
 * keys again in a finally block. Every comparator runs the same stages: album group, then folder
 * group, then the mode's own criterion, then usually the index as the last tie-break. Text
 * comparisons pass through compareNumericAware, whose behaviour depends on two AppSettings flags.
 */
package app.adapters;

import com.evsario.photo.AppSettings;
import com.evsario.photo.Utils;

import app.data.CollationUtils;
import app.database.ImageDatabaseHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Sort logic of the thumbnail grid. Every comparator first puts albums before images and folders
 * before images; within a group the user-selected criterion applies.
 */
public abstract class ItemSorter {

    /**
     * Matches an optional minus sign followed by one or more digits.
     */
    public static Pattern numberPattern = Pattern.compile("-?\\d+");
    /**
     * Shared by every text comparison in this class; the locale is read once, when the class is
     * loaded.
     */
    static Collator collator = Collator.getInstance(Locale.getDefault());

    /**
     * Computes the name sort key of every item and, if {@code needFull} is set, the full path
     * sort key too. The keys are cleared again by {@link #clearSortKeys} after sorting.
     */
    private static void computeSortKeys(ArrayList<ThumbnailItem> items, boolean needFull) {
        // Keys are computed once per item here so that each of the many comparisons made during
        // the sort does not call getSortName again.
        for (ThumbnailItem ap : items) {
            // An item with a null mimeName keeps a null cacheKeyN, so compareSortKeys falls back
            // to computing its key on every comparison.
            if (ap.mimeName != null) {
                ap.cacheKeyN = Utils.getSortName(ap.mimeName);
            }
            // Full-path keys are built only for the full-path modes, because only the full-path
            // comparators read cacheKeyO.
            if (needFull && ap.label != null) {
                ap.cacheKeyO = Utils.getSortName(ap.label);
            }
        }
    }

    /**
     * Both key fields are nulled, not only the ones computed, so no key survives into a later sort
     * that uses a different mode.
     */
    private static void clearSortKeys(ArrayList<ThumbnailItem> items) {
        for (ThumbnailItem ap : items) {
            ap.cacheKeyN = null;
            ap.cacheKeyO = null;
        }
    }

    /** Compares two sort keys; equal keys are ordered by the secondary sort names of the originals. */
    private static int compareNames(String v, String aVal, String w, String bVal) {
        // Numeric order wins over collation; collation is consulted only when the numeric
        // comparison reports 0, which includes the case where numeric sorting is switched off.
        int numericCompare = compareNumericAware(aVal, bVal);
        if (numericCompare != 0) {
            return numericCompare;
        }
        // A collator result of 0 means the two keys are equal under the collator's rules, though
        // the strings may still differ; the secondary names of the original strings then break the
        // tie.
        int compare = collator.compare(aVal, bVal);
        if (compare == 0) {
            String a2 = Utils.getSecondarySortName(v);
            String a3 = Utils.getSecondarySortName(w);
            // A null secondary name is treated as an empty string, so the collator never receives
            // null here.
            if (a2 == null) {
                a2 = "";
            }
            if (a3 == null) {
                a3 = "";
            }
            compare = collator.compare(a2, a3);
        }
        return compare;
    }

    /** Name/path sort keys for a pair; uses the cached keys when present, else computes them. */
    private static int compareSortKeys(ThumbnailItem u, ThumbnailItem v, boolean original) {
        // The original flag selects which pair is compared: label with cacheKeyO for full-path
        // order, mimeName with cacheKeyN for name order.
        String w = original ? u.label : u.mimeName;
        String w2 = original ? v.label : v.mimeName;
        String aVal = original ? u.cacheKeyO : u.cacheKeyN;
        String bVal = original ? v.cacheKeyO : v.cacheKeyN;
        // A missing cached key is computed on the spot, so this method also works when it is
        // called outside sortList, only more slowly.
        if (aVal == null) {
            aVal = Utils.getSortName(w);      // fallback: same key the cache would hold
        }
        if (bVal == null) {
            bVal = Utils.getSortName(w2);
        }
        return compareNames(w, aVal, w2, bVal);
    }

    /**
     * Puts the higher index first. For example, index 7 against index 3 gives 3 - 7 = -4, so 7 is
     * placed first. Most comparators use this as their final tie-break.
     */
    public static int compareByIdDesc(ThumbnailItem a, ThumbnailItem b) {
        return b.index - a.index;
    }

    // Albums come before images; two albums are ordered by their name (subtitle).
    public static int compareAlbumGroup(ThumbnailItem a, ThumbnailItem b) {
        // Image against image is left to the following stages. Any pairing with a folder in it
        // also returns 0 from this stage.
        if (a.kind == ThumbnailItem.MediaType.IMAGE && b.kind == ThumbnailItem.MediaType.IMAGE) {
            return 0;
        } else if (a.kind == ThumbnailItem.MediaType.ALBUM && b.kind == ThumbnailItem.MediaType.IMAGE) {
            return -1;
        } else if (a.kind ==ThumbnailItem.MediaType.IMAGE && b.kind == ThumbnailItem.MediaType.ALBUM) {
            return 1;
        }else if (a.kind == ThumbnailItem.MediaType.ALBUM && b.kind == ThumbnailItem.MediaType.ALBUM) {
            // Two albums are ordered by their albumSource.subtitle strings, numeric-aware first, then
            // by collation. Any pairing without an album, or a folder against an album, returns 0
            // and leaves the decision to the next stage.
            int numericOrder = compareNumericAware(a.albumSource.subtitle, b.albumSource.subtitle);
            if (numericOrder != 0) {
                return numericOrder;
            }
            return collator.compare(a.albumSource.subtitle, b.albumSource.subtitle);
        }else{
            return 0;
        }
    }

    // Folders come before images; two folders are ordered by their name (subtitle).
    public static int compareFolderGroup(ThumbnailItem a, ThumbnailItem b) {
        // Album against folder matches none of the folder branches, so such a pair returns 0 here
        // too and the mode's criterion decides between them.
        if (a.kind == ThumbnailItem.MediaType.IMAGE && b.kind == ThumbnailItem.MediaType.IMAGE) {
            return 0;
        } else if (a.kind ==ThumbnailItem.MediaType.FOLDER && b.kind == ThumbnailItem.MediaType.IMAGE) {
            return -1;
        } else if (a.kind == ThumbnailItem.MediaType.IMAGE && b.kind == ThumbnailItem.MediaType.FOLDER) {
            return 1;
        }else if (a.kind ==ThumbnailItem.MediaType.FOLDER && b.kind == ThumbnailItem.MediaType.FOLDER) {
            // Two folders are ordered by their folderSource.subtitle strings the same way. Pairs
            // involving no folder return 0.
            int numericOrder = compareNumericAware(a.folderSource.subtitle, b.folderSource.subtitle);
            if (numericOrder != 0) {
                return numericOrder;
            }
            return collator.compare(a.folderSource.subtitle, b.folderSource.subtitle);
        }else{
            return 0;
        }
    }

    public static int compareByTimeAsc(ThumbnailItem a, ThumbnailItem b) {
        // Compares dateTaken, smaller first; equal values fall back to the index, higher index
        // first.
        long diff = a.dateTaken - b.dateTaken;

        if (diff == 0) {
            return compareByIdDesc(a, b);
        } else if (diff < 0) {
            return -1;
        } else {
            return 1;
        }
    }

    public static int compareByTimeDesc(ThumbnailItem a, ThumbnailItem b) {
        // Same comparison as compareByTimeAsc with the order reversed; equal dateTaken values
        // still put the higher index first.
        long diff = a.dateTaken - b.dateTaken;

        if (diff == 0) {
            return compareByIdDesc(a, b);
        } else if (diff < 0) {
            return 1;
        } else {
            return -1;
        }
    }

    public static int compareNumericAware(String v, String w) {
        // With numeric sorting switched off this returns 0 for every pair, and callers go straight
        // on to collation.
        if (!AppSettings.numericSortEnabled) {
            return 0;
        }
        try {
            // The simple mode compares only the leading digit runs; otherwise the natural
            // comparison from CollationUtils is used, with the shared collator.
            if (AppSettings.useSimpleNumericSort) {
                return compareNumericPrefix(v, w);
            }
            // The catch below also covers exceptions thrown from the simple path, and it sets the
            // flag in AppSettings, so the change lasts for every later comparison.
            return CollationUtils.compareNatural(v, w, false, collator);
        } catch (Exception unused) {
            // fall back to the plain numeric prefix comparison from now on
            AppSettings.useSimpleNumericSort = true;
            return 0;
        }
    }

    /** Compares the leading digits of both strings as numbers; strings with a number come first. */
    public static int compareNumericPrefix(String v, String w) {
        if (AppSettings.numericSortEnabled) {
            // Only ASCII digits are counted, so a leading minus sign ends the run. "-5" therefore
            // counts as having no number.
            int wIndex = 0;
            int vDigits = 0;
            for (int vIndex = 0; vIndex < v.length(); vIndex++) {
                char vChar = v.charAt(vIndex);
                if (vChar < '0' || vChar > '9') {
                    break;
                }
                vDigits++;
            }
            int wDigits = 0;
            // Counts the leading digits of w the same way the loop above counts those of v.
            while (wIndex < w.length()) {
                char wChar = w.charAt(wIndex);
                if (wChar < '0' || wChar > '9') {
                    break;
                }
                wDigits++;
                wIndex++;
            }
            // When neither string starts with a digit, 0 leaves the decision to collation. When
            // only one does, that one goes first: "3x" against "abc" returns -1.
            if (vDigits == 0 && wDigits == 0) {
                return 0;
            }
            if (vDigits != 0 && wDigits == 0) {
                return -1;
            }
            if (vDigits == 0 && wDigits != 0) {
                return 1;
            }
            try {
                // The digit runs are parsed as double, so runs too long for int or long still
                // compare by value. For example, "12a" against "9b" compares 12 with 9 and returns
                // 1.
                double vNumber = Double.parseDouble(v.substring(0, vDigits));
                double wNumber = Double.parseDouble(w.substring(0, wDigits));
                if (vNumber == wNumber) {
                    return 0;
                }
                return vNumber > wNumber ? 1 : -1;
            } catch (Exception e) {
                // After a parse failure the stack trace is printed and the method falls through to
                // return 0.
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * <p>Sorts {@code items} in place using the given sort mode.</p>
     *
     * @param albumSortMode   sort mode
     * @param items           the list to be sorted
     * @param rootPath        used, with {@code gridIndex} and {@code isAlbum}, to look up the stored custom order
     * @param isAlbum         used to look up the stored custom order
     * @param gridIndex       used to look up the stored custom order
     */
    public static void sortList(AppSettings.SortMode albumSortMode, ArrayList<ThumbnailItem> items, String rootPath, int isAlbum, int gridIndex) {
        // A null list is ignored, and no AppSettings progress field is touched.
        if (items == null) {
            return;
        }

        if ((albumSortMode == AppSettings.SortMode.sbCustomSortAscending)
                || (albumSortMode == AppSettings.SortMode.sbCustomSortDescending)) {
            ArrayList<Integer> keyList = new ArrayList<>();
            // The stored custom order is looked up by gridIndex, rootPath and isAlbum together.
            ImageDatabaseHelper.ThumbnailRecord ImageThumbnailRecord = AppSettings.storageHelper.getSortSettings(gridIndex, rootPath, isAlbum);
            // Without a record, or with a null or empty order string, the mode is switched to name
            // ascending. That switched mode is also the one reported in syncMessage.
            if (ImageThumbnailRecord != null && ImageThumbnailRecord.path != null && !ImageThumbnailRecord.path.equals("")) {

                // the stored order is a comma separated list of item ids
                for (String key : Arrays.asList(ImageThumbnailRecord.path.split(","))) {
                    // An entry that is not an integer throws NumberFormatException out of sortList
                    // before any progress field is set.
                    keyList.add(Integer.parseInt(key));
                }

                for (ThumbnailItem ap : items) {
                    // indexOf searches the whole list for each item. An id that is not in the
                    // stored list gets -1, so such items sort ahead of the listed ones in
                    // ascending custom order and after them in descending order.
                    ap.cacheIndex = keyList.indexOf(ap.index);
                }
            } else {
                albumSortMode = AppSettings.SortMode.sbNameAscending;
            }
        }

        // Name and full path sorts use sort keys computed once per item before sorting.
        boolean needOriginal = albumSortMode == AppSettings.SortMode.sbFullPathAscending ||
                albumSortMode == AppSettings.SortMode.sbFullPathDescending;
        // Full-path order also needs the name keys, because FullPathAscComparator and
        // FullPathDescComparator fall back to the name when paths are equal.
        boolean needName = needOriginal ||
                albumSortMode == AppSettings.SortMode.sbNameAscending ||
                albumSortMode == AppSettings.SortMode.sbNameDescending;
        // Publishes the effective mode name and the item count. lastSortCompleted is false and
        // sortInProgress is true while the sort runs.
        AppSettings.syncMessage = albumSortMode.name();
        AppSettings.syncStateCode = items.size();
        AppSettings.lastSortCompleted = false;
        AppSettings.sortInProgress = true;
        if (needName) {
            computeSortKeys(items, needOriginal);
        }
        // The switch maps each sort mode to one comparator class. A mode without a case leaves the
        // list unchanged but is still reported as completed.
        try {
            switch (albumSortMode) {
                case sbNameAscending:
                    Collections.sort(items, new NameAscendingComparator());
                    break;
                case sbNameDescending:
                    Collections.sort(items, new NameDescendingComparator());
                    break;
                case sbLastModifiedDateDescending:
                    Collections.sort(items, new ModifiedDateDescComparator());
                    break;
                case sbLastModifiedDateAscending:
                    Collections.sort(items, new ModifiedDateAscComparator());
                    break;
                case sbExifPhotoTakenDateDescending:
                    Collections.sort(items, new PhotoTakenDateDescComparator());
                    break;
                case sbExifPhotoTakenDateAscending:
                    Collections.sort(items, new PhotoTakenDateAscComparator());
                    break;
                case sbExifPhotoTakenDateModifiedDateDescending:
                    Collections.sort(items, new PhotoTakenOrModifiedDateDescComparator());
                    break;
                case sbExifPhotoTakenDateModifiedDateAscending:
                    Collections.sort(items, new PhotoTakenOrModifiedDateAscComparator());
                    break;
                case sbNumberOfViewsDescending:
                    Collections.sort(items, new ViewCountDescComparator());
                    break;
                case sbNumberOfViewsAscending:
                    Collections.sort(items, new ViewCountAscComparator());
                    break;
                case sbFileSizeDescending:
                    Collections.sort(items, new FileSizeDescComparator());
                    break;
                case sbFileSizeAscending:
                    Collections.sort(items, new FileSizeAscComparator());
                    break;
                case sbRatingDescending:
                    Collections.sort(items, new RatingDescComparator());
                    break;
                case sbRatingAscending:
                    Collections.sort(items, new RatingAscComparator());
                    break;
                case sbCustomSortAscending:
                    Collections.sort(items, new CustomOrderAscComparator());
                    break;
                case sbCustomSortDescending:
                    Collections.sort(items, new CustomOrderDescComparator());
                    break;
                case sbFullPathAscending:
                    Collections.sort(items, new FullPathAscComparator());
                    break;
                case sbFullPathDescending:
                    Collections.sort(items, new FullPathDescComparator());
                    break;
                default:
                    break;
            }
            // Reached only when Collections.sort returns normally; if a comparator throws,
            // lastSortCompleted stays false.
            AppSettings.lastSortCompleted = true;
        } finally {
            // The finally block clears the keys and resets sortInProgress even when the sort
            // throws, so no keys from a failed sort are left on the items.
            if (needName) {
                clearSortKeys(items);
            }
            AppSettings.sortInProgress = false;
        }
    }

    /**
     * Runs the album and folder stages unchanged, then reverses only the name comparison.
     */
    public static class NameDescendingComparator implements Comparator {
        public int compareItems(ThumbnailItem u, ThumbnailItem v) {
            int albumOrder = compareAlbumGroup(u, v);

            if (albumOrder != 0) {
                return albumOrder;
            }

            int folderOrder = compareFolderGroup(u, v);

            if (folderOrder != 0) {
                return folderOrder;
            }

            // Negating the name result reverses the name order only. The index tie-break below
            // still puts the higher index first, the same as in ascending order.
            int nameOrder = -compareSortKeys(u, v, false);

            if (nameOrder != 0) {
                return nameOrder;
            } else if (nameOrder == 0) {
                return compareByIdDesc(u, v);
            } else {
                return nameOrder;
            }
        }

        /**
         * The raw Comparator casts both arguments, so the list must hold only ThumbnailItem
         * objects or a ClassCastException is thrown.
         */
        @Override
        public int compare(Object aObj, Object bObj) {
            return compareItems((ThumbnailItem) aObj, (ThumbnailItem) bObj);
        }
    }

    /**
     * Albums, then folders, then images ordered by name key, numeric-aware when enabled, with the
     * higher index first on ties.
     */
    public static class NameAscendingComparator implements Comparator {
        public int compareItems(ThumbnailItem u, ThumbnailItem v) {
            int albumOrder = compareAlbumGroup(u, v);

            if (albumOrder != 0) {
                return albumOrder;
            }

            int folderOrder = compareFolderGroup(u, v);

            if (folderOrder != 0) {
                return folderOrder;
            }

            // Reads cacheKeyN when sortList has filled it; otherwise the key is computed for each
            // comparison.
            int nameOrder = compareSortKeys(u, v, false);

            if (nameOrder != 0) {
                return nameOrder;
            } else if (nameOrder == 0) {
                return compareByIdDesc(u, v);
            } else {
                return nameOrder;
            }
        }

        @Override
        public int compare(Object aObj, Object bObj) {
            return compareItems((ThumbnailItem) aObj, (ThumbnailItem) bObj);
        }
    }

    /**
     * Falls back to dateTaken for an item whose dateAdded is -1 and sorts the larger date first.
     */
    public static class PhotoTakenOrModifiedDateDescComparator implements Comparator {
        public int compareItems(ThumbnailItem u, ThumbnailItem v) {
            int albumOrder = compareAlbumGroup(u, v);

            if (albumOrder != 0) {
                return albumOrder;
            }

            int folderOrder = compareFolderGroup(u, v);

            if (folderOrder != 0) {
                return folderOrder;
            }

            // An item whose dateAdded is -1 is compared by its dateTaken instead. Example: u
            // has dateAdded -1 and dateTaken 500, v has dateAdded 300; 500 against 300 puts
            // u first in this descending order.
            long dateA = u.dateAdded == -1 ? u.dateTaken : u.dateAdded;
            long diff = dateA - (v.dateAdded == -1 ? v.dateTaken : v.dateAdded);

            if (diff == 0) {
                return compareByIdDesc(u, v);
            } else if (diff < 0) {
                return 1;
            } else {
                return -1;
            }
        }

        @Override
        public int compare(Object aObj, Object bObj) {
            return compareItems((ThumbnailItem) aObj, (ThumbnailItem) bObj);
        }
    }

    public static class PhotoTakenOrModifiedDateAscComparator implements Comparator {
        public int compareItems(ThumbnailItem u, ThumbnailItem v) {
            int albumOrder = compareAlbumGroup(u, v);

            if (albumOrder != 0) {
                return albumOrder;
            }

            int folderOrder = compareFolderGroup(u, v);

            if (folderOrder != 0) {
                return folderOrder;
            }

            // Same substitution as the descending comparator, with the smaller date first. For
            // example, u with dateAdded -1 and dateTaken 500 against v with dateAdded 300 compares
            // 500 with 300, so v goes first.
            long dateA = u.dateAdded == -1 ? u.dateTaken : u.dateAdded;
            long diff = dateA - (v.dateAdded == -1 ? v.dateTaken : v.dateAdded);

            if (diff == 0) {
                return compareByIdDesc(u, v);
            } else if (diff < 0) {
                return -1;
            } else {
                return 1;
            }
        }

        @Override
        public int compare(Object aObj, Object bObj) {
            return compareItems((ThumbnailItem) aObj, (ThumbnailItem) bObj);
        }
    }

    /**
     * Despite the name, the date compared in both modified-date comparators is dateTaken.
     */
    public static class ModifiedDateDescComparator implements Comparator {
        public int compareItems(ThumbnailItem u, ThumbnailItem v) {
            int albumOrder = compareAlbumGroup(u, v);

            if (albumOrder != 0) {
                return albumOrder;
            }

            int folderOrder = compareFolderGroup(u, v);

            if (folderOrder != 0) {
                return folderOrder;
            }

            // Larger dateTaken first; equal values put the higher index first.
            long diff = u.dateTaken - v.dateTaken;

            if (diff == 0) {
                return compareByIdDesc(u, v);
            } else if (diff < 0) {
                return 1;
            } else {
                return -1;
            }
        }

        @Override
        public int compare(Object aObj, Object bObj) {
            return compareItems((ThumbnailItem) aObj, (ThumbnailItem) bObj);
        }
    }

    /**
     * Smaller dateTaken first, with the same index tie-break as the descending version.
     */
    public static class ModifiedDateAscComparator implements Comparator {
        public int compareItems(ThumbnailItem u, ThumbnailItem v) {
            int albumOrder = compareAlbumGroup(u, v);

            if (albumOrder != 0) {
                return albumOrder;
            }

            int folderOrder = compareFolderGroup(u, v);

            if (folderOrder != 0) {
                return folderOrder;
            }

            // For example, dateTaken 100 against 250 gives a diff of -150, so u goes first.
            long diff = u.dateTaken - v.dateTaken;

            if (diff == 0) {
                return compareByIdDesc(u, v);
            } else if (diff < 0) {
                return -1;
            } else {
                return 1;
            }
        }

        @Override
        public int compare(Object aObj, Object bObj) {
            return compareItems((ThumbnailItem) aObj, (ThumbnailItem) bObj);
        }
    }

    /**
     * The date compared by both photo-taken comparators is dateAdded, not dateTaken.
     */
    public static class PhotoTakenDateDescComparator implements Comparator {
        public int compareItems(ThumbnailItem u, ThumbnailItem v) {
            int albumOrder = compareAlbumGroup(u, v);

            if (albumOrder != 0) {
                return albumOrder;
            }

            int folderOrder = compareFolderGroup(u, v);

            if (folderOrder != 0) {
                return folderOrder;
            }

            // Compares dateAdded, larger first. Equal values put the higher index first.
            long diff = u.dateAdded - v.dateAdded;

            if (diff == 0) {
                return compareByIdDesc(u, v);
            } else if (diff < 0) {
                return 1;
            } else {
                return -1;
            }
        }

        @Override
        public int compare(Object aObj, Object bObj) {
            return compareItems((ThumbnailItem) aObj, (ThumbnailItem) bObj);
        }
    }

    /**
     * The ascending mirror of PhotoTakenDateDescComparator.
     */
    public static class PhotoTakenDateAscComparator implements Comparator {
        public int compareItems(ThumbnailItem u, ThumbnailItem v) {
            int albumOrder = compareAlbumGroup(u, v);

            if (albumOrder != 0) {
                return albumOrder;
            }

            int folderOrder = compareFolderGroup(u, v);

            if (folderOrder != 0) {
                return folderOrder;
            }

            // Compares dateAdded, smaller first. Equal values put the higher index first.
            long diff = u.dateAdded - v.dateAdded;

            if (diff == 0) {
                return compareByIdDesc(u, v);
            } else if (diff < 0) {
                return -1;
            } else {
                return 1;
            }
        }

        @Override
        public int compare(Object aObj, Object bObj) {
            return compareItems((ThumbnailItem) aObj, (ThumbnailItem) bObj);
        }
    }

    /**
     * The value compared by both view-count comparators is the int field sourceKind.
     */
    public static class ViewCountDescComparator implements Comparator {
        public int compareItems(ThumbnailItem u, ThumbnailItem v) {
            int albumOrder = compareAlbumGroup(u, v);

            if (albumOrder != 0) {
                return albumOrder;
            }

            int folderOrder = compareFolderGroup(u, v);

            if (folderOrder != 0) {
                return folderOrder;
            }

            // Larger sourceKind first; equal values put the higher index first.
            int count1 = u.sourceKind;
            int count2 = v.sourceKind;

            if (count1 == count2) {
                return compareByIdDesc(u, v);
            } else if (count1 > count2) {
                return -1;
            } else {
                return 1;
            }
        }

        @Override
        public int compare(Object aObj, Object bObj) {
            return compareItems((ThumbnailItem) aObj, (ThumbnailItem) bObj);
        }
    }

    /**
     * Smaller sourceKind first; ties are broken by the higher index, as in the descending version.
     */
    public static class ViewCountAscComparator implements Comparator {
        public int compareItems(ThumbnailItem u, ThumbnailItem v) {
            int albumOrder = compareAlbumGroup(u, v);

            if (albumOrder != 0) {
                return albumOrder;
            }

            int folderOrder = compareFolderGroup(u, v);

            if (folderOrder != 0) {
                return folderOrder;
            }

            int count1 = u.sourceKind;
            int count2 = v.sourceKind;

            if (count1 == count2) {
                return compareByIdDesc(u, v);
            } else if (count1 > count2) {
                return 1;
            } else {
                return -1;
            }
        }

        @Override
        public int compare(Object aObj, Object bObj) {
            return compareItems((ThumbnailItem) aObj, (ThumbnailItem) bObj);
        }
    }

    /**
     * Orders images by fileSize, larger first; equal sizes put the higher index first.
     */
    public static class FileSizeDescComparator implements Comparator {
        public int compareItems(ThumbnailItem u, ThumbnailItem v) {
            int albumOrder = compareAlbumGroup(u, v);

            if (albumOrder != 0) {
                return albumOrder;
            }

            int folderOrder = compareFolderGroup(u, v);

            if (folderOrder != 0) {
                return folderOrder;
            }

            // The sizes are compared with relational operators rather than subtraction, so the
            // sign is correct for any two long values.
            long count1 = u.fileSize;
            long count2 = v.fileSize;

            if (count1 == count2) {
                return compareByIdDesc(u, v);
            } else if (count1 > count2) {
                return -1;
            } else {
                return 1;
            }
        }

        @Override
        public int compare(Object aObj, Object bObj) {
            return compareItems((ThumbnailItem) aObj, (ThumbnailItem) bObj);
        }
    }

    /**
     * Smaller fileSize first, with the same index tie-break.
     */
    public static class FileSizeAscComparator implements Comparator {
        public int compareItems(ThumbnailItem u, ThumbnailItem v) {
            int albumOrder = compareAlbumGroup(u, v);

            if (albumOrder != 0) {
                return albumOrder;
            }

            int folderOrder = compareFolderGroup(u, v);

            if (folderOrder != 0) {
                return folderOrder;
            }

            long count1 = u.fileSize;
            long count2 = v.fileSize;

            if (count1 == count2) {
                return compareByIdDesc(u, v);
            } else if (count1 > count2) {
                return 1;
            } else {
                return -1;
            }
        }

        @Override
        public int compare(Object aObj, Object bObj) {
            return compareItems((ThumbnailItem) aObj, (ThumbnailItem) bObj);
        }
    }

    /**
     * The value compared by both rating comparators is lastModified.
     */
    public static class RatingDescComparator implements Comparator {
        public int compareItems(ThumbnailItem u, ThumbnailItem v) {
            int albumOrder = compareAlbumGroup(u, v);

            if (albumOrder != 0) {
                return albumOrder;
            }

            int folderOrder = compareFolderGroup(u, v);

            if (folderOrder != 0) {
                return folderOrder;
            }

            // Larger lastModified first. A tie goes to compareByTimeDesc, which compares dateTaken
            // and then the index.
            long count1 = u.lastModified;
            long count2 = v.lastModified;

            if (count1 == count2) {
                return compareByTimeDesc(u, v);
            }
            return count1 > count2 ? -1 : 1;
        }

        @Override
        public int compare(Object aObj, Object bObj) {
            return compareItems((ThumbnailItem) aObj, (ThumbnailItem) bObj);
        }
    }

    /**
     * The ascending mirror of RatingDescComparator. A lastModified tie is passed to
     * compareByTimeAsc, so the smaller dateTaken comes first.
     */
    public static class RatingAscComparator implements Comparator {
        public int compareItems(ThumbnailItem u, ThumbnailItem v) {
            int albumOrder = compareAlbumGroup(u, v);

            if (albumOrder != 0) {
                return albumOrder;
            }

            int folderOrder = compareFolderGroup(u, v);

            if (folderOrder != 0) {
                return folderOrder;
            }

            long count1 = u.lastModified;
            long count2 = v.lastModified;

            if (count1 == count2) {
                // For example, equal lastModified values with dateTaken 10 against 20 give -1, so
                // u goes first; equal dateTaken values put the higher index first.
                return compareByTimeAsc(u, v);
            }
            return count1 > count2 ? 1 : -1;
        }

        @Override
        public int compare(Object aObj, Object bObj) {
            return compareItems((ThumbnailItem) aObj, (ThumbnailItem) bObj);
        }
    }

    /**
     * Orders images by the cacheIndex positions that sortList wrote from the stored id list.
     */
    public static class CustomOrderAscComparator implements Comparator {
        public int compareItems(ThumbnailItem u, ThumbnailItem v) {
            int albumOrder = compareAlbumGroup(u, v);

            if (albumOrder != 0) {
                return albumOrder;
            }

            // In custom order too the folder stage puts folders before images and orders two
            // folders by name; the stored positions order the images.
            int folderOrder = compareFolderGroup(u, v);

            if (folderOrder != 0) {
                return folderOrder;
            }

            // Equal positions return 0 with no index tie-break. Collections.sort is stable, so
            // items sharing a position, such as all unlisted items at -1, keep their input order.
            if (u.cacheIndex == v.cacheIndex) {
                return 0;
            } else {
                return u.cacheIndex > v.cacheIndex ? 1 : -1;
            }
        }

        @Override
        public int compare(Object aObj, Object bObj) {
            return compareItems((ThumbnailItem) aObj, (ThumbnailItem) bObj);
        }
    }

    /**
     * Reverses the stored positions: the highest cacheIndex comes first, and unlisted items at -1
     * come last.
     */
    public static class CustomOrderDescComparator implements Comparator {
        public int compareItems(ThumbnailItem u, ThumbnailItem v) {
            int albumOrder = compareAlbumGroup(u, v);

            if (albumOrder != 0) {
                return albumOrder;
            }

            // Same folder handling as the ascending comparator: folders before images and by
            // name, stored positions otherwise.
            int folderOrder = compareFolderGroup(u, v);

            if (folderOrder != 0) {
                return folderOrder;
            }

            // Equal positions again return 0, so the stable sort keeps their input order.
            if (u.cacheIndex == v.cacheIndex) {
                return 0;
            } else {
                return u.cacheIndex > v.cacheIndex ? -1 : 1;
            }
        }

        @Override
        public int compare(Object aObj, Object bObj) {
            return compareItems((ThumbnailItem) aObj, (ThumbnailItem) bObj);
        }
    }

    /**
     * Orders images by full-path key, then by name key, then by the higher index, with null labels
     * last.
     */
    public static class FullPathAscComparator implements Comparator {
        public int compareItems(ThumbnailItem u, ThumbnailItem v) {
            int albumOrder = compareAlbumGroup(u, v);

            if (albumOrder != 0) {
                return albumOrder;
            }

            int folderOrder = compareFolderGroup(u, v);

            if (folderOrder != 0) {
                return folderOrder;
            }

            // items without a full path go last
            if ((u.label == null) && (v.label == null)) {
                return 0;
            } else if ((u.label == null) && (v.label != null)) {
                return 1;
            } else if ((u.label != null) && (v.label == null)) {
                return -1;
            }

            // Compares label keys through cacheKeyO, which sortList fills only in the two
            // full-path modes.
            int nameOrder = compareSortKeys(u, v, true);

            if (nameOrder != 0) {
                return nameOrder;
            } else {
                // Equal paths are ordered by the name key, from mimeName.
                nameOrder = compareSortKeys(u, v, false);
            }

            if (nameOrder != 0) {
                return nameOrder;
            } else {
                // Equal path and name put the higher index first.
                return compareByIdDesc(u, v);
            }
        }

        @Override
        public int compare(Object aObj, Object bObj) {
            return compareItems((ThumbnailItem) aObj, (ThumbnailItem) bObj);
        }
    }

    /**
     * The exact reverse of FullPathAscComparator after the album and folder stages: null labels
     * come first, path and name are negated, and the index tie-break is swapped.
     */
    public static class FullPathDescComparator implements Comparator {
        public int compareItems(ThumbnailItem u, ThumbnailItem v) {
            int albumOrder = compareAlbumGroup(u, v);

            if (albumOrder != 0) {
                return albumOrder;
            }

            int folderOrder = compareFolderGroup(u, v);

            if (folderOrder != 0) {
                return folderOrder;
            }

            // items without a full path go first
            if ((u.label == null) && (v.label == null)) {
                return 0;
            } else if ((u.label == null) && (v.label != null)) {
                return -1;
            } else if ((u.label != null) && (v.label == null)) {
                return 1;
            }

            // Negating compareSortKeys reverses both the path order and, below, the name order.
            int nameOrder = -compareSortKeys(u, v, true);

            if (nameOrder != 0) {
                return nameOrder;
            } else {
                nameOrder = -compareSortKeys(u, v, false);
            }

            if (nameOrder != 0) {
                return nameOrder;
            } else {
                // The swapped arguments put the lower index first, so even ties come out in the
                // reverse of the ascending order.
                return compareByIdDesc(v, u);
            }
        }

        @Override
        public int compare(Object aObj, Object bObj) {
            return compareItems((ThumbnailItem) aObj, (ThumbnailItem) bObj);
        }
    }

}
