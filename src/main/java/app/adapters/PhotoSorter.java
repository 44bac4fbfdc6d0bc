/*
 * Comparison rules for sorting ListItem folder entries, offered as static helpers and as
 * Comparator classes keyed on name, custom order, date, item count or subtitle. Every comparator
 * runs compareFlags first, so loaded, checked, enabled, pinned and empty-folder state outranks the
 * chosen key. The name and title comparators first move an item with itemId 0 to one end. Flags in
 * AppState switch collated and leading-number comparison on or off, and all comparators share one
 * static Collator, so strength set by one carries over to the others.
 */
package app.adapters;

import com.evsario.photo.AppState;
import com.evsario.photo.PinnedFoldersStore;

import java.text.Collator;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import app.data.CollationUtils;
import app.data.FolderIndex;

public abstract class PhotoSorter {
    /**
     * Built for the default locale when the class loads. NameAsc and NameDesc set its strength to
     * PRIMARY on each call, and the title comparators use whatever strength it last had.
     */
    static Collator collator = Collator.getInstance(Locale.getDefault());

    /**
     * Items with a custom position in FolderIndex (index not -1) come before those without and are
     * ordered by that index: indices 2 and 5 give -3. When neither has one, folder paths are
     * compared ignoring case.
     */
    private static int compareByName(ListItem listItem1, ListItem listItem2) {
        // using custom order
        int folderIndex1 = FolderIndex.getFolderIndex(listItem1.getCustomOrderKey());
        int folderIndex2 = FolderIndex.getFolderIndex(listItem2.getCustomOrderKey());
        if (folderIndex1 == -1 && folderIndex2 != -1)
            return 1;
        else if (folderIndex1 != -1 && folderIndex2 == -1)
            return -1;
        else if (folderIndex1 == -1 && folderIndex2 == -1)
            return listItem1.folderPath.compareToIgnoreCase(listItem2.folderPath);

        return folderIndex1 - folderIndex2;
    }

    /**
     * Flag state decides first; only a flag tie falls through to custom order and then to the
     * path.
     */
    public static int compareDefault(ListItem listItem1, ListItem listItem2) {
        int flagsCmp = compareFlags(listItem1, listItem2);
        if (flagsCmp != 0)
            return flagsCmp;

        return compareByName(listItem1, listItem2);
    }

    /**
     * Dates are first checked by reference, so the same object or two nulls tie. A null date sorts
     * before any real date; otherwise Date.compareTo orders by time.
     */
    private static int compareDate(ListItem listItem1, ListItem listItem2) {
        if (listItem1.modifiedDate == listItem2.modifiedDate)
            return 0;
        else if (listItem1.modifiedDate == null)
            return -1;
        else if (listItem2.modifiedDate == null)
            return 1;
        else
            return listItem1.modifiedDate.compareTo(listItem2.modifiedDate);
    }

    /**
     * Only an expanded ItemWithChildren with an empty child list counts; a collapsed one with no
     * children does not.
     */
    private static boolean isEmptyFolder(ListItem listItem) {
        return listItem.expanded && listItem instanceof ItemWithChildren && ((ItemWithChildren) listItem).children.isEmpty();
    }

    /**
     * Rules apply in order and the first that differs decides: loaded, then checked, then enabled,
     * then pinned order when flag T2 is on and both items are enabled, then empty folders first.
     * Two loaded items where only the second is checked give 1. A result of 0 leaves the decision
     * to the caller's own key.
     */
    public static int compareFlags(ListItem listItem1, ListItem listItem2) {
        // A loaded item sorts first; when both are loaded, the later rules decide.
        if (listItem1.loaded && !listItem2.loaded)
            return -1;
        else if (listItem2.loaded && !listItem1.loaded)
            return 1;

        if (listItem1.checked && !listItem2.checked)
            return -1;
        else if (listItem2.checked && !listItem1.checked)
            return 1;

        if (listItem1.enabled && !listItem2.enabled)
            return -1;
        else if (listItem2.enabled && !listItem1.enabled)
            return 1;

        if (AppState.isFlagT2Enabled) {
            if (listItem1.enabled && listItem2.enabled) {
                int ret = PinnedFoldersStore.compareOrder(listItem1.folderPath, listItem2.folderPath);
                if (ret != 0)
                    return ret;
            }
        }

        boolean listItem1Empty = isEmptyFolder(listItem1);
        boolean listItem2Empty = isEmptyFolder(listItem2);

        if (listItem1Empty && !listItem2Empty)
            return -1;
        else if (listItem2Empty && !listItem1Empty)
            return 1;

        return 0;
    }

