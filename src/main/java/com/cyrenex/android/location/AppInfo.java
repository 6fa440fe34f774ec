/*
 * Serializable holder for the host app's version code, version name and package name, the same
 * three values PublicLib reads. Fields stay 0 or null until set.
 */
package com.cyrenex.android.location;

import java.io.Serializable;

public class AppInfo implements Serializable {

    private int appVersionCode;
    private String appVersionName;
    private String appPackageName;

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public void setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }
}
