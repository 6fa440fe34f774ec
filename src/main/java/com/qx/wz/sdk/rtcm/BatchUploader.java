/*
 * Buffers locations, traffic counters and RTCM log events in a local database and uploads them in
 * batches through SDKService. The constructor registers the object on PopEventBus, and onEvent
 * routes each event to one of four Dispatcher subclasses. Each send posts work to one
 * HandlerThread, so every insert and upload across all dispatchers runs one at a time on that
 * thread. After each stored item an upload is scheduled 800 ms later, and later inserts push it
 * back; a dispatcher that reports a full batch runs again 400 ms later. Uploads stay idle until a
 * ServerConfig, a track id and an NTRIP user id are all set, and quit stops the thread.
 */
package com.qx.wz.sdk.rtcm;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.pop.client.service.sdk.Result;
import com.alibaba.pop.client.service.sdk.core.CloudLog;
import com.alibaba.pop.client.service.sdk.core.NetworkFlow;
import com.alibaba.pop.client.service.sdk.core.ServerConfig;
import com.alibaba.pop.client.service.sdk.loc.SdkLogInfo;
import com.alibaba.pop.client.service.sdk.loc.Waypoint;
import com.cyrenex.android.common.db.Record;
import com.cyrenex.android.common.db.RtcmDatabaseHelper;
import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.MessageEventFactory;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.util.ObjectPool;
import com.cyrenex.android.common.util.PublicLib;
import com.cyrenex.android.common.util.Ulog;
import com.cyrenex.android.location.impl.WzUtils;
import com.cyrenex.android.location.impl.outloc.RtcmFetchAlgorithm;
import com.cyrenex.android.location.impl.rpc.SDKService;
import com.cyrenex.android.net.connector.NetworkFlowStat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Local db --upload(when need)--> Server.
 */
public class BatchUploader {

    /** Traffic event categories in the order of their types 1-4. */
    private static final List<String> TRAFFIC_CATEGORIES = Arrays.asList(NetworkFlowStat.IN,
            NetworkFlowStat.OUT, RtcmFetchAlgorithm.IN_NTRIP, RtcmFetchAlgorithm.OUT_NTRIP);

    /**
     * Handler on the batch-uploader thread; every dispatcher posts its inserts and uploads here,
     * which is what serializes their database and network work.
     */
    private Handler mHandler;
    private SDKService mSdkService;
    private RtcmDatabaseHelper mDatabaseHelper;
    private Context mContext;
    /**
     * A value of -1 from the short constructor means not yet known; BatchUploadRunnable skips
     * uploading while either id is -1.
     */
    private long mTrackId;
    private long mNtripUserId;
    /**
     * While this is null, locations are filtered by the built-in defaults and no upload runs.
     */
    private ServerConfig mServerConfig;
    private LocationDispatcher mLocationDispatcher;
    private NetworkTrafficsDispatcher mNetworkTrafficsDispatcher;
    private NetworkExceptionDispatcher mNetworkExceptionDispatcher;
    private NetworkClougLog mNetworkClougLog;
    private String mAppKey;


    /**
     * Leaves the server config, track id and NTRIP user id unset, so data is stored but kept
     * locally until the setters supply them.
     */
    public BatchUploader(Context context, SDKService sdkService, String appKey) {
        this(context, sdkService, null, -1, -1, appKey);
    }

    public BatchUploader(Context context, SDKService sdkService, ServerConfig serverConfig,
                         long ntripUserId, long trackId, String appKey) {
        mContext = context;
        mNtripUserId = ntripUserId;
        mTrackId = trackId;
        mSdkService = sdkService;
        mServerConfig = serverConfig;
        mAppKey = appKey;
        mDatabaseHelper = RtcmDatabaseHelper.getInstance(context.getApplicationContext());
        mLocationDispatcher = new LocationDispatcher();
        mNetworkTrafficsDispatcher = new NetworkTrafficsDispatcher();
        mNetworkClougLog = new NetworkClougLog();
        mNetworkExceptionDispatcher = new NetworkExceptionDispatcher();
        // Each uploader starts its own thread here, and it runs until quit stops its looper.
        HandlerThread thread = new HandlerThread("batch-uploader");
        thread.start();
        mHandler = new Handler(thread.getLooper());
        // Registration comes last, after the handler and dispatchers exist, because events can
        // arrive as soon as this object is on the bus.
        PopEventBus.getDefault().register(this);
    }

