/*
 * Reads NMEA text from an external receiver over Bluetooth and passes only GGA and RMC sentences
 * to an NmeaProcessor, which reports locations to the callback given in
 * setLocationChangedCallback. The constructor starts a worker that checks state once a second.
 * Once start() moves it to STATE_START, the worker launches one BluetoothThread, and stop() ends
 * the loop and cancels that thread. startBluetooth and stop both lock the instance, so a stop
 * either finds the thread to cancel or keeps it from being created.
 */
package com.cyrenex.android.location.impl.outloc;

import android.content.Context;
import android.util.Log;

import com.alibaba.pop.client.service.sdk.core.Track;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.location.api.WzLocationTech;
import com.cyrenex.android.location.api.outloc.WzRtkConfig;
import com.cyrenex.android.location.api.outloc.WzSdkControllerListener;
import com.cyrenex.android.location.impl.outloc.bt.BluetoothCallbacks;
import com.cyrenex.android.location.impl.outloc.bt.BluetoothThread;
import com.cyrenex.android.location.impl.outloc.nmea.NmeaProcessor;

/**
 * 外置定位设备提供。
 * 
 * 格式为NMEA。
 * 从蓝牙读取GPGGA和GPRMC语句并交给NMEA解析。
 */
public class WzOutLocationRtkAlgorithm implements WzOutLocationAlgorithm, Runnable {

    private static final String TAG = "WzOutLocationRtk";
    
    private WzOutLocationChangedCallback callback;
    private int state = STATE_INIT;

    private static final int STATE_INIT = 1;
    private static final int STATE_START = 2;
    private static final int STATE_STOP = 3;
    private WzRtkConfig config;
    
    private Context context;
    
    private NmeaProcessor nmeaProcessor;

    private BluetoothThread bluetoothThread;
    private WzSdkControllerListener controllerListener;
    
    /**
     * Keeps the application context rather than the caller's, since the worker started below runs
     * on after the constructor returns.
     */
    public WzOutLocationRtkAlgorithm(Context context, WzRtkConfig config, WzSdkControllerListener controllerListener){
        this.context=context.getApplicationContext();
        this.config = config;
        this.nmeaProcessor = new NmeaProcessor(WzLocationTech.RTK);
        this.controllerListener = controllerListener;
        
        new Thread(this).start();
    }
    
    public void run() {
        // Local to the worker, so Bluetooth is started at most once even though state stays
        // STATE_START on every later pass; if startBluetooth throws, it stays false and the next
        // pass retries.
        boolean bluetoothStarted = false;
        while (state != STATE_STOP) {
            try {
                if (state == STATE_START) {
                    if (bluetoothStarted == false) {
                        startBluetooth();
                        bluetoothStarted = true;
                    }
                    Thread.sleep(1000);
                } else {
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                Log.d(TAG, "sdk diff location error!", e);
                PopEventBus.debug(e);
            }
        }
        Log.i(TAG, "WzOutLocationRtkAlgorithm stopped!");
    }
    
    /**
     * True until the Bluetooth thread reports onConnected, and true again after onConnectionLost.
     */
    private boolean connectionLost = true;
    
    private synchronized void startBluetooth() {
        // stop() may have come after the worker saw STATE_START: no thread that nothing cancels
        if (state == STATE_STOP) return;
       
        BluetoothCallbacks callbacks = new BluetoothCallbacks() {
            public void onConnected() {
                connectionLost = false; // false mean already connected
                Log.i(TAG, "Bluetooth onConnected");
            }

            public void onStopped() {
                Log.i(TAG, "Bluetooth onStopped");
            }

            public void onConnectionLost() {
                connectionLost = true;
                Log.e(TAG, "Bluetooth onConnectionLost");
            }

            public void receivedLine(String line) {
                try {
                    // Only GPS-talker GGA and RMC sentences pass; a line such as "$GNGGA,..." is
                    // dropped.
                    if (line.startsWith("$GPGGA,") || line.startsWith("$GPRMC,")) {
                        nmeaProcessor.process(line);
                    } 
                } catch (Exception e) {
                    Log.e(TAG, "receivedLine", e);
                }
                
            }
        };
        
        bluetoothThread = new BluetoothThread(config.getBtAddr(), callbacks, controllerListener);
        bluetoothThread.start();
    }

    public void setLocationChangedCallback(WzOutLocationChangedCallback callback) {
        this.callback = callback;
        nmeaProcessor.setLocationChangedCallback(callback);
    }

    /**
     * The track is not used; the worker notices the new state within about a second.
     */
    public void start(Track currentTrack) {
        this.state = STATE_START;
    }

    public synchronized void stop() {
        this.state = STATE_STOP;
        if (bluetoothThread != null) {
            bluetoothThread.cancel();
        }
    }
    
}
