/*
 * Streams RTCM correction data from an NTRIP caster over a plain TCP socket on its own background
 * thread and hands each received chunk to a registered callback. The constructor starts the
 * thread, which idles until start() and then runs one connection session after another in
 * streamFromNtrip, pausing 500 ms between them, until stop(). A session connects, sends an NTRIP
 * v1 GET request and a GGA position sentence, checks the caster's status line, then forwards
 * everything after the headers. runningStatus, ggaSent and the socket streams are shared between
 * this thread and callers of start, stop and sendGga.
 */
package com.cyrenex.android.location.impl.outloc;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.location.api.outloc.WzNtripSetting;
import com.cyrenex.android.location.impl.EventTypeConstants;
import com.cyrenex.android.location.impl.WzLogStreamUtils;
import com.cyrenex.android.location.impl.WzSdkSetting;
import com.cyrenex.android.location.impl.WzUtils;
import com.cyrenex.android.location.impl.outloc.nmea.parser.GGAParser;
import com.cyrenex.android.location.impl.outloc.nmea.util.Position;
import com.cyrenex.android.location.impl.outloc.rtcm.WzRtcmChangedCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RtcmFetchAlgorithm implements Runnable {
    private final static String TAG = "RtcmFetchAlgorithm";
    /**
     * Formats the timestamp at the start of each size-log line and is shared by all instances.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
    /**
     * Status-line prefixes matched against the start of the first response chunk; they are 10, 18
     * and 25 characters long.
     */
    private static final String ICY_OK_LINE = "ICY 200 OK";
    private static final String SOURCETABLE_OK_LINE = "SOURCETABLE 200 OK";
    private static final String UNAUTHORIZED_LINE = "HTTP/1.0 401 Unauthorized";
    /**
     * Direction tags written into size-log lines and event payloads: IN_NTRIP for bytes read from
     * the caster, OUT_NTRIP for bytes sent to it.
     */
    public static final String IN_NTRIP = "IN_NTRIP";
    public static final String OUT_NTRIP = "OUT_NTRIP";
    private Context context;
    private WzRtcmChangedCallback rtcmCallback;

    /**
     * Lifecycle values for runningStatus. CREATED holds the thread idle, STARTED runs sessions,
     * and STOPPED ends both the session read loop and the thread's outer loop.
     */
    public static final int RUNNING_STATUS_CREATED = 1;
    public static final int RUNNING_STATUS_STARTED = 2;
    public static final int RUNNING_STATUS_STOPPED = 3;
    /**
     * volatile because start and stop write it from caller threads while the worker thread polls
     * it.
     */
    private volatile int runningStatus = RUNNING_STATUS_CREATED;
    /**
     * Per-session connection objects, opened in streamFromNtrip and closed and nulled in its
     * finally block; a null socketOutput is what makes sendToNtrip do nothing between sessions.
     */
    private Socket socket = null;
    private InputStream socketInput = null;
    private OutputStream socketOutput = null;
    private String ntripVersion = "ntripv1";
    private WzNtripSetting ntripSetting;

    /**
     * Created only when null but closed and nulled at the end of every session, so each session
     * opens a new size log.
     */
    private OutputStream sizeLogStream = null;
    /**
     * Set by each successful send; the read loop applies its timeout breaks only while it is true
     * and clears it when one fires.
     */
    private volatile boolean ggaSent = false;
    /**
     * Set by the constructor and used for the GGA sentence sent after every connect.
     */
    private double latitude;
    private double longitude;

    public RtcmFetchAlgorithm(Context context, WzNtripSetting ntripSetting, double curLatitude, double curLongitude) {
        // Holds the application context rather than the one passed in, so this long-lived object
        // does not keep an Activity alive.
        this.context = context.getApplicationContext();
        this.ntripSetting = ntripSetting;
        this.latitude = curLatitude;
        this.longitude = curLongitude;
        // The worker starts at once and polls every second in the CREATED state, so no session
        // begins until start() is called.
        new Thread(this).start();

    }

    @Override
    public void run() {
        // Gives the worker thread a Looper, so code run on it that requires one, such as creating
        // a Handler, does not throw.
        Looper.prepare();
        //in case error is happing, and we need re-init the algorithm.
        while (runningStatus != RUNNING_STATUS_STOPPED) {
            try {
                if (runningStatus == RUNNING_STATUS_STARTED) {
                    // Returns when a session ends on stream close, a status error, a timeout break
                    // or stop; the 500 ms pause then spaces out reconnects.
                    streamFromNtrip();
                    Thread.sleep(500);
                } else {
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                // Connect failures and other exceptions from a session land here; the loop reports
                // them, waits 500 ms and reconnects unless stopped.
                Log.d(TAG, "chip diff location error!", e);
                PopEventBus.debug(e);
                WzUtils.sleepInMillis(500);
            }
        }
        Log.i(TAG, "WzOutLocationChipDiffAlgorithm stopped!");
    }

    public void start() {
        runningStatus = RUNNING_STATUS_STARTED;
    }

    /**
     * Takes effect at the next status check: a session blocked in read exits once the read returns
     * or its 20 s timeout fires, and an idle thread after its current sleep.
     */
    public void stop() {
        runningStatus = RUNNING_STATUS_STOPPED;
    }

    public void setWzRtcmChangedCallback(WzRtcmChangedCallback rtcmCallback) {
        this.rtcmCallback = rtcmCallback;
    }

    /**
     * Puts the given coordinates into a fixed GGA template through GGAParser and sends it with the
     * CRLF line ending NMEA uses. When no session is connected, sendToNtrip returns early and
     * nothing is sent.
     */
    public void sendGga(double latitude, double longitude) {
        GGAParser ggaParser = new GGAParser("$GPGGA,000001,3100.0000,N,12100.0000,E,1,8,1,0,M,-32,M,3,0*4B");
        ggaParser.setPosition(new Position(latitude, longitude));
        String ggaMsg = ggaParser.toString();
        String sourceStr = ggaMsg + "\r\n";
        sendToNtrip(sourceStr);
    }

    /**
     * Runs one session from connect to close. IOExceptions from connecting or from the streams
     * propagate to run() after the finally block has released everything.
     */
    private void streamFromNtrip() throws IOException {

        OutputStream logStream = null;
        try {
            if (WzSdkSetting.LOG_ORIGINAL_DATA) {
                logStream = WzLogStreamUtils.createNtripLogStream();

            }
            if (WzSdkSetting.LOG_ORIGINAL_DATA && sizeLogStream == null) {
                sizeLogStream = WzLogStreamUtils.createNtripSizeLogStream();
            }
            InetSocketAddress address = new InetSocketAddress(ntripSetting.getHost(), ntripSetting.getPort());
            socket = new Socket();
            long start = System.currentTimeMillis();
            PopEventBus.debug("Ntrip server begin connect ");
            // Waits at most 10 s for the TCP connect; a timeout throws and ends the session
            // through run()'s catch.
            socket.connect(address, 10000);
            PopEventBus.debug("Ntrip server end connect " + (System.currentTimeMillis() - start));
            if (socket.isConnected()) {
                // Each later read blocks at most 20 s before throwing SocketTimeoutException,
                // which the read loop counts.
                socket.setSoTimeout(20000);
                socketInput = socket.getInputStream();
                socketOutput = socket.getOutputStream();

                if (ntripVersion.equals("ntripv1")) {
                    // NTRIP v1 request: an HTTP/1.0 GET for the mountpoint, each header ended by
                    // CRLF and the whole request by an empty line.
                    String httpGet = "GET /" + ntripSetting.getMountpoint() + " HTTP/1.0\r\n";
                    String userAgent = ntripSetting == null ? "unknown" : ntripSetting.getNtripUserId() + "";
                    httpGet = httpGet + "User-Agent: NTRIP_QX TRACK_" + userAgent + "\r\n";
                    httpGet = httpGet + "Accept: */*\r\n";
                    httpGet = httpGet + "Connection: close\r\n";
                    if (ntripSetting.getUser() != null && ntripSetting.getUser().length() > 0) {
                        // No CRLF is added here because Base64.encodeToString without NO_WRAP ends
                        // its output with a line break, and the CRLF flag makes that break \r\n,
                        // which ends this header line.
                        httpGet = httpGet + "Authorization: Basic " + encodeBase64(ntripSetting.getUser() + ":" + ntripSetting.getPassword());
                    }
                    httpGet += "\r\n";
                    socketOutput.write(httpGet.getBytes());
                    // Credentials are masked before logging the request
                    Log.i(TAG, httpGet.replaceAll("Authorization: Basic [^\r\n]*", "Authorization: Basic ***"));
                } else {
                    Log.i(TAG, "This is a raw TCP/IP connection");
                }

                // The GGA goes out right after the request, before any response is read, and the
                // send sets ggaSent, which turns on the read-timeout checks below.
                sendGga(latitude, longitude);

                boolean isFirstLine = true;
                boolean hasReadHeaders = false;
                // lastReadEnd stays 0 until the first read completes, which keeps the timeout
                // checks off until then; readTimeOut counts back-to-back timeouts and resets after
                // any completed read.
                long lastRead = 0;
                long lastReadEnd = 0;
                int readTimeOut = 0;
                byte[] bytes = new byte[4096];
                int len;
                while (runningStatus != RUNNING_STATUS_STOPPED) {
                    try {
                        lastRead = System.currentTimeMillis();
                        long dLastRead = (lastRead - lastReadEnd);
                        if (lastReadEnd != 0 && this.ggaSent) {
                            // Ends the session after more than 150 s without a completed read, or
                            // after more than 6 back-to-back timeouts once headers are read.
                            // Example: with the 20 s socket timeout, timeouts at 20, 40 … 140 s
                            // bring readTimeOut to 7, so the loop breaks at about 140 s, before
                            // the 150 s rule applies.
                            if (dLastRead > 150 * 1000 || (hasReadHeaders && readTimeOut > 6)) {
                                PopEventBus.debug("Ntrip server break by read time out");
                                this.ggaSent = false;
                                break;
                            }
                        }
                        PopEventBus.debug("Ntrip server begin read. time=" + dLastRead);
                        // Every read reuses the same 4096-byte buffer, so dispatch and logging
                        // below must use len rather than the buffer size.
                        len = socketInput.read(bytes, 0, 4096);
                        readTimeOut = 0;
                        lastReadEnd = System.currentTimeMillis();
                        PopEventBus.debug("Ntrip server end read . time=" + (lastReadEnd - lastRead));
                    } catch (SocketTimeoutException e) {
                        // A timeout on a closed or output-shutdown socket ends the session;
                        // otherwise it is counted and the loop goes back to the timeout checks.
                        if (socket.isClosed() || socket.isOutputShutdown()) {
                            break;
                        }
                        PopEventBus.debug("Ntrip server SocketTimeoutException");
                        readTimeOut++;
                        continue;
                    }
                    // In case the socket has just been closed
                    if (len < 0) {
                        break;
                    } else if (len > 0) {
                        if (!hasReadHeaders) {
                            if (isFirstLine) {
                                // The first chunk that carries data is taken as the start of the
                                // response, so the status line must arrive within it.
                                String firstLine = new String(bytes, 0, len);
                                Log.i(TAG, "Ntrip received first line: " + firstLine);
                                PopEventBus.debug(firstLine);
                                int iLen = ICY_OK_LINE.length();
                                int sLen = SOURCETABLE_OK_LINE.length();
                                int unLen = UNAUTHORIZED_LINE.length();
                                // verifyHeader covers the longest of the three status strings, cut
                                // down to the bytes read. Example: with lengths 10, 18 and 25,
                                // maxLen is 25, or len when fewer than 25 bytes arrived.
                                int maxLen = iLen > sLen ? iLen : sLen;
                                maxLen = maxLen > unLen ? maxLen : unLen;
                                maxLen = maxLen > len ? len : maxLen;
                                String verifyHeader = new String(bytes, 0, maxLen);
                                // Unauthorized and source-table replies are posted as events and
                                // end the session, after which run() reconnects in 500 ms; any
                                // reply not starting with ICY 200 OK is posted as an unknown error
                                // and also ends it.
                                if (verifyHeader.startsWith(UNAUTHORIZED_LINE)) {
                                    PopEventBus.debug("=============NTRIP_UNAUTHORIZED ===========");
                                    PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_NTRIP_UNAUTHORIZED, UNAUTHORIZED_LINE, verifyHeader));
                                    break;
                                }
                                if (verifyHeader.startsWith(SOURCETABLE_OK_LINE)) {
                                    PopEventBus.debug("=============NTRIP_SOURCETABLE_200_OK ===========");
                                    PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_NTRIP_SOURCETABLE_200_OK, SOURCETABLE_OK_LINE, verifyHeader));
                                    break;
                                }
                                if (!verifyHeader.startsWith(ICY_OK_LINE)) {
                                    PopEventBus.debug("=============NO NTRIP_ICY_200_OK ===========");
                                    PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_NTRIP_UNKNOWN_ERROR, "Unknown Error", verifyHeader));
                                    break;
                                } else {
                                    PopEventBus.debug("=============NTRIP_ICY_200_OK ===========");
                                    // Only an ICY 200 OK reply lets the session go on to stream
                                    // data.
                                    PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_NTRIP_ICY_200_OK, ICY_OK_LINE, verifyHeader));
                                }

                                isFirstLine = false;
                            }
                            // Find the end of the headers (a row of "\r\n\r\n")
                            for (int i = 0; i < len - 3; i++) {
                                // The loop bound len - 3 keeps i + 3 inside the bytes read. Bytes
                                // after the blank line are the first RTCM data; for example, a
                                // terminator at i = 40 in a 100-byte read dispatches 56 bytes
                                // starting at offset 44.
                                if (bytes[i] == '\r' && bytes[i + 1] == '\n' && bytes[i + 2] == '\r' && bytes[i + 3] == '\n') {
                                    if (i + 4 < len) {
                                        // There is more data after the headers
                                        RtcmSnippet dataReceived = new RtcmSnippet(bytes, i + 4, len - (i + 4));
                                        dispatchSnippet(dataReceived);
                                    }
                                    break;
                                }
                            }
                            // After this first chunk, every later read is dispatched whole as RTCM
                            // data.
                            hasReadHeaders = true;
                        } else {
                            // Pass all other RTCM data on to the chip to give it the corrections.
                            RtcmSnippet dataReceived = new RtcmSnippet(bytes, 0, len);
                            dispatchSnippet(dataReceived);
                        }

                        if (WzSdkSetting.LOG_ORIGINAL_DATA && logStream != null) {
                            // The raw log receives the whole chunk, response headers included.
                            logStream.write(bytes, 0, len);
                        }
                        if (WzSdkSetting.LOG_ORIGINAL_DATA && sizeLogStream != null) {
                            // Each line holds a timestamp, a direction and a byte count; for
                            // example, a 512-byte read adds "<yyyyMMdd-HHmmss>,IN_NTRIP,512".
                            String sizeLog = dateFormat.format(new Date()) + "," + IN_NTRIP + "," + len + "\n";
                            sizeLogStream.write(sizeLog.getBytes());
                        }
                        // Posts an event of type 11 carrying the direction and byte count for
                        // every non-empty read.
                        PopEventBus.getDefault().post(new MessageEvent(11, IN_NTRIP, "" + len));
                    }
                }
                PopEventBus.debug(" Ntrip service quit. mRunningStatus=" + runningStatus);
            }
        } finally {
            // Closes what the session opened and nulls the fields so sendToNtrip stops writing.
            // Exceptions while closing are swallowed so they never replace an exception already
            // thrown by the session.
            try {
                if (socketInput != null) {
                    socketInput.close();
                    socketInput = null;
                }
                if (socketOutput != null) {
                    socketOutput.close();
                    socketOutput = null;
                }
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
                if (logStream != null) {
                    logStream.close();
                    logStream = null;
                }
                if (sizeLogStream != null) {
                    sizeLogStream.close();
                    sizeLogStream = null;
                }
            } catch (Exception e) {
                // do nothing
            }
        }

    }

    /**
     * Callback exceptions are reported and swallowed so a failing consumer does not end the
     * session; with no callback set, the data is dropped.
     */
    private void dispatchSnippet(final RtcmSnippet snippet) {
        if (this.rtcmCallback != null) {
            try {
                this.rtcmCallback.onRtcmDatachanged(snippet);
            } catch (Exception e) {
                PopEventBus.debug(e);
            }
        }
    }


    /**
     * Writes text to the caster while a session is connected; a write failure is logged and leaves
     * ggaSent as it was.
     */
    private void sendToNtrip(String data) {
        if (socketOutput == null) {
            return;
        }
        try {
            Log.i(TAG, "Send to Ntrip Server: " + data);
            PopEventBus.debug("====GGA Send to Ntrip Server " + data);
            socketOutput.write(data.getBytes());
            if (sizeLogStream != null) {
                String sizeLog = dateFormat.format(new Date()) + "," + OUT_NTRIP + "," + data.getBytes().length + "\n";
                sizeLogStream.write(sizeLog.getBytes());
            }
            socketOutput.flush();
            // Reached only after both the write and the flush have succeeded.
            this.ggaSent = true;
            PopEventBus.getDefault().post(new MessageEvent(11, OUT_NTRIP, "" + data.length()));
        } catch (IOException e) {
            Log.e(TAG, "send GGA to Ntrip server error.", e);
        }
    }


    /**
     * The user:password bytes use the platform default charset before encoding.
     */
    private String encodeBase64(String inputString) {
        // 把字符串转换为字节数组
        byte[] bytes = inputString.getBytes();
        // 把字节数组编码为 Base64 字符串
        return Base64.encodeToString(bytes, Base64.CRLF);
    }

}
