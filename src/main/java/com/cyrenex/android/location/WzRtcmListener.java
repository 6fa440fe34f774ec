package com.cyrenex.android.location;

import com.cyrenex.android.location.impl.outloc.RtcmSnippet;

/**
 * Receives RTCM data updates.
 */
public interface WzRtcmListener {


    /**
     * Status codes, rising from 0 (out of service) to 2 (available).
     */
    public static final int OUT_OF_SERVICE = 0;
    public static final int TEMPORARILY_UNAVAILABLE = 1;
    public static final int AVAILABLE = 2;


    /**
     * Called when new RTCM data is available.
     */
    public void onRtcmDatachanged(RtcmSnippet rtcmSnippet);

}
