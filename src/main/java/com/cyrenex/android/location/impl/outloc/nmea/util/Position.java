/*
 * Holds one coordinate pair that is fixed at construction, plus an altitude that stays 0.0 until
 * setAltitude is called, so a caller that never sets it reads 0.0 rather than a marker for an
 * unknown height.
 */
package com.cyrenex.android.location.impl.outloc.nmea.util;

/**
 * WGS-84 position in decimal degrees (south and west negative) with an altitude in metres.
 */
public class Position {

    private double latitude;
    private double longitude;
    private double altitude;

    public Position(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }
}
