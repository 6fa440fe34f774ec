/*
 * Single callback, wzColseSdk, with no arguments and no result.
 */
package com.cyrenex.android.location.api.outloc;

/**
 * Lets a part of the SDK ask its manager to close the SDK.
 */
public interface WzSdkControllerListener {

    void wzColseSdk();
}
