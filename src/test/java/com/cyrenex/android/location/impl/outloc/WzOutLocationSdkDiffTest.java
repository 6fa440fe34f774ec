package com.cyrenex.android.location.impl.outloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.alibaba.pop.client.service.sdk.stub.CloudStub;
import com.cyrenex.android.location.WzSDKManagerFactory;
import com.cyrenex.android.location.api.WzLocationTech;
import com.cyrenex.android.location.api.outloc.WzNtripSetting;
import com.cyrenex.android.location.api.outloc.WzOutLocation;
import com.cyrenex.android.location.api.outloc.WzOutLocationListener;
import com.cyrenex.android.location.api.outloc.WzOutLocationManager;
import com.cyrenex.android.location.api.outloc.WzSdkDiffConfig;
import com.cyrenex.android.location.impl.outloc.rtk.BluetoothToRtklib;

import gpsplus.rtklib.RtkCommon;
import gpsplus.rtklib.RtkServer;
import gpsplus.rtklib.Solution;
import gpsplus.rtklib.constants.SolutionStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WzOutLocationSdkDiffTest {

    private static final long T0 = 1700000000000L;

    private final CloudStub cloud;

    public WzOutLocationSdkDiffTest() throws Exception {
        cloud = CloudStub.start().point();
    }

    @After
    public void tearDown() {
        RtkServer.setSolution(null);
        cloud.stop();
    }

    private static void solve(SolutionStatus status, double latDeg, double lonDeg, long time) {
        RtkServer.setSolution(new Solution(status,
                RtkCommon.pos2ecef(Math.toRadians(latDeg), Math.toRadians(lonDeg), 20.0, null), time));
    }

    /** The algorithm polls the engine once a second, so a solution comes back until the next one. */
    private static WzOutLocation next(BlockingQueue<WzOutLocation> fixes, double notLat) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
            WzOutLocation fix = fixes.poll(100, TimeUnit.MILLISECONDS);
            if (fix != null && fix.getLatitude() != notLat) {
                return fix;
            }
        }
        return null;
    }

    @Test
    public void engineSolutionsReachTheListenerUntilClose() throws Exception {
        // no receiver: the engine's Bluetooth bridge keeps retrying until the engine stops
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Set<Thread> before = workers();
        final BlockingQueue<WzOutLocation> fixes = new LinkedBlockingQueue<>();
        WzOutLocationManager manager = WzSDKManagerFactory.getWzOutLocationManager(RuntimeEnvironment.getApplication(),
                new WzSdkDiffConfig("sdkdiff-app", "secret", "walker", "00:11:22:33:44:66",
                        new WzNtripSetting("127.0.0.1", 2101, "RTCM32", "RTCM3", "user", "pass"), null));
        try {
            manager.requestLocationUpdates(0, 0, new WzOutLocationListener() {
                @Override
                public void onLocationChanged(WzOutLocation location) {
                    fixes.add(location);
                }

                @Override
                public void onStatusChanged(int status) {
                }
            }, null, null);
            solve(SolutionStatus.NONE, 31.2, 121.4, T0);
            shadowOf(Looper.getMainLooper()).idle(); // the posted start(track) starts the engine
            assertNull("status NONE gives no fix", fixes.poll(1500, TimeUnit.MILLISECONDS));
            assertEquals(before.size() + 2, workers().size());

            solve(SolutionStatus.FIX, 31.2, 121.4, T0 + 678);
            WzOutLocation first = next(fixes, Double.NaN);
            assertNotNull(first);
            assertEquals(31.2, first.getLatitude(), 1e-8);
            assertEquals(121.4, first.getLongitude(), 1e-8);
            assertEquals(WzOutLocation.SolutionFlag.FIX, first.getSolutionFlag());
            assertEquals("RTK", first.getExtraMap().get(WzOutLocation.FIX_QUALITY));
            assertEquals(WzLocationTech.SDK_DIFF.getId(), first.getTech());

            // About 11.1 m north, one second later: the SDK gives the mean of the two.
            solve(SolutionStatus.FIX, 31.2001, 121.4, T0 + 1000);
            WzOutLocation second = next(fixes, 31.2);
            assertNotNull(second);
            assertEquals(31.20005, second.getLatitude(), 1e-8);
            assertEquals(121.4, second.getLongitude(), 1e-8);
            assertEquals(0.0, Math.min(second.getBearing(), 360 - second.getBearing()), 0.5);
            assertEquals(11.09, second.getSpeed(), 0.05);
        } finally {
            manager.close();
        }
        // the poller ends and the engine has stopped its receiver bridge
        assertTrue(before.containsAll(awaitThreads(before, 2000)));
    }

    private static final String POLLER = WzOutLocationSdkDiffAlgorithm.class.getName();
    private static final String BRIDGE = BluetoothToRtklib.class.getName() + "$ReceiverThread";

    /** Threads running the algorithm's poller or the engine's Bluetooth bridge. */
    private static Set<Thread> workers() {
        Set<Thread> threads = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement e : t.getValue()) {
                if (e.getClassName().equals(POLLER) || e.getClassName().equals(BRIDGE)) {
                    threads.add(t.getKey());
                }
            }
        }
        return threads;
    }

    private static Set<Thread> awaitThreads(Set<Thread> expected, long ms) throws InterruptedException {
        Set<Thread> now = workers();
        for (long end = System.currentTimeMillis() + ms; !expected.containsAll(now) && System.currentTimeMillis() < end; now = workers()) {
            Thread.sleep(50);
        }
        return now;
    }
}
