/*
 * Serializable pair of an SDK name and its status text; both are null until set, and the setters
 * store values as given.
 */
package com.cyrenex.android.common.vo;

import java.io.Serializable;

public class SdkInfo implements Serializable {

    private String sdkName;
    private String sdkStatus;

    public String getSdkName() {
        return sdkName;
    }

    public void setSdkName(String sdkName) {
        this.sdkName = sdkName;
    }

    public String getSdkStatus() {
        return sdkStatus;
    }

    public void setSdkStatus(String sdkStatus) {
        this.sdkStatus = sdkStatus;
    }
}
