/*
 * Exercises the Bluetooth reading thread against a stub receiver, both through the full
 * out-location manager and on its own, by watching the integer event types posted on the default
 * PopEventBus. Each test registers an Events collector and attaches a BluetoothReceiver stub at an
 * address of its own, so tests do not share a link. It then drives connects, refusals, drops and
 * lines from the stub side and polls for events or thread state. Fields such as
 * unconnectedTimeoutMs are changed through reflection to shorten waits. Every finally block
 * detaches the stub and unregisters the collector, so later tests do not receive this test's
 * events.
 */
package com.cyrenex.android.location.impl.outloc.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static com.cyrenex.android.location.impl.outloc.BluetoothReceiverRunTest.await;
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BluetoothThreadTest {

    /**
     * Records the type of every MessageEvent the bus delivers, in arrival order; the copy-on-write
     * list lets the test run contains, indexOf and stream over a snapshot while events are still
     * being appended.
     */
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
        // The last constructor argument is the stub's address, so the manager's thread dials the
        // refusing stub; enableSdkClose lets a long enough time without a connection close the
        // whole SDK.
        WzRtkConfig config = new WzRtkConfig("bt-close", null, "user", "00:11:22:33:44:05");
        config.setEnableSdkClose(true);
        WzOutLocationManager manager = WzSDKManagerFactory.getWzOutLocationManager(RuntimeEnvironment.getApplication(), config);
        try {
            // Under Robolectric, work posted to the main looper runs only when the looper is
            // idled, so the manager's setup runs here; the test then polls the static algorithm
            // object for its bluetoothThread field.
            shadowOf(Looper.getMainLooper()).idle();
            Object algorithm = ReflectionHelpers.getStaticField(WzOutLocationManagerImpl.class, "algorithm");
            // One 8 s deadline covers both waits below: the thread field appearing and the 303
            // event arriving.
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
            // indexOf gives the first occurrence of each type, so these two checks fix the order:
            // a failed connect, then the SDK close, then the stop.
            assertTrue(events.types.indexOf(304) < events.types.indexOf(602));
            assertTrue(events.types.indexOf(602) < events.types.indexOf(302));
            // The stub refused every attempt, so it never counted a connection.
            assertEquals(0, receiver.connections());
            // After closing itself the manager throws instead of handing out a location.
            assertThrows(WzException.class, manager::getLastKnownLocation);
        } finally {
            // Cleanup runs even when an assertion fails, so the stub, bus registration and cloud
            // stub never carry over into the next test.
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
        // A last check after the 3 s deadline, so a thread still inside drainRtcmQueue fails the
        // test.
        assertFalse(rtcmQueueThreadAlive());
    }

    /** Lines the thread hands on. */
    static class Lines implements BluetoothCallbacks {
        /**
         * A blocking queue, so the test can poll for a line with a timeout instead of sleeping.
         */
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

        public void receivedLine(String line) {
            lines.add(line);
        }

        /**
         * Connection callbacks are ignored; these tests watch bus events and the stub instead.
         */
        public void onConnected() {
        }

        public void onConnectionLost() {
        }

        public void onStopped() {
        }
    }

    @Test
    public void cancelWhileTerminalReadsAreOffEndsTheThread() throws Exception {
        Events events = new Events();
        PopEventBus.getDefault().register(events);
        BluetoothReceiver receiver = BluetoothReceiver.attach("00:11:22:33:44:06");
        Lines lines = new Lines();
        // Built directly, without a manager; the third argument is the close action that the last
        // test counts, null here.
        BluetoothThread thread = new BluetoothThread("00:11:22:33:44:06", lines, null);
        try {
            thread.start();
            // Blocks up to 5 s for the thread to connect to the stub.
            assertTrue(receiver.awaitConnected(5000));
            receiver.sendLine("$GPTXT,01");
            // A line sent by the stub reaches receivedLine unchanged, showing that reads work
            // before they are switched off.
            assertEquals("$GPTXT,01", lines.lines.poll(5, TimeUnit.SECONDS));
            thread.setDisableTerminalRead(true);
            receiver.sendLine("$GPTXT,02"); // ends a read under way, if any
            Thread.sleep(300); // the loop now waits for reads to come back on

            // The cancel has to end the thread while it waits for reads to be switched back on;
            // the 3 s join and the 303 event show that it did.
            thread.cancel();
            thread.join(3000);
            assertFalse(thread.isAlive());
            assertTrue(events.types.contains(303));
        } finally {
            // Cancelling again covers a failure before the first cancel, so the thread does not
            // keep running into later tests.
            thread.cancel();
            receiver.detach();
            PopEventBus.getDefault().unregister(events);
        }
    }

    @Test
    public void linkLostAfterALongConnectionCountsUnconnectedTimeFromTheLoss() throws Exception {
        Events events = new Events();
        PopEventBus.getDefault().register(events);
        BluetoothReceiver receiver = BluetoothReceiver.attach("00:11:22:33:44:07");
        AtomicInteger closes = new AtomicInteger();
        // closes counts calls of the close action, which this test expects never to happen.
        BluetoothThread thread = new BluetoothThread("00:11:22:33:44:07", new Lines(), closes::incrementAndGet);
        // An unconnected time of 1.5 s, shorter than the 2 s spent connected below.
        ReflectionHelpers.setField(thread, "unconnectedTimeoutMs", 1500L);
        try {
            thread.start();
            assertTrue(receiver.awaitConnected(5000));
            Thread.sleep(2000); // connected for longer than the unconnected time

            // Connections are refused before the drop, so the thread's first reconnect after the
            // loss fails.
            receiver.refuseConnections(true);
            receiver.dropConnection();
            // 304 for the loss, 304 again after the first reconnect failed; the next one succeeds
            assertTrue(await(() -> events.types.stream().filter(t -> t == 304).count() == 2, 5000));
            // Allowing connections again lets the next reconnect through; 305 is the event the
            // test waits for after that.
            receiver.refuseConnections(false);
            assertTrue(await(() -> events.types.contains(305), 5000));
            // Worked timing: connected at about 0 s, lost at about 2 s. Measured from the connect,
            // the 1.5 s limit would already be past at the first failed reconnect and the close
            // would run. Measured from the loss, the reconnect comes in under it, so the count
            // stays 0.
            assertEquals(0, closes.get());
        } finally {
            thread.cancel();
            receiver.detach();
            PopEventBus.getDefault().unregister(events);
        }
    }

    /**
     * Scans every live thread's stack trace for a frame named drainRtcmQueue; only the method name
     * is compared, in any class.
     */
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
