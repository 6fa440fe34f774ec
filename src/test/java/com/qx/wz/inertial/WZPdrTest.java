/*
 * Runs WZPdr on Robolectric's shadow sensor manager, feeding it hand-made accelerometer and
 * magnetometer readings and a GPS location, and collects what it reports through
 * WZAlgorithmResult. Its worker is found by scanning all thread stacks for
 * WZAlgorithmInertial.run, so tests can wait for it to start and end; tearDown stops it and
 * requires it to be gone. Step readings follow one profile: acceleration rises to G + 4, falls to
 * G − 3 and settles at G. PdrEngine.stepLength of those two extremes is the expected stride.
 * PdrEngine is also driven directly with timed samples, and WZLocation parceling and the inertial
 * log are checked on their own.
 */
package com.qx.wz.inertial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class WZPdrTest {
    private static final float G = SensorManager.GRAVITY_EARTH, HIGH = G + 4, LOW = G - 3;
    private static final double LAT = 31.2, LON = 121.5, ALT = 10;
    /**
     * The expected stride of one step peaking at HIGH and bottoming at LOW, taken from the engine
     * itself so the distance checks follow its formula.
     */
    private static final double LEN = PdrEngine.stepLength(HIGH, LOW);

    private final List<WZLocation> results = new CopyOnWriteArrayList<>();
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private ShadowSensorManager sensors;
    private Sensor accel, magnet;
    private WZPdr pdr;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accel);
        sensors.addSensor(magnet);
        // Collects every location and status code the component reports; the lists are
        // copy-on-write because reports may arrive from the worker while the test reads them.
        pdr = new WZPdr(context, new WZAlgorithmResult() {
            @Override
            public void result(WZLocation location) {
                results.add(location);
            }

            @Override
            public void status(int type, int status, String message) {
                statuses.add(status);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        pdr.stop();
        // Every test must end with the worker gone within 3 s, so no worker carries over into the
        // next test.
        assertTrue("worker still running", awaitWorker(false, 3000));
    }

    @Test
    public void stopBeforeTheFirstFixEndsTheWorker() throws Exception {
        pdr.start();
        assertTrue(awaitWorker(true, 1000));
        pdr.stop();
        assertTrue(awaitWorker(false, 2000));
    }

    @Test
    public void stopRightAfterStartAndQuickRestartLeaveOneWorker() throws Exception {
        for (int i = 0; i < 5; i++) { // the worker may begin before or after the stop
            pdr.start();
            pdr.stop();
            Thread.sleep(100);
            // Right after stop, the shared WZAlgorithmInertialCar instance must report not
            // started, whether or not the worker had begun.
            assertFalse(WZAlgorithmInertialCar.getIntance().isStarted());
        }
        assertTrue(awaitWorker(false, 2000));

        pdr.start();
        assertTrue(awaitWorker(true, 1000));
        pdr.stop();
        pdr.start();
        Thread.sleep(1500);
        // A stop followed at once by a start must leave exactly one worker, not the old one plus a
        // new one.
        assertEquals(1, workers());
    }

    @Test
    public void sensorsLateAtTheFixAreRetried() throws Exception {
        pdr.start();
        // all-zero readings clear what an earlier run may have left, so the first init finds none
        send(new float[3], new float[3]);
        pdr.setGps(fix(LAT, LON));
        // Gives the worker time to try starting at the GPS position while only all-zero readings
        // have come in.
        Thread.sleep(800);
        long deadline = System.currentTimeMillis() + 4000;
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            // Steps with north-facing readings until a location arrives or 4 s pass, so a later
            // start attempt finds readings.
            step(field(0));
        }
        assertFalse(results.isEmpty());
        // The first attempt found no readings but was retried, so the failure status was never
        // sent.
        assertFalse(statuses.contains(WZAlgorithmCode.INITPOSITIONFAIL.getValue()));
    }

    @Test
    public void sensorsMissingThroughAllRetriesAreStopped() throws Exception {
        pdr.start();
        send(new float[3], new float[3]);
        pdr.setGps(fix(LAT, LON));
        int fail = WZAlgorithmCode.INITPOSITIONFAIL.getValue();
        // Polls every 100 ms, for up to 12 s, for the failure status while no usable reading ever
        // arrives.
        for (long end = System.currentTimeMillis() + 12000; !statuses.contains(fail) && System.currentTimeMillis() < end; Thread.sleep(100)) {
        }
        assertTrue(statuses.contains(fail));
        assertTrue(awaitWorker(false, 1000));
        // On that failure the component also ends its worker and unregisters every sensor
        // listener.
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void engineSkipsMissingSamplesAndReanchorsOnlyOnPosFlag() {
        PdrEngine engine = new PdrEngine();
        // Flag 1 anchors the engine at LAT, LON.
        engine.setGps(1, LAT, LON, ALT);
        float[] north = field(0);
        long[] t = {0};
        for (int i = 0; i < 3; i++) {
            // Each call is one step and must give exactly one new position, despite the all-zero
            // epochs in between.
            assertEquals(1, engineStep(engine, t, north));
        }
        PedestrainDeadReckoning p = engine.get();
        // Three steps due north put the position 3 × LEN from the anchor, within 5 cm.
        assertEquals(3 * LEN, fix(LAT, LON).distanceTo(fix(p.getLatitude(), p.getLongitude())), 0.05);
        // Flag 0 does not re-anchor: the fourth step keeps counting from the old anchor, so the
        // distance is 4 × LEN.
        engine.setGps(0, LAT, LON, ALT);
        engineStep(engine, t, north);
        p = engine.get();
        assertEquals(4 * LEN, fix(LAT, LON).distanceTo(fix(p.getLatitude(), p.getLongitude())), 0.05);
        // Flag 1 with a new point re-anchors there, so one more step lands LEN from LAT + 0.001.
        engine.setGps(1, LAT + 0.001, LON, ALT);
        engineStep(engine, t, north);
        p = engine.get();
        assertEquals(LEN, fix(LAT + 0.001, LON).distanceTo(fix(p.getLatitude(), p.getLongitude())), 0.02);
    }

    @Test
    public void parcelKeepsLocationAndOriginal() {
        WZLocation l = new WZLocation(fix(LAT, LON), fix(LAT + 1, LON + 1));
        l.setTime(2000);
        l.getOriginalLocation().setTime(1000);
        Parcel parcel = Parcel.obtain();
        l.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts where writing began.
        parcel.setDataPosition(0);
        WZLocation back = WZLocation.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(LAT, back.getLatitude(), 0);
        assertEquals(2000, back.getTime());
        assertEquals(LON + 1, back.getOriginalLocation().getLongitude(), 0);
        // The location's own time and its original's time come back separately.
        assertEquals(1000, back.getOriginalLocation().getTime());
    }

    @Test
    public void logPrintsBeforeAnyRecord() {
        // Even with null and no record yet the log prints; split with limit −1 keeps trailing
        // empty strings, so a final newline counts as a line.
        String[] lines = new WZAlgorithmInertialLog(true).printfInertial(null).split("\n", -1);
        assertEquals(6, lines.length);
        assertTrue(lines[0].startsWith("$GPOLY,0,12,"));
        assertEquals(",,,", lines[2]);
        assertEquals(",", lines[5]);
    }

    /** One step at 20 ms epochs as the worker feeds them, with an all-zero epoch after each. */
    private static int engineStep(PdrEngine engine, long[] t, float[] m) {
        int positions = 0;
        // 18 iterations of 20 ms each: 5 at HIGH (100 ms), 5 at LOW (100 ms) and 8 at G (160 ms),
        // 360 ms in all, every sample epoch followed 10 ms later by an all-zero one.
        for (int i = 0; i < 18; i++) {
            float a = i < 5 ? HIGH : i < 10 ? LOW : G;
            engine.addSensorEvent(t[0] += 10, SensorConstants.SENSOR_INDEX_ACCEL, 0, 0, a);
            engine.addSensorEvent(t[0], SensorConstants.SENSOR_INDEX_MAGN, m[0], m[1], m[2]);
            // The three sensors share one timestamp, and only the gyroscope call's return is
            // checked for NEW_POSITION.
            if (engine.addSensorEvent(t[0], SensorConstants.SENSOR_INDEX_GYRO, 0, 0, 0) == PdrEngine.NEW_POSITION) {
                positions++;
                // Reads the new position, as the worker would after each NEW_POSITION.
                engine.get();
            }
            // The zero epoch stands for missing samples, which the engine has to skip for the step
            // to be counted once.
            engine.addSensorEvent(t[0] += 10, SensorConstants.SENSOR_INDEX_ACCEL, 0, 0, 0);
            engine.addSensorEvent(t[0], SensorConstants.SENSOR_INDEX_MAGN, 0, 0, 0);
        }
        return positions;
    }

    /** A step of a phone lying flat: |a| up, down, back to g, each phase held for the worker. */
    private void step(float[] m) throws InterruptedException {
        // About 350 ms of readings: 100 ms high, 100 ms low, then 150 ms at G.
        hold(m, HIGH, 100);
        hold(m, LOW, 100);
        hold(m, G, 150);
    }

    private void hold(float[] m, float a, long ms) throws InterruptedException {
        // Sends a magnetometer and an accelerometer reading about every 10 ms until ms have
        // passed.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
            send(m, new float[] {0, 0, a});
        }
    }

    private void send(float[] m, float[] a) {
        // Magnetometer first, then accelerometer, each delivered to every registered listener.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnet).setValues(m).build(), magnet);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(a).build(), accel);
    }

    /** Earth's field in the frame of a flat phone whose top points to the given true heading. */
    private static float[] field(double heading) {
        // The magnetic declination at the test location now, subtracted from the true heading to
        // give the magnetic heading the sensor would see.
        float decl = new GeomagneticField((float) LAT, (float) LON, (float) ALT, System.currentTimeMillis()).getDeclination();
        double m = Math.toRadians(heading - decl);
        // For a magnetic heading of 0 the horizontal 22 lies along y, the phone's top, and the −40
        // on z points into the ground; turning the phone moves the horizontal part between x and
        // y.
        return new float[] {(float) (-22 * Math.sin(m)), (float) (22 * Math.cos(m)), -40};
    }

    private static Location fix(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(ALT);
        return l;
    }

    private static boolean awaitWorker(boolean alive, long ms) throws InterruptedException {
        // Polls every 20 ms until the worker's presence matches alive, and returns false if time
        // runs out.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (workerAlive() == alive) {
                return true;
            }
        }
        return false;
    }

    private static boolean workerAlive() {
        return workers() > 0;
    }

    private static int workers() {
        int n = 0;
        // Counts threads, not frames: the break stops at the first matching frame of each stack.
        for (StackTraceElement[] trace : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : trace) {
                if (e.getClassName().equals(WZAlgorithmInertial.class.getName()) && e.getMethodName().equals("run")) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }
}
