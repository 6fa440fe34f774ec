/*
 * Holds Ntrip caster connection parameters: host, port, mountpoint and format, plus optional user,
 * password and Ntrip user ID. Three constructors cover full credentials, no credentials, or
 * default host and port with a chosen mountpoint. User, password and user ID can be set
 * afterwards.
 */
package com.cyrenex.android.location.api.outloc;

public class WzNtripSetting {

    /** Ntrip Caster Constant **/

    public static final String RTCM2 = "RTCM2";
    public static final String RTCM3 = "RTCM3";

    /**
     * Instance fields are initialised before any constructor body runs, so the two-argument
     * constructor can read them.
     */
    private String DEFAULT_HOST = "ntrip.example";
    private int DEFAULT_PORT = 8001;
    private String DEFAULT_MOUNTPOINT = "RTCM32_GGB";
    private String DEFAULT_FORMAT = "RTCMV32";

    private String host;
    private int port;
    private String mountpoint;
    private String format;
    private String user;
    private String password;
    private long ntripUserId;

    /**
     * Ntrip账号设置参数
     * @param host NtripCaster地址
     * @param port
     * @param mountpoint
     * @param format 差分格式
     * @param user
     * @param password
     */
    public WzNtripSetting(String host, int port, String mountpoint, String format, String user, String password) {
        // ntripUserId stays 0 until setNtripUserId is called.
        this.host = host;
        this.port = port;
        this.mountpoint = mountpoint;
        this.format = format;
        this.user = user;
        this.password = password;
    }

    /**
     * Ntrip账号设置参数
     * @param host NtripCaster地址
     * @param port
     * @param mountpoint
     * @param format 差分格式
     */
    public WzNtripSetting(String host, int port, String mountpoint, String format) {
        // user and password stay null until their setters run.
        this.host = host;
        this.port = port;
        this.mountpoint = mountpoint;
        this.format = format;
    }

    /**
     * Ntrip账号设置
     * @param mountpoint
     * @param format 差分格式
     */
    public WzNtripSetting(String mountpoint, String format) {
        // Host and port come from the defaults, while format is stored as passed, even if null.
        this.host = DEFAULT_HOST;
        this.port = DEFAULT_PORT;
        this.mountpoint = mountpoint;
        this.format = format;

        // A null or empty mountpoint falls back to RTCM32_GGB, so ("", RTCM3) yields port 8001,
        // mountpoint RTCM32_GGB and format RTCM3.
        if(null == mountpoint || mountpoint.length() < 1)
            this.mountpoint = DEFAULT_MOUNTPOINT;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getMountpoint() {
        return mountpoint;
    }

    public String getFormat() {
        return format;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getNtripUserId() {
        return ntripUserId;
    }

    public void setNtripUserId(long ntripUserId) {
        this.ntripUserId = ntripUserId;
    }
}
