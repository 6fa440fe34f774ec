/*
 * Carries a snapshot built by PdrEngine.get() and exposes it through getters. The fields are
 * package-private, so only code in this package fills them.
 */
package com.qx.wz.inertial;

/**
 * One result of the pedestrian dead reckoning, copied out of PdrEngine. Angles are in degrees,
 * the heading clockwise from true north, speeds in m/s, the time stamp in ms.
 */
public class PedestrainDeadReckoning {

	/**
	 * The time of the sample that completed the last step, or 0 before any step.
	 */
	long timeStamp;
	double latitude;
	double longitude;
	double altitude;
	double heading;
	double speed;
	double velocityN;
	double velocityE;
	/**
	 * PdrEngine.get() does not set this, so its results carry 0 here.
	 */
	double velocityD;
	double attitudeX;
	double attitudeY;
	double attitudeZ;
	double gyroBiasX;
	double gyroBiasY;
	double gyroBiasZ;
	double accBiasX;
	double accBiasY;
	double accBiasZ;
	/**
	 * 1 when the last accelerometer sample counted as standing still.
	 */
	int zuptFlag;
	/**
	 * PdrEngine.get() does not set this, so its results carry 0 here.
	 */
	int rampFlag;
	/**
	 * 1 once a step has moved the position since the last anchor.
	 */
	int vdrPosFlag;
	/**
	 * Algorithm type, step count, last step length and declination as text.
	 */
	String debug;

	public long getTimeStamp() {
		return timeStamp;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public double getHeading() {
		return heading;
	}

	public double getSpeed() {
		return speed;
	}

	public double getVelocityN() {
		return velocityN;
	}

	public double getVelocityE() {
		return velocityE;
	}

	public double getVelocityD() {
		return velocityD;
	}

	public double getAttitudeX() {
		return attitudeX;
	}

	public double getAttitudeY() {
		return attitudeY;
	}

	public double getAttitudeZ() {
		return attitudeZ;
	}

	public double getGyroBiasX() {
		return gyroBiasX;
	}

	public double getGyroBiasY() {
		return gyroBiasY;
	}

	public double getGyroBiasZ() {
		return gyroBiasZ;
	}

	public double getAccBiasX() {
		return accBiasX;
	}

	public double getAccBiasY() {
		return accBiasY;
	}

	public double getAccBiasZ() {
		return accBiasZ;
	}

	public int getZuptFlag() {
		return zuptFlag;
	}

	public int getRampFlag() {
		return rampFlag;
	}

	public int getVdrPosFlag() {
		return vdrPosFlag;
	}

	public String getDebug() {
		return debug;
	}
}
