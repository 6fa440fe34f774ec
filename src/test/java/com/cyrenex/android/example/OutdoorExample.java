/*
 * Drives an outdoor location manager end to end under Robolectric and prints each fix it delivers.
 * The cloud stub is started first, GPS is enabled on the shadowed system location manager, and
 * then the factory builds the manager from a GNSS config. After a listener is registered, five
 * fixes are pushed through the shadow provider. The main looper is drained after each one, so the
 * listener runs on the test thread before the next fix. Manager and cloud are released in finally
 * before the delivery count is checked.
 */
package com.cyrenex.android.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alibaba.pop.client.service.sdk.stub.CloudStub;
import com.cyrenex.android.location.WzSDKManagerFactory;
import com.cyrenex.android.location.api.outloc.WzGnssConfig;
import com.cyrenex.android.location.api.outloc.WzOutLocation;
import com.cyrenex.android.location.api.outloc.WzOutLocationListener;
import com.cyrenex.android.location.api.outloc.WzOutLocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Collections;

/**
 * Example: an outdoor location manager on the phone's GNSS. The phone is Robolectric, the cloud
 * service is the stand-in from stubs/. The example walks north along a street, feeding one GNSS
 * fix a second to the GPS provider, and prints the fixes the manager hands its listener.
 * Run: mvn -q test -Dtest=OutdoorExample
 */
@RunWith(RobolectricTestRunner.class)
public class OutdoorExample {

    @Test
    public void printFixes() throws Exception {
        // Started before the factory call, so the manager is created while the cloud stub is
        // already up.
        CloudStub cloud = CloudStub.start().point();
        Context context = RuntimeEnvironment.getApplication();
        // The Robolectric shadow lets the test enable providers and inject fixes that the real
        // LocationManager then reports.
        ShadowLocationManager gps = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        // Enabled before the manager is built and before updates are requested, so the GPS
        // provider is available when the manager registers on it.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        WzOutLocationManager manager = WzSDKManagerFactory.getWzOutLocationManager(context,
                new WzGnssConfig("example-app", null, "walker"));
        // Runs the work the factory posted to the main looper, so setup has finished before
        // updates are requested.
        shadowOf(Looper.getMainLooper()).idle();
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals but still has to bump a count the test reads afterwards.
        final int[] received = {0};
        try {
            // Minimum interval and distance are both 0, so no fix is held back for being too soon
            // or too close; the final count of 5 relies on that.
            manager.requestLocationUpdates(0, 0, new WzOutLocationListener() {
                @Override
                public void onLocationChanged(WzOutLocation l) {
                    received[0]++;
                    System.out.printf("fix %d: lat %.6f lon %.6f accuracy %.1f m extras %s%n",
                            received[0], l.getLatitude(), l.getLongitude(), l.getAccuracy(), l.getExtraMap());
                }

                // Status changes are ignored; only delivered fixes are counted.
                @Override
                public void onStatusChanged(int status) {
                }
            }, null, Collections.singletonMap("trip", "example"));

            // Five fixes, i from 0 to 4, give latitudes 31.2304 up to 31.2308 at a fixed longitude
            // and 3 m accuracy.
            for (int i = 0; i < 5; i++) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(31.2304 + i * 0.0001);   // about 11 m further north each second
                fix.setLongitude(121.4737);
                fix.setAccuracy(3);
                fix.setTime(System.currentTimeMillis());
                // Elapsed realtime steps 1 s per fix (1e9, 2e9 ... 5e9 ns), so each fix is
                // strictly newer than the one before.
                fix.setElapsedRealtimeNanos((i + 1) * 1_000_000_000L);
                gps.simulateLocation(fix);
                // Listener delivery happens on the main looper, so it is drained here; without
                // this the fix would not reach the listener within the loop.
                shadowOf(Looper.getMainLooper()).idle();
                // Real one-second spacing, matching the elapsed-realtime steps.
                Thread.sleep(1000);
            }
        } finally {
            // Closed in finally so a failing step still stops the manager, and the manager goes
            // before the cloud it was built against.
            manager.close();
            cloud.stop();
        }
        // Checked after cleanup: each of the five simulated fixes must have reached the listener
        // exactly once.
        assertEquals(5, received[0]);
    }
}
