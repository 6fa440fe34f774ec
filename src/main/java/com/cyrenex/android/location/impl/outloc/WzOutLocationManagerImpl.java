/*
 * Runs the outdoor location SDK for one configuration. The constructor checks the SDK version with
 * the server and builds the algorithm that matches the location tech. For CHIP_DIFF and
 * WALKINERTIAL it first sets up an NTRIP account. A task posted to a Handler then creates a track,
 * starts log and location upload, and starts the algorithm. The algorithm reports fixes back
 * through onLocationChanged, which stores the last fix, feeds WZPdr, sends clones to every
 * registered listener request, updates an optional GPS test provider and posts an upload event.
 * close() stops all of these and makes most public calls throw.
 */
package com.cyrenex.android.location.impl.outloc;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.pop.client.service.sdk.core.Track;
import com.alibaba.pop.client.service.sdk.core.VersionResult;
import com.alibaba.pop.client.service.sdk.loc.TrackResult;
import com.cyrenex.android.common.db.WzDatabaseHelper;
import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.util.PublicLib;
import com.cyrenex.android.common.vo.UserInfo;
import com.cyrenex.android.location.AppInfo;
import com.cyrenex.android.location.api.WzException;
import com.cyrenex.android.location.api.WzException.ErrorEnum;
import com.cyrenex.android.location.api.WzLocationTech;
import com.cyrenex.android.location.api.WzSdk;
import com.cyrenex.android.location.api.WzSdkConfig;
import com.cyrenex.android.location.api.outloc.WzChipDiffConfig;
import com.cyrenex.android.location.api.outloc.WzNtripSetting;
import com.cyrenex.android.location.api.outloc.WzOutLocation;
import com.cyrenex.android.location.api.outloc.WzOutLocationListener;
import com.cyrenex.android.location.api.outloc.WzOutLocationManager;
import com.cyrenex.android.location.api.outloc.WzRtkConfig;
import com.cyrenex.android.location.api.outloc.WzSdkControllerListener;
import com.cyrenex.android.location.api.outloc.WzSdkDiffConfig;
import com.cyrenex.android.location.impl.EventTypeConstants;
import com.cyrenex.android.location.impl.TimeoutExecution;
import com.cyrenex.android.location.impl.WzLocationUpload;
import com.cyrenex.android.location.impl.WzLogUpload;
import com.cyrenex.android.location.impl.WzUtils;
import com.cyrenex.android.location.impl.rpc.SDKLocationService;
import com.cyrenex.android.location.impl.rpc.SDKService;
import com.cyrenex.android.net.POPClient;
import com.cyrenex.android.net.POPClientPolicy;
import com.qx.wz.inertial.WZAlgorithmResult;
import com.qx.wz.inertial.WZLocation;
import com.qx.wz.inertial.WZPdr;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class WzOutLocationManagerImpl implements WzOutLocationManager, WzOutLocationChangedCallback {
	
	private static final String logTag = "WzOutLocationManagerI";
	public static final String LocationManager_TEST_PROVIDER = "gps";
	/**
	 * Keyed by listener, so registering the same listener again replaces its earlier request.
	 * ConcurrentHashMap lets dispatchLocation remove one-shot entries while iterating while other
	 * threads add or remove listeners.
	 */
	private final Map<WzOutLocationListener, WzOutLocationRequest> callbackRequests = new ConcurrentHashMap<>();	
	/**
	 * Seconds allowed for the SDK version check in startLocation before it fails with
	 * ERROR_NETWORK.
	 */
	public static final long TEST_PROVIDER_TIMEOUT_SECOND = 10;
	
	private WzSdkConfig sdkConfig;
	
	private POPClient popClient;
	private SDKService sdkService;
	private LocationManager locationManager;
	private Context appContext;
	/**
	 * Static, so it holds the algorithm of the most recently constructed manager.
	 */
	private static WzOutLocationAlgorithm algorithm;
	private long minTime; 
	
	/** 测试用GPS */
	private boolean mockLocationStarted;

	private static WzOutLocationManager instance;
	/**
	 * Stays null unless the config enables SDK close. When set, it is passed to the CHIP_DIFF,
	 * WALKINERTIAL and RTK algorithms, and its callback calls close().
	 */
	private WzSdkControllerListener sdkControllerListener = null;

	private WzDatabaseHelper databaseHelper;

	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");

	/**
	 * 构造函数
	 * @param context
	 * @param sdkConfig
	 */
	public WzOutLocationManagerImpl(Context context , WzSdkConfig sdkConfig) {
        this.appContext = context.getApplicationContext();
	    
	    this.sdkConfig=sdkConfig;
		//定位管理
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		// Must run before startLocation, which passes sdkControllerListener into the algorithms it
		// builds.
		initialSdkController(this.sdkConfig.getEnableSdkClose());

		databaseHelper = WzDatabaseHelper.getInstance(appContext);
		// closed is still false here, so this records "false" for location_sdk; close() later
		// records "true".
		databaseHelper.insertSDKInfo("location_sdk",closed+"");

		// Throws WzException on a disabled GPS provider, a failed version check, a missing NTRIP
		// account or an unknown location tech, and the constructor then fails with it.
		startLocation(context, sdkConfig);
	}

	private boolean inertialStarted = false;
	private WZAlgorithmResult algorithmResult;
	private WZPdr pdr;


	/**
	 * Does the synchronous part of startup: GPS check, optional mock-provider thread, server
	 * client, version check and algorithm creation. Track creation, uploads and algorithm.start
	 * are posted to a Handler on the calling thread's Looper, so the caller needs one.
	 */
	private void startLocation(Context context , WzSdkConfig sdkConfig) {

		// 以下检测以后移到具体算法中
		if ((sdkConfig.getLocationTech() == WzLocationTech.GNSS ||
				sdkConfig.getLocationTech() == WzLocationTech.RANDOM)
				&& !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// gps没有打开，抛出异常，给出提示，稍后可以修改为让用户手动打开GPS
			throw new WzException(ErrorEnum.ERROR_CLOSED_GPS);
		}
		
		// The mock thread polls once a second until close() sets closed, then removes the test
		// provider if it had been added.
		if(sdkConfig.isEnableTestProvider()){
			new Thread(new Runnable() {				
				@Override
				public void run() {
					while(!closed){
						WzUtils.sleepInMillis(1000);
						updateMockLocation();
					}
					if(mockLocationStarted){
						stopMockLocation();
					}
				}
			}).start();
		}
		
		// 初始化popClient
		initPopClient(sdkConfig.getAppKey(), sdkConfig.getAppSecret());
		// checkSdkVersion and prepareNtripAccount both call through this proxy, so it must exist
		// before either runs.
		sdkService = popClient.getProxy(SDKService.class);
		
		// 与服务器交互并做异常处理，放在算法创建前面
		final VersionResult versionResult;
		// The version check has a 10 s limit. A timeout, exception or null result becomes
		// ERROR_NETWORK, a non-zero code becomes ERROR_SERVER and an upgrade flag becomes
		// ERROR_SDK_UPGRADE_REQUIRED. Each of these throws before any algorithm is built.
		try {
			versionResult = new TimeoutExecution<VersionResult>() {
				@Override
				public VersionResult asyncExec() {
					return checkSdkVersion();
				}
			}.execute(TEST_PROVIDER_TIMEOUT_SECOND, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
            Log.e(logTag, "checkSdkVersion failed", e);
			throw new WzException(ErrorEnum.ERROR_NETWORK, null, e);
		}
		if (versionResult == null) {
			PopEventBus.debug("checkSdkVersion   VersionResult = "+versionResult);
			throw new WzException(ErrorEnum.ERROR_NETWORK, null);
		}
		if (versionResult.getCode() != 0) {
			PopEventBus.debug("checkSdkVersion error: "+ JSON.toJSONString(versionResult));
			throw new WzException(ErrorEnum.ERROR_SERVER, versionResult.getMessage());
		} else if (versionResult.isUpgradeRequired()) {
			PopEventBus.debug("checkSdkVersion error: "+ JSON.toJSONString(versionResult));
            throw new WzException(ErrorEnum.ERROR_SDK_UPGRADE_REQUIRED, versionResult.getMessage());
		}
		String btAddr = "";

		// 创建算法对象
		switch (sdkConfig.getLocationTech()) {
		case GNSS:
			algorithm = new WzOutLocationGpsAlgorithm(appContext);
			break;
		case CHIP_DIFF://芯片差分
			WzChipDiffConfig chipDiffConfig = (WzChipDiffConfig) sdkConfig;
			// Runs before the algorithm is built so the config already carries the NTRIP user and
			// password.
			prepareNtripAccount(chipDiffConfig);

			algorithm = new WzOutLocationChipDiffAlgorithm(appContext,chipDiffConfig,popClient, sdkControllerListener);
			btAddr = chipDiffConfig.getBtAddr();
			break;
		case SDK_DIFF://SDK差分
			WzSdkDiffConfig sdkDiffConfig = (WzSdkDiffConfig) sdkConfig;
			algorithm = new WzOutLocationSdkDiffAlgorithm(appContext,sdkDiffConfig);
			btAddr = sdkDiffConfig.getBtAddr();
			break;
		case RTK:
			algorithm = new WzOutLocationRtkAlgorithm(appContext, (WzRtkConfig) sdkConfig, sdkControllerListener);
			break;
		case RANDOM:
			algorithm = new WzOutLocationRandomAlgorithm(appContext);
			break;
		case WALKINERTIAL:
			WzChipDiffConfig walkChipDiffConfig = (WzChipDiffConfig) sdkConfig;
			// WALKINERTIAL runs WZPdr beside the chip differential algorithm. Setting pdr here
			// turns on WZPdr seeding in onLocationChanged.
			startInertialPdr(context);
			prepareNtripAccount(walkChipDiffConfig);

			algorithm = new WzOutLocationChipDiffAlgorithm(appContext,walkChipDiffConfig,popClient, sdkControllerListener);

			btAddr = walkChipDiffConfig.getBtAddr();
			break;
		default:
			throw new WzException(ErrorEnum.ERROR_INVALID_PARAMETER,
					"locationTech=" + sdkConfig.getLocationTech());
		}
		// 设置回调函数
		algorithm.setLocationChangedCallback(this);

		// new Handler() binds to the constructing thread's Looper, so the posted task runs only
		// after the constructor returns.
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// close() may come before this runs or between tries.
				if (closed) {
					return;
				}

				SDKLocationService sdkLocationService = popClient.getProxy(SDKLocationService.class);

				Track track = createTrack(sdkLocationService);
				// Retries only when a user with a server id exists. Without one, createTrack
				// returns null at once and startup goes on with a null track.
				if (track == null && null != userInfo && userInfo.getId() != -1L) {
					// No track from the server: tried again in 5 s, the Looper thread stays free.
					handler.postDelayed(this, 5000);
					return;
				}
				WzDatabaseHelper dbHelper = WzDatabaseHelper.getInstance(appContext);

				// Uploads need a track (only CHIP_DIFF and WALKINERTIAL have an NTRIP user to make
				// one). Log upload starts only when the server config asks for it. Location upload
				// also needs the app's own opt-in.
				if (track != null && versionResult.getServerConfig() != null && versionResult.getServerConfig().isNeedUploadLog()) {
					SDKService sdkService = popClient.getProxy(SDKService.class);

					logUpload = new WzLogUpload(sdkConfig.getAppKey(),
							userInfo,
							sdkService,
							versionResult.getServerConfig(),
							track, dbHelper);
					logUpload.start();
				}

				if (track != null && sdkConfig.isLocationUpload() &&
						null != versionResult.getServerConfig() &&
						versionResult.getServerConfig().isNeedUploadLocation()) {
					locationUpload = new WzLocationUpload(sdkConfig.getAppKey(),
							userInfo,
							sdkLocationService,
							versionResult.getServerConfig(),
							track, dbHelper);
					locationUpload.start();
				}

				// 与服务器交互并做异常处理，放在最后，才开始真正定位
				try {
					// A WzException from start is logged and not rethrown, since the constructor
					// has already returned. The START event is posted only on success.
					algorithm.start(track);
					PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_OUT_LOCATION_MANAGER_START));
				} catch (WzException e) {
					Log.e(logTag, "mOutLocationAlgorithm.start() error", e);
					PopEventBus.debug(e);
				}
			}
		});
	}

	/**
	 * Fills the config's NTRIP setting with an account. A setting that already has both user and
	 * password is left as is. Otherwise the account is read from the local database by app key and
	 * Bluetooth address. If it is absent or has id -1, it is created on the server and cached.
	 * userInfo keeps the account for createTrack and the uploads.
	 */
	private void prepareNtripAccount(WzChipDiffConfig chipDiffConfig) {
		WzDatabaseHelper dbHelper = WzDatabaseHelper.getInstance(appContext);

		WzNtripSetting wzNtripSetting = chipDiffConfig.getWzNtripSetting();
		if (wzNtripSetting == null) {
			// Without a setting the account goes with the default caster and mountpoint.
			wzNtripSetting = new WzNtripSetting(null, WzNtripSetting.RTCM3);
		}

		// 获取用户账号
		if (wzNtripSetting != null &&
				null != wzNtripSetting.getUser() &&
				null != wzNtripSetting.getPassword()) {
			return;
		} else if (!TextUtils.isEmpty(wzNtripSetting.getUser()) &&
				!TextUtils.isEmpty(wzNtripSetting.getPassword())){

		} else {
			userInfo = dbHelper.getUserInfo(sdkConfig.getAppKey(),chipDiffConfig.getBtAddr());
		}

		// An id of -1 marks an account with no server record, as does a null userInfo.
		if (null == userInfo || userInfo.getId() == -1L) {
			userInfo = sdkService.createUser(
					chipDiffConfig.getmWzUserId(),
					chipDiffConfig.getmWzAppId(),
					chipDiffConfig.getmWzNtripUserType(),
					chipDiffConfig.getBtAddr()).getData();
			
			if (null != userInfo) {
				dbHelper.insertUserInfo("T_USER_INFO", 
										userInfo.getMacAddress(), 
										sdkConfig.getAppKey(), 
										userInfo.getUserName(), 
										userInfo.getPassword(), 
										userInfo.getId(), 
										userInfo.getPopUserId(), 
										userInfo.getUserTypeId());
			}
		}

		if (null != userInfo) {
			wzNtripSetting.setUser(userInfo.getUserName());
			wzNtripSetting.setPassword(userInfo.getPassword());
			wzNtripSetting.setNtripUserId(userInfo.getId());

			chipDiffConfig.setmWzNtripSetting(wzNtripSetting);
		} else {
			// With no account from the cache or the server, startup ends with ERROR_NTRIP_ACCOUNT.
			throw new WzException(WzException.ErrorEnum.ERROR_NTRIP_ACCOUNT,
					"locationTech=" + chipDiffConfig.getLocationTech());
		}
	}

	/**
	 * algorithmResult is built once and reused; close() clears it, so the next start builds a new
	 * one.
	 */
	private void startInertialPdr(Context context) {
		if (null == algorithmResult) {
			algorithmResult = new WZAlgorithmResult() {
				//返回惯性算法计算结果
				@Override
				public void result(WZLocation WZLocation) {
					Log.e("startWalkinertial", " time" + WZLocation.getTime());

					// Inertial results go straight to listeners and the event bus, not through
					// onLocationChanged, so they neither change lastLocation nor feed back into
					// WZPdr.
					WzOutLocation outLocation = new WzOutLocation(WZLocation);
					outLocation.setSolutionFlag(WzOutLocation.SolutionFlag.WALKINERTIAL);
					// 强制设置成当前时间
					outLocation.setTime(System.currentTimeMillis());
					Map<String,String> exMap = new HashMap<>();
					exMap.put(WzOutLocation.FIX_QUALITY,"INERTIAL");
					outLocation.setExtraMap(exMap);
					dispatchLocation(outLocation);
					// 广播此消息
					MessageEvent messageEvent = new MessageEvent(EventTypeConstants.TYPE_LOCATION_UPLOAD, null, outLocation);
					PopEventBus.getDefault().post(messageEvent);
				}

				//状态变化时调用此回调接口
				@Override
				public void status(int type, int status, String message) {
					// Only status 215 is logged; every other status is ignored.
					switch (status) {
					case 215:
						Log.e("startWalkinertial", " " + status);
						break;

					default:
						break;
					}
				}
			};
		}

		pdr = new WZPdr(context, algorithmResult);
		pdr.start();
	}

	/**
	 * True only when the config enables the test provider and the system mock-location setting is
	 * anything other than "0".
	 */
	private boolean isMockLocationEnabled() {
		return sdkConfig.isEnableTestProvider()
				&& !Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
	}
	
	/**
	 * Synchronized with updateMockLocation so the mock thread and close-time cleanup see a
	 * consistent mockLocationStarted.
	 */
	private synchronized void stopMockLocation(){
		locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
		mockLocationStarted = false;
		PopEventBus.debug("Mock Location service was ended");
	}
	
	/**
	 * Called once a second by the mock thread. It adds and enables the GPS test provider while the
	 * last fix is under 10 s old, and removes the provider once the last fix is over 10 s old. For
	 * example, a fix 3 s old starts it and one 12 s old stops it.
	 */
	private synchronized void updateMockLocation(){
		if(lastLocation == null 
				|| !isMockLocationEnabled()){
			return;
		}
		if(mockLocationStarted){
			if(System.currentTimeMillis() - lastLocation.getTime() > 10000){
				//超过10秒没收到有效位置
				stopMockLocation();
			}
		} else {
			if(System.currentTimeMillis() - lastLocation.getTime() < 10000){
				//10秒内有上报位置，开始进行测试位置提供
				try{
					// A provider that is already registered raises IllegalArgumentException, which
					// is logged; the provider is still enabled below.
					locationManager.addTestProvider(
							LocationManager.GPS_PROVIDER,
							false, 
							false,
							false, 
							false,
							true, 
							true, 
							true,
							Criteria.POWER_LOW, 
							Criteria.ACCURACY_FINE);
				} catch(IllegalArgumentException iae){
					Log.e(logTag,"Mock Location gps provider already exist", iae);
				}
				locationManager.setTestProviderEnabled(
						LocationManager.GPS_PROVIDER,
						true);
				PopEventBus.debug("Mock Location service was started");
				mockLocationStarted = true;
			}
		}
	}

	/**
	 * Returns null without a server call when there is no NTRIP user, which only CHIP_DIFF and
	 * WALKINERTIAL set up. Otherwise it asks the server once and returns null on a network or
	 * server error; the caller tries again later.
	 */
	private Track createTrack(SDKLocationService sdkLocationService) {
		while (true) {
			try {
				Track info = new Track();

				if (null == userInfo || userInfo.getId() == -1L) {
					return null;
				}

				info.setTrackId(0);
				info.setNtipUserId(userInfo.getId());
				info.setCreateTime(new Date());
				info.setAppKey(sdkConfig.getAppKey());
				info.setAppUser(sdkConfig.getAppUser());//应用下区分不同用户
				info.setDeviceId(popClient.policy.deviceIdProvider.getDeviceId(popClient.context));
				info.setOsVersion("Android" + Build.VERSION.RELEASE);
				info.setPhoneType(Build.MODEL);
				AppInfo appInfo = new AppInfo();
				appInfo.setAppVersionCode(PublicLib.getVersionCode(appContext));
				appInfo.setAppVersionName(PublicLib.getVersionName(appContext));
				appInfo.setAppPackageName(PublicLib.getAppPackageName(appContext));
				info.setExtras(JSON.toJSONString(appInfo));
				info.setSdkVersion(WzSdk.getSdkVersion());


				TrackResult trackResult = sdkLocationService.createTrack(sdkConfig.getAppKey(), userInfo.getId(), info);
				PopEventBus.debug("## --------------> createTrack  end   code:" + trackResult.getCode() + " msg: " + trackResult.getMessage() + "data:" + trackResult.getData());
				// Throws on a network or server error, which returns null for a later retry.
				WzUtils.checkNetworkAndServerError(trackResult);
				return trackResult.getData();
			} catch (Exception e) {
				PopEventBus.debug("initTrack", e);
				return null;
			}
		}
	}

	/**
	 * Sets the REST protocol, app key and secret on the clone of CLIENT_POLICY. popClient then
	 * supplies every service proxy used here.
	 */
	private void initPopClient(String appKey, String appSecret){
		POPClientPolicy cPolicy = POPClientPolicy.CLIENT_POLICY.clone();
		cPolicy.protocol = "rest";
		cPolicy.appKey = appKey;
		cPolicy.appSecret = appSecret;
		popClient = new POPClient(appContext, cPolicy);
	}
	
	private VersionResult checkSdkVersion(){
		return sdkService.checkVersion(WzSdk.getSdkVersion());
	}
	
	/**
	 * put replaces any earlier request of the same listener.
	 */
	private void addRequest(boolean once, long minTime, float minDistance, WzOutLocationListener listener, Handler handler, Map<String, String> extras) { 
		WzOutLocationRequest req = new WzOutLocationRequest(once, minTime, minDistance, listener, handler, extras); 
		callbackRequests.put(listener, req);
	}

	private WzOutLocation lastLocation;
	/**
	 * Set only by close(). The mock thread reads it, and so do most public methods through
	 * checkNotClosed.
	 */
	private boolean closed;
	/**
	 * Set only in prepareNtripAccount; while it is null, createTrack returns null and no uploads
	 * start.
	 */
	private UserInfo userInfo;
	private WzLocationUpload locationUpload;
	private WzLogUpload logUpload;
	
	@Override
	public void requestLocationUpdates(long minTime, float minDistance, WzOutLocationListener listener, Handler handler, Map<String, String> extras) {
		// A null sdkConfig skips the app-key check. An empty key throws ERROR_APPKEY before the
		// closed check runs.
		if(null != sdkConfig && TextUtils.isEmpty(sdkConfig.getAppKey())){
			throw new WzException(ErrorEnum.ERROR_APPKEY);
		}
		this.checkNotClosed(); 
		addRequest(false, minTime, minDistance, listener, handler, extras); 		
	}

	@Override
	public void requestSingleUpdate(WzOutLocationListener listener, Handler handler, Map<String, String> extras) {
		if(null != sdkConfig && TextUtils.isEmpty(sdkConfig.getAppKey())){
			throw new WzException(ErrorEnum.ERROR_APPKEY);
		}
		this.checkNotClosed();
		// With minTime and minDistance at 0, the request's first call always delivers, and
		// dispatchLocation then drops the request.
		addRequest(true, 0, 0, listener, handler, extras);
	}

	@Override
	public void removeUpdates(WzOutLocationListener listener) {
		this.checkNotClosed();
		this.callbackRequests.remove(listener);
	}

	@Override
	public WzOutLocation getLastKnownLocation() {
		this.checkNotClosed();
		return lastLocation;
	}

	@Override
	public void initInertialForce(Location location) {
		this.checkNotClosed();
		WzOutLocation outLocation = new WzOutLocation(location);

		outLocation.setSolutionFlag(WzOutLocation.SolutionFlag.FORCEINERTIAL);

		onLocationChanged(outLocation);
	}
	
	@Override
	public WzSdkConfig getWzSdkConfig(){
		return this.sdkConfig;
	}
	
	@Override
	public void close() {
		PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_OUT_LOCATION_MANAGER_STOP));

		if (null != this.locationUpload) {
			this.locationUpload.gracefullyStop();
		}
		if (null != this.logUpload) {
			this.logUpload.gracefullyStop();
		}
		
		if(algorithm != null){
			algorithm.stop();
		}

		if (pdr != null) {
			pdr.stop();
			inertialStarted = false;
			algorithmResult = null;
			pdr = null;
		}

		this.closed = true;

		databaseHelper.insertSDKInfo("location_sdk",closed+"");
	}

	private void checkNotClosed() {
		if (this.closed) {
			throw new WzException(ErrorEnum.ERROR_WZ_LOCATION_MANAGER_CLOSED);
		}
	}
	
	@Override
	public void onLocationChanged(WzOutLocation wzOutLocation) {
		// Locks on this, like the mock-provider methods, so lastLocation and mockLocationStarted
		// are read and written under one lock.
		synchronized(this){
			lastLocation = wzOutLocation;

			String fixQuality = null;
			if(wzOutLocation.getExtraMap() != null){
				fixQuality = wzOutLocation.getExtraMap().get(WzOutLocation.FIX_QUALITY);
			}
			boolean isInertialForced = false;
			if(wzOutLocation.getSolutionFlag() != null && wzOutLocation.getSolutionFlag().getName() != null){
				isInertialForced = wzOutLocation.getSolutionFlag().getName().equals(WzOutLocation.SolutionFlag.FORCEINERTIAL.getName());
			}
			// WZPdr is seeded only with DGPS fixes or forced ones, each with a fixed accuracy of
			// 24 m.
			if(pdr != null && ("DGPS".equals(fixQuality) || isInertialForced)){
				Location pdrLocation = new Location("gps");
				pdrLocation.setLatitude(wzOutLocation.getLatitude());
				pdrLocation.setLongitude(wzOutLocation.getLongitude());
				pdrLocation.setAltitude(wzOutLocation.getAltitude());
				pdrLocation.setAccuracy(24);
				pdr.setGps(pdrLocation);
			}

			dispatchLocation(wzOutLocation);
			if(mockLocationStarted && !isInertialForced){
				//mockLocationStarted且非强制惯导时才更新mockLocation
				Location testLocation = wzOutLocation.toLocation(LocationManager.GPS_PROVIDER);
				locationManager.setTestProviderStatus(
						LocationManager.GPS_PROVIDER, 
						LocationProvider.AVAILABLE, 
						null, 
						System.currentTimeMillis());
				locationManager.setTestProviderLocation(
						LocationManager.GPS_PROVIDER, 
						testLocation);
				Log.d(logTag,"Test Location: " + wzOutLocation.getLatitude()
						+ ", " + wzOutLocation.getLongitude());
			}

			// 广播此消息
			MessageEvent messageEvent = new MessageEvent(EventTypeConstants.TYPE_LOCATION_UPLOAD, null, wzOutLocation);
			PopEventBus.getDefault().post(messageEvent);
		}
	}

	/**
	 * Each request gets its own clone() of the fix, since requests add their extras into the
	 * location's map. A one-shot request is removed right after its call, and its first call
	 * always delivers because its lastUpdateTime is still 0.
	 */
	private void dispatchLocation(WzOutLocation wzOutLocation) {
		Iterator<Map.Entry<WzOutLocationListener, WzOutLocationRequest>> it = this.callbackRequests.entrySet().iterator();
		Log.e(logTag, "mCallbackEntityMap.size(): " + this.callbackRequests.size());
		while (it.hasNext()) {
			Map.Entry<WzOutLocationListener, WzOutLocationRequest> entry = it.next();
			WzOutLocationRequest request = entry.getValue();
			request.onLocationChanged((WzOutLocation) wzOutLocation.clone());

			if (request.isOnlyOnce()) {
				it.remove();
			}
		}
	}

	@Override
	public void onStatusChanged(int status) {
		// Status goes to every registered request, one-shot ones included, and none are removed.
		for (Map.Entry<WzOutLocationListener, WzOutLocationRequest> entry : this.callbackRequests.entrySet()) {
			entry.getValue().onStatusChanged(status);
		}
	}

	/**
	 * A null or false flag leaves no listener, so no algorithm can close the SDK.
	 */
	public void initialSdkController(final Boolean enableSdkClose){
		if (null == enableSdkClose || !enableSdkClose){
			sdkControllerListener = null;
			return;
		}

		sdkControllerListener = new WzSdkControllerListener() {
			@Override
			public void wzColseSdk() {
				PopEventBus.debug("## --------------> Close SDK ");

				close();
			}
		};
	}

}
