/*
 * Static helpers for ordering two values: compareNullable puts null before any non-null value, and
 * compareBy walks the key selectors in order, hands each pair of keys to Comparisons.compareValues
 * and returns the first nonzero result.
 */
package app.compare;

import ya.UnaryFunction;

abstract class ComparatorUtils {

    public static <T extends Object> int compareNullable(Comparable<T> left, Comparable<T> right) {
        // The reference check comes first, so two nulls or the same object give 0 without calling
        // compareTo.
        return left == right ? 0 : (left == null ? -1 : (right == null ? 1 : left.compareTo((T) right)));
    }

    public static <T> int compareBy(T left, T right, UnaryFunction<? super T, ? extends Comparable<?>>... selectors) {
        if (selectors.length <= 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return compareBySelectors(left, right, selectors);
    }

    private static final <T> int compareBySelectors(T left, T right, UnaryFunction<? super T, ? extends Comparable<?>>[] selectors) {
        for (UnaryFunction<? super T, ? extends Comparable<?>> selector: selectors) {
            int i = Comparisons.compareValues((Comparable) selector.invoke(
                left), (Comparable) selector.invoke(right));
            if (i != 0) {
                return i;
            }
        }
        return 0;
    }
}
