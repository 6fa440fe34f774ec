/*
 * Maps the integer quality indicator of a position sentence to a named constant and back. Each
 * constant stores its number, toInt returns it, and valueOf(int) finds the matching constant by
 * scanning all of them.
 */
package com.cyrenex.android.location.impl.outloc.nmea.util;

/**
 * Fix quality with the GGA quality indicator values. INERTIAL is the SDK's own value for fixes
 * computed by the inertial (dead reckoning) path; no receiver sends it.
 */
public enum GpsFixQuality {
    INVALID(0),
    NORMAL(1),
    DGPS(2),
    PPS(3),
    RTK(4),
    FRTK(5),
    ESTIMATED(6),
    MANUAL(7),
    SIMULATED(8),
    INERTIAL(9);

    private final int value;

    GpsFixQuality(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }

    /**
     * @throws IllegalArgumentException for a value with no constant
     */
    public static GpsFixQuality valueOf(int value) {
        for (GpsFixQuality q : values()) {
            if (q.value == value) {
                return q;
            }
        }
        throw new IllegalArgumentException("Unknown fix quality: " + value);
    }
}
