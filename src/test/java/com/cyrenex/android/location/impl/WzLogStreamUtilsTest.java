package com.cyrenex.android.location.impl;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.cyrenex.android.location.api.outloc.WzNtripSetting;
import com.cyrenex.android.location.impl.outloc.RtcmFetchAlgorithm;
import com.cyrenex.stub.ntrip.NtripCaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WzLogStreamUtilsTest {

    private static String read(File file) throws Exception {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), ISO_8859_1) : "";
    }

    @Test
    public void ntripBytesAreLoggedRawWhenOriginalDataLoggingIsOn() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "location");
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        File raw = new File(dir, day + ".ntrip");
        File sizes = new File(dir, day + ".ntrip_size");
        String rtcm = "\u00d3\u0000\u0003\u0001\u0002\u0003";

        NtripCaster caster = NtripCaster.start("RTCM32", null);
        WzSdkSetting.LOG_ORIGINAL_DATA = true;
        RtcmFetchAlgorithm fetch = new RtcmFetchAlgorithm(RuntimeEnvironment.getApplication(),
                new WzNtripSetting(caster.host(), caster.port(), "RTCM32", "RTCM3"), 31, 121);
        try {
            fetch.start();
            assertTrue(caster.awaitClients(1, 5000));
            caster.send(rtcm.getBytes(ISO_8859_1));
            long end = System.currentTimeMillis() + 5000;
            while (!read(raw).endsWith(rtcm) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // the caster's reply lines are kept too, as read from the socket
            assertTrue(read(raw), read(raw).startsWith(NtripCaster.ICY_OK));
            assertTrue(read(raw).endsWith(rtcm));
            assertTrue(read(sizes), read(sizes).contains("," + RtcmFetchAlgorithm.IN_NTRIP + ","));
        } finally {
            WzSdkSetting.LOG_ORIGINAL_DATA = false;
            fetch.stop();
            caster.stop();
        }
    }
}
