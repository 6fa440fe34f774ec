/*
 * Plain mutable holder whose two fields are public and set directly.
 */
package com.cyrenex.android.common.blebase;

/**
 * One RSSI sample of a beacon and the time it was taken (System.currentTimeMillis()).
 */
public class RssiData {
	public double rssi;
	public long time;
}
