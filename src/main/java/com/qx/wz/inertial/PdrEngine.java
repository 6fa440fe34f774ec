/*
 * Samples enter through addSensorEvent and go to accel (gravity filter, stillness, step state
 * machine), magn (orientation, plus heading sums while a step is open) or the gyro bias filter. A
 * completed step sets length, heading and speed; once anchored, it also moves latitude/longitude
 * and sets ready. Callers poll for NEW_POSITION and then call get(), which copies the state out
 * and clears ready. A GPS fix with posFlag != 0 re-anchors and zeroes the step count. reset()
 * clears the flags and step state but keeps the last position, declination and biases.
 */
package com.qx.wz.inertial;

import android.hardware.GeomagneticField;
import android.hardware.SensorManager;

/**
 * Pedestrian dead reckoning, the engine behind the native* methods of WZAlgorithmInertial.
 *
 * A step is a rise of |acceleration| more than PEAK above gravity, then a fall more than VALLEY
 * below it, completed when it climbs back; its peak comes at least MIN_STEP_MS after the last
 * step's. Its length is Weinberg's K * (max - min)^(1/4); it goes along the mean compass heading
 * of its samples (magnetometer tilt-compensated with the low-passed acceleration as gravity, plus
 * the declination at the anchor). The position starts at the anchor and moves one step at a time.
 * All-zero samples are missing readings and are skipped. Samples come from the worker thread and
 * anchors from the GPS callers' threads, so every method is synchronized.
 */
final class PdrEngine {

	static final String VERSION = "pdr-java-1.0";
	static final int NEW_POSITION = 8;
	/**
	 * Weinberg constant giving metres; an accelerometer swing of 4 m/s² gives 0.41 * 4^0.25 ≈ 0.58
	 * m.
	 */
	static final double K = 0.41;
	private static final double GRAVITY = SensorManager.GRAVITY_EARTH;
	/**
	 * These three are m/s² away from GRAVITY (9.80665). A magnitude above 11.31 opens a step, one
	 * below 8.81 marks the valley, and one within 0.3 of gravity can count as still.
	 */
	private static final double PEAK = 1.5;
	private static final double VALLEY = -1.0;
	private static final double STILL = 0.3;
	/**
	 * Millisecond limits: the least spacing between step starts, the longest step, and the quiet
	 * time after a step before stillness.
	 */
	private static final long MIN_STEP_MS = 250;
	private static final long MAX_STEP_MS = 2000;
	private static final long STILL_MS = 1000;
	/**
	 * Low-pass weight: each sample moves a filtered value 20% of the way to itself, so 9.0 and a
	 * sample of 10.0 give 9.2.
	 */
	private static final float ALPHA = 0.2f;
	/**
	 * WGS84 semi-major axis in metres and first eccentricity squared, used for the Earth radii in
	 * step().
	 */
	private static final double WGS84_A = 6378137.0;
	private static final double WGS84_E2 = 6.69437999014e-3;

	private int type;
	private boolean anchored;
	/**
	 * Set by step() when the position moved, cleared by get().
	 */
	private boolean ready;
	private double latitude, longitude, altitude, declination;
	private final float[] gravity = new float[3];
	private boolean haveGravity;
	private final float[] magn = new float[3];
	private final float[] rotation = new float[9];
	private final float[] orientation = new float[3];
	private final double[] gyroBias = new double[3];
	private final double[] accBias = new double[3];
	private boolean still;
	private boolean inStep, valley;
	/**
	 * lastPeak is the start time of the last counted step, -1 before any; stepStart is the open
	 * step's start.
	 */
	private long stepStart, lastPeak = -1, lastStepTime = -1, timeStamp;
	/**
	 * max/min are the magnitude extremes of the open step; sumSin/sumCos add up the azimuth unit
	 * vectors seen during it.
	 */
	private double max, min, sumSin, sumCos;
	private double heading, speed, stepLength;
	private int steps;

	static double stepLength(double maxAcc, double minAcc) {
		// In step(), max is never below min, so the fourth root is real.
		return K * Math.pow(maxAcc - minAcc, 0.25);
	}

	/**
	 * -1 (sensor error) unless the masks ask for accelerometer and magnetometer at a positive
	 * rate and both have delivered a reading.
	 */
	synchronized int initSensors(int sensorsMask, int ratesMask, float[] accelSeen, float[] magnSeen) {
		int need = SensorConstants.SENSOR_TYPE_MASK_ACCEL | SensorConstants.SENSOR_TYPE_MASK_MAGN;
		// Both accelerometer and magnetometer bits must be set; the gyroscope is optional.
		if ((sensorsMask & need) != need || ratesMask < 1 || isZero(accelSeen) || isZero(magnSeen)) {
			return -1;
		}
		return 0;
	}

