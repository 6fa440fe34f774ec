/*
 * Holds position coordinates, angle, fingerprint string and range as public fields.
 */
package com.cyrenex.android.common.blebase;

public class FingerInfo {
	public double x;
	public double y;
	public int angle;
	public String fingerprint;
	public int range;
}
