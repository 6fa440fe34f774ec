/*
 * Feeds NAV box sentences built by nav into a NavProcessor for CHIP_DIFF and collects each
 * reported location in fixes, through the callback that setUp installs anew for every test. The
 * tests check that the quality flag decides whether a location is produced at all, and which
 * accuracy band its range extra is drawn from.
 */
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
    public void flagNGivesNoFixButKeepsTheParser() {
        // Flag N makes process return false and report nothing, yet the parsed line stays
        // available from getLatestNAVParser.
        assertFalse(processor.process(nav('N', 19)));
        assertTrue(fixes.isEmpty());
        assertEquals('N', processor.getLatestNAVParser().getQualityFlag());
    }

    @Test
    public void estimatedFixKeepsGradeOfLastGoodFix() {
        processor.process(nav('D', 19)); // grade A1
        // DGPS with more than 18 satellites draws from 0.0-0.3.
        assertTrue(range(fixes.get(0)) <= 0.3);
        processor.process(nav('E', 19)); // first estimated fix starts the timer
        processor.process(nav('E', 19)); // within 10 s: A1 band 0.0-1.0

        // The third location, from the second E line, is marked ESTIMATED and keeps the A1 band of
        // the last good one instead of getting a band of its own.
        assertEquals("ESTIMATED", fixes.get(2).getExtraMap().get(WzOutLocation.FIX_QUALITY));
        assertTrue(range(fixes.get(2)) <= 1.0);
    }

    private static double range(WzOutLocation fix) {
        // The range extra may use a comma as its decimal separator, so the comma is switched to a
        // dot before parsing.
        return Double.parseDouble(fix.getExtraMap().get(WzOutLocation.ACCURACY_RANGE).replace(',', '.'));
    }
}
