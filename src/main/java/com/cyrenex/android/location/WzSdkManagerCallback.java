/*
 * Single-method interface that receives the future of the asynchronous call.
 */
package com.cyrenex.android.location;

/**
 * The app's callback for an asynchronous call; the future gives the result.
 */
public interface WzSdkManagerCallback<V> {

    void run(WzSDKManagerFuture<V> future);
}
