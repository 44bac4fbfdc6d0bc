/*
 * Sorts a list of PhotoItem entries in place for a chosen SortMode. sortFiles picks one of the
 * nested comparators. Each comparator first calls compareAlbumGroups and compareFolderGroups,
 * which put albums and folders ahead of plain images, and only then compares its own field, mostly
 * breaking ties with compareByIdDescending. Name-like keys go through compareNames, which tries
 * natural ordering and then the shared locale Collator. Custom-sort modes first write each item's
 * position in a stored id list into lastSampleSize, which their comparators then compare. Natural
 * ordering depends on the global AppGlobals flags naturalSortEnabled and naturalSortFailed.
 */
package app.gallery;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.Utils;
import app.database.ImageDatabaseHelper;
import app.database.PhotoDatabase;
import app.image.NaturalOrder;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class ImageSorter
{
    /**
     * Matches an optional minus sign followed by one or more digits.
     */
    public static Pattern numberPattern = Pattern.compile("-?\\d+");

    /**
     * Orders by dateAdded, newest first. For example, dateAdded 200 against 100 gives t = 100, so
     * the 200 item returns -1 and comes first. Equal dates fall back to the higher index first.
     */
    public static class PhotoTakenDescendingComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            // Casts both elements, so a list holding anything other than PhotoItem throws
            // ClassCastException during the sort; every comparator here does the same.
            return compareItems((PhotoItem) o1, (PhotoItem) o2);
        }

        public int compareItems(PhotoItem item1, PhotoItem item2)
        {
            // The group checks run first, so the date only decides between items of the same kind.
            // An album and a folder tie in both checks and are then ordered by date as well.
            int groupComp = ImageSorter.compareAlbumGroups(item1, item2);
            if (groupComp != 0)
                return groupComp;

            groupComp = ImageSorter.compareFolderGroups(item1, item2);
            if (groupComp != 0)
                return groupComp;

            // Only the sign of t is used, so the size of the gap between the two dates has no
            // effect.
            long t = item1.dateAdded - item2.dateAdded;
            if (t == 0)
            {
                return ImageSorter.compareByIdDescending(item1, item2);
            } else if (t < 0)
            {
                return 1;
            } else
            {
                return -1;
            }
        }
    }

    /**
     * Uses the same keys as the descending date comparator with the sign flipped, so earlier
     * dateAdded comes first. Ties still put the higher index first rather than reversing it.
     */
    public static class PhotoTakenAscendingComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareItems((PhotoItem) o1, (PhotoItem) o2);
        }

        public int compareItems(PhotoItem item1, PhotoItem item2)
        {
            int groupComp = ImageSorter.compareAlbumGroups(item1, item2);
            if (groupComp != 0)
                return groupComp;

            groupComp = ImageSorter.compareFolderGroups(item1, item2);
            if (groupComp != 0)
                return groupComp;

            long t = item1.dateAdded - item2.dateAdded;
            if (t == 0)
            {
                return ImageSorter.compareByIdDescending(item1, item2);
            } else if (t < 0)
            {
                return -1;
            } else
            {
                return 1;
            }
        }
    }

    /**
     * Sorts by dateModified, oldest first. Equal times are resolved by putting the higher index
     * first.
     */
    public static class LastModifiedAscendingComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareItems((PhotoItem) o1, (PhotoItem) o2);
        }

        public int compareItems(PhotoItem item1, PhotoItem item2)
        {
            int groupComp = ImageSorter.compareAlbumGroups(item1, item2);
            if (groupComp != 0)
                return groupComp;

            groupComp = ImageSorter.compareFolderGroups(item1, item2);
            if (groupComp != 0)
                return groupComp;

            long t = item1.dateModified - item2.dateModified;
            if (t == 0)
            {
                return ImageSorter.compareByIdDescending(item1, item2);
            } else if (t < 0)
            {
                return -1;
            } else
            {
                return 1;
            }
        }
    }

    /**
     * Sorts by dateModified, newest first. For 300 against 100, t = 200 is positive and item1
     * returns -1.
     */
    public static class LastModifiedDescendingComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareItems((PhotoItem) o1, (PhotoItem) o2);
        }

        public int compareItems(PhotoItem item1, PhotoItem item2)
        {
            int groupComp = ImageSorter.compareAlbumGroups(item1, item2);
            if (groupComp != 0)
                return groupComp;

            groupComp = ImageSorter.compareFolderGroups(item1, item2);
            if (groupComp != 0)
                return groupComp;

            long t = item1.dateModified - item2.dateModified;
            if (t == 0)
            {
                return ImageSorter.compareByIdDescending(item1, item2);
            } else if (t < 0)
            {
                return 1;
            } else
            {
                return -1;
            }
        }
    }

    /**
     * Uses dateAdded when it is set and dateModified when dateAdded is -1, and sorts ascending.
     */
    public static class PhotoTakenModifiedAscendingComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareItems((PhotoItem) o1, (PhotoItem) o2);
        }

        public int compareItems(PhotoItem item1, PhotoItem item2)
        {
            int groupComp = ImageSorter.compareAlbumGroups(item1, item2);
            if (groupComp != 0)
                return groupComp;

            groupComp = ImageSorter.compareFolderGroups(item1, item2);
            if (groupComp != 0)
                return groupComp;

            // Example: dateAdded -1 with dateModified 500, against dateAdded 300, gives 500 - 300
            // > 0, so the first item sorts after the second.
            long i1 = item1.dateAdded == -1 ? item1.dateModified : item1.dateAdded;
            long i2 = item2.dateAdded == -1 ? item2.dateModified : item2.dateAdded;

            long t = i1 - i2;
            if (t == 0)
            {
                return ImageSorter.compareByIdDescending(item1, item2);
            } else if (t < 0)
            {
                return -1;
            } else
            {
                return 1;
            }
        }
    }

    /**
     * Uses the same mixed date key as the ascending version, newest first.
     */
    public static class PhotoTakenModifiedDescendingComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareItems((PhotoItem) o1, (PhotoItem) o2);
        }

        public int compareItems(PhotoItem item1, PhotoItem item2)
        {
            int groupComp = ImageSorter.compareAlbumGroups(item1, item2);
            if (groupComp != 0)
                return groupComp;

            groupComp = ImageSorter.compareFolderGroups(item1, item2);
            if (groupComp != 0)
                return groupComp;

            long i1 = item1.dateAdded == -1 ? item1.dateModified : item1.dateAdded;
            long i2 = item2.dateAdded == -1 ? item2.dateModified : item2.dateAdded;

            long t = i1 - i2;
            if (t == 0)
            {
                return ImageSorter.compareByIdDescending(item1, item2);
            } else if (t < 0)
            {
                return 1;
            } else
            {
                return -1;
            }
        }
    }

    /**
     * Compares the extension field through compareNames, ascending. On an exact tie the higher
     * index comes first.
     */
    public static class NameAscendingComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareItems((PhotoItem) o1, (PhotoItem) o2);
        }

        public int compareItems(PhotoItem item1, PhotoItem item2)
        {
            int groupComp = ImageSorter.compareAlbumGroups(item1, item2);
            if (groupComp != 0) {
                return groupComp;
            }

            groupComp = ImageSorter.compareFolderGroups(item1, item2);
            if (groupComp != 0) {
                return groupComp;
            }

            int t = ImageSorter.compareNames(item1.extension, item2.extension);

            if (t == 0)
            {
                return ImageSorter.compareByIdDescending(item1, item2);
            } else {
                return t;
            }
        }
    }

    /**
     * Gives descending name order by negating compareNames. The index tie-break is not negated, so
     * equal names still put the higher index first, as in the ascending comparator.
     */
    public static class NameDescendingComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareItems((PhotoItem) o1, (PhotoItem) o2);
        }

        public int compareItems(PhotoItem item1, PhotoItem item2)
        {
            int groupComp = ImageSorter.compareAlbumGroups(item1, item2);
            if (groupComp != 0) {
                return groupComp;
            }

            groupComp = ImageSorter.compareFolderGroups(item1, item2);
            if (groupComp != 0) {
                return groupComp;
            }


            int t = ImageSorter.compareNames(item1.extension, item2.extension);

            t = -t;

            if (t == 0)
            {
                return ImageSorter.compareByIdDescending(item1, item2);
            } else {
                return t;
            }
        }
    }

    /**
     * Orders by sortOrder, largest first. Equal values fall back to the higher index first.
     */
    public static class NumberOfViewsDescendingComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareItems((PhotoItem) o1, (PhotoItem) o2);
        }

        public int compareItems(PhotoItem item1, PhotoItem item2)
        {
            int groupComp = ImageSorter.compareAlbumGroups(item1, item2);
            if (groupComp != 0)
            {
                return groupComp;
            }

            groupComp = ImageSorter.compareFolderGroups(item1, item2);
            if (groupComp != 0)
            {
                return groupComp;
            }


            // Compares the values directly rather than subtracting them, so only their order
            // matters.
            if (item1.sortOrder == item2.sortOrder)
            {
                return ImageSorter.compareByIdDescending(item1, item2);
            } else if (item1.sortOrder > item2.sortOrder)
            {
                return -1;
            } else
            {
                return 1;
            }
        }
    }

    /**
     * The ascending counterpart: the smaller sortOrder comes first, with the same index tie-break.
     */
    public static class NumberOfViewsAscendingComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareItems((PhotoItem) o1, (PhotoItem) o2);
        }

        public int compareItems(PhotoItem item1, PhotoItem item2)
        {
            int groupComp = ImageSorter.compareAlbumGroups(item1, item2);
            if (groupComp != 0)
            {
                return groupComp;
            }

            groupComp = ImageSorter.compareFolderGroups(item1, item2);
            if (groupComp != 0)
            {
                return groupComp;
            }


            if (item1.sortOrder == item2.sortOrder)
            {
                return ImageSorter.compareByIdDescending(item1, item2);
            } else if (item1.sortOrder > item2.sortOrder)
            {
                return 1;
            } else
            {
                return -1;
            }
        }
    }

    /**
     * Puts the larger fileSize first. For 2048 against 1024 the second branch returns -1.
     */
    public static class FileSizeDescendingComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareItems((PhotoItem) o1, (PhotoItem) o2);
        }

        public int compareItems(PhotoItem item1, PhotoItem item2)
        {
            int groupComp = ImageSorter.compareAlbumGroups(item1, item2);
            if (groupComp != 0)
            {
                return groupComp;
            }

            groupComp = ImageSorter.compareFolderGroups(item1, item2);
            if (groupComp != 0)
            {
                return groupComp;
            }


            if (item1.fileSize == item2.fileSize)
            {
                return ImageSorter.compareByIdDescending(item1, item2);
            } else if (item1.fileSize > item2.fileSize)
            {
                return -1;
            } else
            {
                return 1;
            }
        }
    }

    /**
     * Puts the smaller fileSize first. Ties put the higher index first.
     */
    public static class FileSizeAscendingComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareItems((PhotoItem) o1, (PhotoItem) o2);
        }

        public int compareItems(PhotoItem item1, PhotoItem item2)
        {
            int groupComp = ImageSorter.compareAlbumGroups(item1, item2);
            if (groupComp != 0)
            {
                return groupComp;
            }

            groupComp = ImageSorter.compareFolderGroups(item1, item2);
            if (groupComp != 0)
            {
                return groupComp;
            }


            if (item1.fileSize == item2.fileSize)
            {
                return ImageSorter.compareByIdDescending(item1, item2);
            } else if (item1.fileSize > item2.fileSize)
            {
                return 1;
            } else
            {
                return -1;
            }
        }
    }

    /**
     * Compares durationMs, largest first. Equal durations are ordered by
     * compareLastModifiedDescending, which itself ends at the index tie-break.
     */
    public static class RatingDescendingComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareItems((PhotoItem) o1, (PhotoItem) o2);
        }

        public int compareItems(PhotoItem item1, PhotoItem item2)
        {
            int groupComp = ImageSorter.compareAlbumGroups(item1, item2);
            if (groupComp != 0)
            {
                return groupComp;
            }

            groupComp = ImageSorter.compareFolderGroups(item1, item2);
            if (groupComp != 0)
            {
                return groupComp;
            }


            // This comparator and the ascending one are the only two that use a dateModified step
            // before the index tie-break.
            if (item1.durationMs == item2.durationMs)
            {
                return ImageSorter.compareLastModifiedDescending(item1, item2);
            } else if (item1.durationMs > item2.durationMs)
            {
                return -1;
            } else
            {
                return 1;
            }
        }
    }

    /**
     * Sorts by durationMs ascending. Ties go to compareLastModifiedAscending.
     */
    public static class RatingAscendingComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareItems((PhotoItem) o1, (PhotoItem) o2);
        }

        public int compareItems(PhotoItem item1, PhotoItem item2)
        {
            int groupComp = ImageSorter.compareAlbumGroups(item1, item2);
            if (groupComp != 0)
            {
                return groupComp;
            }

            groupComp = ImageSorter.compareFolderGroups(item1, item2);
            if (groupComp != 0)
            {
                return groupComp;
            }



            long i1 = item1.durationMs;
            long i2 = item2.durationMs;

            if (i1 == i2)
            {
                return ImageSorter.compareLastModifiedAscending(item1, item2);
            } else if (i1 > i2)
            {
                return 1;
            } else
            {
                return -1;
            }
        }
    }

    /**
     * Compares the lastSampleSize that sortFiles sets, which holds each item's position in the
     * stored custom order, ascending.
     */
    public static class CustomSortAscendingComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareItems((PhotoItem) o1, (PhotoItem) o2);
        }

        public int compareItems(PhotoItem item1, PhotoItem item2)
        {
            int groupComp = ImageSorter.compareAlbumGroups(item1, item2);
            if (groupComp != 0)
                return groupComp;

            groupComp = ImageSorter.compareFolderGroups(item1, item2);
            if (groupComp != 0)
                return groupComp;

            // Equal positions return 0 with no index tie-break, so such items keep their input
            // order, because Collections.sort is stable. Every item missing from the stored list
            // has -1, so those items sort first as a group.
            if (item1.lastSampleSize == item2.lastSampleSize)
                return 0;
            else if (item1.lastSampleSize > item2.lastSampleSize)
                return 1;
            else
                return -1;
        }
    }

    /**
     * Reverses the custom order: the highest stored position comes first, and items missing from
     * the list (-1) go last.
     */
    public static class CustomSortDescendingComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareItems((PhotoItem) o1, (PhotoItem) o2);
        }

        public int compareItems(PhotoItem item1, PhotoItem item2)
        {
            int groupComp = ImageSorter.compareAlbumGroups(item1, item2);
            if (groupComp != 0)
                return groupComp;

            groupComp = ImageSorter.compareFolderGroups(item1, item2);
            if (groupComp != 0)
                return groupComp;


            // As in the ascending version, equal positions return 0 and keep their input order.
            if (item1.lastSampleSize == item2.lastSampleSize)
                return 0;
            else if (item1.lastSampleSize > item2.lastSampleSize)
                return -1;
            else
                return 1;
        }
    }

    /**
     * Orders by mediaKey and then by extension, both through compareNames, ascending. Items with a
     * null mediaKey go after all others and tie with each other.
     */
    public static class FullPathAscendingComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareItems((PhotoItem) o1, (PhotoItem) o2);
        }

        public int compareItems(PhotoItem item1, PhotoItem item2)
        {
            int groupComp = ImageSorter.compareAlbumGroups(item1, item2);
            if (groupComp != 0) {
                return groupComp;
            }

            groupComp = ImageSorter.compareFolderGroups(item1, item2);
            if (groupComp != 0) {
                return groupComp;
            }

            if (item1.mediaKey == null && item2.mediaKey == null)
                return 0;
            else if (item1.mediaKey == null && item2.mediaKey != null)
                return 1;
            else if (item1.mediaKey != null && item2.mediaKey == null)
                return -1;
            else {

                // The extension decides only when mediaKey compares equal. The higher index comes
                // first only when both tie.
                int t = ImageSorter.compareNames(item1.mediaKey, item2.mediaKey);

                if (t == 0)
                {
                    t = ImageSorter.compareNames(item1.extension, item2.extension);

                    if (t == 0)
                    {
                        return ImageSorter.compareByIdDescending(item1, item2);
                    } else {
                        return t;
                    }
                } else {
                    return t;
                }
            }
        }
    }

    /**
     * Fully reverses the ascending path order: items with a null mediaKey come first, and both
     * name comparisons are negated.
     */
    public static class FullPathDescendingComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareItems((PhotoItem) o1, (PhotoItem) o2);
        }

        public int compareItems(PhotoItem item1, PhotoItem item2)
        {
            int groupComp = ImageSorter.compareAlbumGroups(item1, item2);
            if (groupComp != 0) {
                return groupComp;
            }

            groupComp = ImageSorter.compareFolderGroups(item1, item2);
            if (groupComp != 0) {
                return groupComp;
            }

            if (item1.mediaKey == null && item2.mediaKey == null)
                return 0;
            else if (item1.mediaKey == null && item2.mediaKey != null)
                return -1;
            else if (item1.mediaKey != null && item2.mediaKey == null)
                return 1;
            else {

                int t = ImageSorter.compareNames(item1.mediaKey, item2.mediaKey);

                if (t == 0)
                {
                    t = ImageSorter.compareNames(item1.extension, item2.extension);

                    if (t == 0)
                    {
                        // The arguments are swapped, so the index tie-break is reversed too and
                        // the lower index comes first, unlike the other descending comparators.
                        return ImageSorter.compareByIdDescending(item2, item1);
                    } else {
                        return -t;
                    }
                } else {
                    return -t;
                }
            }
        }
    }

    /**
     * Subtracts item1's index from item2's, so the item with the higher index comes first. For
     * index 5 against 3, the result 3 - 5 = -2 places the 5 item first.
     */
    public static int compareByIdDescending(PhotoItem item1, PhotoItem item2)
    {
        return (int) (item2.index - item1.index);
    }

    /**
     * Orders by dateModified, oldest first, with the index tie-break. RatingAscendingComparator
     * uses it when durations are equal.
     */
    public static int compareLastModifiedAscending(PhotoItem item1, PhotoItem item2)
    {
        long t = item1.dateModified - item2.dateModified;
        if (t == 0)
        {
            return ImageSorter.compareByIdDescending(item1, item2);
        } else if (t < 0)
        {
            return -1;
        } else
        {
            return 1;
        }
    }

    /**
     * Orders by dateModified, newest first, with the index tie-break. RatingDescendingComparator
     * uses it when durations are equal.
     */
    public static int compareLastModifiedDescending(PhotoItem item1, PhotoItem item2)
    {
        long t = item1.dateModified - item2.dateModified;
        if (t == 0)
        {
            return ImageSorter.compareByIdDescending(item1, item2);
        } else if (t < 0)
        {
            return 1;
        } else
        {
            return -1;
        }
    }

    /**
     * A single Collator for the default locale, created when the class loads and shared by every
     * comparison. A later change of the default locale does not reach it.
     */
    static Collator collator = Collator.getInstance(Locale.getDefault());

    /**
     * Works in three stages: compareNatural on what Utils.getFileNameWithoutExtension returns,
     * then collation of those same strings, then collation of the extensions. For example, when
     * natural ordering is disabled, compareNatural gives 0 and the collator alone decides.
     */
    public static int compareNames(String string1, String string2) {
        int n = ImageSorter.compareNatural(
                Utils.getFileNameWithoutExtension(string1),
                Utils.getFileNameWithoutExtension(string2)
        );

        if (n != 0) {
            return n;
        } else {
            int t = collator.compare(
                    Utils.getFileNameWithoutExtension(string1),
                    Utils.getFileNameWithoutExtension(string2)
            );

            if (t == 0)
            {
                String extension1 = Utils.getFileExtension(string1);
                String extension2 = Utils.getFileExtension(string2);
                // A missing extension is compared as an empty string, so two names without
                // extensions tie at this step.
                if (extension1 == null)
                {
                    extension1 = "";
                }
                if (extension2 == null)
                {
                    extension2 = "";
                }
                t = collator.compare(
                        extension1,
                        extension2
                );
            }

            return t;
        }
    }

    /**
     * Returns 0 when natural sorting is disabled or the natural comparison throws, which leaves
     * the decision to the caller's collator step.
     */
    public static int compareNatural(String string1, String string2) {
        if (AppGlobals.naturalSortEnabled) {
            try {
                // Falls back to the simple leading-number comparison once the natural comparison has failed
                if (AppGlobals.naturalSortFailed) {
                    return compareLeadingNumbers(string1, string2);
                } else {
                    return NaturalOrder.compareStrings(string1, string2, false, collator);
                }
            } catch (Exception e) {
                // Sets the shared failure flag. This call returns 0, and later calls anywhere use
                // compareLeadingNumbers instead of NaturalOrder while the flag stays set.
                AppGlobals.naturalSortFailed = true;
            }
        }

        return 0;
    }

    /**
     * Puts albums ahead of images and orders two albums by albumSource.index, first naturally and
     * then by collation. Any other pair returns 0, such as a folder with an image or an album with
     * a folder, and is left to compareFolderGroups and the comparator's own key.
     */
    public static int compareAlbumGroups(PhotoItem item1, PhotoItem item2) {
        if (item1.itemType == PhotoItem.ItemType.IMAGE && item2.itemType == PhotoItem.ItemType.IMAGE) {
            return 0;
        } else if (item1.itemType == PhotoItem.ItemType.ALBUM && item2.itemType == PhotoItem.ItemType.IMAGE) {
            return -1;
        } else if (item1.itemType == PhotoItem.ItemType.IMAGE && item2.itemType == PhotoItem.ItemType.ALBUM) {
            return 1;
        } else if (item1.itemType == PhotoItem.ItemType.ALBUM && item2.itemType == PhotoItem.ItemType.ALBUM) {
            int n = compareNatural(item1.albumSource.index, item2.albumSource.index);

            if (n != 0) {
                return n;
            } else {
                int t = collator.compare(item1.albumSource.index, item2.albumSource.index);

                return t;
            }
        }

        return 0;
    }

    /**
     * Applies the same rule to folders: folders go ahead of images, two folders are ordered by
     * folderSource.index, and every other pair returns 0.
     */
    public static int compareFolderGroups(PhotoItem item1, PhotoItem item2) {
        if (item1.itemType == PhotoItem.ItemType.IMAGE && item2.itemType == PhotoItem.ItemType.IMAGE) {
            return 0;
        } else if (item1.itemType == PhotoItem.ItemType.FOLDER && item2.itemType == PhotoItem.ItemType.IMAGE) {
            return -1;
        } else if (item1.itemType == PhotoItem.ItemType.IMAGE && item2.itemType == PhotoItem.ItemType.FOLDER) {
            return 1;
        } else if (item1.itemType == PhotoItem.ItemType.FOLDER && item2.itemType == PhotoItem.ItemType.FOLDER) {
            int n = compareNatural(item1.folderSource.index, item2.folderSource.index);

            if (n != 0) {
                return n;
            } else {
                int t = collator.compare(item1.folderSource.index, item2.folderSource.index);

                return t;
            }
        }

        return 0;
    }

    /**
     * Orders by the run of ASCII digits at the start of each string. A string with leading digits
     * comes before one without, and two such runs compare as numbers. For example, "12a" against
     * "9b" parses 12 and 9 and returns 1, so "9b" comes first; "abc" against "3x" also returns 1.
     */
    public static int compareLeadingNumbers(String string1, String string2)
    {
        if (AppGlobals.naturalSortEnabled) {
            int leadingNumbersCount1 = 0;
            for (int i = 0; i < string1.length(); i++) {
                char c = string1.charAt(i);
                if (c < '0' || c > '9') {
                    break;
                } else {
                    leadingNumbersCount1++;
                }
            }

            int leadingNumbersCount2 = 0;
            for (int i = 0; i < string2.length(); i++) {
                char c = string2.charAt(i);
                if (c < '0' || c > '9') {
                    break;
                } else {
                    leadingNumbersCount2++;
                }
            }

            // Two strings without leading digits tie here, so collation in the caller decides
            // between them.
            if (leadingNumbersCount1 == 0 && leadingNumbersCount2 == 0) {
                return 0;
            }
            if (leadingNumbersCount1 != 0 && leadingNumbersCount2 == 0) {
                return -1;
            } else if (leadingNumbersCount1 == 0 && leadingNumbersCount2 != 0) {
                return 1;
            } else {
                try {
                    // Parsing as double lets digit runs too long for a long still compare by
                    // value. A parse failure is printed and treated as a tie.
                    double number1 = Double.parseDouble(string1.substring(0, leadingNumbersCount1));
                    double number2 = Double.parseDouble(string2.substring(0, leadingNumbersCount2));
                    if (number1 == number2) {
                        return 0;
                    } else {
                        return (number1 > number2) ? 1 : -1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        } else {
            return 0;
        }
    }

    /**
     * Sorts filesList in place and ignores a null list. For the custom modes it first loads the
     * stored order for this album, folder path and database type.
     */
    public static void sortFiles(AppGlobals.SortMode sb, ArrayList filesList, String folderPath, int databaseType, int albumId)
    {
        if (filesList == null)
            return;

        if (
            sb == AppGlobals.SortMode.sbCustomSortAscending || sb == AppGlobals.SortMode.sbCustomSortDescending
        )
        {
            ArrayList albumOrderList = new ArrayList<Integer>();
            ImageDatabaseHelper.ThumbnailRecord thumbnailRecord = AppGlobals.databaseHelper.getSortSettings(
                    albumId,
                    folderPath,
                    databaseType
            );

            if (
                thumbnailRecord == null ||
                thumbnailRecord.path == null ||
                thumbnailRecord.path.equals("")
            ) {
                // Without a stored order, the list is sorted by name ascending instead of by
                // lastSampleSize.
                sb = AppGlobals.SortMode.sbNameAscending;

            } else {

                // The custom order is stored as a comma-separated list of item ids
                List<String> sampleSizeList = Arrays.asList(
                        thumbnailRecord.path.split(",")
                );

                // For a stored path of "7,3,9" the parsed list becomes [7, 3, 9], and each item's
                // position is looked up in that list.
                for (String value : sampleSizeList) {
                    // Each entry must be an integer. Otherwise Integer.parseInt throws
                    // NumberFormatException out of sortFiles before any sorting happens.
                    int num = Integer.parseInt(value);
                    albumOrderList.add(num);
                }

                Iterator i = filesList.iterator();
                while (i.hasNext()) {
                    PhotoItem file = (PhotoItem) i.next();

                    // Writes the position of the item's index in the parsed list into
                    // lastSampleSize, or -1 when indexOf finds no equal element. The two custom
                    // comparators read only this field after the group checks.
                    int found = albumOrderList.indexOf(file.index);
                    file.lastSampleSize = found;
                }
            }
        }

        // Collections.sort is stable, so items that the chosen comparator reports as equal keep
        // their input order. A mode with no case here leaves the list as it is.
        switch (sb)
        {
            case sbNameAscending:
                Collections.sort(filesList, new NameAscendingComparator());
                break;
            case sbNameDescending:
                Collections.sort(filesList, new NameDescendingComparator());
                break;
            case sbExifPhotoTakenDateModifiedDateAscending:
                Collections.sort(filesList, new PhotoTakenModifiedAscendingComparator());
                break;
            case sbExifPhotoTakenDateModifiedDateDescending:
                Collections.sort(filesList, new PhotoTakenModifiedDescendingComparator());
                break;
            case sbLastModifiedDateDescending:
                Collections.sort(filesList, new LastModifiedDescendingComparator());
                break;
            case sbLastModifiedDateAscending:
                Collections.sort(filesList, new LastModifiedAscendingComparator());
                break;
            case sbExifPhotoTakenDateDescending:
                Collections.sort(filesList, new PhotoTakenDescendingComparator());
                break;
            case sbExifPhotoTakenDateAscending:
                Collections.sort(filesList, new PhotoTakenAscendingComparator());
                break;
            case sbNumberOfViewsDescending:
                Collections.sort(filesList, new NumberOfViewsDescendingComparator());
                break;
            case sbNumberOfViewsAscending:
                Collections.sort(filesList, new NumberOfViewsAscendingComparator());
                break;
            case sbFileSizeDescending:
                Collections.sort(filesList, new FileSizeDescendingComparator());
                break;
            case sbFileSizeAscending:
                Collections.sort(filesList, new FileSizeAscendingComparator());
                break;
            case sbRatingDescending:
                Collections.sort(filesList, new RatingDescendingComparator());
                break;
            case sbRatingAscending:
                Collections.sort(filesList, new RatingAscendingComparator());
                break;
            case sbCustomSortAscending:
                Collections.sort(filesList, new CustomSortAscendingComparator());
                break;
            case sbCustomSortDescending:
                Collections.sort(filesList, new CustomSortDescendingComparator());
                break;
            case sbFullPathAscending:
                Collections.sort(filesList, new FullPathAscendingComparator());
                break;
            case sbFullPathDescending:
                Collections.sort(filesList, new FullPathDescendingComparator());
                break;
        }
    }
}
