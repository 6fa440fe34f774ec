/*
 * Wraps UTDevice.getUtdid; setting another provider on a policy changes where the id comes from.
 */
package com.cyrenex.android.net;

import android.content.Context;

import com.ut.device.UTDevice;

/**
 * Gives the id of this install, sent in the path of every call.
 */
public class UTDeviceIdProvider {

    public String getDeviceId(Context context) {
        return UTDevice.getUtdid(context);
    }
}
