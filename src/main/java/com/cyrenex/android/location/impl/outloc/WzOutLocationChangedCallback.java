/*
 * Two independent notifications: a new WzOutLocation fix, and an integer status code.
 */
package com.cyrenex.android.location.impl.outloc;

import com.cyrenex.android.location.api.outloc.WzOutLocation;

/**
 * An algorithm hands its fixes and status changes to the manager through this callback.
 */
public interface WzOutLocationChangedCallback {

    void onLocationChanged(WzOutLocation location);

    void onStatusChanged(int status);
}
