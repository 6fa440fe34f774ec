/*
 * Ties the device sensors to the WZAlgorithmInertialCar instance. Construction passes the
 * algorithm a default WZAlgorithmItem carrying the application context, and it keeps that item's
 * sensor and rate masks. start registers sensors with those masks and then starts the algorithm
 * with the result callback; each reading is forwarded only while running. setGps sends a fix
 * marked posFlag 1 and filter 0 at once and also schedules a delayed copy.
 */
package com.qx.wz.inertial;

import android.content.Context;
import android.location.Location;

import com.qx.wz.inertial.sensor.WZSensor;

/**
 * <p/>
 * 类说明：Pedestrian-dead-reckoning  Inertial Navigation
 * 行人-航位推算 惯性导航
 *
 * 1、初始化WZPdr
 * mWZPdr = new WZPdr(this, mPdrResult);
 * 2、开始算法并设置GPS数据
 * mWZPdr.start();
 * mWZPdr.setGps(location);
 * 3、停止算法
 * mWZPdr.stop();
 */
public class WZPdr {
    private Context appContext;
    private WZAlgorithmInertial algorithm;
    private WZSensor sensor;
    private WZAlgorithmResult result;
    /**
     * Makes repeated start and stop calls do nothing, and gates the sensor callback.
     */
    private boolean running = false;

    private int sensorMask;
    private int rateMask;

    public WZPdr(Context context, WZAlgorithmResult result) {
        this.appContext = context.getApplicationContext();
        this.sensor = WZSensor.getIntance(context);
        this.algorithm = WZAlgorithmInertialCar.getIntance();
        this.result = result;

        WZAlgorithmItem item = new WZAlgorithmItem();
        sensorMask = item.availableSensorsMask;
        rateMask = item.availableRatesMask;
        item.context = appContext;
        algorithm.onCreate(item);
    }

    public void start() {
        if (running) return;

        running = true;

        sensor.start(sensorMask, rateMask, sensorListener);
        algorithm.start(result);
    }

    public void stop() {
        if (!running) return;
        running = false;

        sensor.stop();
        algorithm.stop(result);
    }

    public void setGps(final Location location) {
        WZLocation fix = new WZLocation(location);
        fix.setPosFlag(1);
        fix.setFilter(0);
        algorithm.exchange(fix);

        // 一秒后再以posFlag=0、filter=1提交同一位置
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // An interrupted sleep is only printed; the delayed fix is still sent, even if
                    // stop was called in the meantime.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                WZLocation repeatedFix = new WZLocation(location);
                repeatedFix.setPosFlag(0);
                repeatedFix.setFilter(1);
                algorithm.exchange(repeatedFix);
            }
        }).start();
    }

    WZSensor.SensorResult sensorListener = new WZSensor.SensorResult() {

        @Override
        public void result(int type, float[] values) {
            // Drops readings that arrive after stop.
            if (!running) return;

            algorithm.setSensorData(type, values);
        }
    };
}
