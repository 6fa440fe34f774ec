package com.cyrenex.android.location.impl.outloc.nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cyrenex.android.location.api.WzLocationTech;
import com.cyrenex.android.location.api.outloc.WzOutLocation;
import com.cyrenex.android.location.impl.outloc.WzOutLocationChangedCallback;
import com.cyrenex.android.location.impl.outloc.nmea.parser.ParseException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NavProcessorTest {

    private final List<WzOutLocation> fixes = new ArrayList<>();
    private NavProcessor processor;

    /** A chip-diff box line with the given flag and satellite count, checksum added. */
    static String nav(char flag, int satellites) {
        String body = "NAV,083015.00,3112.0912,S,12123.5532,W,15.3,M,0.52,123.4,150324,"
                + satellites + ",9,12, 0.8,2," + flag + ",00,35,20,7";
        return NmeaProcessorTest.sentence(body);
    }

    @Before
    public void setUp() {
        processor = new NavProcessor(WzLocationTech.CHIP_DIFF);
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
    public void navLineBecomesFix() {
        assertTrue(processor.process(nav('D', 19)));

        WzOutLocation fix = fixes.get(0);
        assertEquals(-(31 + 12.0912 / 60), fix.getLatitude(), 1e-9);
        assertEquals(-(121 + 23.5532 / 60), fix.getLongitude(), 1e-9);
        assertEquals(15.3, fix.getAltitude(), 1e-9);
        assertEquals(1710491415000L, fix.getTime());
        assertEquals(0.52f, fix.getSpeed(), 1e-6);
        assertEquals(123.4f, fix.getBearing(), 1e-4);
        assertEquals(WzLocationTech.CHIP_DIFF.getId(), fix.getTech());
        Map<String, String> extras = fix.getExtraMap();
        assertEquals("DGPS", extras.get(WzOutLocation.FIX_QUALITY));
        assertEquals("19", extras.get(WzOutLocation.SATELLITES_IN_USE));
        assertEquals("9", extras.get(WzOutLocation.BEIDOU_IN_USE));
        assertEquals("0.8", extras.get(WzOutLocation.HORIZONTAL_DILUTION));
        assertEquals("2", extras.get(WzOutLocation.DGPS_AGE));
        assertEquals("00", extras.get(WzOutLocation.ERROR_FLAG));
        assertEquals("35", extras.get(WzOutLocation.GNSS_CPU));
        assertEquals("7", extras.get(WzOutLocation.LIVE_COUNT));
        // DGPS with more than 18 satellites draws from 0.0-0.3.
        assertTrue(range(fix) <= 0.3);

        // Flag N: no fix, though the parser is kept.
        assertFalse(processor.process(nav('N', 19)));
        assertEquals(1, fixes.size());
        assertEquals('N', processor.getLatestNAVParser().getQualityFlag());
    }

    @Test
    public void badChecksumIsRejected() {
        String line = nav('D', 19);
        String broken = line.replace("3112.0912", "3112.0913");
        assertThrows(ParseException.class, () -> processor.process(broken));
        assertTrue(fixes.isEmpty());
    }

    @Test
    public void estimatedFixKeepsGradeOfLastGoodFix() {
        processor.process(nav('D', 19)); // grade A1
        processor.process(nav('E', 19)); // first estimated fix starts the timer
        processor.process(nav('E', 19)); // within 10 s: A1 band 0.0-1.0

        assertEquals("ESTIMATED", fixes.get(2).getExtraMap().get(WzOutLocation.FIX_QUALITY));
        assertTrue(range(fixes.get(2)) <= 1.0);
    }

    private static double range(WzOutLocation fix) {
        return Double.parseDouble(fix.getExtraMap().get(WzOutLocation.ACCURACY_RANGE).replace(',', '.'));
    }
}
