/*
 * Stand-in for the cloud service's model jar (package com.alibaba.pop.client.service.sdk), which
 * cannot be had: one uploaded position of a track.
 */
package com.alibaba.pop.client.service.sdk.loc;

import java.io.Serializable;
import java.util.Date;

public class Waypoint implements Serializable {

    private static final long serialVersionUID = 1L;

    private long ntripUserId;
    private long trackId;
    private long locationTime;
    private double latitude;
    private double longitude;
    private double altitude;
    private float speed;
    private float bearing;
    private Date createTime;
    private int fixQuality;
    private int satellitesInUse;
    private int beidouInUse;
    private int cn0GreatThan40;
    private double horizontalDilution;
    private int dgpsAge;
    private String qualityFlag;
    private String errorFlag;
    private int gnssCpu;
    private int insCpu;
    private int liveCount;

    public Waypoint() {
    }

    public Waypoint(long ntripUserId, long trackId, long locationTime, double latitude, double longitude, double altitude, float speed, float bearing, Date createTime, int fixQuality, int satellitesInUse, int beidouInUse, int cn0GreatThan40, double horizontalDilution, int dgpsAge, String qualityFlag, String errorFlag, int gnssCpu, int insCpu, int liveCount) {
        this.ntripUserId = ntripUserId;
        this.trackId = trackId;
        this.locationTime = locationTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
        this.bearing = bearing;
        this.createTime = createTime;
        this.fixQuality = fixQuality;
        this.satellitesInUse = satellitesInUse;
        this.beidouInUse = beidouInUse;
        this.cn0GreatThan40 = cn0GreatThan40;
        this.horizontalDilution = horizontalDilution;
        this.dgpsAge = dgpsAge;
        this.qualityFlag = qualityFlag;
        this.errorFlag = errorFlag;
        this.gnssCpu = gnssCpu;
        this.insCpu = insCpu;
        this.liveCount = liveCount;
    }

    public long getNtripUserId() {
        return ntripUserId;
    }

    public void setNtripUserId(long ntripUserId) {
        this.ntripUserId = ntripUserId;
    }

    public long getTrackId() {
        return trackId;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    public long getLocationTime() {
        return locationTime;
    }

    public void setLocationTime(long locationTime) {
        this.locationTime = locationTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public int getFixQuality() {
        return fixQuality;
    }

    public void setFixQuality(int fixQuality) {
        this.fixQuality = fixQuality;
    }

    public int getSatellitesInUse() {
        return satellitesInUse;
    }

    public void setSatellitesInUse(int satellitesInUse) {
        this.satellitesInUse = satellitesInUse;
    }

    public int getBeidouInUse() {
        return beidouInUse;
    }

    public void setBeidouInUse(int beidouInUse) {
        this.beidouInUse = beidouInUse;
    }

    public int getCn0GreatThan40() {
        return cn0GreatThan40;
    }

    public void setCn0GreatThan40(int cn0GreatThan40) {
        this.cn0GreatThan40 = cn0GreatThan40;
    }

    public double getHorizontalDilution() {
        return horizontalDilution;
    }

    public void setHorizontalDilution(double horizontalDilution) {
        this.horizontalDilution = horizontalDilution;
    }

    public int getDgpsAge() {
        return dgpsAge;
    }

    public void setDgpsAge(int dgpsAge) {
        this.dgpsAge = dgpsAge;
    }

    public String getQualityFlag() {
        return qualityFlag;
    }

    public void setQualityFlag(String qualityFlag) {
        this.qualityFlag = qualityFlag;
    }

    public String getErrorFlag() {
        return errorFlag;
    }

    public void setErrorFlag(String errorFlag) {
        this.errorFlag = errorFlag;
    }

    public int getGnssCpu() {
        return gnssCpu;
    }

    public void setGnssCpu(int gnssCpu) {
        this.gnssCpu = gnssCpu;
    }

    public int getInsCpu() {
        return insCpu;
    }

    public void setInsCpu(int insCpu) {
        this.insCpu = insCpu;
    }

    public int getLiveCount() {
        return liveCount;
    }

    public void setLiveCount(int liveCount) {
        this.liveCount = liveCount;
    }
}
