/*
 * Turns text from the service into a Date, choosing the form by its shape.
 */
package com.cyrenex.android.net.security;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads a date given as epoch milliseconds, "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" (local time).
 */
public final class DateUtil {

    private DateUtil() {
    }

    public static Date parse(String text) throws ParseException {
        String s = text.trim();
        // An all-digit string, optionally negative, is epoch milliseconds; for example, "0" gives
        // 1970-01-01T00:00Z.
        if (s.matches("-?\\d+")) {
            return new Date(Long.parseLong(s));
        }
        // "2020-01-02" is exactly 10 characters long, so only text with a time part, such as
        // "2020-01-02 03:04:05", takes the longer pattern.
        String pattern = s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Non-lenient, so an out-of-range field such as month 13 fails with ParseException instead
        // of rolling over.
        format.setLenient(false);
        return format.parse(s);
    }
}
