package com.qx.wz.sdk.rtcm;

import android.content.Context;

import com.cyrenex.android.location.api.outloc.WzNtripSetting;

/**
 * 工厂方法创建
 * */
public class WzRtcmFactory {
    
    /**
     * 给调用者提供 WzRtcmManager 对象
     * 
     * @param context : 安卓提供的上下文
     * @param appKey : 观止云提供的 key
     * @param appSecret : 观止云提供的密钥
     * */
    public static WzRtcmManager getWzRtcmManager(Context context, String appKey, String appSecret, WzNtripSetting wzNtripSetting) {
        // Each call builds a new WzRtcmManagerImpl; instances are not cached or shared, and the
        // arguments pass through unchanged.
        return new WzRtcmManagerImpl(context, appKey, appSecret, wzNtripSetting);
    }
    
}
