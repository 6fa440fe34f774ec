/*
 * Declares the four callbacks BluetoothThread uses to pass each line it reads and to report
 * connect, loss and stop.
 */
package com.cyrenex.android.location.impl.outloc.bt;

public interface BluetoothCallbacks {
    public void receivedLine(String line);

    public void onConnected();

    public void onConnectionLost();

    public void onStopped();
}
