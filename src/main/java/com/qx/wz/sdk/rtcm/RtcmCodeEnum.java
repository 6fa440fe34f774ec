/*
 * Defines the fixed set of NTRIP and positioning-algorithm log events. Each event carries a name
 * string, a ServerConfig.LogLevel severity, a numeric code and a tag saying which side owns the
 * entry. Codes run from 400 to 423 in declaration order, and every constant's meaning string
 * equals its own constant name. Callers read the four getters to build a log entry, and nothing in
 * the enum changes them after construction.
 */
package com.qx.wz.sdk.rtcm;

import com.alibaba.pop.client.service.sdk.core.ServerConfig;

/**
 * 日志内容
 */
public enum RtcmCodeEnum {


    //----------------------- app 您的程序传递给我们日志的内部 ------------------------//
    NTRIP_ICY_200_OK("NTRIP_ICY_200_OK",ServerConfig.LogLevel.INFO, 400),
    NTRIP_SOURCETABLE_200_OK("NTRIP_SOURCETABLE_200_OK",ServerConfig.LogLevel.ERROR, 401),
    NTRIP_UNAUTHORIZED("NTRIP_UNAUTHORIZED", ServerConfig.LogLevel.ERROR, 402),
    NTRIP_UNKNOWN_ERROR("NTRIP_UNKNOWN_ERROR", ServerConfig.LogLevel.ERROR, 403),
    NTRIP_START("NTRIP_START",ServerConfig.LogLevel.INFO, 404),
    NTRIP_APPKEY_NULL("NTRIP_APPKEY_NULL", ServerConfig.LogLevel.ERROR, 405),
    NTRIP_GET_NTRIP_USER_WRONG("NTRIP_GET_NTRIP_USER_WRONG", ServerConfig.LogLevel.WARN, 406),
    NTRIP_REQUESTRTCMUPDATE_WRONG("NTRIP_REQUESTRTCMUPDATE_WRONG", ServerConfig.LogLevel.ERROR, 407),
    NTRIP_REMOVERTCMUPDATE_WRONG ("NTRIP_REMOVERTCMUPDATE_WRONG", ServerConfig.LogLevel.INFO, 408),
    NTRIP_CLOSE ("NTRIP_CLOSE", ServerConfig.LogLevel.INFO, 409),
    NTRIP_GET_NTRIP_USER ("NTRIP_GET_NTRIP_USER", ServerConfig.LogLevel.INFO, 410),


    //----------------------- app 您传递给我们的算法内部日志 ------------------------//
    NTRIP_ALGORITHM_START ("NTRIP_ALGORITHM_START", ServerConfig.LogLevel.INFO, 411),
    NTRIP_ALGORITHM_PROCESS_WRONG ("NTRIP_ALGORITHM_PROCESS_WRONG", ServerConfig.LogLevel.WARN, 412),
    NTRIP_ALGORITHM_BEGIN_CONNECT ("NTRIP_ALGORITHM_BEGIN_CONNECT", ServerConfig.LogLevel.INFO, 413),
    NTRIP_ALGORITHM_CONNECT_SUCCESS ("NTRIP_ALGORITHM_CONNECT_SUCCESS", ServerConfig.LogLevel.INFO, 414),
    NTRIP_ALGORITHM_STOP ("NTRIP_ALGORITHM_STOP", ServerConfig.LogLevel.INFO, 415),
    NTRIP_ALGORITHM_WRITE_NTRIP1 ("NTRIP_ALGORITHM_WRITE_NTRIP1", ServerConfig.LogLevel.INFO, 416),
    NTRIP_ALGORITHM_SENDGGA ("NTRIP_ALGORITHM_SENDGGA", ServerConfig.LogLevel.INFO, 417),
    NTRIP_ALGORITHM_SERVICE_CLOSE("NTRIP_ALGORITHM_SERVICE_CLOSE", ServerConfig.LogLevel.INFO, 418),
    NTRIP_ALGORITHM_ONCE_FINISH("NTRIP_ALGORITHM_ONCE_FINISH", ServerConfig.LogLevel.INFO, 419),
    NTRIP_ALGORITHM_CLOSE_SOCKET("NTRIP_ALGORITHM_CLOSE_SOCKET", ServerConfig.LogLevel.INFO, 420),


    //----------------------- user 您传递给我们算法内部日志 ------------------------//
    NTRIP_ALGORITHM_CONTEXT_NULL ("NTRIP_ALGORITHM_CONTEXT_NULL", ServerConfig.LogLevel.ERROR, 421, 1),
    NTRIP_ALGORITHM_APPKEY_NULL ("NTRIP_ALGORITHM_APPKEY_NULL", ServerConfig.LogLevel.ERROR, 422, 1),
    NTRIP_ALGORITHM_RTCMLISTENER_NULL ("NTRIP_ALGORITHM_RTCMLISTENER_NULL", ServerConfig.LogLevel.ERROR, 423, 1)
    ;


    /**
     * Values returned by getCodeUser: APP for the twenty-one constants with codes 400 to 420, USER
     * for codes 421 to 423.
     */
    public static final int APP = 0;
    public static final int USER = 1;

    /**
     * Numeric log code, distinct for each constant; for example, NTRIP_START is 404 and
     * NTRIP_CLOSE is 409.
     */
    private int mCode;
    private ServerConfig.LogLevel mLogLevel;
    /**
     * Equal to the constant's own name for every entry, so it can serve as a readable label next
     * to the code.
     */
    private String meaning; //含义
    private int mCodeUser;


    /**
     * Three-argument form used by every app-side constant; it stores the arguments and fixes the
     * owner tag to APP.
     */
    RtcmCodeEnum(String meaning, ServerConfig.LogLevel logLevel, int code) {
        this.mCode = code;
        this.mLogLevel = logLevel;
        this.meaning = meaning;
        this.mCodeUser = APP;
    }

    /**
     * Used by the user-side constants and tags them USER; for example, NTRIP_ALGORITHM_APPKEY_NULL
     * (422) reports getCodeUser() == 1.
     */
    RtcmCodeEnum(String meaning, ServerConfig.LogLevel logLevel, int code, int user) {
        this.mCode = code;
        this.mLogLevel = logLevel;
        this.meaning = meaning;
        this.mCodeUser = USER;
    }




    public int getCode() {
        return mCode;
    }

    public String getMeaning() {
        return meaning;
    }

    public ServerConfig.LogLevel getLogLevel() {
        return mLogLevel;
    }

    /**
     * Returns APP (0) or USER (1), letting callers separate the three user-side constants from the
     * app-side ones.
     */
    public int getCodeUser() {
        return mCodeUser;
    }
}
