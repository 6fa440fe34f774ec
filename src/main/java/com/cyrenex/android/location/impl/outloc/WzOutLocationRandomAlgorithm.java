/*
 * Produces test locations for the RANDOM tech. A background thread started in the constructor
 * wakes every second. Between start() and stop(), it sends a GNSS-style fix near latitude 30,
 * longitude 120 to the callback, which must be set before start().
 */
package com.cyrenex.android.location.impl.outloc;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Log;

import com.alibaba.pop.client.service.sdk.core.Track;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.location.api.WzLocationTech;
import com.cyrenex.android.location.api.outloc.WzOutLocation;
import com.cyrenex.android.location.impl.outloc.nmea.util.GpsFixQuality;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Random;

public class WzOutLocationRandomAlgorithm implements WzOutLocationAlgorithm, Runnable{

	private static final String logTag = "WzOutLocationRandom";
	private WzOutLocationChangedCallback callback;
	/**
	 * RUNNING_STATUS_STOPPED ends the thread for good, so start() after stop() emits nothing.
	 */
	private volatile int state = RUNNING_STATUS_CREATED; // 1 创建 2 运行 3 停止
	private Context context;

	public WzOutLocationRandomAlgorithm(Context context) {

		this.context = context.getApplicationContext();
		new Thread(this).start();
	}

	@Override
	public void run() {
		
		//每隔一会儿产生一个随机坐标
		while(state != RUNNING_STATUS_STOPPED){
			try { 
				Thread.sleep(1000);
				if(state == RUNNING_STATUS_STARTED){
					pushRandomLocation();
				}
			} catch (Throwable e) {
				Log.d(logTag, "random location error!", e);
				PopEventBus.debug(e);
			}
		}
		Log.i(logTag, "WzOutLocationRandomAlgorithm stopped!");
		
	}
	
	private void pushRandomLocation(){
		Location location = new  Location(LocationManager.GPS_PROVIDER);
		
		long currentSec = System.currentTimeMillis()/1000;
		// Time is rounded down to whole seconds; for example, 12345678 ms becomes 12345000 ms.
		location.setTime(currentSec * 1000);
		
		//////兼容JELLY_BEAN_MR1(API17)
		try {
			// On API levels without setElapsedRealtimeNanos, getMethod throws
			// NoSuchMethodException, which is caught below, and the field stays unset.
			Method method = location.getClass().getMethod("setElapsedRealtimeNanos", long.class);
			if (method != null ){
				location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			}
		}catch (Exception e){

		}

		location.setAccuracy(5f);
		// nextInt divided by Integer.MAX_VALUE lies in about [-1, 1], so each coordinate moves by
		// at most about 0.0001 degrees; for example, half of MAX_VALUE adds 0.00005.
		location.setLatitude(30.00+
				(new Random().nextInt() * 0.0001 / Integer.MAX_VALUE ));
		location.setLongitude(120.00+
				(new Random().nextInt() * 0.0001 / Integer.MAX_VALUE ));
		location.setAccuracy(1);
		//默认正北方向，0--359，表示北偏东角度
		location.setBearing(0);
		//设置速度
		location.setSpeed(0);
		WzOutLocation wzLocation = new WzOutLocation(location);
		wzLocation.setTech(WzLocationTech.RANDOM.getId());
		if(wzLocation.getExtraMap() == null){
			wzLocation.setExtraMap(new HashMap<String, String>());
		}
		// Marked NORMAL, so the manager never seeds WZPdr with these fixes.
		wzLocation.getExtraMap().put(WzOutLocation.FIX_QUALITY, GpsFixQuality.NORMAL.name());
		this.callback.onLocationChanged(wzLocation);
	}
	
	@Override
	public void setLocationChangedCallback(WzOutLocationChangedCallback callback) {
		this.callback = callback;

	}
	
	@Override
	public void start(Track track) {
		this.state = RUNNING_STATUS_STARTED;
	}

	@Override
	public void stop() {
		this.state = RUNNING_STATUS_STOPPED;
	}
}
