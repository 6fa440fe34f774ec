/*
 * Holds one account record with seven fields: three long ids (`wzPOPUserId`, `wzAppId`,
 * `wzNtripUserId`), three strings (`deviceId`, `wzNtripUserName`, `wzNtrippd`) and an int user
 * type. Getters and setters pass values in and out without checks, so null strings or negative ids
 * are kept as given.
 */
package com.cyrenex.android.location;

public class WzNtripAccount {

    private long wzPOPUserId;
    private String deviceId;
    private long wzAppId;
    private long wzNtripUserId;
    private String wzNtripUserName;
    private String wzNtrippd;
    private int wzNtripUserType;

    /**
     * Leaves every numeric field at 0 and every string at null until the setters fill them.
     */
    public WzNtripAccount() {
    }

    /**
     * Assigns all seven fields in parameter order, so callers must match that order because
     * several neighbouring parameters share a type.
     */
    public WzNtripAccount(long wzPOPUserId, String deviceId, long wzAppId, long wzNtripUserId, String
            wzNtripUserName, String wzNtrippd, int wzNtripUserType) {
        this.wzPOPUserId = wzPOPUserId;
        this.deviceId = deviceId;
        this.wzAppId = wzAppId;
        this.wzNtripUserId = wzNtripUserId;
        this.wzNtripUserName = wzNtripUserName;
        this.wzNtrippd = wzNtrippd;
        this.wzNtripUserType = wzNtripUserType;
    }

    public long getWzPOPUserId() {
        return wzPOPUserId;
    }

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
