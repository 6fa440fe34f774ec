/*
 * Describes a Bluetooth stream to the engine by a socket name derived from the app's files
 * directory. The receiver's address is kept only for the bridge that connects to the receiver.
 */
package com.cyrenex.android.location.impl.outloc.rtk;

import android.content.Context;

import gpsplus.rtklib.RtkServerSettings;
import gpsplus.rtklib.constants.StreamType;

import java.io.File;

/**
 * Engine stream fed by a Bluetooth receiver: the engine reads it from a local socket whose name is
 * {@link #getPath()}, which {@link BluetoothToRtklib} serves.
 */
public class BluetoothTransportSetting implements RtkServerSettings.TransportSettings {

    private final String address;
    private final String path;

    public BluetoothTransportSetting(Context context, String address, String name) {
        this.address = address;
        // Name "rover" gives <filesDir>/localsocket_rover. Each stream needs its own name, since
        // two servers cannot bind one socket name.
        this.path = new File(context.getFilesDir(), "localsocket_" + name).getAbsolutePath();
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public StreamType getType() {
        return StreamType.BLUETOOTH;
    }
}
