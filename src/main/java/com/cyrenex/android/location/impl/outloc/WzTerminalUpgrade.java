/*
 * Checks the terminal's two firmware images, GNS (type "firmware") and INS (type "firmwareRP"),
 * against the server, downloads the needed ones and sends them to the terminal over the Bluetooth
 * streams with YModem. begin() registers on PopEventBus and asks the terminal for its version on a
 * new thread. Query answers, download results, terminal readiness ("CCCCCC") and upgrade
 * completion all arrive as MessageEvents in onEvent, which drives checkVersion, advanceUpgrade and
 * startUpgradeWait. GNS is upgraded first and INS after it, with allFilesChecked marking the INS
 * stage. finishCheck or failCheck restores RTCM writes and terminal reads, unregisters from the
 * bus and clears upgrading.
 */
package com.cyrenex.android.location.impl.outloc;

import android.util.Log;

import com.alibaba.pop.client.service.sdk.core.TerminalVersionResult;
import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.location.api.WzException;
import com.cyrenex.android.location.impl.EventTypeConstants;
import com.cyrenex.android.location.impl.WzUtils;
import com.cyrenex.android.location.impl.outloc.bt.BluetoothThread;
import com.cyrenex.android.location.impl.outloc.ymodem.YModem;
import com.cyrenex.android.location.impl.rpc.SDKService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WzTerminalUpgrade {

    private static final String TAG = "WzTerminalUpgrade";
    /**
     * Local file names under "location/"; downloadSucceeded writes them and
     * receivedTerminalUpgradeCCC reads them back from the same path.
     */
    private static final String GNS_FILE_NAME = "GNS.bin";
    private static final String INS_FILE_NAME = "INS.bin";
    private static final String FIRMWARE_TYPE = "firmware";
    private static final String FIRMWARE_RP_TYPE = "firmwareRP";
    /**
     * Index 0 is GNS and index 1 is INS; each stays STATUS_UNCHECKED until checkVersion has a
     * server answer for that type.
     */
    private int[] upgradeStatus = new int[2];
    private static final int INDEX_FIRMWARE = 0;
    private static final int INDEX_RP = 1;
    private static final int STATUS_UNCHECKED = 0;
    private static final int STATUS_NEEDED = 1;
    private static final int STATUS_NOT_NEEDED = 2;
    private BluetoothThread bluetoothThread;
	private SDKService sdkService;
    /**
     * Volatile because the reader thread in startUpgradeWait polls it while other threads set and
     * clear it.
     */
    private volatile boolean upgrading;
    /**
     * Terminal version text from the query events; once either is set, begin() does nothing and
     * further query events for that type are ignored, even after a failed check.
     */
    private String firmwareInfo;
    private String rpFirmwareInfo;
    /**
     * True once the INS stage starts; it chooses INS rather than GNS codes for success and failure
     * events.
     */
    private boolean allFilesChecked;
    /**
     * Set by receivedTerminalUpgradeCCC and polled by the send loop in startUpgradeWait to stop
     * sending.
     */
    private boolean cccReceived;

	public WzTerminalUpgrade(BluetoothThread bluetoothThread, SDKService sdkService) {
		this.bluetoothThread = bluetoothThread;
		this.sdkService = sdkService;
	}
	
    public void begin() {
        if (firmwareInfo == null && rpFirmwareInfo == null) {
            PopEventBus.debug("Terminal upgrade check begin.");
            PopEventBus.getDefault().register(this);
	        new Thread(new Runnable() {
	        	public void run() {
	        		try {
	        			// Set before the query so that onEvent accepts the query-done events.
	        			upgrading = true;
	        	    	disableRtcmWrite();
	        			queryVersion();
	        		} catch (Exception e) {
	        			failCheck("queryTerminalVersion fail.", e);
	        		}
	        	}
	        }).start();
        }
    }
    

    private void finishCheck(String info) {
    	PopEventBus.debug(info);
        PopEventBus.getDefault().unregister(this);
        enableRtcmWrite();
        enableTerminalRead();
        upgrading = false;
    }
    
    private void failCheck(String reason) {
    	failCheck(reason, null);
    }
    
    /**
     * The failure event follows the stage: before allFilesChecked it is reported as GNS, after it
     * as INS. Clearing upgrading also makes a waiting reader thread return after its next read.
     */
    private void failCheck(String reason, Exception e) {
    	PopEventBus.debug("Terminal upgrade check end with failure. " + reason, e);
    	PopEventBus.getDefault().unregister(this);
    	enableRtcmWrite();
    	enableTerminalRead();
    	
    	if (allFilesChecked) {
    	    PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_TERMINAL_INS_UPGRADE_FAIL));
    	} else {
    	    PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_TERMINAL_GNS_UPGRADE_FAIL));
    	}

    	try {
    	    // Errors are ignored here since the link may already be gone.
    	    sendCommand("ifmode com1 rtcm3 off\r\n");
    	} catch (Exception e2) {
    	    // ignore;
    	}
    	upgrading = false;
    }
    
    /**
     * Called by PopEventBus for posted MessageEvents while registered. Any exception thrown below,
     * such as a WzException from a YModem send, ends the check through failCheck.
     */
    public void onEvent(MessageEvent message) {
        try {
            switch (message.getType()) {
            case EventTypeConstants.TYPE_TERMINAL_GNS_QUERY_DONE:
                // Only the first answer is used; repeated query events are ignored.
                if (upgrading&&firmwareInfo==null) {
                    Log.i(TAG, "UPGRADE Stage TYPE_TERMINAL_GNS_QUERY_DONE");
                    firmwareInfo = message.getMessage();
                    checkVersion(FIRMWARE_TYPE, firmwareInfo);
                }
                break;
            case EventTypeConstants.TYPE_TERMINAL_GNS_DOWNLOAD_DONE:
                Log.i(TAG, "UPGRADE Stage TYPE_TERMINAL_GNS_DOWNLOAD_DONE");
                // Does nothing until both types are checked: if GNS is downloaded but INS is still
                // unchecked, the INS answer later calls advanceUpgrade and starts the GNS wait.
                advanceUpgrade();
                break;
            case EventTypeConstants.TYPE_TERMINAL_INS_QUERY_DONE:
            	if (upgrading&&rpFirmwareInfo==null) {
                    Log.i(TAG, "UPGRADE Stage TYPE_TERMINAL_INS_QUERY_DONE");
                    rpFirmwareInfo = message.getMessage();
                    checkVersion(FIRMWARE_RP_TYPE, rpFirmwareInfo);
            	}
                break;
            case EventTypeConstants.TYPE_TERMINAL_INS_DOWNLOAD_DONE:
                Log.i(TAG, "UPGRADE Stage TYPE_TERMINAL_INS_DOWNLOAD_DONE");
                advanceUpgrade();
                break;
            case EventTypeConstants.TYPE_TERMINAL_VERSION_UPGRADE_DONE:
                Log.i(TAG, "UPGRADE Stage TYPE_TERMINAL_VERSION_UPGRADE_DONE");
                if (allFilesChecked) {
                    PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_TERMINAL_INS_UPGRADE_SUCCESS));
                } else {
                    PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_TERMINAL_GNS_UPGRADE_SUCCESS));
                }
                // The check ends here if this was the INS stage or INS needs nothing.
                if (allFilesChecked || upgradeStatus[INDEX_RP] != STATUS_NEEDED) {
                    finishCheck("Terminal upgrade process succeed.");
                } else {
                    // GNS is done, INS follows: its results count as INS (505/506).
                    allFilesChecked = true;
                    startUpgradeWait(true);
                }
                break;
            case EventTypeConstants.TYPE_TERMINAL_GNS_UPGRADE_CCC:
                // 终端已准备接收，开始传输GNS固件
                Log.i(TAG, "UPGRADE Stage TYPE_TERMINAL_GNS_UPGRADE_CCC");
                receivedTerminalUpgradeCCC(EventTypeConstants.TYPE_TERMINAL_GNS_UPGRADE_CCC);
                break;
            case EventTypeConstants.TYPE_TERMINAL_INS_UPGRADE_CCC:
                // 终端已准备接收，开始传输INS固件
                Log.i(TAG, "UPGRADE Stage TYPE_TERMINAL_INS_UPGRADE_CCC");
                receivedTerminalUpgradeCCC(EventTypeConstants.TYPE_TERMINAL_INS_UPGRADE_CCC);
                break;
            }
        } catch (Exception e) {
            failCheck("onEvent error", e);
        }
    }
    
    private void checkVersion(String type, String info) {
        // The result goes through WzUtils.checkNetworkAndServerError before any field is read; any
        // type other than FIRMWARE_TYPE is treated as INS.
        TerminalVersionResult result = sdkService.checkTerminalVersion(type, info);
        WzUtils.checkNetworkAndServerError(result);
    	String message = "file type: " + type + ", terminal version: " + info + ", server version: " + result.getServerVersion();
    	if (!result.isUpgradeRequired()) {
    	    Log.i(TAG, "Terminal upgrade not needed, " + message);
    	    if (FIRMWARE_TYPE.equals(type)) {
    	        upgradeStatus[INDEX_FIRMWARE] = STATUS_NOT_NEEDED;
    	    } else {
                upgradeStatus[INDEX_RP] = STATUS_NOT_NEEDED;
    	    }
            advanceUpgrade();
    	} else {
    	    Log.i(TAG, "Terminal upgrade needed, " + message);
            if (FIRMWARE_TYPE.equals(type)) {
                upgradeStatus[INDEX_FIRMWARE] = STATUS_NEEDED;
                PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_TERMINAL_GNS_UPGRADE_START));
            } else {
                upgradeStatus[INDEX_RP] = STATUS_NEEDED;
                PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_TERMINAL_INS_UPGRADE_START));
            }
    	    // The download runs on the calling thread; on success it posts the matching
    	    // DOWNLOAD_DONE event.
    	    downloadSucceeded(type, result.getDownloadUrl());
    	}
    }

	private void sendCommand(String command) {
		bluetoothThread.sendCommand(command);
		// Every command pauses 200 ms afterwards; the send loop in startUpgradeWait is timed by
		// this.
		WzUtils.sleepInMillis(200);
	}
    
    private void disableRtcmWrite() {
    	Log.i(TAG, "disableRtcmWrite called.");
    	bluetoothThread.setDisableRtcmWrite(true);
    	// Pauses one second after switching RTCM writes off before the caller continues.
    	WzUtils.sleepInMillis(1000);
    }
    
    private void enableRtcmWrite() {
    	Log.i(TAG, "enableRtcmWrite called.");
    	bluetoothThread.setDisableRtcmWrite(false);
    }

    private void disableTerminalRead() {
    	Log.i(TAG, "disableTerminalRead called.");
    	bluetoothThread.setDisableTerminalRead(true);
    	WzUtils.sleepInMillis(1000);
    }
    
    private void enableTerminalRead() {
    	Log.i(TAG, "enableTerminalRead called.");
    	bluetoothThread.setDisableTerminalRead(false);
    }
   
    private void queryVersion() {
    	
        // RTCM3 output on com1 is off while the version log is requested and back on after. The
        // reply is not read here; it comes back as the QUERY_DONE events handled in onEvent.
        sendCommand("ifmode com1 rtcm3 off\r\n");
        sendCommand("log version\r\n");
        sendCommand("ifmode com1 rtcm3 on\r\n");
    }
    

    
    private void downloadSucceeded(String type, String url) {
        String string = FIRMWARE_TYPE.equals(type) ? GNS_FILE_NAME : INS_FILE_NAME;
        // A nonzero result from downfile counts as failure and ends the check; the file lands
        // under "location/" with the name chosen above.
        if (new HttpDownloader().downfile(url, "location/", string) != 0) {
            failCheck("Download firmware " + string + " failed.");
            return;
        }
        PopEventBus.debug("Download firmware " + string + " success");
        if (FIRMWARE_TYPE.equals(type)) {
            PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_TERMINAL_GNS_DOWNLOAD_DONE));
        } else {
            PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_TERMINAL_INS_DOWNLOAD_DONE));
        }
    }

    private void advanceUpgrade() {
        // 两个固件都检查完后才进入升级流程
        if (upgradeStatus[INDEX_FIRMWARE] != STATUS_UNCHECKED && upgradeStatus[INDEX_RP] != STATUS_UNCHECKED) {
            // GNS first when it needs one (a wait for "d"); INS after it, at 531.
            if (upgradeStatus[INDEX_FIRMWARE] == STATUS_NEEDED) {
                startUpgradeWait(false);
            } else if (upgradeStatus[INDEX_RP] == STATUS_NEEDED) {
                // Set before the wait so that the INS stage's CCC, success and failure events
                // count as INS.
                allFilesChecked = true;
                startUpgradeWait(true);
            } else {
                finishCheck("Terminal upgrade not needed.");
            }
        }
    }
    
    /*
     * 复位终端并反复发送q或d，等待终端回复CCCCCC进入接收状态；
     * 最多重试3次，每次发送20遍。
     */
    private void startUpgradeWait(final boolean terminator) {
    	// BluetoothThread's terminal reading is switched off, with a one-second pause, before the
    	// thread below reads the input stream itself.
    	disableTerminalRead();

        new Thread(new Runnable() {

            public void run() {
                try {
                    InputStream inputStream = bluetoothThread.getInputStream();
                    byte[] bytes = new byte[256];
                    // The 60 s limit counts from thread start and is checked after each read and
                    // 100 ms pause; a read that blocks delays the check.
                    long now = System.currentTimeMillis();
                    while (true) {
                        int len = inputStream.read(bytes);
                        if (!upgrading) {
                            return; // the check already ended, e.g. the send loop gave up
                        }
                        if (len > 0) {
                            String string = new String(bytes, 0, len);
                            Log.d(TAG, string); 
                            if (string.contains("CCCCCC")) {
                                // terminator true means the INS stage; the posted CCC event
                                // reaches onEvent, which calls receivedTerminalUpgradeCCC.
                                if (terminator) {
                                    PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_TERMINAL_INS_UPGRADE_CCC));
                                    return;
                                } else {
                                    PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_TERMINAL_GNS_UPGRADE_CCC));
                                    return;
                                }
                            }
                        }
                        WzUtils.sleepInMillis(100);
                        if (System.currentTimeMillis() - now > 60 * 1000L) {
                            throw new Exception("60s timeout");
                        }
                    }
                } catch (Exception e) {
                    failCheck("try to read C failed.", e);
                }
            }
        }).start();
        
        cccReceived = false;
        // Each round sends two commands and up to 20 bursts, each followed by a 200 ms pause, so a
        // round lasts about 22 × 200 ms = 4.4 s and three rounds about 13.2 s; cccReceived is
        // checked after every burst.
        for (int i = 0; i < 3 && cccReceived == false; i++) {
            sendCommand("ifmode com1 rtcm3 off\r\n");
            sendCommand("reset\r\n");
            
            for (int j = 0; j < 20; j++) {
                String message = terminator ? "qqqqqqqqqqqqqqqqqqqq" : "dddddddddddddddddddd";
                sendCommand(message);
                if (cccReceived) {
                    break;
                }
            }

            if (cccReceived) {
                break;
            }
        }
        
        // After all rounds pass without readiness the check fails; failCheck clears upgrading, so
        // the reader thread also quits.
        if (cccReceived == false) {
            String message = "timeout to send " + (terminator ? "qqqqq" : "ddddd");
            failCheck(message);
        }
    }

    /**
     * Sets cccReceived first so the send loop stops, then sends the downloaded file with YModem
     * over the Bluetooth streams. An IOException becomes a WzException, which onEvent turns into
     * failCheck. Success restores RTCM writes and terminal reads but does not end the check; that
     * waits for TYPE_TERMINAL_VERSION_UPGRADE_DONE.
     */
    public void receivedTerminalUpgradeCCC(int mode) {
        cccReceived = true;
        String fileName = GNS_FILE_NAME;
        if (mode == EventTypeConstants.TYPE_TERMINAL_INS_UPGRADE_CCC) {
            fileName = INS_FILE_NAME;
        }
        String filePath = new FileUtils().getSDPATH() + "location/" + fileName;
        File file = new File(filePath);
        // A missing or unreadable download fails the check before anything is sent.
        if (file.canRead() == false) {
            failCheck("File " + filePath + " can not read.");
            return;
        }
    	disableRtcmWrite();
    	WzUtils.sleepInMillis(1000);
    	bluetoothThread.setDebugBluetoothIO(true);
    	InputStream inputStream = bluetoothThread.getInputStream();
    	OutputStream outputStream = bluetoothThread.getOutputStream();
    	YModem yModem = new YModem(inputStream, outputStream);
    	try {
			yModem.send(file);
		} catch (IOException e) {
			throw new WzException(WzException.ErrorEnum.ERROR_BLUETOOTH, "ymodem send", e);
		}
    	WzUtils.sleepInMillis(1000);
    	enableRtcmWrite();
    	enableTerminalRead();
        PopEventBus.debug("Send file to terminal success: " + fileName);
    }
}
