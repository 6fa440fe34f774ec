/*
 * Holds the sentence builder that the other NMEA tests share, and checks that an NmeaProcessor for
 * RTK does not pair a GGA with an RMC whose times differ. Locations reported through the callback
 * collect in fixes, which stays empty when no pair forms.
 */
package com.cyrenex.android.location.impl.outloc.nmea;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrenex.android.location.api.WzLocationTech;
import com.cyrenex.android.location.api.outloc.WzOutLocation;
import com.cyrenex.android.location.impl.outloc.WzOutLocationChangedCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NmeaProcessorTest {

    private final List<WzOutLocation> fixes = new ArrayList<>();
    private NmeaProcessor processor;

    /** "$body*hh" with hh the XOR checksum of body. */
    public static String sentence(String body) {
        int sum = 0;
        for (char c : body.toCharArray()) {
            sum ^= c;
        }
        return String.format("$%s*%02X", body, sum);
    }

    @Before
    public void setUp() {
        processor = new NmeaProcessor(WzLocationTech.RTK);
        processor.setLocationChangedCallback(new WzOutLocationChangedCallback() {
            @Override
            public void onLocationChanged(WzOutLocation location) {
                fixes.add(location);
            }

            @Override
            public void onStatusChanged(int status) {
            }
        });
    }

    @Test
    public void sentencesASecondApartAreNotPaired() {
        processor.process(sentence("GPGGA,083015.00,3112.0912,N,12123.5532,E,1,8,1.0,12.5,M,8.1,M,,"));
        // The GGA is at 08:30:15 and the RMC at 08:30:16, one second apart, so no pair forms:
        // process returns false and nothing is reported.
        assertFalse(processor.process(sentence("GPRMC,083016.00,A,3112.0912,N,12123.5532,E,0.0,0.0,150324,,,A")));
        assertTrue(fixes.isEmpty());
    }
}