    /**
     * Runnables still queued, including inserts not yet written, are dropped rather than run; rows
     * already in the database stay there.
     */
    public void quit() {
        PopEventBus.getDefault().unregister(this);
        mHandler.removeCallbacksAndMessages(null);
        mHandler.getLooper().quit();
    }


    public void onEvent(MessageEvent event) {
        int type = event.getType();
        switch (type) {
            case 701: // location event
                Location location = (Location) event.getExtra();
                mLocationDispatcher.send(location);
                break;
            case 702: // network traffics event
                NetworkTraffics netTraffics = (NetworkTraffics) event.getExtra();
                netTraffics.setTrackId(mTrackId);
                mNetworkTrafficsDispatcher.send(netTraffics);
                break;
            case 11: // traffic counted by the NTRIP fetcher and NetworkFlowStat: category, size as text
                // indexOf gives -1 for a category not in the list, so the type becomes 0, which
                // NetworkTraffics stores as OUT; otherwise the list position plus one gives types
                // 1 to 4.
                int trafficType = TRAFFIC_CATEGORIES.indexOf(event.getMessage()) + 1;
                // The extra must be a decimal string; Long.parseLong throws NumberFormatException
                // on anything else, and it throws here on the caller's thread.
                mNetworkTrafficsDispatcher.send(new NetworkTraffics(0, mTrackId, trafficType,
                        Long.parseLong((String) event.getExtra()), new Date()));
                break;
            default:
                // Only this branch hands the event back to MessageEventFactory after use.
                rtcmListen(event);
                MessageEventFactory.release(event);
                break;
        }

    }

    /**
     * Listen sdk exceptions with RtcmCodeEnum instance in event message.
     */
    private void rtcmListen(MessageEvent event) {
        // Events whose extra is not an RtcmCodeEnum are ignored. The log level then picks the
        // path: ERROR and WARN go to the exception dispatcher, INFO becomes a cloud log, and any
        // other level is dropped.
        if (event == null || !(event.getExtra() instanceof RtcmCodeEnum)) return;
        RtcmCodeEnum rtcmCodeEnum = (RtcmCodeEnum) event.getExtra();
        String message = event.getMessage();
        message = (TextUtils.isEmpty(message)) ? "" : message;

        if (rtcmCodeEnum.getLogLevel() == ServerConfig.LogLevel.ERROR || rtcmCodeEnum.getLogLevel() == ServerConfig.LogLevel.WARN) {
            storeRtcmExceptionMessage(rtcmCodeEnum, message);

        } else if (rtcmCodeEnum.getLogLevel() == ServerConfig.LogLevel.INFO) {
            storeRtcmFlowMessage(rtcmCodeEnum, message);
        }
    }

    private void storeRtcmExceptionMessage(RtcmCodeEnum rtcmCodeEnum, String message) {
        String store = rtcmCodeEnum.getMeaning() + "," + message;
        // Setting rtcmCodeEnum before send makes the exception dispatcher upload right after this
        // message is stored; APP codes take the normal delayed path.
        if (rtcmCodeEnum.getCodeUser() == RtcmCodeEnum.USER) {
            mNetworkExceptionDispatcher.rtcmCodeEnum = rtcmCodeEnum;
        } else if (rtcmCodeEnum.getCodeUser() == RtcmCodeEnum.APP) {
        }
        mNetworkExceptionDispatcher.send(store);

    }

    private void storeRtcmFlowMessage(RtcmCodeEnum rtcmCodeEnum, String message) {
        generateCloudLog(rtcmCodeEnum.getMeaning(), message);
    }

    private void generateCloudLog(String code, String message) {
        // The CloudLog comes from the dispatcher's pool and goes back to it in
        // NetworkClougLog.insert once serialized, so it must not be touched after send.
        CloudLog cloudLog = mNetworkClougLog.mPool.get(CloudLog.class);
        cloudLog.setNtripUserId(mNtripUserId);
        cloudLog.setCode(code);
        cloudLog.setCount(1);
        cloudLog.setTrackId(mTrackId);
        cloudLog.setCreateTime(new Date());
        cloudLog.setMessage(message);
        mNetworkClougLog.send(cloudLog);
    }

    /**
     * Base for the four kinds of data. send queues an InsertRunnable on mHandler, which filters
     * with shouldInsert, stores with insert, calls onDataInserted and then restarts this
     * dispatcher's own delayed batchUploadRunnable.
     */
    private abstract class Dispatcher<T> {

