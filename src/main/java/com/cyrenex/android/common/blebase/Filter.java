/*
 * One method: callers feed each sample in turn and use the value it returns.
 */
package com.cyrenex.android.common.blebase;

/**
 * Smooths a stream of RSSI samples; each call takes the next sample and returns the filtered value.
 */
public interface Filter {
	double doFilter(double value);
}
