/*
 * getDefault builds one bus lazily with double-checked locking. The volatile field makes the fully
 * built instance visible to other threads. The debug helpers log under one tag and turn a null
 * message into the text "null" before it reaches Log.
 */
package com.cyrenex.android.common.eventbus;

import android.util.Log;

import de.greenrobot.event.EventBus;

/**
 * Process-wide event bus of the SDK. post() calls every registered subscriber's
 * public void onEvent(MessageEvent) on the posting thread; an exception thrown by a subscriber is
 * logged by the bus and does not reach the poster.
 */
public class PopEventBus extends EventBus {

    private static final String TAG = "PopEventBus";

    private static volatile PopEventBus defaultInstance;

    public static PopEventBus getDefault() {
        if (defaultInstance == null) {
            synchronized (PopEventBus.class) {
                // Checked again inside the lock so that two threads racing past the first check
                // create only one bus.
                if (defaultInstance == null) {
                    defaultInstance = new PopEventBus();
                }
            }
        }
        return defaultInstance;
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void debug(String message, Throwable t) {
        Log.d(TAG, String.valueOf(message), t);
    }

    public static void debug(Throwable t) {
        Log.d(TAG, t == null ? "null" : String.valueOf(t.getMessage()), t);
    }
}
