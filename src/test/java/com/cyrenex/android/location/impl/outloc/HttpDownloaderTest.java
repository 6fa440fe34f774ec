package com.cyrenex.android.location.impl.outloc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.alibaba.pop.client.service.sdk.stub.CloudStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {

    @Test
    public void savesServedFileUnderExternalStorageAndRefusesBadUrls() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] firmware = new byte[5000];
        new Random(11).nextBytes(firmware);
        CloudStub cloud = CloudStub.start();
        try {
            String url = cloud.setTerminalVersion("firmwareRP", "KA-120-RP_2.0", firmware);
            HttpDownloader downloader = new HttpDownloader();

            assertEquals(0, downloader.downfile(url, "location/", "INS.bin"));
            File saved = new File(Environment.getExternalStorageDirectory(), "location/INS.bin");
            assertArrayEquals(firmware, Files.readAllBytes(saved.toPath()));

            assertEquals(-1, downloader.downfile("no-scheme/INS.bin", "location/", "GNS.bin"));
            assertEquals(-1, downloader.downfile(url + "-missing", "location/", "GNS.bin"));
            assertEquals(false, new File(saved.getParentFile(), "GNS.bin").exists());
        } finally {
            cloud.stop();
        }
    }
}
