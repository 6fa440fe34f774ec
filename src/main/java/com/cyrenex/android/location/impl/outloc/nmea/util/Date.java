/*
 * The constructor parses a six-digit day-month-year field into three ints and rejects anything
 * else with IllegalArgumentException. toDate turns them into a java.util.Date at 00:00 UTC.
 */
package com.cyrenex.android.location.impl.outloc.nmea.util;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * UTC calendar day from a sentence's "ddMMyy" field; two-digit years below 80 are 20yy, others
 * 19yy.
 */
public class Date {

    private final int day;
    private final int month;
    private final int year;

    /**
     * @throws IllegalArgumentException when the text is not ddMMyy or out of range
     */
    public Date(String ddMMyy) {
        if (ddMMyy == null || ddMMyy.length() != 6) {
            throw new IllegalArgumentException("Invalid date: " + ddMMyy);
        }
        try {
            day = Integer.parseInt(ddMMyy.substring(0, 2));
            month = Integer.parseInt(ddMMyy.substring(2, 4));
            int yy = Integer.parseInt(ddMMyy.substring(4, 6));
            // "150379" gives 15 March 2079, while "150380" gives 15 March 1980.
            year = yy < 80 ? 2000 + yy : 1900 + yy;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid date: " + ddMMyy);
        }
        if (day < 1 || day > 31 || month < 1 || month > 12) {
            throw new IllegalArgumentException("Invalid date: " + ddMMyy);
        }
    }

    /**
     * Midnight UTC of this day.
     */
    public java.util.Date toDate() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear resets the hour, minute, second and millisecond fields to zero, so the result is
        // exactly midnight and not the current time of day.
        c.clear();
        // Calendar months count from 0, hence month - 1.
        c.set(year, month - 1, day);
        return c.getTime();
    }
}
