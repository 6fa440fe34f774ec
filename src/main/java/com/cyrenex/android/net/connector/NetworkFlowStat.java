/*
 * Measures network traffic volume. Stream wrappers count the bytes passing through them, countSize
 * estimates response header size, and each total goes to logVolume. Every report is posted on the
 * default PopEventBus, and it is also appended to a log file as a timestamped CSV line when
 * LOG_NETWORKFLOW_COUNT is on and the file could be opened.
 */
package com.cyrenex.android.net.connector;

import android.os.Environment;
import android.util.Log;

import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class NetworkFlowStat {
	
	private static final String TAG = "NetworkFlowStat";
    public static final String IN = "IN";
    public static final String OUT = "OUT";
	
    private static PrintStream mPrintStream;
    private static SimpleDateFormat mSimpleDateFormat =
            new SimpleDateFormat("yyyyMMdd-HHmmss");
    /**
     * The static initializer reads this once to decide whether to open the log file, so turning it
     * on later creates no file; countSize and logVolume check it on every call.
     */
    public static boolean LOG_NETWORKFLOW_COUNT = false;

    static {
        try {
            if (LOG_NETWORKFLOW_COUNT) {
                File path = Environment.getExternalStorageDirectory();
                File logDir =
                        new File(path.getAbsolutePath() + "/location/");
                if (!logDir.exists()) {
                    logDir.mkdir();
                }
                // The file is named by class-load time in yyyyMMdd-HHmmss form under a location
                // folder of external storage, and is opened in append mode.
                File logFile = new File(logDir.getAbsolutePath()
                        + "/" + mSimpleDateFormat.format(new Date())
                        + ".networkflow");
                mPrintStream = new PrintStream(new FileOutputStream(logFile, true));
            }
        } catch (Exception e) {
            // Any failure, such as no storage access, only leaves mPrintStream null, which
            // disables file output.
            Log.e(TAG, "Failed to create log file", e);
		}
	}
    
    public static class InputStreamWrapper extends InputStream {
        private InputStream mInputStream;
        private long size;
        
        public InputStreamWrapper(InputStream inputStream) {
            mInputStream = inputStream;
        }
        
        @Override
        public int read() throws IOException {
            // Only the single-byte read is overridden; InputStream's inherited bulk reads call it
            // once per byte, so every byte read through the wrapper is counted.
            int b = mInputStream.read();
            if (b >= 0) {
                size++;
            }
            return b;
        }
        
        @Override
        public void close() throws IOException {
            // The total is reported when the stream is closed, not as bytes arrive.
            logVolume(IN, size);
            mInputStream.close();
        }
    }
    
    public static class OutputStreamWrapper extends OutputStream {
        private OutputStream mOutputStream;
        private long size;
        
        public OutputStreamWrapper(OutputStream outputStream) {
            mOutputStream = outputStream;
        }
        
        @Override
        public void write(int b) throws IOException {
            // Inherited bulk writes funnel into this method as well, so size counts every byte
            // written.
            mOutputStream.write(b);
            size++;
        }
        
        @Override
        public void close() throws IOException {
            logVolume(OUT, size);
            mOutputStream.close();
        }
    }
	
	public static void countSize(Map<String, List<String>> head) {
	    if (LOG_NETWORKFLOW_COUNT) {
	        if (head == null) {
                return;
            }
	        
	        int size = 0;
	        for (java.util.Map.Entry<String, List<String>> entry : head.entrySet()) {
	            // Header size is approximated from the bytes of each name and value in the
	            // platform charset, without separators or line breaks.
	            size += entry.getKey().getBytes().length;
	            List<String> list = entry.getValue();
	            if (list != null) {
	                for (String s : list) {
	                    size += s.getBytes().length;
	                }
	            }
	        }
	        
	        logVolume(IN, size);
	    }
	}
	
	private static void logVolume(String category, long size) {
	    if (LOG_NETWORKFLOW_COUNT && mPrintStream != null) {
	        mPrintStream.println(mSimpleDateFormat.format(new Date()) + "," + category + "," + size);
	    }
        // Posted on every call, whatever LOG_NETWORKFLOW_COUNT is; the size travels as a decimal
        // string.
        PopEventBus.getDefault().post(new MessageEvent(11, category, "" + size));
	}
}
