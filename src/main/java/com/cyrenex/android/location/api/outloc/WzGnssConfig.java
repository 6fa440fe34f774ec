/*
 * Sets up an SDK config for GNSS positioning on a phone: the credentials go to WzSdkConfig, then
 * the constructor fixes the location tech and device category.
 */
package com.cyrenex.android.location.api.outloc;

import com.cyrenex.android.location.api.WzDeviceCategory;
import com.cyrenex.android.location.api.WzLocationTech;
import com.cyrenex.android.location.api.WzSdkConfig;

public class WzGnssConfig extends WzSdkConfig {
    public WzGnssConfig(String pid, String accessKey, String usercode) {
        super(pid, accessKey, usercode);
        mLocationTech = WzLocationTech.GNSS;
        mWzDeviceCategory = WzDeviceCategory.PHONE;
    }
}
