/*
 * Tests the NTRIP account manager against the cloud stub and a local NTRIP caster whose login
 * check is the cloud's own user check, so the caster accepts only accounts the cloud created. Each
 * test builds a manager through the factory under a unique app key. It then drives account
 * creation, RTCM streaming, GGA reports or waypoint upload, and asserts on what the cloud and the
 * caster recorded. Setup starts the cloud before the caster that refers to it, and teardown stops
 * them in reverse order after closing the manager. Asynchronous results are awaited by polling
 * with a five-second bound.
 */
package com.cyrenex.android.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.pop.client.service.sdk.core.Track;
import com.alibaba.pop.client.service.sdk.loc.Waypoint;
import com.alibaba.pop.client.service.sdk.stub.CloudStub;
import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.vo.UserInfo;
import com.cyrenex.android.location.api.WzException;
import com.cyrenex.android.location.api.outloc.WzNtripSetting;
import com.cyrenex.android.location.impl.EventTypeConstants;
import com.cyrenex.android.location.impl.outloc.RtcmSnippet;
import com.cyrenex.stub.ntrip.NtripCaster;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WzNtripAccountManagerTest {

    /**
     * Mount point the caster serves and every setting asks for; the request-line check builds on
     * it.
     */
    private static final String MOUNT = "RTCM32";

    /** Collects what a listener receives, in order. */
    static class Collector implements WzRtcmListener {
        /**
         * Bytes pile up in arrival order; write and read are synchronized because the manager
         * delivers from its own thread while the test reads.
         */
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        @Override
        public synchronized void onRtcmDatachanged(RtcmSnippet s) {
            // Only the range from offset to offset plus count is copied, not the whole backing
            // buffer.
            bytes.write(s.getBuffer(), s.getOffset(), s.getCount());
        }

        /**
         * toByteArray returns a copy, so later writes never change an array that has already been
         * asserted on.
         */
        synchronized byte[] get() {
            return bytes.toByteArray();
        }
    }

    /**
     * Registered on the default event bus by some tests; it records each event type so a test can
     * wait for a given one.
     */
    public static class Events {
        /**
         * Copy-on-write because the bus appends while the test's await loop reads the list.
         */
        final List<Integer> types = new CopyOnWriteArrayList<>();

        public void onEvent(MessageEvent event) {
            types.add(event.getType());
        }
    }

    /**
     * nanoTime makes the key unique per test instance, so accounts cached under another test's key
     * are not picked up.
     */
    private final String appKey = "ntrip-" + System.nanoTime();
    private CloudStub cloud;
    private NtripCaster caster;
    private WzNtripAccountManager manager;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStub.start().point();
        // The caster accepts a login only if cloud::checkUser does, which ties caster auth to
        // accounts made on the cloud.
        caster = NtripCaster.start(MOUNT, cloud::checkUser);
    }

    @After
    public void tearDown() {
        // Closed first so its stream and workers stop before the caster and cloud go away.
        if (manager != null) {
            manager.close();
        }
        caster.stop();
        cloud.stop();
    }

    /**
     * Stores the manager in the field so tearDown closes it even when the test throws.
     */
    private WzNtripAccountManager manager(WzNtripSetting setting) {
        manager = WzSDKManagerFactory.getWzNtripAccountManager(RuntimeEnvironment.getApplication(),
                appKey, "secret", setting);
        return manager;
    }

    /**
     * A null user and password leave the account to the manager, which fetches one from the cloud,
     * as the creation tests show.
     */
    private WzNtripSetting setting(String user, String password) {
        return new WzNtripSetting("127.0.0.1", caster.port(), MOUNT, WzNtripSetting.RTCM3, user, password);
    }

    /**
     * The callback hands over a future, which is queued, taken within 5 s and then read with a 1 s
     * limit. If the callback never fires, poll returns null and the test fails on getResult.
     */
    private WzSDKResult<WzNtripAccount> create(String nmeaCode) throws InterruptedException {
        BlockingQueue<WzSDKManagerFuture<WzSDKResult<WzNtripAccount>>> futures = new LinkedBlockingQueue<>();
        manager.createNtripAccount(2, nmeaCode, futures::add);
        WzSDKManagerFuture<WzSDKResult<WzNtripAccount>> future = futures.poll(5, TimeUnit.SECONDS);
        return future.getResult(1, TimeUnit.SECONDS);
    }

    /**
     * Polls every 10 ms for up to 5 s and then asserts once more, so a condition that turns true
     * right at the deadline still passes.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Parses the GGA the caster received and compares both coordinates to within 1e-5 degrees.
     */
    private static void assertNear(double lat, double lon, String gga) {
        double[] p = NtripCaster.ggaPosition(gga);
        assertEquals(lat, p[0], 1e-5);
        assertEquals(lon, p[1], 1e-5);
    }

    @Test
    public void createNtripAccountCreatesTheUserOnceThenReadsItsCache() throws Exception {
        manager(setting(null, null));

        // The first call creates the user on the cloud; its name, password and id come back in the
        // result and are also written into the manager's setting.
        WzSDKResult<WzNtripAccount> first = create("nmea-1");
        UserInfo made = cloud.users().get(0);
        assertEquals(0, first.getCode());
        assertEquals(made.getUserName(), first.getData().getWzNtripUserName());
        assertEquals(made.getPassword(), first.getData().getWzNtrippd());
        assertEquals(made.getId(), first.getData().getWzNtripUserId());
        assertEquals(made.getUserName(), manager.getNtripSetting().getUser());
        assertEquals(made.getPassword(), manager.getNtripSetting().getPassword());

        // The same NMEA code is answered from the local cache: createUser stays at one request,
        // and that request carried the code as macAddress.
        WzSDKResult<WzNtripAccount> second = create("nmea-1");
        assertEquals(0, second.getCode());
        assertEquals(made.getUserName(), second.getData().getWzNtripUserName());
        assertEquals(1, cloud.requestCount("createUser"));
        assertEquals("nmea-1", cloud.requests("createUser").get(0).params.get("macAddress"));
    }

    @Test
    public void createNtripAccountPastTheUserLimitGivesCodeOne() throws Exception {
        // A limit of 0 makes the cloud refuse the first user: the result has code 1, no data, and
        // the setting keeps no user.
        cloud.setUserLimit(0);
        manager(setting(null, null));

        WzSDKResult<WzNtripAccount> r = create("nmea-2");

        assertEquals(1, r.getCode());
        assertNull(r.getData());
        assertTrue(r.getMessage(), r.getMessage().contains("ntrip user limit reached"));
        assertNull(manager.getNtripSetting().getUser());
    }

    @Test(expected = WzException.class)
    public void createNtripAccountWithoutNmeaCodeThrowsAtOnce() {
        // An empty NMEA code is rejected synchronously, so the future consumer never runs.
        manager(setting(null, null)).createNtripAccount(2, "", future -> { });
    }

    @Test
    public void rtcmStreamsToListenersWithTheAccountsCredentials() throws Exception {
        manager(setting(null, null));
        Collector first = new Collector();
        Collector second = new Collector();

        // This overload takes 2 and an NMEA code, so the account is created before the stream
        // opens with its credentials.
        manager.requestRtcmUpdate(first, 31.2345, 121.4567, 2, "nmea-3");
        assertTrue(caster.awaitClients(1, 5000));
        UserInfo made = cloud.users().get(0);
        NtripCaster.Request request = caster.requests().get(0);
        assertEquals("GET /" + MOUNT + " HTTP/1.0", request.requestLine);
        assertEquals(made.getUserName(), request.user);
        assertEquals(made.getPassword(), request.password);
        // The User-Agent ends with the created account's id after TRACK_.
        assertEquals("NTRIP_QX TRACK_" + made.getId(), request.headers.get("User-Agent"));
        // The first GGA carries the position passed to requestRtcmUpdate.
        assertTrue(caster.awaitGga(1, 5000));
        assertNear(31.2345, 121.4567, caster.ggaLines().get(0));

        byte[] a = {(byte) 0xD3, 0x00, 0x13, 0x3E};
        byte[] b = {(byte) 0xD3, 0x00, 0x04, 0x4C, 0x11};
        caster.send(a);
        caster.send(b);
        // The two sends arrive as one stream of 4 + 5 = 9 bytes, in send order.
        await(() -> first.get().length == a.length + b.length);
        assertArrayEquals(new byte[] {(byte) 0xD3, 0x00, 0x13, 0x3E, (byte) 0xD3, 0x00, 0x04, 0x4C, 0x11},
                first.get());

        // sendGGA reports a new position on the open stream; it becomes the second GGA line, with
        // the west longitude negative.
        manager.sendGGA(30.5, -120.25);
        assertTrue(caster.awaitGga(2, 5000));
        assertNear(30.5, -120.25, caster.ggaLines().get(1));

        // a second listener on the running stream; then the first one leaves
        manager.requestRtcmUpdate(second, 30.5, -120.25);
        // After removal the first collector stays at 9 bytes while the second gets the 2 new ones,
        // so removeUpdate detaches one listener without closing the stream.
        manager.removeUpdate(first);
        caster.send(new byte[] {7, 8});
        await(() -> second.get().length == 2);
        assertEquals(9, first.get().length);

        // After close the byte 9 reaches no one: the caster sees its client leave and the second
        // collector stays at 2.
        manager.close();
        caster.send(new byte[] {9});
        assertTrue(caster.awaitNoClients(5000));
        assertEquals(2, second.get().length);
        // The 700 ms wait shows that no reconnect follows close: there is still no client and only
        // the original request.
        Thread.sleep(700);
        assertEquals(0, caster.clientCount());
        assertEquals(1, caster.requests().size());
    }

    @Test
    public void wrongPasswordGetsNoData() throws Exception {
        // The user exists on the cloud, but the setting holds a wrong password, so the caster's
        // check refuses the login.
        UserInfo user = cloud.createUser(appKey, 0, 0, 2, "nmea-4");
        Events events = new Events();
        PopEventBus.getDefault().register(events);
        try {
            manager(setting(user.getUserName(), "wrong"));
            Collector listener = new Collector();
            manager.requestRtcmUpdate(listener, 31.0, 121.0);

            assertTrue(caster.awaitRequests(1, 5000));
            assertFalse(caster.requests().get(0).accepted());
            // The refusal is posted on the default bus as TYPE_NTRIP_UNAUTHORIZED.
            await(() -> events.types.contains(EventTypeConstants.TYPE_NTRIP_UNAUTHORIZED));
            // send returns how many clients got the bytes; 0 means no stream was kept open after
            // the refusal.
            assertEquals(0, caster.send(new byte[] {1, 2, 3}));
            assertEquals(0, listener.get().length);
        } finally {
            // Unregistered in finally so later tests' events don't reach this collector.
            PopEventBus.getDefault().unregister(events);
        }
    }

    @Test
    public void casterWithoutLoginIsReachedWithoutCredentials() throws Exception {
        // Replaced by a caster with no login check.
        caster.stop();
        caster = NtripCaster.start(MOUNT, null);
        // The four-argument setting has no credentials, and the test checks that no Authorization
        // header is sent.
        manager(new WzNtripSetting("127.0.0.1", caster.port(), MOUNT, WzNtripSetting.RTCM3));
        Collector listener = new Collector();

        manager.requestRtcmUpdate(listener, 31.0, 121.0);

        assertTrue(caster.awaitClients(1, 5000));
        assertNull(caster.requests().get(0).headers.get("Authorization"));
        caster.send(new byte[] {5});
        await(() -> listener.get().length == 1);
    }

    @Test
    public void addWaypointsMakesATrackThenStoresThemUnderIt() throws Exception {
        manager(setting(null, null));
        Waypoint w1 = new Waypoint();
        w1.setLatitude(31.1);
        Waypoint w2 = new Waypoint();
        w2.setLatitude(31.2);

        // The manager creates a track under the app key on first use and stores both points under
        // it, sending 77 as ntripUserId.
        manager.addWaypoints(77L, new Waypoint[] {w1, w2});

        await(() -> cloud.requestCount("addWaypoints") == 1);
        Track track = cloud.tracks().values().iterator().next();
        assertEquals(appKey, track.getAppKey());
        assertEquals(2, cloud.waypoints(track.getTrackId()).size());
        assertEquals(31.2, cloud.waypoints(track.getTrackId()).get(1).getLatitude(), 1e-9);
        assertEquals("77", cloud.requests("addWaypoints").get(0).params.get("ntripUserId"));

        // The service lost the track: that batch is refused, the next one goes under a new track.
        cloud.forgetTracks();
        // The batch after forgetTracks is refused and the next one creates a new track holding
        // only w2, so there are three addWaypoints calls in all.
        manager.addWaypoints(77L, new Waypoint[] {w1});
        manager.addWaypoints(77L, new Waypoint[] {w2});
        await(() -> cloud.tracks().size() == 1
                && cloud.waypoints(cloud.tracks().keySet().iterator().next()).size() == 1);
        assertEquals(3, cloud.requestCount("addWaypoints"));
    }

    @Test
    public void rtcmRequestWhoseAccountFailsLeavesLaterRequestsWorking() throws Exception {
        // The first request's account creation fails on the limit. After the limit is raised, the
        // same request must still connect, so the failure leaves nothing blocking later requests.
        cloud.setUserLimit(0);
        manager(setting(null, null));
        Collector listener = new Collector();

        manager.requestRtcmUpdate(listener, 31.0, 121.0, 2, "nmea-5");
        await(() -> cloud.requestCount("createUser") == 1);
        cloud.setUserLimit(Integer.MAX_VALUE);
        manager.requestRtcmUpdate(listener, 31.0, 121.0, 2, "nmea-5");

        assertTrue(caster.awaitClients(1, 5000));
        caster.send(new byte[] {6});
        await(() -> listener.get().length == 1);
    }

    @Test(expected = WzException.class)
    public void addWaypointsWithoutWaypointsThrowsAtOnce() {
        // An empty waypoint array throws before any cloud call.
        manager(setting(null, null)).addWaypoints(77L, new Waypoint[0]);
    }
}
