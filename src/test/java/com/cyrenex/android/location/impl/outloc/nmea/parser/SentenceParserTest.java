/*
 * Checks the GGA, RMC and NAV sentence parsers on a fixed GGA template and on lines built with
 * NmeaProcessorTest.sentence. The cases cover writing a position back into a sentence, rejecting a
 * mismatched id or checksum, and two derived values.
 */
package com.cyrenex.android.location.impl.outloc.nmea.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.cyrenex.android.location.impl.outloc.nmea.NmeaProcessorTest;
import com.cyrenex.android.location.impl.outloc.nmea.util.Position;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SentenceParserTest {

    private static final String TEMPLATE = "$GPGGA,000001,3100.0000,N,12100.0000,E,1,8,1,0,M,-32,M,3,0*4B";

    @Test
    public void minutesRoundingCarriesIntoDegrees() {
        // 30.9999999 degrees is 30 degrees 59.999994 minutes, which rounds to 60.0000 at four
        // places and must carry into 31 degrees 00.0000; the -8.0 longitude is written as 008
        // degrees with W, and the first 38 characters end at that W.
        String gga = new GGAParser(TEMPLATE).setPosition(new Position(30.9999999, -8.0)).toString();
        assertEquals("$GPGGA,000001,3100.0000,N,00800.0000,W", gga.substring(0, 38));
    }

    @Test
    public void wrongIdOrChecksumIsRejected() {
        // The template is a GGA line, so the RMC parser refuses it; the other two lines have a
        // wrong checksum and none at all.
        assertThrows(ParseException.class, () -> new RMCParser(TEMPLATE));
        assertThrows(ParseException.class, () -> new GGAParser(TEMPLATE.replace("*4B", "*4C")));
        assertThrows(ParseException.class, () -> new GGAParser(TEMPLATE.substring(0, TEMPLATE.indexOf('*'))));
    }

    @Test
    public void navAltitudeInFeetBecomesMetres() {
        String body = "NAV,083015.00,3112.0912,N,12123.5532,E,100.0,f,0.52,123.4,150324,19,9,12, 0.8,2,D,00,35,20,7";
        // Altitude 100.0 with unit f is in feet: 100 × 0.3048 = 30.48 metres.
        assertEquals(30.48, new NAVParser(NmeaProcessorTest.sentence(body)).getPosition().getAltitude(), 1e-9);
    }

    @Test
    public void westVariationWrapsCorrectedCourse() {
        String body = "GPRMC,083015.00,A,3112.0912,N,12123.5532,E,1.0,5.0,150324,10.0,W,A";
        RMCParser rmc = new RMCParser(NmeaProcessorTest.sentence(body));
        // Course 5.0 with a variation of 10.0 W gives 5 − 10 = −5, which wraps round to 355.
        assertEquals(355.0, rmc.getCorrectedCourse(), 1e-9);
    }
}
