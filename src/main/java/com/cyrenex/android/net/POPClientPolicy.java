/*
 * Holds one client's connection and signing settings. A clone is a shallow field copy, so
 * CLIENT_POLICY and all its clones share one deviceIdProvider object.
 */
package com.cyrenex.android.net;

/**
 * Where and how POPClient calls the cloud service. Callers clone CLIENT_POLICY and set their own
 * appKey/appSecret, so host and port set on CLIENT_POLICY reach every client made after that.
 * A null serverHost means the host of WzSdkSwitcher.
 */
public class POPClientPolicy implements Cloneable {

    public static final POPClientPolicy CLIENT_POLICY = new POPClientPolicy();

    public String protocol = "rest";
    public String appKey;
    public String appSecret;
    public String serverHost;
    public int port = 80;
    public int connTimeout = 10000;
    public int readTimeout = 20000;
    /**
     * true makes @Cache methods skip the cached copy and ask the server.
     */
    public boolean refreshCache = false;
    public UTDeviceIdProvider deviceIdProvider = new UTDeviceIdProvider();

    @Override
    public POPClientPolicy clone() {
        try {
            return (POPClientPolicy) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable; wrapping it keeps clone()
            // free of a checked exception.
            throw new AssertionError(e);
        }
    }
}
