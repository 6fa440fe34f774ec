/*
 * There are two ways in. The first constructor checks a received sentence (leading '$', '*'
 * exactly three characters from the end, matching XOR checksum, expected sentence id) and splits
 * it into the address and a field array. The second starts a blank sentence for writing.
 * Subclasses read fields through typed getters, which all go through getStringValue and throw
 * ParseException on an empty or malformed field. They write fields with setStringValue or
 * setPositionValues. toString rebuilds the text from the address and fields and always recomputes
 * the checksum, so edited sentences keep a matching checksum.
 */
package com.cyrenex.android.location.impl.outloc.nmea.parser;

import com.cyrenex.android.location.impl.outloc.nmea.sentence.SentenceId;
import com.cyrenex.android.location.impl.outloc.nmea.sentence.TalkerId;
import com.cyrenex.android.location.impl.outloc.nmea.util.Position;

import java.util.Locale;

/**
 * Base of the sentence parsers: "$" + address + "," + fields + "*" + two hex digits, where the
 * address is a two-letter talker id followed by the sentence id and the checksum is the XOR of
 * every character between "$" and "*". Field indexes count from the first field after the
 * address.
 */
public class SentenceParser {

    /**
     * Talker id plus sentence id, for example "GPGGA"; kept whole so toString can write it back.
     */
    private final String address;
    /**
     * Never holds null: parsed fields come from split, blank ones start as "", and setStringValue
     * maps null to "".
     */
    private final String[] fields;

    /**
     * Reads a received sentence.
     *
     * @throws ParseException when it does not start with "$", has no valid checksum, or its
     *                        sentence id is not {@code id}
     */
    public SentenceParser(String nmea, SentenceId id) {
        if (nmea == null) {
            throw new ParseException("Null sentence");
        }
        // trim drops the line ending of a received sentence, so the checksum position test below
        // works.
        String sentence = nmea.trim();
        if (!sentence.startsWith("$")) {
            throw new ParseException("Sentence does not start with '$': " + sentence);
        }
        int star = sentence.lastIndexOf('*');
        // Requires exactly two characters after the last '*', as in "...*47"; a missing star or a
        // longer tail fails here.
        if (star < 0 || star != sentence.length() - 3) {
            throw new ParseException("No checksum: " + sentence);
        }
        // The checksummed text excludes both the '$' and the '*'.
        String body = sentence.substring(1, star);
        int expected;
        try {
            // Radix 16 accepts either letter case; any text that is not hex becomes a
            // ParseException.
            expected = Integer.parseInt(sentence.substring(star + 1), 16);
        } catch (NumberFormatException e) {
            throw new ParseException("Invalid checksum: " + sentence);
        }
        if (expected != checksum(body)) {
            throw new ParseException("Checksum mismatch: " + sentence);
        }
        // A limit of -1 keeps trailing empty fields, so fields.length matches the sentence and
        // toString writes those empty fields back.
        String[] parts = body.split(",", -1);
        address = parts[0];
        // The first two characters are taken as the talker and not checked, so "GNGGA" and "GPGGA"
        // both match GGA, and "NAV" matches V.
        if (address.length() < 3 || !address.substring(2).equals(id.name())) {
            throw new ParseException("Not a " + id + " sentence: " + sentence);
        }
        // Field 0 is the first value after the address, which is why the subclasses index UTC time
        // as 0.
        fields = new String[parts.length - 1];
        System.arraycopy(parts, 1, fields, 0, fields.length);
    }

    /**
     * Starts an empty sentence of {@code size} fields.
     */
    public SentenceParser(TalkerId talker, SentenceId id, int size) {
        address = talker.name() + id.name();
        fields = new String[size];
        for (int i = 0; i < size; i++) {
            fields[i] = "";
        }
    }

    protected boolean hasValue(int index) {
        // Out-of-range indexes count as empty instead of throwing, so optional trailing fields can
        // be probed safely with this check.
        return index >= 0 && index < fields.length && fields[index].length() > 0;
    }

    /**
     * @throws ParseException when the field is missing or empty
     */
    protected String getStringValue(int index) {
        if (!hasValue(index)) {
            throw new ParseException("Field " + index + " is empty in " + address);
        }
        return fields[index];
    }

