/*
 * Reads and rewrites a GGA sentence through SentenceParser's field accessors, using zero-based
 * indexes after the address. getPosition combines the latitude and longitude fields with the
 * altitude, converting feet to metres. getFixQuality maps the numeric field through GpsFixQuality.
 * setPosition edits the fields, so toString then gives a sentence with a fresh checksum.
 */
package com.cyrenex.android.location.impl.outloc.nmea.parser;

import com.cyrenex.android.location.impl.outloc.nmea.sentence.SentenceId;
import com.cyrenex.android.location.impl.outloc.nmea.util.GpsFixQuality;
import com.cyrenex.android.location.impl.outloc.nmea.util.Position;
import com.cyrenex.android.location.impl.outloc.nmea.util.Time;
import com.cyrenex.android.location.impl.outloc.nmea.util.Units;

/**
 * GGA: time, position, fix quality, satellites, HDOP, altitude with its unit, geoid separation,
 * DGPS age and station.
 */
public class GGAParser extends SentenceParser {

    private static final int UTC_TIME = 0;
    private static final int LATITUDE = 1;
    private static final int LAT_HEMISPHERE = 2;
    private static final int LONGITUDE = 3;
    private static final int LON_HEMISPHERE = 4;
    private static final int FIX_QUALITY = 5;
    private static final int ALTITUDE = 8;
    private static final int ALTITUDE_UNITS = 9;

    /**
     * The exact international foot; for example, an altitude of 100 with unit F becomes 30.48 m.
     */
    private static final double METERS_PER_FOOT = 0.3048;

    public GGAParser(String nmea) {
        super(nmea, SentenceId.GGA);
    }

    public Time getTime() {
        return new Time(getStringValue(UTC_TIME));
    }

    /**
     * Latitude and longitude, plus the altitude in metres when both altitude fields are given.
     */
    public Position getPosition() {
        Position pos = parsePosition(LATITUDE, LAT_HEMISPHERE, LONGITUDE, LON_HEMISPHERE);
        // Altitude is optional: when either field is empty, setAltitude is not called and no
        // exception is thrown.
        if (hasValue(ALTITUDE) && hasValue(ALTITUDE_UNITS)) {
            double altitude = getAltitude();
            // Only FEET is converted; any other unit value is used unchanged.
            if (Units.valueOf(getCharValue(ALTITUDE_UNITS)) == Units.FEET) {
                altitude *= METERS_PER_FOOT;
            }
            pos.setAltitude(altitude);
        }
        return pos;
    }

    /**
     * The altitude field as written (its unit is the next field).
     */
    public double getAltitude() {
        return getDoubleValue(ALTITUDE);
    }

    public GpsFixQuality getFixQuality() {
        try {
            // getIntValue trims and parses the field. When valueOf rejects the number with
            // IllegalArgumentException, it is rethrown as ParseException so callers see one
            // exception type.
            return GpsFixQuality.valueOf(getIntValue(FIX_QUALITY));
        } catch (IllegalArgumentException e) {
            throw new ParseException("Invalid fix quality: " + getStringValue(FIX_QUALITY));
        }
    }

    /**
     * Replaces latitude and longitude (and their hemispheres); the other fields stay.
     */
    public GGAParser setPosition(Position pos) {
        setPositionValues(pos, LATITUDE, LAT_HEMISPHERE, LONGITUDE, LON_HEMISPHERE);
        return this;
    }
}
