/*
 * Settings handed to the algorithm's onCreate; valid needs a context and a non-negative code.
 */
package com.qx.wz.inertial;

import android.content.Context;

public class WZAlgorithmItem {
    public String name;

    public int code = 7;

    public Context context;

    public boolean debug;

    public int availableSensorsMask = 22;
    public int availableRatesMask = 50;

    public int inertialType = 0;

    public boolean valid() {
        return context != null && code >= 0;
    }

}
