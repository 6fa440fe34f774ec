/*
 * Keeps an RTCM correction stream running for registered listeners. A setup pass runs on a private
 * handler thread and does four things in order: it fetches a server config, creates an NTRIP
 * account, creates a track through a REST service proxy, and starts a fetch algorithm. The data
 * that algorithm reports is passed on to each registered listener. Positions given to sendGGA go
 * to the algorithm and also keep a 2.5-second timer alive. When the timer runs out, incoming RTCM
 * data is dropped until the next GGA. Config, track, account and the NTRIP credentials are filled
 * lazily and shared between the handler thread, network callbacks and caller threads.
 */
package com.qx.wz.sdk.rtcm;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.pop.client.service.sdk.core.ServerConfig;
import com.alibaba.pop.client.service.sdk.core.Track;
import com.alibaba.pop.client.service.sdk.core.UserInfoResult;
import com.alibaba.pop.client.service.sdk.core.VersionResult;
import com.alibaba.pop.client.service.sdk.loc.TrackResult;
import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.MessageEventFactory;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.util.PublicLib;
import com.cyrenex.android.common.util.Ulog;
import com.cyrenex.android.common.util.network.NetworkManager;
import com.cyrenex.android.common.vo.UserInfo;
import com.cyrenex.android.location.AppInfo;
import com.cyrenex.android.location.ErrorCodeConst;
import com.cyrenex.android.location.WzNtripAccount;
import com.cyrenex.android.location.WzRtcmRequest;
import com.cyrenex.android.location.WzSDKManagerFuture;
import com.cyrenex.android.location.WzSDKResult;
import com.cyrenex.android.location.WzSdkManagerCallback;
import com.cyrenex.android.location.api.WzException;
import com.cyrenex.android.location.api.WzSdk;
import com.cyrenex.android.location.api.outloc.WzNetworkChangedCallback;
import com.cyrenex.android.location.api.outloc.WzNtripSetting;
import com.cyrenex.android.location.impl.WzUtils;
import com.cyrenex.android.location.impl.outloc.RtcmFetchAlgorithm;
import com.cyrenex.android.location.impl.outloc.RtcmSnippet;
import com.cyrenex.android.location.impl.rpc.SDKService;
import com.cyrenex.android.net.POPClient;
import com.cyrenex.android.net.POPClientPolicy;
import com.cyrenex.android.net.UTDeviceIdProvider;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Plays three roles: the manager API callers use, the receiver of RTCM data from the fetch
 * algorithm, and a network-change listener registered in the constructor.
 */
public class WzRtcmManagerImpl implements WzRtcmManager, WzRtcmChangedCallback, WzNetworkChangedCallback {


    private POPClient mPOPClient;
    private WzNtripSetting mWzNtripSetting;

    private String mDeviceId;
    private RtcmFetchAlgorithm mRtcmFetchAlgorithm;
    private BatchUploader mBatchUploader;

    private double mInitLat, mInitLng;
    private String mAppKey;

    /**
     * Holds listeners added by a successful setup pass. The value is a fresh request that nothing
     * here reads. The handler thread adds entries, callers remove them and the data callback
     * iterates, so a concurrent map is used; it also rejects null keys.
     */
    private final Map<WzRtcmListener, WzRtcmRequest> mCallbackEntityMap = new ConcurrentHashMap<WzRtcmListener, WzRtcmRequest>();


    private Context mApplicationContext;
    private HandlerThread handlerThread;
    private Handler mHandler;
    private SDKService mSDKService;


    /**
     * Set by the disable runnable and cleared by resetRtcmUpdate; onRtcmDatachanged drops data
     * while it is true.
     */
    private boolean mRtcmUpdateDisabled;
    /**
     * Milliseconds a GGA keeps RTCM delivery enabled.
     */
    private final long DEFAULT_DISABLE_RTCM_UPDATE_DELAY = 2500;


    private Track mTrack;
    private ServerConfig mServerConfig;
    private static final String TAG = "WzRtcmManagerImpl";


    private WzRtcmAccount mRtcmAccount;