        final static int NUMBER_IN_BATCH = 10;

        public class InsertRunnable implements Runnable {

            private T data;

            public InsertRunnable(T data) {
                this.data = data;
            }

            @Override
            public void run() {
                // A failed insert returns early, so no upload is scheduled for it; an insert that
                // only returns -1 does not throw and still schedules one.
                if (shouldInsert(data)) {
                    try {
                        insert(data);

                    } catch (Exception ex) {
                        PopEventBus.debug("Insert data exception: ", ex);
                        return;
                    }

                    onDataInserted();

                    // will not upload until 800ms after last insert
                    mHandler.removeCallbacks(batchUploadRunnable);
                    mHandler.postDelayed(batchUploadRunnable, 800);
                }
            }
        }


        public class BatchUploadRunnable implements Runnable {

            @Override
            public void run() {
                // Nothing is uploaded until setServerConfig, setTrackId and setNtripUserId have
                // supplied real values; stored data waits for the next scheduled run after that.
                if (mServerConfig == null || mTrackId == -1 || mNtripUserId == -1) return;
                boolean repeat = false;

                try {
                    // Exceptions from the database or the server check land in the catch and leave
                    // repeat false, which ends the retry chain until the next insert schedules a
                    // run.
                    repeat = uploadIfNeed();

                } catch (Exception ex) {
                    PopEventBus.getDefault();
                    PopEventBus.debug("Upload as need failed: ", ex);
                }

                // A true result means a full batch went out, so another is tried after 400 ms
                // until uploadIfNeed finds too little data.
                if (repeat) {
                    mHandler.removeCallbacks(batchUploadRunnable);
                    mHandler.postDelayed(batchUploadRunnable, 400);
                }
            }
        }

        /**
         * There is one instance per dispatcher, so removeCallbacks in one dispatcher never cancels
         * another dispatcher's pending upload.
         */
        BatchUploadRunnable batchUploadRunnable = new BatchUploadRunnable();

        /**
         * Callable from any thread; the object is read later on the handler thread, so changes
         * made to it after this call can reach insert.
         */
        public final void send(T data) {
            mHandler.post(new InsertRunnable(data));
        }


        /**
         * Do not do on main thread. Will be called in serial no matter in which threads dispatchers'
         * {@link Dispatcher#send(Object)} are called.
         */
        protected boolean shouldInsert(T data) {
            return true;
        }

        /**
         * Do not do on main thread. Will be called in serial no matter in which threads dispatchers'
         * {@link Dispatcher#send(Object)} are called.
         */
        protected abstract long insert(T data);

        /**
         * Do not do on main thread. Will be called in serial no matter in which threads dispatchers'
         * {@link Dispatcher#send(Object)} are called.
         *
         * @return true if another batch should be tried
         */
        protected abstract boolean uploadIfNeed();

        /**
         * This will be called each time after data inserted.
         */
        protected void onDataInserted() {
        }
    }

    /**
     * Stores location fixes as JSON waypoints in way_points and uploads them ten at a time.
     */
    class LocationDispatcher extends Dispatcher<Location> {

        private static final String TAG = "LocationDispatcher";
        private static final long DEFAULT_UPLOAD_MIN_TIME = 10 * 1000L;
        private static final float DEFAULT_UPLOAD_MIN_DISTANCE = 50.0f;

        /**
         * Last fix actually stored; shouldInsert measures time and distance from it, and insert
         * updates it only when serialization yields text.
         */
        private Location lastLocation;

