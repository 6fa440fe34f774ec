/*
 * Stand-in for the cloud service's model jar (package com.alibaba.pop.client.service.sdk), which
 * cannot be had: upload settings the service hands out with checkVersion.
 */
package com.alibaba.pop.client.service.sdk.core;

import java.io.Serializable;

public class ServerConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean needUploadLog;
    private boolean needUploadLocation;
    private int uploadLogSecond;
    private int uploadLocationSecond;
    private int quickUploadLocationSecond;
    private int slowUploadLocationSecond;
    private float quickUploadMinDistance;
    private float slowUploadMinDistance;

    public ServerConfig() {
    }

    public enum LogLevel {
        INFO, WARN, ERROR
    }

    public boolean isNeedUploadLog() {
        return needUploadLog;
    }

    public void setNeedUploadLog(boolean needUploadLog) {
        this.needUploadLog = needUploadLog;
    }

    public boolean isNeedUploadLocation() {
        return needUploadLocation;
    }

    public void setNeedUploadLocation(boolean needUploadLocation) {
        this.needUploadLocation = needUploadLocation;
    }

    public int getUploadLogSecond() {
        return uploadLogSecond;
    }

    public void setUploadLogSecond(int uploadLogSecond) {
        this.uploadLogSecond = uploadLogSecond;
    }

    public int getUploadLocationSecond() {
        return uploadLocationSecond;
    }

    public void setUploadLocationSecond(int uploadLocationSecond) {
        this.uploadLocationSecond = uploadLocationSecond;
    }

    public int getQuickUploadLocationSecond() {
        return quickUploadLocationSecond;
    }

    public void setQuickUploadLocationSecond(int quickUploadLocationSecond) {
        this.quickUploadLocationSecond = quickUploadLocationSecond;
    }

    public int getSlowUploadLocationSecond() {
        return slowUploadLocationSecond;
    }

    public void setSlowUploadLocationSecond(int slowUploadLocationSecond) {
        this.slowUploadLocationSecond = slowUploadLocationSecond;
    }

    public float getQuickUploadMinDistance() {
        return quickUploadMinDistance;
    }

    public void setQuickUploadMinDistance(float quickUploadMinDistance) {
        this.quickUploadMinDistance = quickUploadMinDistance;
    }

    public float getSlowUploadMinDistance() {
        return slowUploadMinDistance;
    }

    public void setSlowUploadMinDistance(float slowUploadMinDistance) {
        this.slowUploadMinDistance = slowUploadMinDistance;
    }
}
