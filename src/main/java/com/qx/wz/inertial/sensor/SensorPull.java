/*
 * Concrete sensor that forwards every reading to a WZSensor.SensorResult callback and remembers
 * the mask bit it was started for; startSensing and stopSensing only make the base methods public.
 */
package com.qx.wz.inertial.sensor;

import android.content.Context;

/**
 * 传感器
 */
public class SensorPull extends AbstractSensor {
    /**
     * The type is stored twice. Changing sensorType alters only what getSensotType returns, not
     * the registered sensor.
     */
    int sensorType, sensorMask;
    /**
     * May be null, in which case readings are dropped.
     */
    WZSensor.SensorResult resultCallback;

    public SensorPull(Context context, int mask, int type, WZSensor.SensorResult resultCallback)
    {
        super(context, type);

        this.sensorType = type;
        this.sensorMask = mask;
        this.resultCallback = resultCallback;
    }

    @Override
    protected void sendData(int sensorType, float[] values)
    {
        if(resultCallback != null)
        {
            // Passes the parameter, which shadows the field, so the reported type is always the
            // registered one.
            resultCallback.result(sensorType, values);
        }
    }

    @Override
    public boolean startSensing()
    {
        return super.startSensing();
    }

    @Override
    public void stopSensing()
    {
        super.stopSensing();
    }


    public int getSensorMask()
    {
        return sensorMask;
    }

    public void setSensorMask(int sensorMask)
    {
        this.sensorMask = sensorMask;
    }

    public int getSensotType()
    {
        return sensorType;
    }

    public void setSensotType(int sensotType)
    {
        this.sensorType = sensotType;
    }

}
