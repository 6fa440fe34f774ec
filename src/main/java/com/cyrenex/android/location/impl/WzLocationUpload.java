/*
 * Buffers location fixes in a local table and sends them to a server in batches. After run
 * registers this object on PopEventBus, onEvent turns each TYPE_LOCATION_UPLOAD fix into a
 * Waypoint, thins it by time and distance against the last stored fix, and inserts its JSON into
 * T_WAY_POINT. At the ServerConfig upload interval, run reads up to 20 rows at a time, sends them
 * with addWaypoints, deletes them, and posts success, failure or timeout events. gracefullyStop
 * sets the volatile flag that ends both paths.
 */
package com.cyrenex.android.location.impl;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.pop.client.service.sdk.Result;
import com.alibaba.pop.client.service.sdk.core.ServerConfig;
import com.alibaba.pop.client.service.sdk.core.Track;
import com.alibaba.pop.client.service.sdk.loc.Waypoint;
import com.cyrenex.android.common.db.WzDatabaseHelper;
import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.vo.UserInfo;
import com.cyrenex.android.location.api.outloc.WzOutLocation;
import com.cyrenex.android.location.impl.outloc.nmea.util.GpsFixQuality;
import com.cyrenex.android.location.impl.rpc.SDKLocationService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class WzLocationUpload extends Thread {

	private static final String LOG_TAG = "WzLocationUpload";

	private ServerConfig serverConfig;

	private WzDatabaseHelper databaseHelper;

	private Track track;

	/**
	 * Written by gracefullyStop from another thread and read by run and onEvent, so it must be
	 * volatile for the change to be seen.
	 */
	private volatile boolean stopped;

	private String appKey;

	/**
	 * Starts at construction time, so the first upload waits one full interval. It moves only
	 * after a non-empty batch has been sent.
	 */
	private long lastUploadTime;

	private SDKLocationService sdkLocationService;

	private UserInfo userInfo;

	/**
	 * The last fix written to the table, used as the reference for thinning; null until the first
	 * insert.
	 */
	private WzOutLocation lastLocation;

	public WzLocationUpload(String appKey, UserInfo userInfo, SDKLocationService sdkLocationService,
			ServerConfig serverConfig, Track track, WzDatabaseHelper dbHelper) {
		this.lastUploadTime = System.currentTimeMillis();
		this.sdkLocationService = sdkLocationService;
		this.serverConfig = serverConfig;
		this.track = track;
		this.databaseHelper = dbHelper;
		this.appKey = appKey;
		this.userInfo = userInfo;
	}

	/**
	 * 终止
	 */
	public void gracefullyStop() {
		this.stopped = true;
	}

	/**
	 * 将定位数据转换为上传用的Waypoint
	 */
	private Waypoint toWaypoint(WzOutLocation location) {
		// These defaults are sent unchanged when the extra map is null, and a blank fix quality
		// keeps INVALID.
		int fixQuality = GpsFixQuality.INVALID.toInt();

		int satellitesInUse = 0;

		int beidouInUse = 0;

		int cn0GreatThan40 = 0;

		double horizontalDilution = 0d;

		int dgpsAge = 0;

		String qualityFlag = "";

		String errorFlag = "";

		int gnsscpu = 0;

		int inscpu = 0;

		int liveCount = 0;

		if (location.getExtraMap() != null) {
			String fix = location.getExtraMap().get(WzOutLocation.FIX_QUALITY);

			if (StringUtils.isNotBlank(fix)) {
				// valueOf needs an enum constant name such as "DGPS". Any other non-blank text
				// throws IllegalArgumentException to onEvent.
				fixQuality = GpsFixQuality.valueOf(fix).toInt();
			}

			satellitesInUse = WzUtils.toInt(location.getExtraMap().get(WzOutLocation.SATELLITES_IN_USE));

			beidouInUse = WzUtils.toInt(location.getExtraMap().get(WzOutLocation.BEIDOU_IN_USE));

			cn0GreatThan40 = WzUtils.toInt(location.getExtraMap().get(WzOutLocation.CN0_GREAT_THAN_40));

			horizontalDilution = WzUtils
					.toDouble(location.getExtraMap().get(WzOutLocation.HORIZONTAL_DILUTION));

			dgpsAge = WzUtils.toInt(location.getExtraMap().get(WzOutLocation.DGPS_AGE));

			// Both flags are copied as raw strings, so a missing key yields null rather than the
			// empty default.
			qualityFlag = location.getExtraMap().get(WzOutLocation.QUALITY_FLAG);

			errorFlag = location.getExtraMap().get(WzOutLocation.ERROR_FLAG);

			gnsscpu = WzUtils.toInt(location.getExtraMap().get(WzOutLocation.GNSS_CPU));

			inscpu = WzUtils.toInt(location.getExtraMap().get(WzOutLocation.INS_CPU));

			liveCount = WzUtils.toInt(location.getExtraMap().get(WzOutLocation.LIVE_COUNT));

		}
		
		// new Date() stamps the moment of conversion, kept separate from the fix time taken from
		// location.getTime().
		return new Waypoint(userInfo.getId(), // 服务器端用户
			this.track.getTrackId(), // 服务器端跟踪号码
			location.getTime(),   // 本地定位时间
			location.getLatitude(), // 纬度
			location.getLongitude(), // 经度
			location.getAltitude(),  // 海拔高程
            location.getSpeed(), // 速度
			location.getBearing(), // 方向
			new Date(),   // 当前时间
			fixQuality,  // 定位质量
			satellitesInUse, // 使用中的卫星
			beidouInUse, // beidouInUse,
			cn0GreatThan40, // 信号质量
			horizontalDilution, // 水平定位因子
			dgpsAge, // 差分年龄
			qualityFlag, // 质量因子
			errorFlag, // 定位错误码
			gnsscpu, // GNSS cpu 使用
			inscpu, // INS cpu使用
			liveCount);

	}

	/**
	 * 上传位置信息到服务器
	 * 
	 * @param records
	 */
	public void uploadRecords(List<WzDatabaseHelper.Record> records) {
		// Each row is parsed back from the JSON that onEvent stored, so rows must hold what
		// toWaypoint produced.
		List<Waypoint> waypointList = new ArrayList<Waypoint>();
		for (WzDatabaseHelper.Record r : records) {
			Log.d(LOG_TAG, "read from SQLite: " + r.jsonValue);
			Waypoint waypoint =  JSON.parseObject(r.jsonValue, Waypoint.class);
			
			waypointList.add(waypoint);
		}

		Waypoint[] waypoints = new Waypoint[waypointList.size()];
		Log.d(LOG_TAG, JSON.toJSONString(waypointList));
		// A user id of -1 skips the send, yet run still deletes these rows and posts success.
		if (userInfo.getId() != -1){
			PopEventBus.debug("## --------------> addWaypoints  start ...  ntripUserId: " +  userInfo.getId()  + " trackID :" + this.track.getTrackId() + "  APPkey:" + this.appKey);
			Result result = this.sdkLocationService.addWaypoints(appKey, userInfo.getId(), this.track.getTrackId(), waypointList.toArray(waypoints));
			PopEventBus.debug("## --------------> addWaypoints  end   code:" + result.getCode()+ " msg: " + result.getMessage() + "data:" + result.getData());
			// Any exception from here reaches run's catch before the delete, so the rows stay in
			// the table for the next pass.
			WzUtils.checkNetworkAndServerError(result);
		}

	}

	/**
	 * 
	 * @see Thread#run()
	 */
	public void run() {
		// Registration is what makes onEvent receive bus events; it is undone once the loop ends.
		PopEventBus.getDefault().register(this);

		while (!stopped) {
			long now = System.currentTimeMillis();
			try {

				// Example: with a 30 s interval, a last upload at 1000000 ms and now at 1010000
				// ms, it sleeps 20000 ms and then loops back to check again.
				if (this.lastUploadTime + this.serverConfig.getUploadLocationSecond() * 1000L > now) {
					sleep(this.lastUploadTime + this.serverConfig.getUploadLocationSecond() * 1000L - now);
					continue;
				}

				// Sends batches of at most 20 rows, and the inner loop drains the table before the
				// clock resets.
				List<WzDatabaseHelper.Record> records = databaseHelper.selectRecords("T_WAY_POINT", 20);
				if (records.size() == 0) {
					// An empty table posts a timeout event and leaves lastUploadTime alone, so the
					// next check follows the one-second pause.
					PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_LOCATION_UPLOAD_TIMEOUT));
				} else {
					while (records.size() > 0) {
						uploadRecords(records);
						PopEventBus.getDefault()
								.post(new MessageEvent(EventTypeConstants.TYPE_LOCATION_UPLOAD_SUCCESS));
						// Rows are deleted only after uploadRecords returns, so a failed send
						// leaves them in place to be retried.
						databaseHelper.deleteRecords("T_WAY_POINT", records);

						records = databaseHelper.selectRecords("T_WAY_POINT", 20);
					}

					// now was taken before the batch began, so a long drain shortens the next
					// wait.
					lastUploadTime = now;
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "report device location to server failed.", e);
				PopEventBus.debug("report device location to server failed.", e);
				PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_LOCATION_UPLOAD_FAILURE));
			}
			// This one-second pause also follows a failure, which limits how fast retries happen.
			WzUtils.sleepInMillis(1000L);
		}

		PopEventBus.getDefault().unregister(this);
		Log.i(LOG_TAG, "WzLocationUpload stopped.");
	}

	/**
	 * 接收定位事件并按条件写入数据库
	 */
	public void onEvent(MessageEvent event) {
		// Events that arrive after gracefullyStop are dropped.
		if (stopped) {
			return;
		}

		if (event.getType() == EventTypeConstants.TYPE_LOCATION_UPLOAD) {
			WzOutLocation location = (WzOutLocation) event.getExtra();

			String json = JSON.toJSONString(toWaypoint(location));
			// Thinning runs only when both this fix and the last stored one have extra maps;
			// otherwise the fix is always stored.
			if (lastLocation != null 
					&& lastLocation.getExtraMap() != null 
					&& location.getExtraMap() != null) {// 第一次不进行定位点比较
				
				String lastQuality = lastLocation.getExtraMap().get(WzOutLocation.FIX_QUALITY);
				
				String currentQuality = location.getExtraMap().get(WzOutLocation.FIX_QUALITY);

				// StringUtils.equals is null-safe, so two missing qualities count as equal and
				// take the quick branch. Any change in quality always stores the new fix.
				if (StringUtils.equals(lastQuality, currentQuality)) {// 如果定位质量一样

					// DGPS uses the slow thresholds and any other equal quality uses the quick
					// ones. A fix is kept only if both thresholds are met: with a 10 s slow
					// interval and 5 m, a fix 8 s later is ignored, and so is one 12 s later but 3
					// m away.
					if (GpsFixQuality.DGPS.name().equals(lastQuality)) { // DGPS
						// 比较时间和距离
						long timeSpan = location.getTime() - lastLocation.getTime();
						if (timeSpan < this.serverConfig.getSlowUploadLocationSecond() * 1000L
								|| location.distanceTo(lastLocation) < this.serverConfig.getSlowUploadMinDistance()) {
							Log.i(LOG_TAG, "ignore waypoint, " + location.getTime() + ": " + json);
							return;
						}
					} else {
						// 比较时间和距离,判断上传的快慢
						long timeSpan = location.getTime() - lastLocation.getTime();
						if (timeSpan < this.serverConfig.getQuickUploadLocationSecond() * 1000L
								|| location.distanceTo(lastLocation) < this.serverConfig.getQuickUploadMinDistance()) {
							Log.i(LOG_TAG, "ignore waypoint, " + location.getTime() + ": " + json);
							return;
						}
					}

				}
			}
			
			Log.d(LOG_TAG, "insert waypoint, " + location.getTime() + ": " + json);
			databaseHelper.insertRecord("T_WAY_POINT", json);
			// Only stored fixes move the reference point, so each ignored fix is compared with the
			// last one kept.
			lastLocation = location;
		}
	}

}
