/*
 * send drives the transfer through three helpers that each try up to MAX_RETRIES times:
 * waitForCrcRequest waits for the receiver's 'C', sendBlock frames a block and resends it until
 * ACK, and sendEot ends the file. All replies are read through waitFor, which polls available() so
 * that no read blocks past its deadline. The streams are borrowed; send closes only the file it
 * opens.
 */
package com.cyrenex.android.location.impl.outloc.ymodem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * YMODEM batch sender (CRC-16 mode): block 0 with the file name and size, the data in 1024-byte
 * blocks, EOT, then an empty block 0 that closes the batch. Every wait for the receiver is bounded:
 * a receiver that stays silent makes {@link #send(File)} throw an IOException.
 */
public class YModem {

    private static final byte SOH = 0x01;
    private static final byte STX = 0x02;
    private static final byte EOT = 0x04;
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    private static final byte CAN = 0x18;
    private static final byte CRC_REQUEST = 'C';
    private static final byte CPMEOF = 0x1A;

    /**
     * With a 6000 ms wait per try, a silent receiver fails a step after about 10 x 6 s = 60 s.
     */
    private static final int MAX_RETRIES = 10;
    private static final int POLL_MILLIS = 10;
    /** How long one wait for a reply lasts. */
    private static final int TIMEOUT_MILLIS = 6000;

    private final InputStream in;
    private final OutputStream out;

    public YModem(InputStream inputStream, OutputStream outputStream) {
        this.in = inputStream;
        this.out = outputStream;
    }

    public void send(File file) throws IOException {
        byte[] header = new byte[128];
        // The block 0 payload is the name, NUL, the decimal size, NUL: "fw.bin" of 1000 bytes
        // gives 12 bytes. A payload longer than 128 bytes switches block 0 to a 1024-byte block.
        byte[] info = (file.getName() + '\0' + file.length() + '\0').getBytes(Charset.forName("US-ASCII"));
        if (info.length > header.length) {
            header = new byte[1024];
        }
        System.arraycopy(info, 0, header, 0, Math.min(info.length, header.length));

        waitForCrcRequest();
        // The whole header array is passed as the length, so block 0 is padded with zeros instead
        // of the CPMEOF fill.
        sendBlock(0, header, header.length);
        // The receiver must send 'C' again after its ACK before the data blocks start.
        waitForCrcRequest();

        InputStream fileInput = new FileInputStream(file);
        try {
            byte[] data = new byte[1024];
            int blockNumber = 1;
            int len;
            // Every data block is 1024 bytes. A 2500-byte file goes as full blocks 1 and 2, then
            // block 3 with 452 bytes plus 572 pad bytes. An empty file sends no data block.
            while ((len = readFully(fileInput, data)) > 0) {
                sendBlock(blockNumber++, data, len);
            }
        } finally {
            fileInput.close();
        }

        sendEot();
        waitForCrcRequest();
        sendBlock(0, new byte[128], 128);
    }

    /** Sends one block (128 or 1024 bytes, short data padded) until the receiver ACKs it. */
    private void sendBlock(int blockNumber, byte[] data, int len) throws IOException {
        // The size comes from the array length, not from len, so a short last read still goes out
        // as a 1024-byte block.
        int size = data.length == 128 ? 128 : 1024;
        byte[] packet = new byte[size + 5];
        packet[0] = size == 128 ? SOH : STX;
        // Block numbers wrap modulo 256 in the byte cast: block 1 is sent as 0x01 with complement
        // 0xFE, and block 256 as 0x00 with 0xFF.
        packet[1] = (byte) blockNumber;
        packet[2] = (byte) ~blockNumber;
        System.arraycopy(data, 0, packet, 3, len);
        for (int i = 3 + len; i < 3 + size; i++) {
            packet[i] = CPMEOF;
        }
        // The CRC covers only the data area and is written high byte first, so a 1024-byte block
        // makes a 1029-byte packet.
        int crc = crc16(packet, 3, size);
        packet[size + 3] = (byte) (crc >> 8);
        packet[size + 4] = (byte) crc;

        for (int retry = 0; retry < MAX_RETRIES; retry++) {
            out.write(packet);
            out.flush();
            // A NAK and a timeout (-1) both cause the same packet to be sent again.
            if (waitFor(ACK, NAK) == ACK) {
                return;
            }
        }
        throw new IOException("ymodem: block " + blockNumber + " not acknowledged");
    }

    /** EOT is answered by ACK, or by NAK first, after which it is sent again. */
    private void sendEot() throws IOException {
        for (int retry = 0; retry < MAX_RETRIES; retry++) {
            out.write(EOT);
            out.flush();
            if (waitFor(ACK, NAK) == ACK) {
                return;
            }
        }
        throw new IOException("ymodem: EOT not acknowledged");
    }

    private void waitForCrcRequest() throws IOException {
        for (int retry = 0; retry < MAX_RETRIES; retry++) {
            if (waitFor(CRC_REQUEST, CRC_REQUEST) == CRC_REQUEST) {
                // The receiver repeats 'C' while it waits: drop the extra ones.
                while (in.available() > 0) {
                    in.read();
                }
                return;
            }
        }
        throw new IOException("ymodem: receiver did not request a transfer");
    }

    /**
     * Reads until one of the two bytes arrives (other bytes are noise) and returns it; returns -1
     * after {@link #TIMEOUT_MILLIS}. CAN from the receiver ends the transfer.
     */
    private int waitFor(byte wanted, byte alternative) throws IOException {
        // The deadline belongs to each call, and noise bytes do not extend it.
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < deadline) {
            if (in.available() <= 0) {
                try {
                    Thread.sleep(POLL_MILLIS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("ymodem: interrupted", e);
                }
                continue;
            }
            int b = in.read();
            if (b == -1) {
                throw new IOException("ymodem: stream closed");
            }
            if (b == CAN) {
                throw new IOException("ymodem: cancelled by receiver");
            }
            if (b == wanted || b == alternative) {
                return b;
            }
        }
        return -1;
    }

    private static int readFully(InputStream input, byte[] buffer) throws IOException {
        int total = 0;
        // Loops because read may return fewer bytes than asked. It returns a short count only at
        // end of file, and 0 once the file is used up, which ends the send loop.
        while (total < buffer.length) {
            int n = input.read(buffer, total, buffer.length - total);
            if (n == -1) {
                break;
            }
            total += n;
        }
        return total;
    }

    /** CRC-16/XMODEM: polynomial 0x1021, initial value 0. */
    private static int crc16(byte[] data, int offset, int len) {
        int crc = 0;
        for (int i = offset; i < offset + len; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                // crc is not masked inside the loop, but only bit 15 is tested and the final mask
                // drops the higher bits. For the single byte 0x01, crc starts at 0x0100, reaches
                // 0x8000 after seven shifts, and the eighth shift gives 0x1021.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }
}
