/*
 * Checks WzSdkSetting's device registration against the cloud stub, holding a matching app key and
 * secret. A first initDevice finds nothing, and registerDevice then creates a device carrying the
 * config's name and the UTDID. A second initDevice finds that same device again. Registering a
 * chip-diff config last must store the device under the chip-diff box category.
 */
package com.cyrenex.android.location.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.pop.client.service.sdk.loc.Device;
import com.alibaba.pop.client.service.sdk.stub.CloudStub;
import com.cyrenex.android.location.api.WzSdkConfig;
import com.cyrenex.android.location.api.outloc.WzChipDiffConfig;
import com.cyrenex.android.net.POPClient;
import com.cyrenex.android.net.POPClientPolicy;
import com.ut.device.UTDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WzSdkSettingTest {

    @Test
    public void registersTheDeviceAndFindsItAgain() throws Exception {
        // The cloud stub keeps this key and secret pair; the policy below uses the same pair.
        CloudStub cloud = CloudStub.start().point().setSecret("app-1", "s3cret");
        try {
            // Cloned so changing appKey and appSecret leaves the shared default policy untouched
            // for other tests.
            POPClientPolicy policy = POPClientPolicy.CLIENT_POLICY.clone();
            policy.appKey = "app-1";
            policy.appSecret = "s3cret";
            WzSdkSetting setting = WzSdkSetting.getInstance(
                    new POPClient(RuntimeEnvironment.getApplication(), policy));

            setting.initDevice();
            // Before registration the query finds no device, so getDevice stays null.
            assertNull(setting.getDevice());

            // The empty anonymous body makes an instance of a WzSdkConfig subclass for the test.
            WzSdkConfig config = new WzSdkConfig("app-1", "s3cret", "user") {
            };
            config.setDeviceName("bench");
            setting.registerDevice(config);
            Device device = setting.getDevice();
            Device stored = cloud.devices().get(device.getId());
            assertEquals("bench", stored.getName());
            // The stored client device id is the UTDID of the application context.
            assertEquals(UTDevice.getUtdid(RuntimeEnvironment.getApplication()), stored.getClientDeviceId());

            setting.initDevice();
            assertEquals(device.getId(), setting.getDevice().getId());
            // Two queries in all: the one before registration and this one.
            assertEquals(2, cloud.requestCount("queryDevice"));

            // A chip-diff box registers as one, whichever constructor made its config.
            setting.registerDevice(new WzChipDiffConfig("app-1", "s3cret", "user", 7L, 8L, 1,
                    "00:11:22:33:44:55", null));
            // Read from the device registered last, the chip-diff one.
            assertEquals("CHIP_DIFF_BOX", cloud.devices().get(setting.getDevice().getId()).getCategory());
        } finally {
            cloud.stop();
        }
    }
}
