package com.cyrenex.android.common.eventbus;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PopEventBusTest {

    public static class Throwing {
        public void onEvent(MessageEvent event) {
            throw new IllegalStateException("subscriber fails");
        }
    }

    public static class Recording {
        final List<MessageEvent> events = new ArrayList<MessageEvent>();

        public void onEvent(MessageEvent event) {
            events.add(event);
        }
    }

    @Test
    public void postReachesSubscribersAndAThrowingOneDoesNotReachThePoster() {
        Throwing throwing = new Throwing();
        Recording recording = new Recording();
        PopEventBus bus = PopEventBus.getDefault();
        bus.register(throwing);
        bus.register(recording);
        try {
            bus.post(new MessageEvent(506, "upgrade", 7));
            assertEquals(1, recording.events.size());
            MessageEvent got = recording.events.get(0);
            assertEquals(506, got.getType());
            assertEquals("upgrade", got.getMessage());
            assertEquals(7, got.getExtra());
        } finally {
            bus.unregister(throwing);
            bus.unregister(recording);
        }
        bus.post(new MessageEvent(1));
        assertEquals(1, recording.events.size());
    }
}
