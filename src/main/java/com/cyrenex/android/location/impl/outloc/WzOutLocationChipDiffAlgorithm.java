/*
 * Reads positions and version messages from a GNSS receiver over Bluetooth and feeds it correction
 * data fetched from an NTRIP caster over TCP. The constructor starts a worker thread that idles
 * until start() sets the status to running. The worker then launches the Bluetooth thread once
 * and, whenever Bluetooth reports a link, calls connectNtrip, which blocks while it streams caster
 * data into the Bluetooth thread. On the Bluetooth side, validated $NAV lines trigger at most one
 * GGA position upload per minute through the same socket output stream, and those uploads arm a
 * read watchdog in connectNtrip. stop() ends both loops and cancels the Bluetooth thread.
 */
package com.cyrenex.android.location.impl.outloc;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.alibaba.pop.client.service.sdk.core.Track;
import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.location.api.WzLocationTech;
import com.cyrenex.android.location.api.outloc.WzChipDiffConfig;
import com.cyrenex.android.location.api.outloc.WzNtripSetting;
import com.cyrenex.android.location.api.outloc.WzSdkControllerListener;
import com.cyrenex.android.location.impl.EventTypeConstants;
import com.cyrenex.android.location.impl.WzLogStreamUtils;
import com.cyrenex.android.location.impl.WzSdkSetting;
import com.cyrenex.android.location.impl.WzUtils;
import com.cyrenex.android.location.impl.outloc.bt.BluetoothCallbacks;
import com.cyrenex.android.location.impl.outloc.bt.BluetoothThread;
import com.cyrenex.android.location.impl.outloc.nmea.NavProcessor;
import com.cyrenex.android.location.impl.outloc.nmea.NmeaProcessor;
import com.cyrenex.android.location.impl.outloc.nmea.parser.GGAParser;
import com.cyrenex.android.location.impl.outloc.nmea.parser.NAVParser;
import com.cyrenex.android.location.impl.outloc.nmea.util.Position;
import com.cyrenex.android.location.impl.outloc.rtcm.WzRtcmChangedCallback;
import com.cyrenex.android.location.impl.rpc.SDKService;
import com.cyrenex.android.net.POPClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WzOutLocationChipDiffAlgorithm implements WzOutLocationAlgorithm, Runnable {

    private static final int STATUS_START = 1;        // 启动状态
    private static final int STATUS_RUNNING = 2;      // 执行状态
    private static final int STATUS_STOP = 3;         // 停止状态

    private static final String LOG_TAG = "WzOutLocationChipDiff";

    private WzNtripSetting ntripSetting;

    private NmeaProcessor nmeaProcessor;
    private NavProcessor navProcessor;
    private Context context;
    private WzOutLocationChangedCallback locationChangedCallback;

    private BluetoothThread bluetoothThread;

    /**
     * Volatile because the worker thread polls it while start() and stop() write it from the
     * caller's thread; once the worker sees STATUS_STOP its loop ends, so a later start() does not
     * bring it back.
     */
    private volatile int runningStatus = STATUS_START;

    /**
     * Time of the last GGA that was written and flushed to the caster; it is zero until then, so
     * the first validated $NAV line after startup sends at once.
     */
    private long lastGgaSentTime;

    private Socket socket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    /**
     * Always "ntripv1" in this class, so connectNtrip always sends the HTTP request with the
     * mountpoint and optional Basic auth.
     */
    private String ntripVersion = "ntripv1";

    private Track track;

    /**
     * Starts true so no caster connection is tried before the Bluetooth callback reports a link;
     * onConnected clears it and onConnectionLost sets it, which also ends the read loop in
     * connectNtrip.
     */
    private boolean mConnectionLost = true;

    private POPClient popClient;
    private SDKService sdkService;
    private WzTerminalUpgrade terminalUpgrade;

    /**
     * Static and used from both the worker and the Bluetooth callback; SimpleDateFormat is not
     * thread-safe, so every use locks on it.
     */
    private static SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
    private static final String ICY_OK_RESPONSE = "ICY 200 OK";
    private static final String SOURCETABLE_OK_RESPONSE = "SOURCETABLE 200 OK";
    private static final String UNAUTHORIZED_RESPONSE = "HTTP/1.0 401 Unauthorized";

    private WzSdkControllerListener controllerListener;

    public static final String IN_NTRIP = "IN_NTRIP";
    public static final String OUT_NTRIP = "OUT_NTRIP";
    private WzRtcmChangedCallback rtcmChangedCallback;
    private WzChipDiffConfig config;

    /**
     * Opened lazily by connectNtrip and closed and nulled in its finally block, so each connection
     * attempt reopens it.
     */
    private OutputStream mNtripSizeLogOutputStream = null;

    /**
     * Set after a successful GGA write and cleared when the read watchdog ends a session; the
     * watchdog only applies once the caster has been sent a position.
     */
    private volatile boolean ggaSent = false;


    public WzOutLocationChipDiffAlgorithm(Context context, WzChipDiffConfig config, POPClient popClient
            , WzSdkControllerListener controllerListener) {
        // The application context keeps this long-lived object from holding an activity.
        this.context = context.getApplicationContext();
        this.config = config;
        this.ntripSetting = config.getWzNtripSetting();
        nmeaProcessor = new NmeaProcessor(WzLocationTech.CHIP_DIFF);
        navProcessor = new NavProcessor(WzLocationTech.CHIP_DIFF);
        this.popClient = popClient;
        this.sdkService = this.popClient.getProxy(SDKService.class);
        this.controllerListener = controllerListener;
        // The worker starts at once but only sleeps in STATUS_START until start() is called.
        new Thread(this).start();
    }

    @Override
    public void run(){

        Looper.prepare();
        boolean isFirst = true;
        // Each pass either idles or runs one caster session; connectNtrip returns only when the
        // session ends, after which the loop waits 500 ms and reconnects while Bluetooth is still
        // up.
        while (runningStatus != STATUS_STOP){
            try{
                // 执行中
                if (runningStatus == STATUS_RUNNING){
                    if (isFirst) {
                        // Bluetooth is started only on the first running pass; later passes rely
                        // on its callbacks to clear mConnectionLost again.
                        startBluetooth();
                        isFirst = false;
                    }
                    if(!mConnectionLost){
                        connectNtrip();
                    }
                    // 休息500毫秒
                    Thread.sleep(500);
                } else {
                    // 启动状态下,休息1秒钟
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                // Any failure, including a connect timeout or a refused caster connection, is
                // logged and followed by a 500 ms pause, so the loop keeps retrying until stopped.
                Log.d(LOG_TAG, "chip diff location error!", e);
                PopEventBus.debug( e);
                WzUtils.sleepInMillis(500);
            }
        }

        Log.i(LOG_TAG, "WzOutLocationChipDiffAlgorithm stopped!");

    }

    private synchronized void startBluetooth(){
        // stop() may have come after the worker saw STATUS_RUNNING: no thread that nothing cancels
        if (runningStatus == STATUS_STOP) return;
        BluetoothCallbacks callbacks = new BluetoothCallbacks() {
            @Override
            public void onConnected(){
                mConnectionLost = false;
                Log.i(LOG_TAG, "Bluetooth onConnected");
            }

            @Override
            public void onStopped(){
                Log.i(LOG_TAG, "Bluetooth onStopped");
            }

            @Override
            public void onConnectionLost(){
                mConnectionLost = true;
                Log.e(LOG_TAG, "Bluetooth onConnectionLost");
            }

            @Override
            public void receivedLine(String line){
                try {
                    // Only $NAV lines feed the position path; a line that fails navProcessor
                    // validation never triggers an upload.
                    if (line.startsWith("$NAV,")) {
                        boolean check = navProcessor.process(line);
                        long now = System.currentTimeMillis();
                        PopEventBus.debug("=======Verify GGA : " + check);
                        // Limits uploads to one per 60 s: with lastGgaSentTime at 100000 ms, a
                        // valid line at 150000 is skipped and one at 160001 sends. The time is
                        // only updated after a successful write, so lines that arrive while no
                        // caster socket is open keep retrying.
                        if (check && lastGgaSentTime + 60 * 1000 < now) {
                            NAVParser parser =
                                    navProcessor.getLatestNAVParser();
                            // lastGgaSentTime is set when a GGA reached the server stream.
                            sendGga(parser.getPosition().getLatitude(), parser.getPosition().getLongitude());
                            PopEventBus.debug("=======Start Send GGA ");
                        }
                    } else if (line.contains("Version:  KA-120 ")) {
                        String version = line.substring(line.indexOf("Version:  KA-120 ") +
                                "Version:  ".length());
                        PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_TERMINAL_GNS_QUERY_DONE,
                                version));
                    } else if (line.contains("Version:  KA-120_")) {
                        String version = line.substring(line.indexOf("Version:  KA-120_") +
                                "Version:  ".length());
                        PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_TERMINAL_GNS_QUERY_DONE,
                                version));
                    } else if (line.contains("Version:  KA-120-RP_")) {
                        String version = line.substring(line.indexOf("Version:  KA-120-RP_") +
                                "Version:  ".length());
                        PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_TERMINAL_INS_QUERY_DONE,
                                version));
                    } else if (line.contains("Programming Completed Successfully")) {

                        // Signals that the receiver reported a finished firmware programming run.
                        PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_TERMINAL_VERSION_UPGRADE_DONE));
                    }
                }catch(Exception e)
                {
                    // Exceptions from one line are logged and swallowed, so a malformed line only
                    // loses that line.
                    Log.e(LOG_TAG, "receivedLine", e);
                }
            }
        };

        // Created under the same lock as stop(), and the upgrade helper is given this same
        // Bluetooth thread.
        bluetoothThread = new BluetoothThread(config.getBtAddr(), callbacks, controllerListener);
        terminalUpgrade = new WzTerminalUpgrade(bluetoothThread, sdkService);
        bluetoothThread.start();
    }

    @Override
    public void setLocationChangedCallback(WzOutLocationChangedCallback callback){
        locationChangedCallback = callback;
        // The same callback is handed to both the NMEA and the NAV processor.
        nmeaProcessor.setLocationChangedCallback(locationChangedCallback);
        navProcessor.setLocationChangedCallback(locationChangedCallback);
    }

    @Override
    public void start(Track track){
        // Only records the track and flips the status; the worker notices within its 1 s idle
        // sleep, and the track is later read by connectNtrip for the User-Agent.
        this.track = track;
        runningStatus = STATUS_RUNNING;
    }

    @Override
    public synchronized void stop() {
        runningStatus = STATUS_STOP;
        if (bluetoothThread != null) {
            bluetoothThread.cancel();
        }
    }

    /**
     * Opens one caster session and blocks until it ends through stop, Bluetooth loss, end of
     * stream, a rejected first response or the read watchdog. Connect failures propagate to run(),
     * and the finally block always closes the socket and log streams.
     */
    private void connectNtrip() throws Exception {
        OutputStream logsOutputStream = null;
        try {
            //默认RTCM记录
            if (WzSdkSetting.LOG_ORIGINAL_DATA) {
                logsOutputStream = WzLogStreamUtils.createNtripLogStream();
            }
            //RTCM数据大小记录
            if (WzSdkSetting.LOG_ORIGINAL_DATA && mNtripSizeLogOutputStream == null) {
                mNtripSizeLogOutputStream = WzLogStreamUtils.createNtripSizeLogStream();
            }

            InetSocketAddress hostAddress = new InetSocketAddress(ntripSetting.getHost(), ntripSetting.getPort());
            socket = new Socket();
            long connectStartTime = System.currentTimeMillis();
            PopEventBus.debug("Ntrip server begin connect ");
            // The connect waits at most 10 s; a timeout throws and is handled by run().
            socket.connect(hostAddress, 10 * 1000);

            PopEventBus.debug("Ntrip server end connect " + (System.currentTimeMillis() - connectStartTime));

            if(socket.isConnected()) {
                // Each read waits up to 20 s; a timeout is counted below instead of ending the
                // session.
                socket.setSoTimeout( 20 * 1000 );
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();

                if (ntripVersion.equals("ntripv1")) {
                    // HTTP/1.0 request; the blank line appended below ends the headers, after
                    // which the caster answers with a status line.
                    String msg = "GET /" + ntripSetting.getMountpoint() + " HTTP/1.0\r\n";
                    msg += "User-Agent: NTRIP_QX TRACK_" + (null == track ? "unknown" : "" + track.getTrackId()) + "\r\n";
                    msg += "Accept: */*\r\n";
                    msg += "Connection: close\r\n";

                    if (ntripSetting.getUser().length() > 0) {
                        // Base64.CRLF ends the encoded value with CRLF, which terminates the
                        // Authorization header line; an empty user name sends no Authorization
                        // header at all.
                        msg += "Authorization: Basic " + encodeBasicAuth(ntripSetting.getUser() + ":" + ntripSetting.getPassword());
                    }

                    msg += "\r\n";
                    outputStream.write(msg.getBytes());
                    Log.i(LOG_TAG, msg);

                } else {
                    Log.i(LOG_TAG, "This is a raw TCP/IP connection");
                }

                // Per-session state: headerPassed flips after the first non-empty chunk, and
                // readTimeOutCount counts consecutive 20 s timeouts since the last successful
                // read.
                byte[] buffer = new byte[4096];
                boolean isFirstLine = true;
                boolean headerPassed = false;
                int readCount = 0;
                long readBeginTime = 0;
                long readEndTime = 0;
                int readTimeOutCount = 0;

                while (true) {

                    if (runningStatus == STATUS_STOP) {
                        break;
                    } else if (mConnectionLost) {
                        break;
                    }

                    try {
                        readBeginTime = System.currentTimeMillis();
                        long readTime = readBeginTime - readEndTime;

                        // 最后一次读取时间
                        if (readEndTime != 0 && ggaSent
                                && (readTime > 2 * 60 * 1000 + 30 * 1000 || (headerPassed && readTimeOutCount > 6))) {
                            PopEventBus.debug("Ntrip server break by read time out");
                            ggaSent = false;
                            break;
                        }

                        PopEventBus.debug("Ntrip server begin read. time=" + readTime);
                        readCount = inputStream.read(buffer, 0, 4096);
                        readTimeOutCount = 0;
                        readEndTime = System.currentTimeMillis();
                        PopEventBus.debug("Ntrip server end read . time=" + (readEndTime - readBeginTime));

                    } catch(SocketTimeoutException e) {
                        // A timeout on a socket that is already closed ends the session; otherwise
                        // it is counted and the loop retries, which also rechecks stop and
                        // Bluetooth loss.
                        if (socket.isClosed() || socket.isOutputShutdown()) {
                            break;
                        }
                        PopEventBus.debug("Ntrip server SocketTimeoutException");
                        readTimeOutCount++;
                        continue;
                    }

                    // -1 means the caster closed the stream; a zero count is ignored.
                    if (readCount < 0) {
                        break;
                    } else if (readCount > 0) {

                        if (!headerPassed) {
                            if (isFirstLine) {
                                // read first line
                                String firstLine = new String(buffer, 0, readCount);
                                Log.i(LOG_TAG, "Ntrip received first line: " + firstLine);

                                PopEventBus.debug(firstLine);

                                // Only the first chunk's prefix up to the longest known status
                                // line, 25 characters, is compared, capped at readCount so a short
                                // chunk of, say, 12 bytes is not read past its end.
                                int maxLength = ICY_OK_RESPONSE.length() > SOURCETABLE_OK_RESPONSE.length() ?
                                        ICY_OK_RESPONSE.length() : SOURCETABLE_OK_RESPONSE.length();
                                maxLength = maxLength > UNAUTHORIZED_RESPONSE.length() ? maxLength :
                                        UNAUTHORIZED_RESPONSE.length();
                                if (maxLength > readCount) {
                                    maxLength = readCount;
                                }
                                String data = new String(buffer, 0, maxLength);
                                // Unauthorized, source table and anything not starting with "ICY
                                // 200 OK" each post their event and end the session; run() then
                                // reconnects after 500 ms.
                                if (data.startsWith(UNAUTHORIZED_RESPONSE)) {
                                    PopEventBus.debug("=============NTRIP_UNAUTHORIZED ===========");
                                    PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_NTRIP_UNAUTHORIZED,
                                            UNAUTHORIZED_RESPONSE, data));

                                    // error! Not accept it
                                    break;
                                } else if (data.startsWith(SOURCETABLE_OK_RESPONSE)) {
                                    PopEventBus.debug("=============NTRIP_SOURCETABLE_200_OK ===========");
                                    PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_NTRIP_SOURCETABLE_200_OK,
                                            SOURCETABLE_OK_RESPONSE, data));

                                    // error! Not accept it
                                    break;
                                } else if (!data.startsWith(ICY_OK_RESPONSE)) {
                                    PopEventBus.debug("=============NO NTRIP_ICY_200_OK ===========");
                                    PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_NTRIP_UNKNOWN_ERROR,
                                            "Unknown Error", data));

                                    // not accept it
                                    break;
                                } else {
                                    // accept it
                                    PopEventBus.debug("=============NTRIP_ICY_200_OK ===========");
                                    PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_NTRIP_ICY_200_OK,
                                            ICY_OK_RESPONSE, data));
                                }
                                isFirstLine = false;
                            }

                            // loop header
                            boolean hasGotHead = false;
                            // Looks for the CRLF CRLF that ends the response headers; bytes after
                            // it in the same chunk are already correction data and are written
                            // synchronously. For example, readCount 100 with the blank line at i =
                            // 20 forwards bytes 24 to 99, 76 in all.
                            for(int i = 0; i < (readCount - 3); i++){
                                if((buffer[i] == 0X0D) && (buffer[i + 1] == 0X0A) && (buffer[i + 2] == 0X0D) && (buffer[i + 3] == 0X0A)){
                                    if(i + 4 < readCount){
                                        bluetoothThread.writeRtcm(buffer, i + 4, readCount - (i + 4));
                                    }

                                    hasGotHead = true;
                                    break;
                                }
                            }

                            // Set after the first data chunk whether or not the blank line was
                            // found, so every later chunk takes the RTCM path.
                            headerPassed = true;

                        } else {
                            // Later chunks go to the Bluetooth thread's asynchronous write and to
                            // the optional RTCM listener.
                            RtcmSnippet rtcmSnippet = new RtcmSnippet(buffer, 0, readCount);
                            bluetoothThread.asynchronousWriteRtcm(rtcmSnippet);

                            if (null != rtcmChangedCallback) {
                                rtcmChangedCallback.onRtcmDatachanged(rtcmSnippet);
                            }

                        }

                        // The raw log receives every chunk, including the response header.
                        if (WzSdkSetting.LOG_ORIGINAL_DATA && logsOutputStream != null) {
                            logsOutputStream.write(buffer, 0, readCount);
                        }
                        // Size log lines have the form timestamp,IN_NTRIP,count; a 512-byte chunk,
                        // for example, ends in ",IN_NTRIP,512".
                        if (WzSdkSetting.LOG_ORIGINAL_DATA && mNtripSizeLogOutputStream != null) {
                            StringBuffer stringBuffer = new StringBuffer();
                            synchronized (mSimpleDateFormat) { // also used by the Bluetooth thread
                                stringBuffer.append(mSimpleDateFormat.format(new Date()));
                            }
                            stringBuffer.append(",");
                            stringBuffer.append(IN_NTRIP);
                            stringBuffer.append(",");
                            stringBuffer.append(readCount);
                            stringBuffer.append("\n");
                            mNtripSizeLogOutputStream.write(stringBuffer.toString().getBytes());
                        }
                        // Carries direction and byte count; sendToNtrip posts the matching
                        // OUT_NTRIP event.
                        PopEventBus.getDefault().post(new MessageEvent(11, IN_NTRIP, "" + readCount));
                    }
                }

                PopEventBus.debug(" Ntrip service quit. mRunningStatus=" + runningStatus + " mConnectionLost=" + mConnectionLost);
            }
        } finally {
            // Every close is followed by nulling the field, so sendToNtrip then finds no stream
            // and skips; close failures are swallowed and do not replace the method's own outcome.
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }

                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }

                if (socket != null) {
                    socket.close();
                    socket = null;
                }

                if (logsOutputStream != null) {
                    logsOutputStream.close();
                    logsOutputStream = null;
                }
                if(mNtripSizeLogOutputStream != null){
                    mNtripSizeLogOutputStream.close();
                    mNtripSizeLogOutputStream = null;
                }
            } catch (Exception e) {
                ;
            }
        }
    }

    private void sendGga(double latitude, double longitude) {
        // Template GGA sentence; only its position is replaced before it is serialized, and the
        // other fields are sent as given.
        GGAParser parser = new GGAParser("$GPGGA,000001,3100.0000,N,12100.0000,E,1,8,1,0,M,-32,M,3,0*4B");
        parser.setPosition(new Position(latitude, longitude));
        String ggaString = parser.toString();

        // Sentences sent to the caster end in CRLF.
        String msg = ggaString + "\r\n";

        sendToNtrip(msg);
    }

    /**
     * Called from the Bluetooth line callback, not the worker. A null stream means no session is
     * open, and the GGA is dropped without touching ggaSent or lastGgaSentTime, so the next valid
     * $NAV line retries.
     */
    private void sendToNtrip(String msg) {
        // Read once: the worker's finally closes and nulls the fields while this runs.
        OutputStream outputStream = this.outputStream;
        OutputStream mNtripSizeLogOutputStream = this.mNtripSizeLogOutputStream;

        if (outputStream == null) {
            return;
        }

        try{
            Log.i(LOG_TAG, "Send to Ntrip Server: " + msg);

            PopEventBus.debug("====GGA Send to Ntrip Server " + msg);

            outputStream.write(msg.getBytes());

            if (null != mNtripSizeLogOutputStream) {
                StringBuffer stringBuffer = new StringBuffer();
                synchronized (mSimpleDateFormat) { // also used by the worker thread
                    stringBuffer.append(mSimpleDateFormat.format(new Date()));
                }
                stringBuffer.append(",");
                stringBuffer.append(OUT_NTRIP);
                stringBuffer.append(",");
                stringBuffer.append(msg.getBytes().length);
                stringBuffer.append("\n");
                mNtripSizeLogOutputStream.write(stringBuffer.toString().getBytes());
            }

            outputStream.flush();

            // Both are set only after the write and flush succeed; an IOException leaves them
            // unchanged, so the next $NAV line tries again.
            ggaSent = true;
            lastGgaSentTime = System.currentTimeMillis();

            PopEventBus.getDefault().post(new MessageEvent(11, OUT_NTRIP, "" + msg.length()));

        }catch(IOException e)
        {
            Log.e(LOG_TAG, "send GGA to Ntrip server error.", e);
        }
    }

    private String encodeBasicAuth(String auth) {
        return Base64.encodeToString(auth.getBytes(), Base64.CRLF);
    }

}
