/*
 * Contract for getting an NTRIP account, uploading track waypoints and subscribing listeners to
 * RTCM corrections near a position. Account creation answers through a callback. requestRtcmUpdate
 * registers a listener, sendGGA reports a new position, removeUpdate unregisters a listener and
 * close stops the fetching. getNtripSetting exposes the setting that the account credentials are
 * written into.
 */
package com.cyrenex.android.location;

import com.alibaba.pop.client.service.sdk.loc.Waypoint;
import com.cyrenex.android.location.api.outloc.WzNtripSetting;

public abstract interface WzNtripAccountManager {
    public abstract void createNtripAccount(int userTypeId, final String nmeaCode, WzSdkManagerCallback<WzSDKResult<WzNtripAccount>> callback);

    public abstract void addWaypoints(long appUserId, Waypoint[] waypoints);

    public abstract void requestRtcmUpdate(WzRtcmListener listener, double latitude, double longitude);

    public abstract void requestRtcmUpdate(WzRtcmListener listener, double latitude, double longitude, int userTypeId, String nmeaCode);

    public abstract void sendGGA(double latitude, double longitude);

    public abstract void removeUpdate(WzRtcmListener listener);

    public abstract void close();

    public abstract WzNtripSetting getNtripSetting();
}
