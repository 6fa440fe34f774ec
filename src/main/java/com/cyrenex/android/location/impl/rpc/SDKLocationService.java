/*
 * Declares remote calls only. Each method becomes one blocking request through the proxy, sent
 * under an API name equal to the method name, with each argument keyed by its @APIParameter value.
 */
package com.cyrenex.android.location.impl.rpc;

import com.alibaba.pop.client.service.sdk.Result;
import com.alibaba.pop.client.service.sdk.core.Track;
import com.alibaba.pop.client.service.sdk.loc.Device;
import com.alibaba.pop.client.service.sdk.loc.DeviceResult;
import com.alibaba.pop.client.service.sdk.loc.TrackResult;
import com.alibaba.pop.client.service.sdk.loc.Waypoint;
import com.cyrenex.android.net.annotation.API;
import com.cyrenex.android.net.annotation.APIParameter;

/**
 * Cloud service API of tracks and devices, called through POPClient.getProxy. createTrack and
 * addWaypoints are the same APIs as in SDKService.
 */
@API
public interface SDKLocationService {

    TrackResult createTrack(@APIParameter("appKey") String appKey,
            @APIParameter("ntripUserId") long ntripUserId,
            @APIParameter("track") Track track);

    /**
     * 2001 when the track is unknown.
     */
    Result addWaypoints(@APIParameter("appKey") String appKey,
            @APIParameter("ntripUserId") long ntripUserId,
            @APIParameter("trackId") long trackId,
            @APIParameter("waypoints") Waypoint[] waypoints);

    /**
     * The device with this id, or when id is 0 the one registered under clientDeviceId; -101 when
     * there is none.
     */
    DeviceResult queryDevice(@APIParameter("id") long id,
            @APIParameter("clientDeviceId") String clientDeviceId);

    /**
     * A null device is left out of the request entirely, because the proxy skips null arguments.
     */
    DeviceResult registerDevice(@APIParameter("device") Device device);
}
