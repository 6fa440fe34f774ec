/*
 * Static helpers shared by the location code: they turn RPC results into WzException, parse
 * strings leniently into numbers, sleep while swallowing interruption, and read the device id from
 * UTDevice.
 */
package com.cyrenex.android.location.impl;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.pop.client.service.sdk.Result;
import com.cyrenex.android.location.api.WzException;
import com.ut.device.UTDevice;

import org.apache.commons.lang.StringUtils;

public class WzUtils {

    /**
     * A null result is treated as a network failure; the result code is not examined.
     */
    public static void checkNetworkError(Result result) {
        if (result == null) {
            throw new WzException(WzException.ErrorEnum.ERROR_NETWORK);
        }
    }
    /**
     * A null result gives ERROR_NETWORK, and a non-zero code gives ERROR_SERVER carrying the
     * result as JSON.
     */
    public static void checkNetworkAndServerError(Result result) {
        checkNetworkError(result);

        if (result.getCode() != 0) {
            throw new WzException(WzException.ErrorEnum.ERROR_SERVER,JSON.toJSONString(result));
        }
    }

    /**
     * A blank string, including whitespace only, or the literal "null" gives 0. Other text goes to
     * Integer.valueOf, so "12.5" throws NumberFormatException.
     */
    public static int toInt(String str) {
        if (StringUtils.isBlank(str)) {
            return 0;
        }
        if ("null".equals(str)) {
            return 0;
        }

        return Integer.valueOf(str).intValue();
    }

    /**
     * Same rules as toInt, with parsing by Double.valueOf.
     */
    public static double toDouble(String str) {
        if (StringUtils.isBlank(str)) {
            return 0;
        }
        if ("null".equals(str)) {
            return 0;
        }

        return Double.valueOf(str).doubleValue();
    }

    /**
     * An interruption ends the sleep early and is ignored, and Thread.sleep leaves the interrupt
     * status cleared.
     */
    public static void sleepInMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ie){
            // do nothing
        }
    }

    public static String getIMEI(Context context) {
        return UTDevice.getUtdid(context);
    }

    /**
     * Returns the same UTDID value as getIMEI.
     */
    public static String getDeviceId(Context context) {
        return UTDevice.getUtdid(context);
    }
}
