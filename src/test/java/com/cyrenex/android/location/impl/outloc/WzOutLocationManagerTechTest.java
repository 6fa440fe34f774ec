/*
 * Runs the engine-backed techs end to end. A config goes through WzSDKManagerFactory, the
 * manager's worker threads feed listener callbacks into a queue, and close() must end those
 * threads. SDK_DIFF is driven by setting the RtkServer solution that the poller reads.
 * WALKINERTIAL is driven by shadow accelerometer and magnetometer events after an anchor position
 * is given. threads() and awaitThreads() find workers by the run() frames in live stacks, so each
 * test compares the set before start with the set after close.
 */
package com.cyrenex.android.location.impl.outloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;

import com.alibaba.pop.client.service.sdk.stub.CloudStub;
import com.cyrenex.android.location.WzSDKManagerFactory;
import com.cyrenex.android.location.api.WzLocationTech;
import com.cyrenex.android.location.api.WzSdkConfig;
import com.cyrenex.android.location.api.outloc.WzChipDiffConfig;
import com.cyrenex.android.location.api.outloc.WzNtripSetting;
import com.cyrenex.android.location.api.outloc.WzOutLocation;
import com.cyrenex.android.location.api.outloc.WzOutLocationListener;
import com.cyrenex.android.location.api.outloc.WzOutLocationManager;
import com.cyrenex.android.location.api.outloc.WzSdkDiffConfig;
import com.cyrenex.android.location.impl.outloc.bt.BluetoothThread;
import com.cyrenex.android.location.impl.outloc.rtk.BluetoothToRtklib;
import com.qx.wz.inertial.WZAlgorithmInertial;

import gpsplus.rtklib.RtkCommon;
import gpsplus.rtklib.RtkServer;
import gpsplus.rtklib.Solution;
import gpsplus.rtklib.constants.SolutionStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The engine-backed techs (SDK_DIFF, WALKINERTIAL) from the public start to the listener and close(). */
@RunWith(RobolectricTestRunner.class)
public class WzOutLocationManagerTechTest {

    /**
     * Fixed base for solution times in milliseconds; each solution adds an offset to it.
     */
    private static final long T0 = 1700000000000L;

    private final CloudStub cloud;
    /**
     * Filled by the listener on whatever thread the manager calls it from; a blocking queue lets
     * the test wait with a timeout.
     */
    private final BlockingQueue<WzOutLocation> fixes = new LinkedBlockingQueue<>();

    /**
     * The cloud stub starts in the constructor, and JUnit makes a new instance for each test, so
     * every test has its own stub.
     */
    public WzOutLocationManagerTechTest() throws Exception {
        cloud = CloudStub.start().point();
    }

    @After
    public void tearDown() {
        // The solution is static, so clearing it keeps one test's solution out of the next.
        RtkServer.setSolution(null);
        cloud.stop();
    }

    /** Starts a manager with a listener that queues its fixes; no receiver is around (Bluetooth off). */
    private WzOutLocationManager start(WzSdkConfig config) {
        // With the Bluetooth adapter disabled there is no receiver to connect to, so the tests
        // drive positions through the engine solution and the sensors.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        WzOutLocationManager manager = WzSDKManagerFactory.getWzOutLocationManager(RuntimeEnvironment.getApplication(), config);
        // Registered before the looper idles, so the listener is in place when the posted start
        // begins delivering.
        manager.requestLocationUpdates(0, 0, new WzOutLocationListener() {
            @Override
            public void onLocationChanged(WzOutLocation location) {
                fixes.add(location);
            }

            @Override
            public void onStatusChanged(int status) {
            }
        }, null, null);
        shadowOf(Looper.getMainLooper()).idle(); // runs the posted start(track)
        return manager;
    }

    private static void solve(SolutionStatus status, double latDeg, double lonDeg, long time) {
        // Degrees become radians for pos2ecef, which gives the earth-centred coordinates at 20 m
        // height that the Solution carries.
        RtkServer.setSolution(new Solution(status,
                RtkCommon.pos2ecef(Math.toRadians(latDeg), Math.toRadians(lonDeg), 20.0, null), time));
    }

