/*
 * Runs an RTKLIB kinematic positioning server that takes a UBX rover stream over Bluetooth and a
 * correction stream from an NTRIP base, and turns its current solution into WzOutLocation objects.
 * The constructor fills serverSettings through configure and then creates the RtkServer. start
 * launches the server and then the Bluetooth bridge. getLocation polls the latest solution,
 * converts it from ECEF to degrees and passes it to createLocation, which adds bearing and speed,
 * limits jumps and averages with the previous fix. Solutions are also written as NMEA to a
 * timestamped file. lastLocation, stableCount and shift carry state from one poll to the next.
 */
package com.cyrenex.android.location.impl.outloc.rtk;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.location.api.WzLocation;
import com.cyrenex.android.location.api.WzLocationTech;
import com.cyrenex.android.location.api.outloc.WzNtripSetting;
import com.cyrenex.android.location.api.outloc.WzOutLocation;
import com.cyrenex.android.location.api.outloc.WzSdkDiffSetting;
import com.cyrenex.android.location.impl.outloc.nmea.util.GpsFixQuality;

import gpsplus.rtkgps.MainActivity;
import gpsplus.rtklib.ProcessingOptions;
import gpsplus.rtklib.RtkCommon;
import gpsplus.rtklib.RtkServer;
import gpsplus.rtklib.RtkServerSettings;
import gpsplus.rtklib.Solution;
import gpsplus.rtklib.SolutionOptions;
import gpsplus.rtklib.constants.EarthTideCorrectionType;
import gpsplus.rtklib.constants.EphemerisOption;
import gpsplus.rtklib.constants.IonosphereOption;
import gpsplus.rtklib.constants.NavigationSystem;
import gpsplus.rtklib.constants.PositioningMode;
import gpsplus.rtklib.constants.SolutionFormat;
import gpsplus.rtklib.constants.SolutionStatus;
import gpsplus.rtklib.constants.StationPositionType;
import gpsplus.rtklib.constants.StreamFormat;
import gpsplus.rtklib.constants.StreamType;
import gpsplus.rtklib.constants.TroposphereOption;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SdkDiffEngine {

    private static final String TAG = "SdkDiffEngine";

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
    
    /**
     * Set once in the constructor to a name such as locationcore_<yyyyMMdd-HHmmss>.pos, so each
     * engine instance writes to its own file at second resolution.
     */
    private String outputFileName;
    
    /**
     * Resolves the file against the storage directory that the constructor prepares through
     * initApplicationDirectory, so call it only after construction.
     */
    public File getSdkDiffNmeaFile() {
    	return new File(MainActivity.getFileStorageDirectory(), outputFileName);
    }

    private RtkServer rtkServer;
    private boolean running;
    private WzLocation lastLocation;
    private BluetoothToRtklib bluetoothRtklib;
    private int stableCount;
    
	/**
	 * shift is the exponent of the allowed step 2<<shift metres (2 m at shift 0); clampStep raises
	 * it after a clamp and lowers it back toward baseShift.
	 */
	private static int baseShift = 0;
	private int shift = baseShift;
    
    /**
     * Order matters: configure reads outputFileName, the native library must be loaded before
     * RtkServer is created, and serverSettings exists only after configure has run.
     */
    public SdkDiffEngine(Context context, String bluetoothDeviceAddr, WzNtripSetting ntripSetting, WzSdkDiffSetting sdkDiffSetting) {
        
    	outputFileName = "locationcore_"+dateFormat.format(new Date())+".pos";
    	MainActivity.initApplicationDirectory(context);
    	System.loadLibrary("rtkgps");
    	configure(context, bluetoothDeviceAddr, ntripSetting, sdkDiffSetting);
    	rtkServer = new RtkServer();
    	rtkServer.setServerSettings(serverSettings);
    	
    }
    
    private RtkServerSettings serverSettings;
    
    private void configure(Context context, String bluetoothDeviceAddr, WzNtripSetting ntripSetting, WzSdkDiffSetting sdkDiffSetting) {
    	
    	serverSettings = new RtkServerSettings();
    	ProcessingOptions prcopt = new ProcessingOptions();
    	prcopt.setPositioningMode(PositioningMode.KINEMA);
    	prcopt.setNumberOfFrequencies(1);
    	
    	// A null or empty constellation set falls back to GPS alone.
    	Set<String> snssSet = null;
    	if (sdkDiffSetting == null || sdkDiffSetting.getSnssSet() == null || sdkDiffSetting.getSnssSet().size() == 0) {
    		snssSet = new HashSet<String>();
    		snssSet.add(NavigationSystem.GPS.name());
    	} else {
    		snssSet = sdkDiffSetting.getSnssSet();
    	}
    	
    	Set<NavigationSystem> snss = EnumSet.noneOf(NavigationSystem.class);
    	for (String str : snssSet) {
    		// valueOf throws IllegalArgumentException if a name does not match a NavigationSystem
    		// constant.
    		snss.add(NavigationSystem.valueOf(str));
    	}
    	
    	prcopt.setNavigationSystem(snss);
    	prcopt.setElevationMask(Math.toRadians(15));
    	int snrMask = 40;
    	// Only masks in 1..40 are accepted; zero, negative or larger values keep 40.
    	if (sdkDiffSetting != null && sdkDiffSetting.getSnrMask() > 0 && sdkDiffSetting.getSnrMask() <= 40) {
    		snrMask = sdkDiffSetting.getSnrMask();
    	}
    	prcopt.setSnrMask(snrMask);
    	prcopt.setRecDynamics(false);
    	prcopt.setEarthTidesCorrection(EarthTideCorrectionType.OFF);
    	prcopt.setIonosphereCorrection(IonosphereOption.OFF);
    	prcopt.setTroposphereCorrection(TroposphereOption.OFF);
    	prcopt.setSatEphemerisOption(EphemerisOption.BRDC);
    	prcopt.setSatAntennaPcvEnabled(false);
    	prcopt.setReceiverAntennaPcvEnabled(false);
    	prcopt.setPhaseWindupCorrectionEnabled(false);
    	prcopt.setExcludeEclipsingSatMeasurements(false);
    	prcopt.setRaimFdeEnabled(false);
    	prcopt.setModeAR(1); //1:continuous
    	prcopt.setModeGAR(1);
    	prcopt.setValidThresoldAR(3);
    	prcopt.setMinElevationToFixAmbiguityRad(0);
    	prcopt.setMinLockToFixAmbiguity(0);
    	prcopt.setAntTypeRover("");
    	prcopt.setAntTypeBase("*");
    	serverSettings.setProcessingOptions(prcopt);
    	
    	{
	    	RtkServerSettings.InputStream roverInputStream = new RtkServerSettings.InputStream();
	    	roverInputStream.setFormat(StreamFormat.UBX);
	    	roverInputStream.setCommandsAtStartup(false, "");
	    	roverInputStream.setCommandsAtShutdown(false, "");
	    	roverInputStream.setReceiverOption("");
	    	BluetoothTransportSetting btSetting = new BluetoothTransportSetting(context, bluetoothDeviceAddr, "BT2UBLOX");
	    	roverInputStream.setTransportSettings(btSetting);
	    	// POS_IN_PRCOPT with a zero position means the rover gives no fixed station
	    	// coordinate.
	    	roverInputStream.setStationPos(StationPositionType.POS_IN_PRCOPT, new RtkCommon.Position3d(0.0, 0.0, 0.0));
	    	serverSettings.setInputRover(roverInputStream);
    	}
    	
    	{
	    	RtkServerSettings.InputStream basetInputStream = new RtkServerSettings.InputStream();
	    	// ntripSetting must not be null, and its format string must name a StreamFormat
	    	// constant exactly, or valueOf throws.
	    	basetInputStream.setFormat(StreamFormat.valueOf(ntripSetting.getFormat()));
	    	basetInputStream.setCommandsAtStartup(false, "");
	    	basetInputStream.setCommandsAtShutdown(false, "");
	    	basetInputStream.setReceiverOption("");
	    	NtripTransportSetting ntripTransportSetting = new NtripTransportSetting(ntripSetting.getHost(), ntripSetting.getPort(), ntripSetting.getMountpoint(), ntripSetting.getUser(), ntripSetting.getPassword());
	    	basetInputStream.setTransportSettings(ntripTransportSetting);
	    	// RTCM_POS takes the base coordinate from the RTCM messages in the stream, so the zero
	    	// vector here only fills the field.
	    	basetInputStream.setStationPos(StationPositionType.RTCM_POS, new RtkCommon.Position3d(0.0, 0.0, 0.0));
	    	// Sends a fixed NMEA position (31.2015°, 121.3922°, height 0) to the caster, converted
	    	// from geodetic radians to ECEF.
	    	basetInputStream.setTransmitNmeaPosition(1, RtkCommon.pos2ecef(Math.toRadians(31.2015), Math.toRadians(121.3922), 0, null));

	    	serverSettings.setInputBase(basetInputStream);
    	}
    	
    	
    	try {
    		// Logs the settings as JSON; a serialization failure is printed and does not stop
    		// configuration.
    		Log.i("mSetting", JSON.toJSONString(serverSettings));
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	SolutionOptions solutionOptions = new SolutionOptions();
    	solutionOptions.setOutHead(true);
    	
    	// The first solution output writes NMEA, with a header, to outputFileName through a file
    	// transport.
    	RtkServerSettings.OutputStream outputSettings = new RtkServerSettings.OutputStream();
    	outputSettings.setSolutionOptions(solutionOptions);
    	outputSettings.setSolutionFormat(SolutionFormat.valueOf("NMEA"));
    	FileTransportSetting fileTransportSetting = new FileTransportSetting();
    	fileTransportSetting.setFilename(outputFileName);
    	outputSettings.setTransportSettings(fileTransportSetting);
		serverSettings.setOutputSolution1(outputSettings);
    }
    
    
    /**
     * If the server fails to start, Bluetooth is not started and running stays false, so
     * getLocation keeps returning null.
     */
    public boolean start() {
    	if (!rtkServer.start()) {
    		Log.e(TAG, "rtkSrvStart() error");
    		return false;
    	}
    	startBluetooth();
    	running = true;
    	return true;
    }
    
    private void startBluetooth() {

        // configure always installs a BluetoothTransportSetting for the rover, so the type check
        // guards the cast below.
        RtkServerSettings.TransportSettings transSettings = rtkServer.getServerSettings().getInputRover().getTransportSettings();
        if (transSettings.getType() != StreamType.BLUETOOTH) {
        	throw new RuntimeException("roverSettngs.getType() != StreamType.BLUETOOTH");
        }
        BluetoothTransportSetting bluetoothSetting = (BluetoothTransportSetting) transSettings;
        
        bluetoothRtklib = new BluetoothToRtklib(bluetoothSetting.getAddress().toUpperCase(), bluetoothSetting.getPath());
        // Index 0 is the stream index that onConnected passes to sendStartupCommands.
        bluetoothRtklib.setCallbacks(new BluetoothCallbacks2(0));
        bluetoothRtklib.start();
    }

    
    
    /**
     * Handler() binds to the Looper of the thread that calls startBluetooth, so that thread must
     * have one. The handler posts connection messages back to that thread.
     */
    class BluetoothCallbacks2 implements BluetoothToRtklib.Callbacks {
        private final Handler handler;
		private int index;
        
        public BluetoothCallbacks2(int index) {
			super();
			this.index = index;
            handler = new Handler();
        }

        @Override
        public void onConnected() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                	String msg = "bluetooth connected";
                	PopEventBus.debug(msg);
                	Log.i(TAG, msg);
                }
            });
            // Startup commands go out on a separate thread so the Bluetooth callback returns at
            // once.
            new Thread() {
                @Override
                public void run() {
                	rtkServer.sendStartupCommands(index);
                }
            }.start();
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onConnectionLost() {
        	handler.post(new Runnable() {
                @Override
                public void run() {
                	String msg = "bluetooth connection lost";
                	PopEventBus.debug(msg);
                	Log.i(TAG, msg);
                }
            });
        }
    }
    
    private void stopBluetooth() {
    	if (bluetoothRtklib != null) {
    		bluetoothRtklib.stop();
    	}
    	bluetoothRtklib = null;
    }

    
    
    /**
     * A status of 0 is taken as not running. The server is stopped before the Bluetooth bridge is
     * released.
     */
    public void stop() {
    	if (rtkServer.getStatus() != 0) {
    		rtkServer.stop();
    		stopBluetooth();
    		running = false;
    	}
    }
    
    
    /**
     * Returns null when not started, when the solution status is NONE, or when the ECEF position
     * is the zero vector.
     */
    public WzOutLocation getLocation() {

    	if (!running) return null;
    	
    	Solution solution = rtkServer.getRtkStatus(null).getSolution();
    	if(solution.getSolutionStatus() == SolutionStatus.NONE) {
    		PopEventBus.debug("getSolutionStatus gets NONE.");
    		return null;
    	}

    	RtkCommon.Position3d position = solution.getPosition();
    	if (RtkCommon.norm(position.getValues()) <= 0.0) {
    		PopEventBus.debug("RtkCommon.norm(position3d.getValues()) gets "+RtkCommon.norm(position.getValues()));
    		return null;
    	}

    	
    	PopEventBus.debug("getSolutionStatus gets Data.");
    	position = RtkCommon.ecef2pos(position); // ECEF coordinates to latitude/longitude/height
    	// The RTKLIB status id becomes the SolutionFlag through WzOutLocation.SolutionFlag.valueOf
    	// in createLocation.
    	return createLocation(solution.getTime().getUtcTimeMillis(),
    			Math.toDegrees(position.getLat()),
    			Math.toDegrees(position.getLon()),
    			position.getHeight(),
    			solution.getSolutionStatus().getRtklibId());
    
    }
    
    
    /**
     * Maps a solution flag to a GpsFixQuality name, for example FLOAT to FRTK and SBAS to DGPS.
     * Null and unmatched flags give INVALID.
     */
    private String fixQualityName(WzOutLocation.SolutionFlag statusFlag) {
    	String fixQuality = GpsFixQuality.INVALID.name();
    	if (statusFlag == null) {
    		return fixQuality;
    	}
    	
    	switch(statusFlag) {
    	case FIX:
			fixQuality = GpsFixQuality.RTK.name();
			break;
    	case FLOAT:
    		fixQuality = GpsFixQuality.FRTK.name();
    		break;
    	case SBAS:
    		fixQuality = GpsFixQuality.DGPS.name();
			break;
    	case PPP:
    		fixQuality = GpsFixQuality.PPS.name();
    		break;
		case DGPS:
			fixQuality = GpsFixQuality.DGPS.name();
			break;
    	case SINGLE:
    		fixQuality = GpsFixQuality.NORMAL.name();
			break;
		default:
			break;
    	}
    	
    	return fixQuality;
    }
    
    
    private WzOutLocation createLocation(long timestamp, double latitude, double longitude, double altitude, int quality) {
    	WzOutLocation location = new WzOutLocation(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(1.0f);
		location.setAltitude(altitude);
		// Truncates to whole seconds, for example 1234567 ms becomes 1234000 ms, so any two fix
		// times differ by a multiple of 1000.
		location.setTime(timestamp/1000*1000);
		location.setTech(WzLocationTech.SDK_DIFF.getId());
		location.setSolutionFlag(WzOutLocation.SolutionFlag.valueOf(quality));
		
		{
			if (location.getExtraMap() == null) {
	    		location.setExtraMap(new HashMap<>());
	    	}
	    	location.getExtraMap().put(WzOutLocation.FIX_QUALITY, fixQualityName(location.getSolutionFlag()));
		}

		try {
			// getMethod throws NoSuchMethodException rather than returning null, and the empty
			// catch absorbs it when the method is absent.
			if(location.getClass().getMethod("setElapsedRealtimeNanos", Long.TYPE) != null) {
				location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			}
		} catch (Exception e) {}
		
		location.setSpeed(0f);

		if (lastLocation == null) {
			location.setBearing(0f);
			location.setSpeed(0f);
		} else {
			// bearingTo returns -180..180; negative values are moved into 180..360.
			float bearing = lastLocation.bearingTo(location);
			if (bearing < 0) {
				bearing += 360;
			}
			float speed = 0f;
			if (location.getTime() > lastLocation.getTime()) {
				// Because times are whole seconds, the long division gives at least 1. For
				// example, 3 m over 2000 ms gives 3 / 2 = 1.5 m/s.
				speed = lastLocation.distanceTo(location) / ((location.getTime() - lastLocation.getTime()) / 1000);
			}
			
			location.setBearing(bearing);
			location.setSpeed(speed);
		}
		// clampStep changes location in place, so bearing and speed above refer to the position
		// before clamping.
		if (lastLocation != null) {
			clampStep(lastLocation, location);
		}
		
		// The clamped position is saved before averaging, so the next average and clamp use the
		// clamped raw fix and not the smoothed output.
		WzOutLocation clampedLocation = (WzOutLocation)location.clone();
		double sumLat=0d, sumLon=0d, sumAlt=0d;
		int count = 0;
		// Averages the previous clamped fix with the current one. For example, latitudes 31.0 and
		// 31.2 give 31.1. Altitude is averaged but never clamped.
		if (lastLocation != null) {
			count++;
			sumLat += lastLocation.getLatitude();
			sumLon += lastLocation.getLongitude();
			sumAlt += lastLocation.getAltitude();
		}
		count++;
		sumLat += location.getLatitude();
		sumLon += location.getLongitude();
		sumAlt += location.getAltitude();
		location.setLatitude(sumLat/count);
		location.setLongitude(sumLon/count);
		location.setAltitude(sumAlt/count);
		
		lastLocation = clampedLocation;
		
		return location;
    }

    // Limits the jump between consecutive fixes once the track has been stable for a while
    private void clampStep(Location lastLocation, Location location) {
    	// The track counts as stable after 10 steps in a row shorter than 50 m; any step of 50 m
    	// or more resets the count. No clamping happens until then, and the count never falls once
    	// it reaches 10.
    	float delta = lastLocation.distanceTo(location);
    	if (stableCount < 10) {
    		if (delta < 50) {
    			stableCount++;
    		} else {
    			stableCount = 0;
    		}
    		return;
    	}
    	// With shift 0 the limit is 2 m. An 8 m step is pulled to 2/8 of the way from the last
    	// fix, and shift becomes 1, so the next limit is 4 m.
    	int d = 2<<shift;
    	if(delta > d){
    		shift++;
    		// Interpolates linearly in degrees; d/delta is a float ratio below 1 because delta >
    		// d.
    		double newLat = d/delta*(location.getLatitude()-lastLocation.getLatitude())+lastLocation.getLatitude();
    		double newLon = d/delta*(location.getLongitude()-lastLocation.getLongitude())+lastLocation.getLongitude();
    		location.setLatitude(newLat);
    		location.setLongitude(newLon);
    	} else {
    		if (shift > baseShift) {
    			// The limit drops only when the step is under the previous limit. For example, at
    			// shift 2 (8 m) a 3 m step is under 4 m, so shift returns to 1.
    			d = 2<<(shift-1);
    			if (delta < d)
        			shift--;
    		}
    	}
    	
    }
    
    
}
