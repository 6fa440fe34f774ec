/*
 * SDK config for the SDK_DIFF location tech on an SDK_DIFF_BOX device. The constructor passes the
 * credentials to WzSdkConfig, then stores a Bluetooth address, an NTRIP setting and a diff setting
 * exactly as given, with no null checks. Each getter returns the reference the constructor stored.
 */
package com.cyrenex.android.location.api.outloc;

import com.cyrenex.android.location.api.WzDeviceCategory;
import com.cyrenex.android.location.api.WzLocationTech;
import com.cyrenex.android.location.api.WzSdkConfig;

public class WzSdkDiffConfig extends WzSdkConfig {
    private String mBtAddr;
    private WzNtripSetting mWzNtripSetting;

    private WzSdkDiffSetting mWzSdkDiffSetting;

    public WzSdkDiffConfig(String pid, String accessKey, String usercode, String btAddr, WzNtripSetting wzNtripSetting, WzSdkDiffSetting wzSdkDiffSetting) {
        super(pid, accessKey, usercode);
        mLocationTech = WzLocationTech.SDK_DIFF;
        mBtAddr = btAddr;
        mWzNtripSetting = wzNtripSetting;
        mWzDeviceCategory = WzDeviceCategory.SDK_DIFF_BOX;

        mWzSdkDiffSetting = wzSdkDiffSetting;
    }

    public String getBtAddr() {
        return mBtAddr;
    }

    public WzNtripSetting getWzNtripSetting() {
        return mWzNtripSetting;
    }

    public WzSdkDiffSetting getWzSdkDiffSetting() {
        return mWzSdkDiffSetting;
    }
}
