/*
 * Listener that receives a flag telling whether the network is connected when a change is
 * reported.
 */
package com.cyrenex.android.location.api.outloc;

public interface WzNetworkChangedCallback {

    public void onNetworkChanged(boolean isNetConnect);
}
