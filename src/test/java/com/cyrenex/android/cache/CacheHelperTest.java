/*
 * Checks that a @Cache method on a POPClient proxy answers from the cache while the server's
 * max-age holds. With refreshCache it goes back to the server and still returns the cached data
 * when the reply is 304. A local CloudStub plays the service and counts requests per API name; the
 * stub and the shared Cache are both shut in finally so later tests start clean.
 */
package com.cyrenex.android.cache;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.alibaba.pop.client.service.sdk.core.VersionResult;
import com.alibaba.pop.client.service.sdk.stub.CloudStub;
import com.cyrenex.android.net.POPClient;
import com.cyrenex.android.net.POPClientPolicy;
import com.cyrenex.android.net.annotation.API;
import com.cyrenex.android.net.annotation.APIParameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheHelperTest {

    @API
    public interface CachedVersionService {
        @com.cyrenex.android.net.annotation.Cache(Cache.TRAVELERS_CACHE)
        @API("checkVersion")
        VersionResult check(@APIParameter("sdkVersion") String sdkVersion);
    }

    @Test
    public void freshEntryIsServedFromTheCacheAndRevalidatedOnRefresh() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The stub marks checkVersion replies as fresh for 5 seconds.
        CloudStub cloud = CloudStub.start().point().setMaxAge("checkVersion", 5);
        try {
            // A clone, so the keys and refreshCache set below leave CLIENT_POLICY untouched.
            POPClientPolicy policy = POPClientPolicy.CLIENT_POLICY.clone();
            policy.appKey = "app-1";
            policy.appSecret = "s3cret";
            POPClient client = new POPClient(RuntimeEnvironment.getApplication(), policy);

            VersionResult first = client.getProxy(CachedVersionService.class).check("1.4.0");
            // max-age is seconds: still fresh after 20 ms
            Thread.sleep(20);
            VersionResult second = client.getProxy(CachedVersionService.class).check("1.4.0");
            // One request for two calls shows that the second call was served from the cache.
            assertEquals(1, cloud.requestCount("checkVersion"));
            assertEquals(first.getServerConfig().getUploadLogSecond(),
                    second.getServerConfig().getUploadLogSecond());

            // refreshCache asks again; the unchanged reply comes back 304 and is read from the cache
            policy.refreshCache = true;
            VersionResult third = client.getProxy(CachedVersionService.class).check("1.4.0");
            assertEquals(2, cloud.requestCount("checkVersion"));
            // Code 0 with the original config shows the answer was rebuilt from the stored copy.
            assertEquals(0, third.getCode());
            assertEquals(first.getServerConfig().getUploadLogSecond(),
                    third.getServerConfig().getUploadLogSecond());
        } finally {
            cloud.stop();
            Cache.close();
        }
    }
}
