/*
 * Reads the date one field at a time. num demands exactly the given number of digits, and skip
 * steps over one optional separator, so both "yyyyMMdd" and "yyyy-MM-dd" parse. Any runtime
 * failure is rethrown as a ParseException at the index where the parse started, and pos is left
 * unmoved; such failures include a string that ends early, a non-digit, or a field the strict
 * calendar rejects.
 */
package com.evsario.photo;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Parses ISO 8601 dates as XMP metadata writes them: "yyyy-MM-dd", optionally followed by
 * "Thh:mm", ":ss", ".fraction" and a zone ("Z" or +hh:mm / +hhmm / +hh). Without a zone the
 * time is UTC. The parse starts at pos and pos is moved past the date.
 */
public class DateParser {

    public static Date parse(String date, ParsePosition pos) throws ParseException {
        try {
            int i = pos.getIndex();
            int year = num(date, i, 4); i += 4;
            i = skip(date, i, '-');
            int month = num(date, i, 2); i += 2;
            i = skip(date, i, '-');
            int day = num(date, i, 2); i += 2;
            int hour = 0, minute = 0, second = 0, millis = 0;
            TimeZone tz = TimeZone.getTimeZone("UTC");
            // The time part starts only at 'T' or a space; otherwise the result is midnight UTC of
            // that day.
            if (i < date.length() && (date.charAt(i) == 'T' || date.charAt(i) == ' ')) {
                i++;
                hour = num(date, i, 2); i += 2;
                i = skip(date, i, ':');
                minute = num(date, i, 2); i += 2;
                // Seconds are read when a ':' or a digit follows the minutes, because skip also
                // accepts "hhmmss" with no colons.
                if (i < date.length() && (date.charAt(i) == ':' || Character.isDigit(date.charAt(i)))) {
                    i = skip(date, i, ':');
                    second = num(date, i, 2); i += 2;
                    if (i < date.length() && date.charAt(i) == '.') {
                        i++;
                        int start = i;
                        while (i < date.length() && Character.isDigit(date.charAt(i)))
                            i++;
                        // Pads or cuts the fraction to three digits. ".5" becomes 500 ms,
                        // ".123456" becomes 123, and a bare "." becomes 0.
                        String frac = (date.substring(start, i) + "000").substring(0, 3);
                        millis = Integer.parseInt(frac);
                    }
                }
                // A zone is looked for only after a time. Any other character stays unread, and
                // pos stops before it.
                if (i < date.length()) {
                    char c = date.charAt(i);
                    if (c == 'Z') {
                        i++;
                    } else if (c == '+' || c == '-') {
                        int start = i;
                        i++;
                        int zh = num(date, i, 2); i += 2;
                        int zm = 0;
                        if (i < date.length() && date.charAt(i) == ':')
                            i++;
                        // Zone minutes are optional: "+05" gives a zone minute of 0.
                        if (i + 2 <= date.length() && Character.isDigit(date.charAt(i))) {
                            zm = num(date, i, 2); i += 2;
                        }
                        // For example, "-0530" builds the zone ID "GMT-05:30".
                        tz = TimeZone.getTimeZone(String.format("GMT%c%02d:%02d", c, zh, zm));
                        if (start == i)
                            throw new IndexOutOfBoundsException();
                    }
                }
            }
            Calendar cal = new GregorianCalendar(tz);
            // Strict mode makes getTime throw for values such as month 13 or day 32; this lands in
            // the catch below.
            cal.setLenient(false);
            // Clears every field, so none of the current time leaks into the result.
            cal.clear();
            cal.set(year, month - 1, day, hour, minute, second);
            cal.set(Calendar.MILLISECOND, millis);
            Date result = cal.getTime();
            // pos moves only after the date was built without error.
            pos.setIndex(i);
            return result;
        } catch (RuntimeException e) {
            ParseException pe = new ParseException("Failed to parse date [" + date + "]", pos.getIndex());
            pe.initCause(e);
            throw pe;
        }
    }

    /**
     * The digit check rejects signs and spaces, which parseInt alone would let through, e.g. "+1".
     */
    private static int num(String s, int at, int len) {
        if (at + len > s.length())
            throw new IndexOutOfBoundsException();
        for (int k = at; k < at + len; k++)
            if (!Character.isDigit(s.charAt(k)))
                throw new NumberFormatException(s.substring(at, at + len));
        return Integer.parseInt(s.substring(at, at + len));
    }

    private static int skip(String s, int at, char c) {
        return at < s.length() && s.charAt(at) == c ? at + 1 : at;
    }
}
