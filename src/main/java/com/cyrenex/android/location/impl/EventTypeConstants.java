/*
 * Int type codes for MessageEvent on the event bus, grouped by hundreds. The 1xx codes cover
 * waypoint upload, 3xx Bluetooth links, 4xx NTRIP connections, 5xx terminal firmware upgrades and
 * 6xx manager start and stop.
 */
package com.cyrenex.android.location.impl;

public class EventTypeConstants {

	/**
	 * WzLocationUpload.onEvent takes this code and casts the event extra to WzOutLocation. Its run
	 * loop posts 101 after each sent batch, 102 on any exception, and 103 when the table is empty.
	 */
	public static final int TYPE_LOCATION_UPLOAD = 100; // 插入WzOutLocation
	public static final int TYPE_LOCATION_UPLOAD_SUCCESS = 101; // WzOutLocation上传成功
	public static final int TYPE_LOCATION_UPLOAD_FAILURE = 102; // WzOutLocation上传失败
	public static final int TYPE_LOCATION_UPLOAD_TIMEOUT = 103; // WzOutLocation上传超时
	public static final int TYPE_LOCATION_UPLOAD_DUPLICATE = 104; // 重复定位数据
	public static final int TYPE_LOCATION_UPLOAD_FUTRUE = 105; // 来自于未来定位数据

	public static final int TYPE_BLUETOOTH_CONNECTING_BY_USER = 300; // 蓝牙正在手动连接
	public static final int TYPE_BLUETOOTH_CONNECTED_BY_USER = 301; // 蓝牙完成手动连接
	public static final int TYPE_BLUETOOTH_DISCONNECTING_BY_USER = 302; // 蓝牙正在手动断开连接
	public static final int TYPE_BLUETOOTH_DISCONNECTED_BY_USER = 303; // 蓝牙完成手动断开连接
	public static final int TYPE_BLUETOOTH_RECONNECTING_BY_SYS = 304; // 重启蓝牙
	public static final int TYPE_BLUETOOTH_CONNECTED_BY_SYS = 305; // 蓝牙由系统完成连接

	public static final int TYPE_NTRIP_ICY_200_OK = 400; // ntrip icy200okok成功连接
	public static final int TYPE_NTRIP_SOURCETABLE_200_OK = 401; // ntripsourcetable
																	// 200okok成功连接
	public static final int TYPE_NTRIP_UNAUTHORIZED = 402; // ntrip401 unauthorized
															// 连接
	public static final int TYPE_NTRIP_UNKNOWN_ERROR = 403; // ntrip未知 连接失败
	
	// GNS版本升级
	public static final int TYPE_TERMINAL_GNS_UPGRADE_START = 501;	// GNS升级开始
	/**
	 * Full upgrades run 501 to 503 for GNS and 504 to 506 for INS, always in start, success, fail
	 * order.
	 */
	public static final int TYPE_TERMINAL_GNS_UPGRADE_SUCCESS = 502;// GNS升级成功
	public static final int TYPE_TERMINAL_GNS_UPGRADE_FAIL = 503;	// GNS升级失败
	// INS版本升级
	public static final int TYPE_TERMINAL_INS_UPGRADE_START = 504;	// INS升级开始
	public static final int TYPE_TERMINAL_INS_UPGRADE_SUCCESS = 505;// INS升级成功
	public static final int TYPE_TERMINAL_INS_UPGRADE_FAIL = 506;	// INS升级失败
	
	//分段升级的事件
	public static final int TYPE_TERMINAL_GNS_QUERY_DONE = 511;//GNS查询新版本成功
	public static final int TYPE_TERMINAL_GNS_DOWNLOAD_DONE = 512;//GNS下载新版本成功
	public static final int TYPE_TERMINAL_GNS_UPGRADE_CCC = 513;//GNS运行新版本成功
	
	
	/**
	 * The INS staged codes mirror GNS 511 to 513 plus ten, so the unit digit names the step: 1
	 * query done, 2 download done, 3 new version running.
	 */
	public static final int TYPE_TERMINAL_INS_QUERY_DONE = 521;//INS查询新版本成功
	public static final int TYPE_TERMINAL_INS_DOWNLOAD_DONE = 522;//INS下载新版本成功
	public static final int TYPE_TERMINAL_INS_UPGRADE_CCC = 523;//INS运行新版本成功
	//一键升级
	public static final int TYPE_TERMINAL_VERSION_UPGRADE_DONE=531;//一站式升级完成
	
	//定位SDK
	public static final int TYPE_OUT_LOCATION_MANAGER_START = 601;
	public static final int TYPE_OUT_LOCATION_MANAGER_STOP = 602;
	
	/**
	 * This code lies far outside the hundred-based groups above, so it cannot clash with them.
	 */
	public static final int TYPE_NET_WORK_ERROR = 1118481; // 网络不佳时
}
