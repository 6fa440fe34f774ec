package com.cyrenex.android.location.impl.outloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.pop.client.service.sdk.core.CloudLog;
import com.alibaba.pop.client.service.sdk.core.NetworkFlow;
import com.alibaba.pop.client.service.sdk.core.ServerConfig;
import com.alibaba.pop.client.service.sdk.core.Track;
import com.alibaba.pop.client.service.sdk.loc.Waypoint;
import com.alibaba.pop.client.service.sdk.stub.CloudStub;
import com.cyrenex.android.common.db.WzDatabaseHelper;
import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.vo.UserInfo;
import com.cyrenex.android.location.WzSDKManagerFactory;
import com.cyrenex.android.location.api.WzSdkConfig;
import com.cyrenex.android.location.api.outloc.WzChipDiffConfig;
import com.cyrenex.android.location.api.outloc.WzNtripSetting;
import com.cyrenex.android.location.api.outloc.WzOutLocation;
import com.cyrenex.android.location.api.outloc.WzOutLocationListener;
import com.cyrenex.android.location.api.outloc.WzOutLocationManager;
import com.cyrenex.android.location.api.outloc.WzRtkConfig;
import com.cyrenex.android.location.impl.WzLocationUpload;
import com.cyrenex.android.location.impl.WzLogUpload;
import com.cyrenex.android.location.impl.outloc.bt.stub.BluetoothReceiver;
import com.cyrenex.android.location.impl.outloc.nmea.NmeaProcessorTest;
import com.cyrenex.android.location.impl.rpc.SDKService;
import com.cyrenex.android.net.POPClient;
import com.cyrenex.android.net.POPClientPolicy;
import com.cyrenex.stub.ntrip.NtripCaster;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Runs of the Bluetooth receiver techs (RTK, CHIP_DIFF) through the factory, and their upload workers. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothReceiverRunTest {

    public static class Events {
        final List<Integer> types = new CopyOnWriteArrayList<>();

        public void onEvent(MessageEvent event) {
            types.add(event.getType());
        }
    }

    private final Events events = new Events();
    private final BlockingQueue<WzOutLocation> fixes = new LinkedBlockingQueue<>();
    private final WzOutLocationListener listener = new WzOutLocationListener() {
        public void onLocationChanged(WzOutLocation location) {
            fixes.add(location);
        }

        public void onStatusChanged(int status) {
        }
    };
    private CloudStub cloud;
    private NtripCaster caster;
    private BluetoothReceiver receiver;
    private WzOutLocationManager manager;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStub.start().point();
        PopEventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        if (manager != null) {
            manager.close();
        }
        if (receiver != null) {
            receiver.detach();
        }
        if (caster != null) {
            caster.stop();
        }
        PopEventBus.getDefault().unregister(events);
        cloud.stop();
    }

    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    private void start(WzSdkConfig config) throws InterruptedException {
        manager = WzSDKManagerFactory.getWzOutLocationManager(RuntimeEnvironment.getApplication(), config);
        shadowOf(Looper.getMainLooper()).idle(); // the track and the algorithm's start
        manager.requestLocationUpdates(0, 0, listener, null, null);
        assertTrue("receiver connected", receiver.awaitConnected(5000));
    }

    /** A CHIP_DIFF run whose NTRIP account the manager prepares, connected to the caster. */
    private void startChipDiff(String appKey, String address, ServerConfig serverConfig) throws Exception {
        cloud.setServerConfig(serverConfig);
        caster = NtripCaster.start("RTCM32", cloud::checkUser);
        receiver = BluetoothReceiver.attach(address);
        start(new WzChipDiffConfig(appKey, null, "user", 7L, 8L, 1, address,
                new WzNtripSetting(caster.host(), caster.port(), "RTCM32", "RTCM3")));
        assertTrue("NTRIP client accepted", caster.awaitClients(1, 5000));
    }

    @Test
    public void rtkReceiverLinesBecomeOneFix() throws Exception {
        receiver = BluetoothReceiver.attach("00:11:22:33:44:01");
        start(new WzRtkConfig("bt-rtk", null, "user", "00:11:22:33:44:01"));
        receiver.sendLine(NmeaProcessorTest.sentence("GPGGA,083015.00,3112.0912,N,12123.5532,E,4,14,0.7,12.5,M,8.1,M,1.0,0001"));
        receiver.sendLine(NmeaProcessorTest.sentence("GPRMC,083015.20,A,3112.0912,N,12123.5532,E,10.0,350.0,150324,,,D"));

        WzOutLocation fix = fixes.poll(3, TimeUnit.SECONDS);
        assertNotNull(fix);
        assertEquals(31 + 12.0912 / 60, fix.getLatitude(), 1e-9);
        assertEquals(121 + 23.5532 / 60, fix.getLongitude(), 1e-9);
        assertEquals(12.5, fix.getAltitude(), 1e-9);
        assertEquals("RTK", fix.getExtraMap().get(WzOutLocation.FIX_QUALITY));
        assertEquals(30615200L, fix.getTime() % 86400000L);
        assertEquals(10.0 * 1852 / 3600, fix.getSpeed(), 1e-4);
        assertEquals(350.0f, fix.getBearing(), 1e-4);

        // The receiver goes away and comes back: reconnecting (304), connected again (305).
        receiver.dropConnection();
        assertTrue(await(() -> events.types.contains(305), 5000));
        manager.close();
        assertTrue(await(() -> events.types.contains(303), 3000));
        assertEquals(List.of(300, 301, 304, 305, 302, 303), bluetoothEvents());
    }

    private List<Integer> bluetoothEvents() {
        List<Integer> bt = new CopyOnWriteArrayList<>();
        for (int type : events.types) {
            if (type >= 300 && type <= 305) {
                bt.add(type);
            }
        }
        return bt;
    }

    @Test
    public void chipDiffBoxGetsCorrectionsAndGivesFixes() throws Exception {
        String address = "00:11:22:33:44:02";
        startChipDiff("bt-chip", address, new ServerConfig());

        // The account the manager made on the cloud, cached locally, logs in at the caster.
        UserInfo user = cloud.users().get(0);
        assertEquals(address, user.getMacAddress());
        UserInfo cached = WzDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getUserInfo("bt-chip", address);
        assertEquals(user.getUserName(), cached.getUserName());
        Track track = cloud.tracks().values().iterator().next();
        assertEquals(user.getId(), track.getNtipUserId());
        NtripCaster.Request request = caster.requests().get(0);
        assertEquals(user.getUserName(), request.user);
        assertEquals("NTRIP_QX TRACK_" + track.getTrackId(), request.headers.get("user-agent"));

        receiver.sendLine(NmeaProcessorTest.sentence("NAV,083015.00,3112.0912,N,12123.5532,E,15.3,M,0.52,123.4,150324,19,9,12, 0.8,2,D,00,35,20,7"));
        WzOutLocation fix = fixes.poll(3, TimeUnit.SECONDS);
        assertNotNull(fix);
        assertEquals(31 + 12.0912 / 60, fix.getLatitude(), 1e-9);
        assertEquals(15.3, fix.getAltitude(), 1e-9);
        assertEquals("DGPS", fix.getExtraMap().get(WzOutLocation.FIX_QUALITY));
        assertEquals("19", fix.getExtraMap().get(WzOutLocation.SATELLITES_IN_USE));

        // A GGA at the box's position reaches the caster; the caster's corrections reach the box.
        assertTrue(caster.awaitGga(1, 3000));
        double[] gga = NtripCaster.ggaPosition(caster.ggaLines().get(0));
        assertEquals(fix.getLatitude(), gga[0], 1e-6);
        assertEquals(fix.getLongitude(), gga[1], 1e-6);
        byte[] rtcm = "\u00d3\u0000\u0013correction-frame-1".getBytes(StandardCharsets.ISO_8859_1);
        assertEquals(1, caster.send(rtcm));
        assertTrue(receiver.awaitWritten(rtcm, 3000));
    }

    @Test
    public void casterRefusingTheAccountPosts402() throws Exception {
        caster = NtripCaster.start("RTCM32", (user, password) -> false);
        receiver = BluetoothReceiver.attach("00:11:22:33:44:03");
        start(new WzChipDiffConfig("bt-chip-401", null, "user", 7L, 8L, 1, "00:11:22:33:44:03",
                new WzNtripSetting(caster.host(), caster.port(), "RTCM32", "RTCM3")));
        assertTrue(await(() -> events.types.contains(402), 5000));
    }

    @Test
    public void positionBeforeTheCasterAcceptsStillGetsAGgaOut() throws Exception {
        String address = "00:11:22:33:44:05";
        AtomicBoolean open = new AtomicBoolean();
        caster = NtripCaster.start("RTCM32", (user, password) -> open.get());
        receiver = BluetoothReceiver.attach(address);
        start(new WzChipDiffConfig("bt-chip-late", null, "user", 7L, 8L, 1, address,
                new WzNtripSetting(caster.host(), caster.port(), "RTCM32", "RTCM3")));
        String nav = NmeaProcessorTest.sentence("NAV,083015.00,3112.0912,N,12123.5532,E,15.3,M,0.52,123.4,150324,19,9,12, 0.8,2,D,00,35,20,7");
        assertTrue(caster.awaitRequests(1, 5000)); // refused: the client tries again
        receiver.sendLine(nav);
        assertNotNull(fixes.poll(3, TimeUnit.SECONDS));

        open.set(true);
        assertTrue(caster.awaitClients(1, 5000));
        receiver.sendLine(nav);
        assertTrue(caster.awaitGga(1, 3000));
    }

    @Test
    public void chipDiffRunUploadsFixesEventsAndTraffic() throws Exception {
        ServerConfig config = new ServerConfig();
        config.setNeedUploadLog(true);
        config.setNeedUploadLocation(true);
        config.setUploadLogSecond(1);
        config.setUploadLocationSecond(1);
        startChipDiff("bt-upload", "00:11:22:33:44:04", config);
        long trackId = cloud.tracks().keySet().iterator().next();

        receiver.sendLine(NmeaProcessorTest.sentence("NAV,083015.00,3112.0912,N,12123.5532,E,15.3,M,0.52,123.4,150324,19,9,12, 0.8,2,D,00,35,20,7"));
        assertTrue(caster.awaitGga(1, 3000));
        caster.send(new byte[] {(byte) 0xd3, 0, 4, 1, 2, 3, 4});

        // (Points other runs left in the shared database may come along.)
        assertTrue("waypoint", await(() -> cloud.waypoints(trackId).stream().anyMatch(
                w -> w.getTrackId() == trackId && Math.abs(w.getLatitude() - (31 + 12.0912 / 60)) < 1e-9), 5000));
        assertTrue("cloud log", await(() -> hasLog(trackId, "BLUETOOTH_CONNECTED_BY_USER"), 5000));
        assertTrue("traffic", await(() -> hasFlow(trackId, "IN_NTRIP") && hasFlow(trackId, "OUT_NTRIP"), 5000));

        manager.close();
        manager = null;
        assertTrue("upload workers stopped", await(() -> !uploadWorkersAlive(), 4000));
    }

    private static Track track(long id) {
        Track track = new Track();
        track.setTrackId(id);
        return track;
    }

    private static UserInfo user() {
        UserInfo user = new UserInfo();
        user.setId(7L);
        return user;
    }

    @Test
    public void logUploadSendsTheTrafficOfItsOwnSendLater() throws Exception {
        POPClientPolicy policy = POPClientPolicy.CLIENT_POLICY.clone();
        policy.protocol = "rest";
        policy.appKey = "upload-traffic";
        SDKService service = new POPClient(RuntimeEnvironment.getApplication(), policy).getProxy(SDKService.class);
        ServerConfig config = CloudStub.defaultServerConfig();
        config.setUploadLogSecond(1);
        WzLogUpload upload = new WzLogUpload("upload-traffic", user(), service, config, track(880001L),
                WzDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()));
        PopEventBus.getDefault().post(new MessageEvent(11, "IN_NTRIP", "100"));
        upload.start();
        try {
            // The send of the 100 NTRIP bytes writes its own request (OUT): that goes in a later send.
            assertTrue(await(() -> flowIndex(880001L, "IN_NTRIP", -1) >= 0, 5000));
            int first = flowIndex(880001L, "IN_NTRIP", -1);
            assertEquals(100, cloud.networkFlows().get(first).getFlowSize());
            assertTrue(await(() -> flowIndex(880001L, "OUT", first) > first, 5000));
        } finally {
            upload.gracefullyStop();
        }
    }

    /** Index of the first flow of the track and category after index from, or -1. */
    private int flowIndex(long trackId, String category, int from) {
        List<NetworkFlow> flows = cloud.networkFlows();
        for (int i = from + 1; i < flows.size(); i++) {
            if (flows.get(i).getTrackId() == trackId && category.equals(flows.get(i).getCategory())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void locationUploadStoresFixesAfterOneWithoutQuality() {
        WzDatabaseHelper db = WzDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        WzLocationUpload upload = new WzLocationUpload("upload-points", user(), null,
                CloudStub.defaultServerConfig(), track(880002L), db);
        upload.onEvent(new MessageEvent(100, null, fix(0, 31.0, Map.of("trip", "a"))));
        upload.onEvent(new MessageEvent(100, null, fix(20000, 31.1, Map.of(WzOutLocation.FIX_QUALITY, "DGPS"))));
        upload.onEvent(new MessageEvent(100, null, fix(40000, 31.2, Map.of(WzOutLocation.FIX_QUALITY, "DGPS"))));

        List<WzDatabaseHelper.Record> stored = new ArrayList<>();
        for (WzDatabaseHelper.Record r : db.selectRecords("T_WAY_POINT", 1000)) {
            if (JSON.parseObject(r.jsonValue, Waypoint.class).getTrackId() == 880002L) {
                stored.add(r);
            }
        }
        db.deleteRecords("T_WAY_POINT", stored);
        assertEquals(3, stored.size());
    }

    private static WzOutLocation fix(long time, double latitude, Map<String, String> extras) {
        Location l = new Location("gps");
        l.setTime(time);
        l.setLatitude(latitude);
        l.setLongitude(121.0);
        WzOutLocation location = new WzOutLocation(l);
        location.setExtraMap(new HashMap<>(extras));
        return location;
    }

    private boolean hasLog(long trackId, String code) {
        for (CloudLog log : cloud.cloudLogs()) {
            if (log.getTrackId() == trackId && code.equals(log.getCode())) {
                return true;
            }
        }
        return false;
    }

    private boolean hasFlow(long trackId, String category) {
        for (NetworkFlow flow : cloud.networkFlows()) {
            if (flow.getTrackId() == trackId && category.equals(flow.getCategory()) && flow.getFlowSize() > 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean uploadWorkersAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ((t instanceof WzLogUpload || t instanceof WzLocationUpload) && t.isAlive()) {
                return true;
            }
        }
        return false;
    }
}