	synchronized void setType(int type) {
		this.type = type;
	}

	synchronized void anchor(double latitude, double longitude, double altitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		// Computed once per anchor from the fix and the current time, then added to every magnetic
		// heading in step().
		declination = new GeomagneticField((float) latitude, (float) longitude, (float) altitude,
				System.currentTimeMillis()).getDeclination();
		anchored = true;
		// Zeroed so that vdrPosFlag in get() stays 0 until a step is taken from this anchor.
		steps = 0;
	}

	/**
	 * Only a fix with posFlag != 0 moves the position; posFlag 0 marks a repeated or filtered fix.
	 */
	synchronized void setGps(int posFlag, double latitude, double longitude, double altitude) {
		if (posFlag != 0) {
			anchor(latitude, longitude, altitude);
		}
	}

	/**
	 * @return NEW_POSITION while a position is waiting to be fetched, else 0
	 */
	synchronized int addSensorEvent(long time, int index, double x, double y, double z) {
		// An all-zero triple is skipped as a missing reading; an unknown index is ignored too.
		if (x != 0 || y != 0 || z != 0) {
			switch (index) {
			case SensorConstants.SENSOR_INDEX_ACCEL:
				accel(time, x, y, z);
				break;
			case SensorConstants.SENSOR_INDEX_MAGN:
				magn(x, y, z);
				break;
			case SensorConstants.SENSOR_INDEX_GYRO:
				// The bias is learnt only while still, when the true turn rate is taken as zero,
				// so the filtered reading itself is the bias.
				if (still) {
					gyroBias[0] += ALPHA * (x - gyroBias[0]);
					gyroBias[1] += ALPHA * (y - gyroBias[1]);
					gyroBias[2] += ALPHA * (z - gyroBias[2]);
				}
				break;
			}
		}
		// Keeps returning NEW_POSITION on every call until get() clears ready, not only on the
		// sample that finished the step.
		return ready ? NEW_POSITION : 0;
	}

	private void accel(long time, double x, double y, double z) {
		// The first sample seeds the filter, so gravity does not ramp up from zero.
		if (!haveGravity) {
			gravity[0] = (float) x;
			gravity[1] = (float) y;
			gravity[2] = (float) z;
			haveGravity = true;
		} else {
			gravity[0] += ALPHA * (x - gravity[0]);
			gravity[1] += ALPHA * (y - gravity[1]);
			gravity[2] += ALPHA * (z - gravity[2]);
		}
		double a = Math.sqrt(x * x + y * y + z * z);
		double d = a - GRAVITY;
		// Still needs no open step, more than 1 s since the last completed step, and this sample
		// within 0.3 of gravity. With lastStepTime -1, the time test passes for any time above
		// 999.
		still = !inStep && time - lastStepTime > STILL_MS && Math.abs(d) < STILL;
		if (still) {
			double g = Math.sqrt(gravity[0] * gravity[0] + gravity[1] * gravity[1] + gravity[2] * gravity[2]);
			for (int i = 0; i < 3; i++) {
				// Each axis is scaled by (g - GRAVITY)/g. For example, g = 10.0 along z gives a z
				// bias of 10 * (1 - 0.980665) ≈ 0.193.
				accBias[i] = gravity[i] * (1 - GRAVITY / g);
			}
		}
		if (!inStep) {
			// A high enough sample opens a step unless it comes too soon after the previous step's
			// start. With that start at 1000, a peak at 1200 is ignored and one at 1250 opens a
			// step.
			if (d > PEAK && (lastPeak < 0 || time - lastPeak >= MIN_STEP_MS)) {
				inStep = true;
				valley = false;
				stepStart = time;
				max = a;
				min = a;
				sumSin = 0;
				sumCos = 0;
			}
			// The opening sample only seeds max and min; detection goes on from the next sample.
			return;
		}
		max = Math.max(max, a);
		min = Math.min(min, a);
		// A step open longer than 2 s is dropped uncounted, and lastPeak stays unchanged.
		if (time - stepStart > MAX_STEP_MS) {
			inStep = false;
		} else if (d < VALLEY) {
			valley = true;
		} else if (valley) {
			inStep = false;
			step(time);
		}
	}

	private void magn(double x, double y, double z) {
		magn[0] = (float) x;
		magn[1] = (float) y;
		magn[2] = (float) z;
		// If getRotationMatrix returns false, the orientation keeps its previous value and nothing
		// is summed.
		if (haveGravity && SensorManager.getRotationMatrix(rotation, null, gravity, magn)) {
			SensorManager.getOrientation(rotation, orientation);
			if (inStep) {
				// Summing unit vectors averages angles correctly across north: azimuths 350° and
				// 10° give about 0°, not 180°.
				sumSin += Math.sin(orientation[0]);
				sumCos += Math.cos(orientation[0]);
			}
		}
	}

