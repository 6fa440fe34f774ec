/*
 * A single shared instance formats millisecond times with a pattern chosen by the caller; an
 * invalid pattern throws IllegalArgumentException from SimpleDateFormat.
 */
package com.qx.wz.inertial;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats times in the default time zone. SimpleDateFormat is not thread safe, so each call builds
 * its own.
 */
public class TimeUtil {

	private static final TimeUtil instance = new TimeUtil();

	private TimeUtil() {
	}

	public static TimeUtil getIntance() {
		return instance;
	}

	public String getTime(String pattern, long millis) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}
}
