package com.cyrenex.android.location.impl.outloc.nmea.parser;

import com.cyrenex.android.location.impl.outloc.nmea.sentence.SentenceId;
import com.cyrenex.android.location.impl.outloc.nmea.sentence.TalkerId;
import com.cyrenex.android.location.impl.outloc.nmea.util.Position;
import com.cyrenex.android.location.impl.outloc.nmea.util.Time;
import com.cyrenex.android.location.impl.outloc.nmea.util.Units;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads a sentence with id V, giving time, position, motion, date, satellite counts and status
 * fields by fixed index.
 */
public class NAVParser extends SentenceParser {

    /**
     * Date format of the date field.
     */
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyy");
    /**
     * Unit value for meters.
     */
    char meterUnit = 'M';
    /**
     * Unit value for feet
     */
    char feetUnit = 'f';

    // Field indexes
    private final static int FIELD_INDEX_0 = 0;
    private final static int FIELD_INDEX_1 = 1;
    private final static int FIELD_INDEX_2 = 2;
    private final static int FIELD_INDEX_3 = 3;
    private final static int FIELD_INDEX_4 = 4;
    private final static int FIELD_INDEX_5 = 5;
    private final static int FIELD_INDEX_6 = 6;
    private final static int FIELD_INDEX_7 = 7;
    private final static int FIELD_INDEX_8 = 8;
    private final static int FIELD_INDEX_9 = 9;

    private final static int FIELD_INDEX_10 = 10;
    private final static int FIELD_INDEX_11 = 11;
    private final static int FIELD_INDEX_12 = 12;
    private final static int FIELD_INDEX_13 = 13;
    private final static int FIELD_INDEX_14 = 14;
    private final static int FIELD_INDEX_15 = 15;
    private final static int FIELD_INDEX_16 = 16;
    private final static int FIELD_INDEX_17 = 17;
    private final static int FIELD_INDEX_18 = 18;
    private final static int FIELD_INDEX_19 = 19;

    /**
     * Constructor.
     *
     * @param nmeaSentence - the sentence to parse.
     */
    public NAVParser(String nmeaSentence) {
        super(nmeaSentence, SentenceId.V);
    }

    /**
     * Constructor.
     *
     * @param talkerId - the type of system that generated this sentence
     */
    public NAVParser(TalkerId talkerId) {
        // Twenty fields, matching FIELD_INDEX_0 through FIELD_INDEX_19.
        super(talkerId, SentenceId.V, 20);
    }

    /**
     * Get the time.
     *
     * @return Time instance containing the time
     */
    public Time getTime() {
        String value = getStringValue(FIELD_INDEX_0);
        return new Time(value);
    }

    /**
     * Get the position.
     *
     * @return Position instance.
     */
    public Position getPosition() {
        // Parse lat/lon
        Position pos = parsePosition(FIELD_INDEX_1, FIELD_INDEX_2, FIELD_INDEX_3, FIELD_INDEX_4);
        // If both altitude and unit are specified, fill in the position altitude
        if (hasValue(FIELD_INDEX_5) &&
                hasValue(FIELD_INDEX_6)) {
            double altitude = getAltitude();
            // getAltitudeUnits() throws on an unknown unit character, so getPosition() then fails
            // as a whole instead of returning the position without altitude.
            if (getAltitudeUnits().equals(Units.FEET)) {
                altitude *= 0.3048;
            }
            pos.setAltitude(altitude);
        }
        return pos;
    }

    /**
     * Get the altitude.
     *
     * @return altitude
     */
    public double getAltitude() {
        return getDoubleValue(FIELD_INDEX_5);
    }

    /**
     * Get the units used to specify the altitude.
     *
     * @return Units enum member
     */
    public Units getAltitudeUnits() {
        char c = getCharValue(FIELD_INDEX_6);
        if (c == meterUnit || c == feetUnit) {
            // Only 'M' and 'f' get here; the match is case-sensitive, so 'F', 'm' or any other
            // character falls through to the ParseException below.
            return Units.valueOf(c);
        }
        throw new ParseException(String.format("Invalid altitude unit indicator: %s", c));
    }

    /**
     * Get the speed.
     *
     * @return speed
     */
    public double getSpeed() {
        return getDoubleValue(FIELD_INDEX_7);
    }

    /**
     * Get the course.
     *
     * @return course
     */
    public double getCourse() {
        return getDoubleValue(FIELD_INDEX_8);
    }

    /**
     * Get the UTC date.
     *
     * @return Date instance.
     */
    public Date getUtcDate() {
        String value = getStringValue(FIELD_INDEX_9);
        // Fully qualified because java.util.Date is imported and is the return type; the NMEA Date
        // parses the field and converts it.
        com.cyrenex.android.location.impl.outloc.nmea.util.Date d = new com.cyrenex.android.location.impl.outloc.nmea.util.Date(value);
        return d.toDate();
    }

    public int getSatelliteCount() {
        return getIntValue(FIELD_INDEX_10);
    }

    public int getBeidouCount() {
        return getIntValue(FIELD_INDEX_11);
    }

    public int getCn0GreatThan40Count() {
        return getIntValue(FIELD_INDEX_12);
    }

    public String getHorizontalDOP() {
        // Kept as the raw field text; no numeric parsing is done here.
        return getStringValue(FIELD_INDEX_13);
    }

    public int getDgpsAge() {

        // Returns 0 both when the field is empty or unparseable and when the age really is 0, so
        // callers cannot tell these apart.
        int age = 0;
        try {
            age = getIntValue(FIELD_INDEX_14);

        } catch (Exception e) {
            age = 0;
        }

        return age;
    }

    public char getQualityFlag() {
        return getCharValue(FIELD_INDEX_15);
    }

    public String getErrorFlag() {
        return getStringValue(FIELD_INDEX_16);
    }

    public int getGnssCpu() {
        return getIntValue(FIELD_INDEX_17);
    }

    public int getInsCpu() {
        return getIntValue(FIELD_INDEX_18);
    }

    public int getLiveCount() {
        return getIntValue(FIELD_INDEX_19);
    }
}
