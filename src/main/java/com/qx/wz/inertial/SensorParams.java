/*
 * Mutable holder for one combined sensor sample: three axes and a timestamp for each of
 * accelerometer, magnetometer, gyroscope and orientation, plus a shared time.
 * WZAlgorithmInertialCar.setSensorParams reads it. It refuses the sample while any accelerometer,
 * magnetometer or gyroscope timestamp is zero, and sends getTime() rather than the per-sensor
 * times with each native event. clear() zeroes every field so one instance can be reused between
 * samples. Fields are plain, without volatile or locking, so sharing one instance across threads
 * needs outside synchronization.
 */
package com.qx.wz.inertial;

public class SensorParams {

	 /**
	  * Timestamp passed to the native engine for all three sensors of a sample.
	  */
	 private long time;

	 private double acceX;

	 private double acceY;

	 private double acceZ;

	 /**
	  * Zero marks the accelerometer reading as absent, and setSensorParams then returns null.
	  */
	 private long acceTime;

	 private double magnX;

	 private double magnY;

	 private double magnZ;

	 /**
	  * As with acceTime, a zero here makes setSensorParams skip the sample.
	  */
	 private long magnTime;

	 private double gyroX;

	 private double gyroY;

	 private double gyroZ;

	 private long gyroTime;

	 /**
	  * Orientation values are carried and printed by toString but not read by setSensorParams.
	  */
	 private double orientationX;

	 private double orientationY;

	 private double orientationZ;

	 private long orientationTime;

	 public long getTime() {

	  return time;
	 }

	 public void setTime(long time) {

	  this.time = time;
	 }

	 public double getAcceX() {

	  return acceX;
	 }

	 public void setAcceX(double acceX) {

	  this.acceX = acceX;
	 }

	 public double getAcceY() {

	  return acceY;
	 }

	 public void setAcceY(double acceY) {

	  this.acceY = acceY;
	 }

	 public double getAcceZ() {

	  return acceZ;
	 }

	 public void setAcceZ(double acceZ) {

	  this.acceZ = acceZ;
	 }

	 public double getMagnX() {

	  return magnX;
	 }

	 public void setMagnX(double magnX) {

	  this.magnX = magnX;
	 }

	 public double getMagnY() {

	  return magnY;
	 }

	 public void setMagnY(double magnY) {

	  this.magnY = magnY;
	 }

	 public double getMagnZ() {

	  return magnZ;
	 }

	 public void setMagnZ(double magnZ) {

	  this.magnZ = magnZ;
	 }

	 public double getGyroX() {

	  return gyroX;
	 }

	 public void setGyroX(double gyroX) {

	  this.gyroX = gyroX;
	 }

	 public double getGyroY() {

	  return gyroY;
	 }

	 public void setGyroY(double gyroY) {

	  this.gyroY = gyroY;
	 }

	 public double getGyroZ() {

	  return gyroZ;
	 }

	 public void setGyroZ(double gyroZ) {

	  this.gyroZ = gyroZ;
	 }

	 public long getAcceTime() {

	  return acceTime;
	 }

	 public void setAcceTime(long acceTime) {

	  this.acceTime = acceTime;
	 }

	 public long getMagnTime() {

	  return magnTime;
	 }

	 public void setMagnTime(long magnTime) {

	  this.magnTime = magnTime;
	 }

	 public long getGyroTime() {

	  return gyroTime;
	 }

	 public void setGyroTime(long gyroTime) {

	  this.gyroTime = gyroTime;
	 }

	 public double getOrientationX() {

	  return orientationX;
	 }

	 public void setOrientationX(double orientationX) {

	  this.orientationX = orientationX;
	 }

	 public double getOrientationY() {

	  return orientationY;
	 }

	 public void setOrientationY(double orientationY) {

	  this.orientationY = orientationY;
	 }

	 public double getOrientationZ() {

	  return orientationZ;
	 }

	 public void setOrientationZ(double orientationZ) {

	  this.orientationZ = orientationZ;
	 }

	 public long getOrientationTime() {

	  return orientationTime;
	 }

	 public void setOrientationTime(long orientationTime) {

	  this.orientationTime = orientationTime;
	 }

	 /**
	  * After clear(), setSensorParams rejects the sample until the three sensor times are set
	  * again.
	  */
	 public void clear() {

	  this.time = 0;
	  this.acceX = 0.0;
	  this.acceY = 0.0;
	  this.acceZ = 0.0;
	  this.acceTime = 0;
	  this.magnX = 0.0;
	  this.magnY = 0.0;
	  this.magnZ = 0.0;
	  this.magnTime = 0;
	  this.gyroX = 0.0;
	  this.gyroY = 0.0;
	  this.gyroZ = 0.0;
	  this.gyroTime = 0;
	  this.orientationX = 0.0;
	  this.orientationY = 0.0;
	  this.orientationZ = 0.0;
	  this.orientationTime = 0;
	 }

	 @Override
	 public String toString() {

	  // Lists every field, in declaration order, as name=value pairs.
	  return "SensorParams{" +
	   "time=" + time +
	   ", acceX=" + acceX +
	   ", acceY=" + acceY +
	   ", acceZ=" + acceZ +
	   ", acceTime=" + acceTime +
	   ", magnX=" + magnX +
	   ", magnY=" + magnY +
	   ", magnZ=" + magnZ +
	   ", magnTime=" + magnTime +
	   ", gyroX=" + gyroX +
	   ", gyroY=" + gyroY +
	   ", gyroZ=" + gyroZ +
	   ", gyroTime=" + gyroTime +
	   ", orientationX=" + orientationX +
	   ", orientationY=" + orientationY +
	   ", orientationZ=" + orientationZ +
	   ", orientationTime=" + orientationTime +
	   '}';
	 }
	}
