/*
 * Feeds samples into the singleton LocalRssiDataMap and checks getRssiMap(). It returns
 * "name#average" items joined by '$', compared here as a set so their order does not matter.
 */
package com.cyrenex.android.common.blebase;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class LocalRssiDataMapTest {

    @Test
    public void recentDevicesAboveTheCutOffAreReportedWithTheirAverage() {
        LocalRssiDataMap map = LocalRssiDataMap.getInstance();
        map.addDeviceRssi("beacon-a", -70.0);
        map.addDeviceRssi("beacon-a", -73.0);
        // only the last four samples count: the two -90 fall out
        for (double rssi : new double[] {-90, -90, -60, -61, -60, -61}) {
            map.addDeviceRssi("beacon-b", rssi);
        }
        // averages at or below -93 are left out
        map.addDeviceRssi("beacon-far", -95.0);
        // beacon-far averages (-95 + -92) / 2 = -93.5, so it is left out.
        map.addDeviceRssi("beacon-far", -92.0);

        // -71.5 truncates to -71
        assertEquals(new HashSet<>(Arrays.asList("beacon-a#-71", "beacon-b#-60")),
                new HashSet<>(Arrays.asList(map.getRssiMap().split("\\$"))));
        // a report clears what was collected
        assertEquals("", map.getRssiMap());
    }
}
