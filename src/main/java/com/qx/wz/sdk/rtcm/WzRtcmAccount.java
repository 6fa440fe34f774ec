/*
 * Mutable holder for one NTRIP account and the platform identity it belongs to: the platform user
 * id, device id and registered app id, plus the NTRIP user id, login name, password and user type.
 * Every field has a plain getter and setter with no validation. A fresh instance therefore has
 * zero numeric ids and null strings until the setters are called. WzRtcmManager.getRtcmAccount
 * returns this type.
 */
package com.qx.wz.sdk.rtcm;

/**
 * 观止云Ntrip账号信息
 * */
public class WzRtcmAccount {

    /**********************POPAPI 账号唯一id*********************************/
    private long wzPOPUserId;

    /**********************POPAPI 用户设备id*********************************/
    private String deviceId;

    /**********************POPAPI 观止云注册的应用id*********************************/
    private long wzAppId ;

    /**********************ntrip账号id*********************************/
    private long wzNtripUserId;

    /**********************ntrip登陆名*********************************/
    private String wzNtripUserName;

    /**********************ntrip登陆密码*********************************/
    private String wzNtrippd;

    /**********************ntrip用户类型*********************************/
    private int wzNtripUserType;

    public long getWzPOPUserId() {
        return wzPOPUserId;
    }

    /**
     * Ids are primitive longs, so an id that was never set reads as 0, not null.
     */
    public void setWzPOPUserId(long wzPOPUserId) {
        this.wzPOPUserId = wzPOPUserId;
    }


    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public long getWzAppId() {
        return wzAppId;
    }

    public void setWzAppId(long wzAppId) {
        this.wzAppId = wzAppId;
    }

    public long getWzNtripUserId() {
        return wzNtripUserId;
    }

    public void setWzNtripUserId(long wzNtripUserId) {
        this.wzNtripUserId = wzNtripUserId;
    }

    public String getWzNtripUserName() {
        return wzNtripUserName;
    }

    public void setWzNtripUserName(String wzNtripUserName) {
        this.wzNtripUserName = wzNtripUserName;
    }

    /**
     * Returns the NTRIP login password exactly as last set.
     */
    public String getWzNtrippd() {
        return wzNtrippd;
    }

    public void setWzNtrippd(String wzNtrippd) {
        this.wzNtrippd = wzNtrippd;
    }

    public int getWzNtripUserType() {
        return wzNtripUserType;
    }

    public void setWzNtripUserType(int wzNtripUserType) {
        this.wzNtripUserType = wzNtripUserType;
    }
}
