package com.qx.wz.sdk.rtcm;

/**
 * 对外提供rtcm 数据变化
 * */
public interface WzRtcmChangedCallback {

    /**
     * Takes each new RtcmSnippet, with the same signature as the WzRtcmListener callback.
     */
    void onRtcmDatachanged(RtcmSnippet rtcmSnippet);

}
