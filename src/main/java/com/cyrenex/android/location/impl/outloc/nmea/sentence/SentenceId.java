/*
 * Each constant's name is compared with the address after its first two characters, so the names
 * must match the sentence text exactly.
 */
package com.cyrenex.android.location.impl.outloc.nmea.sentence;

/**
 * Sentence ids the SDK reads: the part of the address field after the two-letter talker id
 * ("$GPGGA" -> GGA, the chip-diff box's "$NAV" -> V).
 */
public enum SentenceId {
    GGA,
    RMC,
    V
}
