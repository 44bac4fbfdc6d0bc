/*
 * Static helpers for blank checks and for joining and splitting on one separator character.
 */
package app.text;

import java.util.ArrayList;
import java.util.List;

public abstract class StringUtils {
    public static boolean isNotBlank(String str) {
        // Whitespace-only strings count as blank, so "  " gives false.
        return str != null && !str.trim().isEmpty();
    }

    public static String join(List str, char ch) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < str.size(); i++) {
            if (i > 0) {
                result.append(ch);
            }
            // Each item must be a String, or the cast throws ClassCastException.
            result.append((String) str.get(i));
        }
        return result.toString();
    }

    /**
     * Every separator ends an item, so empty items are kept: "a,,b" gives [a, "", b], and "" gives
     * one empty item.
     */
    public static List split(String str, char ch) {
        List result = new ArrayList();
        int from = 0;
        int at;
        while ((at = str.indexOf(ch, from)) != -1) {
            String item = str.substring(from, at);
            result.add(item);
            from = at + 1;
        }
        String item = str.substring(from);
        result.add(item);
        return result;
    }
}
