/*
 * Parses the time-of-day text into hour, minute and fractional second once, in the constructor,
 * and rejects bad text with IllegalArgumentException. toDate then combines those parts with the
 * calendar day of another Date to give an absolute instant.
 */
package com.cyrenex.android.location.impl.outloc.nmea.util;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * UTC time of day from a sentence's "hhmmss" or "hhmmss.ss" field.
 */
public class Time {

    private final int hour;
    private final int minute;
    private final double second;

    /**
     * @throws IllegalArgumentException when the text is not hhmmss[.s…] or out of range
     */
    public Time(String hhmmss) {
        // The length check comes first so that the fixed substrings for hour and minute cannot run
        // past the end of the text.
        if (hhmmss == null || hhmmss.length() < 6) {
            throw new IllegalArgumentException("Invalid time: " + hhmmss);
        }
        try {
            hour = Integer.parseInt(hhmmss.substring(0, 2));
            minute = Integer.parseInt(hhmmss.substring(2, 4));
            // Everything after the minutes is the second, fraction included: "123519.50" gives
            // hour 12, minute 35 and second 19.5.
            second = Double.parseDouble(hhmmss.substring(4));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid time: " + hhmmss);
        }
        if (hour > 23 || minute > 59 || second < 0 || second >= 61) {
            throw new IllegalArgumentException("Invalid time: " + hhmmss);
        }
    }

    /**
     * This time of day on the UTC calendar day of {@code date}.
     */
    public java.util.Date toDate(java.util.Date date) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The fractional second is added in milliseconds after the calendar fields are cleared, so
        // 19.5 adds 19500 ms and the result keeps millisecond precision.
        return new java.util.Date(c.getTimeInMillis() + Math.round(second * 1000));
    }
}