        /**
         * A fix is dropped only when it is both too soon and too close. With the defaults of 10 s
         * and 50 m, a fix 4 s and 20 m after the last stored one is skipped, one at 4 s and 60 m
         * is kept, and one 12 s later is kept at any distance. A ServerConfig that disables
         * location upload drops every fix.
         */
        @Override
        protected boolean shouldInsert(Location data) {
            ServerConfig serverConfig = mServerConfig;
            if (serverConfig != null && !serverConfig.isNeedUploadLocation()) {
                return false;
            }

            if (lastLocation != null) {
                // should insert if interval time or distance reaches target
                long elapsedTime = DEFAULT_UPLOAD_MIN_TIME;
                float distance = DEFAULT_UPLOAD_MIN_DISTANCE;

                if (serverConfig != null) {
                    // The server value is in seconds and is converted to milliseconds to match
                    // Location.getTime.
                    elapsedTime = serverConfig.getQuickUploadLocationSecond() * 1000L;
                    distance = serverConfig.getQuickUploadMinDistance();
                }

                if ((data.getTime() - lastLocation.getTime()) < elapsedTime) {
                    if (data.distanceTo(lastLocation) < distance) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        protected long insert(Location data) {
            Waypoint wp = location2Waypoint(data);
            String wpJsonString = JSON.toJSONString(wp);

            if (TextUtils.isEmpty(wpJsonString)) return -1;

            lastLocation = data;
            return mDatabaseHelper.insertRecord("way_points", wpJsonString);
        }

        /**
         * At most NUMBER_IN_BATCH rows are read, so fewer than ten means there is no full batch
         * yet and nothing is sent.
         */
        @Override
        protected boolean uploadIfNeed() {
            List<Record> records = mDatabaseHelper.queryRecords("way_points",
                    NUMBER_IN_BATCH);

            int nums = records.size();
            Ulog.d(TAG, "Waypoints count: " + nums);

            boolean needUpload = nums >= Dispatcher.NUMBER_IN_BATCH;

            if (needUpload) {
                Waypoint[] waypoints = new Waypoint[Dispatcher.NUMBER_IN_BATCH];
                for (int i = 0; i < Dispatcher.NUMBER_IN_BATCH; i++) {
                    Record record = records.get(i);
                    waypoints[i] = JSON.parseObject(record.jsonValue, Waypoint.class);
                }

                // Each waypoint carries the ids copied when it was stored, while the request uses
                // the current ids.
                Result rsp = mSdkService.addWaypoints(null, mNtripUserId, mTrackId, waypoints);
                // The rows are deleted only after this check returns; if it throws, they stay for
                // a later run.
                WzUtils.checkNetworkAndServerError(rsp);

                // Delete records so as not to upload repeatedly
                mDatabaseHelper.deleteRecords("way_points", records);
            }

            // Returning true after a full batch lets BatchUploadRunnable come back for the next
            // ten.
            return needUpload;
        }

        /**
         * Only the user id, track id, fix time, position, altitude, speed and bearing come from
         * the fix; the creation time is now, and the remaining fields are zero or null.
         */
        private Waypoint location2Waypoint(Location location) {
            return new Waypoint(
                    mNtripUserId, mTrackId,
                    location.getTime(),
                    location.getLatitude(), location.getLongitude(), location.getAltitude(),
                    location.getSpeed(), location.getBearing(),
                    new Date(), 0, 0, 0, 0, 0.0,
                    0, null, null,
                    0, 0, 0);
        }
    }

    /**
     * Keeps one database row per traffic sample and, once 60 rows exist, uploads per-track totals
     * for each of the four types.
     */
    class NetworkTrafficsDispatcher extends Dispatcher<NetworkTraffics> {

        private static final String TAG = "NetworkTrafficsDispatcher";

        @Override
        protected long insert(NetworkTraffics data) {
            return mDatabaseHelper.insertNetworkTraffics(data.getTrackId(), data.getType(), data.getTraffics());
        }

        /**
         * For a batch, each stored track id is summed per type in the order OUT, IN, OUT_NTRIP,
         * IN_NTRIP. Totals of zero are left out, and all flows go in one request under the current
         * track id, while each flow keeps its own track id.
         */
        @Override
        protected boolean uploadIfNeed() {
            long count = mDatabaseHelper.queryNetworkTrafficsCount();
            Ulog.d(TAG, "Network traffics count: " + count);

            boolean needUpload = count >= 60;
            if (needUpload) {
                // query track ids
                List<Long> trackIds = mDatabaseHelper.queryNetworkTrafficsTrackIds();
                if (trackIds.size() > 0) {
                    ArrayList<NetworkFlow> networkFlows = new ArrayList<NetworkFlow>();
                    for (long trackId : trackIds) {
                        addNetworkFlow(trackId, 2, networkFlows);
                        addNetworkFlow(trackId, 1, networkFlows);
                        addNetworkFlow(trackId, 4, networkFlows);
                        addNetworkFlow(trackId, 3, networkFlows);
                    }

                    if (networkFlows.size() > 0) {
                        NetworkFlow[] nfs = new NetworkFlow[networkFlows.size()];
                        Ulog.d(TAG, JSON.toJSONString(networkFlows));
                        Result result = mSdkService.addNetworkFlow(null, mNtripUserId, mTrackId,
                                networkFlows.toArray(nfs));
                        WzUtils.checkNetworkAndServerError(result);
                    }

                    // Rows are deleted per track after the request, also when every total was zero
                    // and nothing was sent.
                    for (long trackId : trackIds) {
                        mDatabaseHelper.deleteNetworkTraffics(trackId);
                    }

                    // The run 400 ms later sends again only if 60 rows have built up by then.
                    return true;
                }
            }

            return false;
        }

        /**
         * Adds a flow for this type only when the summed traffic is positive, and returns that
         * flow, or null when nothing was added.
         */
        private NetworkFlow addNetworkFlow(long trackId, int type, ArrayList<NetworkFlow> networkFlows) {
            long traffics = mDatabaseHelper.countNetworkTraffics(trackId, type);
            if (traffics > 0) {
                NetworkTraffics nts = new NetworkTraffics(0, trackId, type, traffics, new Date());
                NetworkFlow nf = nts.toNetworkFlow();
                networkFlows.add(nf);
                return nf;
            }
            return null;
        }
    }

    /**
     * Stores RTCM error and warning text as device log records in cloud_error_logs and uploads up
     * to ten per run, one request per record.
     */
    class NetworkExceptionDispatcher extends Dispatcher<String> {
        /**
         * Set on the caller's thread by storeRtcmExceptionMessage, then read and cleared on the
         * handler thread in onDataInserted.
         */
        public RtcmCodeEnum rtcmCodeEnum;
        private String data;

        @Override
        protected long insert(String data) {
            this.data = data;
            SdkLogInfo sdkLogInfo = getSdkLogInfo(mContext, "error", data, "rmtc");// 1.log类型;2.log内容;
            String extra = JSON.toJSONString(sdkLogInfo);
            if (TextUtils.isEmpty(extra)) {
                return -1;
            }
            //插入所需要表的数据
            return mDatabaseHelper.insertRecord("cloud_error_logs", extra);
        }

        /**
         * Always returns false, so records beyond the first ten are not retried after 400 ms; they
         * wait for the run scheduled by the next insert. The id, app key and extra are filled in
         * at upload time, and rows are deleted only after every record's check has returned.
         */
        @Override
        protected boolean uploadIfNeed() {
            List<Record> records = mDatabaseHelper.queryRecords("cloud_error_logs", NUMBER_IN_BATCH);

            if (records == null || records.isEmpty()) {
            } else {
                //上传服务端
                Ulog.e("tag", "uploadIfNeed begin");
                for (Record record : records) {
                    SdkLogInfo sdkLogInfo = JSON.parseObject(record.jsonValue, SdkLogInfo.class);
                    sdkLogInfo.setId(mNtripUserId);
                    sdkLogInfo.setAppKey(mAppKey);
                    sdkLogInfo.setExtra("ntripId= " + mNtripUserId + "rmtc");
                    WzUtils.checkNetworkAndServerError(mSdkService.addSdkLogInfo(sdkLogInfo));
                }
                mDatabaseHelper.deleteRecords("cloud_error_logs", records);
            }

            Ulog.e("tag", "uploadIfNeed end");

            return false;
        }

        private SdkLogInfo getSdkLogInfo(
                Context context
                , String logType
                , String logContent
                , String extras) {
            SdkLogInfo sdkLogInfo = new SdkLogInfo();
            sdkLogInfo.setLogTime(getDataLong("yyyyMMddHHmmss"));
            sdkLogInfo.setDeviceId(getIMEI(context));
            sdkLogInfo.setAppKey(mAppKey);//app key
            sdkLogInfo.setAppPackName(PublicLib.getAppPackageName(context)); //app包名
            sdkLogInfo.setAppVersion(PublicLib.getVersionName(context));//app版本号

            //手机基本信息
            sdkLogInfo.setDeviceSystemVersion(getPhoneSysVersion());//系统版本
            sdkLogInfo.setDeviceType(getPhoneType());        //手机型号

            //日志信息
            sdkLogInfo.setLogType(logType);
            sdkLogInfo.setLogContent(logContent);
            return sdkLogInfo;
        }

        /**
         * Formatting the current time with yyyyMMddHHmmss gives 14 digits, which fit easily in a
         * long; any failure yields 0.
         */
        private long getDataLong(String dataFomat) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dataFomat);
                String dataStr = simpleDateFormat.format(new Date());
                return Long.parseLong(dataStr);
            } catch (Exception e) {
                PopEventBus.debug("#getDataLong()#", e);
                return 0L;
            }
        }

