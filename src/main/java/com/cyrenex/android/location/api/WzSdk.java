/*
 * Public entry that returns the SDK version by delegating to WzSdkSetting.getSdkVersion.
 */
package com.cyrenex.android.location.api;

import com.cyrenex.android.location.impl.WzSdkSetting;

public class WzSdk {

    public static String getSdkVersion() {
        return WzSdkSetting.getSdkVersion();
    }
}
