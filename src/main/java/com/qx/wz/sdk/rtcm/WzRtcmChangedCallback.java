/*
 * Package-local extension of the external RTCM-changed callback, declaring onRtcmDatachanged
 * taking an RtcmSnippet.
 */
package com.qx.wz.sdk.rtcm;

import com.cyrenex.android.location.impl.outloc.RtcmSnippet;

/**
 * 对外提供rtcm 数据变化
 * */
public interface WzRtcmChangedCallback extends com.cyrenex.android.location.impl.outloc.rtcm.WzRtcmChangedCallback {

    void onRtcmDatachanged(RtcmSnippet rtcmSnippet);

}
