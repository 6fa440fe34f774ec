/*
 * Maps the unit character written after an altitude to a constant by linear search over the two
 * values. That lookup is the only place the stored symbol is read.
 */
package com.cyrenex.android.location.impl.outloc.nmea.util;

/**
 * Altitude units as sentences write them.
 */
public enum Units {
    METER('M'),
    FEET('f');

    private final char symbol;

    Units(char symbol) {
        this.symbol = symbol;
    }

    /**
     * @throws IllegalArgumentException for a character that is no unit (the match is exact)
     */
    public static Units valueOf(char symbol) {
        for (Units u : values()) {
            if (u.symbol == symbol) {
                return u;
            }
        }
        throw new IllegalArgumentException("Unknown unit: " + symbol);
    }
}
