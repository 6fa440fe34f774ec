/*
 * Base for one Android sensor type. The constructor fetches SensorManager and builds a listener
 * that hands each event's values, with the type, to the subclass's sendData. startSensing
 * registers that listener for the type's default sensor at the fastest rate, and stopSensing
 * unregisters it. Accuracy changes are ignored.
 */
package com.qx.wz.inertial.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 类说明：传感器抽象基类
 */
public abstract class AbstractSensor {

    private final SensorManager sensorManager;
    private final int sensorType;
    protected volatile boolean read = false;
    protected long mLastTime;
    protected long sensorTime;
    protected float[] sensorReadings = new float[3];

    private final SensorEventListener sensorListener;

    protected AbstractSensor(Context context, final int sensorType) {
        this.sensorType = sensorType;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        sensorListener = new SensorEventListener() {

            @Override
            public void onSensorChanged(SensorEvent event) {
                sendData(sensorType,event.values);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
    }

    protected abstract void sendData(int sensorType,float[] values);


    /**
     * @return true if sensor is started successfully, false if sensor could
     * not be started.
     */
    protected boolean startSensing() {
        // When the device lacks such a sensor, getDefaultSensor returns null and registration
        // reports false.
        return sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(sensorType),
                SensorManager.SENSOR_DELAY_FASTEST);
    }

    protected void stopSensing() {
        sensorManager.unregisterListener(sensorListener);
    }
}
