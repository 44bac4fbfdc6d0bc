/*
 * Converts text to and from HTML character references. escape replaces five markup characters with
 * entities found through a table indexed by character code. unescape scans for
 * ampersand-to-semicolon runs and turns named, decimal or hex references back into characters. The
 * table is written only in the static block.
 */
package com.evsario.photo;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class HtmlEntities {
    /**
     * Slots 0 to 62 cover every escaped character, since '>' is code 62; slots with no entity stay
     * null.
     */
    private static final String[] entityNames = new String[63];

    static {
        entityNames['<'] = "&lt;";
        entityNames['>'] = "&gt;";
        entityNames['&'] = "&amp;";
        entityNames['\''] = "&#039;";
        entityNames['"'] = "&quot;";
        // This overwrites "&#039;" above, so an apostrophe escapes as "&apos;".
        entityNames['\''] = "&apos;";
    }

    /**
     * Builds a fresh map each time; unescape calls it at most once per call, and only on reaching
     * a non-numeric reference.
     */
    private static Map namedEntities() {
        Map m = new HashMap(10);
        m.put("lt", "<");
        m.put("gt", ">");
        m.put("amp", "&");
        m.put("apos", "'");
        m.put("quot", "\"");
        return m;
    }

    public static String escape(String s) {
        // Compute the escaped length first so unchanged strings are returned as-is
        int n = 0;
        for (int i = 0; i < s.length(); ++i) {
            String e = lookupEntity(s.charAt(i));
            if (e == null)
                n++;
            else
                n += e.length();
        }
        // Every entity is longer than one character, so equal lengths mean nothing to escape; for
        // "a<b" the count is 1 + 4 + 1 = 6, which sizes the builder exactly for "a&lt;b".
        if (n == s.length())
            return s;
        StringBuilder b = new StringBuilder(n);
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            String e = lookupEntity(c);
            if (e == null)
                b.append(c);
            else
                b.append(e);
        }
        return b.toString();
    }

    private static String lookupEntity(char c) {
        // Codes at or past the table length, including all non-ASCII text, have no entity.
        return c < entityNames.length ? entityNames[c] : null;
    }

    public static String unescape(String s) {
        Pattern pattern = Pattern.compile("&(#?)([^;]+);");
        StringBuffer buffer = new StringBuffer(s.length());
        Matcher m = pattern.matcher(s);
        Map<String, String> named = null;
        // Each search resumes after the previous match, so decoding is one pass: "&amp;lt;" yields
        // "&lt;", not "<".
        while (m.find()) {
            String entity = m.group(2);
            String isNum = m.group(1);
            String replacement;
            // Decimal and hexadecimal numbers are handled: "&#60;" and "&#x3C;" both become '<';
            // anything else after "&#" is left as written.
            if ((isNum != null) && (isNum.length() > 0)) {
                try {
                    replacement = (entity.charAt(0) == 'x' || entity.charAt(0) == 'X')
                            ? Character.toString((char) Integer.parseInt(entity.substring(1), 16))
                            : Character.toString((char) Integer.parseInt(entity));
                } catch (NumberFormatException e) {
                    replacement = "&#" + entity + ";";
                }
            } else {
                if (named == null)
                    named = namedEntities();
                replacement = named.get(entity);
                if (replacement == null)
                    replacement = "&" + entity + ";";
            }
            // Without quoting, a decoded '$' or '\' would be read by appendReplacement as a group
            // reference or escape.
            m.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        // Copies the text after the last match, or the whole input when nothing matched.
        m.appendTail(buffer);
        return buffer.toString();
    }
}
