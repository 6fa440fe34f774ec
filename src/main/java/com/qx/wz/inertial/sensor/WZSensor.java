/*
 * Process-wide sensor manager that starts one SensorPull per selected entry of
 * SensorConstants.sensorTypes and stops them all together. start and stop are synchronized on the
 * single instance. A pull is recorded in both the list and the mask map only when its registration
 * succeeds, and stop unregisters every recorded pull and clears both.
 */
package com.qx.wz.inertial.sensor;

import android.content.Context;
import android.hardware.SensorManager;

import com.qx.wz.inertial.SensorConstants;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * 类说明：传感器管理类
 *
 * 该类是传感器管理类：
 *
 * 控制器
 *
 * 1、	创建本地传感器抽象类AbstractSensor,仅作为传感器的抽象基类
 * 1.1	创建本地传感器SensorPull类用于向上提供数据
 * 1.2	创建传感器管理类WZSensor，对SensorPull 的启动，结束，创建等等进行管理。
 * 
 */
public class WZSensor {
    public interface SensorResult {
        public void result(int sensorType, float[] values);
    }

    private List<SensorPull> pulls = new ArrayList<SensorPull>();
    /**
     * Keyed by mask, so a mask that is already started is skipped by later start calls and keeps
     * its first listener.
     */
    private Map<Integer, SensorPull> pullsByMask = new Hashtable<Integer, SensorPull>();

    private static WZSensor instance;
    private Context context;
    private SensorManager sensorManager;
    private volatile boolean running;

    private void ensureSensorManager()
    {
        if(sensorManager == null)
        {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
    }

    private WZSensor(Context context) {
        this.context = context;
        ensureSensorManager();
    }

    //单例模式
    public static WZSensor getIntance(Context context) {
        // Returns null for a null context; later calls reuse the first instance whatever context
        // they pass.
        if (context == null) return null;

        if (instance == null) {
            synchronized (WZSensor.class){
                if (instance == null) {
                    // Only the application context is kept.
                    instance = new WZSensor(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    /**
     * 启动掩码中选定的传感器
     * @param sensorMask
     * @param rateMask
     * @param listener
     */
    public synchronized void start(int sensorMask, int rateMask, SensorResult listener)
    {
        // rateMask is only checked to be at least 1; the rate itself is fixed by AbstractSensor.
        if(rateMask < 1 || sensorMask < 1) return;

        running = true;

        for (Map.Entry<Integer, Integer> entry : SensorConstants.sensorTypes.entrySet())
        {
            int mask = entry.getKey();
            int type = entry.getValue();

            // Every bit of the entry's mask must be set; for example, sensorMask 22 (binary 10110)
            // selects masks 2, 4 and 16 but not 1 or 8.
            if((sensorMask & mask) != mask) continue;

            SensorPull sensor = pullsByMask.get(mask);

            if(sensor != null) continue;

            sensor = new SensorPull(context, mask, type, listener);

            // A sensor that fails to register is not recorded, so a later start tries it again.
            if(sensor.startSensing()) {
                pulls.add(sensor);
                pullsByMask.put(mask, sensor);
            }
        }
    }

    public synchronized void stop() {
        for(SensorPull sensor : pulls) {
            if(sensor == null) continue;

            sensor.stopSensing();
        }
        running = false;
        pulls.clear();
        pullsByMask.clear();
    }


}
