/*
 * Base holder for SDK settings shared by concrete configs: app credentials from the constructor,
 * plus mutable device, upload, test-provider and extras options read back through getters. No
 * constructor here sets mLocationTech, so it stays null unless a subclass or caller assigns it.
 */
package com.cyrenex.android.location.api;

import java.util.Map;

/**
 * SDK设置基类
 *
 */
public abstract class WzSdkConfig {

    //Common
    public WzLocationTech mLocationTech;

    //Pop Location Manager
    protected String mAppKey;
    protected String mAppSecret;
    protected String mAppUser;

    /**
     * Boxed Boolean, so it stays null until setEnableSdkClose is called; unboxing
     * getEnableSdkClose() before then throws NullPointerException.
     */
    protected Boolean enableSdkClose;

    protected boolean mEnableTestProvider;

    /**
     * Public and also settable; defaults to PHONE, and subclasses may overwrite it after calling
     * this constructor.
     */
    public WzDeviceCategory mWzDeviceCategory;
    protected String mDeviceName;

    //上传数据开关
    protected boolean mLocationUpload;

    //额外数据
    protected Map<String, String> mExtras;

    /**
     * Defaults: category PHONE, device name "Unknown", upload on; the test provider flag starts
     * false and extras null.
     */
    public WzSdkConfig(String appKey, String appSecret, String appUser) {
        mAppKey = appKey;
        mAppSecret = appSecret;
        mAppUser = appUser;
        mWzDeviceCategory = WzDeviceCategory.PHONE;
        mDeviceName = "Unknown";
        mLocationUpload = true;
    }

    public WzLocationTech getLocationTech() {
        return mLocationTech;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public String getAppSecret() {
        return mAppSecret;
    }

    public String getAppUser() {
        return mAppUser;
    }

    public boolean isEnableTestProvider() {
        return mEnableTestProvider;
    }

    public void setEnableTestProvider(boolean enableTestProvider) {
        mEnableTestProvider = enableTestProvider;
    }

    public WzDeviceCategory getWzDeviceCategory() {
        return mWzDeviceCategory;
    }

    public void setWzDeviceCategory(WzDeviceCategory wzDeviceCategory) {
        mWzDeviceCategory = wzDeviceCategory;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public boolean isLocationUpload() {
        return mLocationUpload;
    }

    public void setLocationUpload(boolean locationUpload) {
        mLocationUpload = locationUpload;
    }

    public Map<String, String> getExtras() {
        return mExtras;
    }

    /**
     * Stores the given map reference as is, so later changes to the caller's map show through
     * getExtras.
     */
    public void setExtras(Map<String, String> extras) {
        mExtras = extras;
    }
    public Boolean getEnableSdkClose() {
        return enableSdkClose;
    }
    public void setEnableSdkClose(Boolean enableSdkClose) {
        this.enableSdkClose = enableSdkClose;
    }
}
