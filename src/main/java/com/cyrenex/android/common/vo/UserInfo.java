/*
 * Serializable bean for a user's identifiers and credentials; the setters store values as given.
 * The other numbers start at 0 and the strings start at null.
 */
package com.cyrenex.android.common.vo;

import java.io.Serializable;

public class UserInfo implements Serializable {

    /**
     * Starts at -1 rather than 0, unlike the other numeric fields.
     */
    private long id = -1L;
    private long popUserId;
    private long appId;
    private String userName;
    private String password;
    private String macAddress;
    private int userTypeId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPopUserId() {
        return popUserId;
    }

    public void setPopUserId(long popUserId) {
        this.popUserId = popUserId;
    }

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public int getUserTypeId() {
        return userTypeId;
    }

    public void setUserTypeId(int userTypeId) {
        this.userTypeId = userTypeId;
    }
}
