/*
 * Supplies WzOutLocation fixes. Callers register a listener with a Handler and an extra map for
 * repeated or single updates, drop it with removeUpdates, and call close to release the manager.
 */
package com.cyrenex.android.location.api.outloc;

import android.location.Location;
import android.os.Handler;

import com.cyrenex.android.location.api.WzSdkConfig;

import java.util.Map;

public interface WzOutLocationManager {
	void requestLocationUpdates(final long minTime, final float minDistance, WzOutLocationListener listener, Handler handler, Map<String, String> extraMap);

	void requestSingleUpdate(WzOutLocationListener listener, Handler handler, Map<String, String> extraMap);

	void removeUpdates(WzOutLocationListener listener) ;

    WzOutLocation getLastKnownLocation();

    void initInertialForce(Location location);
    
    WzSdkConfig getWzSdkConfig();

    public void close();
}
