/*
 * Opens append-mode log files in a location directory on external storage. Each file is named by
 * the current day as yyyyMMdd plus a suffix picked by the public method, such as .nmea or .ntrip.
 * On any failure null is returned, which callers must check before writing.
 */
package com.cyrenex.android.location.impl;

import android.os.Environment;
import android.util.Log;

import com.cyrenex.android.common.eventbus.PopEventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WzLogStreamUtils {

	private static final String LOG_TAG = "WzLogStreamUtils";

	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

	/**
	 * 在外部存储的location目录下以追加方式打开当天的日志文件
	 */
	private static OutputStream createLogStream(String type) {
		try {
			File sdcard = Environment.getExternalStorageDirectory();
			File logDir = new File(sdcard.getAbsolutePath() + "/location/");
			if (!logDir.exists()) {
				// mkdir's result is not checked, so a failure only shows up when the stream is
				// opened, as the null return.
				logDir.mkdir();
			}

			File logFile = new File(logDir.getAbsolutePath() + "/" + dateFormat.format(new Date()) + "." + type);
			if (!logFile.exists()) {
				try {
					logFile.createNewFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Append mode keeps the day's earlier entries, and a new day gives a new file.
			return new FileOutputStream(logFile, true);
		} catch (Exception e) {
			PopEventBus.debug("Failed to create log file");
			Log.e(LOG_TAG, "Failed to create log file", e);
			return null;
		}
	}

	public static OutputStream createObserveLogStream() {
		return createLogStream("observe");
	}

	public static OutputStream createObserveSizeLogStream() {
		return createLogStream("observe_size");
	}

	public static OutputStream createNtripLogStream() {
		return createLogStream("ntrip");
	}

	public static OutputStream createNtripSizeLogStream() {
		return createLogStream("ntrip_size");
	}

	public static OutputStream createNmeaLogStream() {
		return createLogStream("nmea");
	}
	
	public static OutputStream createNtripHeartBeat() {
		return createLogStream("ntrip_heart_beat");
	}

	public static OutputStream createSdkLogStream() {
		return createLogStream("sdk_debug");
	}
}
