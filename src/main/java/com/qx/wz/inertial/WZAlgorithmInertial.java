/*
 * Runs a worker thread that waits for a first position fix, prepares the dead-reckoning engine
 * with the sensor masks and that fix, and then loops at the configured rate. Each pass it takes
 * the latest accelerometer, magnetometer and gyroscope values written by sensor callbacks, hands
 * them to the subclass's setSensorParams and reports the returned location. Sensor callbacks and
 * the worker share the three reading arrays under sensorLock, while exchange and the worker
 * coordinate through waitLock, startNotLocation and initLocation. onCreate must run before
 * reallyStart, since it sets wzSensor and the masks, and the worker does its own cleanup once
 * started is cleared.
 */
package com.qx.wz.inertial;

import android.hardware.Sensor;
import android.util.Log;

import com.qx.wz.inertial.sensor.WZSensor;

/**
 * Base engine that feeds sensor samples and fixes into the dead-reckoning engine (PdrEngine) on its
 * own worker thread. Subclasses turn each sampled SensorParams into a location.
 */
public abstract class WZAlgorithmInertial extends WZAlgorithmBase {
	
	/**
	 * Set true once initAgorithm has anchored the engine; volatile so a write on the worker thread
	 * is visible to other threads.
	 */
	protected volatile boolean inertialInit;
	
	/**
	 * Set by the delayed thread in exchange when a fix with a non-zero posFlag arrives; while it
	 * is false, initAgorithm keeps waiting for initLocation, and dataInit clears it.
	 */
	protected volatile boolean startNotLocation = false;
	
	/**
	 * The worker waits on this lock both for the first fix and between paced ticks; the thread
	 * started by exchange notifies it so the worker wakes early.
	 */
	protected Object waitLock = new Object();
	
	/**
	 * Guards accel, magn and gyro against callback writes while fillSensorData reads them or the
	 * engine's sensor init receives them.
	 */
	protected Object sensorLock=new Object();
	
	protected Object logLock=new Object();
	
	/**
	 * Latest three-axis readings; fillSensorData zeroes them after each read, so any sensor not
	 * updated since the previous tick contributes zeros.
	 */
	protected float accel[] = new float[3];
	protected float magn[] = new float[3];
	protected float gyro[] = new float[3];
	
	protected static WZAlgorithmInertial inertial;
	
	private WZSensor wzSensor;
	
	private Thread worker;
	
	protected int type;
	
	/**
	 * Earliest time in milliseconds for the next tick; -1 lets the first tick run at once.
	 */
	private long next=-1;
	
	/**
	 * Used in run as ticks per second, giving 1000/rate milliseconds per tick.
	 */
	private int availableRatesMask;
	private int availableSensorsMask;
	
	private final long SLEEPTIME=2000;
	private int initSenserCount=0;
	protected long gpsTime=System.currentTimeMillis();
	
	protected WZLocation positonLocation;
	protected WZLocation initLocation;//initialPosition
	protected boolean writeLog;
	protected WZAlgorithmInertialLog logFile;
	
	
	private SensorParams sensorParams=new SensorParams();
	
	protected WZAlgorithmInertial() {
		super();
	}
	
	/**
	 * Returns all per-run state to its initial values and stops the sensors so that reallyStart
	 * can begin a fresh run; only the worker's cleanup calls it.
	 */
	private void dataInit() {
		this.started=false;
		startNotLocation = false;
		sensorParams.clear();
		positonLocation=null;
		initLocation=null;
		initSenserCount=0;
		wzSensor.stop();
	}
	
	@Override
	protected void reallyStop() {
		// Only clears the flag: the worker sees it at its next check or wait timeout, leaves its
		// loop and performs the cleanup itself.
		this.started=false;
	}

	@Override
	protected void reallyStart() {
		if (!started) {
			// A stopped worker may not have seen the stop yet: it finishes its cleanup first, so a
			// quick restart neither runs a second worker nor has its sensors stopped by the first.
			if (worker != null && worker != Thread.currentThread()) {
				try {
					worker.join();
				} catch (InterruptedException e) {
				}
			}
			// Sensors start before the worker exists, so callbacks can fill the arrays before the
			// first tick.
			wzSensor.start(availableSensorsMask, availableRatesMask, sensorResult);
			
			started=true;
			
			notice(WZAlgorithmCode.STARTSUCCESS,null);//发送广播为启动成功
			
			worker = new Thread(this);
			worker.start();
		}		
	}
	
