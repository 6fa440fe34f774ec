/*
 * Runs WzTerminalUpgrade against a simulated Bluetooth terminal and a CloudStub that serves
 * firmware files. beginUpgrade wires a BluetoothThread to a BluetoothReceiver and turns the
 * terminal's version and completion lines into PopEventBus events. It then starts the upgrade,
 * answers "log version" and checks that both versions reach the cloud. Each test follows one path:
 * a YModem transfer of INS.bin or GNS.bin, no reset at all, a terminal that never answers, or a
 * firmware URL that answers 404.
 */
package com.cyrenex.android.location.impl.outloc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.alibaba.pop.client.service.sdk.stub.CloudStub;
import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.location.impl.outloc.bt.BluetoothCallbacks;
import com.cyrenex.android.location.impl.outloc.bt.BluetoothThread;
import com.cyrenex.android.location.impl.outloc.bt.stub.BluetoothReceiver;
import com.cyrenex.android.location.impl.rpc.SDKService;
import com.cyrenex.android.net.POPClient;
import com.cyrenex.android.net.POPClientPolicy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class WzTerminalUpgradeTest {

    public static class Events {
        final List<Integer> types = Collections.synchronizedList(new ArrayList<Integer>());

        /**
         * Synchronized with await, so notifyAll wakes a waiter right after the type is recorded.
         */
        public synchronized void onEvent(MessageEvent event) {
            types.add(event.getType());
            notifyAll();
        }

        /**
         * Waits on this monitor until the type appears or timeoutMs, e.g. 5000 ms, has passed, and
         * reports whether it arrived.
         */
        synchronized boolean await(int type, long timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            while (!types.contains(type) && System.currentTimeMillis() < end) {
                // wait(0) would wait with no limit, so the remaining time is kept at 1 ms or more.
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return types.contains(type);
        }
    }

    private final Events events = new Events();
    /**
     * Filled from Random seed 5, so the served file is the same on every run; its 2500 bytes are
     * not a whole number of 128- or 1024-byte blocks.
     */
    private final byte[] firmware = new byte[2500];
    private CloudStub cloud;
    private BluetoothReceiver receiver;
    private BluetoothThread bluetoothThread;
    private WzTerminalUpgrade upgrade;

    /** Terminal on GNS KA-120_1.0 (latest) and INS KA-120-RP_1.1. begin() up to the INS check. */
    private void beginUpgrade(String address, byte[] insFile) throws Exception {
        beginUpgrade(address, "KA-120_1.0", "KA-120-RP_1.1", insFile);
        // With GNS already at the served version and INS older, begin() reaches the INS check, and
        // the test waits for event 504 before going on.
        assertTrue(events.await(504, 5000));
    }

    /**
     * The terminal reports gns and ins; the cloud names GNS KA-120_1.0, served as firmware, and INS
     * KA-120-RP_1.2, served as insFile (null: its URL answers 404). begin() up to both checks.
     */
    private void beginUpgrade(String address, String gns, String ins, byte[] insFile) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new Random(5).nextBytes(firmware);
        cloud = CloudStub.start().point();
        cloud.setTerminalVersion("firmware", "KA-120_1.0", firmware);
        cloud.setTerminalVersion("firmwareRP", "KA-120-RP_1.2", insFile);
        POPClientPolicy policy = POPClientPolicy.CLIENT_POLICY.clone();
        policy.appKey = "upgrade-test";
        SDKService service = new POPClient(RuntimeEnvironment.getApplication(), policy).getProxy(SDKService.class);

        receiver = BluetoothReceiver.attach(address);
        // Version and completion lines become events as the chip-diff algorithm's receiver does it.
        bluetoothThread = new BluetoothThread(address, new BluetoothCallbacks() {
            public void receivedLine(String line) {
                if (line.contains("Version:  KA-120_")) {
                    // The substring starts at "KA-120_", so for "Version:  KA-120_1.0" the event
                    // carries "KA-120_1.0".
                    PopEventBus.getDefault().post(new MessageEvent(511, line.substring(line.indexOf("KA-120_"))));
                } else if (line.contains("Version:  KA-120-RP_")) {
                    PopEventBus.getDefault().post(new MessageEvent(521, line.substring(line.indexOf("KA-120-RP_"))));
                } else if (line.contains("Programming Completed Successfully")) {
                    PopEventBus.getDefault().post(new MessageEvent(531));
                }
            }

            public void onConnected() {
            }

            public void onConnectionLost() {
            }

            public void onStopped() {
            }
        }, null);
        bluetoothThread.start();
        // The connection must be up before begin() writes commands.
        assertTrue(receiver.awaitConnected(3000));
        // Registered after connecting and before begin(), so no event from the upgrade is missed.
        PopEventBus.getDefault().register(events);

        upgrade = new WzTerminalUpgrade(bluetoothThread, service);
        upgrade.begin();
        // begin() first asks the terminal for its versions; the two lines below answer it, GNS
        // first.
        assertTrue(receiver.awaitWritten(ascii("log version\r\n"), 5000));
        receiver.sendLine("Version:  " + gns);
        receiver.sendLine("Version:  " + ins);
        // Both checks reach the cloud in the order reported: firmware for GNS, then firmwareRP for
        // INS.
        assertTrue(BluetoothReceiverRunTest.await(() -> cloud.requestCount("checkTerminalVersion") == 2, 5000));
        List<String> checked = new ArrayList<String>();
        for (CloudStub.Request r : cloud.requests("checkTerminalVersion")) {
            checked.add(r.params.get("type") + " " + r.params.get("version"));
        }
        assertEquals(Arrays.asList("firmware " + gns, "firmwareRP " + ins), checked);
    }

    @After
    public void tearDown() {
        PopEventBus.getDefault().unregister(events);
        // The upgrade is unregistered here only if it has not already left the bus, which it does
        // when the check ends.
        if (upgrade != null && PopEventBus.getDefault().isRegistered(upgrade)) {
            PopEventBus.getDefault().unregister(upgrade);
        }
        // Each part is null-checked because beginUpgrade may fail before creating it.
        if (bluetoothThread != null) {
            bluetoothThread.cancel();
        }
        if (receiver != null) {
            receiver.detach();
        }
        if (cloud != null) {
            cloud.stop();
        }
    }

    @Test
    public void newerInsFirmwareIsSentByYmodemAndProgrammingCompletedEndsTheCheck() throws Exception {
        beginUpgrade("00:11:22:33:0B:01", firmware);
        // INS 1.1 is older than the served 1.2, so the terminal is reset and then sent 20 'q'.
        assertTrue(receiver.awaitWritten(ascii("reset\r\nqqqqqqqqqqqqqqqqqqqq"), 5000));
        assertArrayEquals(firmware, receiveByYmodem("INS.bin"));

        receiver.sendLine("Programming Completed Successfully");
        // Completion raises event 505. Event 506, which the never-answering test waits for, must
        // not appear.
        assertTrue(events.await(505, 5000));
        assertFalse(events.types.contains(506));
    }

    @Test
    public void olderGnsFirmwareAloneIsSentAsGnsBin() throws Exception {
        // GNS 0.9 is older than 1.0 while INS 1.2 is current, so only GNS.bin is sent, after a
        // reset and 20 'd'.
        beginUpgrade("00:11:22:33:0B:04", "KA-120_0.9", "KA-120-RP_1.2", firmware);
        assertTrue(events.await(501, 5000));
        assertTrue(receiver.awaitWritten(ascii("reset\r\ndddddddddddddddddddd"), 5000));
        assertArrayEquals(firmware, receiveByYmodem("GNS.bin"));

        receiver.sendLine("Programming Completed Successfully");
        assertTrue(events.await(502, 5000));
        assertFalse(events.types.contains(503));
        assertFalse(events.types.contains(505));
    }

    @Test
    public void terminalOnLatestFirmwareIsNotReset() throws Exception {
        beginUpgrade("00:11:22:33:0B:05", "KA-120_1.0", "KA-120-RP_1.2", firmware);
        // With both versions current, the upgrade leaves the event bus within 3 s and never writes
        // a reset.
        assertTrue("check ended", BluetoothReceiverRunTest.await(() -> !PopEventBus.getDefault().isRegistered(upgrade), 3000));
        assertEquals(0, count(receiver.written(), ascii("reset\r\n")));
        assertFalse(events.types.contains(503) || events.types.contains(506));
    }

    /** Answers the terminal's CCCCCC and takes one file by YModem, NAKing its first data block once. */
    private byte[] receiveByYmodem(String name) throws Exception {
        receiver.send(ascii("CCCCCC"));

        // The stream carries what the upgrade wrote to the terminal; reads that time out raise
        // InterruptedIOException, which is handled below.
        DataInputStream in = new DataInputStream(receiver.writtenStream(500));
        int head = -1;
        // Up to ten times, 'C' asks the sender to start in CRC mode, and bytes are skipped until
        // SOH (0x01) or STX (0x02) begins a block. A timeout sets head back to -1 for another try.
        for (int i = 0; i < 10 && head < 0; i++) {
            receiver.send(ascii("C"));
            try {
                while ((head = in.read()) != 0x01 && head != 0x02) {
                    // commands and "qqq…" written before the transfer
                }
            } catch (InterruptedIOException e) {
                head = -1;
            }
        }
        // Block 0 holds the file name, a NUL, then the size in decimal; splitting on NUL gives
        // them as info[0] and info[1].
        String[] info = new String(readBlock(in, head, 0), StandardCharsets.US_ASCII).split("\0");
        assertEquals(name, info[0]);
        // ACK the header and send 'C' to start the data blocks.
        receiver.send(new byte[] {0x06, 'C'});
        // The first data block is NAKed once: the sender sends it again.
        readBlock(in, in.read(), 1);
        receiver.send(new byte[] {0x15});
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Reads blocks until EOT (0x04), ACKing each. Block numbers run 1, 2, …, and readBlock
        // compares them modulo 256.
        for (int block = 1; (head = in.read()) != 0x04; block++) {
            data.write(readBlock(in, head, block));
            receiver.send(new byte[] {0x06});
        }
        // ACK the EOT and ask for the next header; an all-zero block 0 means there are no more
        // files.
        receiver.send(new byte[] {0x06, 'C'});
        assertArrayEquals(new byte[128], readBlock(in, in.read(), 0));
        receiver.send(new byte[] {0x06});
        // The last block is padded, so the data is cut to the size in the header, e.g. three
        // 1024-byte blocks give 3072 bytes, cut to 2500.
        return Arrays.copyOf(data.toByteArray(), Integer.parseInt(info[1]));
    }

    @Test
    public void terminalThatNeverAnswersCccEndsTheCheckWithFailure() throws Exception {
        beginUpgrade("00:11:22:33:0B:02", firmware);
        // Three resets, each followed by 20 "q" sends 200 ms apart.
        assertTrue(events.await(506, 20000));
        // Twenty sends 200 ms apart take 4 s per reset, about 12 s for three, which fits inside
        // the 20 s wait.
        assertEquals(3, count(receiver.written(), ascii("reset\r\n")));
        assertFalse(events.types.contains(505));
    }

    @Test
    public void firmwareUrlAnswering404EndsTheCheckWithFailure() throws Exception {
        beginUpgrade("00:11:22:33:0B:03", null);
        // The 404 for the INS file gives event 503 without 522, and no INS.bin is saved under
        // location/ on external storage.
        assertTrue(events.await(503, 5000));
        assertFalse(events.types.contains(522));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "location/INS.bin").exists());
    }

    private static byte[] readBlock(DataInputStream in, int head, int block) throws IOException {
        assertTrue("block start " + head, head == 0x01 || head == 0x02);
        // The block number and its complement follow the header, e.g. block 1 gives 0x01 then
        // 0xFE.
        assertEquals(block & 0xff, in.read());
        assertEquals(~block & 0xff, in.read());
        // SOH carries 128 bytes and STX carries 1024.
        byte[] payload = new byte[head == 0x01 ? 128 : 1024];
        in.readFully(payload);
        // CRC-16 as YModem uses it: polynomial 0x1021, starting at 0, most significant bit first,
        // and sent big-endian after the payload.
        int crc = 0;
        for (byte b : payload) {
            crc ^= (b & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        assertEquals("crc of block " + block, crc & 0xffff, in.readUnsignedShort());
        return payload;
    }

    private static int count(byte[] data, byte[] part) {
        int n = 0;
        // Every start offset is tried, so overlapping matches each count.
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
                n++;
            }
        }
        return n;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
