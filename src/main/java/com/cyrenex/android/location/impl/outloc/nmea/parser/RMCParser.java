/*
 * Validates an RMC sentence through SentenceParser and converts its fields. Time becomes a Time,
 * speed goes from knots to metres per second, and course is adjusted by the magnetic variation and
 * wrapped into [0, 360).
 */
package com.cyrenex.android.location.impl.outloc.nmea.parser;

import com.cyrenex.android.location.impl.outloc.nmea.sentence.SentenceId;
import com.cyrenex.android.location.impl.outloc.nmea.util.Time;

/**
 * RMC: time, status, position, speed over ground (knots), course, date and magnetic variation.
 */
public class RMCParser extends SentenceParser {

    private static final int UTC_TIME = 0;
    private static final int SPEED = 6;
    private static final int COURSE = 7;
    private static final int VARIATION = 9;
    private static final int VAR_HEMISPHERE = 10;

    /**
     * 1852 m per nautical mile over 3600 s, so 10 knots gives about 5.144 m/s.
     */
    private static final double METERS_PER_SECOND_PER_KNOT = 1852.0 / 3600.0;

    public RMCParser(String nmea) {
        super(nmea, SentenceId.RMC);
    }

    public Time getTime() {
        return new Time(getStringValue(UTC_TIME));
    }

    /**
     * Speed over ground in metres per second (the sentence gives knots), as Location wants it.
     */
    public double getSpeed() {
        return getDoubleValue(SPEED) * METERS_PER_SECOND_PER_KNOT;
    }

    /**
     * Course plus the magnetic variation (east positive, west negative; an empty variation
     * counts as 0), in [0, 360).
     */
    public double getCorrectedCourse() {
        double course = getDoubleValue(COURSE);
        if (hasValue(VARIATION)) {
            double variation = getDoubleValue(VARIATION);
            char hemisphere = getCharValue(VAR_HEMISPHERE);
            // A variation given without E or W fails instead of being guessed; an empty direction
            // already fails inside getCharValue.
            if (hemisphere == 'W') {
                variation = -variation;
            } else if (hemisphere != 'E') {
                throw new ParseException("Invalid variation direction: " + hemisphere);
            }
            course += variation;
        }
        // Java's % keeps the sign: 355 + 10 = 365 gives 5, while 2 - 5 = -3 stays -3 and then
        // becomes 357.
        course %= 360;
        return course < 0 ? course + 360 : course;
    }
}
