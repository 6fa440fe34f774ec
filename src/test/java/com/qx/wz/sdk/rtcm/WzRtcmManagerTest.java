/*
 * Robolectric tests that drive WzRtcmManager against a CloudStub service and, where corrections
 * matter, an NtripCaster on the loopback address. They check the setup calls, correction
 * forwarding, retries, close, and the uploads of traffic, waypoints and logs. Setup and upload
 * work runs on Handler loopers pulled out of the manager by reflection, and the tests drive those
 * loopers' virtual clocks with shadowOf(...).idle/idleFor. Caster bytes arrive on real threads, so
 * the tests poll a ReadCounter with await instead. A test calls start(), then requestRtcmUpdate,
 * then idles the setup looper before anything reaches the cloud. The database singleton is emptied
 * in setUp, and each PopEventBus registration is removed in a finally block.
 */
package com.qx.wz.sdk.rtcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.pop.client.service.sdk.core.CloudLog;
import com.alibaba.pop.client.service.sdk.core.NetworkFlow;
import com.alibaba.pop.client.service.sdk.core.ServerConfig;
import com.alibaba.pop.client.service.sdk.loc.SdkLogInfo;
import com.alibaba.pop.client.service.sdk.loc.Waypoint;
import com.alibaba.pop.client.service.sdk.stub.CloudStub;
import com.cyrenex.android.common.db.RtcmDatabaseHelper;
import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.MessageEventFactory;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.util.network.NetworkManager;
import com.cyrenex.android.location.api.outloc.WzNtripSetting;
import com.cyrenex.android.location.impl.outloc.RtcmFetchAlgorithm;
import com.cyrenex.android.location.impl.outloc.RtcmSnippet;
import com.cyrenex.stub.ntrip.NtripCaster;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WzRtcmManagerTest {

    /**
     * Listener that ignores every snippet, for tests that need a running session but not the
     * corrections themselves.
     */
    private static final WzRtcmListener NO_LISTENER = snippet -> { };

    /**
     * Both the database helper and the manager are bound to this Robolectric application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudStub cloud;
    private WzRtcmManager manager;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh cloud, which tearDown stops after closing the manager.
        cloud = CloudStub.start().point();
        // The store is a process-wide singleton: start each test from empty tables.
        RtcmDatabaseHelper db = RtcmDatabaseHelper.getInstance(app);
        // Each table is emptied by querying at most 10000 of its rows and deleting the ones
        // returned.
        for (String table : new String[] {"way_points", "cloud_logs", "cloud_error_logs"}) {
            db.deleteRecords(table, db.queryRecords(table, 10000));
        }
        // Network traffic rows are keyed by track, so they are cleared one track id at a time
        // rather than by table.
        for (long track : db.queryNetworkTrafficsTrackIds()) {
            db.deleteNetworkTraffics(track);
        }
    }

    @After
    public void tearDown() {
        // The manager is null when a test failed or ended before calling start().
        if (manager != null) {
            manager.close();
        }
        cloud.stop();
    }

    /**
     * Registers the app key with the cloud under the secret "secret-" + appKey, then builds the
     * manager with the same pair. Tests that need no caster pass port 1, where none is started.
     */
    private WzRtcmManager start(String appKey, int casterPort) {
        cloud.setSecret(appKey, "secret-" + appKey);
        manager = WzRtcmFactory.getWzRtcmManager(app, appKey, "secret-" + appKey,
                new WzNtripSetting("127.0.0.1", casterPort, "RTCM32", "RTCM3"));
        return manager;
    }

    private Looper setupLooper() {
        // Reads the private mHandler by reflection, so renaming that field breaks every test. The
        // setup passes run on this looper.
        return ((Handler) ReflectionHelpers.getField(manager, "mHandler")).getLooper();
    }

    private Looper uploaderLooper() {
        Object uploader = ReflectionHelpers.getField(manager, "mBatchUploader");
        // The uploader is a nested object of the manager, and its own mHandler carries the upload
        // work.
        return ((Handler) ReflectionHelpers.getField(uploader, "mHandler")).getLooper();
    }

    /** Runs what is due on the uploader thread, then lets its 800 ms upload delay pass. */
    private void upload() {
        shadowOf(uploaderLooper()).idle();
        // Advances that looper's fake clock so the delayed upload actually fires. A plain idle()
        // only queues it.
        shadowOf(uploaderLooper()).idleFor(Duration.ofMillis(800));
    }

    /**
     * Polls in real time every 10 ms and fails after 5000 ms. It is used for work on socket
     * threads that idling a looper cannot drive.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Collects the bytes a listener gets. */
    private static class Collector implements WzRtcmListener {
        /**
         * StringBuffer is synchronized, because snippets are appended on the reading thread while
         * the test thread reads the result.
         */
        final StringBuffer got = new StringBuffer();

        @Override
        public void onRtcmDatachanged(RtcmSnippet snippet) {
            // Only getCount bytes from getOffset are decoded, with the default charset. The tests
            // relay single ASCII letters, so one byte gives one character.
            got.append(new String(snippet.getBuffer(), snippet.getOffset(), snippet.getCount()));
        }
    }

    /** Counts the bytes the fetch algorithm has read and handed on (its event 11 IN_NTRIP). */
    public static class ReadCounter {
        /**
         * Atomic because the bus delivers from the reading thread while await polls from the test
         * thread.
         */
        final AtomicLong bytes = new AtomicLong();

        public void onEvent(MessageEvent event) {
            if (event.getType() == 11 && RtcmFetchAlgorithm.IN_NTRIP.equals(event.getMessage())) {
                // The event's extra must be a decimal string of the byte count, or parseLong
                // throws inside the bus delivery.
                bytes.addAndGet(Long.parseLong((String) event.getExtra()));
            }
        }
    }

    /** Holds the given thread at its first traffic event (event 11) until released. */
    public static class Gate {
        final CountDownLatch reached = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * The thread to hold. Events posted on any other thread pass through untouched.
         */
        final Thread thread;

        Gate(Thread thread) {
            this.thread = thread;
        }

        public void onEvent(MessageEvent event) throws InterruptedException {
            // The reached count guards the hold so it happens only once: later type-11 events on
            // the same thread are not blocked.
            if (event.getType() == 11 && Thread.currentThread() == thread && reached.getCount() > 0) {
                reached.countDown();
                // Blocks the held thread until the test counts down release. The finally block
                // counts it down again so a failed test never leaves the thread parked.
                release.await();
            }
        }
    }

    /** The caster relays bytes; returns once the SDK has read and dispatched them. */
    private static void relay(NtripCaster caster, ReadCounter reads, String bytes) throws Exception {
        // The count is taken before sending, so the wait covers only this chunk. send returns the
        // number of connected clients that got it, and 1 is expected.
        long before = reads.bytes.get();
        assertEquals(1, caster.send(bytes.getBytes()));
        await(() -> reads.bytes.get() >= before + bytes.length());
    }

    @Test
    public void relaysCorrectionsWhileGgaKeepsComing() throws Exception {
        // The caster checks each login against the cloud's records through cloud::checkUser.
        NtripCaster caster = NtripCaster.start("RTCM32", cloud::checkUser);
        ReadCounter reads = new ReadCounter();
        PopEventBus.getDefault().register(reads);
        try {
            Collector a = new Collector();
            Collector b = new Collector();
            start("rtcm-relay", caster.port()).requestRtcmUpdate(a, 31, 121, null);
            // One setup pass on the setup looper makes each of checkVersion, createUser and
            // createTrack exactly once.
            shadowOf(setupLooper()).idle();
            for (String api : new String[] {"checkVersion", "createUser", "createTrack"}) {
                assertEquals(api, 1, cloud.requestCount(api));
            }
            assertTrue(caster.awaitClients(1, 5000));
            // The first bytes read are the caster's reply header, which shows the connection is up
            // before any relay.
            await(() -> reads.bytes.get() > 0);
            WzRtcmAccount account = manager.getRtcmAccount();
            NtripCaster.Request request = caster.requests().get(0);
            assertTrue(request.accepted());
            assertEquals(account.getWzNtripUserName(), request.user);
            assertEquals(account.getWzNtrippd(), request.password);

            // Forwarding stays on while sendGGA comes within 2.5 s, and stops 2.5 s after the last.
            relay(caster, reads, "A");
            // Trace on the fake clock: A is relayed at 0 ms. The sendGGA at 2000 ms keeps
            // forwarding open until 4500 ms, so B at 4000 ms passes. C at 4500 ms is dropped, and
            // the next sendGGA reopens forwarding for D.
            shadowOf(setupLooper()).idleFor(Duration.ofMillis(2000));
            manager.sendGGA(31.001, 121);
            shadowOf(setupLooper()).idleFor(Duration.ofMillis(2000));
            relay(caster, reads, "B");
            shadowOf(setupLooper()).idleFor(Duration.ofMillis(500));
            relay(caster, reads, "C");
            manager.sendGGA(31.002, 121);
            relay(caster, reads, "D");
            assertEquals("ABD", a.got.toString());
            // Three GGA lines reach the caster: the one from requestRtcmUpdate and the two from
            // sendGGA. Index 2 is the latest, at 31.002.
            assertTrue(caster.awaitGga(3, 5000));
            assertEquals(31.002, NtripCaster.ggaPosition(caster.ggaLines().get(2))[0], 1e-6);

            // The clock is not advanced after the last sendGGA, so forwarding is still open for E
            // and F.
            manager.requestRtcmUpdate(b, 31, 121, null);
            shadowOf(setupLooper()).idle();
            relay(caster, reads, "E");
            manager.removeUpdate(a);
            relay(caster, reads, "F");
            manager.close();
            // G is still read and counted, yet reaches neither listener. The caster then loses its
            // client.
            relay(caster, reads, "G");
            assertTrue(caster.awaitNoClients(5000));
            assertEquals("ABDE", a.got.toString());
            assertEquals("EF", b.got.toString());
        } finally {
            PopEventBus.getDefault().unregister(reads);
            caster.stop();
        }
    }

    @Test
    public void ntripTrafficReachesTheCloudUnderTheRunsTrack() throws Exception {
        // With a null user check the caster does not test credentials.
        NtripCaster caster = NtripCaster.start("RTCM32", null);
        // Registered after the manager's uploader, so a read counted here is already queued there.
        ReadCounter reads = new ReadCounter();
        start("rtcm-traffic", caster.port()).requestRtcmUpdate(NO_LISTENER, 31, 121, null);
        PopEventBus.getDefault().register(reads);
        try {
            shadowOf(setupLooper()).idle();
            // Setup made exactly one track, so the first key is this run's track.
            long trackId = cloud.tracks().keySet().iterator().next();
            await(() -> reads.bytes.get() > 0);
            // 60 rows make a batch: the header read and the first GGA, then 30 GGAs and 30 reads.
            for (int i = 0; i < 30; i++) {
                manager.sendGGA(31, 121);
                relay(caster, reads, "0123456789");
            }
            assertTrue(caster.awaitGga(31, 5000));
            upload();

            // Each GGA line is counted with 2 extra bytes for the CRLF that ends it on the wire.
            // With 31 lines, that adds 62 bytes to their lengths.
            long sent = 0;
            for (String gga : caster.ggaLines()) {
                sent += gga.length() + 2;
            }
            // Flows of one category may arrive split over several rows, so their sizes are summed
            // per category before comparing.
            Map<String, Long> uploaded = new HashMap<>();
            for (NetworkFlow flow : cloud.networkFlows()) {
                if (flow.getTrackId() == trackId) {
                    uploaded.merge(flow.getCategory(), flow.getFlowSize(), Long::sum);
                }
            }
            // Inbound is the caster's reply header plus its blank line, then 30 chunks of 10
            // bytes, which adds 300 bytes to the header. Outbound is the GGA byte total computed
            // above.
            assertEquals(Map.of(RtcmFetchAlgorithm.IN_NTRIP,
                    (long) (NtripCaster.ICY_OK + "\r\n\r\n").length() + 30 * 10,
                    RtcmFetchAlgorithm.OUT_NTRIP, sent), uploaded);
        } finally {
            PopEventBus.getDefault().unregister(reads);
            caster.stop();
        }
    }

    @Test
    public void setupRetriesEverySecondUntilCheckVersionSucceeds() throws Exception {
        // The first two checkVersion calls fail and the third answers with code 0.
        cloud.setFailures("checkVersion", 2);
        start("rtcm-retry", 1).requestRtcmUpdate(NO_LISTENER, 31, 121, null);
        // The first pass runs at 0 ms, fails, and schedules its retry 1000 ms later.
        shadowOf(setupLooper()).idle();
        assertEquals(1, cloud.requestCount("checkVersion"));

        // At 999 ms the retry is still pending. One more millisecond runs the second pass, and one
        // further second runs the third, which succeeds.
        shadowOf(setupLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(1, cloud.requestCount("checkVersion"));
        shadowOf(setupLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(2, cloud.requestCount("checkVersion"));
        shadowOf(setupLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, cloud.requestCount("checkVersion"));
        shadowOf(setupLooper()).idleFor(Duration.ofSeconds(3));

        // The third answer had code 0: no further pass; the track is made once, the user each pass.
        assertEquals(3, cloud.requestCount("checkVersion"));
        assertEquals(1, cloud.requestCount("createTrack"));
        assertEquals(3, cloud.requestCount("createUser"));
        // The account holds the name of the first user the cloud recorded, even though createUser
        // ran three times.
        assertEquals(cloud.users().get(0).getUserName(), manager.getRtcmAccount().getWzNtripUserName());
    }

    @Test
    public void closeDuringAFailingSetupPassEndsTheRetries() throws Exception {
        // With 100 failures, every pass in this test fails.
        cloud.setFailures("checkVersion", 100);
        start("rtcm-close", 1);
        // The gate must be registered before requestRtcmUpdate, or the first type-11 event on the
        // setup thread could pass before the hold is in place.
        Gate gate = new Gate(setupLooper().getThread());
        PopEventBus.getDefault().register(gate);
        try {
            manager.requestRtcmUpdate(NO_LISTENER, 31, 121, null);
            // the pass has checkVersion's failed answer in hand when close() comes
            assertTrue(gate.reached.await(5, TimeUnit.SECONDS));
            manager.close();
            gate.release.countDown();
            // the pass fails and posts its retry; the setup thread ends, so the retry never runs
            await(() -> cloud.requestCount("createTrack") == 1);
            // The setup thread must end within 5 s of close().
            gate.thread.join(5000);
            assertFalse(gate.thread.isAlive());
        } finally {
            gate.release.countDown();
            PopEventBus.getDefault().unregister(gate);
        }
    }

    @Test
    public void userFacingErrorReachesTheCloudAndUploadsGoOn() throws Exception {
        // a null listener is an error meant for the user (NTRIP_ALGORITHM_RTCMLISTENER_NULL)
        start("rtcm-user-error", 1).requestRtcmUpdate(null, 31, 121, null);
        shadowOf(setupLooper()).idle();
        // The first upload carries the listener error. The error posted next on the bus shows a
        // later upload still goes out.
        upload();
        PopEventBus.getDefault().post(MessageEventFactory.obtain(RtcmCodeEnum.NTRIP_UNKNOWN_ERROR, "later"));
        upload();
        List<String> contents = new ArrayList<>();
        for (SdkLogInfo info : cloud.sdkLogInfos()) {
            contents.add(info.getLogContent());
        }
        // Log content is the code name, a comma, then the message.
        assertTrue(contents.toString(), contents.contains("NTRIP_ALGORITHM_RTCMLISTENER_NULL,WzRtcmListener is null"));
        assertTrue(contents.toString(), contents.contains("NTRIP_UNKNOWN_ERROR,later"));
    }

    @Test
    public void logsTheServerRefusedAreSentOnTheNextPass() throws Exception {
        start("rtcm-log-retry", 1).requestRtcmUpdate(NO_LISTENER, 31, 121, null);
        shadowOf(setupLooper()).idle();
        // Only the first addCloudLog and the first addSdkLogInfo calls are refused. Both setters
        // are chained on the returned cloud.
        cloud.setFailures("addCloudLog", 1).setFailures("addSdkLogInfo", 1);
        for (int i = 0; i < 100; i++) {
            PopEventBus.getDefault().post(MessageEventFactory.obtain(RtcmCodeEnum.NTRIP_ALGORITHM_SENDGGA, "n" + i));
        }
        PopEventBus.getDefault().post(MessageEventFactory.obtain(RtcmCodeEnum.NTRIP_UNKNOWN_ERROR, "first"));
        upload();
        // Both log kinds were tried once in the first upload and refused.
        assertEquals(1, cloud.requestCount("addCloudLog"));
        assertEquals(1, cloud.requestCount("addSdkLogInfo"));

        PopEventBus.getDefault().post(MessageEventFactory.obtain(RtcmCodeEnum.NTRIP_ALGORITHM_SENDGGA, "n100"));
        PopEventBus.getDefault().post(MessageEventFactory.obtain(RtcmCodeEnum.NTRIP_UNKNOWN_ERROR, "second"));
        upload();
        // After the second upload 101 counted rows are waiting. The test expects 100 of them on
        // the cloud, n0 among them, which shows the refused rows were kept and sent again.
        assertEquals(100, cloud.cloudLogs().size());
        assertTrue(cloud.cloudLogs().stream().anyMatch(log -> "n0".equals(log.getMessage())));
        assertEquals(2, cloud.sdkLogInfos().size());
        // The refused "first" error arrives ahead of "second", so order is kept across the retry.
        assertEquals("NTRIP_UNKNOWN_ERROR,first", cloud.sdkLogInfos().get(0).getLogContent());
    }

    @Test
    public void telemetryReachesTheCloudInBatches() throws Exception {
        ServerConfig config = CloudStub.defaultServerConfig();
        // A fix is kept only when it is at least 50 m from the last kept one, or when 10 s have
        // passed.
        config.setQuickUploadLocationSecond(10);
        config.setQuickUploadMinDistance(50f);
        cloud.setServerConfig(config);
        start("rtcm-telemetry", 1).requestRtcmUpdate(NO_LISTENER, 31, 121, null);
        shadowOf(setupLooper()).idle();
        long trackId = cloud.tracks().keySet().iterator().next();
        long userId = manager.getRtcmAccount().getWzNtripUserId();

        // Every second fix is 10 m (0.0001 deg) from the last kept one, within 10 s: dropped.
        for (int i = 0; i < 10; i++) {
            // The first fix of each pair is 0.001 deg (about 111 m) past the last kept fix, so it
            // is kept. The tenth kept fix, i = 9, is at 31.009.
            manager.sendGGA(31 + i * 0.001, 121);
            manager.sendGGA(31 + i * 0.001 + 0.0001, 121);
        }
        upload();
        // All ten kept waypoints go out in a single addWaypoints call.
        assertEquals(1, cloud.requestCount("addWaypoints"));
        List<Waypoint> waypoints = cloud.waypoints(trackId);
        assertEquals(10, waypoints.size());
        assertEquals(31.009, waypoints.get(9).getLatitude(), 1e-9);

        for (int i = 0; i < 100; i++) {
            PopEventBus.getDefault().post(MessageEventFactory.obtain(RtcmCodeEnum.NTRIP_ALGORITHM_SENDGGA, "n" + i));
        }
        upload();
        assertEquals(1, cloud.requestCount("addCloudLog"));
        List<CloudLog> logs = cloud.cloudLogs();
        assertEquals(100, logs.size());
        // Cloud log rows are tagged with this run's track.
        assertEquals(trackId, logs.get(99).getTrackId());

        PopEventBus.getDefault().post(MessageEventFactory.obtain(RtcmCodeEnum.NTRIP_UNKNOWN_ERROR, "no header"));
        upload();
        assertEquals(1, cloud.requestCount("addSdkLogInfo"));
        SdkLogInfo info = cloud.sdkLogInfos().get(0);
        assertEquals("NTRIP_UNKNOWN_ERROR,no header", info.getLogContent());
        // The SDK log info carries the NTRIP user id as its id, plus the app key.
        assertEquals(userId, info.getId());
        assertEquals("rtcm-telemetry", info.getAppKey());
    }

    @Test
    public void connectivityBroadcastFetchesTheServerConfigAhead() throws Exception {
        start("rtcm-network", 1);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(app.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // Reads NetworkManager's private mHandler, as named by getIntance, to drive the looper
        // that handles connectivity changes.
        Looper networkLooper = ((Handler) ReflectionHelpers.getField(NetworkManager.getIntance(), "mHandler")).getLooper();
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The main looper delivers the broadcast. The network looper then runs the reaction to it.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(networkLooper).idle();
        // With no active network, nothing is fetched.
        assertEquals(0, cloud.requestCount("checkVersion"));

        shadowOf(cm).setActiveNetworkInfo(connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(networkLooper).idle();
        // Regaining a network fetches the server config once, before any update has been
        // requested.
        assertEquals(1, cloud.requestCount("checkVersion"));

        manager.requestRtcmUpdate(NO_LISTENER, 31, 121, null);
        shadowOf(setupLooper()).idle();
        assertEquals(1, cloud.requestCount("createTrack"));
        // The setup pass makes its track without a second checkVersion, so the config fetched
        // ahead is reused.
        assertEquals(1, cloud.requestCount("checkVersion"));
        assertNotNull(manager.getRtcmAccount());
    }
}
