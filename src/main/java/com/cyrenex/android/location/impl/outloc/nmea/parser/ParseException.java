/*
 * Unchecked, so the parser accessors throw it without declaring it in their signatures.
 */
package com.cyrenex.android.location.impl.outloc.nmea.parser;

/**
 * Thrown when a sentence or one of its fields cannot be read.
 */
public class ParseException extends RuntimeException {

    public ParseException(String message) {
        super(message);
    }
}
