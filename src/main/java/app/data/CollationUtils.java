/*
 * Splits each name into alternating runs of digits and non-digits and compares the paired runs in
 * turn; the first run that differs decides, and names equal so far are ordered by what is left
 * over.
 */
package app.data;

import java.text.Collator;

/**
 * Natural order for names: runs of digits compare as numbers ("img2" before "img10"), the text
 * between them through the collator. caseSensitive false compares the text runs ignoring case.
 */
public abstract class CollationUtils {
    public static int compareNatural(String s1, String s2, boolean caseSensitive, Collator collator) {
        int i1 = 0, i2 = 0;
        int n1 = s1.length(), n2 = s2.length();
        while (i1 < n1 && i2 < n2) {
            boolean d1 = Character.isDigit(s1.charAt(i1));
            boolean d2 = Character.isDigit(s2.charAt(i2));
            int e1 = i1, e2 = i2;
            while (e1 < n1 && Character.isDigit(s1.charAt(e1)) == d1) e1++;
            while (e2 < n2 && Character.isDigit(s2.charAt(e2)) == d2) e2++;
            String c1 = s1.substring(i1, e1), c2 = s2.substring(i2, e2);
            int r;
            if (d1 && d2) {
                // Leading zeros are dropped but the last digit is kept, so "007" and "7" both
                // become "7" and compare equal, while "000" becomes "0".
                String t1 = c1.replaceFirst("^0+(?=.)", ""), t2 = c2.replaceFirst("^0+(?=.)", "");
                // Digit runs are compared by length and then by character, with no parsing, so any
                // length works: "10" against "9" gives 2 - 1 = 1.
                r = t1.length() != t2.length() ? t1.length() - t2.length() : t1.compareTo(t2);
            } else {
                if (!caseSensitive) {
                    c1 = c1.toLowerCase();
                    c2 = c2.toLowerCase();
                }
                r = collator.compare(c1, c2);
            }
            if (r != 0) return r;
            i1 = e1;
            i2 = e2;
        }
        // Once one name runs out, the one with more left sorts after: "img" against "img2" gives 0
        // - 1 = -1.
        return (n1 - i1) - (n2 - i2);
    }

    public static int compareWithCollator(String s1, String s2, boolean caseSensitive, Collator collator) {
        return compareNatural(s1, s2, caseSensitive, collator);
    }
}
