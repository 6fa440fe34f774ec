/*
 * SDK config that selects the RANDOM location tech; unlike the GNSS and RTK configs, this
 * constructor does not assign a device category.
 */
package com.cyrenex.android.location.api.outloc;

import com.cyrenex.android.location.api.WzLocationTech;
import com.cyrenex.android.location.api.WzSdkConfig;

public class WzRandomConfig extends WzSdkConfig {
    public WzRandomConfig(String pid, String accessKey, String usercode) {
        super(pid, accessKey, usercode);
        mLocationTech = WzLocationTech.RANDOM;
    }
}