    protected double getDoubleValue(int index) {
        String value = getStringValue(index);
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new ParseException("Field " + index + " is not a number: " + value);
        }
    }

    protected int getIntValue(int index) {
        String value = getStringValue(index);
        try {
            // Integer.parseInt rejects surrounding spaces, so the value is trimmed;
            // Double.parseDouble already ignores them.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ParseException("Field " + index + " is not an integer: " + value);
        }
    }

    protected char getCharValue(int index) {
        String value = getStringValue(index);
        // Hemisphere and unit fields must be exactly one character, so a value like "NE" fails.
        if (value.length() != 1) {
            throw new ParseException("Field " + index + " is not one character: " + value);
        }
        return value.charAt(0);
    }

    protected void setStringValue(int index, String value) {
        // null becomes "", so the array never holds null and toString never writes "null".
        fields[index] = value == null ? "" : value;
    }

    /**
     * Reads latitude "ddmm.mmmm" with N/S and longitude "dddmm.mmmm" with E/W into decimal
     * degrees, south and west negative.
     */
    protected Position parsePosition(int latIndex, int latHemiIndex, int lonIndex, int lonHemiIndex) {
        // Both values are converted before any hemisphere is read, so a malformed number fails
        // first.
        double lat = toDegrees(getDoubleValue(latIndex));
        double lon = toDegrees(getDoubleValue(lonIndex));
        char ns = getCharValue(latHemiIndex);
        char ew = getCharValue(lonHemiIndex);
        if (ns == 'S') {
            lat = -lat;
        } else if (ns != 'N') {
            throw new ParseException("Invalid latitude hemisphere: " + ns);
        }
        if (ew == 'W') {
            lon = -lon;
        } else if (ew != 'E') {
            throw new ParseException("Invalid longitude hemisphere: " + ew);
        }
        // Checked after the sign is applied; for example, 9130.0000 N (91.5 degrees) is rejected.
        if (lat < -90 || lat > 90 || lon < -180 || lon > 180) {
            throw new ParseException("Position out of range: " + lat + "," + lon);
        }
        return new Position(lat, lon);
    }

    /**
     * Writes the position's latitude and longitude in the form parsePosition reads, with four
     * decimals of minutes.
     */
    protected void setPositionValues(Position pos, int latIndex, int latHemiIndex, int lonIndex, int lonHemiIndex) {
        double lat = pos.getLatitude();
        double lon = pos.getLongitude();
        // Signs move into the hemisphere fields, so only absolute values are formatted; latitude
        // takes two degree digits and longitude three.
        setStringValue(latIndex, toDegreesMinutes(Math.abs(lat), 2));
        // Zero is written as N and E, since only negative values flip the hemisphere.
        setStringValue(latHemiIndex, lat < 0 ? "S" : "N");
        setStringValue(lonIndex, toDegreesMinutes(Math.abs(lon), 3));
        setStringValue(lonHemiIndex, lon < 0 ? "W" : "E");
    }

    /**
     * The sentence with its current fields and a freshly computed checksum.
     */
    @Override
    public String toString() {
        StringBuilder body = new StringBuilder(address);
        for (String field : fields) {
            body.append(',').append(field);
        }
        // %02X gives two uppercase hex digits, so a sum of 10 becomes "0A". Locale.US keeps the
        // output the same whatever the device language.
        return "$" + body + String.format(Locale.US, "*%02X", checksum(body.toString()));
    }

    private static int checksum(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        // The mask keeps the result in 0..255 even if a character is above 255, so it always fits
        // in two hex digits.
        return sum & 0xFF;
    }

    private static double toDegrees(double degreesMinutes) {
        // For example, 4916.45 gives 49 degrees and 16.45 minutes, so 49 + 16.45 / 60 =
        // 49.274166....
        double degrees = Math.floor(degreesMinutes / 100);
        double minutes = degreesMinutes - degrees * 100;
        // Minutes must be below 60, so 4960.5 is rejected instead of being read as about 50.008
        // degrees.
        if (minutes >= 60) {
            throw new ParseException("Invalid minutes in " + degreesMinutes);
        }
        return degrees + minutes / 60;
    }

    private static String toDegreesMinutes(double degrees, int degreeDigits) {
        // Rounded once to 1/10000 minute, so 59.99999' carries into the next degree.
        long units = Math.round(degrees * 60 * 10000);
        // 600000 units make one degree (60 minutes times 10000). For example, 49.274166 degrees
        // gives 29564500 units: deg 49, and a rest of 164500 that formats as "16.4500", giving
        // "4916.4500".
        long deg = units / 600000;
        long rest = units % 600000;
        return String.format(Locale.US, "%0" + degreeDigits + "d%02d.%04d", deg, rest / 10000, rest % 10000);
    }
}
