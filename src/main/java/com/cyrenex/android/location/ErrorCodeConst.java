package com.cyrenex.android.location;

/**
 * Server result codes. In account creation 0 means success, and any code not listed here is
 * reported as a network error.
 */
public class ErrorCodeConst {

    /**
     * server internal exception
     */
    public static final int INTERNAL_ERROR = 5001;

    /**
     * track id no exit
     */
    public static final int TRACK_ID_NO_EXIT = 2001;

    /**
     * ntrip user max count exist
     */
    public static final int MAX_NTRIP_USER_NUM_ERROR = 1016;

    /**
     * UserInfo not exist with current appId
     */
    public static final int POP_USER_NOT_EXIST_WITH_APP_ID = 1009;
}
