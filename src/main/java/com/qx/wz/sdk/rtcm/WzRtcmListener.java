/*
 * Receives RTCM data updates; the three service-status constants are ordered 0 to 2.
 */
package com.qx.wz.sdk.rtcm;

import com.cyrenex.android.location.impl.outloc.RtcmSnippet;

public interface WzRtcmListener {
    int OUT_OF_SERVICE = 0;
    int TEMPORARILY_UNAVAILABLE = 1;
    int AVAILABLE = 2;

    void onRtcmDatachanged(RtcmSnippet snippet);
}
