/*
 * Holds the caster connection fields and builds the engine's path string from them on each getPath
 * call.
 */
package com.cyrenex.android.location.impl.outloc.rtk;

import gpsplus.rtklib.RtkServerSettings;
import gpsplus.rtklib.constants.StreamType;

/**
 * Engine stream read from an NTRIP caster; the path has the engine's form
 * {@code user:password@host:port/mountpoint}.
 */
public class NtripTransportSetting implements RtkServerSettings.TransportSettings {

    private final String host;
    private final int port;
    private final String mountpoint;
    private final String user;
    private final String password;

    public NtripTransportSetting(String host, int port, String mountpoint, String user, String password) {
        this.host = host;
        this.port = port;
        this.mountpoint = mountpoint;
        this.user = user;
        this.password = password;
    }

    @Override
    public String getPath() {
        // With user "u", password "p", host "h", port 2101 and mountpoint "M" the path is
        // "u:p@h:2101/M". A null user, password or mountpoint becomes an empty piece, so a null
        // user and password give ":@h:2101/M".
        return (user == null ? "" : user) + ":" + (password == null ? "" : password) + "@" + host + ":" + port
                + "/" + (mountpoint == null ? "" : mountpoint);
    }

    @Override
    public StreamType getType() {
        return StreamType.NTRIPCLI;
    }
}
