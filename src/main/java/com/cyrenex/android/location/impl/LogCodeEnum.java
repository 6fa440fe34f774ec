/*
 * Defines the fixed set of user tracking log events. Each one pairs a string code with a
 * ServerConfig.LogLevel and, for a few entries, an integer code. Callers read these values through
 * the getters, and no setter changes them after construction.
 */
package com.cyrenex.android.location.impl;

import com.alibaba.pop.client.service.sdk.core.ServerConfig;

/**
 * 用户埋点上报日志：对应关系
 */
public enum LogCodeEnum {

    /**
     * Each code string matches the constant's own name, so getCode() returns the same text as
     * name().
     */
    TYPE_OUT_LOCATION_MANAGER_START("TYPE_OUT_LOCATION_MANAGER_START", ServerConfig.LogLevel.INFO),
    TYPE_OUT_LOCATION_MANAGER_STOP("TYPE_OUT_LOCATION_MANAGER_STOP", ServerConfig.LogLevel.INFO),

    // bluetooth
    BLUETOOTH_CONNECTING_BY_USER("BLUETOOTH_CONNECTING_BY_USER", ServerConfig.LogLevel.INFO),
    BLUETOOTH_CONNECTED_BY_USER("BLUETOOTH_CONNECTED_BY_USER", ServerConfig.LogLevel.INFO),
    BLUETOOTH_DISCONNECTING_BY_USER("BLUETOOTH_DISCONNECTING_BY_USER", ServerConfig.LogLevel.INFO),
    BLUETOOTH_DISCONNECTED_BY_USER("BLUETOOTH_DISCONNECTED_BY_USER", ServerConfig.LogLevel.INFO),
    /**
     * System-driven Bluetooth events are reported at WARN, while user-driven ones use INFO.
     */
    BLUETOOTH_RECONNECTING_BY_SYS("BLUETOOTH_RECONNECTING_BY_SYS", ServerConfig.LogLevel.WARN),
    BLUETOOTH_CONNECTED_BY_SYS("BLUETOOTH_CONNECTED_BY_SYS", ServerConfig.LogLevel.WARN),


    // ntrip
    NTRIP_ICY_200_OK("NTRIP_ICY_200_OK", ServerConfig.LogLevel.INFO),
    NTRIP_SOURCETABLE_200_OK("NTRIP_SOURCETABLE_200_OK", ServerConfig.LogLevel.ERROR),
    NTRIP_UNAUTHORIZED("NTRIP_UNAUTHORIZED", ServerConfig.LogLevel.ERROR),
    NTRIP_UNKNOWN_ERROR("NTRIP_UNKNOWN_ERROR", ServerConfig.LogLevel.ERROR),
    /**
     * Only this entry and the next use the three-argument constructor, giving codeNum values 404
     * and 405.
     */
    NTRIP_START("NTRIP_START", ServerConfig.LogLevel.INFO, 404),
    NTRIP_APPKEY_NULL("NTRIP_APPKEY_NULL", ServerConfig.LogLevel.ERROR, 405),


    // application
    APPLIATION_ENTER("APPLIATION_ENTER", ServerConfig.LogLevel.INFO),
    APPLICATION_START("APPLICATION_START", ServerConfig.LogLevel.INFO),
    APPLICATION_STOP("APPLICATION_STOP", ServerConfig.LogLevel.INFO),


    ;

    /**
     * 业务类型码
     */
    private String code;
    /**
     * 错误类型码
     */
    private int codeNum;

    /**
     * 错误等级 info/warn/error
     */
    private ServerConfig.LogLevel logLevel;

    /**
     * codeNum is left unset here, so it keeps the int default of 0. For example,
     * BLUETOOTH_CONNECTED_BY_USER.getCodeNum() returns 0.
     */
    LogCodeEnum(String code, ServerConfig.LogLevel logLevel) {
        this.code = code;
        this.logLevel = logLevel;
    }

    LogCodeEnum(String code, ServerConfig.LogLevel logLevel, int codeNum) {
        this.code = code;
        this.logLevel = logLevel;
        this.codeNum = codeNum;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns 0 for every entry except NTRIP_START and NTRIP_APPKEY_NULL.
     */
    public int getCodeNum() {
        return codeNum;
    }

    public ServerConfig.LogLevel getLogLevel() {
        return logLevel;
    }
}
