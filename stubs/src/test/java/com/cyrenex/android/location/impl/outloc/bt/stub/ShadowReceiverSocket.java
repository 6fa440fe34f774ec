/*
 * Part of the stand-in for a Bluetooth GNSS receiver (see BluetoothReceiver): a Robolectric shadow
 * of android.bluetooth.BluetoothSocket, registered for every test in
 * src/test/resources/robolectric.properties (shadows=...). It keeps Robolectric's piped streams
 * and hands each socket the SDK connects to the BluetoothReceiver attached at the socket's remote
 * address. A connect with no receiver attached, or one that refuses connections, fails with an
 * IOException as a real RFCOMM connect does. As on a device, a read fails with an IOException once
 * the socket is closed or the receiver dropped the connection (never -1), and so does a write to a
 * closed socket (Robolectric's own shadow leaves the pipes open after close()).
 */
package com.cyrenex.android.location.impl.outloc.bt.stub;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class ShadowReceiverSocket extends ShadowBluetoothSocket {

    @RealObject
    private BluetoothSocket realSocket;

    private volatile boolean closed;
    private volatile BluetoothReceiver receiver;
    private InputStream input;
    private OutputStream output;

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (closed) {
            throw new IOException("socket closed");
        }
        // Each connect goes to the BluetoothReceiver registered at the remote address and returns
        // as soon as it accepts. A real socket instead opens an RFCOMM channel found through its
        // UUID or channel number, and that may block for seconds; no UUID, channel or timeout
        // plays any part here.
        BluetoothReceiver receiver = BluetoothReceiver.at(realSocket.getRemoteDevice().getAddress());
        if (receiver == null || receiver.refusing()) {
            throw new IOException("read failed, socket might closed or timeout, read ret: -1");
        }
        super.connect();
        this.receiver = receiver;
        receiver.accept(this);
    }

    @Implementation
    @Override
    protected synchronized InputStream getInputStream() {
        if (input == null) {
            input = new FilterInputStream(super.getInputStream()) {
                @Override
                public int read() throws IOException {
                    return check(super.read());
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return check(super.read(b, off, len));
                }
            };
        }
        return input;
    }

    @Implementation
    @Override
    protected synchronized OutputStream getOutputStream() {
        if (output == null) {
            output = new FilterOutputStream(super.getOutputStream()) {
                @Override
                public void write(int b) throws IOException {
                    checkOpen();
                    out.write(b);
                    out.flush();
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    checkOpen();
                    out.write(b, off, len);
                    // A socket sends at once; unflushed pipe data waits up to 1 s for the reader.
                    out.flush();
                }
            };
        }
        return output;
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        closed = true;
        super.close();
        // Ends a read the SDK has pending (it then sees the closed socket).
        endInput();
        BluetoothReceiver r = receiver;
        if (r != null) {
            r.closed(this);
        }
    }

    /** Closes the receiver's end of what the SDK reads; a pending read returns. */
    void endInput() {
        try {
            getInputStreamFeeder().close();
        } catch (IOException e) {
        }
    }

    private int check(int ret) throws IOException {
        if (ret < 0) {
            throw new IOException("bt socket closed, read return: " + ret);
        }
        return ret;
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("bt socket closed");
        }
    }
}
