/*
 * Resolves the endpoints an SDK client uses: a service host plus a default host, port, mountpoint
 * and format, each taken from a preset table keyed by a config type (release, test, preview,
 * develop). One shared instance from getInstance holds the selected type and any custom overrides.
 * The no-argument getters return an override when one is set, otherwise the preset for the
 * selected type, while the int-argument getters read the preset for any given type and ignore
 * overrides. Every lookup writes its result into a shared cache field, so a later lookup with an
 * unrecognized type returns whatever an earlier lookup stored there. Values are computed on each
 * get, so a change to the type or to an override takes effect at the next read only.
 */
package com.cyrenex.android.net;

import android.text.TextUtils;

public class WzSdkSwitcher {

    /**
     * Cache of the last resolved service host, shared by both getServerHost overloads; it is what
     * comes back when the switch matches no case.
     */
    private String serverHost ;
    // values given to the setters; they win over the preset of the config type
    private String customServerHost;
    private String customDefaultHost;
    private int customDefaultPort;
    private String customDefaultMountpoint;
    private String customDefaultFormat;
    private String SERVERHOST_RELEASE = "service.sdk.example";

    //开发
    private String SERVERHOST_DEVELOP = "203.0.113.1";
    //预研
    private String SERVERHOST_PREVIEW = "203.0.113.2";
    //测试
    private String SERVERHOST_TEST = "203.0.113.3";


    /**
     * Caches of the last resolved default values; each is shared by the no-argument and
     * int-argument getters of the same value.
     */
    private String default_host;
    /**
     * Starts at 0 and, unlike the string caches, has no release fallback, so it stays 0 if the
     * first port lookup uses an unknown type and no custom port is set.
     */
    private int default_port ;
    private String default_mountpoint;
    private String default_format;
    private String DEFAULT_HOST_RELEASE = "ntrip.sdk.example";
    private int DEFAULT_PORT_RELEASE = 8001;
    private String DEFAULT_MOUNTPOINT_RELEASE = "RTCM32_GGB_1019";
    private String DEFAULT_FORMAT_RELEASE = "RTCMV32";

    //开发
    private String DEFAULT_HOST_DEVELOP = "203.0.113.4";
    private int DEFAULT_PORT_DEVELOP = 8001;
    private String DEFAULT_MOUNTPOINT_DEVELOP = "RTCM32_GGB_1019";
    private String DEFAULT_FORMAT_DEVELOP = "RTCMV32";

    //预研
    private String DEFAULT_HOST_PREVIEW = "203.0.113.5";
    private int DEFAULT_PORT_PREVIEW = 8001;
    private String DEFAULT_MOUNTPOINT_PREVIEW = "RTCM32_GGB_1019";
    private String DEFAULT_FORMAT_PREVIEW = "RTCMV32";

    //测试
    private String DEFAULT_HOST_TEST = "203.0.113.6";
    private int DEFAULT_PORT_TEST = 8001;
    private String DEFAULT_MOUNTPOINT_TEST = "RTCM32_GGB_1019";
    private String DEFAULT_FORMAT_TEST = "RTCMV32";

    //log
    public boolean logSave = false;


    /**
     * Created on the first getInstance call and reused for every later call.
     */
    public static WzSdkSwitcher mWzSdkSwitcher = null;

    /**
     * Selects which preset the no-argument getters read; starts as release.
     */
    private int mConfigType = CONFIG_RELEASE;

	/**
	 * Any int other than these four constants falls into the default branches, which leave the
	 * caches untouched.
	 */
	public static final int CONFIG_RELEASE = 1;
	/**
	 * 测试
	 */
	public static final int CONFIG_TEST = 2;
	/**
	 * 预研
	 */
	public static final int CONFIG_PREVIEW = 3;
	/**
	 * 开发
	 */
	public static final int CONFIG_DEVELOP = 4;

	public static WzSdkSwitcher getInstance() {
        if (null == mWzSdkSwitcher) {
            mWzSdkSwitcher = new WzSdkSwitcher();
        }

        return mWzSdkSwitcher;
    }

    /**
     * Stores the type without checking it; with an unknown value the string getters return the
     * cached value or the release preset, and the port getter returns its cached value.
     */
    public void setDevelopConfigType(int configType) {
        mConfigType = configType;
    }


