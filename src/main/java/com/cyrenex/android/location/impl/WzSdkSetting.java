/*
 * Keeps one process-wide instance built from a POPClient and uses the client's SDKLocationService
 * proxy to look up or register this device, caching the Device. getInstance with a client must run
 * before the no-argument getInstance, which throws otherwise. initDevice leaves the device
 * unchanged when the server answers not found, and registerDevice then creates it from a
 * WzSdkConfig.
 */
package com.cyrenex.android.location.impl;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.pop.client.service.sdk.loc.Device;
import com.alibaba.pop.client.service.sdk.loc.DeviceResult;
import com.cyrenex.android.location.api.WzException;
import com.cyrenex.android.location.api.WzSdkConfig;
import com.cyrenex.android.location.impl.rpc.SDKLocationService;
import com.cyrenex.android.net.POPClient;

import java.util.Date;

/**
 * sdk setting
 *
 */
public class WzSdkSetting {

    private final static String TAG = "SdkInit";

    /**
     * This is a lazy singleton with no locking; the first client passed to getInstance is kept.
     */
    private static WzSdkSetting mSdkSetting;

    private POPClient mPOPClient;
    private SDKLocationService mSDKLocationService;

    private Device mDevice;

    private static String mSdkVersion = "1.4.0";

    public static final int ERR_DEVICE_NOT_FOUND = -101;
    public static final int ERR_TRACK_NOT_FOUND = -102;

    public static final double DEFUALT_LATITUDE = 31.2015;
    public static final double DEFUALT_LONGITUDE = 121.3922;

    public static boolean LOG_ORIGINAL_DATA = false;

    private WzSdkSetting (POPClient mPOPClient) {
        this.mPOPClient = mPOPClient;

        mSDKLocationService = this.mPOPClient.getProxy(SDKLocationService.class);
    }

    /**
     * Once the instance exists, the client argument is ignored.
     */
    public static WzSdkSetting getInstance(POPClient mPOPClient) {
        if (mSdkSetting == null) {
            mSdkSetting = new WzSdkSetting(mPOPClient);
        }

        return mSdkSetting;
    }

    public static WzSdkSetting getInstance() {
        if (mSdkSetting == null) {
            throw new WzException(WzException.ErrorEnum.ERROR_SDK_SETTING_NOT_INITIALIZED);
        }

        return mSdkSetting;
    }

    public Device getDevice() {
        return mDevice;
    }

    public void initDevice() {

        // The lookup key is the id the client's policy provider gives for its context.
        String clientDeviceId = mPOPClient.policy.deviceIdProvider
                .getDeviceId(mPOPClient.context);
        // checkNetworkError rejects only a null result. Code 0 stores the data,
        // ERR_DEVICE_NOT_FOUND keeps the current value, and any other code throws ERROR_NETWORK
        // with the result as JSON.
        DeviceResult result = mSDKLocationService.queryDevice(0L, clientDeviceId);
        WzUtils.checkNetworkError(result);

        if (result.getCode() == 0) {
            mDevice = result.getData();
        } else {
            if (result.getCode() == ERR_DEVICE_NOT_FOUND) {
                // device not registered yet, mDevice stays unset
            } else {
                throw new WzException(WzException.ErrorEnum.ERROR_NETWORK,JSON.toJSONString(result));
            }
        }
    }

    public void registerDevice(WzSdkConfig config) {
        String clientDeviceId = mPOPClient.policy.deviceIdProvider
                .getDeviceId(mPOPClient.context);

        // The local device, with id 0 and the current time, is assigned before the call. If the
        // call throws, mDevice stays this unregistered object; otherwise the server's data
        // replaces it.
        mDevice = new Device();
        mDevice.setCategory(config.getWzDeviceCategory().getName());
        mDevice.setClientDeviceId(clientDeviceId);
        mDevice.setCreateTime(new Date());
        mDevice.setId(0L);
        mDevice.setName(config.getDeviceName());
        Log.d(TAG, JSON.toJSONString(mDevice));
        DeviceResult result = mSDKLocationService.registerDevice(mDevice);
        WzUtils.checkNetworkAndServerError(result);
        mDevice = result.getData();
    }


    public static String getSdkVersion(){
        return mSdkVersion;
    }
}