    /**
     * A null setting falls back to a default mount point and format. Nothing here overwrites the
     * credentials and user id inside the setting until account creation.
     */
    public WzRtcmManagerImpl(Context context, String appKey, String appSecret, WzNtripSetting ntripSetting) {
        if (ntripSetting == null) {
            mWzNtripSetting = new WzNtripSetting("RTCM32_GGB_1019", "RTCM3");
        } else {
            mWzNtripSetting = ntripSetting;
        }
        mApplicationContext = context.getApplicationContext();
        mAppKey = appKey;
        initPOPClient(appKey, appSecret);
        handlerThread = new HandlerThread(context.getPackageName());
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        NetworkManager.init(context);
        NetworkManager.getIntance().registerCallback(this);
        // mSDKService is only assigned in initPOPClient, so that call must stay before this one.
        mBatchUploader = new BatchUploader(mApplicationContext, mSDKService, appKey);

        if (context == null)
            PopEventBus.getDefault().post(MessageEventFactory.obtain(RtcmCodeEnum.NTRIP_ALGORITHM_CONTEXT_NULL, "context is null"));
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret))
            PopEventBus.getDefault().post(MessageEventFactory.obtain(RtcmCodeEnum.NTRIP_ALGORITHM_APPKEY_NULL, "appKey or appSecret is null"));
        // The device id is used in the start event, in the account request and in the track.
        mDeviceId = new UTDeviceIdProvider().getDeviceId(mApplicationContext);

    }

    /**
     * Sets the REST protocol and the app credentials on a clone of the default policy. It then
     * builds a proxy for SDKService, which every server call in this class and the uploader go
     * through.
     */
    private void initPOPClient(String appKey, String appSecret) {
        final POPClientPolicy policy = POPClientPolicy.CLIENT_POLICY.clone();
        policy.protocol = "rest";
        policy.appKey = appKey;
        policy.appSecret = appSecret;
        mPOPClient = new POPClient(mApplicationContext, policy);
        mSDKService = mPOPClient.getProxy(SDKService.class);
    }

    /**
     * Reads the NTRIP user id from the setting, which account creation writes. That is why the
     * setup pass creates the account before calling getTrack. The server result is handed to
     * WzUtils before its data becomes mTrack.
     */
    private void initTrack(String appKey, String appUser) {
        Track track = new Track();
        track.setTrackId(0L);
        track.setNtipUserId(mWzNtripSetting.getNtripUserId());
        track.setCreateTime(new Date());
        track.setAppKey(appKey);
        track.setAppUser(null);
        track.setDeviceId(mDeviceId);
        AppInfo appInfo = new AppInfo();
        appInfo.setAppVersionCode(PublicLib.getVersionCode(mApplicationContext));
        appInfo.setAppVersionName(PublicLib.getVersionName(mApplicationContext));
        appInfo.setAppPackageName(PublicLib.getAppPackageName(mApplicationContext));
        track.setExtras(JSON.toJSONString(appInfo));
        // With release "11" this gives "Android11", with no space.
        track.setOsVersion("Android" + Build.VERSION.RELEASE);
        track.setPhoneType(Build.MODEL);
        track.setSdkVersion(WzSdk.getSdkVersion());
        TrackResult t = mSDKService.createTrack(mAppKey, mWzNtripSetting.getNtripUserId(), track);
        WzUtils.checkNetworkAndServerError(t);
        mTrack = t.getData();
    }


    /**
     * Returns right away. The setup pass runs on the handler thread, and the disable timer is
     * armed at the same moment.
     */
    @Override
    public void requestRtcmUpdate(final WzRtcmListener callback, final double lat,
                                  final double lng, Map<String, String> params) {
        try {
            // A null listener only posts an event and setup goes on. When the pass reaches the map
            // put, ConcurrentHashMap rejects the null key, and the generic catch posts
            // NTRIP_REQUESTRTCMUPDATE_WRONG.
            if (null == callback)
                PopEventBus.getDefault().post(MessageEventFactory.obtain(RtcmCodeEnum.NTRIP_ALGORITHM_RTCMLISTENER_NULL, "WzRtcmListener is null"));
            PopEventBus.getDefault().post(MessageEventFactory.obtain(RtcmCodeEnum.NTRIP_START,mDeviceId));
            mInitLat = lat;
            mInitLng = lng;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Ulog.e("tag","request server config begin");
                        getServerConfig();
                        Ulog.e("tag","request server config end");
                        WzNtripAccount u = getNtripUser(0L, 0L, 1,mDeviceId);
                        getTrack();
                        // These checks come after the account and track calls. A missing config
                        // still throws WzException, which sends the pass into the retry branch.
                        if (null == mServerConfig) {
                            throw new WzException(WzException.ErrorEnum.ERROR_GETCONFIG_FAILED);
                        } else if (null == u) {
                            throw new WzException(WzException.ErrorEnum.ERROR_NTRIP_ACCOUNT);
                        }
                        // The uploader gets its config, user id and track id before fetching
                        // starts.
                        mBatchUploader.setServerConfig(mServerConfig);
                        mBatchUploader.setNtripUserId(u.getWzNtripUserId());
                        mBatchUploader.setTrackId(mTrack.getTrackId());
                        PopEventBus.getDefault().post(MessageEventFactory.obtain(RtcmCodeEnum.NTRIP_GET_NTRIP_USER));
                        // The first pass creates and starts the algorithm. Later passes, for
                        // example from a second requestRtcmUpdate, only resend the stored start
                        // position as a GGA.
                        startRtcmFetchAlgorithm();
                        mRtcmFetchAlgorithm.setWzRtcmChangedCallback(WzRtcmManagerImpl.this);
                        WzRtcmRequest request = new WzRtcmRequest();
                        // The listener is registered last, so data that arrives during setup does
                        // not reach it.
                        mCallbackEntityMap.put(callback, request);
                    } catch (WzException e) {
                        // The runnable posts itself again, so a failing setup repeats every second
                        // until it succeeds or close clears the handler queue.
                        mHandler.postDelayed(this, 1000);
                        PopEventBus.getDefault().post(MessageEventFactory.obtain(RtcmCodeEnum.NTRIP_GET_NTRIP_USER_WRONG, e));
                    } catch (Exception e) {
                        PopEventBus.getDefault().post(MessageEventFactory.obtain(RtcmCodeEnum.NTRIP_REQUESTRTCMUPDATE_WRONG, e));
                    }
                }

            });
            // Example: a request at t=0 with no sendGGA sets the disable flag at 2.5 s. A GGA at 3
            // s clears the flag and moves the deadline to 5.5 s.
            mHandler.postDelayed(mDisableRtcmUpdateRunnable, DEFAULT_DISABLE_RTCM_UPDATE_DELAY);
        } catch (Exception e) {

        }
    }


    /**
     * Before the algorithm exists, the GGA is not forwarded, but the event is posted and the timer
     * is still reset. The setup pass also calls this method, from the handler thread.
     */
    @Override
    public void sendGGA(double lat, double lng) {
        try {
            if (null != mRtcmFetchAlgorithm) {
                mRtcmFetchAlgorithm.sendGga(lat, lng);
            }
            Location location = new Location("GGA");
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setTime(System.currentTimeMillis());
            PopEventBus.getDefault().post(new MessageEvent(701, null, location));
            resetRtcmUpdate();
        }catch (Exception e){

        }
    }

    /**
     * Removing the pending runnable first means one disable deadline exists at a time, measured
     * from the latest GGA.
     */
    private void resetRtcmUpdate() {
        mHandler.removeCallbacks(mDisableRtcmUpdateRunnable);
        mHandler.postDelayed(mDisableRtcmUpdateRunnable,
                DEFAULT_DISABLE_RTCM_UPDATE_DELAY);
        mRtcmUpdateDisabled = false;
    }


    /**
     * Only stops delivery to this listener; the fetch algorithm keeps running even when the map
     * becomes empty.
     */
    @Override
    public void removeUpdate(WzRtcmListener callback) {
        try {
            PopEventBus.getDefault().post(MessageEventFactory.obtain(RtcmCodeEnum.NTRIP_REMOVERTCMUPDATE_WRONG));
            mCallbackEntityMap.remove(callback);
        }catch (Exception e){

        }
    }

    /**
     * Null until a setup pass has created an account; afterwards it is the same object, updated in
     * place.
     */
    @Override
    public WzRtcmAccount getRtcmAccount() {
        return mRtcmAccount;
    }

    @Override
    public void close() {
        try {
            PopEventBus.getDefault().post(MessageEventFactory.obtain(RtcmCodeEnum.NTRIP_CLOSE));
            if (mRtcmFetchAlgorithm != null) {
                mRtcmFetchAlgorithm.stop();
            }
            // The fetch thread hands on what it reads until it sees the stop: no listener gets it.
            mCallbackEntityMap.clear();
            // Drops a pending setup retry and the disable timer, so neither runs after close. The
            // thread ends too, so a retry that a pass still running posts is dropped as well.
            mHandler.removeCallbacksAndMessages(null);
            handlerThread.quit();
            NetworkManager.getIntance().unregisterCallback(this);
            if (mBatchUploader != null) {
                mBatchUploader.quit();
            }
        }catch (Exception e){

        }
    }

    // Stops forwarding RTCM data when no GGA has arrived within the delay.
    class DisableRtcmUpdateRunnable implements Runnable {
        @Override
        public void run() {
            mRtcmUpdateDisabled = true;
        }
    }

    private DisableRtcmUpdateRunnable mDisableRtcmUpdateRunnable = new WzRtcmManagerImpl.DisableRtcmUpdateRunnable();

    private void startRtcmFetchAlgorithm() {
        if (mRtcmFetchAlgorithm == null) {
            // Built after the account step has written the user, password and id into
            // mWzNtripSetting, so the algorithm sees those credentials.
            mRtcmFetchAlgorithm = new RtcmFetchAlgorithm(mApplicationContext, mWzNtripSetting, mInitLat, mInitLng);
            mRtcmFetchAlgorithm.start();
        } else {
            sendGGA(mInitLat, mInitLng);
        }
    }

    /**
     * Wraps the account in a result with code 0 and completes the task's future through its
     * response. If the strategy throws, the response is not completed.
     */
    private void getNtripUser(final long wzPOPUserId, final long wzAppId,
                              final int wzNtripUserType, final String deviceId, final WZTask.Response response) {
        WzNtripAccount u = getNtripUserByStrategy(wzPOPUserId, wzAppId, wzNtripUserType,deviceId);
        WzSDKResult<WzNtripAccount> ntripUser = new WzSDKResult<>();
        ntripUser.setData(u);
        ntripUser.setCode(0);
        ntripUser.setMessage("SUCCESS");
        response.onResult(ntripUser);
    }

    private WzNtripAccount getNtripUser(long wzPOPUserId, long wzAppId, int wzNtripUserType,String deviceId) {
        return getNtripUserByStrategy(wzPOPUserId, wzAppId, wzNtripUserType,deviceId);
    }

    /**
     * Asks the server to create a user and maps the reply code. 0 gives the user. The three known
     * error codes each become their own WzException carrying the reply as JSON, and any other code
     * becomes a network error. A failure of the call itself becomes a server error.
     */
    private WzNtripAccount getNtripUserByStrategy(long wzPOPUserId, long wzAppId,
                                                  int wzNtripUserType,String deviceId) {
        UserInfo ui = null;

        if (null == ui || ui.getId() == -1) {
            UserInfoResult r = null;
            try {
                r = mSDKService.createUser(wzPOPUserId, wzAppId, wzNtripUserType,deviceId);
            } catch (Exception e) {
                throw new WzException(WzException.ErrorEnum.ERROR_SERVER);
            }
            switch (r.getCode()) {
                case 0:
                    ui = r.getData();
                    break;
                case ErrorCodeConst.MAX_NTRIP_USER_NUM_ERROR:
                    //NTRIP用户数超限
                    throw new WzException(WzException.ErrorEnum.ERROR_MAX_NTRIP_USER_NUM_ERROR, JSON.toJSONString(r));
                case ErrorCodeConst.POP_USER_NOT_EXIST_WITH_APP_ID:
                    //该AppId下POP用户不存在
                    throw new WzException(WzException.ErrorEnum.ERROR_POP_USER_NOT_EXIST_WITH_APP_ID, JSON.toJSONString(r));
                case ErrorCodeConst.INTERNAL_ERROR:
                    //服务器错误
                    throw new WzException(WzException.ErrorEnum.ERROR_SERVER, JSON.toJSONString(r));
                default:
                    throw new WzException(WzException.ErrorEnum.ERROR_NETWORK, JSON.toJSONString(r));
            }
        }

        // Code 0 with no data falls through to the account error below.
        if (null != ui) {
            WzNtripAccount u = new WzNtripAccount(ui.getPopUserId(), ui.getMacAddress(), ui.getAppId(),
                    ui.getId(), ui.getUserName(), ui.getPassword(), ui.getUserTypeId());
            // These writes change the shared setting that the fetch algorithm and initTrack read.
            mWzNtripSetting.setUser(ui.getUserName());
            mWzNtripSetting.setPassword(ui.getPassword());
            mWzNtripSetting.setNtripUserId(ui.getId());
            setRtmcAccount(u);
            return u;
        }
        throw new WzException(WzException.ErrorEnum.ERROR_NTRIP_ACCOUNT, "Create account failed");
    }

    /**
     * The holder is created once and then has all of its fields overwritten, so callers holding it
     * see later accounts.
     */
    private void setRtmcAccount(WzNtripAccount account) {
        if (account != null) {
            if (mRtcmAccount == null)
                mRtcmAccount = new WzRtcmAccount();
            mRtcmAccount.setDeviceId(account.getDeviceId());
            mRtcmAccount.setWzAppId(account.getWzAppId());
            mRtcmAccount.setWzNtrippd(account.getWzNtrippd());
            mRtcmAccount.setWzNtripUserId(account.getWzNtripUserId());
            mRtcmAccount.setWzNtripUserName(account.getWzNtripUserName());
            mRtcmAccount.setWzNtripUserType(account.getWzNtripUserType());
            mRtcmAccount.setWzPOPUserId(account.getWzPOPUserId());
        }
    }


    /**
     * A future completed by hand. The callable passed to FutureTask is not run here; instead
     * Response calls set. start queues doWork on the handler thread, and done posts the callback
     * back to that thread.
     */
    private abstract class WZTask<V> extends FutureTask<V> implements WzSDKManagerFuture<V> {
        WzSdkManagerCallback mCallback;

        WZTask<V>.Response mResponse;

        public WZTask(WzSdkManagerCallback<V> callback) {
            super(new Callable<V>() {
                @Override
                public V call() throws Exception {
                    return null;
                }
            });
            mCallback = callback;
            this.mResponse = new Response();
        }

        public final WzSDKManagerFuture<V> start() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    doWork();
                }
            });
            return this;
        }

        public abstract void doWork() throws WzException;

        @Override
        public V getResult() {
            return internalGetResult(-1, null);
        }

        @Override
        public V getResult(long timeout, TimeUnit unit) {
            return internalGetResult(timeout, unit);
        }

        @Override
        protected void done() {
            if (mCallback != null) {
                postToHandler(mCallback, this);
            }
        }

        /**
         * A negative timeout waits without limit. An interrupt is swallowed and reaches the
         * ERROR_GETDATA_FAILED throw at the end.
         */
        private V internalGetResult(long timeout, TimeUnit unit) throws WzException {
            try {
                if (timeout < 0) {
                    return get();
                } else {
                    return get(timeout, unit);
                }
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
                throw new WzException(WzException.ErrorEnum.ERROR_EXECUTE_EXCEPTION, e.getMessage());
            } catch (TimeoutException e) {
                throw new WzException(WzException.ErrorEnum.ERROR_TIMEOUT_EXCEPTION, e.getMessage());
            } finally {
                // After a successful get the task is already done and cancel has no effect. After
                // a timeout it cancels the task, which runs done, so the callback gets a cancelled
                // future and any later set is ignored.
                cancel(true);
            }
            throw new WzException(WzException.ErrorEnum.ERROR_GETDATA_FAILED, "获取结果失败");
        }

        /**
         * Both methods use set, so an error value arrives as an ordinary result, not as an
         * ExecutionException.
         */
        private class Response {
            public void onResult(V result) {
                set(result);
            }

            public void onError(V error) {
                set(error);
            }
        }
    }

    /**
     * The callback runs on the handler thread, queued after any pending setup pass.
     */
    private void postToHandler(final WzSdkManagerCallback callback, final WzSDKManagerFuture future) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.run(future);
            }
        });
    }


    /**
     * Registered on the fetch algorithm during setup. The map iterator is weakly consistent, so
     * listeners added or removed meanwhile do not make it throw.
     */
    @Override
    public void onRtcmDatachanged(RtcmSnippet rtcmSnippet) {
        if (mRtcmUpdateDisabled) {
            return;
        }
        Iterator<Map.Entry<WzRtcmListener, WzRtcmRequest>>
                iterator = mCallbackEntityMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<WzRtcmListener, WzRtcmRequest> entry = iterator.next();
            WzRtcmListener listener = entry.getKey();
            listener.onRtcmDatachanged(rtcmSnippet);
        }
    }


    @Override
    public void onNetworkChanged(boolean isNetConnect) {
        // A reconnect fetches the config only if none is stored yet. That fetch runs on the thread
        // that delivers network callbacks.
        if (isNetConnect) {
            getServerConfig();
        }
    }

    /**
     * Synchronized with the null check, so a network callback and a setup pass do not both fetch.
     * Only a reply with code 0 is stored; otherwise the next setup pass fails and retries.
     */
    private synchronized void getServerConfig() {
        if (null == mServerConfig) {
            VersionResult v = mSDKService.checkVersion(WzSdk.getSdkVersion());
            if (v != null && v.getCode() == 0) {
                mServerConfig = v.getServerConfig();
            }
        }
    }

    /**
     * Creates the track once; later passes reuse mTrack.
     */
    private void getTrack() {
        if (null == mTrack) {
            initTrack(mAppKey, null);
        }
    }
}