    public String getServerHost() {
        // An override wins only when non-empty, so setting null or "" brings back the preset
        // lookup.
        if (!TextUtils.isEmpty(customServerHost)) {
            return customServerHost;
        }
        switch (mConfigType) {
            case CONFIG_RELEASE:
                serverHost = SERVERHOST_RELEASE;
                break;
            case CONFIG_DEVELOP:
                serverHost = SERVERHOST_DEVELOP;
                break;
            case CONFIG_PREVIEW:
                serverHost = SERVERHOST_PREVIEW;
                break;
            case CONFIG_TEST:
                serverHost = SERVERHOST_TEST;
                break;
            default:
                break;
        }
        // Reached on the first call with an unknown type, while the cache is still null; later
        // unknown-type calls return the previously cached host instead.
        if (TextUtils.isEmpty(serverHost)) {
            serverHost = SERVERHOST_RELEASE;
        }
        return serverHost;
    }

    /**
     * Looks up the preset for an explicit type, ignores customServerHost, and overwrites the cache
     * that the no-argument getter falls back on. Example: getServerHost(CONFIG_TEST), then
     * setDevelopConfigType(9), makes getServerHost() return SERVERHOST_TEST.
     */
    public String getServerHost(int ConfigType) {
        switch (ConfigType) {
            case CONFIG_RELEASE:
                serverHost = SERVERHOST_RELEASE;
                break;
            case CONFIG_DEVELOP:
                serverHost = SERVERHOST_DEVELOP;
                break;
            case CONFIG_PREVIEW:
                serverHost = SERVERHOST_PREVIEW;
                break;
            case CONFIG_TEST:
                serverHost = SERVERHOST_TEST;
                break;
            default:
                break;
        }
        if (TextUtils.isEmpty(serverHost)) {
            serverHost = SERVERHOST_RELEASE;
        }
        return serverHost;
    }

    /**
     * Sets the value that getServerHost() returns ahead of any preset; null or empty clears it.
     */
    public void setServerHost(String serverHost) {
        this.customServerHost = serverHost;
    }

    /**
     * Same pattern as getServerHost(int), applied to the default host; customDefaultHost is
     * ignored here.
     */
    public String getDefault_host(int ConfigType) {
        switch (ConfigType) {
            case CONFIG_RELEASE:
                default_host = DEFAULT_HOST_RELEASE;
                break;
            case CONFIG_DEVELOP:
                default_host = DEFAULT_HOST_DEVELOP;
                break;
            case CONFIG_PREVIEW:
                default_host = DEFAULT_HOST_PREVIEW;
                break;
            case CONFIG_TEST:
                default_host = DEFAULT_HOST_TEST;
                break;
            default:
                break;
        }
        if(TextUtils.isEmpty(default_host)){
            default_host = DEFAULT_HOST_RELEASE;
        }
        return default_host;
    }

    /**
     * Override first, then the preset for mConfigType, then the release host if nothing has been
     * cached yet.
     */
    public String getDefault_host() {
        if (!TextUtils.isEmpty(customDefaultHost)) {
            return customDefaultHost;
        }
        switch (mConfigType) {
            case CONFIG_RELEASE:
                default_host = DEFAULT_HOST_RELEASE;
                break;
            case CONFIG_DEVELOP:
                default_host = DEFAULT_HOST_DEVELOP;
                break;
            case CONFIG_PREVIEW:
                default_host = DEFAULT_HOST_PREVIEW;
                break;
            case CONFIG_TEST:
                default_host = DEFAULT_HOST_TEST;
                break;
            default:
                break;
        }
        if(TextUtils.isEmpty(default_host)){
            default_host = DEFAULT_HOST_RELEASE;
        }
        return default_host;
    }

    public void setDefault_host(String default_host) {
        this.customDefaultHost = default_host;
    }

    /**
     * No release fallback: an unknown type returns the port left by the last lookup, or 0 if there
     * was none.
     */
    public int getDefault_port(int ConfigType) {
        switch (ConfigType) {
            case CONFIG_RELEASE:
                default_port = DEFAULT_PORT_RELEASE;
                break;
            case CONFIG_DEVELOP:
                default_port = DEFAULT_PORT_DEVELOP;
                break;
            case CONFIG_PREVIEW:
                default_port = DEFAULT_PORT_PREVIEW;
                break;
            case CONFIG_TEST:
                default_port = DEFAULT_PORT_TEST;
                break;
            default:
                break;
        }
        return default_port;
    }

    public int getDefault_port() {
        // Only a positive custom port counts, so setDefault_port(0) or a negative value switches
        // back to the preset. Example: with mConfigType CONFIG_TEST and customDefaultPort 0, this
        // test fails and the switch yields DEFAULT_PORT_TEST, 8001.
        if (customDefaultPort > 0) {
            return customDefaultPort;
        }
        switch (mConfigType) {
            case CONFIG_RELEASE:
                default_port = DEFAULT_PORT_RELEASE;
                break;
            case CONFIG_DEVELOP:
                default_port = DEFAULT_PORT_DEVELOP;
                break;
            case CONFIG_PREVIEW:
                default_port = DEFAULT_PORT_PREVIEW;
                break;
            case CONFIG_TEST:
                default_port = DEFAULT_PORT_TEST;
                break;
            default:
                break;
        }
        return default_port;
    }

