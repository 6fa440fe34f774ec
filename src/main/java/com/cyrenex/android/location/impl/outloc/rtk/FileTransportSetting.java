/*
 * Mutable file stream setting. getPath returns whatever setFilename stored last, with no checks,
 * so a name set later only affects later getPath calls.
 */
package com.cyrenex.android.location.impl.outloc.rtk;

import gpsplus.rtklib.RtkServerSettings;
import gpsplus.rtklib.constants.StreamType;

/**
 * Engine stream written to a file; the name is relative to the engine's storage directory.
 */
public class FileTransportSetting implements RtkServerSettings.TransportSettings {

    private String filename = "";

    public void setFilename(String filename) {
        this.filename = filename;
    }

    @Override
    public String getPath() {
        return filename;
    }

    @Override
    public StreamType getType() {
        return StreamType.FILE;
    }
}
