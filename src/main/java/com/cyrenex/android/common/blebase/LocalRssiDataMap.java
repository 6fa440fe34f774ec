/*
 * Process-wide singleton that collects RSSI samples per device id, smooths each through a
 * per-device filter, and reports recent averages as one string. addDeviceRssi appends filtered
 * samples, keeping at most four per device, and stamps the update time. removeOldDevices and
 * clearHisRssi drop devices whose stamps are stale. getRssiMap averages each device's samples from
 * the last five seconds, formats those above the signal floor, and then empties all state. The
 * three maps (samples, timestamps, filters) are keyed by device id, and every method that touches
 * them holds the instance lock.
 */
package com.cyrenex.android.common.blebase;

import android.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LocalRssiDataMap {
	private LocalRssiDataMap() {
	}

	public void run()	{
		while(true) {

			try {
				Thread.sleep(5000);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private static LocalRssiDataMap instance = new LocalRssiDataMap();

	final static int MaxList = 5;//列表达到该长度时丢弃最早的RSSI采样值
	private static final int MIN_SIGNAL = -93;//过滤最小的rssi
	//FILTER_INTERVAL值用来指定能接受多长时间的信号，对于过期的信号拒绝使用
	private static final int FILTER_INTERVAL = 5000;//过滤时间5s
	private static final String tag="LocalRssiDataMap";
	private static final int MAX_DEVICE_RSSI_COUNT = 4;//每一个设备最多能有4个rssi数值
	private static final long MAX_ALIVE_TIME = 10 * 1000;//10秒内没有刷新，则设备消失
	/**
	 * Offset added before filtering and subtracted afterwards, so the filter sees positive values;
	 * e.g. -70 enters as 130.
	 */
	private static final int addedValue = 200;

	public static LocalRssiDataMap getInstance() {
		return instance;
	}

	/**
	 * Drops devices whose last update is older than 5 s from the sample and timestamp maps,
	 * iterating a copy so removals don't disturb the loop; the device's filter entry is kept.
	 */
	protected synchronized void clearHisRssi() {
		Map<String, Date> map = new HashMap<String, Date>(deviceRssiUpdateTime);
		Iterator<String> iterator = map.keySet().iterator();
		while(iterator.hasNext()) {
			String key = iterator.next();
			Date time = deviceRssiUpdateTime.get(key);
			if (System.currentTimeMillis() - time.getTime() > 5000) {
				Log.d(tag, "清理失效信标:" + key);
				deviceRssiList.remove(key);
				deviceRssiUpdateTime.remove(key);
			}
		}
		deviceRssiUpdateTime.clear();
	}

	/**
	 * The first sample of a device creates its list, filter and timestamp and returns early, so
	 * the size cap below is only checked from the second sample on.
	 */
	public void addDeviceRssi(String device, Double rssi) {

		synchronized(this) {
			rssi = rssi + addedValue;//保证rssi是正值

			ArrayList<RssiData> rssiList = deviceRssiList.get(device);

			long time = System.currentTimeMillis();

			double kfv = 0;


			//如果是第一次被扫描到，初始化各个数据结构
			if(rssiList == null) {
				rssiList = new ArrayList<RssiData>();
				Filter kalmanFilter = new
						DummyFilter(constantVoltage, measurementNoise, processNoise);//kalman滤波器

				kfv = kalmanFilter.doFilter(rssi) - addedValue;

				RssiData rssiData = new RssiData();
				rssiData.rssi = kfv;
				rssiData.time = time;
				rssiList.add(rssiData);

				kalmanFilterMap.put(device, kalmanFilter);

				deviceRssiList.put(device, rssiList);

				deviceRssiUpdateTime.put(device, new Date());
				return;
			}

			Filter kalmanFilter = kalmanFilterMap.get(device);
			rssi = kalmanFilter.doFilter(rssi);

			RssiData rssiData = new RssiData();
			rssiData.rssi = rssi - addedValue;
			rssiData.time = time;
			rssiList.add(rssiData);

			// Checked after adding, so the list tops out at four samples: a fifth brings it to
			// five and the oldest is dropped.
			if (rssiList.size() >= MaxList) {
				rssiList.remove(0);
			}

			deviceRssiUpdateTime.put(device, new Date());

		}//end synchronized
	}


	/**
	 * A device last updated more than MAX_ALIVE_TIME ago loses its samples, timestamp and filter
	 * together; e.g. one updated 12 s ago is removed, one updated 8 s ago is kept.
	 */
	public void removeOldDevices() {

		synchronized(this) {

			//注意：Entry<>不是原子操作，因此通过Entry赋值时，中间可能变化！用copy！
			Set<Map.Entry<String,Date>> entries = new HashSet<Map.Entry<String,Date>>(deviceRssiUpdateTime.entrySet());

			for (Map.Entry<String, Date> entry : entries)
			{
				if (entry.getValue().before(new Date(System.currentTimeMillis() - MAX_ALIVE_TIME))) {
					deviceRssiUpdateTime.remove(entry.getKey());
					deviceRssiList.remove(entry.getKey());
					kalmanFilterMap.remove(entry.getKey());
				}
			}

		}
	}

	private synchronized void clearRssiMap() {

		deviceRssiList.clear();
		deviceRssiUpdateTime.clear();
		kalmanFilterMap.clear();
	}

	/**
	 * Averages each device's samples from the last FILTER_INTERVAL ms and formats devices
	 * averaging above MIN_SIGNAL as id#avg, joined by $. Example: -70, -75 and -81 average -75.33,
	 * written as -75 because the int cast truncates toward zero. Entry order follows the Hashtable
	 * and is unspecified.
	 */
	public synchronized String getRssiMap() {

		Map<String,Double> rssiMap = new Hashtable<String,Double>();
		StringBuffer ret = new StringBuffer();
		synchronized(this) {

			Iterator<String> iterator = deviceRssiList.keySet().iterator();
			while(iterator.hasNext()) {
				String BleId = iterator.next();
				ArrayList<RssiData> rssiList = deviceRssiList.get(BleId);

				ArrayList<RssiData> rssiListSnap = new ArrayList<RssiData>(rssiList);//快照，避免在处理当中，数据结构发生改变!
				Iterator<RssiData> it = rssiListSnap.iterator();
				double total = 0;
				int count = 0;
				long currentTimeMillis = new Date().getTime();
				long beginTimeMillis = Long.MAX_VALUE;
				while(it.hasNext()) {
					RssiData rssiData = it.next();
					if((currentTimeMillis - rssiData.time) < FILTER_INTERVAL) {
						total += rssiData.rssi;
						count++;
						if (rssiData.time < beginTimeMillis) {
							beginTimeMillis = rssiData.time;
						}
					}
				}

				// Devices with no recent sample are left out rather than reported.
				if (count > 0) {
					double avgRssi = total / count;
					rssiMap.put(BleId, avgRssi);
				}
			}
		}//end synchronized

		List<Map.Entry<String,Double>> tempList=new ArrayList<Map.Entry<String,Double>>(rssiMap.entrySet());
		int leng = tempList.size();
		for (int i =0;i<leng;i++ )
		{
			String BleId = tempList.get(i).getKey(); //获取key
			double avgRssi = tempList.get(i).getValue();
			int avgRssiInt =  (int)avgRssi;//需要报为int
			if (avgRssi > MIN_SIGNAL) {
				ret.append(BleId + "#" + avgRssiInt + "$");
			}
		}

		// With nothing to report, returns an empty string and leaves the collected data in place.
		if(ret.length() <= 1) {

			Log.i("ROCK getRssiMap", "空的\n");
			return "";//保证返回的是合法串
		}
		String msg = ret.toString();
		// Strips the trailing $.
		msg = msg.substring(0,msg.length()-1);
		// After a non-empty report all samples, timestamps and filters are discarded, so the next
		// report uses only later samples and each device restarts with a fresh filter.
		clearRssiMap();

		Log.i("ROCK getRssiMap", msg + "\n");
		return msg;
	}

	/**
	 * Parameters handed to the filter created for each newly seen device.
	 */
	private double constantVoltage = 140;
	private double measurementNoise = 0.1;
	private double processNoise = 0.01;

	public static final int BleScanPerTime = 300; //扫描300ms

	private DecimalFormat df = new DecimalFormat("#0.000");

	private Map<String, ArrayList<RssiData> > deviceRssiList =
			new Hashtable<String, ArrayList<RssiData> >();//维护着rssi数据

	private Map<String, Date> deviceRssiUpdateTime =
			new ConcurrentHashMap<String, Date>();//维护着更新的时间戳

	private Map<String, Filter> kalmanFilterMap = new Hashtable<String, Filter>(); //kalman滤波器


}
