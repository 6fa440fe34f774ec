package com.cyrenex.android.location.impl.outloc.rtk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.cyrenex.android.location.api.outloc.WzNtripSetting;
import com.cyrenex.android.location.api.outloc.WzOutLocation;

import gpsplus.rtklib.RtkCommon;
import gpsplus.rtklib.RtkServer;
import gpsplus.rtklib.Solution;
import gpsplus.rtklib.constants.SolutionStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkDiffEngineTest {

    private static final long T0 = 1700000000000L;

    @After
    public void clearSolution() {
        RtkServer.setSolution(null);
    }

    private static Solution solution(SolutionStatus status, double latDeg, double lonDeg, double height, long time) {
        return new Solution(status, RtkCommon.pos2ecef(Math.toRadians(latDeg), Math.toRadians(lonDeg), height, null), time);
    }

    @Test
    public void engineSolutionsBecomeAveragedLocations() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The constructor loads the engine's native library.
        SdkDiffEngine engine = new SdkDiffEngine(RuntimeEnvironment.getApplication(), "00:11:22:33:44:55",
                new WzNtripSetting("127.0.0.1", 2101, "RTCM32", "RTCM3", "user", "pass"), null);
        assertTrue(engine.start());
        try {
            assertNull("no solution yet", engine.getLocation());

            RtkServer.setSolution(solution(SolutionStatus.FIX, 31.2, 121.4, 12.0, T0 + 678));
            WzOutLocation first = engine.getLocation();
            assertEquals(31.2, first.getLatitude(), 1e-8);
            assertEquals(121.4, first.getLongitude(), 1e-8);
            assertEquals(12.0, first.getAltitude(), 1e-3);
            assertEquals(T0, first.getTime());
            assertEquals(WzOutLocation.SolutionFlag.FIX, first.getSolutionFlag());
            assertEquals("RTK", first.getExtraMap().get(WzOutLocation.FIX_QUALITY));

            // About 11 m north, one second later.
            RtkServer.setSolution(solution(SolutionStatus.FLOAT, 31.2001, 121.4, 14.0, T0 + 1000));
            WzOutLocation second = engine.getLocation();
            assertEquals("mean of the two fixes", 31.20005, second.getLatitude(), 1e-8);
            assertEquals(13.0, second.getAltitude(), 1e-3);
            assertEquals(0.0, Math.min(second.getBearing(), 360 - second.getBearing()), 0.5);
            assertEquals(11.09, second.getSpeed(), 0.05);
            assertEquals("FRTK", second.getExtraMap().get(WzOutLocation.FIX_QUALITY));
        } finally {
            engine.stop();
        }
        assertNull("stopped", engine.getLocation());
    }
}
