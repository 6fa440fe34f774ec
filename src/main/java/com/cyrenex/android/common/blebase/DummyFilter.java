/*
 * A pass-through Filter: doFilter returns each sample unchanged and keeps no state, so calls can
 * come in any order.
 */
package com.cyrenex.android.common.blebase;

/**
 * Filter that leaves every sample as it is. It takes the Kalman parameters (constant level,
 * measurement noise, process noise) so it can stand where a Kalman filter is built, and ignores them.
 */
public class DummyFilter implements Filter {

	public DummyFilter(double constantVoltage, double measurementNoise, double processNoise) {
	}

	@Override
	public double doFilter(double value) {
		return value;
	}
}
