/*
 * Calls the POP client's proxy services against a local CloudStub that checks request signatures,
 * stores tracks and waypoints, and can drop or cache replies. client(secret) builds a client for
 * key app-1; with the stub's secret set in setUp, s3cret signs correctly and any other secret does
 * not. Proxies are built from annotated interfaces, and the stub's request log shows which
 * parameters were actually sent. The stub is started before every test and stopped after it.
 */
package com.cyrenex.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.pop.client.service.sdk.core.ServerConfig;
import com.alibaba.pop.client.service.sdk.core.Track;
import com.alibaba.pop.client.service.sdk.core.VersionResult;
import com.alibaba.pop.client.service.sdk.loc.TrackResult;
import com.alibaba.pop.client.service.sdk.loc.Waypoint;
import com.alibaba.pop.client.service.sdk.stub.CloudStub;
import com.cyrenex.android.location.impl.rpc.SDKLocationService;
import android.os.Environment;

import com.cyrenex.android.cache.Cache;
import com.cyrenex.android.cache.ChocolateCache;
import com.cyrenex.android.location.impl.rpc.SDKService;
import com.cyrenex.android.net.annotation.API;
import com.cyrenex.android.net.annotation.APIParameter;
import com.cyrenex.android.net.connector.NetworkFlowStat;
import com.ut.device.UTDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class POPClientTest {

    @API
    public interface CachedVersionService {
        @com.cyrenex.android.net.annotation.Cache(Cache.TRAVELERS_CACHE)
        @API("checkVersion")
        VersionResult check(@APIParameter("sdkVersion") String sdkVersion);
    }

    private CloudStub cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStub.start().point().setSecret("app-1", "s3cret");
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private POPClient client(String secret) {
        // Cloned, so setting the key and secret leaves the shared CLIENT_POLICY unchanged for
        // other tests.
        POPClientPolicy policy = POPClientPolicy.CLIENT_POLICY.clone();
        policy.appKey = "app-1";
        policy.appSecret = secret;
        return new POPClient(RuntimeEnvironment.getApplication(), policy);
    }

    @Test
    public void checkVersionReturnsTheServiceAnswer() {
        ServerConfig config = CloudStub.defaultServerConfig();
        config.setUploadLogSecond(42);
        // A minimum of 1.2 against the 1.4.0 sent means no upgrade, and the config's 42 comes back
        // in the result.
        cloud.setMinSdkVersion("1.2").setServerConfig(config);

        VersionResult r = client("s3cret").getProxy(SDKService.class).checkVersion("1.4.0");

        assertEquals(0, r.getCode());
        assertFalse(r.isUpgradeRequired());
        assertEquals(42, r.getServerConfig().getUploadLogSecond());
        // The stub's request log shows the sdkVersion parameter was sent as given.
        assertEquals("1.4.0", cloud.requests("checkVersion").get(0).params.get("sdkVersion"));
    }

    @Test
    public void wrongSecretThrowsWithTheServerMessage() {
        try {
            client("wrong").getProxy(SDKService.class).checkVersion("1.4.0");
            fail();
        } catch (RuntimeException e) {
            // The message carries both the 403 status and the server's own text.
            assertTrue(e.getMessage(), e.getMessage().contains("403")
                    && e.getMessage().contains("invalid signature for app key app-1"));
        }
    }

    @Test(expected = RuntimeException.class)
    public void stoppedServerThrows() {
        // With the stub down the call cannot connect, and the proxy reports this as a
        // RuntimeException.
        cloud.stop();
        client("s3cret").getProxy(SDKService.class).checkVersion("1.4.0");
    }

    @Test
    public void objectsAndArraysTravelAsJsonUnderTheSignature() {
        SDKLocationService service = client("s3cret").getProxy(SDKLocationService.class);
        Track track = new Track();
        track.setCreateTime(new Date(1500000000000L));
        track.setSdkVersion("1.4.0");
        // The Track object travels as JSON, and the null app key is left out of the request, as
        // checked below.
        TrackResult t = service.createTrack(null, 7L, track);
        long trackId = t.getData().getTrackId();
        Waypoint wp = new Waypoint(7L, trackId, 1500000001000L, 31.2, 121.4, 12.5, 1.5f, 90f,
                new Date(), 4, 12, 6, 10, 0.9, 2, "Q", null, 0, 0, 3);

        assertEquals(0, service.addWaypoints("app-1", 7L, trackId, new Waypoint[] {wp}).getCode());
        // The same waypoint sent to a track id the stub never created is answered with code 2001.
        assertEquals(2001, service.addWaypoints("app-1", 7L, trackId + 1, new Waypoint[] {wp}).getCode());

        assertFalse(cloud.requests("createTrack").get(0).params.containsKey("appKey"));
        // The create time survives the round trip to the millisecond.
        assertEquals(1500000000000L, cloud.tracks().get(trackId).getCreateTime().getTime());
        List<Waypoint> got = cloud.waypoints(trackId);
        assertEquals(1, got.size());
        assertEquals(121.4, got.get(0).getLongitude(), 1e-9);
        assertEquals("Q", got.get(0).getQualityFlag());
    }

    @Test
    public void trafficLogSwitchedOnAfterStartLeavesCallsWorking() {
        // A static switch for traffic logging, turned on after the client is set up; it is reset
        // in finally so later tests run with it off.
        NetworkFlowStat.LOG_NETWORKFLOW_COUNT = true;
        try {
            assertEquals(0, client("s3cret").getProxy(SDKService.class).checkVersion("1.4.0").getCode());
        } finally {
            NetworkFlowStat.LOG_NETWORKFLOW_COUNT = false;
        }
    }

    @Test
    public void replyCutOffMidwayThrowsItsReadError() {
        // The stub cuts off the next checkVersion reply part way through.
        cloud.setDroppedReplies("checkVersion", 1);
        try {
            client("s3cret").getProxy(SDKService.class).checkVersion("1.4.0");
            fail();
        } catch (RuntimeException e) {
            Throwable t = e;
            // Walks the cause chain to the first IOException, however deep the proxy wrapped it.
            while (t != null && !(t instanceof IOException)) {
                t = t.getCause();
            }
            assertTrue(String.valueOf(e), t != null);
        }
    }

    @Test
    public void cachedCallsFollowCacheControlAndFailOnAnUnreadableCopy() {
        // The cache is used with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CachedVersionService service = client("s3cret").getProxy(CachedVersionService.class);
        try {
            // max-age followed by another directive: kept for 60 s, the second call is a cache hit
            cloud.setCacheControl("checkVersion", "max-age=60, must-revalidate");
            assertEquals(0, service.check("1.4.0").getCode());
            assertEquals(0, service.check("1.4.0").getCode());
            // Two calls but one request: the second answer came from the cache within its 60 s.
            assertEquals(1, cloud.requestCount("checkVersion"));

            // without max-age every call revalidates; a 304 over a copy that cannot be read fails
            cloud.setCacheControl("checkVersion", null);
            assertEquals(0, service.check("2.0").getCode());
            // The key under which the client stored the answer: the device id, then the REST path
            // with its query.
            String key = UTDevice.getUtdid(RuntimeEnvironment.getApplication())
                    + ":rest/checkVersion?sdkVersion=2.0";
            ChocolateCache.CacheObject stored = Cache.read(key);
            // Keeps the description but cuts the stored bytes to half, so the copy can no longer
            // be read.
            Cache.write(key, Arrays.copyOf(stored.mData, stored.mData.length / 2),
                    stored.mDescription, Cache.TRAVELERS_CACHE);
            try {
                service.check("2.0");
                fail();
            } catch (RuntimeException expected) {
                // Three requests: one for 1.4.0, one for the first 2.0 call and one revalidation
                // for the second, whose 304 points at the broken copy.
                assertEquals(3, cloud.requestCount("checkVersion"));
            }
        } finally {
            // Closes the cache even on failure, so the next test does not reuse it.
            Cache.close();
        }
    }
}
