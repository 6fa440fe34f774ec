/*
 * Drives the outside-location manager from WzSDKManagerFactory through each config kind, against a
 * local CloudStub and Robolectric's shadow GPS provider. setUp starts the cloud and enables GPS.
 * start() builds a manager and idles the main looper so its posted start runs. feed() pushes a
 * location through the shadow provider to the registered listeners. Every manager is closed in
 * finally so no worker outlives its test.
 */
package com.cyrenex.android.location.impl.outloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.pop.client.service.sdk.stub.CloudStub;
import com.cyrenex.android.location.WzSDKManagerFactory;
import com.cyrenex.android.location.impl.WzUtils;
import com.cyrenex.android.location.api.WzException;
import com.cyrenex.android.location.api.WzException.ErrorEnum;
import com.cyrenex.android.location.api.WzSdkConfig;
import com.cyrenex.android.location.api.outloc.WzChipDiffConfig;
import com.cyrenex.android.location.api.outloc.WzGnssConfig;
import com.cyrenex.android.location.api.outloc.WzNtripSetting;
import com.cyrenex.android.location.api.outloc.WzOutLocation;
import com.cyrenex.android.location.api.outloc.WzOutLocationListener;
import com.cyrenex.android.location.api.outloc.WzOutLocationManager;
import com.cyrenex.android.location.api.outloc.WzRandomConfig;
import com.cyrenex.android.location.api.outloc.WzRtkConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class WzOutLocationManagerImplTest {

    private CloudStub cloud;
    private Context context;
    private ShadowLocationManager gps;
    /**
     * Counts fed locations; each feed sets its elapsed realtime one second later than the one
     * before.
     */
    private long fed;

    /** Keeps what it receives. */
    static class Fixes implements WzOutLocationListener {
        /**
         * CopyOnWriteArrayList lets the test read the list while a manager thread may still be
         * adding to it, as in the random test where locations arrive during Thread.sleep.
         */
        final List<WzOutLocation> got = new CopyOnWriteArrayList<>();

        @Override
        public void onLocationChanged(WzOutLocation location) {
            got.add(location);
        }

        @Override
        public void onStatusChanged(int status) {
        }
    }

    @Before
    public void setUp() throws Exception {
        // A fresh stub for each test; tearDown stops it, so cloud state set in one test does not
        // carry over.
        cloud = CloudStub.start().point();
        context = RuntimeEnvironment.getApplication();
        gps = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * The factory posts part of its start to the main looper. Idling here runs it, so start errors
     * have surfaced by the time this returns; tests that skip the idle see a manager whose start
     * has not run yet.
     */
    private WzOutLocationManager start(WzSdkConfig config) {
        WzOutLocationManager manager = WzSDKManagerFactory.getWzOutLocationManager(context, config);
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    private void feed(double lat, double lon) throws InterruptedException {
        Thread.sleep(2); // a request takes a fix only after more than minTime ms
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(3);
        l.setTime(System.currentTimeMillis());
        // Elapsed realtime grows by one second per feed, e.g. the second call sets 2_000_000_000
        // ns, so the manager sees times that always increase.
        l.setElapsedRealtimeNanos(++fed * 1_000_000_000L);
        gps.simulateLocation(l);
        // Delivery happens on the main looper, so idling lets listeners see the location before
        // feed returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * WzException is caught from a Runnable, so it is unchecked. The AssertionError from fail is
     * not a WzException and passes through, as does any other exception, so only the expected code
     * passes.
     */
    private static void assertError(ErrorEnum expected, Runnable call) {
        try {
            call.run();
            fail("expected " + expected);
        } catch (WzException e) {
            assertEquals(expected.code, e.getErrorCode());
        }
    }

    @Test
    public void gnssFixesReachListeners() throws Exception {
        WzOutLocationManager manager = start(new WzGnssConfig("gnss-app", null, "u"));
        try {
            Fixes updates = new Fixes();
            Fixes single = new Fixes();
            // minTime and minDistance 0 take every location, and the extra map is attached to each
            // one delivered.
            manager.requestLocationUpdates(0, 0, updates, null, Collections.singletonMap("k", "v"));
            manager.requestSingleUpdate(single, null, null);
            Fixes far = new Fixes();
            // With minDistance 20000 m, going from 31.25,121.5 to 31.26,121.6 is about 1.1 km
            // north and 9.5 km east, near 9.6 km in all, so only the first location reaches this
            // listener.
            manager.requestLocationUpdates(0, 20000, far, null, null);

            feed(31.25, 121.5);
            feed(31.26, 121.6);

            assertEquals(2, updates.got.size());
            assertEquals(31.25, updates.got.get(0).getLatitude(), 1e-9);
            assertEquals(121.5, updates.got.get(0).getLongitude(), 1e-9);
            assertEquals("v", updates.got.get(0).getExtraMap().get("k"));
            // The single request is answered once and gets nothing more.
            assertEquals(1, single.got.size());
            assertEquals(1, far.got.size()); // the second fix is only about 10 km away
            // The last known location is the newest one fed, not the first.
            assertEquals(31.26, manager.getLastKnownLocation().getLatitude(), 1e-9);

            manager.removeUpdates(updates);
            feed(31.27, 121.7);
            // After removeUpdates the third location does not reach this listener, so its count
            // stays at two.
            assertEquals(2, updates.got.size());
        } finally {
            manager.close();
        }
        // After close(), both reads and new requests throw the closed error.
        assertError(ErrorEnum.ERROR_WZ_LOCATION_MANAGER_CLOSED, manager::getLastKnownLocation);
        assertError(ErrorEnum.ERROR_WZ_LOCATION_MANAGER_CLOSED,
                () -> manager.requestSingleUpdate(new Fixes(), null, null));
    }

    @Test
    public void gnssStartErrors() {
        WzGnssConfig config = new WzGnssConfig("gnss-app", null, "u");
        // Each check changes one condition. GPS is re-enabled before the next check, so the later
        // errors come from the cloud alone.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertError(ErrorEnum.ERROR_CLOSED_GPS, () -> start(config));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        cloud.setMinSdkVersion("99.0");
        assertError(ErrorEnum.ERROR_SDK_UPGRADE_REQUIRED, () -> start(config));

        // Stopping the cloud last leaves the network error as the only one; tearDown then stops it
        // again.
        cloud.stop();
        assertError(ErrorEnum.ERROR_NETWORK, () -> start(config));
    }

    @Test
    public void closeBeforeThePostedStartLeavesNothingRunning() throws Exception {
        // RTK: stop() before the worker made its Bluetooth thread.
        WzSDKManagerFactory.getWzOutLocationManager(context, new WzRtkConfig("rtk-app", null, "u", "00:11:22:33:44:99")).close();
        // This manager is closed before the main looper is idled, so its posted start runs after
        // close. The test expects it not to register for GPS, and the fed location then reaches no
        // listener.
        WzOutLocationManager manager = WzSDKManagerFactory.getWzOutLocationManager(context, new WzGnssConfig("gnss-app", null, "u"));
        Fixes fixes = new Fixes();
        manager.requestLocationUpdates(0, 0, fixes, null, null);
        manager.close();
        shadowOf(Looper.getMainLooper()).idle();
        feed(31.25, 121.5);
        assertEquals(0, fixes.got.size());
    }

    @Test
    public void chipDiffAccountPreparation() {
        // No NTRIP setting: the user the cloud makes still goes into the config.
        WzChipDiffConfig config = new WzChipDiffConfig("chip-no-setting", null, "u", "00:11:22:33:44:98", null);
        // The config object is read afterwards: the manager stores the cloud-made user name and
        // password in its NTRIP setting.
        WzSDKManagerFactory.getWzOutLocationManager(context, config).close();
        assertEquals(cloud.users().get(0).getUserName(), config.getWzNtripSetting().getUser());
        assertEquals(cloud.users().get(0).getPassword(), config.getWzNtripSetting().getPassword());

        // With no users allowed, a setting that lacks a user and password cannot get an account,
        // and start fails.
        cloud.setUserLimit(0);
        assertError(ErrorEnum.ERROR_NTRIP_ACCOUNT, () -> start(new WzChipDiffConfig("chip-no-user", null, "u",
                "00:11:22:33:44:97", new WzNtripSetting("127.0.0.1", 1, "RTCM32", "RTCM3"))));
    }

    @Test
    public void trackRetriesLeaveTheMainThreadFree() throws Exception {
        String appKey = "chip-track";
        WzOutLocationManager manager = WzSDKManagerFactory.getWzOutLocationManager(context, new WzChipDiffConfig(appKey,
                null, "u", "00:11:22:33:44:96", new WzNtripSetting("127.0.0.1", 1, "RTCM32", "RTCM3")));
        try {
            // With a wrong secret the first createTrack is refused and retried later. The thread
            // below clears the secret after 6 s, whatever the rest of the test does.
            cloud.setSecret(appKey, "other"); // createTrack is refused until the secret goes
            new Thread(() -> {
                WzUtils.sleepInMillis(6000);
                cloud.setSecret(appKey, null);
            }).start();
            long begin = System.currentTimeMillis();
            // The refused request must not block the main looper: idling returns in under 2 s,
            // with one createTrack sent and the retry still pending.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(System.currentTimeMillis() - begin < 2000);
            assertEquals(1, cloud.requestCount("createTrack"));

            cloud.setSecret(appKey, null);
            // idleFor moves the looper clock on 5 s, so the delayed retry runs with the right
            // secret and creates exactly one track.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(1, cloud.tracks().size());
        } finally {
            manager.close();
        }
    }

    @Test
    public void emptyAppKeyIsRefusedOnRequest() {
        // The empty app key does not stop start; it is refused when a request is made.
        WzOutLocationManager manager = start(new WzGnssConfig("", null, "u"));
        try {
            assertError(ErrorEnum.ERROR_APPKEY,
                    () -> manager.requestLocationUpdates(0, 0, new Fixes(), null, null));
        } finally {
            manager.close();
        }
    }

    @Test
    public void randomFixesNear30And120EverySecondUntilClose() throws Exception {
        Fixes fixes = new Fixes();
        WzOutLocationManager manager = start(new WzRandomConfig("random-app", null, "u"));
        try {
            // Random mode reports about one location a second, so 2500 ms gives one to three, each
            // within 0.0001 degrees of 30,120.
            manager.requestLocationUpdates(0, 0, fixes, null, null);
            Thread.sleep(2500);
        } finally {
            manager.close();
        }
        int count = fixes.got.size();
        assertTrue("fixes: " + count, count >= 1 && count <= 3);
        for (WzOutLocation l : fixes.got) {
            assertEquals(30, l.getLatitude(), 0.0001);
            assertEquals(120, l.getLongitude(), 0.0001);
        }
        // 1200 ms covers more than one interval, so an unchanged count shows that close() stopped
        // the generator.
        Thread.sleep(1200);
        assertEquals(count, fixes.got.size());
    }

    @Test
    public void mockProviderCarriesTheLastFix() throws Exception {
        // Mock locations must be allowed in settings before the test provider is used.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
        WzRandomConfig config = new WzRandomConfig("mock-app", null, "u");
        config.setEnableTestProvider(true);
        WzOutLocationManager manager = start(config);
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Waits up to 50 × 100 ms = 5 s for the first write to the GPS test provider.
            for (int i = 0; i < 50 && lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null; i++) {
                Thread.sleep(100);
            }
            // The manager writes each fix to the provider while holding its own lock.
            synchronized (manager) {
                // Holding the manager's lock stops a new write between reading the provider and
                // calling getLastKnownLocation, so both describe the same location.
                Location mock = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                assertNotNull(mock);
                assertEquals(manager.getLastKnownLocation().getLatitude(), mock.getLatitude(), 0);
                assertEquals(manager.getLastKnownLocation().getLongitude(), mock.getLongitude(), 0);
            }
        } finally {
            manager.close();
        }
    }
}