    /**
     * Returns 0 when flag R2 is off, so the caller's plain Collator comparison decides. With H5
     * off it compares through CollationUtils with the shared collator; with H5 on it compares
     * leading numbers only. Any exception switches H5 on for the whole app, so later calls take
     * the numeric path, and this pair ties.
     */
    public static int compareCollated(String s1, String s2) {
        if (AppState.isFlagR2Enabled) {
            // R2 - Enable collated sorting
            try {
                if (!AppState.isFlagH5Enabled) {
                    // non-numeric sorting
                    return CollationUtils.compareWithCollator(s1, s2, false, collator);
                } else {
                    // with numbers, if there are any
                    return compareLeadingNumbers(s1, s2);
                }
            } catch (Exception e) {
                AppState.isFlagH5Enabled = true;
                return 0;
            }
        }
        return 0;
    }

    /**
     * Same as compareCollated but on the two items' subtitles.
     */
    public static int compareByTitleCollated(ListItem i0, ListItem i1) {
        if (AppState.isFlagR2Enabled) {
            // R2 - Enable collated sorting
            try {
                if (!AppState.isFlagH5Enabled) {
                    // non-numeric sorting
                    return CollationUtils.compareWithCollator(i0.subtitle, i1.subtitle, false, collator);
                } else {
                    // with numbers, if there are any
                    return compareLeadingNumbers(i0.subtitle, i1.subtitle);
                }
            } catch (Exception e) {
                AppState.isFlagH5Enabled = true;
                return 0;
            }
        }
        return 0;
    }
    /**
     * Counts the leading ASCII digits of each string. A string with leading digits sorts before
     * one without, and two numbers compare by value, so "9b" comes before "10a" (9 < 10) where
     * plain text order would put "10a" first. Equal values such as "007" and "7" return 0, as do
     * two strings without leading digits or R2 off, leaving the tie to the caller. Parsing as
     * double keeps a long digit run from overflowing.
     */
    public static int compareLeadingNumbers(String s0, String s1) {
        if (AppState.isFlagR2Enabled) {
            int n0 = 0;
            for (int i = 0; i < s0.length(); i++) {
                char c = s0.charAt(i);
                if (c >= '0' && c <= '9')
                    n0++;
                else
                    break; // limit to leading numbers
            }
            int n1 = 0;
            for (int i = 0; i < s1.length(); i++) {
                char c = s1.charAt(i);
                if (c >= '0' && c <= '9')
                    n1++;
                else
                    break; // limit to leading numbers
            }
            // both string don't have leading digits
            if (n0 == 0 && n1 == 0)
                return 0;
            else if (n0 != 0 && n1 == 0) // only second string don't have leading digits
                return -1;
            else if (n0 == 0 && n1 != 0) // only first string don't have leading digits
                return 1;
            // A parse failure is printed and leaves the result at 0.
            try {
                double d0 = Double.parseDouble(s0.substring(0, n0));
                double d1 = Double.parseDouble(s1.substring(0, n1));
                if (d0 != d1)
                    return d0 > d1 ? 1 : -1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public static class DefaultComparator implements Comparator {
        public int compareDefault(ListItem t1, ListItem t2) {
            return PhotoSorter.compareDefault(t1, t2);
        }

        @Override
        public int compare(Object t1, Object t2) {
            return compareDefault((ListItem) t1, (ListItem) t2);
        }
    }

    public static class NameDescComparator implements Comparator {
        public int compareNameDesc(ListItem t1, ListItem t2) {
            // An itemId of 0 is placed first, ahead of the flag rules, while NameAscComparator
            // puts it last.
            if (t1.itemId == 0)
                return -1;
            else if (t2.itemId == 0)
                return 1;

            int ret = compareFlags(t1, t2);
            if (ret != 0)
                return ret;
            // A non-zero collated result is negated for descending order; a tie falls to the
            // shared collator with its arguments swapped.
            int ret2 = compareCollated(t1.folderPath, t2.folderPath);
            if (ret2 != 0)
                return -ret2;

            // PRIMARY strength ignores case and accent differences, so "a" and "A" tie.
            collator.setStrength(Collator.PRIMARY);
            return collator.compare(t2.folderPath, t1.folderPath);
        }

        @Override
        public int compare(Object t1, Object t2) {
            return compareNameDesc((ListItem) t1, (ListItem) t2);
        }
    }

    public static class NameAscComparator implements Comparator {
        public int compareNameAsc(ListItem t1, ListItem t2) {
            // An itemId of 0 goes last, before any flag check.
            if (t1.itemId == 0)
                return 1;
            else if (t2.itemId == 0)
                return -1;

            int ret = compareFlags(t1, t2);
            if (ret != 0)
                return ret;

            int ret2 = compareCollated(t1.folderPath, t2.folderPath);
            if (ret2 != 0)
                return ret2;

            collator.setStrength(Collator.PRIMARY);
            return collator.compare(t1.folderPath, t2.folderPath);
        }

        @Override
        public int compare(Object t1, Object t2) {
            return compareNameAsc((ListItem) t1, (ListItem) t2);
        }
    }

    public static class ReverseNameComparator implements Comparator {
        /**
         * Negating compareByName reverses both of its parts: items without a custom index now come
         * first, and custom-indexed ones follow in descending index order. Flag order is not
         * reversed.
         */
        public int compareReversed(ListItem t1, ListItem t2) {
            int ret = compareFlags(t1, t2);
            if (ret != 0)
                return ret;
            else
                return -compareByName(t1, t2);
        }

        @Override
        public int compare(Object t1, Object t2) {
            return compareReversed((ListItem) t1, (ListItem) t2);
        }
    }


    public static class DateAscComparator implements Comparator {
        /**
         * Flags first, then oldest first, with null dates before dated items.
         */
        public int compareDateAsc(ListItem t1, ListItem t2) {
            int ret = compareFlags(t1, t2);
            if (ret != 0)
                return ret;
            else
                return compareDate(t1, t2);
        }

        @Override
        public int compare(Object t1, Object t2) {
            return compareDateAsc((ListItem) t1, (ListItem) t2);
        }
    }

    public static class DateDescComparator implements Comparator {
        /**
         * Negated date order puts the newest first and null dates last, while flag order is kept.
         */
        public int compareDateDesc(ListItem t1, ListItem t2) {
            int ret = compareFlags(t1, t2);
            if (ret != 0)
                return ret;
            else
                return -compareDate(t1, t2);
        }

        @Override
        public int compare(Object t1, Object t2) {
            return compareDateDesc((ListItem) t1, (ListItem) t2);
        }
    }

    /**
     * Sorts by the sum imageCount + videoCount. Example: sums of 7 and 3 give 4.
     */
    public static class SizeAscComparator implements Comparator {
        public int compareSizeAsc(ListItem t1, ListItem t2) {
            int ret = compareFlags(t1, t2);
            if (ret != 0)
                return ret;
            else
                return (t1.imageCount + t1.videoCount) - (t2.imageCount + t2.videoCount);
        }

        @Override
        public int compare(Object t1, Object t2) {
            return compareSizeAsc((ListItem) t1, (ListItem) t2);
        }
    }

    public static class SizeDescComparator implements Comparator {
        /**
         * Descending by image plus video count: sums 7 and 3 give -4, so the larger folder comes
         * first.
         */
        public int compareSizeDesc(ListItem t1, ListItem t2) {
            int ret = compareFlags(t1, t2);
            if (ret != 0)
                return ret;
            else
                return -((t1.imageCount + t1.videoCount) - (t2.imageCount + t2.videoCount));
        }

        @Override
        public int compare(Object t1, Object t2) {
            return compareSizeDesc((ListItem) t1, (ListItem) t2);
        }
    }

    public static class TitleDescComparator implements Comparator {
        public int compareTitleDesc(ListItem t1, ListItem t2) {
            // Same itemId 0 rule as NameDescComparator, then subtitles with the collated result
            // negated. The fallback swaps the collator's arguments and uses the shared collator's
            // current strength.
            if (t1.itemId == 0)
                return -1;
            else if (t2.itemId == 0)
                return 1;

            int ret = compareFlags(t1, t2);
            if (ret != 0)
                return ret;

            int ret2 = compareByTitleCollated(t1, t2);
            if (ret2 != 0)
                return -ret2;

            return collator.compare(t2.subtitle, t1.subtitle);
        }

        @Override
        public int compare(Object t1, Object t2) {
            return compareTitleDesc((ListItem) t1, (ListItem) t2);
        }
    }

    public static class TitleAscComparator implements Comparator {
        /**
         * Ascending subtitle order with itemId 0 last; the fallback collator uses whatever
         * strength was last set on it.
         */
        public int compareTitleAsc(ListItem t1, ListItem t2) {
            if (t1.itemId == 0)
                return 1;
            else if (t2.itemId == 0)
                return -1;

            int ret = compareFlags(t1, t2);
            if (ret != 0)
                return ret;

            int ret2 = compareByTitleCollated(t1, t2);
            if (ret2 != 0)
                return ret2;

            return collator.compare(t1.subtitle, t2.subtitle);
        }

        @Override
        public int compare(Object t1, Object t2) {
            return compareTitleAsc((ListItem) t1, (ListItem) t2);
        }
    }
}