    /** The algorithm polls the engine once a second, so a solution comes back until the next one. */
    private WzOutLocation next(double notLat) throws InterruptedException {
        // Polls in 100 ms slices for up to 3 s.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
            WzOutLocation fix = fixes.poll(100, TimeUnit.MILLISECONDS);
            // Skips repeats of the previous solution, which the once-a-second poll returns until
            // it is replaced. Double.NaN as notLat accepts any location, since no latitude equals
            // NaN.
            if (fix != null && fix.getLatitude() != notLat) {
                return fix;
            }
        }
        return null;
    }

    @Test
    public void sdkDiffEngineSolutionsReachTheListenerUntilClose() throws Exception {
        // Binary names, with $ for the nested receiver thread, match the class names in
        // StackTraceElement.
        String[] workers = {WzOutLocationSdkDiffAlgorithm.class.getName(), BluetoothToRtklib.class.getName() + "$ReceiverThread"};
        Set<Thread> before = threads(workers);
        // Set before start, so the first poll already sees a NONE solution.
        solve(SolutionStatus.NONE, 31.2, 121.4, T0);
        WzOutLocationManager manager = start(new WzSdkDiffConfig("sdkdiff-app", "secret", "walker", "00:11:22:33:44:66",
                new WzNtripSetting("127.0.0.1", 2101, "RTCM32", "RTCM3", "user", "pass"), null));
        try {
            // A 1.5 s wait covers at least one once-a-second poll of the NONE solution.
            assertNull("status NONE gives no fix", fixes.poll(1500, TimeUnit.MILLISECONDS));
            // Exactly two new threads appear: the algorithm's poller and the engine's receiver
            // bridge.
            assertEquals("poller and engine's receiver bridge", before.size() + 2, threads(workers).size());

            solve(SolutionStatus.FIX, 31.2, 121.4, T0 + 678);
            WzOutLocation first = next(Double.NaN);
            assertNotNull(first);
            assertEquals(31.2, first.getLatitude(), 1e-8);
            assertEquals(121.4, first.getLongitude(), 1e-8);
            // A FIX status maps to SolutionFlag.FIX with FIX_QUALITY RTK; the FLOAT status below
            // maps to FRTK.
            assertEquals(WzOutLocation.SolutionFlag.FIX, first.getSolutionFlag());
            assertEquals("RTK", first.getExtraMap().get(WzOutLocation.FIX_QUALITY));
            assertEquals(WzLocationTech.SDK_DIFF.getId(), first.getTech());

            // About 11.1 m north, one second later, a float solution: the SDK gives the mean of the two.
            solve(SolutionStatus.FLOAT, 31.2001, 121.4, T0 + 1000);
            WzOutLocation second = next(31.2);
            assertNotNull(second);
            // 31.20005 is the mean of 31.2 and 31.2001. A bearing near 0 is due north, and min(b,
            // 360 - b) accepts both 0.3 and 359.7.
            assertEquals(31.20005, second.getLatitude(), 1e-8);
            assertEquals(121.4, second.getLongitude(), 1e-8);
            assertEquals(0.0, Math.min(second.getBearing(), 360 - second.getBearing()), 0.5);
            // 0.0001 degrees of latitude is about 11.1 m, so 11.09 m/s is that distance covered in
            // one second.
            assertEquals(11.09, second.getSpeed(), 0.05);
            assertEquals("FRTK", second.getExtraMap().get(WzOutLocation.FIX_QUALITY));
        } finally {
            manager.close();
        }
        // awaitThreads gives close() up to 3 s. Every thread still running must have been there
        // before start, so none of the manager's workers survive.
        assertTrue("poller and engine stopped", before.containsAll(awaitThreads(before, workers)));
    }

    /**
     * Gravity in m/s², the resting magnitude that the step phases swing around.
     */
    private static final float G = SensorManager.GRAVITY_EARTH;
    private static final double LAT = 31.2, LON = 121.5;

    @Test
    public void walkInertialPositionsFollowTheAnchorUntilClose() throws Exception {
        // The shadow sensors are added before start, so the manager finds an accelerometer and a
        // magnetometer to register with.
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accel);
        sensors.addSensor(magnet);
        String[] workers = {WZAlgorithmInertial.class.getName(), WzOutLocationChipDiffAlgorithm.class.getName(), BluetoothThread.class.getName()};
        Set<Thread> before = threads(workers);
        // The user and password spare the NTRIP account lookup.
        WzOutLocationManager manager = start(new WzChipDiffConfig("walk-app", "secret", "walker", "00:11:22:33:44:77", true,
                new WzNtripSetting("127.0.0.1", 2101, "RTCM32", "RTCM3", "user", "pass")));
        WzOutLocation walked = null;
        try {
            Location anchor = new Location("gps");
            anchor.setLatitude(LAT);
            anchor.setLongitude(LON);
            // The anchor sets the inertial start point. Its FORCEINERTIAL location is queued
            // during the call, so poll() finds it without waiting.
            manager.initInertialForce(anchor);
            assertEquals(WzOutLocation.SolutionFlag.FORCEINERTIAL, fixes.poll().getSolutionFlag());

            float[] north = northField();
            // Sends whole steps for up to 5 s until the first walked position arrives.
            for (long end = System.currentTimeMillis() + 5000; walked == null && System.currentTimeMillis() < end; ) {
                step(sensors, accel, magnet, north);
                walked = fixes.poll();
            }
            assertNotNull("a step gives a position", walked);
            assertEquals(WzOutLocation.SolutionFlag.WALKINERTIAL, walked.getSolutionFlag());
            assertEquals("INERTIAL", walked.getExtraMap().get(WzOutLocation.FIX_QUALITY));
            float d = anchor.distanceTo(walked);
            // One step moves between 0.3 and 1.2 m from the anchor.
            assertTrue("one step from the anchor: " + d, d > 0.3 && d < 1.2);
            // (b + 540) % 360 - 180 folds a bearing into -180..180, e.g. 359 gives -1 and 1 gives
            // 1, so anything within 5 degrees of north passes.
            assertEquals("north", 0, (anchor.bearingTo(walked) + 540) % 360 - 180, 5);
        } finally {
            manager.close();
        }
        // close() must unregister every sensor listener.
        assertTrue("sensors released", sensors.getListeners().isEmpty());
        assertTrue("PDR worker, chip-diff worker and its Bluetooth thread stopped", before.containsAll(awaitThreads(before, workers)));
    }

    /** |a| up, down and back to g, as a phone lying flat feels a step. */
    private static void step(ShadowSensorManager sensors, Sensor accel, Sensor magnet, float[] m) throws InterruptedException {
        // Each phase is {acceleration magnitude, duration in ms}: g + 4 for 100 ms, g - 3 for 100
        // ms, then g for 150 ms, about 350 ms a step.
        float[][] phases = {{G + 4, 100}, {G - 3, 100}, {G, 150}};
        for (float[] phase : phases) {
            for (long end = System.currentTimeMillis() + (long) phase[1]; System.currentTimeMillis() < end; Thread.sleep(10)) {
                // Every 10 ms one magnetometer event and one accelerometer event go out, with the
                // acceleration along z only, as for a phone lying flat.
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnet).setValues(m).build(), magnet);
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] {0, 0, phase[0]}).build(), accel);
            }
        }
    }

    /** Earth's field in the frame of a flat phone whose top points to true north. */
    private static float[] northField() {
        // Declination is measured east of true north. With the phone's top at true north, magnetic
        // north lies decl toward the phone's right, the +x side.
        double decl = Math.toRadians(new GeomagneticField((float) LAT, (float) LON, 0, System.currentTimeMillis()).getDeclination());
        // The 22 µT horizontal part splits into x = 22 sin(decl) and y = 22 cos(decl); the
        // negative z points the field into the ground.
        return new float[] {(float) (22 * Math.sin(decl)), (float) (22 * Math.cos(decl)), -40};
    }

    /** Threads running the run() of one of the classes. */
    private static Set<Thread> threads(String... classNames) {
        List<String> names = Arrays.asList(classNames);
        Set<Thread> threads = new HashSet<>();
        // A thread is kept if any of its frames is the run() of a named class; the set holds each
        // thread once even when several frames match.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement e : t.getValue()) {
                if (e.getMethodName().equals("run") && names.contains(e.getClassName())) {
                    threads.add(t.getKey());
                }
            }
        }
        return threads;
    }

    /** Waits up to 3 s for the threads outside the expected set to end, and returns what runs then. */
    private static Set<Thread> awaitThreads(Set<Thread> expected, String... classNames) throws InterruptedException {
        Set<Thread> now = threads(classNames);
        // Rescans every 50 ms, for at most 3 s, while some thread outside expected is still alive;
        // the caller judges by what is returned.
        for (long end = System.currentTimeMillis() + 3000; !expected.containsAll(now) && System.currentTimeMillis() < end; now = threads(classNames)) {
            Thread.sleep(50);
        }
        return now;
    }
}
