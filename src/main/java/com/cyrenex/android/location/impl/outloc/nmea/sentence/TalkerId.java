package com.cyrenex.android.location.impl.outloc.nmea.sentence;

/**
 * Two-letter talker ids that open a sentence's address field.
 */
public enum TalkerId {
    /** GPS */
    GP,
    /** GLONASS */
    GL,
    /** Galileo */
    GA,
    /** BeiDou */
    BD,
    /** BeiDou (NMEA 4.1 spelling) */
    GB,
    /** combined GNSS */
    GN,
    /** the chip-diff box's own "$NAV" sentence */
    NA
}