    /**
     * Stored as given; because the getter tests only for a value above 0, any positive int is
     * returned unchanged.
     */
    public void setDefault_port(int default_port) {
        this.customDefaultPort = default_port;
    }

    /**
     * Resolved the same way as getDefault_host(): a non-empty override, then the preset for
     * mConfigType, then the release mountpoint if the cache is empty.
     */
    public String getDefault_mountpoint() {
        if (!TextUtils.isEmpty(customDefaultMountpoint)) {
            return customDefaultMountpoint;
        }
        switch (mConfigType) {
            case CONFIG_RELEASE:
                default_mountpoint = DEFAULT_MOUNTPOINT_RELEASE;
                break;
            case CONFIG_DEVELOP:
                default_mountpoint = DEFAULT_MOUNTPOINT_DEVELOP;
                break;
            case CONFIG_PREVIEW:
                default_mountpoint = DEFAULT_MOUNTPOINT_PREVIEW;
                break;
            case CONFIG_TEST:
                default_mountpoint = DEFAULT_MOUNTPOINT_TEST;
                break;
            default:
                break;
        }
        if(TextUtils.isEmpty(default_mountpoint)){
            default_mountpoint = DEFAULT_MOUNTPOINT_RELEASE;
        }
        return default_mountpoint;
    }

    /**
     * Reads the preset for the given type, skips the override, and updates the cache shared with
     * the no-argument form.
     */
    public String getDefault_mountpoint(int ConfigType) {
        switch (ConfigType) {
            case CONFIG_RELEASE:
                default_mountpoint = DEFAULT_MOUNTPOINT_RELEASE;
                break;
            case CONFIG_DEVELOP:
                default_mountpoint = DEFAULT_MOUNTPOINT_DEVELOP;
                break;
            case CONFIG_PREVIEW:
                default_mountpoint = DEFAULT_MOUNTPOINT_PREVIEW;
                break;
            case CONFIG_TEST:
                default_mountpoint = DEFAULT_MOUNTPOINT_TEST;
                break;
            default:
                break;
        }
        if(TextUtils.isEmpty(default_mountpoint)){
            default_mountpoint = DEFAULT_MOUNTPOINT_RELEASE;
        }
        return default_mountpoint;
    }

    public void setDefault_mountpoint(String default_mountpoint) {
        this.customDefaultMountpoint = default_mountpoint;
    }

    /**
     * Same override-then-preset order as the other string getters. All four format presets hold
     * the same string, so the result differs only through the override.
     */
    public String getDefault_format() {
        if (!TextUtils.isEmpty(customDefaultFormat)) {
            return customDefaultFormat;
        }
        switch (mConfigType) {
            case CONFIG_RELEASE:
                default_format = DEFAULT_FORMAT_RELEASE;
                break;
            case CONFIG_DEVELOP:
                default_format = DEFAULT_FORMAT_DEVELOP;
                break;
            case CONFIG_PREVIEW:
                default_format = DEFAULT_FORMAT_PREVIEW;
                break;
            case CONFIG_TEST:
                default_format = DEFAULT_FORMAT_TEST;
                break;
            default:
                break;
        }
        if(TextUtils.isEmpty(default_format)){
            default_format = DEFAULT_FORMAT_RELEASE;
        }
        return default_format;
    }

    /**
     * Explicit-type format lookup; like the other int-argument getters, it ignores the override
     * and overwrites default_format.
     */
    public String getDefault_format(int ConfigType) {
        switch (ConfigType) {
            case CONFIG_RELEASE:
                default_format = DEFAULT_FORMAT_RELEASE;
                break;
            case CONFIG_DEVELOP:
                default_format = DEFAULT_FORMAT_DEVELOP;
                break;
            case CONFIG_PREVIEW:
                default_format = DEFAULT_FORMAT_PREVIEW;
                break;
            case CONFIG_TEST:
                default_format = DEFAULT_FORMAT_TEST;
                break;
            default:
                break;
        }
        if(TextUtils.isEmpty(default_format)){
            default_format = DEFAULT_FORMAT_RELEASE;
        }
        return default_format;
    }

    /**
     * A non-empty value replaces the format for every config type in getDefault_format(); null or
     * empty restores the presets.
     */
    public void setDefault_format(String default_format) {
        this.customDefaultFormat = default_format;
    }

    /**
     * Returns the flag set by setLogSave; since the field is public, it can also be read or
     * written directly.
     */
    public boolean isLogSave() {
        return logSave;
    }

    public void setLogSave(boolean logSave) {
        this.logSave = logSave;
    }
}
