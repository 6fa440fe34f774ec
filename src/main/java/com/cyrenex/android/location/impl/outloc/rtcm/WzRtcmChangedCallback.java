/*
 * Single-method listener: an implementation receives each RtcmSnippet through onRtcmDatachanged,
 * one call per snippet.
 */
package com.cyrenex.android.location.impl.outloc.rtcm;

import com.cyrenex.android.location.impl.outloc.RtcmSnippet;

/**
 * Takes each RTCM snippet that the NTRIP client reads.
 */
public interface WzRtcmChangedCallback {

    void onRtcmDatachanged(RtcmSnippet rtcmSnippet);
}
