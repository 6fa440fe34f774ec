/*
 * Constants shared by the inertial code: single-bit masks naming sensor kinds, indexes for the
 * three sensors fed to the native engine, and a table from masks to Android sensor types.
 */
package com.qx.wz.inertial;

import android.hardware.Sensor;

import java.util.HashMap;
import java.util.Map;

public class SensorConstants {

	/**
	 * Each mask is a distinct bit, so masks can be OR-ed together, for example ACCEL | GYRO =
	 * 0x12.
	 */
	public static final int SENSOR_TYPE_MASK_ACCEL = 0x00000002;

	public static final int SENSOR_TYPE_MASK_MAGN  = 0x00000004;

	public static final int SENSOR_TYPE_MASK_PRESS = 0x00000008;

	public static final int SENSOR_TYPE_MASK_GYRO  = 0x00000010;

	public static final int SENSOR_TYPE_MASK_TEMP  = 0x00000020;

	public static final int SENSOR_TYPE_MASK_ORIEN = 0x00000040;

	public static final int SENSOR_RATE_20 = 20;

	/**
	 * Passed as the sensor index to nativeAddSensorEvent, with the accelerometer first.
	 */
	public static final int SENSOR_INDEX_ACCEL = 0x00;

	public static final int SENSOR_INDEX_MAGN  = 0x01;

	public static final int SENSOR_INDEX_GYRO  = 0x02;

	// Maps sensor type masks to Android sensor types
	public static final Map<Integer, Integer> sensorTypes;

	static {
		// Keys are single masks only, so a combined mask such as 0x12 has no entry and get returns
		// null.
		sensorTypes = new HashMap<Integer, Integer>();
		sensorTypes.put(SensorConstants.SENSOR_TYPE_MASK_ACCEL, Sensor.TYPE_ACCELEROMETER);
		sensorTypes.put(SensorConstants.SENSOR_TYPE_MASK_MAGN, Sensor.TYPE_MAGNETIC_FIELD);
		sensorTypes.put(SensorConstants.SENSOR_TYPE_MASK_PRESS, Sensor.TYPE_PRESSURE);
		sensorTypes.put(SensorConstants.SENSOR_TYPE_MASK_GYRO, Sensor.TYPE_GYROSCOPE);
		sensorTypes.put(SensorConstants.SENSOR_TYPE_MASK_TEMP, Sensor.TYPE_AMBIENT_TEMPERATURE);
		sensorTypes.put(SensorConstants.SENSOR_TYPE_MASK_ORIEN, Sensor.TYPE_ORIENTATION);
	}
}