	@Override
	public void run() {
		try {
			// Stopped before the first fix: no failure. Either way the cleanup below runs, as
			// onDestroy clears started.
			if (!initAgorithm() && started) {
				notice(WZAlgorithmCode.INITPOSITIONFAIL,null);
				onDestroy();
			}

			// After a timed wait the loop spins for the last few milliseconds until next. Example
			// at rate 20: 50 ms per tick, a 12 ms pass gives gap 38, a 33 ms wait, then spinning
			// for the remainder.
			while (started) {
				if (System.currentTimeMillis() < next && next>0) {
					continue;
				}
				long begin=System.currentTimeMillis();
				fillSensorData();
				sensorParams.setTime(begin);
				
				WZLocation location = setSensorParams(sensorParams);
				sensorParams.clear();
				
				if (location != null) {
					// An algorithm code of -1 is reported as RESULTNULL with its debug text
					// instead of as a result.
					if (location.getAlgorithmCode()==-1) {
						notice(WZAlgorithmCode.RESULTNULL,location.getDebugInfo());
					}else {
						result(location);
					}
				}
				
				//power saving
				if (availableRatesMask>0) {
					long end=System.currentTimeMillis();
					long gap=1000/availableRatesMask-(end-begin);
					if (gap<0) {
						gap=0;
					}
					next=System.currentTimeMillis()+gap;
					if (gap>5) {
						synchronized (waitLock) {
							try {
								waitLock.wait(gap-5);// 精度5ms
							} catch (InterruptedException e) {
							}
						}
					}
				}				
			}

		}catch (Exception e) {
			// Any exception ends the loop and is reported with its message; the cleanup below
			// still follows.
			started=false;
			notice(WZAlgorithmCode.RUNEXCEPTION,e.getMessage());
		}
		
		// Cleanup runs once started is cleared: by stop, by onDestroy or by an exception.
		if (!started) {
			dataInit();
			nativeStopINS();
			notice(WZAlgorithmCode.STOPSUCCESS,null);//发送广播为停止成功
		}
	}
	
