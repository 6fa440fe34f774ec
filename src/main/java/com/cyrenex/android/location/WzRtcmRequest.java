/*
 * Has no fields or behaviour, so only object identity tells instances apart.
 */
package com.cyrenex.android.location;

/**
 * The request kept for each registered RTCM listener.
 */
public class WzRtcmRequest {

    public WzRtcmRequest() {
    }
}
