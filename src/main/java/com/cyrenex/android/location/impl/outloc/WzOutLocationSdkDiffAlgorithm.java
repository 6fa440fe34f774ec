/*
 * Polls an SdkDiffEngine for a position about once a second on its own worker thread and hands
 * each non-null result to the callback. The constructor builds the engine from the config's
 * Bluetooth address, NTRIP and diff settings and starts the worker. start() sets STATE_START and
 * starts the engine, while stop() stops the engine and lets the loop exit. Set the callback before
 * start(), since deliverLocation calls it directly.
 */
package com.cyrenex.android.location.impl.outloc;

import android.content.Context;
import android.util.Log;

import com.alibaba.pop.client.service.sdk.core.Track;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.location.api.outloc.WzOutLocation;
import com.cyrenex.android.location.api.outloc.WzSdkDiffConfig;
import com.cyrenex.android.location.impl.outloc.rtk.SdkDiffEngine;

/**
 * 外置定位设备提供。
 * 
 * 每秒从差分引擎获取一次位置。
 */
public class WzOutLocationSdkDiffAlgorithm implements WzOutLocationAlgorithm, Runnable {

    private static final String TAG = "WzOutLocationSdkDiff";
    
    private WzOutLocationChangedCallback callback;
    private int state = STATE_INIT;

    private static final int STATE_INIT = 1;
    private static final int STATE_START = 2;
    private static final int STATE_STOP = 3;

    private Context context;

    private SdkDiffEngine engine;
    
    public WzOutLocationSdkDiffAlgorithm(Context context, WzSdkDiffConfig config){
        this.context=context.getApplicationContext();
        engine = new SdkDiffEngine(context, config.getBtAddr(), config.getWzNtripSetting(), config.getWzSdkDiffSetting());
        new Thread(this).start();
    }
    
    public void run() {
        while (true) {
            try {
                if (state == STATE_STOP) {
                    break;
                }
                if (state == STATE_START) {
                    
                    long start = System.currentTimeMillis();
                    WzOutLocation wzLocation = engine.getLocation();
                    deliverLocation(wzLocation);
                    
                    long time = System.currentTimeMillis() - start;

                    // Subtracts the fetch time to keep a one-second rhythm: a 300 ms fetch leads
                    // to a 700 ms sleep. A fetch over 1000 ms gives a negative value, which makes
                    // sleep throw IllegalArgumentException; it is caught below and the loop runs
                    // again at once.
                    Thread.sleep(1000 - time);   // 获取位置的间隔时间
                } else {
                    Thread.sleep(1000);     // 无数据获取状态间隔时间
                }
            } catch (Exception e) {
                Log.d(TAG, "sdk diff location error!", e);
                PopEventBus.debug(e);
            }
        }
        Log.i(TAG, "WzOutLocationSdkDiffAlgorithm stopped!");
    }

    private void deliverLocation(WzOutLocation wzLocation) {
        // A null location means nothing to report this pass.
        if (wzLocation != null) {
            callback.onLocationChanged(wzLocation);
        }
    }
    
    public void setLocationChangedCallback(WzOutLocationChangedCallback callback) {
        this.callback = callback;
    }

    public void start(Track currentTrack) {
        this.state = STATE_START;
        engine.start();
    }

    public void stop() {
        this.state = STATE_STOP;
        engine.stop();
    }
    
}
