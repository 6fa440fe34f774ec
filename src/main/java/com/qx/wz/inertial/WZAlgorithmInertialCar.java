/*
 * Car variant of the inertial algorithm, kept as one lazily created instance in the inherited
 * static inertial field. setSensorParams pushes one combined sample into the native engine. When
 * the engine reports a new position, it copies the dead-reckoning output into the shared
 * initLocation and returns a clone of it. Logging, guarded by logLock, runs only when writeLog is
 * on.
 */
package com.qx.wz.inertial;

public class WZAlgorithmInertialCar extends WZAlgorithmInertial {


	private WZAlgorithmInertialCar() {
	}


	/**
	 * Double-checked creation under the class lock.
	 */
	public static WZAlgorithmInertialCar getIntance() {
		if (inertial == null) {
			synchronized (WZAlgorithmInertialCar.class) {
				if (inertial == null) {
					inertial = new WZAlgorithmInertialCar();
				}
			}
		}
		return (WZAlgorithmInertialCar) inertial;
	}


	public WZLocation setSensorParams(SensorParams sensorParams) {
		if (sensorParams == null) {
			return null;
		}
		// Partly filled samples, such as one after SensorParams.clear(), are skipped with null.
		if (sensorParams.getAcceTime() == 0
				|| sensorParams.getGyroTime() == 0
				|| sensorParams.getMagnTime() == 0) {
			return null;
		}
		long startComputeTime = System.currentTimeMillis();
		if (writeLog) {
			synchronized (logLock) {
				logFile.printfGPIMU(null, sensorParams);
			}
		}
		// All three events use the sample's shared time, and only the return code of the gyroscope
		// call is checked.
		nativeAddSensorEvent(sensorParams.getTime(), SensorConstants.SENSOR_INDEX_ACCEL, sensorParams.getAcceX(), sensorParams.getAcceY(), sensorParams.getAcceZ());
		nativeAddSensorEvent(sensorParams.getTime(), SensorConstants.SENSOR_INDEX_MAGN, sensorParams.getMagnX(), sensorParams.getMagnY(), sensorParams.getMagnZ());
		int returnCode = nativeAddSensorEvent(sensorParams.getTime(), SensorConstants.SENSOR_INDEX_GYRO, sensorParams.getGyroX(), sensorParams.getGyroY(), sensorParams.getGyroZ());
		// 8 signals that a new dead-reckoning result is available
		if (returnCode == PdrEngine.NEW_POSITION) {
			PedestrainDeadReckoning pedestrainDeadReckoning = nativeGetPedestrainDeadReckoning();
			if (writeLog) {
				String logContent;
				synchronized (logLock) {
					logFile.printfGPBLE(null, null);
					logFile.printfGPWIF(null, null);
					logFile.printfGPINR(null, pedestrainDeadReckoning);
					logFile.printfGPDEB(null, pedestrainDeadReckoning.getDebug());
					logContent = logFile.printfInertial(null);
				}
				notice(WZAlgorithmCode.LOG, logContent);
			}
			// The elapsed time covers logging as well as the native calls.
			long totalElapsedSystemMillis = System.currentTimeMillis() - startComputeTime;
			if (initLocation == null) {
				notice(WZAlgorithmCode.RESULTNULL, null);
				return null;
			}
			initLocation.setOriginalLocation(positonLocation);
			initLocation.setAlgorithmCode(algorithmCode);
			initLocation.setTotalElapsedMillis(totalElapsedSystemMillis);
			initLocation.setLatitude(pedestrainDeadReckoning.getLatitude());
			initLocation.setLongitude(pedestrainDeadReckoning.getLongitude());
			initLocation.setAltitude(pedestrainDeadReckoning.getAltitude());
			initLocation.setBearing((float) pedestrainDeadReckoning.getHeading());
			initLocation.setSpeed((float) pedestrainDeadReckoning.getSpeed());
			// The location time is the wall clock at entry, not the sensor timestamp.
			initLocation.setTime(startComputeTime);
			initLocation.setDebugInfo(pedestrainDeadReckoning.getDebug());
			// A clone is returned so the caller does not hold the initLocation instance that the
			// next position overwrites.
			return (WZLocation) initLocation.clone();
		}
		return null;
	}
}
