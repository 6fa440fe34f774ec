package com.cyrenex.android.location.impl.outloc.nmea;

import static org.junit.Assert.assertEquals;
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
    public void ggaAndRmcMakeOneFix() {
        assertFalse(processor.process(sentence("GPGGA,083015.00,3112.0912,N,12123.5532,E,4,14,0.7,12.5,M,8.1,M,1.0,0001")));
        assertTrue(processor.process(sentence("GPRMC,083015.20,A,3112.0912,N,12123.5532,E,10.0,350.0,150324,,,D")));

        WzOutLocation fix = fixes.get(0);
        assertEquals(31 + 12.0912 / 60, fix.getLatitude(), 1e-9);
        assertEquals(121 + 23.5532 / 60, fix.getLongitude(), 1e-9);
        assertEquals(12.5, fix.getAltitude(), 1e-9);
        assertEquals("RTK", fix.getExtraMap().get(WzOutLocation.FIX_QUALITY));
        assertEquals(10.0 * 1852 / 3600, fix.getSpeed(), 1e-4); // knots to m/s
        assertEquals(350.0f, fix.getBearing(), 1e-4); // empty variation counts as 0
        assertEquals(30615200L, fix.getTime() % 86400000L); // RMC time of day, UTC
        assertEquals(WzLocationTech.RTK.getId(), fix.getTech());
    }

    @Test
    public void sentencesASecondApartAreNotPaired() {
        processor.process(sentence("GPGGA,083015.00,3112.0912,N,12123.5532,E,1,8,1.0,12.5,M,8.1,M,,"));
        assertFalse(processor.process(sentence("GPRMC,083016.00,A,3112.0912,N,12123.5532,E,0.0,0.0,150324,,,A")));
        assertTrue(fixes.isEmpty());
    }
}
