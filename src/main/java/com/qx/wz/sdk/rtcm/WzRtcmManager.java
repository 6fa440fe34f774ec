package com.qx.wz.sdk.rtcm;

import java.util.Map;

/**
 * 对 RTCM 的获取、更新、关闭提供接口
 * */
public interface WzRtcmManager {

    /**
     * 上报 GPS 信息
     * @param latitude 纬度
     * @param longitude 经度
     * */
    public void sendGGA(double latitude, double longitude) throws Exception;

    /**
     * Every method except getRtcmAccount and close declares a checked Exception that callers must
     * catch or rethrow.
     */
    public void removeUpdate(WzRtcmListener listener) throws Exception;

    public void requestRtcmUpdate(WzRtcmListener listener, double latitude, double longitude, Map<String, String> params) throws Exception;

    public WzRtcmAccount getRtcmAccount();

    public void close();

}
