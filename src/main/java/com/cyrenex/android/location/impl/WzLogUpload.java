/*
 * Queues client logs and network-traffic totals in SQLite and uploads them in the background.
 * Event-bus calls to onEvent store rows, and the run loop reads them back. Each time the interval
 * from the server config has passed, run sends T_CLOUD_LOG rows in batches of up to 100, merging
 * repeats and deleting each batch after it is sent. It then sends per-track traffic sums and
 * rewrites the traffic rows. The database helper is the only state shared between event handling
 * and the loop. gracefullyStop ends the loop, which then unregisters from the bus.
 */
package com.cyrenex.android.location.impl;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.pop.client.service.sdk.Result;
import com.alibaba.pop.client.service.sdk.core.CloudLog;
import com.alibaba.pop.client.service.sdk.core.NetworkFlow;
import com.alibaba.pop.client.service.sdk.core.ServerConfig;
import com.alibaba.pop.client.service.sdk.core.Track;
import com.cyrenex.android.common.db.WzDatabaseHelper;
import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.vo.UserInfo;
import com.cyrenex.android.location.impl.rpc.SDKService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * class that upload logs in SQLite databse to server
 */
public class WzLogUpload extends Thread {

    private final static String TAG = "WzLogUpload";

    /**
     * appKey and userInfo go with every upload; a user id of -1 turns each send into a no-op.
     */
    private String appKey;
    private UserInfo userInfo;

    private SDKService sdkService;
    private ServerConfig serverConfig;
    /**
     * Its track id is stamped on every stored log and sent with every upload.
     */
    private Track track;

    /**
     * Starting at construction time means the first log upload waits one full interval after the
     * object is built.
     */
    private long lastUploadTime = System.currentTimeMillis();

    private WzDatabaseHelper databaseHelper;

    /**
     * Volatile so that a flag set by gracefullyStop on another thread is seen by both the run loop
     * and onEvent.
     */
    private volatile boolean stopped;

    /**
     * Registration happens here, so events are stored before start(); the only unregister is at
     * the end of run.
     */
    public WzLogUpload(String appKey, UserInfo userInfo,
                       SDKService sdkService, ServerConfig serverConfig,
                       Track track, WzDatabaseHelper databaseHelper) {
        this.sdkService = sdkService;
        this.serverConfig = serverConfig;
        this.track = track;
        this.databaseHelper = databaseHelper;
        this.appKey = appKey;
        this.userInfo = userInfo;
        PopEventBus.getDefault().register(this);
    }

    /**
     * Only sets the flag; run finishes its current pass, which may be a sleep of up to one
     * interval, before it exits.
     */
    public void gracefullyStop() {
        this.stopped = true;
    }

