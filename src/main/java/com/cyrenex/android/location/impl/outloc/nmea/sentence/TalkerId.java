package com.cyrenex.android.location.impl.outloc.nmea.sentence;

/**
 * Two-letter talker ids that open a sentence's address field.
 */
public enum TalkerId {
    /** GPS */
    GP
}
