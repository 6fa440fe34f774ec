/*
 * Runs two threads that pump bytes in opposite directions. The local socket thread hands engine
 * output to the receiver thread's write, and the receiver thread reads the Bluetooth socket and
 * calls the local socket thread's write. Each side swaps its output for a discarding stream while
 * its connection is down, so the other thread may write at any time. Call start once before stop,
 * because a Thread cannot be started twice.
 */
package com.cyrenex.android.location.impl.outloc.rtk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bridges a Bluetooth (SPP) receiver to the engine's local socket: receiver bytes go to the engine,
 * engine bytes go to the receiver. The receiver is reconnected after a lost or failed connection
 * until {@link #stop()}.
 */
public class BluetoothToRtklib {

    private static final String TAG = "BluetoothToRtklib";
    private static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final long RECONNECT_DELAY_MS = 1000;

    /**
     * All three are called on the receiver thread. onConnected fires after each successful
     * connect, onConnectionLost only when a connection that had succeeded ends, and onStopped once
     * when the loop exits.
     */
    public interface Callbacks {
        void onConnected();

        void onStopped();

        void onConnectionLost();
    }

    /**
     * No-op listener used whenever none is set, so the thread never has to check callbacks for
     * null.
     */
    private static final Callbacks DUMMY_CALLBACKS = new Callbacks() {
        @Override
        public void onConnected() {
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onConnectionLost() {
        }
    };

    private final String address;
    private final LocalSocketThread localSocketThread;
    private final ReceiverThread receiverThread;
    private volatile Callbacks callbacks = DUMMY_CALLBACKS;

    public BluetoothToRtklib(String address, String path) {
        this.address = address;
        this.localSocketThread = new LocalSocketThread(path);
        this.receiverThread = new ReceiverThread();
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks == null ? DUMMY_CALLBACKS : callbacks;
    }

    public void start() {
        localSocketThread.start();
        receiverThread.start();
    }

    public void stop() {
        localSocketThread.cancel();
        receiverThread.cancel();
    }

    private class LocalSocketThread extends RtklibLocalSocketThread {
        LocalSocketThread(String socketName) {
            super(socketName);
        }

        @Override
        protected void onDataReceived(byte[] buffer, int offset, int count) {
            receiverThread.write(buffer, offset, count);
        }
    }

    private class ReceiverThread extends Thread {
        private volatile boolean cancelled;
        private volatile BluetoothSocket socket;
        /**
         * Starts as the discarding stream and is set back to it on every disconnect, so engine
         * data that arrives while the receiver is away is dropped, not queued.
         */
        private volatile OutputStream toReceiver = RtklibLocalSocketThread.DummyOutputStream.instance;

        void write(byte[] buffer, int offset, int count) {
            try {
                toReceiver.write(buffer, offset, count);
            } catch (IOException e) {
                Log.w(TAG, "write to receiver failed: " + e.getMessage());
            }
        }

        /**
         * The order matters. The flag is set first so the loop will not reconnect, closing the
         * socket ends a blocked connect or read, and notifyAll wakes a pending reconnect wait.
         */
        void cancel() {
            cancelled = true;
            closeSocket();
            synchronized (this) {
                notifyAll();
            }
        }

        @Override
        public void run() {
            byte[] buffer = new byte[4096];
            while (!cancelled) {
                boolean connected = false;
                try {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    BluetoothDevice device = adapter.getRemoteDevice(address);
                    socket = device.createInsecureRfcommSocketToServiceRecord(UUID_SPP);
                    // Discovery is stopped before connecting because a running discovery scan
                    // slows the connection down.
                    adapter.cancelDiscovery();
                    socket.connect();
                    connected = true;
                    InputStream fromReceiver = socket.getInputStream();
                    toReceiver = socket.getOutputStream();
                    callbacks.onConnected();
                    int count;
                    // Reads until end of stream, an IOException or cancellation, and passes each
                    // chunk of up to 4096 bytes straight to the engine side.
                    while (!cancelled && (count = fromReceiver.read(buffer)) != -1) {
                        localSocketThread.write(buffer, 0, count);
                    }
                } catch (IOException | SecurityException e) {
                    Log.w(TAG, "receiver " + address + ": " + e.getMessage());
                } finally {
                    // Runs on every exit from the attempt, so later writes from the engine side go
                    // to the discarding stream instead of the closed socket.
                    toReceiver = RtklibLocalSocketThread.DummyOutputStream.instance;
                    closeSocket();
                }
                if (cancelled) {
                    break;
                }
                if (connected) {
                    callbacks.onConnectionLost();
                }
                // The cancelled check is made under the same lock that cancel takes for notifyAll,
                // so a cancel is either seen here or wakes the wait. Otherwise the next attempt
                // starts after at most one second.
                synchronized (this) {
                    try {
                        if (!cancelled) {
                            wait(RECONNECT_DELAY_MS);
                        }
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            callbacks.onStopped();
        }

        /**
         * Takes the current socket and clears the field before closing it. A null socket is passed
         * on and ignored by closeQuietly.
         */
        private void closeSocket() {
            BluetoothSocket current = socket;
            socket = null;
            RtklibLocalSocketThread.closeQuietly(current);
        }
    }
}