    /**
     * <pre>
     * merge similar client log: which has same track id, code and message
     * sorted in ascending order (from oldest to newest)
     * </pre>
     */
    private void mergeDuplicateLogs(List<CloudLog> clientLogs) {
        // Sorting makes entries with the same track id, code and message adjacent, oldest first,
        // so the entry kept for each group is its oldest.
        Collections.sort(clientLogs, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                CloudLog log1 = (CloudLog) o1;
                CloudLog log2 = (CloudLog) o2;
                if (log1.getTrackId() != log2.getTrackId()) {
                    return (int) (log1.getTrackId() - log2.getTrackId());
                }

                // Code and message must be non-null here; uploadRecords turns a null message into
                // "", but a null code would throw.
                if (!log1.getCode().equals(log2.getCode())) {
                    return log1.getCode().compareTo(log2.getCode());
                }

                if (!log1.getMessage().equals(log2.getMessage())) {
                    return log1.getMessage().compareTo(log2.getMessage());
                }

                return log1.getCreateTime().compareTo(log2.getCreateTime());
            }
        });

        // One pass keeps the first entry of each run and removes the others through the iterator,
        // adding one to the kept count per removal. For example, three equal logs each with count
        // 1 become one log with count 3.
        CloudLog lastLog = null;
        Iterator<CloudLog> iter = clientLogs.iterator();
        while (iter.hasNext()) {
            if (lastLog == null) {
                lastLog = iter.next();
            } else {
                CloudLog currentLog = iter.next();
                if (lastLog.getTrackId() == currentLog.getTrackId() && lastLog.getCode().equals(currentLog.getCode()) && lastLog.getMessage().equals(currentLog.getMessage())) {
                    lastLog.setCount(lastLog.getCount() + 1);
                    iter.remove();
                } else {
                    lastLog = currentLog;
                }
            }
        }

        // Re-sorting by create time puts the upload in chronological order; each merged entry
        // carries its oldest time.
        Collections.sort(clientLogs, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                CloudLog log1 = (CloudLog) o1;
                CloudLog log2 = (CloudLog) o2;
                return log1.getCreateTime().compareTo(log2.getCreateTime());
            }
        });
    }

    /**
     * A row whose JSON fails to parse, or a failed send, throws to run before the batch is
     * deleted, so those rows are read again on a later pass. A user id of -1 returns normally, and
     * run then deletes the rows.
     */
    public void uploadRecords(List<WzDatabaseHelper.Record> records) {
        List<CloudLog> cloudLogs = new ArrayList<CloudLog>();
        for (WzDatabaseHelper.Record r : records) {
            Log.d(TAG, "read from SQLite: " + r.jsonValue);
            CloudLog cl = JSON.parseObject(r.jsonValue, CloudLog.class);
            // An empty message keeps equals and compareTo in mergeDuplicateLogs from failing on
            // null.
            if (cl.getMessage() == null) {
                cl.setMessage("");
            }
            cloudLogs.add(cl);
        }
        mergeDuplicateLogs(cloudLogs);

        CloudLog[] cloudLogArray = new CloudLog[cloudLogs.size()];
        Log.d(TAG, JSON.toJSONString(cloudLogs));
        if (this.userInfo.getId() != -1) {
            PopEventBus.debug("## --------------> addCloudLog  start ...  ntripUserId: " + userInfo.getId() + " trackID :" + this.track.getTrackId() + "  APPkey:" + appKey);
            Result result = sdkService.addCloudLog(this.appKey, this.userInfo.getId(), this.track.getTrackId(), cloudLogs.toArray(cloudLogArray));

            PopEventBus.debug("## --------------> addCloudLog  end   code:" + result.getCode() + " msg: " + result.getMessage() + "data:" + result.getData());
            // This throws on a null result or a non-zero code, which aborts the batch loop in run.
            WzUtils.checkNetworkAndServerError(result);
        }

    }

    @Override
    public void run() {
        while (!stopped) {
            long current = System.currentTimeMillis();
            try {
                // The interval is in seconds. For example, with 30 and lastUploadTime 1,000,000,
                // the upload starts once current reaches 1,030,000; before that, the branch below
                // sleeps for the difference.
                if (lastUploadTime + serverConfig.getUploadLogSecond() * 1000L <= current) {
                    // Batches are read until the table is empty, and each batch is deleted only
                    // after its upload returns.
                    List<WzDatabaseHelper.Record> records = databaseHelper.selectRecords("T_CLOUD_LOG", 100);
                    if (records.size() != 0) {
                        while (records.size() > 0) {
                            uploadRecords(records);

                            databaseHelper.deleteRecords("T_CLOUD_LOG", records);
                            records = databaseHelper.selectRecords("T_CLOUD_LOG", 100);
                        }
                        // The time moves only when logs existed. With neither logs nor traffic,
                        // each pass polls again after one second.
                        lastUploadTime = current;
                    }
                } else {
                    // The continue skips the traffic upload while waiting. An interrupted sleep
                    // lands in the catch below and falls through to the traffic upload.
                    Thread.sleep(lastUploadTime + serverConfig.getUploadLogSecond() * 1000L - current);
                    continue;
                }
            } catch (Exception e) {
                PopEventBus.debug("report log to server failed.", e);
            }

            try {
                // This runs even when the log upload threw, and a successful traffic upload also
                // restarts the interval.
                boolean updated = uploadNetworkFlows();
                if (updated) {
                    lastUploadTime = current;
                }
            } catch (Exception e) {
                PopEventBus.debug("report log to server failed.", e);
            }

            WzUtils.sleepInMillis(1000);
        }
        PopEventBus.getDefault().unregister(this);

        Log.i(TAG, "WzLogUpload stopped.");
    }

    /**
     * This sums traffic per track for the four direction codes and sends one entry per non-zero
     * total. It returns true whenever a total was found, even if the user id is -1 and nothing was
     * sent. Rows are deleted only after a send that did not throw; traffic stored after the sums
     * (the send's own among it) is kept.
     */
    private boolean uploadNetworkFlows() {
        boolean updated = false;

        List<NetworkFlow> networkFlows = new ArrayList<NetworkFlow>();

        // When no track has traffic rows, nothing is sent or rewritten and false is returned.
        List<Long> trackIds = databaseHelper.selectNetworkFlowTracks();
        if (trackIds.size() > 0) {
            for (long trackId : trackIds) {
                // Only positive totals are collected, so a track can contribute zero to four
                // entries.
                collectNetworkFlow(trackId, "IN_NTRIP", networkFlows);
                collectNetworkFlow(trackId, "OUT_NTRIP", networkFlows);
                collectNetworkFlow(trackId, "IN", networkFlows);
                collectNetworkFlow(trackId, "OUT", networkFlows);
            }

            if (networkFlows.size() > 0) {
                NetworkFlow[] networkFlowArray = new NetworkFlow[networkFlows.size()];
                Log.d(TAG, JSON.toJSONString(networkFlows));
                if (this.userInfo.getId() != -1) {
                    PopEventBus.debug("## --------------> addNetworkFlow  start ...  ntripUserId: " + userInfo.getId() + " trackID :" + this.track.getTrackId() + "  APPkey:" + appKey);
                    Result result = sdkService.addNetworkFlow(this.appKey, this.userInfo.getId(), this.track.getTrackId(), networkFlows.toArray(networkFlowArray));

                    PopEventBus.debug("## --------------> addNetworkFlow  end   code:" + result.getCode() + " msg: " + result.getMessage() + "data:" + result.getData());
                    WzUtils.checkNetworkAndServerError(result);
                }

                // Set whenever totals existed, even if no send happened.
                updated = true;
            }

            // What was sent is taken off and the rest (stored since the sums above, this send's
            // own traffic among it) is put back after the delete. The helper's lock keeps other
            // threads' inserts out until then.
            synchronized (databaseHelper) {
                // For example, if track 5's IN total was 800 when summed and 200 more arrived
                // since, the -800 entry leaves 200 in the recount. All rows for track 5 are then
                // deleted and one 200 row is inserted. Totals of zero or below are not reinserted.
                for (NetworkFlow flow : networkFlows) {
                    databaseHelper.insertNetworkFlow(flow.getTrackId(), flow.getCategory(), -flow.getFlowSize());
                }
                List<NetworkFlow> laterFlows = new ArrayList<NetworkFlow>();
                for (long trackId : trackIds) {
                    collectNetworkFlow(trackId, "IN_NTRIP", laterFlows);
                    collectNetworkFlow(trackId, "OUT_NTRIP", laterFlows);
                    collectNetworkFlow(trackId, "IN", laterFlows);
                    collectNetworkFlow(trackId, "OUT", laterFlows);
                }
                for (long trackId : trackIds) {
                    databaseHelper.deleteNetworkFlow(trackId);
                }
                for (NetworkFlow flow : laterFlows) {
                    databaseHelper.insertNetworkFlow(flow.getTrackId(), flow.getCategory(), flow.getFlowSize());
                }
            }
        }

        return updated;
    }

    /**
     * countNetworkFlow gives the stored total for the track and code. Each entry gets id 0 and the
     * current time.
     */
    private void collectNetworkFlow(long trackId, String code, List<NetworkFlow> networkFlows) {
        long totalLength = databaseHelper.countNetworkFlow(trackId, code);
        if (totalLength > 0) {
            networkFlows.add(new NetworkFlow(0L, code, totalLength, trackId, new java.util.Date()));
        }
    }

    /**
     * Each entry is stored with count 1, the current track id and the current time, for run to
     * pick up.
     */
    private void writeCloudLog(String code, String message) {
        String jsonValue = JSON.toJSONString(new CloudLog(0L, code, 1, message, this.track.getTrackId(), new Date()));
        Log.d(TAG, "write to SQLite: " + jsonValue);
        databaseHelper.insertRecord("T_CLOUD_LOG", jsonValue);
    }

    public void onEvent(MessageEvent event) {
        if (stopped) {
            return; // don't do anything if stopped
        }

        // For type 10 the extra must be a CloudLog. Its track id is overwritten on that same
        // object before it is stored.
        if (event.getType() == 10) {
            CloudLog cloudLog = (CloudLog) event.getExtra();
            cloudLog.setTrackId(this.track.getTrackId());
            String jsonValue = JSON.toJSONString(cloudLog);
            Log.d(TAG, "write to SQLite: " + jsonValue);
            databaseHelper.insertRecord("T_CLOUD_LOG", jsonValue);
        } else if (event.getType() == EventTypeConstants.TYPE_OUT_LOCATION_MANAGER_START) {
            writeCloudLog(LogCodeEnum.TYPE_OUT_LOCATION_MANAGER_START.getCode(), "");
        } else if (event.getType() == EventTypeConstants.TYPE_OUT_LOCATION_MANAGER_STOP) {
            writeCloudLog(LogCodeEnum.TYPE_OUT_LOCATION_MANAGER_STOP.getCode(), "");
        } else if (event.getType() == EventTypeConstants.TYPE_BLUETOOTH_CONNECTING_BY_USER) {
            writeCloudLog(LogCodeEnum.BLUETOOTH_CONNECTING_BY_USER.getCode(), "");
        } else if (event.getType() == EventTypeConstants.TYPE_BLUETOOTH_CONNECTED_BY_USER) {
            writeCloudLog(LogCodeEnum.BLUETOOTH_CONNECTED_BY_USER.getCode(), "");
        } else if (event.getType() == EventTypeConstants.TYPE_BLUETOOTH_DISCONNECTING_BY_USER) {
            writeCloudLog(LogCodeEnum.BLUETOOTH_DISCONNECTING_BY_USER.getCode(), "");
        } else if (event.getType() == EventTypeConstants.TYPE_BLUETOOTH_DISCONNECTED_BY_USER) {
            writeCloudLog(LogCodeEnum.BLUETOOTH_DISCONNECTED_BY_USER.getCode(), "");
        } else if (event.getType() == EventTypeConstants.TYPE_BLUETOOTH_RECONNECTING_BY_SYS) {
            writeCloudLog(LogCodeEnum.BLUETOOTH_RECONNECTING_BY_SYS.getCode(), "");
        } else if (event.getType() == EventTypeConstants.TYPE_BLUETOOTH_CONNECTED_BY_SYS) {
            writeCloudLog(LogCodeEnum.BLUETOOTH_CONNECTED_BY_SYS.getCode(), "");
        } else if (event.getType() == EventTypeConstants.TYPE_NTRIP_ICY_200_OK) {
            writeCloudLog(LogCodeEnum.NTRIP_ICY_200_OK.getCode(), "");
        } else if (event.getType() == EventTypeConstants.TYPE_NTRIP_SOURCETABLE_200_OK) {
            writeCloudLog(LogCodeEnum.NTRIP_SOURCETABLE_200_OK.getCode(), "");
        } else if (event.getType() == EventTypeConstants.TYPE_NTRIP_UNAUTHORIZED) {
            writeCloudLog(LogCodeEnum.NTRIP_UNAUTHORIZED.getCode(), "");
        } else if (event.getType() == EventTypeConstants.TYPE_NTRIP_UNKNOWN_ERROR) {
            writeCloudLog(LogCodeEnum.NTRIP_UNKNOWN_ERROR.getCode(), "");
        } else if (event.getType() == 11) {
            databaseHelper.insertNetworkFlow(this.track.getTrackId(), event.getMessage(), Long.valueOf("" + event.getExtra()));
        }
    }
}
