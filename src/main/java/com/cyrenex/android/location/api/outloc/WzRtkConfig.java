/*
 * SDK config for RTK positioning. The credentials go to WzSdkConfig, then the location tech and
 * device category are both set to RTK, and the Bluetooth address is stored for getBtAddr.
 */
package com.cyrenex.android.location.api.outloc;

import com.cyrenex.android.location.api.WzDeviceCategory;
import com.cyrenex.android.location.api.WzLocationTech;
import com.cyrenex.android.location.api.WzSdkConfig;

public class WzRtkConfig extends WzSdkConfig {
    private String mBtAddr;

    public WzRtkConfig(String pid, String accessKey, String usercode, String btAddr) {
        super(pid, accessKey, usercode);
        mLocationTech = WzLocationTech.RTK;
        mBtAddr = btAddr;
        mWzDeviceCategory = WzDeviceCategory.RTK;
    }

    public String getBtAddr() {
        return mBtAddr;
    }
}
