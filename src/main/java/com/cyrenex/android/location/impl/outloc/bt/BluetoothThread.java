/*
 * Runs one Bluetooth RFCOMM serial link to a remote device. run() connects, retrying every two
 * seconds, then reads text lines and hands each to BluetoothCallbacks until the link drops, after
 * which it reconnects; this repeats until cancel() stops it. Data flows the other way through
 * writeBinary, either directly or from a bounded queue that a helper thread drains. A second
 * helper thread sends a fixed heartbeat packet when no RTCM data has been written for a while, and
 * the constructor starts both helpers before run() is called. The socket, streams and state are
 * shared across these threads under the object's lock, and state changes are posted on the default
 * PopEventBus.
 */
package com.cyrenex.android.location.impl.outloc.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.location.api.WzException;
import com.cyrenex.android.location.api.outloc.WzSdkControllerListener;
import com.cyrenex.android.location.impl.EventTypeConstants;
import com.cyrenex.android.location.impl.LogCodeEnum;
import com.cyrenex.android.location.impl.WzLogStreamUtils;
import com.cyrenex.android.location.impl.WzSdkSetting;
import com.cyrenex.android.location.impl.outloc.RtcmSnippet;
import com.cyrenex.android.location.impl.outloc.rtk.RtklibLocalSocketThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class BluetoothThread extends Thread {
    static final String LOG_TAG = BluetoothThread.class.getSimpleName();
    /**
     * Values of state; the constructor sets IDLE, and setState posts an event only for CONNECTING,
     * CONNECTED and RECONNECTING.
     */
    public final static int STATE_IDLE = 0;
    public final static int STATE_CONNECTING = 1;
    public final static int STATE_CONNECTED = 2;
    public final static int STATE_WAITING = 3; // not in use
    public final static int STATE_RECONNECTING = 4;

    /**
     * The standard Serial Port Profile service UUID, used by connect() to open the RFCOMM socket.
     */
    private final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Pause between failed connect attempts in connectWithRetry; the notifyAll in cancel() ends it
     * early.
     */
    public final static int RECONNECT_TIMEOUT_MS = 2000;

    /**
     * The heartbeat thread sends a packet once this long, 85 seconds, has passed since
     * lastRtcmWriteTime.
     */
    private final static long HEARTBEAT_INTERVAL_MS = 85 * 1000;

    private final BluetoothAdapter adapter;

    private final BluetoothDevice device;
    /**
     * Set only by a successful connect() and nulled when a connect attempt fails; cancel() closes
     * but does not clear it.
     */
    private BluetoothSocket socket;
    /**
     * Both streams start as dummy streams and go back to them whenever a connect or the read loop
     * fails, so they are never null.
     */
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Changed only through setState; writeBinary and sendCommand write only when it is
     * STATE_CONNECTED.
     */
    private int state;
    /**
     * Set by the first CONNECTED transition, so later ones are posted as system reconnects rather
     * than user connects.
     */
    private boolean hasConnected;

    /**
     * Volatile because both helper threads read it without the lock; cancel() sets it and nothing
     * clears it.
     */
    private volatile boolean stopped;

    /**
     * While set, the read loop polls instead of reading, and terminalReadSkipped records that the
     * loop has seen the flag, which stops DebugInputStream faking newlines.
     */
    private boolean disableTerminalRead;
    private boolean terminalReadSkipped;

    /**
     * Enables hex logging of each byte passing through DebugInputStream and DebugOutputStream.
     */
    private boolean debugBluetoothIO;
    /**
     * Blocks writeRtcm, and so the heartbeat too, but not the queue thread, which calls
     * writeBinary directly.
     */
    private boolean disableRtcmWrite;

    private BluetoothCallbacks callbacks;

    /**
     * Zero until the first RTCM write, which keeps the heartbeat thread idle until then.
     */
    private long lastRtcmWriteTime;

    /**
     * Opened only when WzSdkSetting.LOG_ORIGINAL_DATA is on, and closed by the heartbeat thread
     * when it exits.
     */
    private OutputStream rtcmHeartBeatStream = null;

    private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");

    /**
     * Holds up to 80 snippets; asynchronousWriteRtcm fills it and the queue thread drains it.
     */
    BlockingQueue<RtcmSnippet> rtcmQueue = new ArrayBlockingQueue<>(80);

    /**
     * Zero in connectTime means no period start is recorded yet, so the next failed connect sets
     * it.
     */
    private long connectTime = 0;
    private long exceptionTime = 0;
    private long totalUnconnectedTime = 0;
    /**
     * Unconnected time is measured from connectTime, which is the last successful connect or, if
     * none yet or the link was lost since, the first failed one.
     */
    private long unconnectedTimeoutMs = 300 * 1000; // 5 minutes without a connection closes the SDK

    /**
     * When null, connectWithRetry skips the unconnected-time tracking and never asks to close the
     * SDK.
     */
    private WzSdkControllerListener controllerListener;

    public void setDebugBluetoothIO(boolean debugBluetoothIO) {
        this.debugBluetoothIO = debugBluetoothIO;
    }

    /**
     * The address goes to BluetoothAdapter.getRemoteDevice; the queue and heartbeat threads start
     * here, before run(), and each runs until cancel() sets stopped.
     */
    public BluetoothThread(String address, BluetoothCallbacks callbacks, WzSdkControllerListener controllerListener) {
        this.callbacks = callbacks;
        this.inputStream = RtklibLocalSocketThread.DummyInputStream.instance;
        this.outputStream = RtklibLocalSocketThread.DummyOutputStream.instance;
        this.state = STATE_IDLE;
        this.hasConnected = false;
        this.stopped = false;

        adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        this.controllerListener = controllerListener;

        startRtcmQueueThread();
        startHeartBeat();

        if (WzSdkSetting.LOG_ORIGINAL_DATA) {
            rtcmHeartBeatStream = WzLogStreamUtils.createNtripHeartBeat();
        }
    }


    /**
     * Each drain waits at most a second, so the thread ends about a second after cancel(); a
     * failed write is ignored and the loop carries on with the next snippet.
     */
    private void startRtcmQueueThread() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                while (!stopped) {
                    try {
                        drainRtcmQueue();
                    } catch (IOException e) {
                    }
                }
            }
        }).start();
    }

    /**
     * Waits for the first RTCM write, then writes the heartbeat through writeRtcm whenever
     * HEARTBEAT_INTERVAL_MS passes with no RTCM write.
     */
    private void startHeartBeat() {
        new Thread(new Runnable() {

            @Override
            public void run() {

                // Fixed nine-byte packet, built once and resent unchanged on every heartbeat.
                byte[] heartBeatBytes = new byte[9];
                int i = 0;
                heartBeatBytes[i++] = Integer.valueOf("00111110", 2).byteValue(); //ID
                heartBeatBytes[i++] = Integer.valueOf("11111111", 2).byteValue(); //网络code
                heartBeatBytes[i++] = Integer.valueOf("11111111", 2).byteValue(); //站点号
                heartBeatBytes[i++] = Integer.valueOf("00000100", 2).byteValue(); //数据类型(Reserve=0;RTCM3.2=4)
                heartBeatBytes[i++] = (byte) "0".charAt(0); //数据长度                  必须4位
                heartBeatBytes[i++] = (byte) "0".charAt(0); //数据长度
                heartBeatBytes[i++] = (byte) "0".charAt(0); //数据长度
                heartBeatBytes[i++] = (byte) "0".charAt(0); //数据长度
                heartBeatBytes[i++] = Integer.valueOf("00000000", 2).byteValue(); //心跳包数据长度固定为0

                while (!stopped) {

                    // Until any RTCM has been written, checks again once a second.
                    if (lastRtcmWriteTime == 0) {
                        try {
                            Thread.sleep(1000);
                            continue;
                        } catch (Exception e) {
                        }
                    }

                    long curTime = System.currentTimeMillis();

                    // With the last write at 100000 ms and now at 190000, 90000 exceeds 85000, so
                    // a heartbeat goes out; at 150000 the else branch sleeps 100000 + 85000 -
                    // 150000 = 35000 ms instead.
                    if (curTime - lastRtcmWriteTime > HEARTBEAT_INTERVAL_MS) {
                        try {
                            writeRtcm(heartBeatBytes, 0, heartBeatBytes.length);
                            // After a send the thread sleeps a full interval, and any RTCM written
                            // meanwhile moves lastRtcmWriteTime forward and puts off the next
                            // heartbeat.
                            Thread.sleep(HEARTBEAT_INTERVAL_MS);

                            PopEventBus.debug(" =====Start HeartBeat=====");
                            rtcmHeartBeatStream.write(("=====Start HeartBeat===== " + timeFormat.format(new Date()) + "\n").getBytes());
                        } catch (Exception e) {
                            // Any failure in the send or its logging costs a one-second pause
                            // before the loop checks again.
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e1) {
                                continue;
                            }
                        }

                    } else {
                        try {
                            Thread.sleep(lastRtcmWriteTime + HEARTBEAT_INTERVAL_MS - curTime);
                        } catch (InterruptedException e) {
                        }
                        continue;
                    }
                }

                // Reached only after stopped is seen, so the heartbeat log is closed once.
                try {
                    if (null != rtcmHeartBeatStream) {
                        rtcmHeartBeatStream.close();
                        rtcmHeartBeatStream = null;
                    }
                } catch (Exception e) {
                }

            }

        }).start();
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Clearing terminalReadSkipped makes DebugInputStream fake newlines again until the read loop
     * next sees the flag.
     */
    public void setDisableTerminalRead(boolean disableTerminalRead) {
        this.disableTerminalRead = disableTerminalRead;
        this.terminalReadSkipped = false;
    }

    public void setDisableRtcmWrite(boolean disableRtcmWrite) {
        this.disableRtcmWrite = disableRtcmWrite;
    }

    /**
     * Synchronized so the state, hasConnected and the event chosen from them change together.
     */
    private synchronized void setState(int state) {
        this.state = state;

        MessageEvent messageEvent = null;
        switch (state) {
            case STATE_CONNECTING:
                messageEvent = new MessageEvent(EventTypeConstants.TYPE_BLUETOOTH_CONNECTING_BY_USER);
                break;
            case STATE_CONNECTED:
                if (hasConnected) {
                    messageEvent = new MessageEvent(EventTypeConstants.TYPE_BLUETOOTH_CONNECTED_BY_SYS);
                } else {
                    messageEvent = new MessageEvent(EventTypeConstants.TYPE_BLUETOOTH_CONNECTED_BY_USER);
                    hasConnected = true;
                }
                break;
            case STATE_RECONNECTING:
                messageEvent = new MessageEvent(EventTypeConstants.TYPE_BLUETOOTH_RECONNECTING_BY_SYS);
        }

        if (messageEvent != null) {
            PopEventBus.getDefault().post(messageEvent);
        }
    }

    /**
     * Thrown by checkNotStopped to unwind connectWithRetry and transferDataLoop up to run() once
     * cancel() has been called.
     */
    class StopSignalException extends Exception {

        private static final long serialVersionUID = 1L;

        private StopSignalException() {
        }

    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception propagates unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    /**
     * Reads its owner's flags on every byte, and only the single-byte read is overridden, so array
     * reads go through it one byte at a time via InputStream's default.
     */
    public static class DebugInputStream extends InputStream {
        private InputStream in;
        private String prefix;
        private BluetoothThread owner;

        public DebugInputStream(InputStream in, String prefix, BluetoothThread owner) {
            this.in = in;
            this.prefix = prefix;
            this.owner = owner;
        }

        @Override
        public int read() {
            // While reads are disabled and the loop has not yet noticed, returns a newline byte
            // without touching the wrapped stream.
            if (owner.disableTerminalRead) {
                if (!owner.terminalReadSkipped) {
                    // report a newline while terminal reads are disabled
                    return 10;
                }
            }
            int ret;
            try {
                ret = in.read();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
            if (owner.debugBluetoothIO) {
                // Masking with 0xff logs an end of stream (-1) as ff.
                Log.d(LOG_TAG, prefix + Integer.toHexString(ret & 0xff));
            }
            return ret;
        }
    }

    /**
     * Only the single-byte write is overridden, so array writes reach the wrapped stream a byte at
     * a time, and an IOException escapes undeclared through sneakyThrow.
     */
    public static class DebugOutputStream extends OutputStream {
        private OutputStream out;
        private String prefix;
        private BluetoothThread owner;

        public DebugOutputStream(OutputStream out, String prefix, BluetoothThread owner) {
            this.out = out;
            this.prefix = prefix;
            this.owner = owner;
        }

        @Override
        public void write(int oneByte) {
            if (owner.debugBluetoothIO) {
                Log.d(LOG_TAG, prefix + Integer.toHexString(oneByte & 0xff));
            }
            try {
                out.write(oneByte);
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }
    }

    //posts to eventBus
    private void postLogEvent(LogCodeEnum code, int globeEventCode) {
        MessageEvent messageEvent = new MessageEvent(globeEventCode);
        PopEventBus.getDefault().post(messageEvent);
    }

    /**
     * Sets stopped under the lock, so checkNotStopped sees it. Closing the socket makes a blocked
     * read in transferDataLoop fail, and notifyAll wakes connectWithRetry from its wait; the
     * helper threads see stopped on their next loop.
     */
    public void cancel() {
        postLogEvent(LogCodeEnum.BLUETOOTH_DISCONNECTING_BY_USER, EventTypeConstants.TYPE_BLUETOOTH_DISCONNECTING_BY_USER);
        synchronized (this) {
            stopped = true;
            if (null != socket) {
                try {
                    // Called only while a socket is held; a failed connect() sets socket to null,
                    // so a cancel during reconnecting skips onStopped.
                    callbacks.onStopped();
                    socket.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "close() of connect socket failed", e);
                }
            }
            notifyAll();
        }
    }

    /**
     * The synchronous path, used by callers and by the heartbeat; an exception from writeBinary
     * reaches the caller and leaves lastRtcmWriteTime unchanged.
     */
    public void writeRtcm(byte[] buffer, int offset, int count) {
        if (!disableRtcmWrite) {
            writeBinary(buffer, offset, count);
            // Also updated when writeBinary dropped the data because the link was down.
            lastRtcmWriteTime = System.currentTimeMillis();

            PopEventBus.debug("Ntrip write stream success. count=" + count);
        }
    }

    /**
     * add does not block; when all 80 slots are full it throws IllegalStateException, and then the
     * whole backlog is discarded, the new snippet with it.
     */
    public void asynchronousWriteRtcm(RtcmSnippet rtcm) {
        try {
            rtcmQueue.add(rtcm);
            PopEventBus.debug("Ntrip write to Queue. Size=" + rtcmQueue.size());
        } catch (IllegalStateException e) {
            rtcmQueue.clear();
            PopEventBus.debug("Ntrip clear the Queue.");
        }
    }

    /**
     * Snippets taken while disconnected are dropped by writeBinary; an exception from the write
     * propagates to the loop in startRtcmQueueThread.
     */
    private void drainRtcmQueue() throws IOException {
        try {
            // Waits at most a second for a snippet, so the loop sees stopped after cancel().
            RtcmSnippet rtcm = rtcmQueue.poll(1, TimeUnit.SECONDS);
            if (null != rtcm) {
                PopEventBus.debug("Ntrip read from Queue. Size=" + rtcmQueue.size()
                        + " rtcm time: " + timeFormat.format(new Date(rtcm.getCreateTime())));
                writeBinary(rtcm.getBuffer(), rtcm.getOffset(), rtcm.getCount());
                lastRtcmWriteTime = System.currentTimeMillis();

                PopEventBus.debug("Ntrip read from Queue and RTCM count=" + rtcm.getCount());
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * State is checked and the stream captured under the lock, but the write runs outside it, so a
     * slow write does not hold up cancel() or connect(). When not connected the data is dropped
     * without an exception.
     */
    public void writeBinary(byte[] buffer, int offset, int count) {
        OutputStream outStream = null;
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                PopEventBus.debug("Bluetooth write() error: not connected.");
                Log.e(LOG_TAG, " ============== Bluetooth write() error: not connected. ===================");
                return;
            }
            outStream = outputStream;
        }
        try {
            // A write failure leaves as an undeclared IOException through sneakyThrow, so callers
            // need no throws clause.
            outStream.write(buffer, offset, count);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        PopEventBus.debug("Bluetooth write() succeed.");
    }

    /**
     * Nothing is sent while disconnected, and any write failure becomes a WzException with
     * ERROR_BLUETOOTH.
     */
    public void sendCommand(String cmd) {
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                return;
            }
        }
        // Encodes with the platform default charset.
        byte[] buffer = cmd.getBytes();
        try {
            writeBinary(buffer, 0, buffer.length);
        } catch (Exception e) {
            throw new WzException(WzException.ErrorEnum.ERROR_BLUETOOTH);
        }
        PopEventBus.debug("Bluetooth write " + cmd + " succeed.");
    }

    /**
     * Synchronized so the check pairs with cancel(), which sets stopped under the same lock.
     */
    private synchronized void checkNotStopped() throws StopSignalException {
        if (stopped) {
            throw new StopSignalException();
        }
    }

    /**
     * The blocking newSocket.connect() runs outside the lock so cancel() is not held up. On
     * success the socket and streams are published and the unconnected clock restarts; on failure
     * the half-open socket is closed, the dummy streams come back and the exception is rethrown.
     */
    private void connect() throws IOException {
        if (!adapter.isEnabled()) {
            throw new IOException("Bluetooth disabled");
        }
        BluetoothSocket newSocket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
        try {
            newSocket.connect();
            synchronized (this) {
                socket = newSocket;
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                connectTime = System.currentTimeMillis();
                totalUnconnectedTime = 0;
                PopEventBus.debug("Start  connect Bluetooth ........ connectTime  " + connectTime);
            }

        } catch (IOException e) {
            synchronized (this) {
                PopEventBus.debug("Bluetooth connect() failed: " + e.getLocalizedMessage());

                try {
                    newSocket.close();
                } catch (IOException e2) {
                    Log.e(LOG_TAG, "mSocket.close() failed: " + e2.getLocalizedMessage());
                }

                socket = null;
                inputStream = RtklibLocalSocketThread.DummyInputStream.instance;
                outputStream = RtklibLocalSocketThread.DummyOutputStream.instance;
            }
            throw e;

        }
        PopEventBus.debug("Bluetooth connect() succeed");

    }

    /**
     * Returns only after connect() succeeds, or ends by StopSignalException; each failure updates
     * the unconnected time and then waits RECONNECT_TIMEOUT_MS.
     */
    private void connectWithRetry() throws StopSignalException {
        boolean connected = false;
        while (!connected) {
            try {
                connect();
                connected = true;
            } catch (IOException e) {
                synchronized (this) {
                    if (null != controllerListener) {
                        // A zero here means this failure starts the unconnected period, after a
                        // lost link or on the very first attempt.
                        if (connectTime == 0) {
                            connectTime = System.currentTimeMillis();

                            PopEventBus.debug("IOException  connectTime == 0" + connectTime);
                        }
                        exceptionTime = (System.currentTimeMillis());
                        if (exceptionTime > connectTime) {
                            totalUnconnectedTime = exceptionTime - connectTime;
                        }
                        PopEventBus.debug("BluetoothThread  Exception   exceptionTime " + exceptionTime + "connectTime   ="
                                + connectTime + "   totalUnConnectTime  " + totalUnconnectedTime);

                        // When a link is lost at t, the first failure sets connectTime to t, and a
                        // failure at t + 301000 gives 301000, over the 300000 limit, so the
                        // controller is asked to close the SDK.
                        if (totalUnconnectedTime > unconnectedTimeoutMs) {
                            PopEventBus.debug("BluetoothThread  UnConnect   TimeOut  :  UnConnect_Time  " + totalUnconnectedTime);
                            totalUnconnectedTime = 0;
                            controllerListener.wzColseSdk();
                        }
                    }

                    // Checked before waiting so a cancel() that came during connect() is not
                    // delayed by a full wait; wait() releases the lock so cancel() can take it and
                    // notify.
                    checkNotStopped();
                    try {
                        // Each wait posts RECONNECTING again; a notifyAll from cancel() ends it
                        // early and the check after it turns that into StopSignalException.
                        setState(STATE_RECONNECTING);
                        wait(RECONNECT_TIMEOUT_MS);
                        checkNotStopped();
                    } catch (InterruptedException e1) {
                        checkNotStopped();
                    }
                }
            }
        }
    }

    /**
     * Returns normally when the link fails, so run() can reconnect, and throws StopSignalException
     * only after cancel(). A StopSignalException raised inside the loop is caught below too, so
     * the socket is still closed before checkNotStopped rethrows.
     */
    private void transferDataLoop() throws StopSignalException {

        OutputStream originalLogStream = null;
        try {
            if (WzSdkSetting.LOG_ORIGINAL_DATA) {
                originalLogStream = WzLogStreamUtils.createNmeaLogStream();
            }
            // Decodes with the platform default charset and wraps the stream captured now, that
            // is, the socket stream from the last connect().
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            PopEventBus.debug("Bluetooth transferDataLoop() before readLine loop.");
            for (; ; ) {
                // While terminal reads are disabled, poll once a second and mark the skip so
                // DebugInputStream stops faking newlines; a stop ends the poll.
                if (disableTerminalRead) {
                    try {
                        checkNotStopped();
                        terminalReadSkipped = true;
                        Thread.sleep(1000);
                        continue;
                    } catch (InterruptedException e) {
                        continue;
                    }
                }
                String line = reader.readLine();
                if (null == line) {
                    PopEventBus.debug("Bluetooth transferDataLoop() readLine get null.");
                    // The catch below closes the socket, as after a failed read.
                    throw new IOException("Bluetooth stream ended");
                }
                PopEventBus.debug("Bluetooth transferDataLoop() readLine get data succeed.");
                PopEventBus.debug(line);
                if (WzSdkSetting.LOG_ORIGINAL_DATA && originalLogStream != null) {
                    originalLogStream.write((line + "\n").getBytes());
                }
                // The callback runs on this thread, so a slow receiver delays the next read and
                // the stop check after it.
                callbacks.receivedLine(line);
                checkNotStopped();
            }
        } catch (Exception e) {
            e.printStackTrace();
            PopEventBus.debug("Bluetooth transferDataLoop() get exception.", e);
            synchronized (this) {
                try {
                    // socket is not null here, since this loop is reached only after connect()
                    // succeeded and only a failed connect clears it.
                    socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                inputStream = RtklibLocalSocketThread.DummyInputStream.instance;
                outputStream = RtklibLocalSocketThread.DummyOutputStream.instance;
                // Rethrows as StopSignalException when cancel() caused the failure; otherwise
                // falls through and returns to run() to reconnect.
                checkNotStopped();
            }
        } finally {
            // The NMEA log stream is opened per connection and closed on every way out of the
            // loop.
            if (originalLogStream != null) {
                try {
                    originalLogStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return;
    }

    /**
     * Connects, reports, reads until the link drops, reports the loss and repeats. Only
     * StopSignalException ends the loop, after which the DISCONNECTED_BY_USER event is posted.
     */
    @Override
    public void run() {
        Log.i(LOG_TAG, "BEGIN BluetoothToLocalSocket-BT");
        setName("BluetoothToLocalSocket-BT");

        try {
            // CONNECTING is posted only once; every later failed attempt posts RECONNECTING from
            // connectWithRetry.
            setState(STATE_CONNECTING);
            for (; ; ) {
                connectWithRetry();

                // The state is set before onConnected, so a write made from that callback already
                // passes writeBinary's check.
                setState(STATE_CONNECTED);
                callbacks.onConnected();

                transferDataLoop();
                // The first failed reconnect starts the unconnected time anew.
                connectTime = 0;

                // From here until the next successful connect, writeBinary drops every write.
                setState(STATE_RECONNECTING);
                callbacks.onConnectionLost();
            }
        } catch (StopSignalException e) {
            postLogEvent(LogCodeEnum.BLUETOOTH_DISCONNECTED_BY_USER, EventTypeConstants.TYPE_BLUETOOTH_DISCONNECTED_BY_USER);
            Log.i(LOG_TAG, "BluetoothThread stopped!");
        }
    }

}
