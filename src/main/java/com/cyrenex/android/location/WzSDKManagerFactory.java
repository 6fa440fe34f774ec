/*
 * Static entry points that construct the SDK's managers from a context and configuration values.
 */
package com.cyrenex.android.location;

import android.content.Context;

import com.cyrenex.android.location.api.WzSdkConfig;
import com.cyrenex.android.location.api.outloc.WzNtripSetting;
import com.cyrenex.android.location.api.outloc.WzOutLocationManager;
import com.cyrenex.android.location.impl.outloc.WzOutLocationManagerImpl;

public class WzSDKManagerFactory {

    /**
     * Builds a new implementation on every call, so callers that need one shared manager must keep
     * the returned object.
     */
    public static WzOutLocationManager getWzOutLocationManager(Context context, WzSdkConfig config) {
        return new WzOutLocationManagerImpl(context, config);
    }

    /**
     * Passes the key, secret and setting unchanged to a new account manager each time.
     */
    public static WzNtripAccountManager getWzNtripAccountManager(Context context, String appKey, String appSecret,
                                                                 WzNtripSetting setting) {
        return new WzNtripAccountManagerImpl(context, appKey, appSecret, setting);
    }
}