	/**
	 * 数据交换
	 * @param location	GPS定位或网络定位
	 */
	@Override
	public void exchange(final WZLocation location) {
		if (location==null) {
			return;
		}
		positonLocation = location;
		// Fixes reach the engine only while running, but positonLocation is updated in every case.
		if (started) {
			setGpsParams(positonLocation);
		}
		
		// A usable fix starts a helper thread that after 450 ms records it as initLocation and
		// wakes the worker. Fixes that arrive before that thread sets the flag each start another
		// thread, and whichever thread finishes last supplies initLocation.
		if( !startNotLocation && location.getPosFlag()!=0){
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(450);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					startNotLocation = true;
					initLocation = location;
					synchronized (waitLock) {
						waitLock.notifyAll();
					}
				}
			}).start();
		}
	}
	
	public void setSensorData(int sensorType, float[] sensorData) {
		float[] dst=null;
		// An unlisted sensor type leaves dst null, so its data is dropped in sensorDataCopy.
		switch (sensorType) {
		case Sensor.TYPE_GYROSCOPE:
			dst=gyro;
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			dst=magn;
			break;
		case Sensor.TYPE_ACCELEROMETER:
			dst=accel;
			break;
		}
		
		sensorDataCopy(sensorData, dst);
	}
	
	private void sensorDataCopy(float[] src, float[] dst) {
		if (src==null || dst==null) {
			return;
		}		
		synchronized (sensorLock) {
			// Copies three values, the length of dst; a shorter src makes arraycopy throw.
			System.arraycopy(src, 0, dst, 0, dst.length);
		}
	}
	
	private void fillSensorData(){
		if (sensorParams==null) {
			sensorParams=new SensorParams();
		}
		// One lock for all three sensors gives a snapshot from a single moment, so no callback can
		// write between the read of one axis and the next.
		synchronized (sensorLock) {
			sensorParams.setAcceTime(System.currentTimeMillis());
			sensorParams.setAcceX(accel[0]);
			sensorParams.setAcceY(accel[1]);
			sensorParams.setAcceZ(accel[2]);
			accel[0] = 0f;
			accel[1] = 0f;
			accel[2] = 0f;
			
			sensorParams.setMagnTime(System.currentTimeMillis());
			sensorParams.setMagnX(magn[0]);
			sensorParams.setMagnY(magn[1]);
			sensorParams.setMagnZ(magn[2]);
			magn[0] = 0f;
			magn[1] = 0f;
			magn[2] = 0f;
			
			sensorParams.setGyroTime(System.currentTimeMillis());
			sensorParams.setGyroX(gyro[0]);
			sensorParams.setGyroY(gyro[1]);
			sensorParams.setGyroZ(gyro[2]);
			gyro[0] = 0f;
			gyro[1] = 0f;
			gyro[2] = 0f;
		}
	}

	@Override
	public void onCreate(WZAlgorithmItem item) {
		super.onCreate(item);
		// Stops here if the base class did not complete its own initialisation.
		if (!inited)return;
		
		type = item.inertialType;
		availableRatesMask = item.availableRatesMask;
		// A rate below 1 falls back to SENSOR_RATE_20, so the division in run never sees zero.
		if(availableRatesMask<1){
			availableRatesMask = SensorConstants.SENSOR_RATE_20;
		}
		availableSensorsMask = item.availableSensorsMask;
		if(availableSensorsMask<1){
			availableSensorsMask = 22;
		}
		
		writeLog = item.debug;
		if (writeLog) {
			logFile = new WZAlgorithmInertialLog(writeLog);
		}
		
		// wzSensor has to be set here, since reallyStart and dataInit both use it.
		wzSensor = WZSensor.getIntance(item.context);
		
		notice(WZAlgorithmCode.INITSUCCESS,null);
	}
	
	private int initSensors(int availableSensorsMask,int availableRatesMask) {
		return nativeInitSensors(availableSensorsMask, availableRatesMask);
	}
	
	/**
	 * 设置初始经纬度
	 */
	private void initInitialPosition(WZLocation popLocation) {
		if (popLocation==null) {
			return;
		}
		nativeInitInitialPosition(popLocation.getLatitude(),popLocation.getLongitude(),popLocation.getAltitude());
	}
	
	WZSensor.SensorResult sensorResult=new WZSensor.SensorResult() {
		@Override
		public void result(int sensorType, float[] data) {
			setSensorData(sensorType, data);
		}
	};
	
	int nativeInitSensors(int sensorsMask, int ratesMask) {
		// Holding sensorLock keeps callbacks from writing accel and magn while the engine reads
		// them during init.
		synchronized (sensorLock) {
			return engine.initSensors(sensorsMask, ratesMask, accel, magn);
		}
	}

	void nativeInitInitialPosition(double latitude,double longitude, double altitude) {
		engine.anchor(latitude, longitude, altitude);
	}

	void nativeSetGpsParams(int usedSatellites, int posFlag,
			double latitude, double longitude, double altitude, double speed,
			double heading, long time, long systemTime, float accuracy,
			int filter) {
		engine.setGps(posFlag, latitude, longitude, altitude);
	}

	int nativeAddSensorEvent(long time, int sensorType, double x,
			double y, double z) {
		return engine.addSensorEvent(time, sensorType, x, y, z);
	}

	PedestrainDeadReckoning nativeGetPedestrainDeadReckoning() {
		return engine.get();
	}
	
	@Deprecated
	void nativeDestroy() {
		engine.reset();
	}
	
	void nativeStopINS() {
		engine.reset();
	}
	
	void nativeSetContext(int type) {
		engine.setType(type);
	}
	
	String nativeGetVersion() {
		return PdrEngine.VERSION;
	}
	
	private final PdrEngine engine = new PdrEngine();
	
	private void setInertialType(){
		nativeSetContext(type);
	}
	
	/**
	 * When debug is on, each fix is logged under logLock before being passed on.
	 */
	private void setGpsParams(WZLocation location){
		if (!started) {
			return;
		}
		if (location != null) {
			this.gpsTime=System.currentTimeMillis();
			
			if (writeLog) {
				synchronized (logLock) {
					logFile.printfGPOLY(null,gpsTime, location);
				}
			}
			
			double nmeaSpeed =  location.getSpeed();
			location.getTime();
			int usedSatellites =  location.getUsedSatellites();
			double nmeaLat = location.getLatitude();
			double nmeaLng = location.getLongitude();
			double nmeaAlt =  location.getAltitude();
			double nmeaHead = 0;
			int filter =  location.getFilter();
			Log.e("tag", nmeaLat+","+nmeaLng+","+filter);

			// Heading is always passed as 0.
			nativeSetGpsParams(usedSatellites, location.getPosFlag(), nmeaLat, nmeaLng, nmeaAlt, nmeaSpeed, nmeaHead,location.getTime(), location.getSystemTime(), location.getAccuracy(), filter);
		}
	}
	
	/**
	 * Returns true once the engine type is set, the sensors are initialised and the engine is
	 * anchored; returns false if stopped while waiting or if sensor init keeps failing.
	 */
	private boolean initAgorithm() {
		
		// Blocks the worker until exchange supplies an initial fix or stop clears started, checking
		// once per second.
		if (!startNotLocation) {
			while (initLocation==null && started) {
				synchronized (waitLock) {
					try {
						waitLock.wait(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (!started) {
			return false;
		}
		
		// The engine type is set before sensor init, and it is set again on every retry.
		setInertialType();

		//初始化传感器，失败则等待后重试
		int rtn = initSensors(availableSensorsMask, availableRatesMask);
		// A -1 from sensor init pauses 2 s and retries, three times at most; then run reports
		// INITPOSITIONFAIL.
		if (rtn==-1) {//sensors error
			try {
				Thread.sleep(SLEEPTIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (initSenserCount<3) {
				initSenserCount++;
				return initAgorithm();
			}
			return false;
		}
		
		// A null initLocation skips anchoring, since initInitialPosition returns early on null.
		initInitialPosition(initLocation);
		inertialInit=true;
		return true;
	}
		
	public abstract WZLocation setSensorParams(SensorParams sensorParams);

	/**
	 * Turns decimal degrees into degrees-and-minutes form: 31.5 gives 31*100 + 0.5*60 = 3130.0.
	 */
	private double conversion(double degrees){
		double fraction = degrees - (int) degrees;
		return (int) degrees * 100 + fraction * 60;
	}
	
	private double nmeaConvertLat(double ddmm) { 
		return (ddmm / 100) + (ddmm - ((int) (ddmm / 100)) * 100) / 60;
	} 
}