	private void step(long time) {
		stepLength = stepLength(max, min);
		// With no magnetometer sample during the step, the previous heading is kept.
		if (sumSin != 0 || sumCos != 0) {
			// Adding 360 and taking % 360 maps atan2's range plus declination into 0..360; for
			// example, -10 with declination -5 gives 345.
			heading = (Math.toDegrees(Math.atan2(sumSin, sumCos)) + declination + 360) % 360;
		}
		// The period is peak to peak when the previous step started at most 2 s earlier, else this
		// step's own duration. Peaks at 1000 and 1600 give 600 ms, and a 0.6 m step then gives 1.0
		// m/s.
		long period = lastPeak >= 0 && stepStart - lastPeak <= MAX_STEP_MS ? stepStart - lastPeak : time - stepStart;
		speed = period > 0 ? stepLength * 1000 / period : 0;
		lastPeak = stepStart;
		lastStepTime = time;
		// Before the first anchor, steps still update length, heading and speed, but not the
		// position, steps or ready.
		if (!anchored) {
			return;
		}
		double lat = Math.toRadians(latitude);
		double s = Math.sin(lat);
		double w = 1 - WGS84_E2 * s * s;
		// The meridian radius is a(1-e²)/(1-e²sin²φ)^1.5 and the prime-vertical radius is
		// a/√(1-e²sin²φ). At the equator these are about 6335439 m and exactly 6378137 m.
		double meridian = WGS84_A * (1 - WGS84_E2) / (w * Math.sqrt(w));
		double normal = WGS84_A / Math.sqrt(w);
		double rad = Math.toRadians(heading);
		// The north component over the meridian radius gives Δlatitude, and the east component
		// over normal·cos φ gives Δlongitude, both from the pre-step latitude. A 0.7 m step due
		// north at the equator adds about 6.3e-6°.
		latitude += Math.toDegrees(stepLength * Math.cos(rad) / meridian);
		longitude += Math.toDegrees(stepLength * Math.sin(rad) / (normal * Math.cos(lat)));
		steps++;
		timeStamp = time;
		ready = true;
	}

	/**
	 * The current result; it also marks the position as fetched.
	 */
	synchronized PedestrainDeadReckoning get() {
		// Clearing ready here makes the next addSensorEvent return 0 until another step completes.
		ready = false;
		PedestrainDeadReckoning p = new PedestrainDeadReckoning();
		p.timeStamp = timeStamp;
		p.latitude = latitude;
		p.longitude = longitude;
		p.altitude = altitude;
		p.heading = heading;
		p.speed = speed;
		double rad = Math.toRadians(heading);
		p.velocityN = speed * Math.cos(rad);
		p.velocityE = speed * Math.sin(rad);
		// The last orientation in degrees: X is pitch, Y is roll, and Z is the magnetic azimuth
		// without declination.
		p.attitudeX = Math.toDegrees(orientation[1]);
		p.attitudeY = Math.toDegrees(orientation[2]);
		p.attitudeZ = Math.toDegrees(orientation[0]);
		p.gyroBiasX = gyroBias[0];
		p.gyroBiasY = gyroBias[1];
		p.gyroBiasZ = gyroBias[2];
		p.accBiasX = accBias[0];
		p.accBiasY = accBias[1];
		p.accBiasZ = accBias[2];
		// zuptFlag follows the last accelerometer sample; vdrPosFlag is 1 once a step has moved
		// the position since the last anchor.
		p.zuptFlag = still ? 1 : 0;
		p.vdrPosFlag = steps > 0 ? 1 : 0;
		p.debug = "type=" + type + ",steps=" + steps + ",stepLength=" + stepLength + ",declination=" + declination;
		return p;
	}

	/**
	 * Back to the state before the first sample and anchor.
	 */
	synchronized void reset() {
		// haveGravity false makes the next accelerometer sample reseed the filter. anchored false
		// stops position updates until anchor or setGps.
		anchored = false;
		ready = false;
		haveGravity = false;
		still = false;
		inStep = false;
		lastPeak = -1;
		lastStepTime = -1;
		steps = 0;
		heading = 0;
		speed = 0;
	}

	private static boolean isZero(float[] v) {
		// Throws on a null array or one shorter than three; only an exact all-zero triple counts
		// as zero.
		return v[0] == 0 && v[1] == 0 && v[2] == 0;
	}
}