        /**
         * 获得手机编号 IMEI
         */
        private String getIMEI(Context context) {
            // Reading the device id needs a permission; without it the SecurityException is
            // swallowed and an empty string is returned.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = "";
            try {
                imei = tm.getDeviceId();
            } catch (SecurityException ex) {
            }
            return imei;
        }

        /**
         * 获得系统属性：手机型号
         */
        private String getPhoneType() {
            return (null == Build.MODEL) ? "" : Build.MODEL;
        }

        /**
         * 获得系统属性：手机版本号
         */
        private String getPhoneSysVersion() {
            // No space is inserted, so a release of 10 becomes Android10.
            return "Android" + Build.VERSION.RELEASE;
        }

        /**
         * 获得系统属性：手机号码
         */
        private String getPhoneNum(Context context) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return (null == tm.getLine1Number()) ? "" : tm.getLine1Number();
        }

        /**
         * This run happens at once on the handler thread, before InsertRunnable posts its usual
         * delayed upload, so a second run follows 800 ms later and finds only records stored
         * since.
         */
        @Override
        protected void onDataInserted() {
            if (rtcmCodeEnum != null) {
                // 当出现异常时直接上传给平台处理异常运行平台暂停运行
                // An error meant for the user goes up at once, without the 800 ms wait.
                rtcmCodeEnum = null;
                batchUploadRunnable.run();
            }
        }
    }

    /**
     * Cloud logs, uploaded in batches of CLOUD_LOG_NUMBER_IN_BATCH.
     */
    class NetworkClougLog extends Dispatcher<CloudLog> {

        /**
         * Cloud logs are sent only as full batches of this size; a smaller backlog stays stored.
         */
        final static int CLOUD_LOG_NUMBER_IN_BATCH = 100;//批量上传到服务端条数

        /**
         * generateCloudLog takes objects from this pool on the caller's thread, and insert returns
         * them on the handler thread.
         */
        public ObjectPool<CloudLog> mPool;

        public NetworkClougLog() {
            mPool = new ObjectPool<>(8);
        }

        /**
         * Serializing before release matters: once back in the pool, the object can be handed out
         * and refilled by generateCloudLog.
         */
        @Override
        protected long insert(CloudLog data) {
            String cloudLogJsonString = JSON.toJSONString(data);
            mPool.release(data);
            if (TextUtils.isEmpty(cloudLogJsonString)) {
                return -1;
            }

            return mDatabaseHelper.insertRecord("cloud_logs", cloudLogJsonString);
        }

        /**
         * The track and user ids stored with each log are overwritten with the current values
         * before sending. A full batch returns true, so the next hundred are tried 400 ms later.
         */
        @Override
        protected boolean uploadIfNeed() {
            List<Record> records = mDatabaseHelper.queryRecords("cloud_logs", CLOUD_LOG_NUMBER_IN_BATCH);
            if (records == null || records.isEmpty()) {//为空则不上传
            } else {
                if (records.size() < CLOUD_LOG_NUMBER_IN_BATCH) {
                    return false;
                }
                //开始批量上传
                CloudLog[] cloudLogs = new CloudLog[records.size()];
                for (int i = 0; i < records.size(); i++) {
                    CloudLog data = JSON.parseObject(records.get(i).jsonValue, CloudLog.class);
                    data.setTrackId(mTrackId);
                    data.setNtripUserId(mNtripUserId);
                    cloudLogs[i] = data;
                }
                Result rsp = mSdkService.addCloudLog(null, mNtripUserId, mTrackId, cloudLogs);
                WzUtils.checkNetworkAndServerError(rsp);
                mDatabaseHelper.deleteRecords("cloud_logs", records);
                return true;
            }
            return false;
        }
    }


    /**
     * Setting this or the ids does not start an upload by itself; the next scheduled run picks up
     * the stored data.
     */
    public void setServerConfig(ServerConfig serverConfig) {
        this.mServerConfig = serverConfig;
    }

    public void setTrackId(long trackId) {
        this.mTrackId = trackId;
    }

    public void setNtripUserId(long userID) {
        this.mNtripUserId = userID;
    }
}
