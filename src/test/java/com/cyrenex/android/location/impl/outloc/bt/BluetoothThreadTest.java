package com.cyrenex.android.location.impl.outloc.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.pop.client.service.sdk.stub.CloudStub;
import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.location.WzSDKManagerFactory;
import com.cyrenex.android.location.api.WzException;
import com.cyrenex.android.location.api.outloc.WzOutLocationManager;
import com.cyrenex.android.location.api.outloc.WzRtkConfig;
import com.cyrenex.android.location.impl.outloc.WzOutLocationManagerImpl;
import com.cyrenex.android.location.impl.outloc.bt.stub.BluetoothReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BluetoothThreadTest {

    public static class Events {
        final List<Integer> types = new CopyOnWriteArrayList<>();

        public void onEvent(MessageEvent event) {
            types.add(event.getType());
        }
    }

    @Test
    public void unreachableReceiverClosesTheSdkWhenAllowed() throws Exception {
        Events events = new Events();
        PopEventBus.getDefault().register(events);
        CloudStub cloud = CloudStub.start().point();
        BluetoothReceiver receiver = BluetoothReceiver.attach("00:11:22:33:44:05");
        receiver.refuseConnections(true);
        WzRtkConfig config = new WzRtkConfig("bt-close", null, "user", "00:11:22:33:44:05");
        config.setEnableSdkClose(true);
        WzOutLocationManager manager = WzSDKManagerFactory.getWzOutLocationManager(RuntimeEnvironment.getApplication(), config);
        try {
            shadowOf(Looper.getMainLooper()).idle();
            Object algorithm = ReflectionHelpers.getStaticField(WzOutLocationManagerImpl.class, "algorithm");
            long end = System.currentTimeMillis() + 8000;
            while (ReflectionHelpers.getField(algorithm, "bluetoothThread") == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // One second instead of five minutes without a connection.
            ReflectionHelpers.setField(ReflectionHelpers.getField(algorithm, "bluetoothThread"), "unconnectedTimeoutMs", 1000L);
            while (!events.types.contains(303) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // Failed connects (304 each) past the unconnected time: the SDK closed itself (602),
            // which stopped the Bluetooth thread (302, 303).
            assertTrue(events.types.toString(), events.types.contains(303));
            assertTrue(events.types.indexOf(304) < events.types.indexOf(602));
            assertTrue(events.types.indexOf(602) < events.types.indexOf(302));
            assertEquals(0, receiver.connections());
            assertThrows(WzException.class, manager::getLastKnownLocation);
        } finally {
            manager.close();
            receiver.detach();
            PopEventBus.getDefault().unregister(events);
            cloud.stop();
        }
        // Its helper threads end too (the RTCM queue's waited for ever).
        long end = System.currentTimeMillis() + 3000;
        while (rtcmQueueThreadAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(rtcmQueueThreadAlive());
    }

    private static boolean rtcmQueueThreadAlive() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getMethodName().equals("drainRtcmQueue")) {
                    return true;
                }
            }
        }
        return false;
    }
}
