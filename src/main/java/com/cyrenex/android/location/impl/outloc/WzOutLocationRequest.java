package com.cyrenex.android.location.impl.outloc;

import android.location.Location;
import android.os.Handler;

import com.cyrenex.android.location.api.outloc.WzOutLocation;
import com.cyrenex.android.location.api.outloc.WzOutLocationListener;

import java.util.Map;

/**
 * Holds one listener's registration and filters the fixes it receives. The manager calls
 * onLocationChanged for each fix, and this class decides whether to pass it on, either directly or
 * through the listener's Handler.
 */
public class WzOutLocationRequest {
	private static final String logTag = "WzOutLocationRequest";
	
	private boolean onlyOnce;
	private long minTime;
	private float minDistance;
	private WzOutLocationListener listener;
	private Handler handler;
	private Map<String, String> extras;
	
	/**
	 * 0 until the first delivery; both fields change only when a fix is delivered, so minTime and
	 * minDistance count from the last delivery.
	 */
	private long lastUpdateTime;
	private Location lastLocation;
	
	public WzOutLocationRequest(boolean onlyOnce, long minTime,
			float minDistance, WzOutLocationListener listener,
			Handler handler, Map<String, String> extras) {
		super();
		this.onlyOnce = onlyOnce;
		this.minTime = minTime;
		this.minDistance = minDistance;
		this.listener = listener;
		this.handler = handler;
		this.extras = extras;
	}

	public boolean isOnlyOnce() {
		return onlyOnce;
	}

	public void onStatusChanged(final int status) {
		if(handler == null){
			this.listener.onStatusChanged(status);
		} else {
			handler.post(new Runnable() {				
				@Override
				public void run() {
					listener.onStatusChanged(status);
				}
			});
		}
	}

	/**
	 * For example, with minTime 1000, a fix 800 ms after the last delivery is dropped, while one
	 * 1500 ms after goes on to the distance check.
	 */
	public void onLocationChanged(final WzOutLocation wzOutLocation) {
		long now = System.currentTimeMillis();
		boolean needUpdate = false;
		if(lastUpdateTime == 0){
			//第一次
			needUpdate = true;
		} else if((now - lastUpdateTime) > minTime){
			//上次更新时间超过了最小时间间隔
			if(lastLocation == null){
				needUpdate = true;
			} else {
				float distance[] = new float[1];
				Location.distanceBetween(lastLocation.getLatitude(), 
						lastLocation.getLongitude(), 
						wzOutLocation.getLatitude(), 
						wzOutLocation.getLongitude(), 
						distance);
				// Passes only if the move beats minDistance by more than 0.0001 m; with
				// minDistance 5, a 6 m move passes and a 5 m move does not.
				if(distance[0] - minDistance > 0.0001){
					//距离超过了最小变化距离
					needUpdate = true;
				}
			}
		}

		if(needUpdate){
			// A null map takes this request's extras map itself; otherwise the extras overwrite
			// matching keys.
			if(wzOutLocation.getExtraMap() == null){
				wzOutLocation.setExtraMap(extras);
			} else {
				if(extras != null){
					wzOutLocation.getExtraMap().putAll(extras);
				}
			}

			// Without a Handler, the listener runs on the thread that reported the fix.
			if(handler == null){
				this.listener.onLocationChanged(wzOutLocation);
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onLocationChanged(wzOutLocation);
					}
				});
			}

			lastLocation = wzOutLocation;
			lastUpdateTime = now;
		}
	}
}
