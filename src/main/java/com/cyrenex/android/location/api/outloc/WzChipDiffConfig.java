/*
 * Configuration for the chip differential channel. Each of the four constructors passes the
 * credentials to WzSdkConfig, stores a Bluetooth address and a WzNtripSetting, and changes the
 * device category from PHONE to CHIP_DIFF_BOX. Overloads with a walkinertial flag choose
 * WALKINERTIAL or CHIP_DIFF as the location tech, while the others always pick CHIP_DIFF. Only two
 * overloads set app ID, user ID and Ntrip user type; the rest leave them at 0.
 */
package com.cyrenex.android.location.api.outloc;

import com.cyrenex.android.location.api.WzDeviceCategory;
import com.cyrenex.android.location.api.WzLocationTech;
import com.cyrenex.android.location.api.WzSdkConfig;

/**
 * 芯片差分通道设置类
 */
public class WzChipDiffConfig extends WzSdkConfig {
    private long mWzAppId;//应用ID
    private long mWzUserId;//用户ID
    private int mWzNtripUserType;//ntrip账号类型
    private String mBtAddr;//蓝牙地址
    private WzNtripSetting mWzNtripSetting;//ntrip参数

    /**
     * 芯片差分通道定位参数设置
     *
     * @param appKey
     * @param appSecret
     * @param appUser
     * @param mWzUserId
     * @param mWzAppId
     * @param wzNtripUserType
     * @param btAddr
     * @param walkinertial
     * @param wzNtripSetting
     */
    public WzChipDiffConfig(String appKey, String appSecret, String appUser, long mWzUserId, long mWzAppId, int wzNtripUserType, String btAddr, boolean walkinertial, WzNtripSetting wzNtripSetting) {
        // Arguments arrive user ID before app ID, the reverse of the field order; both are long,
        // so swapped arguments compile and land in the wrong fields.
        super(appKey, appSecret, appUser);
        mBtAddr = btAddr;
        this.mWzAppId = mWzAppId;
        this.mWzUserId = mWzUserId;
        this.mWzNtripUserType = wzNtripUserType;
        // For example, walkinertial true gives WALKINERTIAL and false gives CHIP_DIFF.
        if(walkinertial){
            mLocationTech = WzLocationTech.WALKINERTIAL;
        }else{
            mLocationTech = WzLocationTech.CHIP_DIFF;
        }
        mWzNtripSetting = wzNtripSetting;

        // Must follow super(), which set PHONE.
        mWzDeviceCategory = WzDeviceCategory.CHIP_DIFF_BOX;
    }

    /**
     * 芯片差分通道定位参数设置
     *
     * @param appKey
     * @param appSecret
     * @param appUser
     * @param mWzUserId
     * @param mWzAppId
     * @param wzNtripUserType
     * @param btAddr
     * @param wzNtripSetting
     */
    public WzChipDiffConfig(String appKey, String appSecret, String appUser, long mWzUserId, long mWzAppId, int wzNtripUserType, String btAddr, WzNtripSetting wzNtripSetting) {
        super(appKey, appSecret, appUser);
        mBtAddr = btAddr;
        this.mWzAppId = mWzAppId;
        this.mWzUserId = mWzUserId;
        this.mWzNtripUserType = wzNtripUserType;
        mLocationTech = WzLocationTech.CHIP_DIFF;
        mWzNtripSetting = wzNtripSetting;

        mWzDeviceCategory = WzDeviceCategory.CHIP_DIFF_BOX;
    }

    /**
     * 芯片差分通道定位参数设置
     *
     * @param appKey
     * @param appSecret
     * @param appUser
     * @param btAddr
     * @param walkinertial
     * @param wzNtripSetting
     */
    public WzChipDiffConfig(String appKey, String appSecret, String appUser, String btAddr,boolean walkinertial, WzNtripSetting wzNtripSetting) {
        // Without IDs, mWzAppId, mWzUserId and mWzNtripUserType keep their default 0.
        super(appKey, appSecret, appUser);
        mBtAddr = btAddr;
        if(walkinertial){
            mLocationTech = WzLocationTech.WALKINERTIAL;
        }else{
            mLocationTech = WzLocationTech.CHIP_DIFF;
        }
        mWzNtripSetting = wzNtripSetting;

        mWzDeviceCategory = WzDeviceCategory.CHIP_DIFF_BOX;
    }

    /**
     * 芯片差分通道定位参数设置
     * @param appKey
     * @param appSecret
     * @param appUser
     * @param btAddr
     * @param wzNtripSetting
     */
    public WzChipDiffConfig(String appKey, String appSecret, String appUser, String btAddr, WzNtripSetting wzNtripSetting) {
        // Shortest form: CHIP_DIFF tech, with zero IDs and user type.
        super(appKey, appSecret, appUser);
        mBtAddr = btAddr;
        mLocationTech = WzLocationTech.CHIP_DIFF;
        mWzNtripSetting = wzNtripSetting;

        mWzDeviceCategory = WzDeviceCategory.CHIP_DIFF_BOX;
    }

    public String getBtAddr() {
        return mBtAddr;
    }

    /**
     * Returns 0 when built by an overload without IDs.
     */
    public long getmWzAppId() {
        return mWzAppId;
    }

    public int getmWzNtripUserType() {
        return mWzNtripUserType;
    }

    public WzNtripSetting getWzNtripSetting() {
        return mWzNtripSetting;
    }

    public long getmWzUserId() {
        return mWzUserId;
    }

    /**
     * Replaces the setting object after construction; it is the only mutator for fields declared
     * here.
     */
    public void setmWzNtripSetting(WzNtripSetting wzNtripSetting) {
        mWzNtripSetting = wzNtripSetting;
    }
}
