/*
 * Source of a Track and an NTRIP setting, read through two getters.
 */
package com.cyrenex.android.location.api.outloc;

import com.alibaba.pop.client.service.sdk.core.Track;

public interface WzNtripDataProvider {
    public Track getTrack();

    public WzNtripSetting getWzNtripSetting();
}
