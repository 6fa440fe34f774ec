/*
 * Implements that contract on top of a REST client and a local database. An account request first
 * looks the user up in the database by app key and NMEA code. If none is found, it asks the server
 * to create one and caches the answer. Either way the credentials are copied into the shared NTRIP
 * setting. Account futures, waypoint uploads and callback dispatch all run on one handler thread,
 * and an upload first creates a track, retrying once a second. The RTCM fetcher starts on the
 * first subscription and afterwards only receives new positions, and each snippet it reports is
 * forwarded to every registered listener.
 */
package com.cyrenex.android.location;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.pop.client.service.sdk.Result;
import com.alibaba.pop.client.service.sdk.core.Track;
import com.alibaba.pop.client.service.sdk.core.UserInfoResult;
import com.alibaba.pop.client.service.sdk.loc.TrackResult;
import com.alibaba.pop.client.service.sdk.loc.Waypoint;
import com.cyrenex.android.common.db.WzDatabaseHelper;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.util.PublicLib;
import com.cyrenex.android.common.vo.UserInfo;
import com.cyrenex.android.location.api.WzException;
import com.cyrenex.android.location.api.WzSdk;
import com.cyrenex.android.location.api.outloc.WzNtripSetting;
import com.cyrenex.android.location.impl.WzUtils;
import com.cyrenex.android.location.impl.outloc.RtcmFetchAlgorithm;
import com.cyrenex.android.location.impl.outloc.RtcmSnippet;
import com.cyrenex.android.location.impl.outloc.rtcm.WzRtcmChangedCallback;
import com.cyrenex.android.location.impl.rpc.SDKLocationService;
import com.cyrenex.android.location.impl.rpc.SDKService;
import com.cyrenex.android.net.POPClient;
import com.cyrenex.android.net.POPClientPolicy;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class WzNtripAccountManagerImpl implements WzNtripAccountManager, WzRtcmChangedCallback {

    private static final String TAG = "WzNtripAccountManager";

    /**
     * Entries are added from the caller's thread and from the handler thread while dispatch
     * iterates, so a concurrent map is used. Registering the same listener again replaces its
     * entry, so it is still notified only once per snippet.
     */
    private final Map<WzRtcmListener, WzRtcmRequest> rtcmListeners = new ConcurrentHashMap<WzRtcmListener, WzRtcmRequest>();

    private Context appContext;
    private String appKey;
    /**
     * Shared setting: loadOrCreateAccount writes the user, password and NTRIP user id into it,
     * initTrack reads the id from it, and the fetcher is built with it.
     */
    private WzNtripSetting ntripSetting;
    /**
     * Null until initTrack succeeds, and set back to null when the server answers
     * TRACK_ID_NO_EXIT.
     */
    private Track track;
    private RtcmFetchAlgorithm fetchAlgorithm;

    private POPClient popClient;
    private SDKService sdkService;
    private SDKLocationService locationService;

    /**
     * Last position passed to requestRtcmUpdate; ensureFetchStarted uses it as the start position
     * or sends it as GGA.
     */
    private double latitude;
    private double longitude;

    /**
     * A single thread, so account lookups, waypoint uploads, future bodies and callbacks run one
     * at a time, in the order they are posted.
     */
    HandlerThread handlerThread;
    Handler handler;

    public WzNtripAccountManagerImpl(Context context, String appKey, String appSecret, WzNtripSetting ntripConfig) {
        // The application context is kept, not the one passed in; it must be assigned before
        // initClients, which reads appContext.
        this.appContext = context.getApplicationContext();
        this.ntripSetting = ntripConfig;
        this.appKey = appKey;
        initClients(appKey, appSecret);

        // worker thread for background requests and callbacks
        handlerThread = new HandlerThread(context.getPackageName());
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

    }


    private void initClients(String appKey, String appSecret) {
        // Fills protocol, key and secret into the policy taken from CLIENT_POLICY.clone(); both
        // service proxies below then share this one client.
        POPClientPolicy policy = POPClientPolicy.CLIENT_POLICY.clone();
        policy.protocol = "rest";
        policy.appKey = appKey;
        policy.appSecret = appSecret;
        popClient = new POPClient(appContext, policy);
        sdkService = popClient.getProxy(SDKService.class);
        locationService = popClient.getProxy(SDKLocationService.class);
    }

    @Override
    public void createNtripAccount(final int userTypeId, final String nmeaCode,
                                   WzSdkManagerCallback<WzSDKResult<WzNtripAccount>> callback) {
        // Validation runs on the caller's thread, so an empty appKey or nmeaCode throws before any
        // background work is queued.
        if(TextUtils.isEmpty(appKey)){
            throw new WzException(WzException.ErrorEnum.ERROR_APPKEY);
        }
        if (TextUtils.isEmpty(nmeaCode)) {
            throw new WzException(WzException.ErrorEnum.ERROR_INVALID_PARAMETER, "Invalid parameters");
        }
        // execute runs on the handler thread and completes the future through resultSetter; done()
        // then posts the callback. The future returned by start() is discarded here, so the caller
        // learns the outcome only through the callback.
        new CallbackFuture<WzSDKResult<WzNtripAccount>>(callback) {
            @Override
            public void execute() {
                try {
                    // Passes zero for popUserId and appId; on success the result carries code 0
                    // and the account.
                    completeAccountCreation(0l, 0l, userTypeId, nmeaCode, resultSetter);
                } catch (Exception exception) {
                    // Any exception, including the WzException thrown for server error codes,
                    // becomes a normal result with code 1. The future still completes through
                    // set(), so the callback receives this result rather than an
                    // ExecutionException.
                    WzSDKResult<WzNtripAccount> result = new WzSDKResult<>();
                    result.setData(null);
                    result.setCode(1);
                    result.setMessage("Create Ntrip Account ERROR. " + exception.getMessage());
                    resultSetter.failure(result);
                    Log.e(TAG, " Create Ntrip Account ERROR. " + exception.getMessage());
                }
            }
        }.start();
    }

    // Retries until the server has created a track.
    private void initTrack(String appKey, String nmeaCode) {
        // Blocks the handler thread until createTrack succeeds, sleeping one second after each
        // failure, so all other posted work waits meanwhile.
        while (true) {
            try {
                Track track = new Track();
                track.setTrackId(0l);

                // Reads the NTRIP user id, which loadOrCreateAccount has filled in if an account
                // was loaded earlier.
                track.setNtipUserId(ntripSetting.getNtripUserId());
                track.setCreateTime(new Date());
                track.setAppKey(appKey);
                track.setAppUser(null);
                track.setDeviceId(popClient.policy.deviceIdProvider.getDeviceId(popClient.context));
                AppInfo appInfo = new AppInfo();
                appInfo.setAppVersionCode(PublicLib.getVersionCode(appContext));
                appInfo.setAppVersionName(PublicLib.getVersionName(appContext));
                appInfo.setAppPackageName(PublicLib.getAppPackageName(appContext));
                // App version code, version name and package name are sent as one JSON string in
                // the extras.
                String extras = JSON.toJSONString(appInfo);
                track.setExtras(extras);
                track.setOsVersion("Android" + Build.VERSION.RELEASE);
                track.setPhoneType(Build.MODEL);
                track.setSdkVersion(WzSdk.getSdkVersion());

                TrackResult trackResult = locationService.createTrack(this.appKey, ntripSetting.getNtripUserId(), track);

                // If this throws, the catch below logs the error and the loop sleeps and tries
                // again.
                WzUtils.checkNetworkAndServerError(trackResult);

                // The track is stored only after the check passes, and the stored track is the one
                // the server returned, not the one built above.
                this.track = trackResult.getData();

                break;

            } catch (Exception e) {
                PopEventBus.debug("initTrack", e);
            }

            // Reached only after a failure, because success breaks out of the loop first.
            WzUtils.sleepInMillis(1000);
        }
    }


    @Override
    public void addWaypoints(final long appUserId, final Waypoint[] waypoints) {
        if (TextUtils.isEmpty(appKey)) {
            throw new WzException(WzException.ErrorEnum.ERROR_APPKEY);
        }

        // A null or empty array is rejected synchronously, before anything is posted.
        if (waypoints == null || waypoints.length < 1) {
            throw new WzException(WzException.ErrorEnum.ERROR_WAYPOINT);
        }

        // The upload runs on the handler thread; an exception there is logged and the batch is
        // dropped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Result result = null;
                try {
                    // Creates the track lazily, on the first batch or after a reset; this can
                    // block for as long as track creation keeps failing.
                    if (track == null) {
                        initTrack(appKey, null);
                    }

                    result = locationService.addWaypoints(appKey, appUserId, track.getTrackId(), waypoints);
                } catch (Exception error) {
                    PopEventBus.debug("addWaypoints", error);
                    // Returning here keeps the null result from being read below.
                    return;
                }
                // Nothing on the handler thread catches a throw, so the track is dropped and the
                // next batch creates a new one.
                if (result.getCode() == ErrorCodeConst.TRACK_ID_NO_EXIT) {
                    track = null;
                    PopEventBus.debug("addWaypoints", new WzException(WzException.ErrorEnum.ERROR_TRACK_ID_NO_EXIT));
                }
            }
        });
    }

    @Override
    public void requestRtcmUpdate(final WzRtcmListener wzRtcmListener, double latitude, double longitude) {
        if (TextUtils.isEmpty(appKey)) {
            throw new WzException(WzException.ErrorEnum.ERROR_APPKEY);
        }
        // The position is stored before ensureFetchStarted, which reads these fields.
        this.latitude = latitude;
        this.longitude = longitude;

        // This overload skips the account lookup, so the fetcher uses whatever credentials
        // ntripSetting already holds.
        ensureFetchStarted();
        this.fetchAlgorithm.setWzRtcmChangedCallback(this);
        WzRtcmRequest request = new WzRtcmRequest();
        // Registration takes effect at once, on the caller's thread.
        rtcmListeners.put(wzRtcmListener, request);

    }


    @Override
    public void requestRtcmUpdate(final WzRtcmListener wzRtcmListener, double latitude, double longitude, final int userTypeId, final String nmeaCode) {
        if (TextUtils.isEmpty(appKey)) {
            throw new WzException(WzException.ErrorEnum.ERROR_APPKEY);
        }

        if (TextUtils.isEmpty(nmeaCode)) {
            throw new WzException(WzException.ErrorEnum.ERROR_INVALID_PARAMETER);
        }

        // Stored on the caller's thread and read later on the handler thread when
        // ensureFetchStarted runs.
        this.latitude = latitude;
        this.longitude = longitude;

        // The account lookup touches the database and the network, so it runs on the handler
        // thread. Its failures are logged there, not thrown to the caller.
        handler.post(new Runnable() {
            @Override
            public void run() {
                WzNtripAccount account;
                try {
                    // On first use this fills ntripSetting with the account credentials before
                    // ensureFetchStarted builds the fetcher from it.
                    account = getOrCreateAccount(0L, 0L, userTypeId, nmeaCode);
                } catch (WzException e) {
                    PopEventBus.debug("requestRtcmUpdate", e);
                    return;
                }
                if (account != null) {
                    ensureFetchStarted();
                    fetchAlgorithm.setWzRtcmChangedCallback(WzNtripAccountManagerImpl.this);
                    WzRtcmRequest request = new WzRtcmRequest();
                    rtcmListeners.put(wzRtcmListener, request);
                } else {
                    throw new WzException(WzException.ErrorEnum.ERROR_NTRIP_ACCOUNT);
                }
            }
        });
    }

    @Override
    public void sendGGA(double latitude, double longitude) {
        // Before the first subscription the fetcher is null, and the position is dropped.
        if (null != fetchAlgorithm) {
            fetchAlgorithm.sendGga(latitude, longitude);
        }
    }

    @Override
    public void removeUpdate(WzRtcmListener listener) {
        // Removing an unknown listener does nothing, and the fetcher keeps running even when no
        // listeners remain.
        rtcmListeners.remove(listener);
    }

    @Override
    public void close() {
        // This does not null fetchAlgorithm or quit the handler thread.
        if (fetchAlgorithm != null) {
            fetchAlgorithm.stop();
        }
        // The fetch thread hands on what it reads until it sees the stop: no listener gets it.
        rtcmListeners.clear();
    }

    @Override
    public WzNtripSetting getNtripSetting() {
        return ntripSetting;
    }

    // Starts the fetcher; if it is already running, reports the new position instead.
    private void ensureFetchStarted() {
        // Called both from the caller's thread and from the handler thread.
        if (fetchAlgorithm == null) {
            fetchAlgorithm = new RtcmFetchAlgorithm(appContext, ntripSetting, latitude, longitude);
            fetchAlgorithm.start();
        } else {
            // Sends the latitude and longitude fields, which were just set by requestRtcmUpdate.
            sendGGA(latitude, longitude);
        }
    }

    /**
     * Loads or creates the account and delivers it as a successful result.
     * Failures propagate to the caller.
     */
    final void completeAccountCreation(final long popUserId,  final long appId,
                                       final int userType, final String nmeaCode,
                                       final CallbackFuture.ResultSetter resultSetter) {
        // Throws WzException on any failure; createNtripAccount's execute catches it and turns it
        // into a failure result.
        WzNtripAccount account = this.loadOrCreateAccount(popUserId, appId, userType, nmeaCode);
        WzSDKResult<WzNtripAccount> result = new WzSDKResult<WzNtripAccount>();
        result.setData(account);
        result.setCode(0);
        result.setMessage("SUCCESS");
        // set() completes the future, and FutureTask then calls done(), which posts the callback.
        resultSetter.success(result);
    }

    private WzNtripAccount getOrCreateAccount(final long popUserId, final long appId,
                                              final int userType, final String nmeaCode) {
        return this.loadOrCreateAccount(popUserId, appId, userType, nmeaCode);
    }


    private WzNtripAccount loadOrCreateAccount(final long popUserId,  final long appId, int userType,
                                               final String nmeaCode) {

        UserInfo userInfo = null;
        WzDatabaseHelper wzDBHelper = WzDatabaseHelper.getInstance(appContext);
        // A row is missing if no user is found or the stored id is -1; either case goes to the
        // server.
        if (null == (userInfo = wzDBHelper.getUserInfo(appKey, nmeaCode)) || userInfo.getId() == -1) {

            UserInfoResult result = null;
            try {

                // Any exception from this call is reported as ERROR_SERVER.
                result = sdkService.createUser(popUserId,appId, userType, nmeaCode);

            } catch (Exception exception) {
                throw new WzException(WzException.ErrorEnum.ERROR_SERVER);
            }


            // Only code 0 succeeds. The codes 5001, 1016 and 1009 map to their own errors, and any
            // other code is reported as a network error. For example, code 2001 gives
            // ERROR_NETWORK with the result as JSON.
            int errorCode = result.getCode();
            switch (errorCode) {

                case 0:
                    userInfo = result.getData();
                    // Cached under the manager's appKey, so the next call with the same key and
                    // NMEA code is answered from the database instead of the server.
                    wzDBHelper.insertUserInfo("T_USER_INFO",
                            userInfo.getMacAddress(),
                            appKey,
                            userInfo.getUserName(), userInfo.getPassword(),
                            userInfo.getId(),
                            userInfo.getPopUserId(),
                            userInfo.getUserTypeId());
                    break;

                case ErrorCodeConst.INTERNAL_ERROR:
                    throw new WzException(WzException.ErrorEnum.ERROR_SERVER, JSON.toJSONString(result));

                case ErrorCodeConst.MAX_NTRIP_USER_NUM_ERROR:
                    throw new WzException(WzException.ErrorEnum.ERROR_MAX_NTRIP_USER_NUM_ERROR, JSON.toJSONString(result));

                case ErrorCodeConst.POP_USER_NOT_EXIST_WITH_APP_ID:
                    throw new WzException(WzException.ErrorEnum.ERROR_POP_USER_NOT_EXIST_WITH_APP_ID, JSON.toJSONString(result));

                default:
                    throw new WzException(WzException.ErrorEnum.ERROR_NETWORK, JSON.toJSONString(result));
            }
        }

        WzNtripAccount account = null;

        // userInfo can be null here only if the server answered code 0 with no data.
        if (null != userInfo) {

            account = new WzNtripAccount(
                    userInfo.getPopUserId(),
                    userInfo.getMacAddress(),
                    userInfo.getAppId(),
                    userInfo.getId(),
                    userInfo.getUserName(),
                    userInfo.getPassword(),
                    userInfo.getUserTypeId());


            // Overwrites the shared setting, so the fetcher and initTrack use these credentials
            // from then on.
            ntripSetting.setUser(userInfo.getUserName());
            ntripSetting.setPassword(userInfo.getPassword());
            ntripSetting.setNtripUserId(userInfo.getId());

        } else {
            throw new WzException(WzException.ErrorEnum.ERROR_NTRIP_ACCOUNT, "Create account failed");
        }

        return account;
    }

    @Override
    public void onRtcmDatachanged(RtcmSnippet rtcmSnippet) {

        // The iteration is weakly consistent, so a listener added or removed during dispatch may
        // or may not be called. An exception from one listener stops delivery to the rest of the
        // listeners.
        Set<Map.Entry<WzRtcmListener, WzRtcmRequest>> entrys = rtcmListeners.entrySet();
        for (Map.Entry<WzRtcmListener, WzRtcmRequest> entry : entrys) {
            entry.getKey().onRtcmDatachanged(rtcmSnippet);
        }
    }


    /**
     * An inner class, so start and dispatchCallback use the outer manager's handler thread.
     */
    abstract class CallbackFuture<V> extends FutureTask<V> implements WzSDKManagerFuture<V> {

        WzSdkManagerCallback callback;
        ResultSetter resultSetter;

        public CallbackFuture(WzSdkManagerCallback<V> callback) {
            // the result is supplied through set(), so the callable does nothing
            super(new Callable<V>() {
                @Override
                public V call() {
                    return null;
                }
            });
            this.callback = callback;
            resultSetter = new ResultSetter();
        }

        /**
         * Posts execute to the handler thread and returns at once.
         */
        public final WzSDKManagerFuture<V> start() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    execute();
                }
            });

            return this;
        }

        public abstract void execute();

        @Override
        public V getResult() {
            // A negative timeout selects the untimed get().
            return awaitResult(-1, null);
        }

        @Override
        public V getResult(long timeout, TimeUnit units) {
            return awaitResult(timeout, units);
        }

        /**
         * FutureTask calls this once, when set() completes the future or cancel() cancels it; the
         * callback then runs on the handler thread.
         */
        @Override
        protected void done() {
            if (callback != null) {
                dispatchCallback(callback, this);
            }
        }

        /**
         * The future is completed only on the handler thread, so calling this there before execute
         * has run blocks until the timeout, or forever.
         */
        private V awaitResult(long timeout, TimeUnit units) {
            try {
                if (timeout < 0) {
                    return get();
                } else {
                    return get(timeout, units);
                }
            } catch (InterruptedException ex) {
                throw new WzException(WzException.ErrorEnum.ERROR_GETDATA_FAILED, "获取结果失败");
            } catch (ExecutionException ex) {
                throw new WzException(WzException.ErrorEnum.ERROR_EXECUTE_EXCEPTION, ex.getMessage());
            } catch (TimeoutException ex) {
                throw new WzException(WzException.ErrorEnum.ERROR_TIMEOUT_EXCEPTION, ex.getMessage());
            } finally {
                // After a completed get this cancel has no effect. After a timeout or interrupt,
                // it cancels the still-pending future, which triggers done() with a cancelled
                // future. The later set() from execute is then ignored.
                cancel(true);
            }
        }

        class ResultSetter {
            /**
             * success and failure both call set(); they differ only in the code that the caller
             * put into the result.
             */
            public void success(V result) {
                set(result);
            }

            public void failure(V result) {
                set(result);
            }
        }
    }

    /**
     * Posting puts the callback on the handler thread after the task that is currently running,
     * never inside set().
     */
    private void dispatchCallback(
            final WzSdkManagerCallback callback, final WzSDKManagerFuture future) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.run(future);
            }
        });
    }

}
