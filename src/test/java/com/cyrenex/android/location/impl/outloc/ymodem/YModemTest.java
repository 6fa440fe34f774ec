package com.cyrenex.android.location.impl.outloc.ymodem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class YModemTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A YMODEM receiver that NAKs the first data block once and the first EOT, as receivers may. */
    private static byte[] receive(InputStream input, OutputStream out, String expectedName) throws IOException {
        DataInputStream in = new DataInputStream(input);
        out.write('C');
        byte[] header = readPacket(in, in.read(), 0);
        String[] info = new String(header, StandardCharsets.US_ASCII).split("\0");
        assertEquals(expectedName, info[0]);
        int size = Integer.parseInt(info[1]);
        out.write(new byte[] {0x06, 'C'});
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        boolean nakedBlock = false, nakedEot = false;
        for (int block = 1; ; ) {
            int head = in.read();
            if (head == 0x04) {
                if (!nakedEot) {
                    nakedEot = true;
                    out.write(0x15);
                    continue;
                }
                break;
            }
            byte[] payload = readPacket(in, head, block);
            if (!nakedBlock) {
                nakedBlock = true;
                out.write(0x15);
                continue;
            }
            data.write(payload);
            block++;
            out.write(0x06);
        }
        out.write(new byte[] {0x06, 'C'});
        assertArrayEquals(new byte[128], readPacket(in, in.read(), 0));
        out.write(0x06);
        byte[] all = data.toByteArray();
        for (int i = size; i < all.length; i++) {
            assertEquals(0x1A, all[i]);
        }
        return java.util.Arrays.copyOf(all, size);
    }

    private static byte[] readPacket(DataInputStream in, int head, int block) throws IOException {
        assertTrue("packet start " + head, head == 0x01 || head == 0x02);
        assertEquals(block & 0xff, in.read());
        assertEquals(~block & 0xff, in.read());
        byte[] payload = new byte[head == 0x01 ? 128 : 1024];
        in.readFully(payload);
        int crc = in.readUnsignedShort();
        assertEquals("crc of block " + block, YModem.crc16(payload, 0, payload.length), crc);
        return payload;
    }

    @Test
    public void sendsFileInBlocksAndClosesBatch() throws Exception {
        // CRC-16/XMODEM check value.
        assertEquals(0x31C3, YModem.crc16("123456789".getBytes(StandardCharsets.US_ASCII), 0, 9));

        byte[] content = new byte[2500];
        new Random(7).nextBytes(content);
        File file = folder.newFile("GNS.bin");
        Files.write(file.toPath(), content);

        PipedInputStream senderIn = new PipedInputStream(4096);
        final PipedOutputStream receiverOut = new PipedOutputStream(senderIn);
        final PipedInputStream receiverIn = new PipedInputStream(4096);
        PipedOutputStream senderOut = new PipedOutputStream(receiverIn);
        FutureTask<byte[]> receiver = new FutureTask<>(() -> receive(receiverIn, receiverOut, "GNS.bin"));
        Thread thread = new Thread(receiver);
        thread.setDaemon(true);
        thread.start();

        new YModem(senderIn, senderOut).send(file);

        assertArrayEquals(content, receiver.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void silentReceiverGivesIOException() throws Exception {
        File file = folder.newFile("INS.bin");
        YModem yModem = new YModem(new PipedInputStream(new PipedOutputStream()), new ByteArrayOutputStream());
        yModem.timeoutMillis = 20;
        try {
            yModem.send(file);
            fail("no IOException");
        } catch (IOException expected) {
            // bounded: 10 waits of 20 ms for the receiver's 'C'
        }
    }
}
