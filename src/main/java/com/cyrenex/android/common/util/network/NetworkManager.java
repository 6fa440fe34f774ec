/*
 * Tracks whether the device has a usable network and tells registered listeners when that changes.
 * A connectivity broadcast receiver reads the active network, stores the result and posts it as a
 * Boolean to a background handler thread, which passes it to each callback in the list. `init`
 * must run before the first `registerCallback`, because registering the receiver uses the stored
 * context. The first registration starts the receiver and thread. Removing the last callback calls
 * `close`, which stops both and clears the shared instance so that `getIntance` builds a new one.
 */
package com.cyrenex.android.common.util.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.cyrenex.android.location.api.outloc.WzNetworkChangedCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkManager {

    /**
     * Holds the application context, not the caller's, so an Activity passed to `init` is not kept
     * alive by this static field.
     */
    private static Context mContext;

    /**
     * `volatile` is required for the double-checked locking in `getIntance` to publish a fully
     * constructed instance.
     */
    private static volatile NetworkManager sManager;
    /**
     * Synchronized because callers add and remove callbacks while the handler thread reads the
     * list.
     */
    private List<WzNetworkChangedCallback> mCallBacks;

    /**
     * Written only by the receiver, so it stays false until the first connectivity broadcast
     * arrives.
     */
    private boolean mNetworkStatus; // true is connected,false is not.

    private volatile boolean mReceiverRegistered;

    /**
     * Null while no listener thread is running; `initHandler` creates it and `closeHandler` resets
     * it.
     */
    private Handler mHandler;

    public static void init(Context appContext) {
        mContext = appContext.getApplicationContext();
    }

    /**
     * Checks once without the lock and again inside it, so only the first concurrent callers pay
     * for synchronization and just one instance is created.
     */
    public static NetworkManager getIntance() {
        if (sManager == null) {
            synchronized (NetworkManager.class) {
                if (sManager == null) {
                    sManager = new NetworkManager();
                }
            }
        }
        return sManager;
    }

    private NetworkManager() {
        mCallBacks = Collections.synchronizedList(new ArrayList<WzNetworkChangedCallback>());
    }

    public void registerCallback(WzNetworkChangedCallback callback) {

        if (callback == null) {
            return;
        }

        // The receiver is registered only once. The flag is cleared again in unregisterNetReceiver.
        if (!mReceiverRegistered) {
            registerNetReceiver();
        }

        // Called on every registration, but it only starts a thread when none is running.
        initHandler();

        // Duplicates are allowed: a callback added twice is notified twice and needs two
        // `unregisterCallback` calls to be removed.
        mCallBacks.add(callback);
    }

    public void unregisterCallback(WzNetworkChangedCallback callback) {
        if (callback == null) {
            return;
        }
        mCallBacks.remove(callback);
        // Once the last listener is gone, the receiver and thread are released.
        if (mCallBacks.size() == 0) {
            close();
        }
    }

    private void initHandler() {
        if (mHandler == null) {
            HandlerThread thread = new HandlerThread("networkListener");
            thread.start();
            mHandler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        // The receiver only ever posts a Boolean, so this cast matches the
                        // messages it sends.
                        boolean isNetConnect = (Boolean) msg.obj;
                        for (int i = 0; i < mCallBacks.size(); i++) {
                            // One callback that throws does not keep the state from the rest.
                            try {
                                mCallBacks.get(i).onNetworkChanged(isNetConnect);
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            };
        }
    }

    private void closeHandler() {
        if (mHandler != null) {
            Looper looper = mHandler.getLooper();
            // Quitting the looper ends the thread and discards messages still queued.
            looper.quit();
            // Cleared so that a later registration starts a fresh thread rather than reusing the
            // dead looper.
            mHandler = null;
        }
    }

    public void close() {
        sManager = null;
        unregisterNetReceiver();
        closeHandler();
    }

    private void registerNetReceiver() {
        // Set before registering, so a second `registerCallback` does not register the receiver
        // again.
        mReceiverRegistered = true;
        // 为接收器定制过滤条件
        IntentFilter mFilter = new IntentFilter();
        // 为过滤器添加要过滤的广播地址
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // 把Receiver注册到系统中
        mContext.registerReceiver(myNetReceiver, mFilter);

    }

    private void unregisterNetReceiver() {
        // Only a registered receiver can be unregistered, e.g. not on a second close.
        if (!mReceiverRegistered) {
            return;
        }
        mReceiverRegistered = false;
        mContext.unregisterReceiver(myNetReceiver);
    }

    /**
     * Delivered on the main thread; it hands the result to the handler so that callbacks never run
     * on the main thread.
     */
    BroadcastReceiver myNetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }
            boolean isNetConnect = false;
            ConnectivityManager mConnectivityManager = null;
            NetworkInfo netInfo = null;
            try {
                String action = intent.getAction();
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    mConnectivityManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    netInfo = mConnectivityManager.getActiveNetworkInfo();
                    // No active network, or one that is not available, counts as disconnected.
                    if (netInfo != null && netInfo.isAvailable()) {
                        // 网络连接
                        isNetConnect = true;
                    } else {
                        // 网络断开
                        isNetConnect = false;
                    }

                    // Stored even when nobody is listening, so `isNetworkAvailable` stays current.
                    mNetworkStatus = isNetConnect;

                    // Skips posting after `close` has nulled the handler, or when no callbacks
                    // remain.
                    if (mCallBacks.size() > 0 && mHandler != null) {
                        Message msg = Message.obtain();
                        msg.obj = isNetConnect;
                        mHandler.sendMessage(msg);
                    }

                }
            } catch (Exception e) {
            }

        }
    };

    /**
     * True is connected,false is not.
     *
     * @return the last known network state
     */
    public boolean isNetworkAvailable() {
        return mNetworkStatus;
    }
}
