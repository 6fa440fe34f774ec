/*
 * One thread owns a server socket under a fixed name and serves engine connections one at a time:
 * it accepts, reads until the engine closes, then accepts again. Subclasses get the engine's bytes
 * through onDataReceived on this thread. Any other thread may call write, which goes through the
 * volatile toEngine stream. cancel may be called from any thread and ends the loop.
 */
package com.cyrenex.android.location.impl.outloc.rtk;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves the local socket the engine connects to for one stream: what the engine writes goes to
 * {@link #onDataReceived}, what {@link #write} gets goes to the engine. Until the engine connects,
 * and after it leaves, writes are dropped.
 */
public abstract class RtklibLocalSocketThread extends Thread {

    private static final String TAG = "RtklibLocalSocketThread";

    /** A stream with nothing in it: every read is end of stream. */
    public static final class DummyInputStream extends InputStream {
        public static final DummyInputStream instance = new DummyInputStream();

        private DummyInputStream() {
        }

        @Override
        public int read() {
            return -1;
        }

        @Override
        public int read(byte[] buffer, int offset, int count) {
            return -1;
        }
    }

    /** A stream that discards what is written to it. */
    public static final class DummyOutputStream extends OutputStream {
        public static final DummyOutputStream instance = new DummyOutputStream();

        private DummyOutputStream() {
        }

        @Override
        public void write(int b) {
        }

        @Override
        public void write(byte[] buffer, int offset, int count) {
        }
    }

    private final String socketName;
    private volatile boolean cancelled;
    private volatile LocalServerSocket serverSocket;
    private volatile LocalSocket socket;
    /**
     * Points at the live connection's output only between accept and the end of that connection.
     * The rest of the time it is the discarding stream, which is how writes get dropped.
     */
    private volatile OutputStream toEngine = DummyOutputStream.instance;

    protected RtklibLocalSocketThread(String socketName) {
        this.socketName = socketName;
    }

    /** Data the engine wrote, for the device. */
    protected abstract void onDataReceived(byte[] buffer, int offset, int count);

    /** Hands device data to the engine; dropped while the engine is not connected. */
    public void write(byte[] buffer, int offset, int count) {
        try {
            toEngine.write(buffer, offset, count);
        } catch (IOException e) {
            Log.w(TAG, "write to engine failed: " + e.getMessage());
        }
    }

    public void cancel() {
        cancelled = true;
        closeSocket();
        // The server is read into a local once, since run assigns it on another thread. If run
        // never bound one, only the flag and the connection close take effect.
        LocalServerSocket server = serverSocket;
        if (server != null) {
            // accept() does not return on close() alone: connect once to wake it.
            try {
                LocalSocket waker = new LocalSocket();
                waker.connect(new LocalSocketAddress(socketName));
                waker.close();
            } catch (IOException e) {
                Log.w(TAG, "wake failed: " + e.getMessage());
            }
            // The server is closed only after the wake, so that accept can still take the waking
            // connection.
            closeQuietly(server);
        }
    }

    @Override
    public void run() {
        try {
            serverSocket = new LocalServerSocket(socketName);
        } catch (IOException e) {
            Log.e(TAG, "cannot serve " + socketName + ": " + e.getMessage());
            // If binding fails, the thread ends at once and write stays on the discarding stream
            // for good.
            return;
        }
        byte[] buffer = new byte[4096];
        while (!cancelled) {
            try {
                socket = serverSocket.accept();
                // A connection accepted after cancel is the waking one, or one that arrived too
                // late. The finally block closes it unused.
                if (cancelled) {
                    break;
                }
                InputStream fromEngine = socket.getInputStream();
                toEngine = socket.getOutputStream();
                int count;
                // Blocks until the engine sends data. End of stream means the engine left, and the
                // outer loop goes back to accept.
                while ((count = fromEngine.read(buffer)) != -1) {
                    onDataReceived(buffer, 0, count);
                }
            } catch (IOException e) {
                // IOExceptions after cancel are expected, because cancel closes the sockets, so
                // they are not logged.
                if (!cancelled) {
                    Log.w(TAG, "engine connection ended: " + e.getMessage());
                }
            } finally {
                // Reset before the close so that concurrent writes switch to the discarding
                // stream.
                toEngine = DummyOutputStream.instance;
                closeSocket();
            }
        }
    }

    private void closeSocket() {
        LocalSocket current = socket;
        socket = null;
        closeQuietly(current);
    }

    /** Closes a socket if there is one; a failure is only logged. */
    static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed: " + e.getMessage());
            }
        }
    }
}
