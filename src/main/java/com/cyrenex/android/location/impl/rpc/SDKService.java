/*
 * Each method is one blocking remote call once wrapped by POPClient.getProxy. Parameters travel
 * under the names in @APIParameter, and the method's return type tells the decoder what to build.
 * Business error codes come back inside the result object, while exceptions are thrown only when
 * the call itself fails.
 */
package com.cyrenex.android.location.impl.rpc;

import com.alibaba.pop.client.service.sdk.Result;
import com.alibaba.pop.client.service.sdk.core.CloudLog;
import com.alibaba.pop.client.service.sdk.core.NetworkFlow;
import com.alibaba.pop.client.service.sdk.core.TerminalVersionResult;
import com.alibaba.pop.client.service.sdk.core.Track;
import com.alibaba.pop.client.service.sdk.core.UserInfoResult;
import com.alibaba.pop.client.service.sdk.core.VersionResult;
import com.alibaba.pop.client.service.sdk.loc.SdkLogInfo;
import com.alibaba.pop.client.service.sdk.loc.TrackResult;
import com.alibaba.pop.client.service.sdk.loc.Waypoint;
import com.cyrenex.android.net.annotation.API;
import com.cyrenex.android.net.annotation.APIParameter;

/**
 * Cloud service API of the SDK core, called through POPClient.getProxy. A result code other than
 * 0 is a business error.
 */
@API
public interface SDKService {

    /**
     * Whether this SDK version must be upgraded, and the upload settings to use.
     */
    VersionResult checkVersion(@APIParameter("sdkVersion") String sdkVersion);

    /**
     * The NTRIP account of this app and device (macAddress), made on first call. 1016 when the
     * app has no accounts left.
     */
    UserInfoResult createUser(@APIParameter("popUserId") long popUserId,
            @APIParameter("appId") long appId,
            @APIParameter("userTypeId") int userTypeId,
            @APIParameter("macAddress") String macAddress);

    /**
     * Same API name and parameter names as in SDKLocationService, so either proxy sends an
     * identical request.
     */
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
     * Log entries are attached to one track, keyed like addWaypoints by appKey, ntripUserId and
     * trackId. The whole array goes as one parameter, and a null array is left out of the request.
     */
    Result addCloudLog(@APIParameter("appKey") String appKey,
            @APIParameter("ntripUserId") long ntripUserId,
            @APIParameter("trackId") long trackId,
            @APIParameter("cloudLogs") CloudLog[] cloudLogs);

    /**
     * Keyed the same way as addCloudLog. The long ids are always sent, since a boxed primitive is
     * never null.
     */
    Result addNetworkFlow(@APIParameter("appKey") String appKey,
            @APIParameter("ntripUserId") long ntripUserId,
            @APIParameter("trackId") long trackId,
            @APIParameter("networkFlows") NetworkFlow[] networkFlows);

    /**
     * The only call here whose whole payload is one object; passing null sends a request with no
     * parameters.
     */
    Result addSdkLogInfo(@APIParameter("sdkLogInfo") SdkLogInfo sdkLogInfo);

    /**
     * Whether the terminal's firmware of this type must be upgraded, and where to get it.
     */
    TerminalVersionResult checkTerminalVersion(@APIParameter("type") String type,
            @APIParameter("version") String version);
}
